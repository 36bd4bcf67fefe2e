package it.f66.dio;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Le missioni dei culti e i castighi ai fedeli.
 */
public final class Missioni implements Listener {

    private final Dio plugin;

    private final Map<UUID, Rimasto> rimasti = new HashMap<>();
    private final java.util.Set<UUID> scoperti = new java.util.HashSet<>();
    /** Morti contate per fedele. */
    private final Map<UUID, Integer> morti = new HashMap<>();

    /** Quanti richiami, e quando torna il prossimo giro. */
    private final Map<UUID, Persecuzione> persecuzioni = new HashMap<>();
    /** Gli effetti di castigo. */
    private static final List<String> EFFETTI = List.of(
            "nausea", "slowness", "weakness", "mining_fatigue");

    /** Durata rimasta e livello di un effetto di castigo. */
    private static final class Effetto {
        long resta;
        int livello;
        /** Quando è stato registrato. */
        long visto = System.currentTimeMillis();

        Effetto(long resta, int livello) {
            this.resta = resta;
            this.livello = livello;
        }
    }

    /** Gli effetti di castigo per fedele, per nome. */
    private final Map<UUID, Map<String, Effetto>> castighi = new HashMap<>();

    /** Le entità degli sciami per giocatore. */
    private final Map<UUID, List<org.bukkit.entity.Entity>> sciami = new HashMap<>();

    private final Map<UUID, Long> malusFurbi = new HashMap<>();

    /** I guardiani di castigo evocati. */
    private final java.util.Set<org.bukkit.entity.Entity> guardiani = new java.util.HashSet<>();
    private final org.bukkit.NamespacedKey chiaveCastigo;
    private final org.bukkit.NamespacedKey chiaveScena;
    /** Il bersaglio del guardiano. */
    private final org.bukkit.NamespacedKey chiaveBersaglio;

    private final Map<UUID, Integer> uccisiVex = new HashMap<>();

    /** Il fedele colpito dal fulmine mentre il danno è in corso. */
    private UUID castigato;

    /** I castighi come righe da salvare. */
    List<String> castighiDaSalvare() {
        // Always writes all five fields, in the order caricaCastighi reads them back.
        java.util.List<String> r = new java.util.ArrayList<>();
        for (Map.Entry<UUID, Map<String, Effetto>> c : castighi.entrySet()) {
            for (Map.Entry<String, Effetto> e : c.getValue().entrySet()) {
                r.add(c.getKey() + ";" + e.getKey() + ";" + e.getValue().resta
                        + ";" + e.getValue().livello + ";" + e.getValue().visto);
            }
        }
        return r;
    }

    /**
     * Each row is uuid;effect;resta;livello with an optional fifth field visto. Rows with fewer
     * than four or more than five fields, or with an effect name that is neither in EFFETTI nor
     * "vex", are skipped.
     */
    void caricaCastighi(List<String> righe) {
        for (String r : righe) {
            String[] p = r.split(";");
            if (p.length < 4 || p.length > 5
                    || (!EFFETTI.contains(p[1]) && !"vex".equals(p[1]))) {
                continue;
            }
            // A bad UUID or number throws IllegalArgumentException (NumberFormatException is a
            // subclass), and the row is silently dropped. A row without visto keeps the load time
            // set by the Effetto initializer. A repeated uuid and effect pair overwrites the
            // earlier one.
            try {
                Effetto e = new Effetto(Long.parseLong(p[2]), Integer.parseInt(p[3]));
                if (p.length == 5) {
                    e.visto = Long.parseLong(p[4]);
                }
                castighi.computeIfAbsent(UUID.fromString(p[0]), k -> new HashMap<>())
                        .put(p[1], e);
            } catch (IllegalArgumentException ignorata) {
            }
        }
    }

    /**
     * Azzera rinunce, obblighi e castighi del membro.
     */
    void azzeraTentativi(Modello.Divinita d, Modello.Membro m) {
        java.util.UUID id = m.id;
        m.ignorate = 0;
        m.saltate = 0;
        m.obbligoDa = 0;
        m.fugaObbligatoria = false;
        morti.remove(id);
        persecuzioni.remove(id);
        scoperti.remove(id);
        malusFurbi.remove(id);
        castighi.remove(id);
        togliSciame(id);
        uccisiVex.remove(id);
        rimasti.remove(id);
        // The member is also taken off the mandatory list of the active mission.
        Attiva attiva = mia(id);
        if (attiva != null) {
            attiva.obbligati.remove(id);
        }
        Player pl = org.bukkit.Bukkit.getPlayer(id);
        if (pl != null) {
            for (String tag : EFFETTI) {
                pl.removePotionEffect(effetto(tag));
            }
            // I wither già mandati mollano la presa su di lui.
            for (org.bukkit.entity.Entity g : new java.util.ArrayList<>(guardiani)) {
                if (g instanceof org.bukkit.entity.Mob m2 && m2.getTarget() == pl
                        && !plugin.staff.witherDiStaff(g)) {
                    congeda(g);
                }
            }
        }
        plugin.segna(d);
        plugin.segnaGenerale();
    }


    /**
     * Fulmine di castigo: chi ha già raggiunto le morti massime non ne muore.
     */
    private void fulmine(Player pl) {
        // The strike is visual only. The damage is applied separately below, and with fulmineDanni
        // at zero or less only the visual strike happens.
        pl.getWorld().strikeLightningEffect(pl.getLocation());
        int tentativo = morti.getOrDefault(pl.getUniqueId(), 0);
        double danno = plugin.fulmineDanni;
        if (danno <= 0) {
            return;
        }
        // Oltre le morti massime il fulmine lascia almeno un cuore.
        if (tentativo >= plugin.mortiMassime && pl.getHealth() <= danno) {
            danno = Math.max(0, pl.getHealth() - 2);
        }
        // Conta come morte anche il fulmine che lo manda a terra.
        boolean teneva = aTerra(pl);
        // castigando() reports true only while damage() runs, so other handlers can tell this hit
        // apart. The finally block clears the field even if the damage call throws.
        castigato = pl.getUniqueId();
        try {
            pl.damage(danno);
        } finally {
            castigato = null;
        }
        // Counts one death if health reaches zero or if this strike is what newly marks the player
        // a-terra.
        if (pl.getHealth() <= 0 || !teneva && aTerra(pl)) {
            morti.merge(pl.getUniqueId(), 1, Integer::sum);
        }
    }

    /**
     * Needs a non-null id. It is true only during the damage call in fulmine.
     */
    boolean castigando(UUID id) {
        return id.equals(castigato);
    }

    /** Il marchio del giocatore a terra. */
    private static final org.bukkit.NamespacedKey A_TERRA =
            org.bukkit.NamespacedKey.fromString("assedio:a-terra");

    /** Esclude i mob evocati dai livelli di LevelledMobs. */
    private static final org.bukkit.NamespacedKey NO_LEVEL =
            org.bukkit.NamespacedKey.fromString("levelledmobs:nolevel");

    private static boolean aTerra(Player pl) {
        return pl.getPersistentDataContainer().has(A_TERRA,
                org.bukkit.persistence.PersistentDataType.BYTE);
    }

    /** Castigo del letto: attende che l'area del punto di rinascita sia pronta. */
    private void letto(Modello.Divinita d, Player pl) {
        // Waits for the area around the potential respawn point to be ready. The callback runs
        // later, so the player may have gone offline by then.
        Location rinascita = pl.getPotentialRespawnLocation();
        if (rinascita == null || rinascita.getWorld() == null) {
            return;
        }
        plugin.pronti.quando(rinascita.getWorld(),
                Pronti.riquadro(rinascita.getBlockX(), rinascita.getBlockZ(), 3),
                false, () -> {
                    if (pl.isOnline()) {
                        lettoPronto(d, pl);
                    }
                });
    }

    /** Fa esplodere il letto del punto di rinascita, se non è in zona protetta. */
    private void lettoPronto(Modello.Divinita d, Player pl) {
        // The respawn location is read again because it may have changed while the area was being
        // prepared.
        Location rinascita = pl.getRespawnLocation();
        if (rinascita == null || rinascita.getWorld() == null) {
            return;
        }
        if (Dio.protetta(rinascita)) {
            return;
        }
        // The message is sent even when no bed is at the point.
        plugin.dice(d, pl, "castigo-letto", Dio.v("giocatore", pl.getName()));
        Block blocco = rinascita.getBlock();
        if (Tag.BEDS.isTagged(blocco.getType())) {
            // The bed is cleared before the explosion. Power 2 with no fire, and blocks break only
            // if castigoLettoRompe allows it.
            blocco.setType(Material.AIR);
            rinascita.getWorld().createExplosion(rinascita, 2.0F, false, plugin.castigoLettoRompe);
        }
    }

    /**
     * Evoca un guardiano di castigo contro il giocatore.
     */
    Entity guardiano(Location tetto, Player bersaglio) {
        Class<? extends Entity> mostro = plugin.castigoWitherVero
                ? org.bukkit.entity.Wither.class
                : org.bukkit.entity.WitherSkeleton.class;
        // NO_LEVEL is set inside the spawn consumer, so the mark is already present before the
        // entity is added to the world.
        Entity g =
                tetto.getWorld().spawn(tetto, mostro, e -> {
                    e.getPersistentDataContainer().set(NO_LEVEL,
                            org.bukkit.persistence.PersistentDataType.STRING,
                            "dio");
                });
        g.getPersistentDataContainer().set(chiaveCastigo,
                org.bukkit.persistence.PersistentDataType.BYTE, (byte) 1);
        g.getPersistentDataContainer().set(chiaveBersaglio,
                org.bukkit.persistence.PersistentDataType.STRING,
                bersaglio.getUniqueId().toString());
        // Not saved with the chunk, so a guardian does not survive an unload or a restart.
        g.setPersistent(false);
        if (g instanceof org.bukkit.entity.Mob poveretto) {
            poveretto.setTarget(bersaglio);
        }
        guardiani.add(g);
        return g;
    }

    /** Rimuove un guardiano. */
    void congeda(Entity e) {
        // Also drops the guardian from the tracked set, so later loops over guardiani skip it.
        e.remove();
        guardiani.remove(e);
    }

    /** Vero per i guardiani di castigo e per i teschi che tirano. */
    boolean diCastigo(Entity e) {
        // A null entity is never a punishment entity.
        if (e == null) {
            return false;
        }
        if (e.getPersistentDataContainer().has(chiaveCastigo,
                org.bukkit.persistence.PersistentDataType.BYTE)) {
            return true;
        }
        // Anche i teschi tirati da un guardiano contano.
        return e instanceof org.bukkit.entity.WitherSkull t
                && t.getShooter() instanceof Entity tiratore
                && tiratore.getPersistentDataContainer().has(chiaveCastigo,
                org.bukkit.persistence.PersistentDataType.BYTE);
    }


    /**
     * Esente: guardiano di castigo o entità di casa della fazione.
     */
    boolean esenteCase(Entity e, Modello.Fazione c) {
        return diCastigo(e) || plugin.difese.diCasa(e, c);
    }

    boolean diScena(Entity e) {
        return e != null && e.getPersistentDataContainer().has(chiaveScena,
                org.bukkit.persistence.PersistentDataType.STRING);
    }

    /** Marca i teschi tirati dai guardiani. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeschio(ProjectileLaunchEvent e) {
        // Marks the skull at launch, so it still counts after its shooter is gone. MONITOR with
        // ignoreCancelled means only launches that actually happen are marked.
        if (e.getEntity() instanceof org.bukkit.entity.WitherSkull t
                && t.getShooter() instanceof Entity tiratore
                && diCastigo(tiratore)) {
            t.getPersistentDataContainer().set(chiaveCastigo,
                    org.bukkit.persistence.PersistentDataType.BYTE, (byte) 1);
        }
    }

    /** Se non è permesso, i guardiani non cambiano blocchi. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onWitherBlocchi(org.bukkit.event.entity.EntityChangeBlockEvent e) {
        // LOW priority, so later handlers see the event already cancelled.
        if (!plugin.castigoWitherRompe && diCastigo(e.getEntity())) {
            e.setCancelled(true);
        }
    }

    /** Se non è permesso, le esplosioni dei guardiani non rompono blocchi. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onWitherEsplode(org.bukkit.event.entity.EntityExplodeEvent e) {
        if (!plugin.castigoWitherRompe && diCastigo(e.getEntity())) {
            // Clearing the block list keeps the explosion and its damage but stops it from
            // breaking blocks.
            e.blockList().clear();
        }
    }

    /**
     * Un guardiano morto non lascia nulla; se era di uno sciame, si conta per l'assalto.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onWitherMorto(org.bukkit.event.entity.EntityDeathEvent e) {
        if (!diCastigo(e.getEntity())) {
            return;
        }
        // Every guardian drops nothing, whether or not it belongs to a swarm.
        e.getDrops().clear();
        e.setDroppedExp(0);
        UUID casa = null;
        // If more than one swarm held the entity, the last one found wins.
        for (var s : sciami.entrySet()) {
            if (s.getValue().contains(e.getEntity())) {
                casa = s.getKey();
            }
        }
        if (casa == null) {
            return; // guardiano fuori da ogni sciame
        }
        // Only guardians in a swarm reach fineAssalto.
        sciami.get(casa).remove(e.getEntity());
        guardiani.remove(e.getEntity());
        fineAssalto(casa);
    }

    /** Pregare azzera morti, scoperte e persecuzioni. */
    void preghiera(Player pl) {
        // Prayer does not clear castighi, malusFurbi or swarms. Only azzeraTentativi does that.
        morti.remove(pl.getUniqueId());
        scoperti.remove(pl.getUniqueId());
        persecuzioni.remove(pl.getUniqueId());
    }

    void stato(Player pl) {
        Modello.Divinita d = plugin.cultoDi(pl.getUniqueId());
        if (d == null) {
            plugin.erroreT(pl, "mission.no-cult");
            return;
        }
        Attiva m = di(d, pl.getUniqueId());
        if (m == null || m.finita) {
            // A negative wait means the next mission is already due, so the plain "none" message
            // is shown.
            long asp = intervallo(d) - (System.currentTimeMillis() - d.ultimaMissione);
            plugin.msg(pl, asp > 0
                    ? Lang.t(pl, "mission.none-next", "time", Regole.durata(asp))
                    : Lang.t(pl, "mission.none"));
            return;
        }
        UUID id = pl.getUniqueId();
        String esito;
        // The order matters: done, then cancelled, then not called, and only then the state for
        // the mission type.
        if (m.riusciti.contains(id)) {
            esito = Lang.t(pl, "mission.state-done");
        } else if (m.fuori.contains(id)) {
            esito = Lang.t(pl, "mission.state-cancelled");
        } else if (!m.progresso.containsKey(id)) {
            esito = Lang.t(pl, "mission.state-not-called");
        } else if (m.tipo == Regole.Missione.COOPERATIVA) {
            esito = Lang.t(pl, "mission.state-coop", "total",
                    m.totale, "n", m.quanti);
        } else if (m.tipo == Regole.Missione.CAMPIONE) {
            esito = Lang.t(pl, id.equals(m.campione)
                    ? "mission.state-champion-you" : "mission.state-champion");
        } else if (m.tipo == Regole.Missione.EPURAZIONE) {
            esito = plugin.epurazioni.stato(pl, m);
        } else if (m.tipo == Regole.Missione.DIFESA) {
            esito = plugin.difese.stato(pl, m);
        } else if (m.tipo == Regole.Missione.IDRA) {
            esito = plugin.idre.stato(pl, m);
        } else {
            esito = Lang.t(pl, "mission.state-progress", "done",
                    m.progresso.getOrDefault(id, 0), "n", m.quanti);
        }
        plugin.msgT(pl, Regole.sfida(m.tipo)
                ? "mission.status-challenge" : "mission.status",
                "god", d.nome, "mission", descrizione(pl, m),
                "state", esito, "time", Regole.durata(m.scadenza - System.currentTimeMillis()));
        // Se c'è un punto nello stesso mondo, dice quanto dista.
        if (m.punto != null && pl.getWorld().equals(m.punto.getWorld())) {
            plugin.msgT(pl, m.tipo == Regole.Missione.TRASPORTO
                    ? "mission.where-pickup"
                    : m.tipo == Regole.Missione.ARENA
                    ? "mission.where-arena" : "mission.where-point",
                    "distance",
                    Regole.distanza(pl.getLocation().distance(m.punto)));
        }
        if (m.punto2 != null && pl.getWorld().equals(m.punto2.getWorld())) {
            plugin.msgT(pl, "mission.where-delivery",
                    "distance", Regole.distanza(pl.getLocation().distance(m.punto2)));
        }
        if (m.partecipa(id)) {
            long ora = System.currentTimeMillis();
            if (m.inPreparazione()) {
                plugin.msgT(pl, m.pronti.contains(id)
                        ? "mission.status-ready" : "mission.status-prepare",
                        "time", Regole.durata(radunoFra(m, ora)));
            }
            plugin.msg(pl, m.obbligati.contains(id)
                    ? Lang.t(pl, "mission.status-mandatory")
                    : ora <= m.fineRinuncia
                    ? Lang.t(pl, "mission.status-can-refuse",
                    "time", Regole.durata(m.fineRinuncia - ora))
                    : Lang.t(pl, "mission.status-refuse-over"));
        }
        // La costruzione riapre il libro dell'opera.
        if (m.tipo == Regole.Missione.COSTRUZIONE && m.opera != null) {
            plugin.costruzioni.apriLibro(pl, d, m);
        }
        // L'epurazione riapre il suo libro.
        if (m.tipo == Regole.Missione.EPURAZIONE) {
            plugin.epurazioni.apriLibro(pl, d, m);
        }
    }

    /** Il fedele rinuncia alla missione: conta come saltata. */
    void rinuncia(Player pl) {
        Modello.Divinita d = plugin.cultoDi(pl.getUniqueId());
        Attiva m = di(d, pl.getUniqueId());
        if (m == null || m.finita) {
            plugin.erroreT(pl, plugin.caccia.bersaglio(pl.getUniqueId())
                    ? "mission.refuse-target" : "mission.refuse-none");
            return;
        }
        UUID id = pl.getUniqueId();
        // The checks run from the most basic to the most specific. Not called, already refused, no
        // longer taking part, mandatory, then too late.
        if (!m.progresso.containsKey(id)) {
            plugin.erroreT(pl, "mission.refuse-not-yours", "god", d.nome);
            return;
        }
        if (m.rinunciati.contains(id)) {
            plugin.msgT(pl, "mission.refuse-already");
            return;
        }
        if (!m.partecipa(id)) {
            plugin.msgT(pl, "mission.refuse-closed");
            return;
        }
        // Chi è obbligato non può rinunciare.
        if (m.obbligati.contains(id)) {
            plugin.titolo(pl, false, Lang.t(pl, "mission.mandatory-title"),
                    Lang.t(pl, "mission.refuse-mandatory-subtitle", "god", d.nome));
            plugin.erroreT(pl, "mission.refuse-mandatory");
            return;
        }
        // Scaduto il tempo per rinunciare.
        if (System.currentTimeMillis() > m.fineRinuncia) {
            plugin.erroreT(pl, "mission.refuse-late",
                    "time", Regole.durata(m.fineRinuncia - m.inizio));
            return;
        }
        Modello.Membro mbr = d.membro(id);
        // saltate goes up before rinunceRimaste is computed, so the count shown already includes
        // this refusal.
        m.rinunciati.add(id);
        if (mbr != null) {
            mbr.saltate++;
        }
        plugin.segna(d);
        String nomeChi = pl.getName();
        plugin.dice(d, pl, "rinuncia", Dio.v("giocatore", nomeChi));
        int rim = mbr == null ? 0
                : Regole.rinunceRimaste(mbr.saltate, plugin.rinunceMassime);
        // With rinunceMassime at zero or less there is no limit, and the plain message is used.
        plugin.msgT(pl, plugin.rinunceMassime <= 0
                ? "mission.refused"
                : rim == 1 ? "mission.refused-one"
                : rim > 0 ? "mission.refused-left" : "mission.refused-next-mandatory",
                "n", rim);
        // Avvisa gli altri partecipanti.
        for (UUID altro : m.progresso.keySet()) {
            Player ap = org.bukkit.Bukkit.getPlayer(altro);
            if (ap != null && !ap.equals(pl) && m.partecipa(altro)) {
                plugin.msgT(ap, "mission.refused-other", "player",
                        nomeChi);
            }
        }
        // esce may close the whole mission before torna runs.
        esce(d, m, id, nomeChi);
        torna(m, pl);
    }

    /** Si defila da una missione in piedi: se nessuno resta, la missione chiude. */
    private void esce(Modello.Divinita d, Attiva m, UUID id, String nome) {
        // When the champion leaves, the mission closes without punishment for anyone.
        if (m.tipo == Regole.Missione.CAMPIONE && id.equals(m.campione)) {
            plugin.aTutti(Lang.t(null, "mission.champion-leaves", "player", nome, "god", d.nome));
            chiudiSenzaPunizioni(d, m);
            return;
        }
        // Se resta qualcuno in gioco e online, la missione continua.
        for (UUID altro : m.progresso.keySet()) {
            if (m.partecipa(altro) && org.bukkit.Bukkit.getPlayer(altro) != null) {
                return;
            }
        }
        // The nobody-left message is sent only if no one succeeded. The mission closes either way.
        if (m.riusciti.isEmpty()) {
            alCulto(d, m, Lang.t(null, "mission.nobody-left", "god", d.nome));
        }
        chiudi(d, m, true);
    }

    /** Libera un fedele dall'obbligo di fuga e dalla missione in corso. */
    void dispensa(UUID id) {
        Modello.Divinita d = plugin.cultoDi(id);
        if (d == null) {
            return;
        }
        Modello.Membro m = d.membro(id);
        if (m != null && m.fugaObbligatoria) {
            m.fugaObbligatoria = false;
        }
        Attiva a = di(d, id);
        if (a != null && !a.finita && a.partecipa(id)) {
            a.scusati.add(id);
            // In arena la sfida non regge senza di lui: chiude senza punizioni.
            if (a.tipo == Regole.Missione.ARENA) {
                chiudiSenzaPunizioni(d, a);
            } else {
                esce(d, a, id, m != null ? m.nome : id.toString());
            }
        }
        plugin.segna(d);
    }

    /**
     * Un fedele lascia il culto: esce, scusato, dalla missione in corso.
     */
    void lascia(Modello.Divinita d, UUID id, String nome) {
        Attiva m = di(d, id);
        if (m == null || m.finita || !m.partecipa(id)) {
            return;
        }
        m.scusati.add(id);
        // In arena servono almeno due partecipanti online.
        if (m.tipo == Regole.Missione.ARENA) {
            // The count runs after the leaver is added to scusati.
            int qualcuni = 0;
            for (UUID altro : m.progresso.keySet()) {
                if (m.partecipa(altro) && org.bukkit.Bukkit.getPlayer(altro) != null) {
                    qualcuni++;
                }
            }
            // With fewer than two, the arena closes without punishment, and esce is not reached.
            if (qualcuni < 2) {
                chiudiSenzaPunizioni(d, m);
                return;
            }
        }
        esce(d, m, id, nome);
    }

    /** Lo staff scusa a mano un fedele: toglie l'obbligo di fuga e lo fa uscire dalla missione. */
    void rinunciaOp(CommandSender s, String nome) {
        // Prima il giocatore online, poi il membro per nome.
        Player vivo = org.bukkit.Bukkit.getPlayerExact(nome);
        // The exact online name takes precedence. Otherwise the cult and member are found by name,
        // which also works for offline members.
        Modello.Divinita d = vivo != null
                ? plugin.cultoDi(vivo.getUniqueId())
                : plugin.cultoDelNome(nome);
        Modello.Membro mbr = d == null ? null
                : vivo != null ? d.membro(vivo.getUniqueId()) : d.membroPerNome(nome);
        if (mbr == null) {
            plugin.erroreT(s, "mission.op-no-cult", "player", nome);
            return;
        }
        boolean fatto = false;
        if (mbr.fugaObbligatoria) {
            mbr.fugaObbligatoria = false;
            fatto = true;
            plugin.msgT(s, "mission.op-escape-removed", "player",
                    mbr.nome);
        }
        Attiva m = di(d, mbr.id);
        if (m != null && !m.finita && m.partecipa(mbr.id)) {
            m.scusati.add(mbr.id);
            fatto = true;
            plugin.msgT(s, "mission.op-excused", "player", mbr.nome,
                    "god", d.nome);
            if (vivo != null) {
                plugin.titolo(vivo, true, Lang.t(vivo, "mission.excused-title"),
                        Lang.t(vivo, "mission.excused-subtitle", "god", d.nome));
            }
            esce(d, m, mbr.id, mbr.nome);
        }
        // Reports an error only when there was neither an escape duty nor a mission to excuse.
        if (!fatto) {
            plugin.erroreT(s, "mission.op-nothing", "player", mbr.nome);
        }
        plugin.segna(d);
    }

    /** Le cause di kick che contano come fuga. */
    private static final java.util.Set<PlayerKickEvent.Cause> ESPULSIONI = java.util.Set.of(
            PlayerKickEvent.Cause.KICK_COMMAND,
            PlayerKickEvent.Cause.PLUGIN,
            PlayerKickEvent.Cause.IDLING,
            PlayerKickEvent.Cause.BANNED,
            PlayerKickEvent.Cause.IP_BANNED,
            PlayerKickEvent.Cause.WHITELIST,
            PlayerKickEvent.Cause.SPAM);
    /**
     * La causa dell'ultimo kick, tenuta finché il giocatore non esce.
     */
    private final Map<UUID, PlayerKickEvent.Cause> espulsi = new HashMap<>();

    /**
     * MONITOR with ignoreCancelled records only kicks that actually go through.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEspulso(PlayerKickEvent e) {
        espulsi.put(e.getPlayer().getUniqueId(), e.getCause());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onFugaObbligata(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // Removed on every quit, before the shutdown check, so a cause never carries over to a
        // later session.
        PlayerKickEvent.Cause espulso = espulsi.remove(id);
        // Il server si sta chiudendo: è un arresto, non una fuga dai doveri.
        if (Bukkit.isStopping()) {
            return;
        }
        // Conta come fuga solo la disconnessione o un kick tra quelli elencati.
        org.bukkit.event.player.PlayerQuitEvent.QuitReason ragione = e.getReason();
        // A kick counts only with a cause in ESPULSIONI. Any other quit counts only when it is a
        // plain DISCONNECTED.
        if (ragione == org.bukkit.event.player.PlayerQuitEvent.QuitReason.KICKED
                ? espulso == null || !ESPULSIONI.contains(espulso)
                : ragione != org.bukkit.event.player.PlayerQuitEvent.QuitReason.DISCONNECTED) {
            return;
        }
        Attiva mia = mia(id);
        // Only a fedele who is mandatory in their own active mission is flagged as having fled.
        Modello.Divinita d = mia == null || !mia.obbligati.contains(id)
                ? null : plugin.dio(mia.dio);
        Modello.Membro m = d == null ? null : d.membro(id);
        if (m == null) {
            return;
        }
        m.fugaObbligatoria = true;
        plugin.alCulto(d, Lang.t(null, "mission.fled", "player", e.getPlayer().getName(), "god", d.nome));
        plugin.segna(d);
    }

}
