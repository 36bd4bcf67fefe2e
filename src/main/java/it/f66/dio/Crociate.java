/*
 * Runs timed wars between two cults, with a kill score and desecration penalties. Each war is a
 * Crociata record in the shared crociate list. comando or inizia adds a record once the checks
 * pass. tick, the altar-sign and death listeners, and an op command end a record through fine,
 * which applies rewards and penalties at most once and removes the record. While a war runs, the
 * command, eating and mob-kill listeners restrict and punish the players involved. tp loads chunks
 * asynchronously before it moves a player, and it keeps per-player cooldowns in maps that prune
 * themselves.
 */
package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;

/** Crociate: guerra a tempo tra due culti con punteggio di uccisioni. */
public final class Crociate implements Listener {

    /** Stato di una crociata in corso. */
    static final class Crociata {
        /**
         * Sides are stored as god names and compared case-insensitively; every use resolves them
         * again through plugin.dio, so a god that no longer resolves makes tick drop the war.
         */
        String attaccante;
        String difensore;
        /**
         * Absolute epoch milliseconds; tick ends the war with the defense holding once
         * System.currentTimeMillis() reaches it.
         */
        long fine; // istante (ms) di scadenza a tempo
        /**
         * Only onMorte increments these, and only for kills between opposite sides;
         * Regole.vittoriaUccisioni compares them with plugin.crociataUccisioni.
         */
        int uccisioniAttacco, uccisioniDifesa;
        /**
         * Counts are incremented with merge in desecrazione and listed to everyone by fine.
         */
        final Map<UUID, Integer> profanazioni = new HashMap<>(); // desecrazioni: giocatore → quante
        /**
         * Set only by fine, so an altar-sign task scheduled after a kill has already ended the war
         * cannot apply a second outcome.
         */
        boolean finita;
    }

    private final Dio plugin;
    /**
     * Used only to scatter the ring points in fuoriDalConfine.
     */
    private final Random random = new Random();
    /**
     * Both callers of inizia reject gods already at war, so a god normally sits in one entry only
     * and di's first match is the only one.
     */
    final List<Crociata> crociate = new ArrayList<>();
    /** Teletrasporto in crociata: ultimo uso per giocatore (cooldown). */
    private final Map<UUID, Long> ultimoTp = new HashMap<>();
    /** Anti-spam desecrazioni: ultima per giocatore. */
    private final Map<UUID, Long> ultimaDesecrazione = new HashMap<>();

    Crociate(Dio plugin) {
        this.plugin = plugin;
    }

    boolean attiva() {
        return !crociate.isEmpty();
    }

    /** Crociata in cui è coinvolta una divinità (qualunque lato), o null. */
    Crociata di(Modello.Divinita d) {
        // Callers pass plugin.cultoDi results directly, so a cultless player gives null here and
        // counts as not at war.
        if (d == null) {
            return null;
        }
        for (Crociata c : crociate) {
            if (c.attaccante.equalsIgnoreCase(d.nome) || c.difensore.equalsIgnoreCase(d.nome)) {
                return c;
            }
        }
        return null;
    }

    boolean inCrociata(Modello.Divinita d) {
        return di(d) != null;
    }

    /** +1 se il giocatore è dalla parte dell'attaccante, -1 se del difensore, 0 se è esterno. */
    int lato(Crociata c, UUID uuid) {
        // The player's cult name is matched against both sides: a member of the attacker gets 1, a
        // member of the defender gets -1, and a cultless or unrelated player gets 0.
        Modello.Divinita d = plugin.cultoDi(uuid);
        if (d == null) {
            return 0;
        }
        if (d.nome.equalsIgnoreCase(c.attaccante)) {
            return 1;
        }
        return d.nome.equalsIgnoreCase(c.difensore) ? -1 : 0;
    }

    /** Vero se il culto del giocatore e la divinità data sono nemici nella stessa crociata. */
    boolean nemico(UUID uuid, Modello.Divinita aggressore) {
        // Both the aggressor's war and the player's cult must exist before the side rule in Regole
        // is consulted.
        Crociata c = di(aggressore);
        Modello.Divinita d = plugin.cultoDi(uuid);
        return c != null && d != null
                && Regole.nemicoInCrociata(d.nome, aggressore.nome, c.attaccante, c.difensore);
    }

    /** I due giocatori sono su lati opposti di una crociata → possono combattersi. */
    boolean pvp(Player a, Player b) {
        for (Crociata c : crociate) {
            int la = lato(c, a.getUniqueId()), lb = lato(c, b.getUniqueId());
            // Example: attacker member la=1 and defender member lb=-1 give 1 == 1, so true; two
            // attackers give 1 vs -1, so false; la != 0 stops two outsiders (0 == -0) from
            // matching.
            if (la != 0 && la == -lb) {
                return true;
            }
        }
        return false;
    }
    // ── Nuova crociata ──────────────────────────────────────────────────────

    /** Vero se la divinità è in crociata e il giocatore vi partecipa da uno dei due lati. */
    boolean libera(Modello.Divinita d, UUID uuid) {
        Crociata c = di(d);
        return c != null && lato(c, uuid) != 0;
    }

    /**
     * Counts members that currently resolve to an online Player; used with the total member count
     * for the presence threshold.
     */
    private static int online(Modello.Divinita d) {
        int n = 0;
        for (UUID m : d.membri.keySet()) {
            if (Bukkit.getPlayer(m) != null) {
                n++;
            }
        }
        return n;
    }

    /** Spiega perché una crociata non può iniziare, oppure null se può (soglie di presenza). */
    String puoIniziare(Modello.Divinita att, Modello.Divinita dif) {
        // Day value compared against each god's ultimaCrociata for the cooldown.
        long oggi = plugin.oggi();
        if (att == dif) {
            return Lang.t(null, "crusade.self");
        }
        if (att.stato != Modello.Stato.ATTIVO || att.altare == null) {
            return Lang.t(null, "crusade.no-altar", "god", att.nome);
        }
        if (dif.stato != Modello.Stato.ATTIVO || dif.altare == null) {
            return Lang.t(null, "crusade.no-altar", "god", dif.nome);
        }
        if (inCrociata(att) || inCrociata(dif)) {
            return Lang.t(null, "crusade.already");
        }
        // per entrambe: attesa tra crociate e soglia (percentuale) di membri connessi
        for (Modello.Divinita d : new Modello.Divinita[]{att, dif}) {
            if (Regole.crociataInAttesa(d.ultimaCrociata, oggi, plugin.crociataAttesaGiorni)) {
                return Lang.t(null, "crusade.too-soon", "god", d.nome, "days", plugin.crociataAttesaGiorni);
            }
            if (!Regole.presentiBastano(online(d), d.membri.size(), plugin.crociataPresentiPercento)) {
                return Lang.t(null, "crusade.too-few", "percent", plugin.crociataPresentiPercento, "god", d.nome);
            }
        }
        return null;
    }

    void comando(CommandSender s, String[] a) {
        // op: <attaccante> <difensore>  |  chiudi <divinita>
        if (plugin.op(s) && a.length >= 3) {
            if ("chiudi".equals(Parole.voce(a[1]))) {
                Crociata c = di(plugin.dio(a[2]));
                if (c == null) {
                    plugin.erroreT(s, "crusade.none-for", "god", a[2]);
                } else {
                    // Closing by op is recorded as the defense holding, the same as a timeout.
                    fine(c, false, Lang.t(null, "crusade.reason-op"));
                }
                return;
            }
            // The op path checks names, altars and overlap, but skips the state, cooldown and
            // presence rules of puoIniziare.
            Modello.Divinita att = plugin.dio(a[1]), dif = plugin.dio(a[2]);
            if (att == null || dif == null || att == dif || att.altare == null || dif.altare == null
                    || inCrociata(att) || inCrociata(dif)) {
                plugin.erroreT(s, "crusade.op-usage");
            } else {
                inizia(att, dif);
            }
            return;
        }
        Player p = plugin.giocatore(s);
        if (p == null) {
            return;
        }
        Modello.Divinita mio = plugin.cultoDi(p.getUniqueId());
        Modello.Membro io = mio == null ? null : mio.membro(p.getUniqueId());
        if (io == null) {
            plugin.erroreT(p, "crusade.no-cult");
            return;
        }
        Crociata mia = di(mio);
        // With no argument, any member can see the state of their own war; only declaring is
        // restricted below.
        if (a.length < 2) { // senza nome: stato della propria crociata
            if (mia == null) {
                plugin.msgT(p, "crusade.none");
            } else {
                stato(p, mia);
            }
            return;
        }
        // Only the founder or a member of grade PAPA may declare.
        if (!mio.eFondatore(io.id) && io.grado != Modello.Grado.PAPA) { // solo fondatore o papa
            plugin.erroreT(p, "crusade.who-declares");
            return;
        }
        Modello.Divinita dif = plugin.dio(a[1]);
        if (dif == null) {
            plugin.erroreT(p, "crusade.no-god", "god", a[1]);
            return;
        }
        // A non-null result is already a localized reason, so it is sent with errore rather than
        // erroreT.
        String no = puoIniziare(mio, dif);
        if (no != null) {
            plugin.errore(p, no);
            return;
        }
        inizia(mio, dif);
    }

    /** Stato della crociata in corso di cui si fa parte. */
    private void stato(Player p, Crociata c) {
        // Remaining time is derived from c.fine at the moment of the call, so it can be negative
        // if tick has not run yet.
        plugin.msgT(p, "crusade.status",
                "attacker", c.attaccante, "defender", c.difensore,
                "a", c.uccisioniAttacco, "d", c.uccisioniDifesa,
                "kills", plugin.crociataUccisioni,
                "time", Regole.durata(c.fine - System.currentTimeMillis()));
    }

    /**
     * Performs no validity checks of its own; callers must run them first.
     */
    void inizia(Modello.Divinita att, Modello.Divinita dif) {
        Crociata c = new Crociata();
        c.attaccante = att.nome;
        c.difensore = dif.nome;
        c.fine = System.currentTimeMillis() + plugin.crociataMillis;
        crociate.add(c);
        // durante la guerra: stop alle missioni, niente caccia contro i due culti
        for (Modello.Divinita d : new Modello.Divinita[]{att, dif}) {
            // Both cults have their current mission closed without punishment and any hunt against
            // them cancelled.
            plugin.missioni.chiudiSenzaPunizioni(d, plugin.missioni.di(d));
            plugin.caccia.annullaContro(d);
        }
        plugin.aTutti(Lang.t(null, "crusade.declared", "attacker", att.nome, "defender", dif.nome,
                "time", Regole.durata(plugin.crociataMillis)));
        plugin.diceAlCulto(att, "crociata-dichiarata", Dio.v("oggetto", dif.nome));
        plugin.diceAlCulto(dif, "crociata-dichiarata", Dio.v("oggetto", att.nome));
        // titolo, suono e regole ai membri connessi non in pausa
        for (Modello.Divinita d : new Modello.Divinita[]{att, dif}) {
            for (UUID uuid : d.membri.keySet()) {
                Player p = Bukkit.getPlayer(uuid);
                // Offline and paused members get no title, horn or rules message.
                if (p != null && !plugin.inPausa(uuid)) {
                    p.showTitle(Title.title(
                            Component.text(Lang.t(p, "crusade.title"), NamedTextColor.DARK_RED),
                            Component.text(Lang.t(p, "crusade.subtitle",
                                    "attacker", att.nome, "defender", dif.nome), NamedTextColor.GOLD)));
                    p.playSound(p.getLocation(), Sound.EVENT_RAID_HORN, 1f, 0.6f);
                    plugin.msgT(p, "crusade.rules", "attacker", att.nome, "defender", dif.nome,
                            "kills", plugin.crociataUccisioni);
                }
            }
        }
    }

    // ── Esito ───────────────────────────────────────────────────────────────

    void tick() {
        long adesso = System.currentTimeMillis();
        // Iterates over a copy because fine and remove modify crociate during the loop.
        for (Crociata c : new ArrayList<>(crociate)) {
            Modello.Divinita a = plugin.dio(c.attaccante), d = plugin.dio(c.difensore);
            // If both gods still resolve, the war stays until it expires; otherwise the record is
            // discarded without any outcome or rewards.
            if (a != null && d != null) {
                if (adesso >= c.fine) {
                    fine(c, false, Lang.t(null, "crusade.reason-time")); // a tempo scaduto regge la difesa
                }
                continue;
            }
            crociate.remove(c);
        }
    }

    /** Esito della crociata: premi, sanzioni al vinto, cambi di stato, registro. */
    void fine(Crociata c, boolean attaccoVince, String motivo) {
        if (c.finita) { // guardia contro esiti doppi
            return;
        }
        c.finita = true;
        // The record is removed before the god lookup, so a war whose gods vanished still
        // disappears, just without effects.
        crociate.remove(c);
        Modello.Divinita att = plugin.dio(c.attaccante), dif = plugin.dio(c.difensore);
        if (att == null || dif == null) {
            return;
        }
        long oggi = plugin.oggi();
        // Both sides get the cooldown date whatever the result.
        att.ultimaCrociata = oggi; // cooldown per entrambe, vincitore o vinto
        dif.ultimaCrociata = oggi;
        Modello.Divinita vince = attaccoVince ? att : dif, perde = attaccoVince ? dif : att;
        plugin.aTutti(Lang.t(null, attaccoVince ? "crusade.end-attack-wins" : "crusade.end-defense-holds",
                "reason", motivo, "attacker", att.nome, "defender", dif.nome,
                "a", c.uccisioniAttacco, "d", c.uccisioniDifesa));
        // premio ai presenti del culto vincitore + umore
        for (UUID uuid : vince.membri.keySet()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && !plugin.inPausa(uuid)) {
                plugin.favori.premia(vince, p, vince.membro(uuid), plugin.crociataPremioVolte);
            }
        }
        plugin.umore.cambia(vince, plugin.crociataUmoreVittoria, Lang.t(null, "crusade.mood-victory"), null);
        plugin.diceAlCulto(vince, attaccoVince ? "crociata-vittoria" : "crociata-difesa", Dio.v("oggetto", perde.nome));
        // Only a winning attacker causes penalties; when the defense holds, the attacker keeps its
        // faith, points and mood.
        if (attaccoVince) { // il vinto paga: fede, punti e umore azzerati
            for (Modello.Membro m : perde.membri.values()) {
                m.fede = 0;
                m.fedeCondivisa = 0;
            }
            perde.punti = 0;
            plugin.umore.imposta(perde, 0);
            perde.ultimoDelta = -1;
            perde.ultimoMotivo = Lang.t(null, "crusade.mood-lost");
            plugin.diceAlCulto(perde, "crociata-sconfitta", Dio.v("oggetto", vince.nome));
            plugin.alCulto(perde, Lang.t(null, "crusade.defeated"));
        }
        // profanazioni commesse durante la crociata: elenco a tutti
        List<String> prof = new ArrayList<>();
        // Offline desecrators are listed as "?" followed by their count.
        for (Map.Entry<UUID, Integer> e : c.profanazioni.entrySet()) {
            Player p = Bukkit.getPlayer(e.getKey());
            prof.add((p != null ? p.getName() : "?") + " " + e.getValue());
        }
        if (!prof.isEmpty()) {
            plugin.aTutti(Lang.t(null, "crusade.desecrations", "list", String.join(", ", prof)));
        }
        plugin.segna(att);
        plugin.segna(dif);
    }

    /** Rimuove le crociate che coinvolgono la divinità. */
    void dimentica(Modello.Divinita d) {
        // Drops records without calling fine, so no outcome, rewards or cooldown are applied.
        crociate.removeIf(c -> c.attaccante.equalsIgnoreCase(d.nome) || c.difensore.equalsIgnoreCase(d.nome));
    }

    // ── Teletrasporto ───────────────────────────────────────────────────────

    /** Teletrasporto in crociata: l'attaccante appena fuori dal confine del difensore,
     * il difensore accanto al proprio altare. Con cooldown; il posto sicuro si cerca
     * dopo il caricamento dei chunk. */
    void tp(Player p) {
        Modello.Divinita mio = plugin.cultoDi(p.getUniqueId());
        Crociata c = di(mio);
        if (c == null) {
            plugin.erroreT(p, "crusade.tp-only");
            return;
        }
        long adesso = System.currentTimeMillis();
        Long prec = ultimoTp.get(p.getUniqueId());
        // Example: crociataTpMillis 60000 with the last teleport 20000 ms ago gives a wait message
        // of 40000 ms.
        if (prec != null && adesso - prec < plugin.crociataTpMillis) {
            plugin.erroreT(p, "crusade.tp-wait",
                    "time", Regole.durata(plugin.crociataTpMillis - (adesso - prec)));
            return;
        }
        // The player's cult is in c here, so lato is 1 or -1: attackers target the defender's
        // land, defenders their own altar.
        Modello.Divinita casa = lato(c, p.getUniqueId()) == 1 ? plugin.dio(c.difensore) : mio;
        List<int[]> punti = casa == null ? null
                : lato(c, p.getUniqueId()) == 1 ? fuoriDalConfine(casa) : accantoAllAltare(casa);
        World w = punti == null ? null : Bukkit.getWorld(casa.altare.mondo);
        if (w == null) {
            plugin.erroreT(p, "crusade.tp-no-place");
            return;
        }
        // The altar height is the base y for every safe-spot search.
        int cy = casa.altare.cy;
        // chunk da caricare per i punti candidati
        Set<Long> chunk = new HashSet<>();
        for (int[] p2 : punti) {
            // The >> 4 shift turns block coordinates into chunk coordinates and floors negatives,
            // e.g. x=37 gives 2 and x=-1 gives -1.
            chunk.add(Pronti.chiave(p2[0] >> 4, p2[1] >> 4));
        }
        UUID chi = p.getUniqueId();
        // Expired entries are pruned so the map holds only players still on cooldown.
        ultimoTp.values().removeIf(ms -> adesso - ms >= plugin.crociataTpMillis); // anti-leak
        // The cooldown is taken before the asynchronous load so repeated requests meanwhile are
        // refused; the previous value is kept for restoring.
        Long messo = ultimoTp.put(chi, adesso);
        plugin.pronti.quando(w, chunk, false, () -> {
            // a chunk caricati: il primo posto sicuro tra i candidati
            Location meta = null;
            // Rechecks that the player is still online and that their cult's war is the same
            // record, since the callback runs later.
            if (p.isOnline() && di(plugin.cultoDi(chi)) == c) {
                for (int[] p2 : punti) {
                    if ((meta = Dio.postoSicuro(w, p2[0], cy, p2[1])) != null) {
                        break;
                    }
                }
            }
            if (meta == null) {
                // niente posto (o non più in crociata): nessun cooldown sprecato
                if (messo == null) ultimoTp.remove(chi, adesso);
                else ultimoTp.replace(chi, adesso, messo);
                if (p.isOnline()) plugin.erroreT(p, "crusade.tp-no-place");
                return;
            }
            p.teleport(meta);
            p.playSound(meta, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 0.8f);
        });
    }

    /** Otto punti a caso sull'anello appena fuori dal confine della divinità. */
    private List<int[]> fuoriDalConfine(Modello.Divinita casa) {
        if (casa.altare == null) {
            return null;
        }
        // The ring lies 10 blocks beyond the effective radius, so attackers land outside the
        // defender's border.
        int raggio = casa.raggioEffettivo() + 10;
        List<int[]> punti = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Equal inner and outer bounds plus a fresh random fraction give each of the eight
            // candidates a different spot on the ring, as offsets from the altar centre.
            int[] scarto = Regole.puntoNellAnello(raggio, raggio, random.nextDouble(), 0.0);
            punti.add(new int[]{casa.altare.cx + scarto[0], casa.altare.cz + scarto[1]});
        }
        return punti;
    }

    /** Punti fissi attorno all'altare della divinità. */
    private static List<int[]> accantoAllAltare(Modello.Divinita casa) {
        if (casa == null || casa.altare == null) {
            return null;
        }
        List<int[]> punti = new ArrayList<>();
        // Six offsets two blocks from the altar; tp takes the first safe one, so this order is the
        // priority.
        for (int[] scarto : new int[][]{{2, 0}, {-2, 0}, {0, 2}, {0, -2}, {2, 2}, {-2, -2}}) {
            punti.add(new int[]{casa.altare.cx + scarto[0], casa.altare.cz + scarto[1]});
        }
        return punti;
    }

    // ── Cartello, uccisioni, restrizioni ────────────────────────────────────

    /** Cartello della divinità avversa rotto → quella perde la crociata. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCartello(BlockBreakEvent e) {
        if (crociate.isEmpty()) {
            return;
        }
        Block b = e.getBlock();
        UUID uuid = e.getPlayer().getUniqueId();
        for (Crociata c : new ArrayList<>(crociate)) {
            Modello.Divinita att = plugin.dio(c.attaccante), dif = plugin.dio(c.difensore);
            if (att == null || dif == null) {
                continue;
            }
            int lato = lato(c, uuid);
            // Only an attacker breaking the defender's sign wins for the attack, and only a
            // defender breaking the attacker's sign wins for the defense; other breaks are
            // ignored.
            if (lato == 1 && Altari.eCartello(dif.altare, b)) {
                // fine is deferred to the next tick; finita prevents a double outcome if the war
                // ends in between.
                Bukkit.getScheduler().runTask(plugin, () -> fine(c, true,
                        Lang.t(null, "crusade.reason-altar", "player", e.getPlayer().getName(), "god", dif.nome)));
                return;
            }
            if (lato == -1 && Altari.eCartello(att.altare, b)) {
                Bukkit.getScheduler().runTask(plugin, () -> fine(c, false,
                        Lang.t(null, "crusade.reason-altar", "player", e.getPlayer().getName(), "god", att.nome)));
                return;
            }
        }
    }

    /** Conta le uccisioni fra lati opposti e chiude la crociata quando una parte vince. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onMorte(PlayerDeathEvent e) {
        Player morto = e.getEntity();
        Player k = morto.getKiller();
        if (k == null || crociate.isEmpty()) {
            return;
        }
        for (Crociata c : new ArrayList<>(crociate)) {
            int lk = lato(c, k.getUniqueId());
            // Kills within one side, or involving an outsider, are ignored.
            if (lk == 0 || lk != -lato(c, morto.getUniqueId())) {
                continue;
            }
            if (lk == 1) {
                c.uccisioniAttacco++;
            } else {
                c.uccisioniDifesa++;
            }
            // A positive result means the attack reached the target, a negative one the defense,
            // and zero means the war continues.
            int esito = Regole.vittoriaUccisioni(c.uccisioniAttacco, c.uccisioniDifesa, plugin.crociataUccisioni);
            if (esito != 0) {
                fine(c, esito > 0, Lang.t(null, "crusade.reason-kills",
                        "god", esito > 0 ? c.attaccante : c.difensore, "kills", plugin.crociataUccisioni));
            }
            // A death is counted for the first matching war only.
            return;
        }
    }

    /** Durante le crociate i membri coinvolti non usano i comandi vietati. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onComando(PlayerCommandPreprocessEvent e) {
        // Ops are never blocked.
        if (crociate.isEmpty() || plugin.op(e.getPlayer())) {
            return;
        }
        // A cultless player yields null, which inCrociata treats as not at war.
        if (!inCrociata(plugin.cultoDi(e.getPlayer().getUniqueId()))) {
            return;
        }
        if (!Regole.comandoVietato(e.getMessage(), plugin.comandiVietati)) {
            return;
        }
        e.setCancelled(true);
        plugin.erroreT(e.getPlayer(), "crusade.no-teleport");
    }

    /** Mangiare nella terra del culto nemico può violarne i comandamenti. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMangia(PlayerItemConsumeEvent e) {
        // The item's material name is matched against the enemy's commandments as an eating act.
        desecrazione(e.getPlayer(), e.getItem().getType().name(), true, e.getPlayer().getLocation());
    }

    /** Uccidere un mob (non di scena) nella terra del culto nemico può violarne i comandamenti. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onUccisione(EntityDeathEvent e) {
        Player k = e.getEntity().getKiller();
        // Player deaths and staged mission mobs never count as desecration.
        if (k == null || e.getEntity() instanceof Player || plugin.missioni.diScena(e.getEntity())) {
            return;
        }
        desecrazione(k, e.getEntity().getType().name(), false, e.getEntity().getLocation());
    }

    private void desecrazione(Player p, String oggetto, boolean mangiare, Location luogo) {
        if (crociate.isEmpty()) {
            return;
        }
        Modello.Divinita mio = plugin.cultoDi(p.getUniqueId());
        Crociata c = di(mio);
        if (c == null) {
            return;
        }
        // il gesto è avvenuto nella terra del culto nemico?
        Modello.Divinita casa = plugin.dio(lato(c, p.getUniqueId()) == 1 ? c.difensore : c.attaccante);
        // The area owner must be the same object as the enemy god, so acts on neutral or own land
        // are ignored.
        if (casa == null || plugin.protezione.areaDi(luogo) != casa) {
            return;
        }
        String rule = Regole.comandamentoToccato(casa.comandamenti, oggetto, mangiare, plugin.mobOstileSacro);
        if (rule == null || Regole.rispettato(rule)) {
            return; // nessun comandamento violato: nulla da profanare
        }
        long adesso = System.currentTimeMillis();
        Long prec = ultimaDesecrazione.get(p.getUniqueId());
        // A per-player cooldown allows one desecration per plugin.desecrazioneAttesaMillis.
        if (prec != null && adesso - prec < plugin.desecrazioneAttesaMillis) {
            return; // anti-spam: una desecrazione per cooldown
        }
        ultimaDesecrazione.values().removeIf(ms -> adesso - ms >= plugin.desecrazioneAttesaMillis); // anti-leak
        ultimaDesecrazione.put(p.getUniqueId(), adesso);
        // il culto offeso si scandalizza, il profanatore perde fede
        plugin.umore.cambia(casa, -plugin.desecrazioneUmore,
                Lang.t(null, "crusade.mood-desecration", "player", p.getName()), null);
        Modello.Membro io = mio.membro(p.getUniqueId());
        if (io != null) {
            // Faith is clamped at zero, e.g. fede 3 with desecrazioneFede 5 gives 0.
            io.fede = Math.max(0, io.fede - plugin.desecrazioneFede);
        }
        c.profanazioni.merge(p.getUniqueId(), 1, Integer::sum);
        plugin.diceAlCulto(casa, "desecrazione", Dio.v("giocatore", p.getName()));
        plugin.msgT(p, "crusade.desecrated", "god", casa.nome, "faith", plugin.desecrazioneFede);
        // The lightning is only a visual effect.
        luogo.getWorld().strikeLightningEffect(luogo);
        plugin.segna(mio);
    }
}
