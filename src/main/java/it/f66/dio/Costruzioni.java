package it.f66.dio;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Le missioni di costruzione: si sceglie cosa serve in base al potere del
 * culto, se ne sceglie un punto libero in natura e si consegna un libro
 * scritto con l'opera da costruire.
 */
final class Costruzioni implements Listener {
    private final Dio plugin;
    private final Random random = new Random();

    Costruzioni(Dio plugin) {
        this.plugin = plugin;
    }

    /** Cosa costruire e dove: riempie la missione appena nata. */
    boolean prepara(Modello.Divinita divinita, Missioni.Attiva attiva) {
        // The reward tier comes from the cult's current power, so the choice of works shifts as
        // members' power changes. On false, nothing in the mission has been set yet.
        List<Regole.Opera> opere = Regole.opereDelTier(Regole.tierRicompensa(
                Regole.potere(divinita.membri.values(), System.currentTimeMillis(), plugin.potereOre),
                plugin.poterePerFerro, plugin.poterePerDiamante));
        if (opere.isEmpty()) return false;
        // The site is searched only after a work is known to exist, because the search loads
        // terrain and is the expensive step.
        Location punto = posto(divinita);
        if (punto == null) return false;
        attiva.opera = opere.get(random.nextInt(opere.size()));
        attiva.punto = punto;
        attiva.cosa = attiva.opera.nome();
        attiva.quanti = 1;
        attiva.scadenza = attiva.inizio + plugin.costruzioneMillis;
        return true;
    }

    /**
     * Un punto di costruzione nell'anello fra 40 e 150 blocchi dall'altare,
     * in chunk caricati, lontano da altari, focolari e zone di MMS, su
     * terreno naturale quasi piano e senza nulla di già costruito attorno.
     * Se si ottiene null, la missione non parte proprio.
     */
    Location posto(Modello.Divinita divinita) {
        if (divinita.altare == null) return null;
        World world = Bukkit.getWorld(divinita.altare.mondo);
        if (world == null) return null;
        List<double[]> zone = zoneMms(world.getName());
        int provati = 0;
        // At most 16 random draws, and at most 4 of them may reach the built-up check. A flat
        // natural site that already has buildings still uses up one of the 4.
        for (int tentativo = 0; tentativo < 16 && provati < 4; tentativo++) {
            int[] dove = Regole.puntoNellAnello(40, 150, random.nextDouble(), random.nextDouble());
            int bx = divinita.altare.cx + dove[0];
            int bz = divinita.altare.cz + dove[1];
            // Radius 13 covers the 25×25 work area plus one block, so no later check here loads a
            // chunk.
            if (!caricati(world, bx, bz, 13)) continue;
            // The point sits on the block centre, one block above the highest block.
            Location punto = new Location(world, bx + 0.5, world.getHighestBlockYAt(bx, bz) + 1, bz + 0.5);
            if (!libera(punto, zone)) continue;
            int[] terreno = terreno(world, bx, bz);
            // A spread of more than 2 blocks in the 9×9 ground sample counts as too steep. For
            // example, ground from 63 to 66 is rejected.
            if (terreno == null || terreno[1] - terreno[0] > 2) continue;
            provati++;
            // The search runs from 2 blocks below the lowest ground to 8 above the highest, so
            // shallow cellars and low structures are also seen.
            if (!lavorati(world, bx, bz, terreno[0] - 2, terreno[1] + 8)) return punto;
        }
        return null;
    }

    /** Tutti i chunk entro raggio blocchi devono essere già caricati. */
    static boolean caricati(World mondo, int bx, int bz, int raggio) {
        // ">> 4" is a floor division that also works for negative coordinates. For example, bx=-1
        // with radius 13 gives chunks -1 through 0.
        for (int cx = (bx - raggio) >> 4; cx <= (bx + raggio) >> 4; cx++)
            for (int cz = (bz - raggio) >> 4; cz <= (bz + raggio) >> 4; cz++)
                if (!mondo.isChunkLoaded(cx, cz)) return false;
        return true;
    }

    /** Nessun altare, nessun focolare di fazione, nessuna zona di MMS e nessuna protezione nei dintorni. */
    boolean libera(Location punto, List<double[]> zone) {
        String mondo = punto.getWorld().getName();
        // The extra 12 is half the width of the work area, so the whole work stays clear, not just
        // its centre. Both the current altar and the pending one count.
        for (Modello.Divinita altro : plugin.dei.values())
            for (Modello.Altare altare : new Modello.Altare[]{altro.altare, altro.attesa})
                if (altare != null && altare.mondo.equals(mondo)
                        && Math.hypot(punto.getX() - altare.cx, punto.getZ() - altare.cz) <= altro.raggioEffettivo() + 12)
                    return false;
        for (Modello.Fazione fazione : plugin.fazioni.tutte.values())
            if (fazione.focolare != null && fazione.focolare.mondo.equals(mondo) && Math.hypot(punto.getX()
                    - fazione.focolare.cx, punto.getZ() - fazione.focolare.cz) <= plugin.fazioni.raggioDi(fazione) + 12)
                return false;
        for (double[] zona : zone)
            if (Math.hypot(punto.getX() - zona[0], punto.getZ() - zona[1]) <= zona[2] + 12) return false;
        // nove punti a griglia sull'area dell'opera: centro, lati e angoli
        for (int x = -12; x <= 12; x += 12)
            for (int z = -12; z <= 12; z += 12)
                if (Dio.protetta(punto.clone().add(x, 0, z))) return false;
        return true;
    }

    private record Zona(String mondo, double[] xzr) {}

    /** Le protezioni con raggio di MMS: il file si ricontrolla al più ogni 30 secondi e si rilegge solo se è cambiato. */
    private List<Zona> zoneLette = List.of();
    /**
     * Starting at -1 ensures the first check always reads the file, because lastModified is never
     * -1. zoneControllo starts at 0, so the first call always runs a check.
     */
    private long zoneData = -1, zoneControllo;

    List<double[]> zoneMms(String mondo) {
        long adesso = System.currentTimeMillis();
        if (adesso - zoneControllo >= 30_000) {
            zoneControllo = adesso;
            File file = new File(plugin.getDataFolder().getParentFile(), "MMS/zone.yml");
            // A missing file gives 0, which clears the zones instead of keeping stale ones.
            long data = file.exists() ? file.lastModified() : 0;
            if (data != zoneData) {
                zoneData = data;
                List<Zona> lette = new ArrayList<>();
                ConfigurationSection zone = data == 0 ? null
                        : YamlConfiguration.loadConfiguration(file).getConfigurationSection("zone");
                if (zone != null) for (String id : zone.getKeys(false)) {
                    ConfigurationSection zona = zone.getConfigurationSection(id);
                    if (zona != null)
                        lette.add(new Zona(zona.getString("mondo"), new double[]{
                                zona.getInt("x") + 0.5, zona.getInt("z") + 0.5, zona.getInt("raggio")}));
                }
                zoneLette = lette;
            }
        }
        List<double[]> filtrate = new ArrayList<>();
        // A new list is built on every call, so callers never share the cached arrays' container.
        for (Zona zona : zoneLette) if (mondo.equals(zona.mondo())) filtrate.add(zona.xzr());
        return filtrate;
    }

    // Le classi di materiale si consultano moltissime volte per opera:
    // tabelle indicizzate per ordinale, calcolate una volta al caricamento
    // saltando i materiali legacy.
    private static final boolean[] NATURALE, LAVORATO;

    static {
        Material[] tutti = Material.values();
        NATURALE = new boolean[tutti.length];
        LAVORATO = new boolean[tutti.length];
        for (Material m : tutti) {
            // Legacy materials keep false in both tables.
            if (m.isLegacy()) continue;
            NATURALE[m.ordinal()] = Regole.terrenoNaturale(m.name());
            // Air is never counted as built, whatever Regole says about it.
            LAVORATO[m.ordinal()] = !m.isAir() && Regole.lavorato(m.name());
        }
    }

    static boolean naturale(Material m) {
        return NATURALE[m.ordinal()];
    }

    static boolean lavorato(Material m) {
        return LAVORATO[m.ordinal()];
    }

    /** Il terreno a vista entro quattro blocchi dal punto: null se non è tutto naturale, altrimenti il più basso e il più alto. */
    private static int[] terreno(World mondo, int bx, int bz) {
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int x = -4; x <= 4; x++)
            for (int z = -4; z <= 4; z++) {
                Block suolo = mondo.getHighestBlockAt(bx + x, bz + z);
                if (!naturale(suolo.getType())) return null;
                min = Math.min(min, suolo.getY());
                max = Math.max(max, suolo.getY());
            }
        return new int[]{min, max};
    }

    /** C'è già qualcosa di costruito entro 12 blocchi dal punto. */
    private static boolean lavorati(World mondo, int bx, int bz, int da, int a) {
        return lavorati(mondo, bx, bz, 12, da, a);
    }

    /** C'è già qualcosa di costruito nel quadrato attorno al punto, fra le quote da e a e non sopra la superficie. */
    static boolean lavorati(World mondo, int bx, int bz, int raggio, int da, int a) {
        // The range is clamped to the world. getMaxHeight is exclusive, hence the -1.
        da = Math.max(mondo.getMinHeight(), da);
        a = Math.min(mondo.getMaxHeight() - 1, a);
        for (int x = -raggio; x <= raggio; x++)
            for (int z = -raggio; z <= raggio; z++) {
                // WORLD_SURFACE stops at the top non-air block, so the scan never reaches open
                // sky. If da is above that top block, the column is skipped.
                int suolo = Math.min(a, mondo.getHighestBlockYAt(bx + x, bz + z, HeightMap.WORLD_SURFACE));
                for (int y = da; y <= suolo; y++) if (lavorato(mondo.getBlockAt(bx + x, y, bz + z).getType()))
                    return true;
            }
        return false;
    }

    /** Consegna il libro dell'opera a ciascuno dei chiamati; se l'inventario è pieno lo lascia cadere a terra. */
    void libri(Modello.Divinita divinita, Missioni.Attiva attiva, List<Player> chiamati) {
        if (attiva.opera == null) return;
        for (Player player : chiamati) {
            ItemStack libro = new ItemStack(Material.WRITTEN_BOOK);
            BookMeta meta = (BookMeta) libro.getItemMeta();
            meta.title(Component.text(Lang.t(player, "build.book-title", "god", divinita.nome)));
            meta.author(Component.text(divinita.nome));
            meta.pages(Libro.opera(divinita, attiva.opera, attiva.punto).pages());
            meta.displayName(Component.text(Lang.t(player, "build.book-name", "god", divinita.nome,
                            "work", attiva.opera.testo(player)), NamedTextColor.GOLD)
                    .decoration(TextDecoration.ITALIC, false));
            plugin.mappe.segna(meta, attiva);
            libro.setItemMeta(meta);
            // addItem returns what did not fit; only that part is dropped at the player's feet.
            for (ItemStack avanzo : player.getInventory().addItem(libro).values())
                player.getWorld().dropItemNaturally(player.getLocation(), avanzo);
            plugin.msg(player, Lang.t(player, "build.book-given"));
        }
    }

    /** Riapre il libro dell'opera corrente. */
    void apriLibro(Player player, Modello.Divinita divinita, Missioni.Attiva attiva) {
        if (attiva.opera != null && attiva.punto != null)
            player.openBook(Libro.opera(divinita, attiva.opera, attiva.punto));
    }

    /** Registra i blocchi posati sul cantiere. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPosa(BlockPlaceEvent event) {
        segna(event.getPlayer(), event.getBlockPlaced());
    }

    /** Anche i secchi svuotati sul cantiere contano come posati. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSecchio(PlayerBucketEmptyEvent event) {
        segna(event.getPlayer(), event.getBlock());
    }

    private void segna(Player player, Block posato) {
        Modello.Divinita scelta = plugin.cultoDi(player.getUniqueId());
        Missioni.Attiva attiva = plugin.missioni.di(scelta, player.getUniqueId());
        if (attiva == null || attiva.finita || attiva.tipo != Regole.Missione.COSTRUZIONE
                || attiva.punto == null || !attiva.partecipa(player.getUniqueId())) return;
        if (!posato.getWorld().equals(attiva.punto.getWorld())) return;
        // This is the same ±12 square used when choosing the site. The height is not limited.
        if (Math.abs(posato.getX() - attiva.punto.getBlockX()) > 12
                || Math.abs(posato.getZ() - attiva.punto.getBlockZ()) > 12) return;
        // The "x,y,z" key must match the one built in onRottura and onCartello.
        attiva.posati.add(posato.getX() + "," + posato.getY() + "," + posato.getZ());
        attiva.partecipato.add(player.getUniqueId());
    }

    /** Rompere un blocco posato sul cantiere lo toglie dal conto della partecipazione. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRottura(BlockBreakEvent event) {
        Block rotto = event.getBlock();
        // la chiave si costruisce solo se qualche missione ha blocchi posati
        String chiave = null;
        // The key has no world, so any construction mission holding these coordinates loses them.
        for (Missioni.Attiva attiva : plugin.missioni.inCorso()) {
            if (attiva.tipo != Regole.Missione.COSTRUZIONE || attiva.posati.isEmpty()) continue;
            if (chiave == null) chiave = rotto.getX() + "," + rotto.getY() + "," + rotto.getZ();
            attiva.posati.remove(chiave);
        }
    }

    /**
     * Un cartello con il nome del dio fra parentesi quadre sulla prima riga,
     * vicino al punto dell'opera, chiede la verifica: l'opera deve essere
     * completa e almeno tre quarti dei suoi blocchi posati dai chiamati.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCartello(SignChangeEvent event) {
        // Only the front text is checked, so writing on the back of a sign never triggers a
        // verification.
        if (event.getSide() != Side.FRONT) return;
        Player player = event.getPlayer();
        Modello.Divinita divinita = plugin.cultoDi(player.getUniqueId());
        if (divinita == null || !("[" + divinita.nome.toUpperCase(Locale.ROOT) + "]")
                .equals(Regole.normalizzaRiga(event.getLine(0)))) return;
        Missioni.Attiva attiva = plugin.missioni.di(divinita, player.getUniqueId());
        if (attiva == null || attiva.finita || attiva.tipo != Regole.Missione.COSTRUZIONE
                || attiva.opera == null || attiva.punto == null) {
            plugin.msg(player, Lang.t(player, "build.sign-no-mission", "god", divinita.nome));
            return;
        }
        if (!attiva.partecipa(player.getUniqueId())) {
            plugin.errore(player, Lang.t(player, "build.not-called"));
            return;
        }
        Block cartello = event.getBlock();
        double distanza = cartello.getWorld().equals(attiva.punto.getWorld())
                ? Math.hypot(cartello.getX() + 0.5 - attiva.punto.getX(), cartello.getZ() + 0.5 - attiva.punto.getZ())
                : Double.MAX_VALUE;
        if (distanza > 15.0) {
            plugin.errore(player, Lang.t(player, "build.sign-too-far",
                    "distance", distanza < Double.MAX_VALUE
                            ? Lang.t(player, "build.sign-distance", "distance", Regole.distanza(distanza)) : ""));
            return;
        }
        long adesso = System.currentTimeMillis();
        Long ultima = verifiche.get(player.getUniqueId());
        if (ultima != null && adesso - ultima < PAUSA_MILLIS) {
            plugin.errore(player, Lang.t(player, "build.sign-wait"));
            return;
        }
        // Expired entries are purged before each insert, so the map only holds players from the
        // last 3 seconds.
        verifiche.values().removeIf(t -> adesso - t >= PAUSA_MILLIS);
        verifiche.put(player.getUniqueId(), adesso);
        World world = cartello.getWorld();
        // cache per blocco durante la verifica: la stessa posizione può essere chiesta più volte
        Map<Long, String> tipi = new HashMap<>();
        Map<Long, Boolean> miei = new HashMap<>();
        Regole.Verifica verifica = Regole.verificaOpera(attiva.opera, attiva.punto.getBlockX(),
                attiva.punto.getBlockY(), attiva.punto.getBlockZ(), 3, 3, 3,
                (x, y, z) -> tipi.computeIfAbsent(Protezione.chiave(x, y, z),
                        k -> world.getBlockAt(x, y, z).getType().name()),
                pos -> miei.computeIfAbsent(Protezione.chiave(pos[0], pos[1], pos[2]),
                        k -> attiva.posati.contains(pos[0] + "," + pos[1] + "," + pos[2])));
        if (!verifica.completa()) {
            sbagliata(player, divinita, verifica);
            return;
        }
        int posati = 0;
        for (int[] pos : verifica.posizioni())
            if (attiva.posati.contains(pos[0] + "," + pos[1] + "," + pos[2])) posati++;
        // Rounded up: with 10 blocks, 7.5 becomes 8.
        int servono = (int) Math.ceil(verifica.totale() * 0.75);
        if (posati < servono) {
            plugin.errore(player, Lang.t(player, "build.not-yours", "god", divinita.nome,
                    "placed", posati, "total", verifica.totale(), "needed", servono));
            return;
        }
        // The new lines replace what the player wrote, once the event finishes.
        event.line(0, Component.text(Lang.t(player, "build.sign-done"), NamedTextColor.DARK_GREEN));
        event.line(1, Component.text(divinita.nome, NamedTextColor.GOLD));
        event.line(2, Component.empty());
        event.line(3, Component.empty());
        Altari.incera(plugin, cartello);
        world.strikeLightningEffect(attiva.punto);
        plugin.aTutti(Lang.t(null, "build.done", "god", divinita.nome, "work", attiva.opera.testo(null)));
        // This call comes last, after the sign, lightning and broadcast have used the mission's
        // data.
        plugin.missioni.operaCompiuta(divinita, attiva);
    }

    /** L'opera non è completa: dice cosa manca e mostra per qualche secondo i blocchi sbagliati. */
    private void sbagliata(Player player, Modello.Divinita divinita, Regole.Verifica verifica) {
        // Zero matching blocks means the work was not recognised at all, so no list of missing
        // blocks is shown.
        if (verifica.giusti() == 0) {
            plugin.errore(player, Lang.t(player, "build.not-seen"));
            return;
        }
        List<String> mancanti = new ArrayList<>();
        for (Map.Entry<Character, ?> voce : verifica.mancanti().entrySet())
            mancanti.add(voce.getValue() + " " + Regole.nomeSegno(voce.getKey()));
        plugin.errore(player, Lang.t(player, "build.wrong", "right", verifica.giusti(),
                "total", verifica.totale(), "missing", String.join(", ", mancanti)));
        // The list is copied and capped at 64 positions, which bounds the particles per round.
        List<int[]> sbagliati = new ArrayList<>(
                verifica.sbagliati().subList(0, Math.min(64, verifica.sbagliati().size())));
        Particle.DustOptions polvere = new Particle.DustOptions(Color.fromRGB(230, 30, 30), 1.6F);
        // The one-element array is a mutable counter that the lambda can update.
        int[] giri = {0};
        // The task runs every 10 ticks for 20 rounds, about 10 seconds at 20 ticks per second. It
        // stops early if the player leaves.
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            if (player.isOnline() && giri[0]++ < 20) {
                for (int[] pos : sbagliati)
                    player.spawnParticle(Particle.DUST, pos[0] + 0.5, pos[1] + 0.5, pos[2] + 0.5, 4,
                            0.25, 0.25, 0.25, 0.0, polvere);
                return;
            }
            task.cancel();
        }, 0L, 10L);
    }

    // pausa minima fra due verifiche dello stesso giocatore
    private static final long PAUSA_MILLIS = 3000;
    /**
     * A plain HashMap is used because all Bukkit event handlers here run on the main server
     * thread.
     */
    private final Map<UUID, Long> verifiche = new HashMap<>();

}
