/*
 * Records, for each player, how many items of each material sat in the containers they close, and
 * answers what a player or a cult owns by adding the live inventory and ender chest to those
 * snapshots. When the home-only option is on, a container is recorded only if it is near or tied
 * to the player's home: a lock they own, their faction's territory, their respawn point, or homes
 * read in the background from another plugin's per-player files and refreshed every five minutes.
 * Every change clears the player's cached total in somme and marks the player in the archive,
 * which later calls istantanea and testo to turn a copied snapshot into YAML. The constructor
 * reloads saved snapshots before any event arrives.
 */
package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * L'occhio su giocatori e culti: chi possiede cosa conta. Per ogni giocatore, ogni volta
 * che chiude un contenitore, memorizza una foto di quanti oggetti c'erano dentro.
 */
public final class Metrica implements Listener, Archivio.Sorgente {
    private final Dio plugin;
    /** uuid -> (mondo,x,y,z -> materiale -> quantità). Solo gli ultimi N contenitori. */
    private final Map<UUID, Map<String, Map<String, Integer>>> casse = new HashMap<>();
    /** uuid -> (mondo,x,y,z -> istante dell'ultimo aggiornamento) */
    private final Map<UUID, Map<String, Long>> quando = new HashMap<>();

    /** Segnala all'archivio che i dati del giocatore sono cambiati. */
    void segna(UUID id) {
        // Changes made while the archive field is still null are not reported.
        if (plugin.archivioMetrica != null) plugin.archivioMetrica.segna(id.toString());
    }

    Metrica(Dio plugin, java.io.File archivio) {
        this.plugin = plugin;
        // Snapshots are loaded before the listener is registered, so eviction and totals already
        // see saved containers.
        carica(archivio);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChiusura(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player p)) return;
        Inventory inv = e.getInventory();
        Location loc = inv.getLocation();
        // Inventories with no world location cannot be keyed, so they are ignored.
        if (loc == null || loc.getWorld() == null) return;
        // Solo blocchi contenitore veri: niente inventari virtuali (menu, home, crafting)
        if (inv.getHolder(false) == null || inv.getHolder(false) instanceof Player) return;
        // Le casse degli altari non vengono conteggiate
        if (plugin.altari.dioDellaCassa(loc.getBlock()) != null) return;

        Map<String, Integer> cont = conta(inv.getContents());
        // The key is world,x,y,z, for example "world,10,64,-3", and the same string indexes both
        // casse and quando.
        String chiave = loc.getWorld().getName() + "," + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
        UUID id = p.getUniqueId();
        Map<String, Map<String, Integer>> mie = casse.get(id);
        Map<String, Long> quando = this.quando.get(id);

        // A snapshot is dropped only if one existed, and a player's maps are removed once empty,
        // so casse never keeps an empty map. The cache is cleared and the archive told only when
        // something was actually removed.
        if (cont.isEmpty() || !diCasa(p, loc)) {
            // Vuoto o fuori casa: non conta, e se prima si contava viene cancellato
            if (mie != null && mie.remove(chiave) != null) {
                if (quando != null) quando.remove(chiave);
                if (mie.isEmpty()) {
                    casse.remove(id);
                    this.quando.remove(id);
                }
                somme.remove(id);
                segna(id);
            }
            return;
        }
        if (mie == null) { mie = new LinkedHashMap<>(); casse.put(id, mie); }
        if (quando == null) { quando = new HashMap<>(); this.quando.put(id, quando); }
        // The comparison happens before put; identical contents still refresh the timestamp but
        // return early, so that new time is stored only alongside a later change.
        boolean nuovo = !cont.equals(mie.get(chiave));
        mie.put(chiave, cont);
        quando.put(chiave, System.currentTimeMillis());
        if (!nuovo) return; // nulla di nuovo, nessuna scrittura
        // Tengo solo gli ultimi N contenitori: il più vecchio esce (con il suo istante)
        while (mie.size() > plugin.metricaContenitori) {
            String piuVecchio = null;
            long piuVecchioIstante = Long.MAX_VALUE;
            for (String k : mie.keySet()) {
                long istante = quando.getOrDefault(k, 0L);
                if (istante < piuVecchioIstante) { piuVecchioIstante = istante; piuVecchio = k; }
            }
            mie.remove(piuVecchio);
            quando.remove(piuVecchio);
        }
        // The cache must be cleared before the archive reads this player, or totals would show old
        // contents.
        somme.remove(p.getUniqueId());
        segna(p.getUniqueId());
    }

    /** Home di Essentials per giocatore e istante dell'ultima lettura. */
    private final Map<UUID, List<Location>> homes = new HashMap<>();
    private final Map<UUID, Long> homesLette = new HashMap<>();
    /** Una home di Essentials: nome del mondo, UUID del mondo e coordinate. */
    private record Home(String nomeMondo, String idMondo, double x, double y, double z) {}
    /** Ogni quanto rileggere le home dal disco. */
    private static final long RELETTURA_HOME_MS = 300_000L; // 5 min

    /** Un contenitore conta solo se è di casa: la tua serratura, la tua fazione, il punto di rinascita o una home. */
    private boolean diCasa(Player p, Location loc) {
        // With the home-only option off, every container counts.
        if (!plugin.metricaSoloCasa) return true;
        var serratura = plugin.serrature.chiusa(loc.getBlock());
        if (serratura != null && serratura.proprietario.equals(p.getUniqueId())) return true;
        Modello.Fazione mia = plugin.fazioni.di(p.getUniqueId());
        // The faction whose home territory holds the block is compared by identity with the
        // player's own faction.
        if (mia != null && plugin.fazioni.casaDi(loc) == mia) return true;
        // Vicino sia al punto di rinascita potenziale sia a quello effettivo
        if (vicino(p.getPotentialRespawnLocation(), loc, plugin.metricaRaggioCasa + 3) &&
                vicino(p.getRespawnLocation(), loc)) return true;
        // homeDi returns whatever is already cached, so right after a refresh is scheduled the
        // list may still be empty or out of date.
        for (Location home : homeDi(p.getUniqueId())) if (vicino(home, loc)) return true;
        return false;
    }
    private boolean vicino(Location casa, Location loc) { return vicino(casa, loc, plugin.metricaRaggioCasa); }
    /**
     * Compares squared distances, so a radius of 8 means at most 64. The world check comes first
     * because Bukkit refuses distanceSquared between different worlds.
     */
    private static boolean vicino(Location casa, Location loc, double raggio) {
        return casa != null && casa.getWorld() != null && casa.getWorld().equals(loc.getWorld())
                && casa.distanceSquared(loc) <= raggio * raggio;
    }

    /** Le home leggendole una volta e poi solo ogni 5 minuti. */
    private List<Location> homeDi(UUID id) {
        long ora = System.currentTimeMillis();
        Long letta = homesLette.get(id);
        // Reads when there is no earlier read or the last one is at least 300000 ms old; the call
        // itself never waits for the result.
        if (letta == null || ora - letta >= RELETTURA_HOME_MS) leggiHome(id, ora);
        return homes.getOrDefault(id, List.of());
    }

    private void leggiHome(UUID id, long ora) {
        // The time is stored before the background read starts, so further calls within five
        // minutes schedule no second read.
        homesLette.put(id, ora);
        // The file lives in a folder that sits beside this plugin's data folder and is named after
        // the player's UUID.
        java.io.File file = new java.io.File(plugin.getDataFolder().getParentFile(), "Essentials/userdata/" + id + ".yml");
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Lettura dal disco fuori dal thread principale; i mondi si risolvono poi sul thread principale
            List<Home> lette = new ArrayList<>();
            if (file.exists()) {
                var sezione = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file).getConfigurationSection("homes");
                if (sezione != null) for (String nome : sezione.getKeys(false)) {
                    var casa = sezione.getConfigurationSection(nome);
                    if (casa == null) continue;
                    // The world name is preferred for lookup; the "world" value is also kept so it
                    // can be tried as a world UUID.
                    lette.add(new Home(casa.getString("world-name", casa.getString("world", "")),
                            casa.getString("world", ""), casa.getDouble("x"), casa.getDouble("y"), casa.getDouble("z")));
                }
            }
            // Bukkit refuses new tasks from a disabled plugin, so the result is dropped after
            // shutdown.
            if (!plugin.isEnabled()) return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Skipping players who have left keeps this late result from undoing the cleanup
                // in onUscita.
                if (Bukkit.getPlayer(id) == null) return; // è uscito nel frattempo
                List<Location> valide = new ArrayList<>();
                for (Home h : lette) {
                    World mondo = Bukkit.getWorld(h.nomeMondo());
                    // A value that is not a valid UUID throws and is ignored; homes in unknown
                    // worlds are left out.
                    if (mondo == null) try { mondo = Bukkit.getWorld(UUID.fromString(h.idMondo())); } catch (IllegalArgumentException ignorabile) {}
                    if (mondo != null) valide.add(new Location(mondo, h.x(), h.y(), h.z()));
                }
                homes.put(id, valide);
            });
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onIngresso(PlayerJoinEvent e) {
        // Loads homes as soon as the player joins, so they are ready for the first container the
        // player closes.
        if (plugin.metricaSoloCasa) leggiHome(e.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onUscita(PlayerQuitEvent e) {
        // Clearing both maps makes the next join read the homes again.
        homes.remove(e.getPlayer().getUniqueId());
        homesLette.remove(e.getPlayer().getUniqueId());
    }

    /**
     * Adds up stacks per material name in first-seen order, skipping null and air: 32 STONE plus
     * 16 STONE gives STONE=48.
     */
    private static Map<String, Integer> conta(ItemStack[] contenuto) {
        Map<String, Integer> mappa = new LinkedHashMap<>();
        for (ItemStack it : contenuto) {
            if (it == null || it.getType().isAir()) continue;
            mappa.merge(it.getType().name(), it.getAmount(), Integer::sum);
        }
        return mappa;
    }

    /** Quanto possiede un giocatore: dal vivo inventario+enderchest, dalle foto per il resto. */
    Map<String, Integer> di(UUID id) {
        Map<String, Integer> tot = new LinkedHashMap<>();
        Player online = Bukkit.getPlayer(id);
        // Offline players are counted only from their container snapshots.
        if (online != null) {
            for (var e : conta(online.getInventory().getContents()).entrySet()) tot.merge(e.getKey(), e.getValue(), Integer::sum);
            for (var e : conta(online.getEnderChest().getContents()).entrySet()) tot.merge(e.getKey(), e.getValue(), Integer::sum);
        }
        for (var e : sommaFoto(id).entrySet()) tot.merge(e.getKey(), e.getValue(), Integer::sum);
        return tot;
    }

    /** Cache della somma delle foto: si azzera quando le foto cambiano. */
    private final Map<UUID, Map<String, Integer>> somme = new HashMap<>();

    private Map<String, Integer> sommaFoto(UUID id) {
        Map<String, Map<String, Integer>> mie = casse.get(id);
        // No snapshots give an immutable empty map, and nothing is cached for them.
        if (mie == null || mie.isEmpty()) return Map.of();
        // The total is built once from every container and reused until onChiusura clears it;
        // callers must not modify the returned map.
        return somme.computeIfAbsent(id, k -> {
            Map<String, Integer> tot = new LinkedHashMap<>();
            for (Map<String, Integer> cassa : mie.values())
                for (var e : cassa.entrySet()) tot.merge(e.getKey(), e.getValue(), Integer::sum);
            return tot;
        });
    }

    /** Quantità del materiale nell'inventario dal vivo. */
    static int inMano(org.bukkit.entity.Player p, org.bukkit.Material m) {
        // Counts only the player's own inventory, not the ender chest or any snapshot.
        int tot = 0;
        for (ItemStack it : p.getInventory().getContents())
            if (it != null && it.getType() == m) tot += it.getAmount();
        return tot;
    }

    /** Quanto possiede un intero culto (somma dei membri). */
    Map<String, Integer> delCulto(Modello.Divinita d) {
        // Members offline contribute only their snapshots, through di.
        Map<String, Integer> tot = new LinkedHashMap<>();
        for (Modello.Membro m : d.membri.values())
            for (var e : di(m.id).entrySet()) tot.merge(e.getKey(), e.getValue(), Integer::sum);
        return tot;
    }

    /** Tra ciò che si possiede (>=desiderioMinimo), sceglie a caso un materiale diverso da quelli già in corso. */
    String scegli(Map<String, Integer> tot, java.util.Collection<String> inLavorazione, java.util.Random rng) {
        // A material must reach desiderioMinimo, be neither in progress nor excluded, have a
        // positive base value and be a real item. With a minimum of 64, {STONE=100, DIRT=10} keeps
        // only STONE.
        List<String> validi = new ArrayList<>();
        for (var e : tot.entrySet()) {
            if (e.getValue() < plugin.desiderioMinimo) continue;
            if (inLavorazione.contains(e.getKey()) || plugin.metricaEsclusi.contains(e.getKey())) continue;
            if (Regole.valoreBase(e.getKey(), plugin.offerteValori) <= 0.0) continue;
            Material mat = Material.matchMaterial(e.getKey());
            if (mat == null || !mat.isItem() || mat.isAir()) continue;
            validi.add(e.getKey());
        }
        // Picks uniformly among the candidates, or returns null when none qualify.
        return validi.isEmpty() ? null : validi.get(rng.nextInt(validi.size()));
    }

    private void carica(java.io.File archivio) {
        // Si leggono tutti i file dati: per lo stesso giocatore vince l'ultimo letto.
        for (java.io.File f : Dio.fileDati(archivio))
            carica(org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(f));
    }

    private void carica(org.bukkit.configuration.file.YamlConfiguration cfg) {
        var sez = cfg.getConfigurationSection("metrica");
        if (sez == null) return;
        for (String chiaveId : sez.getKeys(false)) {
            UUID id;
            // Section keys that are not UUIDs are skipped.
            try { id = UUID.fromString(chiaveId); } catch (IllegalArgumentException e) { continue; }
            var s = sez.getConfigurationSection(chiaveId);
            if (s == null) continue;
            Map<String, Map<String, Integer>> cont = new LinkedHashMap<>();
            Map<String, Long> momenti = new HashMap<>();
            for (String luogo : s.getKeys(false)) {
                Map<String, Integer> oggetti = new LinkedHashMap<>();
                for (String riga : s.getStringList(luogo + ".oggetti")) {
                    // Each line is "MATERIAL count"; lines without exactly two parts or with a
                    // count that is not a number are skipped.
                    String[] parti = riga.split(" ");
                    if (parti.length != 2) continue;
                    try { oggetti.put(parti[0], Integer.parseInt(parti[1])); } catch (NumberFormatException ignored) {}
                }
                if (oggetti.isEmpty()) continue;
                // Undoes testoDi's escaping: "world|10|64|-3" becomes "world,10,64,-3".
                cont.put(luogo.replace('|', ',').replace("%2E", "."), oggetti);
                // A missing timestamp reads as 0, which makes that container the first to be
                // evicted.
                momenti.put(luogo.replace('|', ',').replace("%2E", "."), s.getLong(luogo + ".quando"));
            }
            // Players with no usable containers are left out, which keeps the rule that casse has
            // no empty maps.
            if (cont.isEmpty()) continue;
            casse.put(id, cont);
            quando.put(id, momenti);
        }
    }

    private record Foto(UUID chi, Map<String, Map<String, Integer>> contenitori, Map<String, Long> quando) {}

    @Override
    public Object istantanea(String chiave) {
        UUID id;
        // Keys that are not UUIDs yield no snapshot.
        try { id = UUID.fromString(chiave); } catch (IllegalArgumentException e) { return null; }
        return foto(id, casse.get(id), quando.get(id));
    }

    /**
     * Returns null when there are no containers; otherwise copies every inner map, so later events
     * cannot change what the archive writes.
     */
    static Object foto(UUID id, Map<String, Map<String, Integer>> contenitori, Map<String, Long> momenti) {
        if (contenitori == null || contenitori.isEmpty()) return null;
        Map<String, Map<String, Integer>> cont = new LinkedHashMap<>();
        for (var e : contenitori.entrySet()) cont.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        return new Foto(id, cont, new HashMap<>(momenti == null ? Map.of() : momenti));
    }

    @Override
    public String testo(Object stato) {
        return testoDi(stato);
    }

    static String testoDi(Object stato) {
        // The state must be a Foto built by foto.
        Foto f = (Foto) stato;
        org.bukkit.configuration.file.YamlConfiguration out = new org.bukkit.configuration.file.YamlConfiguration();
        for (var e : f.contenitori().entrySet()) {
            // Dots become %2E and commas become "|", so the key holds no dot, which Bukkit's YAML
            // uses as a path separator.
            String luogo = e.getKey().replace(".", "%2E").replace(',', '|');
            List<String> righe = new ArrayList<>();
            for (var o : e.getValue().entrySet()) righe.add(o.getKey() + " " + o.getValue());
            out.set("metrica." + f.chi() + "." + luogo + ".oggetti", righe);
            // A container with no timestamp is written with 0.
            out.set("metrica." + f.chi() + "." + luogo + ".quando", f.quando().getOrDefault(e.getKey(), 0L));
        }
        // The text holds only this player's section under metrica.
        return out.saveToString();
    }
    /** Un materiale valido o null se non lo è. */
    static String materiale(String nome) {
        // Trims and upper-cases with the root locale, so " stone " becomes "STONE". The result is
        // the enum name, or null for non-items and air.
        Material m = Material.matchMaterial(nome.trim().toUpperCase(Locale.ROOT));
        return (m != null && m.isItem() && !m.isAir()) ? m.name() : null;
    }
}
