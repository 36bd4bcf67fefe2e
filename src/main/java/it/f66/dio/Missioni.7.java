package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Le missioni assegnate dalle divinità e i castighi per chi le ignora.
 */
public final class Missioni implements Listener {

    private final Dio plugin;

    private final Random random = new Random();
    private final Map<String, Attiva> attive = new HashMap<>();
    private final Set<UUID> scoperti = new HashSet<>();

    /** Fulmini ancora da scagliare: quando cade il prossimo e quanti ne restano. */
    private record Persecuzione(long prossimo, int restanti) {}

    private final Map<UUID, Persecuzione> persecuzioni = new HashMap<>();

    private static final class Effetto {
        long resta; // millisecondi ancora da scontare
        int livello;
        long visto = System.currentTimeMillis(); // l'ultima volta che il giocatore era online

        Effetto(long resta, int livello) {
            this.resta = resta;
            this.livello = livello;
        }
    }

    private final Map<UUID, Map<String, Effetto>> castighi = new HashMap<>();
    private final Map<UUID, List<Entity>> sciami = new HashMap<>();
    private int giriCastighi;
    private final Map<UUID, Long> malusFurbi = new HashMap<>();
    private final NamespacedKey chiaveCastigo;
    private final NamespacedKey chiaveBersaglio;
    // Esclude i mob evocati dai livelli di LevelledMobs.
    private static final NamespacedKey NO_LEVEL = NamespacedKey.fromString("levelledmobs:nolevel");

    /** Un sacrificio abbastanza grande toglie il malus ancora in corso. */
    void sacrificioFurbo(Player p, int quanto) {
        Long fino = malusFurbi.get(p.getUniqueId());
        // Any large enough sacrifice clears the stored malus, even an expired one. The effects are
        // lifted only while it is still running and mining fatigue is present.
        if (fino == null || quanto < plugin.antiFurbiSacrificio) {
            return;
        }
        malusFurbi.remove(p.getUniqueId());
        if (fino >= System.currentTimeMillis() && p.hasPotionEffect(PotionEffectType.MINING_FATIGUE)) {
            p.removePotionEffect(PotionEffectType.WEAKNESS);
            p.removePotionEffect(PotionEffectType.SLOWNESS);
            p.removePotionEffect(PotionEffectType.MINING_FATIGUE);
            plugin.msgT(p, "mission.malus-removed");
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onComando(PlayerCommandPreprocessEvent e) {
        if (Regole.comandoTpa(e.getMessage())) {
            Attiva m = mia(e.getPlayer().getUniqueId());
            var p = e.getMessage().trim().split("\\s+");
            // A tpa to the name in m.cosa becomes a chase: any participant of a CACCIA, or anyone
            // but the champion in a CAMPIONE.
            if (m != null && p.length >= 2 && p[1].equalsIgnoreCase(m.cosa)
                    && (m.tipo == Regole.Missione.CACCIA
                    || m.tipo == Regole.Missione.CAMPIONE && !e.getPlayer().getUniqueId().equals(m.campione))) {
                e.setCancelled(true);
                insegui(m, e.getPlayer());
                return;
            }
        }
        if (Regole.comandoBack(e.getMessage())) {
            Attiva m = mia(e.getPlayer().getUniqueId());
            // For a dead participant /back passes through untouched, and the travel ban below is
            // skipped too.
            if (m != null && m.morti.contains(e.getPlayer().getUniqueId())) {
                return;
            }
            // This must come before the next check: during preparation /back returns to
            // preparation, afterwards it counts as giving up.
            if (m != null && m.inPreparazione() && m.ritorno.containsKey(e.getPlayer().getUniqueId())) {
                e.setCancelled(true);
                tornaAPrepararsi(m, e.getPlayer());
                return;
            }
            if (m != null && m.ritorno.containsKey(e.getPlayer().getUniqueId())) {
                e.setCancelled(true);
                rinuncia(e.getPlayer());
                return;
            }
        }
        // In missione, finita la preparazione, i comandi di viaggio sono vietati.
        Attiva m = mia(e.getPlayer().getUniqueId());
        // Operators, players outside a mission and missions still in preparation may travel
        // freely.
        if (plugin.op(e.getPlayer()) || m == null || m.inPreparazione()) {
            return;
        }
        if (Regole.comandoVietato(e.getMessage(), plugin.comandiVietati)) {
            e.setCancelled(true);
            plugin.erroreT(e.getPlayer(), "mission.no-travel");
        }
    }

    private static Player giocatore(Entity e) {
        if (e instanceof Player p) {
            return p;
        }
        // A projectile counts as coming from the player who shot it.
        if (e instanceof org.bukkit.entity.Projectile pr && pr.getShooter() instanceof Player p) {
            return p;
        }
        return null;
    }

    private void chiudi(Modello.Divinita d, Attiva m, boolean furtivo) {
        // finita is set before anything else, so a second call for the same mission does nothing.
        if (m.finita) {
            return;
        }
        m.finita = true;
        // The two-argument remove drops the entry only if it still maps to this mission, so a
        // newer mission under the same key stays.
        attive.remove(m.chiave, m);
        contaTrasporti();
        pulisci(m);
        scoperti.removeAll(m.progresso.keySet());
        if (m.solo == null) {
            d.ultimaMissione = System.currentTimeMillis();
        }
        if (m.tipo == Regole.Missione.CACCIA) {
            plugin.caccia.finita(d, m);
        }
        plugin.sfide.finita(m);
        List<String> fermi = new ArrayList<>();
        List<String> sconfitti = new ArrayList<>();
        List<String> provati = new ArrayList<>();
        // Players who succeeded, left, gave up or were excused are neither punished nor counted.
        for (UUID u : m.progresso.keySet()) {
            if (m.riusciti.contains(u) || m.fuori.contains(u) || m.rinunciati.contains(u)
                    || m.scusati.contains(u)) {
                continue;
            }
            Modello.Membro mem = d.membro(u);
            Player gr = Bukkit.getPlayer(u);
            // An obligated member gets a new deadline even when offline. With obbligoRiprovaMillis
            // 1800000 the message says 30 minutes.
            boolean obbligato = mem != null && m.obbligati.contains(u);
            if (obbligato) {
                mem.obbligoDa = System.currentTimeMillis() + plugin.obbligoRiprovaMillis;
                if (gr != null) {
                    plugin.msgT(gr, "mission.mandatory-again", "minutes", plugin.obbligoRiprovaMillis / 60000L);
                }
            }
            // Offline or dead members, and every CAMPIONE mission, get no punishment beyond the
            // obligation.
            if (mem == null || gr == null || gr.isDead()
                    || m.tipo == Regole.Missione.CAMPIONE) {
                continue;
            }
            // Chi ha partecipato senza riuscire riceve solo un castigo leggero.
            if (!obbligato && m.partecipato.contains(u) && !m.caduti.contains(u)) {
                (Regole.competitiva(m.tipo) ? sconfitti : provati).add(mem.nome);
                mem.saltate = 0;
                castigoLeggero(d, gr, Regole.sfida(m.tipo));
                continue;
            }
            mem.ignorate++;
            // Obligated members and non-participants add one to saltate. Participants reset it to
            // 0.
            mem.saltate = obbligato || !m.partecipato.contains(u) ? mem.saltate + 1 : 0;
            fermi.add(mem.nome);
            // The player is looked up again when the queued task runs, because they may have left
            // or died by then.
            plugin.budget.accoda("castigo:" + u, () -> {
                Player o = Bukkit.getPlayer(u);
                if (o != null && !o.isDead()) {
                    punisci(d, o, mem);
                }
            });
        }
        // Mood drops once per failed mission, not once per player, and not at all when furtivo.
        if (!furtivo && (!fermi.isEmpty() || !sconfitti.isEmpty() || !provati.isEmpty())) {
            plugin.umore.cambia(d, -plugin.umoreMissioneFallita, Lang.t(null, "mission.mood-ignored"), null);
        }
        if (!sconfitti.isEmpty()) {
            alCulto(d, m, Lang.t(null, "mission.lost-challenge", "list", String.join(", ", sconfitti)));
        }
        if (!provati.isEmpty()) {
            alCulto(d, m, Lang.t(null, "mission.tried-list", "list", String.join(", ", provati)));
        }
        if (!fermi.isEmpty()) {
            diceAlCulto(d, m, "missione-fallita", Dio.v("giocatore", String.join(", ", fermi)));
        }
        plugin.segna(d);
    }

    private void pulisci(Attiva m) {
        for (BossBar b : m.barre.values()) {
            b.removeAll();
        }
        m.barre.clear();
        if (m.segnati) {
            for (UUID u : m.progresso.keySet()) {
                Player p = Bukkit.getPlayer(u);
                if (p != null) {
                    plugin.mappe.togli(p);
                }
            }
        }
        if (m.tipo == Regole.Missione.EPURAZIONE) {
            plugin.epurazioni.pulisci(m);
        }
        if (m.tipo == Regole.Missione.DIFESA) {
            plugin.difese.pulisci(m);
        }
        if (m.tipo == Regole.Missione.IDRA) {
            plugin.idre.pulisci(m);
        }
        plugin.ostacoli.finita(m);
        if (m.tipo == Regole.Missione.SOSPESO) {
            plugin.sospesi.chiudi(m);
        }
        for (var c : m.messi.entrySet()) {
            sgombera(c.getValue(), Bukkit.getPlayer(c.getKey()));
        }
        m.messi.clear();
        // Mission types without blocks have nothing more to clean up.
        if (!haBlocchi(m.tipo)) {
            return;
        }
        // Le casse si tolgono quando la zona attorno è caricata.
        if (m.tipo == Regole.Missione.SOSPESO) {
            for (Location b : m.blocchiDio) {
                if (b.getWorld() == null) {
                    continue;
                }
                // A chest is removed only once the area around it is loaded.
                plugin.pronti.quando(b.getWorld(), Pronti.riquadro(b.getBlockX(), b.getBlockZ(), 0), true, () -> togliCassa(b));
            }
            m.blocchiDio.clear();
            return;
        }
        for (Location b : new Location[]{m.punto, m.punto2}) {
            if (b == null || b.getWorld() == null) {
                continue;
            }
            plugin.pronti.quando(b.getWorld(), Pronti.riquadro(b.getBlockX(), b.getBlockZ(), 0), true, () -> togliCassa(b));
        }
        if (m.tipo == Regole.Missione.TRASPORTO) {
            // A TRASPORTO clears gifts from every online player, not just the participants.
            for (Player p : Bukkit.getOnlinePlayers()) {
                togliDoni(p);
            }
        }
    }

    private void castigoLeggero(Modello.Divinita d, Player p, boolean sfida) {
        long dur = plugin.castigoLeggeroMinuti * 60000L;
        infliggi(p, "slowness", dur, 0);
        infliggi(p, "weakness", dur, 0);
        plugin.dice(d, p, sfida ? "sfida-persa" : "missione-provata", Dio.v("giocatore", p.getName()));
        plugin.titolo(p, false,
                Lang.t(p, sfida ? "mission.lost-title" : "mission.tried-title"),
                Lang.t(p, "mission.lost-subtitle", "minutes", plugin.castigoLeggeroMinuti));
    }

    /** Il castigo progressivo per le missioni abbandonate, inviato dalla divinità interessata. */
    private void punisci(Modello.Divinita d, Player p, Modello.Membro mem) {
        int lv = Regole.punizione(mem.ignorate, plugin.sogliaFulmini, plugin.sogliaLetto);
        plugin.dice(d, p, "castigo", Dio.v("giocatore", p.getName()));
        plugin.titolo(p, false, Lang.t(p, "mission.punish-title", "god", Dio.grande(d)),
                lv >= 3 ? Lang.t(p, "mission.punish-bed") : lv >= 2 ? Lang.t(p, "mission.punish-lightning") : lv >= 1 ? Lang.t(p, "mission.punish-malus", "minutes", plugin.castigoMinuti) : Lang.t(p, "mission.punish-nausea"));
        // Level 0 gets only nausea, for castigoNauseaSecondi converted to milliseconds.
        if (lv == 0) {
            infliggi(p, "nausea", plugin.castigoNauseaSecondi * 1000L, 0);
        }
        long dur = (long) plugin.castigoMinuti * 60000L;
        // Dal secondo livello: rallentamento e debolezza.
        if (lv >= 1) {
            infliggi(p, "slowness", dur, 0);
            infliggi(p, "weakness", dur, 0);
        }
        int fatica = Regole.fatica(mem.ignorate, plugin.sogliaFulmini, plugin.sogliaLetto);
        // A negative fatigue level means no mining fatigue.
        if (fatica >= 0) {
            infliggi(p, "mining_fatigue", dur, fatica);
        }
        // Dal terzo livello: fulmini.
        if (lv >= 2) {
            fulmine(p);
            // The first bolt falls now. With fulminiCastigo 3, two more remain, the next after a
            // random interval between fulminiMinimo and fulminiMassimo, replacing any persecution
            // in progress.
            if (plugin.fulminiCastigo > 1) {
                persecuzioni.put(p.getUniqueId(), new Persecuzione(
                        System.currentTimeMillis() + Regole.intervalloFulmine(
                                plugin.fulminiMinimo, plugin.fulminiMassimo, random.nextDouble()),
                        plugin.fulminiCastigo - 1));
            }
        }
        // Dal quarto livello: al letto.
        if (lv >= 3) {
            letto(d, p);
            assalto(p);
        }
    }

    /** L'assalto: un wither se il giocatore è all'aperto, altrimenti i vex. */
    private void assalto(Player p) {
        boolean wither = plugin.castigoWitherMinuti > 0 && allAperto(p);
        if (!wither && plugin.castigoVex <= 0) {
            return;
        }
        // The kill count starts from zero for every new assault.
        uccisiVex.remove(p.getUniqueId()); // un nuovo assalto riparte da zero
        // One "vex" entry drives both kinds of assault; only its duration depends on the wither
        // choice.
        infliggi(p, "vex", (wither ? plugin.castigoWitherMinuti : plugin.castigoVexMinuti) * 60000L, 0);
    }

    /** All'aperto: nessun blocco sopra gli occhi del giocatore. */
    private static boolean allAperto(Player p) {
        org.bukkit.Location e = p.getEyeLocation();
        // Strictly lower: a block at eye height counts as cover.
        return e.getWorld().getHighestBlockYAt(e) < e.getBlockY();
    }

    /**
     * Aggiunge (o estende) un effetto di castigo su un giocatore, salvandolo così da
     * poterlo ripristinare anche se lo si riapplica più volte.
     */
    private void infliggi(Player p, String id, long dur, int livello) {
        Map<String, Effetto> mappa = castighi.computeIfAbsent(p.getUniqueId(), k -> new HashMap<>());
        Effetto e = mappa.get(id);
        if (e == null) {
            e = new Effetto(dur, livello);
            mappa.put(id, e);
        } else {
            // Reapplying keeps the longer duration and the higher level, never the sum: 5 minutes
            // left plus a new 3 minutes stays 5.
            e.resta = Math.max(e.resta, dur);
            e.livello = Math.max(e.livello, livello);
        }
        // The effect is stored even for a dead or stopped player. The per-second loop applies it
        // once they can take it.
        if (!p.isDead() && !plugin.fermo(p)) {
            applica(p, id, e);
        }
        plugin.segnaGenerale();
    }

    private void applica(Player p, String id, Effetto e) {
        PotionEffectType tipo = effetto(id);
        if (tipo == null) {
            sciame(p);
            return;
        }
        PotionEffect attuale = p.getPotionEffect(tipo);
        if (attuale == null || attuale.getAmplifier() < e.livello) {
            // Duration is converted from milliseconds to ticks at 50 ms per tick, with a floor of
            // one second: 90000 ms gives 1800 ticks. An effect already present at the same or a
            // higher amplifier is left alone rather than refreshed.
            p.addPotionEffect(new PotionEffect(tipo, (int) Math.max(20, e.resta / 50), e.livello));
        }
    }

    /** Ogni giro consuma un secondo dei castighi e li riapplica ai giocatori presenti. */
    private void castighi() {
        // If each round consumes one second, the expired-penalty sweep runs once every 60 seconds.
        if (++giriCastighi % 60 == 0) {
            // Ogni 60 giri si scartano i castighi scaduti.
            scadonoCastighi();
            if (!castighi.isEmpty()) {
                plugin.segnaGenerale();
            }
        }
        if (castighi.isEmpty()) {
            return;
        }
        var it = castighi.entrySet().iterator();
        while (it.hasNext()) {
            var c = it.next();
            Player p = Bukkit.getPlayer(c.getKey());
            if (p == null) {
                continue;
            }
            // Segna quando il giocatore è stato visto online.
            long ora = System.currentTimeMillis();
            for (Effetto e : c.getValue().values()) {
                // visto advances only while the player is online. A dead player's time is marked
                // as seen but not consumed.
                e.visto = ora;
            }
            if (p.isDead()) {
                continue;
            }
            if (plugin.fermo(p)) {
                togliSciame(c.getKey());
                continue;
            }
            // Chi è in un rifugio sfugge all'assalto.
            boolean salvo = c.getValue().containsKey("vex") && rifugioAssalto(p);
            if (salvo) {
                togliSciame(c.getKey());
            }
            var di = c.getValue().entrySet().iterator();
            while (di.hasNext()) {
                var e = di.next();
                if (salvo && "vex".equals(e.getKey())) {
                    continue; // nel rifugio il tempo dell'assalto non scorre
                }
                e.getValue().resta -= 1000;
                if (e.getValue().resta > 0) {
                    applica(p, e.getKey(), e.getValue());
                } else {
                    // Once the assault runs out, its swarm is dismissed.
                    di.remove();
                    if ("vex".equals(e.getKey())) {
                        togliSciame(c.getKey());
                    }
                }
            }
            if (c.getValue().isEmpty()) {
                it.remove();
            }
        }
    }

    /** Zona protetta o casa di una fazione. */
    private boolean rifugioAssalto(Player p) {
        org.bukkit.Location loc = p.getLocation();
        return Dio.protetta(loc) || plugin.fazioni.casaDi(loc) != null;
    }

    /** Scarta i malus scaduti e i castighi dei giocatori assenti da troppo tempo. */
    private void scadonoCastighi() {
        // With resiGiorni 7 the limit is 604800000 ms back. An offline player's penalties go only
        // when every one of them was last seen before it.
        long limiteResta = System.currentTimeMillis() - plugin.resiGiorni * 86400000L;
        long ora = System.currentTimeMillis();

        malusFurbi.values().removeIf(t -> t < ora);

        castighi.entrySet().removeIf(c -> Bukkit.getPlayer(c.getKey()) == null
                && c.getValue().values().stream().allMatch(eff -> eff.visto < limiteResta));
        // Vex kill counts survive only for players who still have penalties.
        uccisiVex.keySet().removeIf(u -> !castighi.containsKey(u));
    }

    // Mantiene lo sciame che assale il giocatore: un wither all'aperto, altrimenti i vex.
    private void sciame(Player p) {
        List<Entity> ss = sciami.computeIfAbsent(p.getUniqueId(), u -> new ArrayList<>());
        ss.removeIf(v -> {
            if (!v.isValid() || v.getWorld() != p.getWorld()
                    || v.getLocation().distanceSquared(p.getLocation()) >= 2304) {
                if (Sospesi.SONDA) {
                    plugin.getLogger().info("sonda assalto via " + v.getType() + " valido " + v.isValid()
                            + " a " + v.getLocation().toVector());
                }
                congeda(v); // spariti o troppo lontani
                return true;
            }
            return false;
        });
        boolean aperto = plugin.castigoWitherMinuti > 0 && allAperto(p);
        // A swarm always holds one kind only, so its first entity decides whether it is a wither.
        boolean wither = !ss.isEmpty() && !(ss.get(0) instanceof org.bukkit.entity.Vex);
        // Se lo sciame non è più del tipo giusto, lo si cambia dopo un po'.
        if (!ss.isEmpty() && wither != aperto && (aperto || plugin.castigoVex > 0)) {
            long ora = System.currentTimeMillis();
            Long dal = fuoriPosto.putIfAbsent(p.getUniqueId(), ora);
            if (dal != null && ora - dal >= plugin.castigoScambioMillis) {
                if (Sospesi.SONDA) {
                    plugin.getLogger().info("sonda assalto scambio aperto " + aperto);
                }
                ss.forEach(this::congeda);
                ss.clear();
                fuoriPosto.remove(p.getUniqueId());
            }
        } else {
            // Any tick without a mismatch restarts that wait.
            fuoriPosto.remove(p.getUniqueId());
        }
        if (ss.isEmpty() && aperto) {
            // Offsets of -4..4 on x and z, 5 blocks up.
            Location alto = p.getLocation().add(random.nextInt(9) - 4, 5, random.nextInt(9) - 4);
            ss.add(guardiano(alto, p));
            if (Sospesi.SONDA) {
                plugin.getLogger().info("sonda assalto wither " + ss.get(0).isValid()
                        + " a " + ss.get(0).getLocation().toVector() + " lui " + p.getLocation().toVector());
            }
            return;
        }
        if (!ss.isEmpty() && !(ss.get(0) instanceof org.bukkit.entity.Vex)) {
            if (ss.get(0) instanceof org.bukkit.entity.Mob m
                    && m.getTarget() != p) {
                m.setTarget(p);
            }
            return;
        }
        if (Sospesi.SONDA && ss.size() < plugin.castigoVex) {
            plugin.getLogger().info("sonda assalto vex " + ss.size() + " aperto " + allAperto(p)
                    + " lui " + p.getLocation().toVector());
        }
        for (int i = ss.size(); i < plugin.castigoVex; i++) {
            // Offsets of -3..3 on x and z, 2 or 3 blocks up. The loop below only tops the swarm up
            // to castigoVex.
            Location dove = p.getLocation().add(random.nextInt(7) - 3, 2 + random.nextInt(2),
                    random.nextInt(7) - 3);
            ss.add(p.getWorld().spawn(dove, org.bukkit.entity.Vex.class, e -> {
                e.getPersistentDataContainer().set(NO_LEVEL, PersistentDataType.STRING, "dio");
                e.getPersistentDataContainer().set(chiaveCastigo, PersistentDataType.BYTE, (byte) 1);
                e.getPersistentDataContainer().set(chiaveBersaglio, PersistentDataType.STRING, p.getUniqueId().toString());
                // The swarm is not saved with the chunk and does not despawn by distance. It
                // cannot be hurt, and the vex does not expire on its own, so only congeda removes
                // it.
                e.setPersistent(false);
                e.setRemoveWhenFarAway(false);
                e.setInvulnerable(true);
                e.setLimitedLifetime(false);
            }));
        }
        for (Entity v : ss) {
            if (v instanceof org.bukkit.entity.Mob m && m.getTarget() != p) {
                m.setTarget(p);
            }
        }
    }

    private final Map<UUID, Integer> uccisiVex = new HashMap<>();
    private final Set<UUID> colpitiVex = new HashSet<>();

    @EventHandler(priority = EventPriority.LOWEST)
    @Ascolto.SenzaCronometro
    public void onColpoAssalto(EntityDamageEvent e) {
        if (sciami.isEmpty()) {
            return;
        }
        if (!(e.getEntity() instanceof Player p)) {
            return;
        }
        List<Entity> ss = sciami.get(p.getUniqueId());
        // The add into colpitiVex lets only one check per player wait for the next tick, so
        // several hits in the same tick count once.
        if (ss == null || !dallAssalto(e, ss) || p.isDead() || aTerra(p) || !colpitiVex.add(p.getUniqueId())) {
            return;
        }
        // Al tick dopo si vede se il colpo l'ha ucciso o atterrato.
        Bukkit.getScheduler().runTask(plugin, () -> {
            colpitiVex.remove(p.getUniqueId());
            if (Sospesi.SONDA) {
                plugin.getLogger().info("sonda assalto colpo morto " + p.isDead() + " a terra "
                        + aTerra(p) + " conto " + uccisiVex.get(p.getUniqueId()));
            }
            if (!p.isDead() && !aTerra(p)) {
                return;
            }
            // Each death or knock-down from the assault adds one. With castigoVexUccisioni 3, the
            // third one ends the assault early.
            int morti = uccisiVex.merge(p.getUniqueId(), 1, Integer::sum);
            if (morti < plugin.castigoVexUccisioni) {
                return;
            }
            fineAssalto(p.getUniqueId());
        });
    }

    private static boolean dallAssalto(EntityDamageEvent e, List<Entity> ss) {
        if (e instanceof org.bukkit.event.entity.EntityDamageByEntityEvent ve) {
            Entity da = ve.getDamager();
            return ss.contains(da)
                    || da instanceof org.bukkit.entity.Projectile pr && pr.getShooter() instanceof Entity s && ss.contains(s);
        }
        // WITHER damage has no damager, so it is credited to the assault only when the swarm is a
        // wither.
        return e.getCause() == EntityDamageEvent.DamageCause.WITHER && !ss.isEmpty() && !(ss.get(0) instanceof org.bukkit.entity.Vex);
    }

    /** Chiude l'assalto contro il giocatore. */
    private void fineAssalto(UUID id) {
        if (Sospesi.SONDA) {
            plugin.getLogger().info("sonda assalto fine");
        }
        uccisiVex.remove(id);
        Map<String, Effetto> c = castighi.get(id);
        if (c != null) {
            c.remove("vex");
        }
        togliSciame(id);
        plugin.segnaGenerale();
    }

    private final Map<UUID, Long> fuoriPosto = new HashMap<>();
    private UUID castigato;
    private void togliSciame(UUID id) {
        fuoriPosto.remove(id);
        List<Entity> ss = sciami.remove(id);
        if (ss != null) {
            ss.forEach(this::congeda);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEsceSciame(PlayerQuitEvent e) {
        // On quit only the swarm goes. The penalties stay and are reapplied on return.
        togliSciame(e.getPlayer().getUniqueId());
    }

}
