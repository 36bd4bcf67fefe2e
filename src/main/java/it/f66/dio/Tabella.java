package it.f66.dio;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * La tabella laterale: pegno aperto, missione in corso e, per chi l'ha scelto
 * con {@link #alterna(Player)}, umore del culto. Ogni giocatore seguito riceve
 * una scoreboard propria con le squadre copiate dalla principale; quando non
 * c'è niente da mostrare gli si rende quella che aveva prima.
 */
final class Tabella implements Listener {

    /**
     * Every line uses &codes, which are turned into components here.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final Dio plugin;
    /** La scoreboard del plugin assegnata a ciascun giocatore. */
    private final Map<UUID, Scoreboard> nostre = new HashMap<>();
    /** La scoreboard che il giocatore aveva prima della nostra. */
    private final Map<UUID, Scoreboard> prima = new HashMap<>();
    /** Le righe già scritte: si riscrive solo ciò che cambia. */
    private final Map<UUID, List<String>> scritte = new HashMap<>();

    Tabella(Dio plugin) {
        this.plugin = plugin;
    }

    /**
     * Accoda l'aggiornamento per chi ha già la tabella, ha un pegno aperto,
     * righe {@code tabella-extra} o qualcosa da mostrare; gli altri si saltano.
     */
    void tick() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID uuid = p.getUniqueId();
            // Players who already have our table are included even when they have nothing left to
            // show, so the update can hide it.
            if (nostre.containsKey(uuid) || plugin.sacrifici.aperto(uuid) != null || p.hasMetadata("tabella-extra")
                    || daMostrare(uuid)) {
                plugin.budget.accoda("tabella:" + p.getUniqueId(), () -> {
                    // The task may run later, and the player may have left in the meantime.
                    if (p.isOnline()) aggiorna(p);
                });
            }
        }
    }

    /** Ridisegna (o nasconde) la tabella di un giocatore, misurando a parte
     * la composizione delle righe e la scrittura. */
    private void aggiorna(Player p) {
        long inizio = plugin.cronoInizio();
        // Nei mondi limbo non c'è tabella.
        List<String> righe = Dio.mondoLimbo(p.getWorld()) ? List.of() : unisci(righe(p), extra(p));
        plugin.cronoFine("tabella:righe", inizio);
        long inizio2 = plugin.cronoInizio();
        // One line is only the title. Zero comes from the limbo, from a player with no cult, or
        // from a table that is not wanted.
        if (righe.size() <= 1) {
            nascondi(p); // Solo il titolo, o nulla: si rimette lo slot dov'era.
        } else {
            mostra(p, righe);
        }
        plugin.cronoFine("tabella:scrivi", inizio2);
    }

    /** Le righe messe da altri plugin nel metadato {@code tabella-extra}. */
    private static List<String> extra(Player p) {
        for (MetadataValue m : p.getMetadata("tabella-extra")) {
            Object v = m.value();
            // Only the first non-empty list wins. Elements that are not strings are converted with
            // String.valueOf.
            if (v instanceof List<?> lista && !lista.isEmpty()) {
                List<String> tutte = new ArrayList<>();
                for (Object riga : lista) {
                    tutte.add(String.valueOf(riga));
                }
                return tutte;
            }
        }
        return List.of();
    }

    /**
     * {@link #righe} più la {@link #extra} degli altri plugin sotto, separate
     * da una riga vuota.
     */
    static List<String> unisci(List<String> tue, List<String> aggiunte) {
        // With no additions, the list passed in is returned as is, not a copy.
        if (aggiunte.isEmpty()) return tue;
        // Senza righe proprie oltre al titolo, niente riga vuota di separazione.
        if (tue.size() <= 1) return aggiunte;
        List<String> tutte = new ArrayList<>(tue);
        tutte.add("");
        tutte.addAll(aggiunte);
        return tutte;
    }

    /**
     * Prova a vuoto all'avvio: crea una scoreboard con squadre, obiettivo e
     * una riga, poi la butta.
     */
    void scalda() {
        // The scoreboard is created and then left to the garbage collector. Only the objective is
        // unregistered.
        Scoreboard prova = Bukkit.getScoreboardManager().getNewScoreboard();
        copiaSquadre(Bukkit.getScoreboardManager().getMainScoreboard(), prova);
        Objective o = prova.registerNewObjective("dio", Criteria.DUMMY, Component.empty());
        o.setDisplaySlot(DisplaySlot.SIDEBAR);
        o.numberFormat(NumberFormat.blank());
        o.displayName(LEGACY.deserialize("-"));
        Score riga = o.getScore("r0");
        riga.setScore(1);
        riga.customName(LEGACY.deserialize("-"));
        // The same calls as mostra, in the same order. This exercises team copying and the line
        // writing before the first real player.
        o.unregister();
    }

    /**
     * Alterna tra tabella sempre visibile e tabella solo durante le missioni.
     */
    void alterna(Player p) {
        if (plugin.cultoDi(p.getUniqueId()) == null) {
            plugin.errore(p, Lang.t(p, "board.no-cult"));
            return;
        }
        // remove returns true if the player was there. So inLista is true only when the player was
        // absent and must be added, which makes the list a toggle.
        boolean inLista = !plugin.tabellaSempre.remove(p.getUniqueId()); // true = non c'era: si aggiunge
        if (inLista) plugin.tabellaSempre.add(p.getUniqueId());
        plugin.segnaGenerale();
        plugin.msg(p, inLista ? Lang.t(p, "board.always") : Lang.t(p, "board.missions-only"));
        // The change is shown right away, without waiting for the next tick.
        aggiorna(p);
    }

    /** Le righe della tabella di un giocatore; la prima è il titolo. */
    List<String> righe(Player p) {
        List<String> righe = new ArrayList<>();
        long adesso = System.currentTimeMillis();
        // Un pegno aperto ha la precedenza su tutto il resto.
        Sacrifici.Pegno pegno = plugin.sacrifici.aperto(p.getUniqueId());
        if (pegno != null) {
            righe.add(Lang.t(p, "board.pledge-title", "god", pegno.dio));
            righe.add(Lang.t(p, "board.pledge-pay"));
            Map<String, Integer> manca = Sacrifici.mancanti(pegno);
            // If nothing is missing, the loop below adds no items.
            if (manca.isEmpty()) righe.add(Lang.t(p, "board.pledge-complete"));
            // Solo i primi quattro oggetti mancanti.
            int n = 0;
            for (Map.Entry<String, Integer> e : manca.entrySet()) {
                // The post-increment stops the loop at the fifth entry.
                if (n++ >= 4) break;
                righe.add(Lang.t(p, "board.pledge-item", "n", e.getValue(), "item", taglia(Regole.nomeCosa(e.getKey()), 22)));
            }
            righe.add(Lang.t(p, "board.pledge-time", "time", orologio(pegno.scadenza - adesso)));
            righe.add(Lang.t(p, "board.pledge-book"));
            return righe;
        }
        Modello.Divinita d = plugin.cultoDi(p.getUniqueId());
        // An empty list makes aggiorna hide the table.
        if (d == null) return righe;
        Modello.Membro m = d.membro(p.getUniqueId());
        Missioni.Attiva a = plugin.missioni.di(d, p.getUniqueId());
        boolean inMissione = a != null && !a.finita && a.progresso.containsKey(p.getUniqueId());
        boolean inLista = plugin.tabellaSempre.contains(p.getUniqueId());
        if (!inMissione && !inLista) return righe;
        righe.add("&6&l" + d.nome);

        if (inMissione) {
            missione(righe, p, d, m, a, adesso);
        }

        if (inLista) {
            Modello.Umore umore = Modello.Umore.da(d.umore);
            righe.add(Lang.t(p, "board.mood", "color", umore.colore, "mood", umore.testo(p), "value", d.umore)
                + (d.ultimoDelta > 0 ? " &a▲" : d.ultimoDelta < 0 ? " &c▼" : ""));
            if (!d.ultimoMotivo.isEmpty()) righe.add("&7" + taglia(d.ultimoMotivo, 28));
            if (!inMissione) {
                if (a != null && !a.finita) {
                    righe.add(Lang.t(p, "board.mission-not-yours"));
                } else if (plugin.missioniIntervallo > 0 && d.stato == Modello.Stato.ATTIVO) {
                    // Time left is the interval minus the time since the last mission. If it is
                    // already overdue, orologio shows 0:00.
                    righe.add(Lang.t(p, "board.next-mission", "time", orologio(plugin.missioni.intervallo(d) - (adesso - d.ultimaMissione))));
                }
            }
        }
        return righe;
    }

    /** Le righe della missione in corso: obiettivo, stato del giocatore,
     * direzione verso la meta, raduno, scadenza e rinunce. */
    private void missione(List<String> righe, Player p, Modello.Divinita d, Modello.Membro m, Missioni.Attiva a, long adesso) {
        UUID uuid = p.getUniqueId();
        String breve = plugin.missioni.breve(a);
        righe.add("&e" + taglia(breve, 30));
        String riga = null;
        if (a.riusciti.contains(uuid)) riga = Lang.t(p, "board.done");
        else if (a.rinunciati.contains(uuid)) riga = Lang.t(p, "board.refused");
        else if (a.scusati.contains(uuid)) riga = Lang.t(p, "board.excused");
        else if (!a.partecipa(uuid)) riga = Lang.t(p, "board.closed"); // non partecipa
        else if (a.tipo == Regole.Missione.COOPERATIVA) riga = Lang.t(p, "board.together", "done", a.totale, "total", a.quanti);
        else if (a.tipo == Regole.Missione.CAMPIONE) riga = Lang.t(p, uuid.equals(a.campione) ? "board.survive" : "board.kill-champion");
        else if (a.tipo == Regole.Missione.EPURAZIONE) riga = plugin.epurazioni.stato(p, a);
        else if (a.tipo == Regole.Missione.DIFESA) riga = plugin.difese.stato(p, a);
        else if (a.tipo == Regole.Missione.IDRA) riga = plugin.idre.stato(p, a);
        else if (a.tipo == Regole.Missione.COSTRUZIONE) riga = Lang.t(p, "board.then-sign", "god", d.nome);
        else if (a.quanti > 1) riga = Lang.t(p, "board.progress", "done", a.progresso.getOrDefault(uuid, 0), "total", a.quanti);
        if (riga != null) righe.addAll(aCapo(riga, 30));

        // Caldo-freddo e freccia verso la meta, solo per chi partecipa.
        org.bukkit.Location meta = a.partecipa(uuid) ? plugin.missioni.meta(a, p) : null;
        if (meta != null && meta.getWorld() != null) {
            // Location.distance does not accept locations in different worlds, so the world check
            // has to come before it.
            if (!meta.getWorld().equals(p.getWorld())) {
                righe.add(Lang.t(p, "board.other-world"));
            } else {
                org.bukkit.Location mio = p.getLocation();
                double dist = mio.distance(meta);
                // Under 5 blocks is bold red, from 5 to 40 is gold, over 40 is aqua.
                String colore = dist < 5.0 ? "&c&l" : dist <= 40.0 ? "&6" : "&b";
                righe.add(colore + Regole.caldoFreddo(dist) + " &f" + Regole.freccia(mio.getYaw(), meta.getX() - mio.getX(), meta.getZ() - mio.getZ()));
            }
        }

        // Il raduno prima del via.
        if (a.inPreparazione() && a.partecipa(uuid)) {
            // The same time is shown both to players who are ready and to those still preparing.
            // Only the text changes.
            righe.add(Lang.t(p, a.pronti.contains(uuid) ? "board.ready" : "board.prepare", "time", orologio(plugin.missioni.radunoFra(a, adesso))));
        }

        righe.add(Lang.t(p, "board.ends-in", "time", orologio(a.scadenza - adesso)));

        if (a.partecipa(uuid)) {
            if (a.obbligati.contains(uuid)) righe.add(Lang.t(p, "board.mandatory"));
            else if (adesso <= a.fineRinuncia) righe.add(Lang.t(p, "board.refuse", "time", orologio(a.fineRinuncia - adesso)));
            else righe.add(Lang.t(p, "board.refuse-expired"));
        }

        // Rinunce ancora disponibili.
        if (m != null && plugin.rinunceMassime > 0) {
            righe.add(Lang.t(p, "board.refusals", "left", Regole.rinunceRimaste(m.saltate, plugin.rinunceMassime), "max", plugin.rinunceMassime));
        }
    }

    /** Millisecondi in orologio: h:mm:ss o m:ss; i valori negativi valgono zero. */
    static String orologio(long ms) {
        // For example, 3_725_000 ms gives 3725 s, which is "1:02:05". 65_000 ms gives "1:05".
        // Negative values give "0:00".
        long secondi = Math.max(0L, ms) / 1000L;
        long ore = secondi / 3600L;
        return ore > 0L
            ? String.format("%d:%02d:%02d", ore, secondi / 60L % 60L, secondi % 60L)
            : String.format("%d:%02d", secondi / 60L, secondi % 60L);
    }

    /**
     * Accorcia a {@code max} caratteri, chiudendo con un punto.
     */
    private static String taglia(String s, int max) {
        // The result never exceeds max: max - 1 characters plus the dot. For example "abcdef" with
        // max 4 becomes "abc.".
        return s.length() <= max ? s : s.substring(0, max - 1) + ".";
    }

    /**
     * Manda a capo tra le parole quando la riga, senza contare i
     * {@code &codici}, supera {@code max}; ogni nuova riga riprende i colori
     * in testa all'originale.
     */
    static List<String> aCapo(String s, int max) {
        // This keeps only the leading codes. For example "&a&lhello world" gives "&a&l".
        String colore = COLORE_INIZIO.matcher(s).replaceFirst("$1");
        List<String> righe = new ArrayList<>();
        String corrente = "";
        for (String parola : s.split(" ")) {
            String prova = corrente.isEmpty() ? parola : corrente + " " + parola;
            // Codes are not counted in the length. The first word of a line never goes to a new
            // line, even if it alone exceeds max.
            if (!corrente.isEmpty() && COLORI.matcher(prova).replaceAll("").length() > max) {
                righe.add(corrente);
                // The new line starts with the original color, because the codes from the previous
                // line do not carry over.
                prova = colore + parola;
            }
            corrente = prova;
        }
        righe.add(corrente);
        return righe;
    }

    /** Se questo giocatore ha qualcosa da mostrare: una missione in corso a cui
     * partecipa, o la tabella sempre accesa. Serve un culto. */
    private boolean daMostrare(UUID uuid) {
        Modello.Divinita d = plugin.cultoDi(uuid);
        if (d == null) return false;
        if (plugin.tabellaSempre.contains(uuid)) return true;
        Missioni.Attiva a = plugin.missioni.di(d, uuid);
        return a != null && !a.finita && a.progresso.containsKey(uuid);
    }

    /** Il colore in testa a una riga: i {@code &codici} prima del primo carattere. */
    private static final Pattern COLORE_INIZIO = Pattern.compile("^((?:&[0-9a-fk-or])*).*$");
    /** Tutti i {@code &codici} colore di una riga. */
    private static final Pattern COLORI = Pattern.compile("&[0-9a-fk-or]");

    private void mostra(Player p, List<String> righe) {
        UUID uuid = p.getUniqueId();
        Scoreboard sb = nostre.get(uuid);
        // Two different cases end up here. Either a scoreboard of ours exists but the player no
        // longer shows it, or nothing of ours has been assigned yet. In the first case someone
        // else has replaced it, so the state is forgotten and not taken back.
        if (sb == null || p.getScoreboard() != sb) {
            // Qualcun altro ha cambiato la scoreboard: si lascia la sua.
            if (sb != null) {
                nostre.remove(uuid);
                prima.remove(uuid);
                scritte.remove(uuid);
                return;
            }
            Scoreboard sbPrincipale = Bukkit.getScoreboardManager().getMainScoreboard();
            Scoreboard scelta = p.getScoreboard();
            // Se il giocatore ha già una scoreboard di un altro plugin, non si tocca.
            if (scelta != sbPrincipale) return;
            long inizio = plugin.cronoInizio();
            sb = Bukkit.getScoreboardManager().getNewScoreboard();
            copiaSquadre(sbPrincipale, sb);
            Objective o = sb.registerNewObjective("dio", Criteria.DUMMY, Component.empty());
            o.setDisplaySlot(DisplaySlot.SIDEBAR);
            // Niente numeri a destra delle righe.
            o.numberFormat(NumberFormat.blank());
            plugin.cronoFine("tabella:nuova", inizio);
            nostre.put(uuid, sb);
            prima.put(uuid, scelta);
            long inizioSet = plugin.cronoInizio();
            // The maps are filled before the assignment, so that nascondi and onUscita can find
            // and clean them up.
            p.setScoreboard(sb);
            plugin.cronoFine("tabella:assegna", inizioSet);
        }
        List<String> vecchie = scritte.get(uuid);
        // A copy is saved, so later changes to the caller's list do not alter the comparison on
        // the next tick.
        if (righe.equals(vecchie)) return; // testo uguale: niente da riscrivere
        scritte.put(uuid, new ArrayList<>(righe));
        Objective o = sb.getObjective("dio");
        if (o == null) return;
        // La riga 0 è il titolo; le altre, al massimo 15, sono le voci.
        int fine = Math.min(15, righe.size() - 1);
        // Se il numero di righe cambia, i punteggi vanno riassegnati tutti.
        int vecchieFine = (vecchie != null && !vecchie.isEmpty())
                ? Math.min(15, vecchie.size() - 1) : -1;
        // The title is rewritten when there is no record of what was shown before or when it has
        // changed.
        if (vecchieFine < 0 || !vecchie.get(0).equals(righe.get(0))) {
            o.displayName(LEGACY.deserialize(righe.get(0)));
        }
        for (int i = 0; i < fine; i++) {
            // Una riga che non è cambiata non si riscrive.
            if (vecchieFine == fine && vecchie.get(i + 1).equals(righe.get(i + 1))) {
                continue;
            }
            Score riga = o.getScore("r" + i);
            // Scores are reassigned only when the count changes. With fine = 3: r0 = 3, r1 = 2, r2
            // = 1, so r0 ends up at the top.
            if (vecchieFine != fine) riga.setScore(fine - i); // punteggi decrescenti: primo su
            riga.customName(LEGACY.deserialize(righe.get(i + 1)));
        }
        // This clears from fine up to the old count. With no record, it clears all 15 possible
        // slots. Going from 5 lines to 3 resets r3 and r4.
        for (int i = fine; i < (vecchieFine < 0 ? 15 : vecchieFine); i++) {
            sb.resetScores("r" + i); // niente più righe fantasma quando le cose si accorciano
        }
    }

    /**
     * Copia le squadre (nomi, prefissi, colori, opzioni, membri) da una
     * scoreboard all'altra, così i nametag degli altri plugin restano.
     */
    private static void copiaSquadre(Scoreboard da, Scoreboard a) {
        for (Team t : da.getTeams()) {
            try {
                // registerNewTeam rejects names that already exist. The catch below makes such a
                // team be skipped instead of stopping the copy.
                Team c = a.registerNewTeam(t.getName());
                c.displayName(t.displayName());
                c.prefix(t.prefix());
                c.suffix(t.suffix());
                // Only named colors are copied. Any other color value is left out.
                if (t.hasColor() && t.color() instanceof NamedTextColor colore) {
                    c.color(colore);
                }
                c.setAllowFriendlyFire(t.allowFriendlyFire());
                c.setCanSeeFriendlyInvisibles(t.canSeeFriendlyInvisibles());
                // Every option is copied one by one, so the nametag and collision rules are the
                // same as on the main scoreboard.
                for (Team.Option opzione : Team.Option.values()) {
                    c.setOption(opzione, t.getOption(opzione));
                }
                for (String chi : t.getEntries()) {
                    c.addEntry(chi);
                }
            } catch (RuntimeException ignored) {
                // Se una squadra non si lascia copiare, si salta e si continua.
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onUscita(PlayerQuitEvent e) {
        UUID uuid = e.getPlayer().getUniqueId();
        // On quit the scoreboard is not given back. Only this class's records for the player are
        // cleared.
        nostre.remove(uuid);
        prima.remove(uuid);
        scritte.remove(uuid);
    }

    /** Allo spegnimento ognuno torna alla sua scoreboard. */
    void chiudi() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            nascondi(p);
        }
    }

    /** Se il giocatore ha ancora la nostra scoreboard, gli si rende quella
     * che aveva prima (o la principale). */
    private void nascondi(Player p) {
        UUID uuid = p.getUniqueId();
        // The records are removed even if the player no longer has our scoreboard.
        Scoreboard sb = nostre.remove(uuid);
        Scoreboard precedente = prima.remove(uuid);
        scritte.remove(uuid);
        // The player's scoreboard is only replaced when it is still ours, so one set by another
        // plugin is left alone.
        if (sb != null && p.getScoreboard() == sb) {
            p.setScoreboard(precedente != null ? precedente : Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }
}
