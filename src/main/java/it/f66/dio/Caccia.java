package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * La caccia al giocatore: il bersaglio scelto a sorte da una missione.
 *
 * Se un seguace del dio lo uccide, la caccia riesce. Se è lui a uccidere
 * un cacciatore, la caccia si chiude senza punizioni. Se esce e non torna
 * in tempo, al rientro riceve la giustizia del dio: il suo inventario va
 * sull'altare e un fulmine lo uccide.
 */
public final class Caccia implements Listener {

    private final Dio plugin;
    private final Random random = new Random();

    /** dio -> caccia in corso */
    private final Map<String, InCorso> cacce = new HashMap<>();

    /** bersagli fuggiti -> dio che li attende al rientro */
    private final Map<UUID, String> giustizie = new HashMap<>();

    Caccia(Dio plugin) {
        this.plugin = plugin;
    }

    private static final class InCorso {
        String dio;
        UUID bersaglio;
        String nome;
        long uscito;             // 0 se online
        Missioni.Attiva missione;
    }

    /**
     * Hunts are keyed by the lowercased god name, so names differing only in case share one slot.
     * Each god has at most one hunt at a time.
     */
    private static String chiave(Modello.Divinita d) {
        return d.nome.toLowerCase(Locale.ROOT);
    }

    /** La caccia di quel giocatore, se lo stanno cercando. */
    private InCorso cacciaDi(UUID id) {
        // Returns the first match. prepara skips anyone already hunted, so a player is normally
        // the target of a single hunt.
        for (InCorso c : cacce.values()) {
            if (c.bersaglio.equals(id)) return c;
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Avvio
    // ------------------------------------------------------------------

    /** Trova un bersaglio idoneo e fa partire la caccia; restituisce false se non ce n'è. */
    boolean prepara(Modello.Divinita dio, Missioni.Attiva missione, List<Player> online) {
        long oggi = plugin.oggi();

        List<Player> candidati = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            boolean suo = dio.membri.containsKey(p.getUniqueId());
            // niente caccia a chi è già preso da un'altra
            if (suo || cacciaDi(p.getUniqueId()) != null) continue;
            if (plugin.guerre.inGuerra(p.getUniqueId())) continue;
            if (plugin.crociate.inCrociata(plugin.cultoDi(p.getUniqueId()))) continue;
            // né a chi è ancora esonerato da una caccia recente
            if (Regole.esonerato(plugin.esoneri.getOrDefault(p.getUniqueId(), -1L), oggi,
                    plugin.esoneroGiorni)) continue;
            // né a chi è in pausa o esentato
            if (plugin.inPausa(p.getUniqueId()) || plugin.esentato(p.getUniqueId())) continue;
            candidati.add(p);
        }
        if (candidati.isEmpty()) return false;

        Player preda = candidati.get(random.nextInt(candidati.size()));

        InCorso c = new InCorso();
        c.dio = dio.nome;
        c.bersaglio = preda.getUniqueId();
        c.nome = preda.getName();
        c.missione = missione;

        missione.cosa = preda.getName();
        missione.quanti = 1;
        // The deadline is absolute wall-clock time: now plus cacciaDurata milliseconds.
        missione.scadenza = System.currentTimeMillis() + plugin.cacciaDurata;
        cacce.put(chiave(dio), c);
        // Recording today as the exemption start keeps this player out of the pool for the next
        // esoneroGiorni days.
        plugin.esoneri.put(preda.getUniqueId(), oggi);
        plugin.segnaGenerale();

        avvisa(dio, preda);
        return true;
    }

    private void avvisa(Modello.Divinita dio, Player preda) {
        preda.showTitle(Title.title(
                Component.text(Lang.t(preda, "hunt.target-title"), NamedTextColor.DARK_RED),
                Component.text(Lang.t(preda, "hunt.target-subtitle", "god", dio.nome), NamedTextColor.GOLD)));
        preda.playSound(preda.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1f, 0.8f);
        plugin.dice(dio, preda, "caccia-bersaglio", Dio.v("giocatore", preda.getName()));
        plugin.msgT(preda, "hunt.target", "god", dio.nome, "time", Regole.durata(plugin.cacciaDurata));
        Modello.Divinita suo = plugin.cultoDi(preda.getUniqueId());
        if (suo != null && suo != dio) {
            plugin.alCulto(suo, Lang.t(null, "hunt.defend", "player", preda.getName(), "god", dio.nome));
        }
    }

    // ------------------------------------------------------------------
    // Chi può colpire chi
    // ------------------------------------------------------------------

    boolean attiva() {
        return !cacce.isEmpty();
    }

    /** Vero se i due stanno su lati opposti di una caccia in corso. */
    boolean pvp(Player a, Player b) {
        for (InCorso c : cacce.values()) {
            Modello.Divinita d = plugin.dio(c.dio);
            if (d == null) continue;
            if (!parte(c, d, a) || !parte(c, d, b)) continue;
            // Same-side pairs and pairs with a player outside the hunt (side 0) never make this
            // true; only hunter against target side does.
            if (lato(c, d, a) == lato(c, d, b)) continue; // stesso lato
            return true;
        }
        return false;
    }

    private static boolean fuori(InCorso c, UUID id) {
        return c.missione != null
                && (c.missione.rinunciati.contains(id) || c.missione.scusati.contains(id));
    }

    /** Chi conta in questa caccia: chi ha rinunciato o si è scusato resta fuori. */
    private boolean parte(InCorso c, Modello.Divinita d, Player p) {
        return lato(c, d, p) != 0;
    }

    /** Da che parte sta, in questa caccia: -1 col bersaglio, 1 col dio, 0 fuori. */
    private int lato(InCorso c, Modello.Divinita d, Player p) {
        // Membership in the hunting god is checked first, so a member is never counted on the
        // target's side, even if they also belong to the target's cult.
        if (d.membri.containsKey(p.getUniqueId())) {
            return fuori(c, p.getUniqueId()) ? 0 : 1;
        }
        if (c.bersaglio.equals(p.getUniqueId())) return -1;
        // i seguaci del culto del bersaglio stanno con lui
        Modello.Divinita suo = plugin.cultoDi(c.bersaglio);
        if (suo != null && suo.membri.containsKey(p.getUniqueId())) return -1;
        return 0;
    }

    // ------------------------------------------------------------------
    // Le morti
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onMorte(PlayerDeathEvent e) {
        Player vittima = e.getEntity();
        Player killer = vittima.getKiller();
        if (killer == null) return;

        // il bersaglio ucciso da un cacciatore: caccia riuscita
        InCorso caccia = cacciaDi(vittima.getUniqueId());
        Modello.Divinita dio = caccia == null ? null : plugin.dio(caccia.dio);
        // Only a member of the hunting god who has not renounced or been excused completes the
        // hunt. Any other player killing the target falls through to the check below.
        if (dio != null && dio.membri.containsKey(killer.getUniqueId())
                && !fuori(caccia, killer.getUniqueId())) {
            plugin.aTutti(Lang.t(null, "hunt.success", "hunter", killer.getName(),
                    "player", vittima.getName(), "god", dio.nome));
            plugin.diceAlCulto(dio, "caccia-riuscita", Dio.v("giocatore", vittima.getName()));
            cacce.remove(chiave(dio));
            plugin.missioni.riescePerTutti(dio, caccia.missione);
            return;
        }

        // il bersaglio uccide un cacciatore: la caccia si chiude senza punizioni
        // e il bersaglio guadagna fede nel proprio culto
        Modello.Divinita suo = plugin.cultoDi(vittima.getUniqueId());
        // The hunt is found through the victim's cult, so this branch only fires when the victim
        // belongs to the god hunting the killer.
        InCorso cacciaSaltata = suo == null ? null : cacce.get(chiave(suo));
        if (cacciaSaltata != null && cacciaSaltata.bersaglio.equals(killer.getUniqueId())) {
            // A hunter who renounced or was excused does not end the hunt when killed; nothing
            // happens.
            if (fuori(cacciaSaltata, vittima.getUniqueId())) return;

            plugin.aTutti(Lang.t(null, "hunt.hunter-fallen", "hunter", vittima.getName(),
                    "player", killer.getName(), "god", suo.nome));
            plugin.diceAlCulto(suo, "caccia-offerta", Dio.v("giocatore", killer.getName()));
            cacce.remove(chiave(suo));
            plugin.umore.cambia(suo, plugin.umoreMissione, Lang.t(null, "hunt.mood-blood"), null);
            plugin.missioni.chiudiSenzaPunizioni(suo, cacciaSaltata.missione);

            Modello.Divinita proprio = plugin.cultoDi(killer.getUniqueId());
            Modello.Membro pm = proprio == null ? null : proprio.membro(killer.getUniqueId());
            if (pm != null) {
                plugin.nozze.aggiungiFede(proprio, pm, plugin.cacciaFedeDifesa);
                plugin.dice(proprio, killer, "caccia-difesa", Dio.v("giocatore", killer.getName()));
            }
        }
    }

    // ------------------------------------------------------------------
    // Uscite e rientri
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onUscita(PlayerQuitEvent e) {
        InCorso c = cacciaDi(e.getPlayer().getUniqueId());
        // The quit time is set only for a current target. A value of 0 means online.
        if (c != null) c.uscito = System.currentTimeMillis();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onIngresso(PlayerJoinEvent e) {
        InCorso c = cacciaDi(e.getPlayer().getUniqueId());
        // Clearing the quit time is what stops tick() and fuggitaAllaScadenza from counting a
        // target who came back as fled.
        if (c != null) c.uscito = 0;

        String nomeDio = giustizie.remove(e.getPlayer().getUniqueId());
        Modello.Divinita dio = nomeDio == null ? null : plugin.dio(nomeDio);
        if (dio == null) return;

        Player p = e.getPlayer();
        // A paused or exempt player keeps the pending justice: it is put back and applied on a
        // later join instead of being lost.
        if (plugin.inPausa(p.getUniqueId())) { giustizie.put(p.getUniqueId(), dio.nome); return; }
        if (plugin.esentato(p.getUniqueId())) { giustizie.put(p.getUniqueId(), dio.nome); return; }

        // l'inventario va sull'altare prima che il fulmine lo uccida
        List<ItemStack> bottino = new ArrayList<>();
        for (ItemStack it : p.getInventory().getContents()) {
            if (it != null && !it.getType().isAir()) bottino.add(it.clone());
        }
        // When the altar can receive them, the inventory is emptied before the lightning strike, so
        // the death itself drops nothing and the items exist only in the cloned list sent to the
        // altar. Otherwise the items stay with the player.
        if (dio.altare != null && Bukkit.getWorld(dio.altare.mondo) != null) {
            p.getInventory().clear();
            posaBottino(dio, bottino);
        }

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // If the player left during the 60-tick delay (3 seconds at 20 ticks per second), the
            // justice is queued again for the next join. An inventory sent to the altar was already
            // emptied, so the repeat finds nothing to move.
            if (!p.isOnline()) { giustizie.put(p.getUniqueId(), dio.nome); return; }
            plugin.dice(dio, p, "caccia-giustizia", Dio.v("giocatore", p.getName()));
            plugin.titolo(p, false,
                    Lang.t(p, "hunt.justice-title", "god", Dio.grande(dio)),
                    Lang.t(p, "hunt.justice-subtitle"));
            p.getWorld().strikeLightningEffect(p.getLocation());
            p.setHealth(0);
            plugin.aTutti(Lang.t(null, "hunt.justice", "god", dio.nome, "player", p.getName()));
        }, 60L);
    }

    private void posaBottino(Modello.Divinita dio, List<ItemStack> bottino) {
        if (bottino.isEmpty() || dio.altare == null) return;
        World mondo = Bukkit.getWorld(dio.altare.mondo);
        if (mondo == null) return;
        Modello.Altare a = dio.altare;

        // aspetta che la zona attorno all'altare sia pronta
        plugin.pronti.quando(mondo, Pronti.riquadro(a.cx, a.cz, 2), true, () -> posaBottino(dio, mondo, a, bottino));
    }

    private void posaBottino(Modello.Divinita dio, World mondo, Modello.Altare a, List<ItemStack> bottino) {
        Block centroAltare = mondo.getBlockAt(a.cx, a.cy, a.cz);
        Block dove = null;
        // Candidate spots are two blocks from the altar centre, tried north, south, east, west,
        // then up. The first air block wins.
        BlockFace[] facce = { BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP };
        for (BlockFace f : facce) {
            Block b = centroAltare.getRelative(f).getRelative(f);
            if (b.getType().isAir()) { dove = b; break; }
        }
        if (dove == null) {
            Location qui = centroAltare.getLocation().add(0.5, 1.5, 0.5);
            for (ItemStack it : bottino) mondo.dropItemNaturally(qui, it);
            plugin.alCulto(dio, Lang.t(null, "hunt.loot-ground"));
            return;
        }
        if (Dio.protetta(dove.getLocation())) {
            // zona protetta: niente cassa, il bottino resta a terra
            for (ItemStack it : bottino) mondo.dropItemNaturally(dove.getLocation().add(0.5, 0.5, 0.5), it);
            plugin.alCulto(dio, Lang.t(null, "hunt.loot-ground"));
            return;
        }
        dove.setType(Material.CHEST);
        if (dove.getState() instanceof Chest cassa) {
            // quel che non entra nella cassa cade sopra di essa
            for (ItemStack it : bottino) {
                // addItem returns what did not fit. Those leftovers are dropped on top of the
                // chest rather than discarded.
                for (ItemStack avanzo : cassa.getBlockInventory().addItem(it).values()) {
                    mondo.dropItemNaturally(new Location(mondo, dove.getX() + 0.5, dove.getY() + 1, dove.getZ() + 0.5), avanzo);
                }
            }
        }
        plugin.alCulto(dio, Lang.t(null, "hunt.loot-chest"));
    }

    // ------------------------------------------------------------------
    // Scadenze
    // ------------------------------------------------------------------

    /** Chi resta fuori oltre il tempo di fuga viene condannato: al rientro lo aspetta la giustizia. */
    void tick() {
        long ora = System.currentTimeMillis();
        // The keys are copied so hunts can be removed while looping. Hunts whose god no longer
        // exists are dropped without a message.
        for (String k : new ArrayList<>(cacce.keySet())) {
            InCorso c = cacce.get(k);
            Modello.Divinita dio = plugin.dio(c.dio);
            if (dio == null) { cacce.remove(k); continue; }

            // The quit time is compared in milliseconds. With cacciaFuga = 300000, a target who
            // quit at T is condemned by the first tick at or after T + 300000.
            if (c.uscito > 0 && ora - c.uscito >= plugin.cacciaFuga) {
                cacce.remove(k);
                giustizie.put(c.bersaglio, dio.nome);
                plugin.diceAlCulto(dio, "caccia-fuga", Dio.v("giocatore", c.nome));
                // la fuga conta come caccia riuscita
                plugin.missioni.riescePerTutti(dio, c.missione);
            }
        }
    }

    /**
     * Alla scadenza, se il bersaglio è uscito e non è online, la fuga conta
     * come caccia riuscita e al rientro lo aspetta la giustizia.
     *
     * @return true se la caccia si è chiusa così
     */
    boolean fuggitaAllaScadenza(Modello.Divinita dio, Missioni.Attiva missione) {
        InCorso c = cacce.get(chiave(dio));
        // Both conditions are needed: a recorded quit time and the target not being online right
        // now.
        if (c == null || c.uscito <= 0) return false;
        if (Bukkit.getPlayer(c.bersaglio) != null) return false; // è online

        cacce.remove(chiave(dio));
        giustizie.put(c.bersaglio, dio.nome); // al rientro, l'aspetta la giustizia
        plugin.diceAlCulto(dio, "caccia-fuga", Dio.v("giocatore", c.nome));
        plugin.missioni.riescePerTutti(dio, c.missione);
        return true;
    }

    /** Il tempo è scaduto senza che nessuno ammazzasse il bersaglio. */
    void finita(Modello.Divinita dio, Missioni.Attiva missione) {
        // Returns quietly when the hunt was already closed by a kill, a flight or a cancellation.
        InCorso c = cacce.remove(chiave(dio));
        if (c == null) return;
        plugin.diceAlCulto(dio, "caccia-fallita", Dio.v("giocatore", c.nome));
        Player p = Bukkit.getPlayer(c.bersaglio);
        if (p != null) plugin.msgT(p, "hunt.safe", "god", dio.nome);
    }

    /** Chiude senza punizioni le cacce il cui bersaglio è un seguace di questo dio. */
    void annullaContro(Modello.Divinita culto) {
        // The hunts are copied before looping because matching ones are removed from the map
        // during the loop.
        for (InCorso c : new ArrayList<>(cacce.values())) {
            Modello.Divinita cacciatore = plugin.dio(c.dio);
            if (cacciatore == null) continue;
            if (!culto.membri.containsKey(c.bersaglio)) continue;

            cacce.remove(chiave(cacciatore));
            plugin.missioni.chiudiSenzaPunizioni(cacciatore, c.missione);
        }
    }

    /** Chiude senza punizioni le cacce contro questo bersaglio. */
    void annullaPer(UUID bersaglio) {
        for (InCorso c : new ArrayList<>(cacce.values())) {
            if (!c.bersaglio.equals(bersaglio)) continue;
            Modello.Divinita dio = plugin.dio(c.dio);
            if (dio == null) continue;
            cacce.remove(chiave(dio));
            plugin.missioni.chiudiSenzaPunizioni(dio, c.missione);
        }
    }

    /** Dimentica la caccia del dio e le sue giustizie in sospeso. */
    void dimentica(Modello.Divinita dio) {
        cacce.remove(chiave(dio));
        // Pending justices are matched case-insensitively, in line with how the hunts are keyed.
        giustizie.values().removeIf(n -> n.equalsIgnoreCase(dio.nome));
    }

    boolean bersaglio(UUID id) {
        return cacciaDi(id) != null;
    }
}
