package it.f66.dio;

import com.destroystokyo.paper.event.entity.PreCreatureSpawnEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Warden;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

/** Soddisfazione delle divinità: decade, sale, reagisce, punisce con i giocatori vicini. */
public final class Umore implements Listener {

    private final Dio plugin;
    private final Random random = new Random();

    /** Il gameTime dell'ultimo battito; -1 prima del primo. */
    private long ultimoTempo = -1;

    // Cronometri del decay, in millisecondi.
    // Chiave: nome della divinità in minuscolo.
    private final Map<String, Long> ultimoAvviso    = new HashMap<>();
    private final Map<String, Long> ultimoSollecito = new HashMap<>();

    /** Secondi passati dal culto senza altare: a ogni soglia scatta il malus. */
    private final Map<String, Integer> secondiSenzaAltare = new HashMap<>();

    /** Quando è stato contato l'ultimo passo dei secondi senza altare. */
    private final Map<String, Long> passoSenzaAltare = new HashMap<>();

    /** Tick non ancora versati nell'umore di ogni divinità: si accumulano in prepara e si
     *  consumano in passo. */
    private final Map<String, Long> arretrati = new HashMap<>();

    /** Battiti contati: a quelli pari si spargono fumo e tempesta. */
    private int secondi;

    Umore(Dio plugin) { this.plugin = plugin; }

    private static String chiave(Modello.Divinita d) { return d.nome.toLowerCase(java.util.Locale.ROOT); }

    /** Azzera i cronometri residui di una divinità. */
    void dimentica(Modello.Divinita d) {
        // Only state keyed by god is cleared. Per-player attempts and disgraces are kept.
        String k = chiave(d);
        ultimoAvviso.remove(k); ultimoSollecito.remove(k);
        secondiSenzaAltare.remove(k); passoSenzaAltare.remove(k); arretrati.remove(k);
        ultimoCastigo.remove(k);
        concesse.remove(k);
    }

    /** Completa un culto con ciò che gli manca: Permalosita, Comandamenti e rivelati.
     *  {@code true} se ha cambiato qualcosa. */
    boolean completa(Modello.Divinita d) {
        boolean cambiato = false;
        double lo = plugin.permalositaMinima, hi = plugin.permalositaMassima;
        if (d.permalosita <= 0) {
            // Permalosita mancante: taratura casuale tra minimo e massimo, a due cifre.
            d.permalosita = Math.round((lo + random.nextDouble() * (hi - lo)) * 100.0) / 100.0;
            d.permalositaNuova = true;
            cambiato = true;
        } else if (!d.permalositaNuova) {
            // Permalosita sulla vecchia scala: riscalata una volta sola su quella nuova.
            d.permalosita = Math.round(Regole.riscala(d.permalosita, 0.75, 1.5, lo, hi) * 100.0) / 100.0;
            d.permalositaNuova = true;
            cambiato = true;
        }
        // Any missing commandment redraws all of them and clears what was revealed. A null draw
        // only logs and keeps the current set.
        if (d.comandamenti.size() < Modello.COMANDAMENTI.size()) {
            List<String> estratti = Regole.estraiComandamenti(
                    plugin.cibi, plugin.mobPacifici, plugin.mobOstili, random);
            if (estratti == null) {
                plugin.getLogger().warning(Lang.t(null, "mood.log-no-commandments", "god", d.nome));
            } else {
                d.comandamenti.clear(); d.rivelati.clear();
                for (int i = 0; i < estratti.size(); i++)
                    d.comandamenti.put(Modello.COMANDAMENTI.get(i), estratti.get(i));
                cambiato = true;
            }
        }
        // Tutti i comandamenti risultano rivelati.
        if (!d.rivelati.containsAll(d.comandamenti.keySet())) {
            d.rivelati.addAll(d.comandamenti.keySet());
            cambiato = true;
        }
        return cambiato;
    }

    /** I membri di una divinità connessi in questo momento. */
    private static List<Player> online(Modello.Divinita d) {
        List<Player> out = new ArrayList<>();
        for (Modello.Membro m : d.membri.values()) {
            Player p = Bukkit.getPlayer(m.id);
            if (p != null) out.add(p);
        }
        return out;
    }

    /** Dei membri presenti, chi non è in pausa e non è esentato. */
    private List<Player> svegli(List<Player> presenti) {
        List<Player> out = new ArrayList<>();
        for (Player p : presenti)
            if (!plugin.inPausa(p.getUniqueId()) && !plugin.esentato(p.getUniqueId())) out.add(p);
        return out;
    }

    /** Sposta l'umore senza motivo da mostrare. */
    void cambia(Modello.Divinita d, int delta) { cambia(d, delta, null, null); }

    /**
     * Sposta l'umore e, se {@code motivo} è valorizzato, lo mostra. Con un {@code destinatario},
     * un calo passa prima dal controllo del sabotaggio.
     */
    void cambia(Modello.Divinita d, int delta, String motivo, Player destinatario) {
        if (delta == 0) return;
        if (delta < 0 && destinatario != null) {
            // Sabotaggio: il calo dovuto al singolo membro può essere ridotto.
            delta = -offesa(d, destinatario, -delta);
            // When the sabotage rule absorbs the whole drop, only the player is told and the mood
            // is left untouched.
            if (delta == 0) {
                // Assorbito tutto: glielo si dice.
                destinatario.sendActionBar(Component.text(
                        Lang.t(destinatario, "mood.only-you", "god", d.nome), NamedTextColor.RED));
                return;
            }
        }
        if (motivo != null) mostraMotivo(d, delta, Regole.testoUmore(d.nome, delta, motivo),
                Regole.ultimoMotivo(delta, motivo), destinatario);
        imposta(d, d.umore + delta);
    }

    // ═════════ SABOTAGGIO: tentate per giocatore, concesse per divinità ═════════
    private final Map<UUID, Deque<long[]>> tentate = new HashMap<>();
    private final Map<String, Deque<long[]>> concesse = new HashMap<>();
    private final Map<UUID, Deque<long[]>> disgrazie = new HashMap<>();

    /** Quanto di un'offesa di {@code p} a {@code d} viene davvero concesso nella finestra. */
    private int offesa(Modello.Divinita d, Player p, int pieno) {
        // With no window or fewer than two members there is nothing to share, so the full drop
        // applies.
        if (plugin.sabotaggioFinestra <= 0 || d.membri.size() < 2) return pieno;
        long adesso = System.currentTimeMillis();
        UUID pid = p.getUniqueId();

        // Prima si purgano le code scadute.
        tentate.values().removeIf(q -> vuota(q, adesso, plugin.sabotaggioFinestra));
        concesse.values().removeIf(q -> vuota(q, adesso, plugin.sabotaggioFinestra));

        Deque<long[]> mie = tentate.computeIfAbsent(pid, k -> new ArrayDeque<>());
        Deque<long[]> del = concesse.computeIfAbsent(chiave(d), k -> new ArrayDeque<>());

        // Points in the window are counted before this attempt is added, so nelle excludes it and
        // totale equals nelle plus pieno.
        int nelle = Regole.puntiInFinestra(mie, adesso, plugin.sabotaggioFinestra);
        // The attempt is recorded even when nothing is granted, so a player in disgrace keeps
        // filling the window.
        mie.addLast(new long[]{adesso, pieno});                 // il tentativo si conta sempre

        // A player in disgrace removes nothing. This return also skips the new disgrace and the
        // patience warning below.
        if (plugin.sacrifici.inDisgrazia(pid)) return 0;        // chi è in disgrazia non toglie nulla

        int dato = Regole.dannoConcesso(pieno, nelle, plugin.pazienzaMembro,
                Regole.puntiInFinestra(del, adesso, plugin.sabotaggioFinestra), plugin.tettoCulto);
        // Only points actually granted count toward the cult's cap; a zero grant leaves no entry.
        if (dato > 0) del.addLast(new long[]{adesso, dato});

        int totale = nelle + pieno;
        // Disgrace is checked first, so crossing both thresholds at once gives the disgrace and
        // not the warning. The warning fires only on the attempt that crosses pazienzaMembro:
        // nelle below it and totale at or above it.
        if (plugin.sogliaDisgrazia > 0 && totale >= plugin.sogliaDisgrazia)
            disgrazia(d, p, adesso);
        else if (plugin.pazienzaMembro > 0 && nelle < plugin.pazienzaMembro
                && totale >= plugin.pazienzaMembro) {
            // Un solo avvertimento, quando si supera la pazienza.
            plugin.titolo(p, false, Lang.t(p, "mood.watching-title", "god", Dio.grande(d)),
                    Lang.t(p, "mood.watching-subtitle"));
            plugin.msg(p, Lang.t(p, "mood.patience-lost", "god", d.nome));
        }
        return dato;
    }

    /** Svuota i pezzi scaduti e dice se la coda è rimasta vuota. */
    private static boolean vuota(Deque<long[]> q, long adesso, long finestra) {
        Regole.puntiInFinestra(q, adesso, finestra);            // purga i pezzi scaduti
        return q.isEmpty();
    }

    /** Segna una disgrazia a {@code vittima}: fulmine e, oltre {@code scomunicaDopo} disgrazie
     *  nella finestra, la scomunica. */
    private void disgrazia(Modello.Divinita d, Player vittima, long adesso) {
        // Expired histories are purged first, so scorse counts only disgraces inside
        // scomunicaFinestra, this one included.
        disgrazie.values().removeIf(q -> vuota(q, adesso, plugin.scomunicaFinestra));
        Deque<long[]> storico = disgrazie.computeIfAbsent(vittima.getUniqueId(), k -> new ArrayDeque<>());
        storico.addLast(new long[]{adesso, 1});
        int scorse = Regole.puntiInFinestra(storico, adesso, plugin.scomunicaFinestra);

        vittima.getWorld().strikeLightningEffect(vittima.getLocation());
        Modello.Membro m = d.membro(vittima.getUniqueId());
        // Excommunication needs a member record; without one the branch below runs instead. The
        // history is dropped so a later count starts from zero.
        if (m != null && plugin.scomunicaDopo > 0 && scorse >= plugin.scomunicaDopo) {
            disgrazie.remove(vittima.getUniqueId());                            // pulito con la condanna
            // Lo sa tutto il culto online.
            for (Player x : online(d)) {
                x.playSound(x.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1f, 0.6f);
                plugin.titolo(x, false,
                        Lang.t(x, "mood.excommunicates", "god", Dio.grande(d),
                                "player", vittima.getName().toUpperCase(java.util.Locale.ROOT)),
                        Lang.t(x, x.equals(vittima)
                                ? "mood.excommunicated-you" : "mood.excommunicated-other"));
            }
            plugin.scomunica(d, m, true);
        } else {
            plugin.sacrifici.disgrazia(d, vittima);
            plugin.diceAlCulto(d, "disgrazia", Dio.v("giocatore", vittima.getName()));
            plugin.aTutti(Lang.t(null, "mood.disgrace-all", "player", vittima.getName(),
                    "god", d.nome, "count", plugin.scomunicaDopo > 0
                            ? Lang.t(null, "mood.disgrace-count", "n", scorse,
                            "max", plugin.scomunicaDopo) : ""));
            for (Player x : online(d)) {
                x.playSound(x.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1f, 0.6f);
                plugin.titolo(x, false,
                        Lang.t(x, "mood.provokes", "player", vittima.getName().toUpperCase(java.util.Locale.ROOT),
                                "god", Dio.grande(d)),
                        Lang.t(x, x.equals(vittima) ? "mood.disgrace-you" : "mood.disgrace-other"));
            }
        }
    }

    /** Registra l'ultimo motivo e lo mostra a {@code solo} o ai membri svegli. */
    private void mostraMotivo(Modello.Divinita d, int delta, String testo, String motivo, Player solo) {
        d.ultimoDelta = delta;
        d.ultimoMotivo = motivo;
        // With solo only that player sees it; otherwise every online member not paused or exempt.
        List<Player> platea = solo != null ? List.of(solo) : svegli(online(d));
        for (Player p : platea) {
            p.sendActionBar(Component.text(testo,
                    delta > 0 ? NamedTextColor.GOLD : NamedTextColor.RED));
            p.playSound(p.getLocation(),
                    delta > 0 ? Sound.BLOCK_NOTE_BLOCK_CHIME : Sound.BLOCK_NOTE_BLOCK_BASS,
                    0.8f, delta > 0 ? 1.4f : 0.6f);
        }
    }

    /** Per ogni divinità: l'ultimo avviso della furia precedente, così una nuova furia non
     *  anticipa il castigo. */
    private final Map<String, Long> ultimoCastigo = new HashMap<>();

    /** Imposta l'umore e notifica il culto del cambio di fascia. */
    void imposta(Modello.Divinita d, int nuovo) {
        int vecchio  = d.umore;
        Modello.Umore vecchia = Modello.Umore.da(d.umore);
        // Clamped before the band is read, so out-of-range values land in the edge band.
        d.umore = Regole.limitaUmore(nuovo);
        Modello.Umore nuova = Modello.Umore.da(d.umore);
        // Marked as changed before any notice goes out.
        plugin.segna(d);

        // Stessa fascia: al più un avviso di pazienza in esaurimento.
        if (vecchia == nuova) {
            // 1 means almost displeased, 2 almost furious, 0 no notice.
            int a = Regole.avvisoPazienza(vecchio, d.umore);
            if (a > 0) for (Player p : online(d))
                plugin.titolo(p, false, Lang.t(p, "mood.losing-patience", "god", Dio.grande(d)),
                        Lang.t(p, a == 1 ? "mood.almost-displeased" : "mood.almost-furious"));
            return;
        }

        plugin.diceAlCulto(d, "umore-" + nuova.name().toLowerCase(java.util.Locale.ROOT),
                Dio.v());
        plugin.alCulto(d, Lang.t(null, "mood.now", "god", d.nome,
                "color", nuova.colore, "mood", nuova.testo(null)));

        long adesso = System.currentTimeMillis();
        String k = chiave(d);
        // Entrando nella furia il primo castigo arriva dopo un minuto, e non prima
        // dell'ultimo avviso della furia precedente.
        if (vecchia == Modello.Umore.FURIOSO && ultimoAvviso.containsKey(k))
            ultimoCastigo.put(k, ultimoAvviso.get(k));
        // The first punishment lands one minute after fury begins: scaduto fires once adesso minus
        // the stored value reaches furiaMillis. With furiaMillis 300000 and entry at T, the stored
        // value is T-240000 and it fires at T+60000. A later ultimoCastigo wins the max and pushes
        // that back. Long.MIN_VALUE means there is no earlier fury to respect.
        long inizio = Math.max(adesso - plugin.furiaMillis + 60_000L, ultimoCastigo.getOrDefault(k, Long.MIN_VALUE));
        ultimoAvviso.put(k, nuova == Modello.Umore.FURIOSO ? inizio : adesso);

        cambioVisibile(d, vecchia, nuova, adesso);

        // Fuori dal furioso il raggio torna intero.
        if (nuova != Modello.Umore.FURIOSO && d.raggioRidotto > 0) {
            d.raggioRidotto = 0;
            ridisegna(d);
            plugin.alCulto(d, Lang.t(null, "mood.fury-over", "god", d.nome, "radius", d.raggio));
        }
    }

    /** Il cambio visto dai fedeli in mondo: il fulmine al furioso, la voce, la tempesta. */
    private void cambioVisibile(Modello.Divinita d, Modello.Umore vecchia, Modello.Umore nuova, long adesso) {
        // Ordinale più basso = umore peggiore.
        boolean peggio = nuova.ordinal() < vecchia.ordinal();
        for (Modello.Membro m : d.membri.values()) {
            Player p = Bukkit.getPlayer(m.id);
            if (p == null || plugin.inPausa(m.id)) continue;

            if (nuova == Modello.Umore.FURIOSO) {
                p.showTitle(Title.title(
                        Component.text(Lang.t(p, "mood.furious-title", "god", d.nome.toUpperCase(java.util.Locale.ROOT)),
                                NamedTextColor.DARK_RED),
                        Component.text(Lang.t(p, "mood.furious-subtitle"),
                                NamedTextColor.GOLD)));
                p.playSound(p.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1f, 0.6f);
                // A personal storm for tempestaSecondi from now. tempeste is called at the end of
                // this method so the sky changes at once.
                if (plugin.tempestaSecondi > 0)
                    tempestaFino.put(p.getUniqueId(), adesso + plugin.tempestaSecondi * 1000L);
                continue;
            }
            plugin.titolo(p, peggio == false,
                    Lang.t(p, "mood.is", "god", Dio.grande(d),
                            "mood", nuova.testo(p).toUpperCase(java.util.Locale.ROOT)),
                    Lang.t(p, peggio ? "mood.worse"
                            : nuova == Modello.Umore.ESALTATO ? "mood.exalted" : "mood.better"));
        }
        // Il fulmine all'altare, se il chunk è caricato.
        if (nuova == Modello.Umore.FURIOSO && d.altare != null && d.stato == Modello.Stato.ATTIVO) {
            World w = Bukkit.getWorld(d.altare.mondo);
            // Shifting by 4 turns a block coordinate into a chunk coordinate: 37 gives 2, -1 gives
            // -1.
            if (w != null && w.isChunkLoaded(d.altare.cx >> 4, d.altare.cz >> 4))
                w.strikeLightningEffect(new Location(w,
                        d.altare.cx + 0.5, d.altare.cy + 1, d.altare.cz + 0.5));
        }

        tempeste(adesso);           // aggiorna subito i cieli
    }

    /** Fino a quando ogni giocatore ha la sua tempesta personale. */
    private final Map<UUID, Long> tempestaFino = new HashMap<>();
    private final Set<UUID> inTempesta = new HashSet<>();

    /** Cielo in tempesta a chi è nell'area del proprio dio furioso o ha una tempesta in corso;
     *  agli altri torna il proprio meteo. */
    private void tempeste(long adesso) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            Modello.Divinita suo = plugin.cultoDi(p.getUniqueId());
            boolean sotto = suo != null && Modello.Umore.da(suo.umore) == Modello.Umore.FURIOSO
                    && plugin.protezione.areaDi(p.getLocation()) == suo;
            // Storm if the player stands in their own furious god's area or still has a personal
            // storm running.
            boolean cieloAddosso = sotto || tempestaFino.getOrDefault(p.getUniqueId(), 0L) > adesso;
            if (cieloAddosso) {
                if (p.getPlayerWeather() != WeatherType.DOWNFALL)
                    p.setPlayerWeather(WeatherType.DOWNFALL);
                inTempesta.add(p.getUniqueId());
            } else if (inTempesta.remove(p.getUniqueId())) {
                // Si resetta solo a chi la tempesta l'aveva avuta da qui.
                p.resetPlayerWeather();
            }
        }
        // Expired personal storms are dropped after the loop, so a storm ending now has already
        // been judged off above.
        tempestaFino.values().removeIf(finoA -> finoA <= adesso);
    }

    /** Restituisce il meteo a chi è ancora in tempesta. */
    void chiudi() {
        // Restores weather only for players storms were set on here, and only those still online.
        for (UUID u : inTempesta) {
            Player p = Bukkit.getPlayer(u);
            if (p != null) p.resetPlayerWeather();
        }
        inTempesta.clear();
    }

    /** Fumo e lava sull'altare attivo, se il chunk è caricato. */
    private void fumo(Modello.Divinita d) {
        if (d.altare == null || d.stato != Modello.Stato.ATTIVO) return;
        World w = Bukkit.getWorld(d.altare.mondo);
        if (w == null || !w.isChunkLoaded(d.altare.cx >> 4, d.altare.cz >> 4)) return;
        Location camino = new Location(w,
                d.altare.cx + 0.5, d.altare.cy + 1.2, d.altare.cz + 0.5);
        w.spawnParticle(Particle.LARGE_SMOKE, camino, 12, 0.3, 0.6, 0.3, 0.02);
        w.spawnParticle(Particle.LAVA, camino, 3, 0.3, 0.2, 0.3, 0.0);
    }

    /** Ridisegna la protezione di un culto attivo. */
    private void ridisegna(Modello.Divinita d) {
        if (d.altare == null || d.stato != Modello.Stato.ATTIVO) return;
        plugin.protezione.ridisegna(d);
    }

    /** Chiave della frase da pregare all'altare, secondo l'umore corrente. */
    static String chiavePreghiera(Modello.Divinita d) {
        Modello.Umore u = Modello.Umore.da(d.umore);
        // Neutral uses the plain key; other moods add their lower-case name.
        return u == Modello.Umore.NEUTRALE ? "preghiera" : "preghiera-" + u.name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Etichetta del comandamento e nome dell'oggetto. */
    static String descrivi(Modello.Divinita d, String rito) {
        // An unset rite shows "?" as the item.
        return Lang.t(null, "mood.commandment", "label", Regole.etichettaComandamento(rito).toLowerCase(java.util.Locale.ROOT),
                "item", Regole.nomeCosa(d.comandamenti.getOrDefault(rito, "?")));
    }

    // ═════════ SCHEDULING ═════════

    /** Al battito: conta i secondi, aggiorna le tempeste e accumula i tick passati. */
    void prepara() {
        // The counter is bumped before the parity test, so storms update on even heartbeats;
        // fumoOra is true on those same heartbeats.
        if (++secondi % 2 == 0) tempeste(System.currentTimeMillis());

        // Accumula i tick di gioco passati dall'ultimo battito.
        long adesso = Bukkit.getWorlds().get(0).getGameTime();
        // The first heartbeat only records the game time. It adds nothing, because there is no
        // earlier reading to measure from.
        long passo = ultimoTempo < 0 ? 0 : Regole.tickPassati(ultimoTempo, adesso);
        ultimoTempo = adesso;
        arretraTutti(plugin.dei.values(), arretrati, passo);
    }

    /** Carica l'arretrato a tutte le divinità. */
    static void arretraTutti(Iterable<Modello.Divinita> dei, Map<String, Long> arretrati, long passo) {
        // Zero or a negative step adds nothing.
        if (passo <= 0) return;             // nulla da accumulare
        for (Modello.Divinita d : dei) arretra(arretrati, chiave(d), passo);
    }

    static void arretra(Map<String, Long> arretrati, String chiave, long passo) {
        arretrati.merge(chiave, passo, Long::sum);
    }

    /** Toglie e restituisce l'arretrato di una divinità. */
    static long consuma(Map<String, Long> arretrati, String chiave) {
        Long p = arretrati.remove(chiave);
        return p == null ? 0 : p;
    }

    /** Vero nei secondi pari, quelli del fumo. */
    boolean fumoOra() { return secondi % 2 == 0; }

    void passo(Modello.Divinita d, boolean conFumo) {
        long adesso = System.currentTimeMillis();
        String k = chiave(d);
        // consuma removes the backlog, so each accumulated tick is charged only once, whatever
        // path this method takes afterwards.
        long passo = consuma(arretrati, k);         // tick accumulati dall'ultimo passo

        if (conFumo && Modello.Umore.da(d.umore) == Modello.Umore.FURIOSO) fumo(d);

        // Con un altare il conto dei secondi senza riparte
        if (d.stato != Modello.Stato.SENZA_ALTARE) {
            secondiSenzaAltare.remove(k);
            passoSenzaAltare.remove(k);
        }
        // Mai riscattato: niente avvisi né calo
        if (d.stato == Modello.Stato.MAI_RISCATTATO) return;
        // Prayer stalls and reminders apply only with the altar active.
        boolean altareAttivo = d.stato == Modello.Stato.ATTIVO;    // gli stalli contano solo ad altare acceso

        // I membri online; lo stallo di preghiera cresce solo per loro
        List<Player> vivi = new ArrayList<>();
        for (Modello.Membro m : d.membri.values()) {
            Player p = Bukkit.getPlayer(m.id);
            if (p == null) continue;
            vivi.add(p);
            // The prayer stall grows only for members who are online and not exempt, and only
            // while the altar is active.
            if (altareAttivo && !plugin.esentato(m.id)) m.tickSenzaPregare += passo;
        }

        // Da furioso il primo castigo arriva dopo un minuto.
        long riferimento = Modello.Umore.da(d.umore) == Modello.Umore.FURIOSO
                ? adesso - plugin.furiaMillis + 60_000L : adesso;
        // With nobody online the ticks taken by consuma are dropped. Decay, neglect and fury time
        // stand still, and both timers restart from now.
        if (vivi.isEmpty()) {   // nessuno online: i cronometri ripartono
            ultimoAvviso.put(k, riferimento);
            ultimoSollecito.put(k, adesso);
            return;
        }

        d.tickUmore += passo;
        d.tickSenzaPreghiere += passo;
        // One mood drop per 24000 game ticks. The loop covers several days in one step: tickUmore
        // 0 plus passo 50000 gives two drops and keeps 2000.
        while (d.tickUmore >= Regole.GIORNO) {            // un calo per giorno di gioco
            d.tickUmore -= Regole.GIORNO;
            giornoDiCalo(d);
        }

        // Furia prolungata: oltre giorniAbbandono la divinità abbandona il culto
        if (Modello.Umore.da(d.umore) == Modello.Umore.FURIOSO) {
            d.tickFuria += passo;
            if (!d.abbandonato && Regole.abbandona(d.tickFuria, plugin.giorniAbbandono)) {
                plugin.sacrifici.abbandona(d);
                return;
            }
        } else if (d.tickFuria > 0) d.tickFuria = 0;

        // Avvisi: ritmo diverso da furioso
        long soglia = Modello.Umore.da(d.umore) == Modello.Umore.FURIOSO ? plugin.furiaMillis : plugin.avvisiMillis;
        // Arms the warning timer with riferimento, so the very first check can already fire; while
        // furious, that first fire comes one minute later.
        ultimoAvviso.putIfAbsent(k, riferimento);
        if (scaduto(ultimoAvviso, k, soglia, adesso)) avviso(d, vivi);

        // Solleciti solo ad altare attivo
        if (scaduto(ultimoSollecito, k, plugin.sollecitiMillis, adesso) && altareAttivo) solleciti(d, svegli(vivi));

        // Senza altare: malus crescenti
        if (d.stato == Modello.Stato.SENZA_ALTARE) senzaAltare(d, svegli(vivi));
    }

    /** Arma o rinfresca il cronometro scaduto; true solo se era già armato. */
    private static boolean scaduto(Map<String, Long> cronometro, String chiave, long soglia, long adesso) {
        Long ultimo = cronometro.get(chiave);
        if (ultimo != null && adesso - ultimo < soglia) return false;
        cronometro.put(chiave, adesso);
        return ultimo != null;
    }

    /** Un giorno di calo: l'umore scende secondo membri e permalosità,
     *  di più senza altare o quando nessuno prega da troppo. */
    private void giornoDiCalo(Modello.Divinita d) {
        plugin.segna(d);
        int calo = Regole.calo(d.membri.size(), d.permalosita, d.stato == Modello.Stato.SENZA_ALTARE, plugin.caloPerMembro, plugin.caloMinimo,
                    plugin.caloSenzaAltare);
        // Di più se nessuno prega da troppo.
        calo += Regole.caloTrascurato(calo, d.umore, d.tickSenzaPreghiere, plugin.giorniTrascurato);
        if (calo > 0) {
            String motivo = Lang.t(null, "mood.neglected", "god", d.nome, "n", calo);
            mostraMotivo(d, -calo, motivo, Lang.t(null, "mood.neglected-short", "n", calo), null);
            plugin.alCulto(d, Lang.t(null, "mood.neglected-cult", "text", motivo));
        }
        // Without a recipient the sabotage rule does not apply. The reason was already shown just
        // above, so no motivo is passed; a zero drop changes nothing.
        cambia(d, -calo);
        plugin.gerarchia.giorno(d);
        // Da furioso il raggio si stringe fino al minimo.
        if (Modello.Umore.da(d.umore) != Modello.Umore.FURIOSO) return;
        int attuale = d.raggioEffettivo();
        int nuovo = Regole.raggioStretto(attuale, plugin.furiosoRiduzione, plugin.furiosoMinimo);
        if (nuovo == attuale) return;
        d.raggioRidotto = nuovo;
        ridisegna(d);
        plugin.alCulto(d, Lang.t(null, "mood.fury-shrinks", "god", d.nome, "radius", nuovo));
    }

    // ═════════ REAZIONI ALL'UMORE ═════════

    /** Avviso periodico: minaccia da scontento; da furioso fulmine e un castigo a caso. */
    private void avviso(Modello.Divinita d, List<Player> tutti) {
        List<Player> online = svegli(tutti);
        if (online.isEmpty()) return;

        Modello.Umore u = Modello.Umore.da(d.umore);
        // Displeased only warns; no other band below fury does anything.
        if (u == Modello.Umore.SCONTENTO) {            // fase morbida: solo un avvertimento
            plugin.diceAlCulto(d, "minaccia", Dio.v());
            for (Player p : online)
                plugin.titolo(p, false, Lang.t(p, "mood.threat-title", "god", Dio.grande(d)), Lang.t(p,"mood.threat-subtitle"));
            return;
        }

        if (u != Modello.Umore.FURIOSO) return;
        plugin.diceAlCulto(d, "furia", Dio.v());
        for (Player p : online) {
            // Visual lightning only, 3 blocks off on each axis in a random diagonal.
            Location loc = p.getLocation().add(random.nextBoolean() ? 3 : -3, 0, random.nextBoolean() ? 3 : -3);
            p.getWorld().strikeLightningEffect(loc);
            String sorte;
            // Four equal outcomes. Effects last 600 ticks, 30 seconds, at level I.
            switch (random.nextInt(4)) {
                case 0:  sorte = fame(p) ? "mood.punish-hunger" : "mood.punish-weakness"; break;
                case 1: p.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 600, 0)); sorte = "mood.punish-weakness"; break;
                case 2: p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 600, 0)); sorte = "mood.punish-slowness"; break;
                default: {
                    // Boss e Warden esclusi
                    int morsi = 0;
                    for (Monster mob : vicini(p, Monster.class, plugin.mobDistanza))
                        if (!(mob instanceof Boss) && !(mob instanceof Warden)) { mob.setTarget(p); morsi++; }
                    // With no monster to turn, Slowness takes its place.
                    if (morsi == 0) p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 600, 0));
                    sorte = morsi == 0 ? "mood.punish-slowness" : "mood.punish-monsters";
                }
            }
            plugin.titolo(p, false, Lang.t(p, "mood.furious-title", "god", Dio.grande(d)), Lang.t(p,"mood.punishes", "punishment", Lang.t(p, sorte)));
        }
    }

    /** Fame se la sazietà supera 6, altrimenti Debolezza.
     *  Restituisce se è stata fame. */
    private static boolean fame(Player p) {
        // Above 6 food points Hunger, otherwise Weakness, since Hunger would hurt little there.
        if (p.getFoodLevel() > 6) { p.addPotionEffect(new PotionEffect(PotionEffectType.HUNGER, 600, 0)); return true; }
        p.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 600, 0));
        return false;
    }

    /** Le entità di quel tipo entro {@code raggio} dal riquadro del player. */
    private static <T extends Entity> Collection<T> vicini(Player p, Class<T> tipo, double raggio) {
        BoundingBox box = p.getBoundingBox();
        // Half extents plus raggio, so the distance is measured from the edge of the player's box,
        // not its centre.
        return p.getWorld().getNearbyEntitiesByType(tipo, box.getCenter().toLocation(p.getWorld()),
                box.getWidthX() / 2 + raggio, box.getHeight() / 2 + raggio, box.getWidthZ() / 2 + raggio);
    }

    /** Un player è "in pericolo" se è in acqua, lava o fuoco, in volo o in aria, con meno di
     *  metà vita o preso di mira da un mob vicino. */
    private static boolean inPericolo(Player p) {
        if (p.isInWater() || p.isInLava() || p.getFireTicks() > 0) return true;
        if (p.isGliding()) return true;
        if (!p.isOnGround()) return true;               // in aria
        // A fixed 10 health, half of the default 20.
        if (p.getHealth() < 10) return true;            // meno di metà vita
        for (Mob mob : vicini(p, Mob.class, 16))        // Mob include anche i neutrali
            if (p.equals(mob.getTarget())) return true;
        return false;
    }

    /**
     * Sollecito ai membri che non pregano da tempo. Al grado 2 c'è il "prega più forte": Cecità
     * e Lentezza VII per il tempo della prova, con un tuono. In pericolo il grado 2 diventa un
     * semplice sollecito.
     */
    private void solleciti(Modello.Divinita d, List<Player> tutti) {
        for (Player p : tutti) {
            Modello.Membro m = d.membro(p.getUniqueId());
            if (m == null) continue;
            int grado = Regole.sollecito(m.tickSenzaPregare, plugin.giorniSollecito, plugin.giorniPrega);

            // Grade 2 on a player in danger falls back to the plain reminder, so blindness never
            // strikes mid-danger.
            if (grado == 1 || (grado == 2 && inPericolo(p))) {          // sollecito semplice
                plugin.dice(d, p, "sollecito", Dio.v("giocatore", p.getName()));
                plugin.titolo(p, false, Lang.t(p, "mood.seeks-title", "god", Dio.grande(d)), Lang.t(p,"mood.seeks-subtitle"));

            } else if (grado == 2) {                    // prega più forte
                // Seconds to ticks at 20 per second; amplifier 6 is Slowness VII.
                int tick = plugin.pregaSecondi * 20;
                p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, tick, 0));
                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, tick, 6));
                p.showTitle(Title.title(
                        Component.text(Lang.t(p,"mood.pray-title"), NamedTextColor.DARK_RED),
                        Component.text(Lang.t(p,"mood.pray-subtitle", "god", d.nome),
                                NamedTextColor.GOLD)));
                p.playSound(p.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1f, 1f);
                plugin.dice(d, p, "prega", Dio.v("giocatore", p.getName()));
            }
        }
    }

    /**
     * Malus del culto senza altare: si contano i secondi veri tra due passi e a ogni soglia di
     * {@code malusSenzaAltareSecondi} arriva la fame; dalla seconda soglia Lentezza, dalla terza
     * i mostri vicini prendono di mira i membri.
     */
    private void senzaAltare(Modello.Divinita d, List<Player> online) {
        String k = chiave(d);
        long adesso = System.currentTimeMillis();
        // The first step without an altar counts as one second.
        Long prima = passoSenzaAltare.put(k, adesso);
        long delta = prima == null ? 1000 : adesso - prima;
        // Real seconds between steps, rounded to the nearest: 1400 ms counts 1, 1600 ms counts 2.
        // Gaps over 5000 ms count just 1, so a pause never jumps several bands.
        int secondiPasso = delta > 5000 ? 1 : (int) Math.max(1, (delta + 500) / 1000);   // dopo una lunga pausa conta 1
        int contati = secondiSenzaAltare.getOrDefault(k, 0);
        int totale = contati + secondiPasso;
        secondiSenzaAltare.put(k, totale);

        // Solo al passaggio di soglia
        if (totale / plugin.malusSenzaAltareSecondi == contati / plugin.malusSenzaAltareSecondi) return;
        // Bands add up: from band 2 also Slowness, from band 3 also nearby monsters, Boss and
        // Warden excluded.
        int fascia = totale / plugin.malusSenzaAltareSecondi;
        plugin.diceAlCulto(d, "senza-altare-malus", Dio.v());

        double raggio = plugin.mobDistanza;
        for (Player p : online) {
            plugin.titolo(p, false, Lang.t(p, "mood.no-altar-title", "god", Dio.grande(d)), Lang.t(p,"mood.no-altar-subtitle"));
            fame(p);
            if (fascia >= 2) p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 600, 0));
            if (fascia < 3) continue;
            for (Monster mob : vicini(p, Monster.class, raggio))
                if (!(mob instanceof Boss) && !(mob instanceof Warden)) mob.setTarget(p);
        }
    }

    // ═════════ PREGHIERA ═════════

    /** Una preghiera all'altare: azzera gli stalli e, se accolta, alza l'umore. */
    void preghiera(Modello.Divinita d, Player p, Modello.Membro m, boolean accolta) {
        // Stalls reset even for a prayer that is not accepted.
        m.tickSenzaPregare = 0;
        d.tickSenzaPreghiere = 0;
        if (!accolta) return;                       // non accolta: solo gli stalli
        cambia(d, plugin.umorePreghiera, Lang.t(null, "mood.reason-prayer"), p);

        // Da esaltato, a volte un dono.
        if (Modello.Umore.da(d.umore) == Modello.Umore.ESALTATO && random.nextInt(100) < plugin.donoProbabilita)
            dono(d, p, m);
    }

    private void dono(Modello.Divinita d, Player p, Modello.Membro m) {
        // Cloned so improving the gift never alters the configured list.
        ItemStack regalo = plugin.doni.isEmpty() ? null
                : plugin.favori.migliora(plugin.doni.get(random.nextInt(plugin.doni.size())).clone(), m);

        String cosa;
        // Needs a free slot. A full inventory or no gifts gives ten seconds of Regeneration.
        if (regalo != null && p.getInventory().firstEmpty() >= 0) {
            p.getInventory().addItem(regalo);
            cosa = Lang.t(p, "mood.gift-item", "n", regalo.getAmount(), "item",
                    Regole.nomeCosa(regalo.getType().name()));
        } else {            // inventario pieno o niente doni: Rigenerazione
            p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 200, 0));
            cosa = Lang.t(p,"mood.gift-regeneration");
        }
        plugin.dice(d, p, "dono", Dio.v("giocatore", p.getName(), "oggetto", cosa));
        plugin.titolo(p, true, Lang.t(p,"mood.gift-title", "god", Dio.grande(d)), cosa);
    }

    /** Elenca al giocatore i comandamenti attivi del culto, una riga per regola. */
    void annunciaComandamenti(Modello.Divinita d, Player p) {
        if (d.comandamenti.isEmpty()) return;
        plugin.msg(p, Lang.t(p,"mood.commandments-header", "god", d.nome));

        // Listed in the order of the active rites; rites with no item are skipped.
        for (String rito : Regole.comandamentiAttivi(plugin.mobOstileSacro)) {
            String item = d.comandamenti.get(rito);
            if (item == null) continue;
            boolean ok = Regole.rispettato(rito);
            p.sendMessage(Dio.colore(Lang.t(p, ok
                            ? "mood.commandment-kept-line" : "mood.commandment-broken-line",
                    "rule", Regole.regolaComandamento(rito,
                            Regole.nomeCosa(item), d.nome))));
        }
        plugin.msg(p, Lang.t(p,"mood.commandments-reread"));
    }

    // ═════════ CONTROLLO DEI COMANDAMENTI ═════════

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMangia(PlayerItemConsumeEvent e) {
        // At MONITOR with ignoreCancelled only real, uncancelled consumption counts.
        comandamento(e.getPlayer(), e.getItem().getType().name(), true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onUccisione(EntityDeathEvent e) {
        Player p = e.getEntity().getKiller();
        // Only kills by a player count, and killing players never touches a rite.
        if (p == null || e.getEntity() instanceof Player) return;
        if (plugin.missioni.diScena(e.getEntity())) return;   // la bestia della missione non offende
        comandamento(p, e.getEntity().getType().name(), false, e.getEntity().getLocation());
    }

    private void comandamento(Player p, String materiale, boolean mangiato) {
        comandamento(p, materiale, mangiato, null);
    }

    /** Ultimo perdono per giocatore e rito (chiave "uuid:rito"). */
    private final Map<String, Long> perdoni = new HashMap<>();

    /** Vero se l'offesa a questo rito viene perdonata: al più un perdono per finestra. */
    private boolean perdona(Player p, String rito) {
        // Zero or less disables forgiveness.
        if (plugin.perdonoMillis <= 0) return false;
        // Tutti i mob sacri condividono lo stesso perdono.
        String k = p.getUniqueId() + (rito.startsWith("mob-sacro") ? ":mob-sacro" : ":" + rito);
        long adesso = System.currentTimeMillis();
        Long prima = perdoni.get(k);
        // At most one forgiveness per key per perdonoMillis. Expired entries are purged before
        // storing the new one.
        if (prima != null && adesso - prima < plugin.perdonoMillis) return false;
        perdoni.values().removeIf(t -> adesso - t >= plugin.perdonoMillis);
        perdoni.put(k, adesso);
        return true;
    }

    private void comandamento(Player p, String materiale, boolean mangiato, Location luogo) {
        if (plugin.inPausa(p.getUniqueId()) || plugin.esentato(p.getUniqueId())) return;
        Modello.Divinita d = plugin.cultoDi(p.getUniqueId());
        if (d == null) return;

        String rito = Regole.comandamentoToccato(d.comandamenti, materiale, mangiato, plugin.mobOstileSacro);
        if (rito == null) return;

        Modello.Membro m = d.membro(p.getUniqueId());
        // Nuovo giorno: i contatori giornalieri ripartono.
        Altari.nuovoGiorno(m, plugin.oggi());

        boolean rispettato = Regole.rispettato(rito);
        boolean perdonato = false;
        String regola = Regole.regolaComandamento(rito, Regole.nomeCosa(d.comandamenti.get(rito)), d.nome);

        if (rispettato) {
            // Past the daily cap a kept rule gives nothing and no signal.
            if (m.rispettatiOggi >= plugin.comandamentiAlGiorno) return;
            m.rispettatiOggi++;
            plugin.nozze.aggiungiFede(d, m, 1);
            plugin.titolo(p, true, Lang.t(p, "mood.blesses", "god", Dio.grande(d)), regola);
            cambia(d, plugin.umoreRispettato, Lang.t(null, "mood.reason-kept"), p);
        } else {
            plugin.titolo(p, false, Lang.t(p, "mood.offended", "god", Dio.grande(d)), regola);
            // Un'offesa perdonata non tocca l'umore né il contatore.
            perdonato = perdona(p, rito);
            if (!perdonato) {
                // Past the daily cap the offended title above has already been shown, but mood,
                // signals and messages are skipped.
                if (m.violatiOggi >= plugin.comandamentiAlGiorno) return;   // oltre il tetto giornaliero non conta
                m.violatiOggi++;
                cambia(d, -plugin.umoreViolato, Lang.t(null, "mood.reason-broken"), p);
            }
        }
        plugin.segna(d);

        // The spouse counts only if in the same cult and not paused. Bukkit.getPlayer gives null
        // when offline.
        Player coniuge = m.coniuge != null && d.membro(m.coniuge) != null
                && !plugin.inPausa(m.coniuge) ? Bukkit.getPlayer(m.coniuge) : null;
        // Il segnale anche al coniuge nello stesso culto.
        segnale(d, p, rispettato, luogo, true);
        // The spouse gets no place and storia false: an action bar and sounds, with no lightning,
        // nausea or sky.
        if (coniuge != null) segnale(d, coniuge, rispettato, null, false);

        plugin.dice(d, p, rispettato ? "comandamento-rispettato" : "comandamento-violato", Dio.v("giocatore", p.getName()));
        plugin.msg(p, Lang.t(p, rispettato ? "mood.rule-kept" : "mood.rule-broken", "rule", regola));
        if (perdonato) plugin.msg(p, Lang.t(p,"mood.forgiven", "god", d.nome,
                    "time", Regole.durata(plugin.perdonoMillis)));
        segno(p, rispettato);
        if (coniuge != null) {
            segno(coniuge, rispettato);
            plugin.msg(coniuge, Lang.t(coniuge, rispettato ? "mood.spouse-blessing" : "mood.spouse-curse", "god", d.nome,
                                "player", p.getName()));
        }
    }

    // ═════════ SEGNALI TEMPORANEI DEL COMANDAMENTO ═════════

    /**
     * Segnale visibile di un comandamento rispettato o violato: suoni, particelle, colonna di
     * luce e spirale per chi l'ha rispettato, fulmine finto, nausea e cielo scuro per chi l'ha violato.
     *
     * @param storia false per il coniuge: la voce in actionbar e solo suoni e particelle.
     * @param luogo  dove far scendere il segno (null: vicino al giocatore, senza spirale).
     */
    private void segnale(Modello.Divinita d, Player p, boolean rispettato, Location luogo, boolean storia) {
        // Signals can be turned off entirely.
        if (!plugin.segniComandamenti) return;          // si possono spegnere
        // Cloned so the later add calls do not move the caller's location.
        Location mira = luogo != null ? luogo.clone() : p.getLocation();
        World w = mira.getWorld();
        if (w == null) return;

        // Al coniuge, la voce in actionbar
        if (!storia)
            p.sendActionBar(Component.text(Regole.testoSegno(d.nome, rispettato),
                    rispettato ? NamedTextColor.GOLD : NamedTextColor.DARK_RED));

        Location busto = p.getLocation().add(0, 2.2, 0);
        if (rispettato) {
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.6f);
            p.playSound(p.getLocation(), Sound.BLOCK_BELL_RESONATE, 0.6f, 1.4f);
            p.spawnParticle(Particle.HAPPY_VILLAGER, busto, 15, 0.5, 0.3, 0.5, 0D);
            if (storia) {
                w.spawnParticle(Particle.END_ROD, mira.add(0, 1, 0), 30, 0.3, 0.8, 0.3, 0.02);
                if (luogo != null) spirale(p);
            }
            return;
        }

        p.playSound(p.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 1f, 0.6f);
        p.spawnParticle(Particle.ANGRY_VILLAGER, busto, 6, 0.4, 0.2, 0.4, 0D);
        if (!storia) return;
        if (plugin.nauseaSecondi > 0)
            p.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, plugin.nauseaSecondi * 20, 0));
        // Senza luogo, il fulmine cade a qualche blocco di distanza
        if (luogo == null) mira.add(random.nextBoolean() ? 3 : -3, 0, random.nextBoolean() ? 3 : -3);
        w.strikeLightningEffect(mira);
        if (plugin.cieloScuroSecondi <= 0) return;
        // The dark sky lasts cieloScuroSecondi; zero or less keeps the normal sky.
        p.setPlayerWeather(WeatherType.DOWNFALL);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Skipped while the player is in a storm, so the dark sky does not cut that storm
            // short.
            if (p.isOnline() && !inTempesta.contains(p.getUniqueId())) p.resetPlayerWeather();
        }, plugin.cieloScuroSecondi * 20L);
    }

    /**
     * La spirale del rispetto: due orbite di particelle DUST ambra che salgono per 25 tick e
     * finiscono in un pennacchio di TOTEM con un suono di fuochi d'artificio.
     */
    private void spirale(Player p) {
        Particle.DustOptions ambra = new Particle.DustOptions(Color.fromRGB(255, 200, 40), 1.4f);
        // A one-cell array is the counter the repeating lambda can change.
        int[] n = {0};
        Bukkit.getScheduler().runTaskTimer(plugin, task -> {
            // The task stops on its own if the player leaves.
            if (!p.isOnline()) { task.cancel(); return; }
            Location pe = p.getLocation();
            // 25 ticks of rise at 0.1 blocks per tick, up to 2.4. The burst then appears at that
            // same height.
            if (n[0] >= 25) {
                task.cancel();
                pe.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING,
                        pe.clone().add(0, 2.4, 0), 60, 0.4, 0.4, 0.4, 0.3);
                pe.getWorld().playSound(pe, Sound.ENTITY_FIREWORK_ROCKET_TWINKLE, 0.9f, 1.2f);
                return;
            }
            double salita = n[0] * 0.1;
            for (int orbita = 0; orbita < 2; orbita++) {
                // 0.5 radians per tick; the second orbit is offset by PI, so it stays opposite the
                // first.
                double angolo = n[0] * 0.5 + orbita * Math.PI;      // orbite opposte
                pe.getWorld().spawnParticle(Particle.DUST,
                        pe.getX() + Math.cos(angolo) * 0.9, pe.getY() + salita,
                        pe.getZ() + Math.sin(angolo) * 0.9, 3, 0.02, 0.02, 0.02, 0D, ambra);
            }
            n[0]++;
        }, 0L, 1L);
    }

    /**
     * L'effetto del comandamento sul giocatore:
     *   ▸ rispettato → Rigenerazione I o Velocità I
     *   ▸ violato    → Nausea e fame (o Debolezza)
     */
    private void segno(Player p, boolean rispettato) {
        if (rispettato) {
            p.addPotionEffect(random.nextBoolean()
                    ? new PotionEffect(PotionEffectType.REGENERATION, 200, 0)
                    : new PotionEffect(PotionEffectType.SPEED, 600, 0));
        } else {
            p.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 200, 0));
            fame(p);
        }
    }

    // ═════════ RIFUGIO ═════════

    /** Nell'area di un dio almeno neutrale non nascono nemici in modo naturale. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent e) {
        // Solo gli spawn naturali.
        if (!plugin.rifugio || e.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL
                || !(e.getEntity() instanceof Enemy)) return;
        if (riparo(e.getLocation())) e.setCancelled(true);
    }

    /** Vero se il luogo è nell'area di un dio almeno neutrale e non è protetto. */
    private boolean riparo(Location loc) {
        if (loc.getWorld() == null) return false;
        // Shelter needs the god's mood at NEUTRALE or better, and a place where Dio.protetta is
        // false.
        Modello.Divinita d = plugin.protezione.areaDi(loc.getWorld(), loc.getBlockX(), loc.getBlockZ());
        if (d == null || Modello.Umore.da(d.umore).ordinal() < Modello.Umore.NEUTRALE.ordinal()
                || Dio.protetta(loc)) return false;
        return true;
    }

    /** Lo stesso, prima che il mob venga creato. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    @Ascolto.SenzaCronometro
    public void onPreSpawn(PreCreatureSpawnEvent e) {
        // The entity does not exist yet, so the type is tested with Dio.nemico in place of the
        // Enemy check.
        if (!plugin.rifugio || e.getReason() != CreatureSpawnEvent.SpawnReason.NATURAL
                || !Dio.nemico(e.getType())) return;
        if (riparo(e.getSpawnLocation())) e.setCancelled(true);
    }
}
