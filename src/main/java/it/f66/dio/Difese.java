package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Raider;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Le difese dell'altare: a ondate, le creature escono da portali aperti attorno all'altare e lo
 * colpiscono se lo raggiungono; i giocatori della missione le fermano. Finite tutte le ondate la
 * difesa è vinta, se la vita dell'altare arriva a zero è persa, e se troppe creature spariscono
 * senza arrivare viene annullata.
 */
final class Difese implements Listener {
    /** Lava o magma vicino al punto (o chunk attorno non caricati). */
    static boolean vicinoLava(Location l) {
        var mondo = l.getWorld();
        // This checks a 5×5 block square, at the spot's level and one below: 50 blocks.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            // An unloaded chunk counts as lava, so the spot is rejected without loading the chunk.
            if (!mondo.isChunkLoaded((l.getBlockX() + dx) >> 4, (l.getBlockZ() + dz) >> 4)) return true;
            for (int dy = -1; dy <= 0; dy++) {
                var m = mondo.getBlockAt(l.getBlockX() + dx, l.getBlockY() + dy, l.getBlockZ() + dz).getType();
                if (m == Material.LAVA || m == Material.MAGMA_BLOCK) return true;
            }
        }
        return false;
    }
    private static final org.bukkit.NamespacedKey NO_LEVEL = org.bukkit.NamespacedKey.fromString("levelledmobs:nolevel");
    /* percorsi cercati al massimo per giro, e tempo massimo di un giro in nanosecondi */
    private static final int PERCORSI = 3;
    private static final long NANOS_GIRO = 1_500_000;
    private static final double ARRIVO = 3.0, MIRA = 10.0, RISPOSTA = 24.0;
    /* creature annullate oltre le quali la difesa viene annullata */
    static final int ANNULLATE_MAX = 6;
    /* tentativi per trovare il posto di un portale, e dislivello massimo dall'altare */
    private static final int QUOTA = 6;
    private static final double MURATO = 4.0;

    /** Una difesa in corso. */
    static final class Assalto {
        Missioni.Attiva attiva;
        Modello.Divinita dio;
        World mondo;
        Location altare;
        /** La casa di quell'altare, letta all'apertura. */
        Modello.Fazione casa;
        List<List<EntityType>> ondate;
        final List<Location> portali = new ArrayList<>();
        BlockDisplay[] quadri = new BlockDisplay[0];
        int vita, vitaMax;
        /** Ondata in corso (0 = nessuna ancora iniziata). */
        int ondata;
        /** Creature ancora da far nascere nell'ondata e quante in coda al budget. */
        int daNascere, inCoda;
        /** Il campione deve ancora nascere in quest'ondata. */
        boolean campioneDaNascere;
        /** Quando parte la prossima ondata; 0 = nessuna in attesa. */
        long prossima;
        /** Il massimo dei presenti visti finora. */
        int presentiMax;
        final Map<UUID, Mob> mostri = new HashMap<>();
        /** Quando è nata ciascuna creatura. */
        final Map<UUID, Long> nati = new HashMap<>();
        /** Senza strada verso l'altare: non si cerca più un percorso. */
        final Set<UUID> senzaStrada = new HashSet<>();
        /** Già spostate una volta a un portale nuovo. */
        final Set<UUID> riportati = new HashSet<>();
        /** Danno inflitto da ciascun giocatore alle creature della difesa. */
        final Map<UUID, Double> danno = new HashMap<>();
        /** Ultimo colpo subito da ciascuna creatura da parte di un giocatore. */
        final Map<UUID, Long> colpitoDa = new HashMap<>();
        /** Il campione dell'ultima ondata. */
        UUID campione;
        /**
         * This includes creatures that died without a killer shortly after a player hit them.
         */
        int uccisi;
        int arrivati;
        /** Creature sparite subito dopo la nascita: troppe e la difesa viene annullata. */
        int annullate;
        int giro;
        BossBar barra;
        /**
         * Once true, the assault no longer spawns, draws, or changes life.
         */
        boolean chiusa;
    }

    /** Creature di un'ondata secondo i presenti, fra 1 e il massimo. */
    static int mostriOndata(int presenti, int base, int perGiocatore, int massimo) {
        // The clamp to 1 is applied last, so every wave has at least one creature even if massimo
        // < 1. A negative presenti counts as 0.
        return Math.max(1, Math.min(massimo, base + perGiocatore * Math.max(0, presenti)));
    }

    /** Una creatura arriva all'altare: la vita cala, mai sotto zero. */
    static int colpito(int vita, int colpi) {
        // A negative hit count is treated as 0, so a hit never raises the altar's life.
        return Math.max(0, vita - Math.max(0, colpi));
    }

    /** Arrivato all'altare: entro 3 blocchi in orizzontale e 4 in verticale. */
    static boolean arrivato(double dx, double dy, double dz) {
        // The square of the 3 blocks is compared with the squared horizontal distance.
        return dx * dx + dz * dz <= ARRIVO * ARRIVO && Math.abs(dy) <= 4.0;
    }

    /** Entro il raggio in orizzontale (un raggio non positivo non contiene nulla). */
    static boolean entro(double dx, double dz, int raggio) {
        // The cast to double keeps raggio * raggio from overflowing int for large radii.
        return raggio > 0 && dx * dx + dz * dz <= (double) raggio * raggio;
    }

    private static boolean vicinoAllAltare(Assalto a, Location l, int raggio) {
        return a.mondo.equals(l.getWorld())
                && entro(l.getX() - a.altare.getX(), l.getZ() - a.altare.getZ(), raggio);
    }

    /** Il tipo stesso se non è sacro al dio, altrimenti la prima riserva non sacra (o {@code null}). */
    static EntityType nonSacro(EntityType t, String pacifico, String ostile) {
        // String.equalsIgnoreCase(null) is false, so a missing sacred-mob setting keeps the type.
        if (!t.name().equalsIgnoreCase(pacifico) && !t.name().equalsIgnoreCase(ostile)) return t;
        // There are five distinct reserves and at most two excluded names, so a reserve is always
        // found.
        for (var r : RISERVE)
            if (!r.name().equalsIgnoreCase(pacifico) && !r.name().equalsIgnoreCase(ostile)) return r;
        return null;
    }
    private static final EntityType[] RISERVE = {
            EntityType.ZOMBIE, EntityType.HUSK, EntityType.SKELETON, EntityType.SPIDER, EntityType.PILLAGER};

    private final Dio plugin;
    private final Random random = new Random();
    /** Marca le creature della scena. */
    private final NamespacedKey scena;
    /** Ogni creatura viva della difesa, e l'assalto a cui appartiene. */
    private final Map<UUID, Assalto> mobDi = new HashMap<>();
    private final Set<Assalto> assalti = new HashSet<>();

    Difese(Dio plugin) {
        this.plugin = plugin;
        this.scena = new NamespacedKey(plugin, "scena");
    }

    /** Apre la difesa. {@code false} se il dio non ha un altare in un mondo caricato o non ci sono ondate. */
    boolean prepara(Modello.Divinita dio, Missioni.Attiva attiva) {
        World mondo = dio.altare == null ? null : Bukkit.getWorld(dio.altare.mondo);
        if (mondo == null || plugin.difesaOndate.isEmpty()) return false; // niente altare (o niente ondate in config)
        var assalto = new Assalto();
        assalto.attiva = attiva;
        assalto.dio = dio;
        assalto.mondo = mondo;
        assalto.altare = new Location(mondo, dio.altare.cx + 0.5, dio.altare.cy, dio.altare.cz + 0.5);
        assalto.casa = plugin.fazioni.casaDi(assalto.altare);
        // The outer list of waves is copied, so a later change to the configured list does not
        // alter a defense that is already running.
        assalto.ondate = List.copyOf(plugin.difesaOndate);
        assalto.vitaMax = plugin.difesaVita;
        assalto.vita = plugin.difesaVita;
        // The first wave is timed from the start of the mission, not from this call.
        assalto.prossima = attiva.inizio + plugin.difesaPrimaMillis;
        attiva.assalto = assalto;
        attiva.punto = assalto.altare.clone();
        attiva.quanti = assalto.ondate.size();
        attiva.cosa = dio.altare.cx + " " + dio.altare.cy + " " + dio.altare.cz;
        attiva.scadenza = attiva.inizio + plugin.difesaAltareMillis;
        assalti.add(assalto);
        plugin.getLogger().info(Lang.t(null, "defense.started-log", "god", dio.nome, "x", dio.altare.cx, "y", dio.altare.cy, "z", dio.altare.cz, "world", mondo.getName(),
                "n", attiva.quanti));
        return true;
    }

    /** Un passo dell'assalto di questo dio. */
    void passo(Modello.Divinita dio, Missioni.Attiva attiva, long ora) {
        Assalto assalto = attiva.assalto;
        if (assalto == null || assalto.chiusa) return;
        if (dio.altare == null) { plugin.missioni.chiudiSenzaPunizioni(dio, attiva); return; }
        // This is checked first. apriPortali sets it to ANNULLATE_MAX when no portal spot exists.
        if (assalto.annullate >= ANNULLATE_MAX) { annullata(assalto); return; }
        // il giro sulle creature passa dal budget
        if (!assalto.mostri.isEmpty()) plugin.budget.accoda("difesa:" + dio.nome, () -> giro(assalto));

        int presenti = presenti(assalto);
        assalto.presentiMax = Math.max(assalto.presentiMax, presenti);
        // A wave counts as over only when nothing is left to spawn, the champion is out, no spawn
        // is still queued in the budget, and no creature is alive. inCoda is needed because queued
        // spawns have not reached mostri yet.
        boolean inAttesa = assalto.ondata == 0
                || (assalto.daNascere == 0
                && !assalto.campioneDaNascere
                && assalto.inCoda == 0
                && assalto.mostri.isEmpty());
        if (inAttesa) {
            // prossima == 0 means a wave has just drained. Setting it here moves the state machine
            // into the pause, and the next branch starts the wave once the pause has elapsed.
            if (assalto.prossima == 0) {
                // ondata finita: se era l'ultima la difesa è vinta
                if (assalto.ondata >= assalto.ondate.size()) { vinta(dio, attiva, assalto); return; }
                // tregua fra le ondate
                assalto.prossima = ora + plugin.difesaPausaMillis;
                alCulto(assalto, Lang.t(null, "defense.wave-cleared", "n", assalto.ondata, "total", assalto.ondate.size(), "seconds", plugin.difesaPausaMillis / 1000L));
            } else if (ora >= assalto.prossima) {
                // Only the first wave waits for someone to be present, retrying every 5 seconds.
                // Later waves start even with nobody near the altar.
                if (presenti == 0 && assalto.ondata == 0) assalto.prossima = ora + 5_000; // ancora nessuno: riprova fra poco
                else nuovaOndata(dio, assalto);
            }
        }

        nascite(assalto);
        barra(assalto, ora);
    }

    private static int presenti(Assalto assalto) {
        int n = 0;
        for (var uuid : assalto.attiva.progresso.keySet()) {
            var p = Bukkit.getPlayer(uuid);
            // A player counts as present if online, alive, taking part, in the altar's world, in
            // survival or adventure mode, and within 48 blocks.
            if (p != null && !p.isDead() && assalto.attiva.partecipa(uuid) && p.getWorld().equals(assalto.mondo)
                    && (p.getGameMode() == GameMode.SURVIVAL || p.getGameMode() == GameMode.ADVENTURE)
                    && p.getLocation().distanceSquared(assalto.altare) <= 48 * 48) n++;
        }
        return n;
    }

    private void nuovaOndata(Modello.Divinita dio, Assalto assalto) {
        // Portals are opened only once, at the first wave, and reused afterwards.
        if (assalto.portali.isEmpty()) apriPortali(assalto);
        assalto.ondata++;
        assalto.prossima = 0;
        // This uses the highest attendance seen so far, not the current count, so players leaving
        // never shrinks later waves. For example, base 4, 2 per player, maximum 20 and presentiMax
        // 3 give 10 creatures.
        assalto.daNascere = mostriOndata(assalto.presentiMax, plugin.difesaBase, plugin.difesaPerGiocatore, plugin.difesaMassimo);
        boolean ultima = assalto.ondata == assalto.ondate.size();
        assalto.campioneDaNascere = ultima && plugin.difesaCampione != null; // l'ultima ondata ha il campione
        for (var uuid : assalto.attiva.progresso.keySet()) {
            var p = Bukkit.getPlayer(uuid);
            if (p != null && assalto.attiva.partecipa(uuid)) {
                plugin.titolo(p, true, Lang.t(p, ultima ? "defense.last-wave-title" : "defense.wave-title", "n", assalto.ondata, "total", assalto.ondate.size()),
                        Lang.t(p, "defense.wave-subtitle", "god", dio.nome));
                p.playSound(p.getLocation(), Sound.EVENT_RAID_HORN, 1f, ultima ? 0.7f : 1f);
            }
        }
    }

    /** Un posto sicuro per un portale in quella colonna, vicino alla quota dell'altare, lontano
     *  dalla lava e fuori da aree protette, case e aree di altri dei; altrimenti {@code null}. */
    private Location postoPortale(Assalto a, int x, int z) {
        if (!a.mondo.isChunkLoaded(x >> 4, z >> 4)) return null;
        Location st = Dio.postoSicuro(a.mondo, x, a.altare.getBlockY(), z);
        // The portal may be at most 6 blocks above or below the altar.
        if (st == null || Math.abs(st.getBlockY() - a.altare.getBlockY()) > 6) return null;
        if (Difese.vicinoLava(st)) return null;
        if (Dio.protetta(st)) return null;
        var proprio = plugin.fazioni.casaDi(st);
        if (proprio != null) return null;
        var loro = plugin.protezione.areaDi(st);
        // An area belonging to this same god is allowed.
        return loro != null && loro != a.dio ? null : st;
    }

    private void apriPortali(Assalto assalto) {
        int quanti = plugin.difesaPortali;
        // portali distribuiti in cerchio attorno all'altare, con un po' di scarto sull'angolo
        double base = random.nextDouble() * Math.PI * 2;
        for (int p = 0; p < quanti; p++) {
            Location st = null;
            for (int tentativo = 0; tentativo < QUOTA && st == null; tentativo++) {
                // Portals are evenly spaced, with ±0.3 rad of jitter. For example, 4 portals sit
                // 90° apart, give or take about 17°.
                double a = base + p * Math.PI * 2 / quanti + (random.nextDouble() - .5) * .6;
                double raggio = plugin.difesaPortaleMin + random.nextDouble() * (plugin.difesaPortaleMax - plugin.difesaPortaleMin);
                st = postoPortale(assalto, (int) Math.floor(assalto.altare.getX() + Math.cos(a) * raggio),
                        (int) Math.floor(assalto.altare.getZ() + Math.sin(a) * raggio));
            }
            if (st != null) assalto.portali.add(st);
        }
        // The fallback tries every 45° at 8 blocks and stops at the first valid spot.
        if (assalto.portali.isEmpty()) // ripiego: otto punti a 8 blocchi dall'altare
            for (int k = 0; k < 8 && assalto.portali.isEmpty(); k++) {
                double a = k * Math.PI / 4;
                Location st = postoPortale(assalto, (int) Math.floor(assalto.altare.getX() + Math.cos(a) * 8),
                        (int) Math.floor(assalto.altare.getZ() + Math.sin(a) * 8));
                if (st != null) assalto.portali.add(st);
            }
        if (assalto.portali.isEmpty()) {
            // With no portal at all, the next passo cancels the defense without penalties.
            assalto.annullate = ANNULLATE_MAX; // la difesa viene annullata al prossimo passo
            return;
        }
        // quadri[i] is the display of portali[i]. Both lists keep the same indices.
        assalto.quadri = new BlockDisplay[assalto.portali.size()];
        for (int i = 0; i < assalto.portali.size(); i++) chiediDisegno(assalto, i, true);
    }

    /* Il disegno del portale passa dal budget. */
    private void chiediDisegno(Assalto a, int i, boolean fulmine) {
        plugin.budget.accoda("difesa-portale:" + a.dio.nome + ":" + i, () -> disegna(a, i, fulmine));
    }

    private void disegna(Assalto a, int i, boolean fulmine) {
        // This task may run after the defense has closed, or after the plugin was disabled.
        if (a.chiusa || !plugin.isEnabled() || i >= a.quadri.length) return;
        Location st = a.portali.get(i);
        if (!a.mondo.isChunkLoaded(st.getBlockX() >> 4, st.getBlockZ() >> 4)) return;
        // A display that is still valid is kept. A dead display is removed before a new one is
        // drawn.
        if (a.quadri[i] != null && a.quadri[i].isValid()) return;
        if (a.quadri[i] != null) a.quadri[i].remove();
        // il portale visibile è un BlockDisplay non persistente
        var display = a.mondo.spawn(st, BlockDisplay.class, q -> {
            q.setBlock(org.bukkit.Material.NETHER_PORTAL.createBlockData());
            q.setTransformation(new Transformation(new Vector3f(-0.75f, 0f, -0.5f), new AxisAngle4f(),
                    new Vector3f(1.5f, 2.6f, 1f), new AxisAngle4f()));
            q.setBrightness(new Display.Brightness(15, 15));
            q.setPersistent(false);
        });
        // il portale guarda verso l'altare
        display.setRotation((float) Math.toDegrees(Math.atan2(-(a.altare.getX() - st.getX()), a.altare.getZ() - st.getZ())), 0);
        a.quadri[i] = display;
        if (fulmine) a.mondo.strikeLightningEffect(st);
    }

    private void nascite(Assalto a) {
        if (a.portali.isEmpty() || a.ondata == 0) return;
        for (int p = 0; p < a.portali.size(); p++) {
            Location st = a.portali.get(p);
            if (!a.mondo.isChunkLoaded(st.getBlockX() >> 4, st.getBlockZ() >> 4)) continue;
            a.mondo.spawnParticle(Particle.PORTAL, st.clone().add(0, 1.3, 0), 30, .4, .8, .4, .4);
            // quadro mancante o sparito: si ridisegna (il fulmine solo se non c'era mai stato)
            if (p < a.quadri.length && (a.quadri[p] == null || !a.quadri[p].isValid()))
                chiediDisegno(a, p, a.quadri[p] == null);
        }
        // una nascita per portale a ogni passo, tramite il budget
        for (int p = 0; p < a.portali.size(); p++) {
            final int portale = p;
            if (a.campioneDaNascere) { // il campione nasce prima degli altri
                a.campioneDaNascere = false;
                a.inCoda++;
                plugin.budget.accoda("difesa-nasce:" + a.dio.nome + ":" + a.ondata + ":c", () -> nasce(a, portale, true));
            } else if (a.daNascere > 0) {
                a.daNascere--;
                a.inCoda++; // l'ondata non finisce mentre qualcuno aspetta il suo turno
                // The remaining count is part of the key, so every queued spawn within a wave has
                // a distinct key.
                plugin.budget.accoda("difesa-nasce:" + a.dio.nome + ":" + a.ondata + ":" + a.daNascere, () -> nasce(a, portale, false));
            }
        }
    }

    private void nasce(Assalto a, int p, boolean campione) {
        // inCoda drops before any early return. Otherwise a spawn that is skipped would keep the
        // wave from ever ending.
        a.inCoda = Math.max(0, a.inCoda - 1);
        if (a.chiusa || !plugin.isEnabled() || p >= a.portali.size()) return;
        Location portale = a.portali.get(p);
        // portale in un chunk non caricato: la creatura conta come arrivata
        if (!a.mondo.isChunkLoaded(portale.getBlockX() >> 4, portale.getBlockZ() >> 4)) { colpo(a, null, campione); return; }
        Location posto = Dio.postoSicuro(a.mondo, portale.getBlockX(), portale.getBlockY(), portale.getBlockZ());
        if (posto == null) {
            posto = sposta(a, p); // il portale non è più in un posto sicuro: si sposta lì vicino
            if (posto == null) { colpo(a, null, campione); return; }
        }
        // The wave index is clamped to the list. Wave 1 uses entry 0, and waves past the end reuse
        // the last entry.
        List<EntityType> cordata = a.ondate.get(Math.max(0, Math.min(a.ondate.size() - 1, a.ondata - 1)));
        // mai uno dei due mob sacri del dio
        EntityType tipo = nonSacro(campione ? plugin.difesaCampione : cordata.get(random.nextInt(cordata.size())), a.dio.comandamenti.get("mob-sacro-pacifico"), a.dio.comandamenti.get("mob-sacro-ostile"));
        if (tipo == null) return;

        Location nato = posto.clone().add(random.nextDouble() * .3 - .15, 0, random.nextDouble() * .3 - .15);
        var ente = a.mondo.spawn(nato, tipo.getEntityClass(), mob -> {
            mob.getPersistentDataContainer().set(NO_LEVEL, PersistentDataType.STRING, "dio");
            mob.getPersistentDataContainer().set(scena, PersistentDataType.STRING, "difesa");
            mob.setPersistent(false);
        });
        if (!(ente instanceof Mob mob)) { ente.remove(); return; }
        // The creature is not despawned when players are far away; only giro or the defense itself
        // removes it.
        mob.setRemoveWhenFarAway(false);
        mob.setCanPickupItems(false);
        Missioni.nonBrucia(mob);
        if (mob instanceof Ageable ageable) ageable.setAdult();
        senzaFantini(mob);
        // portata d'inseguimento sufficiente a raggiungere l'altare dal portale
        var seguire = mob.getAttribute(org.bukkit.attribute.Attribute.FOLLOW_RANGE);
        // The follow range is only ever raised, up to min(64, portaleMax + 8). For example,
        // portaleMax 20 gives 28.
        if (seguire != null) seguire.setBaseValue(Math.max(seguire.getBaseValue(), Math.min(64, plugin.difesaPortaleMax + 8)));
        if (mob instanceof Raider r) {
            r.setCanJoinRaid(false);
            r.setPatrolLeader(false);
        }
        if (campione) {
            var vitaBase = mob.getAttribute(Attribute.MAX_HEALTH);
            if (vitaBase != null) {
                // The maximum health is raised before setHealth, because setting health above the
                // current maximum throws an IllegalArgumentException.
                vitaBase.setBaseValue(plugin.difesaCampioneVita);
                mob.setHealth(plugin.difesaCampioneVita);
            }
            mob.customName(Component.text(Lang.t(null, "defense.champion-name"), NamedTextColor.DARK_PURPLE));
            mob.setCustomNameVisible(true);
            mob.setGlowing(true);
            a.campione = mob.getUniqueId();
            a.mondo.strikeLightningEffect(nato);
        }
        a.mondo.spawnParticle(Particle.REVERSE_PORTAL, nato.clone().add(0, 1, 0), 20, .3, .6, .3, .05);

        var uuid = mob.getUniqueId();
        a.mostri.put(uuid, mob);
        a.nati.put(uuid, System.currentTimeMillis());
        mobDi.put(uuid, a);
        // se al tick dopo la creatura non è più valida, è stata annullata
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (a.chiusa || a.mostri.get(uuid) != mob || mob.isValid()) return;
            togli(a, uuid);
            a.annullate++;
        });
    }

    /** Sposta il portale in un posto valido lì vicino e lo ridisegna; {@code null} se non lo trova. */
    private Location sposta(Assalto a, int p) {
        Location vecchio = a.portali.get(p);
        // There are up to 8 tries, each 3 to 7 blocks from the old spot.
        for (int prova = 0; prova < 8; prova++) {
            double a2 = random.nextDouble() * Math.PI * 2;
            double raggio = 3 + random.nextDouble() * 4;
            Location nuovo = postoPortale(a, (int) Math.floor(vecchio.getX() + Math.cos(a2) * raggio),
                    (int) Math.floor(vecchio.getZ() + Math.sin(a2) * raggio));
            if (nuovo == null) continue;
            a.portali.set(p, nuovo);
            // The old display is dropped, so disegna draws the new one with lightning.
            if (p < a.quadri.length && a.quadri[p] != null) {
                a.quadri[p].remove();
                a.quadri[p] = null;
            }
            chiediDisegno(a, p, true);
            return nuovo;
        }
        return null;
    }

    /** Manda il mostro verso l'altare se ha un percorso che ci arriva; se il percorso si ferma vicino
     *  a un portale, sposta quel portale e ci riporta il mostro (una volta sola); altrimenti lo
     *  segna senza strada. */
    private void strada(Assalto a, Mob mob) {
        var path = mob.getPathfinder().findPath(a.altare);
        var fine = path == null ? null : path.getFinalPoint();
        // A path is used only if its end point lies within the arrival zone of the altar. A path
        // that stops short counts as no path.
        if (path != null && path.canReachFinalPoint() && fine != null
                && arrivato(fine.getX() - a.altare.getX(), fine.getY() - a.altare.getY(), fine.getZ() - a.altare.getZ())) {
            mob.getPathfinder().moveTo(path, 1.0);
            return;
        }
        int p = fine == null ? -1 : portaleVicino(a, fine);
        // riportati.add returns false for a creature that has already been moved, so each creature
        // can relocate a portal at most once. The move also changes where that portal spawns from
        // then on.
        if (p >= 0 && a.riportati.add(mob.getUniqueId())) {
            Location nuovo = sposta(a, p);
            if (nuovo != null) {
                mob.teleport(nuovo);
                return;
            }
        }
        // Once marked here, giro never searches a path for this creature again, and it is left to
        // its own AI until it arrives, times out or dies.
        a.senzaStrada.add(mob.getUniqueId());
    }

    private static int portaleVicino(Assalto a, Location fine) {
        for (int i = 0; i < a.portali.size(); i++) {
            Location st = a.portali.get(i);
            if (st.getWorld().equals(fine.getWorld()) && st.distanceSquared(fine) < 4 * 4) return i;
        }
        return -1;
    }

    /** Un giro sulle creature della difesa, entro NANOS_GIRO per chiamata (almeno una creatura),
     *  ripartendo ogni volta da dove si era fermato il giro precedente. */
    private void giro(Assalto a) {
        if (a.chiusa || a.mostri.isEmpty() || !plugin.isEnabled()) return;
        long inizio = System.nanoTime();
        long adesso = System.currentTimeMillis();
        // The keys are copied because togli removes entries from mostri while the loop is running.
        // Iterating the live key set would fail with a ConcurrentModificationException.
        List<UUID> chiavi = new ArrayList<>(a.mostri.keySet());
        int percorsi = 0;
        int n = chiavi.size();
        int k = 0;
        // The k <= 0 clause lets at least one creature be handled per call even when the 1.5 ms
        // budget (NANOS_GIRO = 1,500,000 ns) is already spent. Without it, a slow tick could make
        // the rotation stall forever.
        for (; k < n && (k <= 0 || System.nanoTime() - inizio <= NANOS_GIRO); k++) {
            UUID uuid = chiavi.get((a.giro + k) % n);
            Mob mob = a.mostri.get(uuid);
            if (mob == null) continue;
            boolean campione = uuid.equals(a.campione);
            // A creature that became invalid, for example unloaded or removed, is charged to the
            // altar as an arrival.
            if (!mob.isValid()) {
                togli(a, uuid);
                mob.remove();
                colpo(a, null, campione);
                // colpo may have lost the defense. Once it is closed, no more creatures are
                // handled.
                if (a.chiusa) return;
                continue;
            }
            Location dove = mob.getLocation();
            // Changing world also counts as reaching the altar.
            if (!dove.getWorld().equals(a.mondo) || arrivato(dove.getX() - a.altare.getX(),
                    dove.getY() - a.altare.getY(), dove.getZ() - a.altare.getZ())) {
                togli(a, uuid);
                colpo(a, mob, campione);
                mob.remove();
                if (a.chiusa) return;
                continue;
            }
            // A creature without a recorded birth time gets an elapsed time of 0, so it never
            // times out.
            if (adesso - a.nati.getOrDefault(uuid, adesso) > plugin.difesaArrivoMillis) {
                // troppo tempo senza arrivare: conta comunque come arrivata
                togli(a, uuid);
                scia(a, dove);
                colpo(a, mob, campione);
                mob.remove();
                if (a.chiusa) return;
                continue;
            }
            // tiene il bersaglio solo se è un giocatore valido, in piedi e vicino
            var obiettivo = mob.getTarget();
            // The continue keeps a valid close target and skips pathfinding for this creature on
            // this call.
            if (obiettivo instanceof Player p && p.isValid() && !Favori.aTerra(p)
                    && p.getWorld().equals(dove.getWorld())
                    && p.getLocation().distanceSquared(dove) <= RISPOSTA * RISPOSTA) continue;
            if (obiettivo != null) mob.setTarget(null);
            // At most PERCORSI (3) path searches happen per call. Creatures that are already
            // following a path or are marked as having no path are skipped.
            if (percorsi < PERCORSI && !a.senzaStrada.contains(uuid) && !mob.getPathfinder().hasPath()) {
                percorsi++;
                strada(a, mob);
            }
        }
        // This saves where the next call starts. For example, with giro 5, n 8 and 6 creatures
        // handled, the next call starts at index 3. The index refers to a fresh copy of the keys
        // each time, so it only spreads the work around and does not point at any particular
        // creature.
        a.giro = n == 0 ? 0 : (a.giro + k) % n;
    }

    /**
     * Every per-creature map must be cleared together with mobDi. The per-player damage totals are
     * kept.
     */
    private void togli(Assalto a, UUID uuid) {
        a.mostri.remove(uuid);
        a.nati.remove(uuid);
        a.senzaStrada.remove(uuid);
        a.riportati.remove(uuid);
        a.colpitoDa.remove(uuid);
        mobDi.remove(uuid);
    }

    /** Una scia di anime dal punto all'altare. */
    private void scia(Assalto a, Location from) {
        if (!a.mondo.isChunkLoaded(from.getBlockX() >> 4, from.getBlockZ() >> 4)) return;
        Vector dir = a.altare.toVector().subtract(from.toVector());
        double lung = dir.length();
        // Below 0.1 the direction cannot be normalized.
        if (lung < .1) return;
        dir.normalize();
        // One particle every 1.5 blocks: a 12-block gap gives 8 particles.
        for (double d = 0; d < lung; d += 1.5)
            a.mondo.spawnParticle(Particle.SOUL, from.clone().add(dir.clone().multiply(d)).add(0, 1, 0), 1, 0, 0, 0, 0);
    }

    /** Una creatura ha colpito l'altare: cala la vita, e a zero la difesa è persa. */
    private void colpo(Assalto a, Mob creatura, boolean campione) {
        // Once closed, late arrivals no longer touch the altar's life.
        if (a.chiusa) return;
        a.arrivati++;
        int colpi = campione ? plugin.difesaCampioneColpo : plugin.difesaColpo;
        a.vita = colpito(a.vita, colpi);
        if (a.mondo.isChunkLoaded(a.altare.getBlockX() >> 4, a.altare.getBlockZ() >> 4)) {
            a.mondo.spawnParticle(Particle.SOUL_FIRE_FLAME, a.altare.clone().add(0, 1, 0), 25, .4, .5, .4, .05);
            a.mondo.playSound(a.altare, Sound.ENTITY_WITHER_HURT, .8f, 1.6f);
        }
        if (creatura != null)
            a.mondo.spawnParticle(Particle.LARGE_SMOKE, creatura.getLocation().add(0, 1, 0), 15, .3, .6, .3, .02);
        for (var uuid : a.attiva.progresso.keySet()) {
            var p = Bukkit.getPlayer(uuid);
            if (p != null && a.attiva.partecipa(uuid))
                p.sendActionBar(Component.text(Lang.t(p, "defense.hit-bar", "life", a.vita, "max", a.vitaMax), NamedTextColor.RED));
        }
        if (a.vita <= 0) persa(a);
    }

    private void vinta(Modello.Divinita dio, Missioni.Attiva attiva, Assalto assalto) {
        assalto.chiusa = true;
        assalto.mondo.strikeLightningEffect(assalto.altare);
        plugin.aTutti(Lang.t(null, "defense.won", "god", dio.nome));
        plugin.missioni.riesceChiHaGiocato(dio, attiva);
    }

    private void persa(Assalto assalto) {
        assalto.chiusa = true;
        assalto.mondo.strikeLightningEffect(assalto.altare);
        plugin.alCulto(assalto.dio, Lang.t(null, "defense.lost", "god", assalto.dio.nome));
        // il fallimento della missione al tick successivo
        if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin,
                () -> plugin.missioni.fallita(assalto.dio, assalto.attiva));
    }

    private void annullata(Assalto assalto) {
        assalto.chiusa = true;
        plugin.getLogger().warning(Lang.t(null, "defense.cancelled-log", "god", assalto.dio.nome, "n", assalto.annullate));
        plugin.missioni.chiudiSenzaPunizioni(assalto.dio, assalto.attiva);
    }

    /** Se la difesa è iniziata e l'altare regge ancora. */
    boolean resiste(Missioni.Attiva attiva) {
        Assalto a = attiva.assalto;
        // This is false before the first wave.
        return a != null && a.ondata > 0 && a.vita > 0;
    }

    private void alCulto(Assalto assalto, String msg) {
        for (var uuid : assalto.attiva.progresso.keySet()) {
            var p = Bukkit.getPlayer(uuid);
            if (p != null && assalto.attiva.partecipa(uuid)) plugin.msg(p, msg);
        }
    }

    private void barra(Assalto a, long ora) {
        String tempo = Regole.tempoBreve(a.attiva.scadenza - ora);
        String testo;
        if (a.ondata == 0)
            testo = Lang.t(null, "defense.bar-wait", "seconds", Math.max(0, (a.prossima - ora) / 1000), "time", tempo);
        else if (a.prossima > 0)
            testo = Lang.t(null, "defense.bar-pause", "life", a.vita, "max", a.vitaMax, "n", a.ondata + 1,
                    "total", a.ondate.size(), "seconds", Math.max(0, (a.prossima - ora) / 1000), "time", tempo);
        else
            testo = Lang.t(null, "defense.bar", "life", a.vita, "max", a.vitaMax, "n", a.ondata, "total", a.ondate.size(),
                    "mobs", a.mostri.size() + a.daNascere + a.inCoda + (a.campioneDaNascere ? 1 : 0), "time", tempo);
        String titolo = Dio.colore(testo);
        if (a.barra == null)
            a.barra = Bukkit.createBossBar(titolo, BarColor.GREEN, BarStyle.SEGMENTED_10);
        a.barra.setTitle(titolo);
        // A non-positive maximum gives 0 instead of dividing by zero. Above 0.6 the bar is green,
        // above 0.3 yellow, otherwise red. For example, 5/10 is yellow.
        double frazione = a.vitaMax <= 0 ? 0 : (double) a.vita / a.vitaMax;
        a.barra.setProgress(Math.max(0, Math.min(1, frazione)));
        a.barra.setColor(frazione > .6 ? BarColor.GREEN : frazione > .3 ? BarColor.YELLOW : BarColor.RED);
        for (var uuid : a.attiva.progresso.keySet()) {
            var p = Bukkit.getPlayer(uuid);
            if (p == null) continue;
            if (a.attiva.partecipa(uuid)) {
                if (!a.barra.getPlayers().contains(p)) a.barra.addPlayer(p);
            } else a.barra.removePlayer(p);
        }
    }

    /** Una riga sullo stato della difesa. */
    String stato(CommandSender cs, Missioni.Attiva attiva) {
        var a = attiva.assalto;
        if (a == null) return "";
        return a.ondata == 0
                ? Lang.t(cs, "defense.state-wait", "life", a.vita, "max", a.vitaMax)
                : Lang.t(cs, "defense.state", "life", a.vita, "max", a.vitaMax, "n", a.ondata, "total", a.ondate.size());
    }

    void pulisci(Missioni.Attiva attiva) {
        Assalto assalto = attiva.assalto;
        // assalti.remove returns false on a second call, so cleaning up twice does nothing.
        if (assalto == null || !assalti.remove(assalto)) return;
        assalto.chiusa = true;
        if (assalto.barra != null) assalto.barra.removeAll();
        for (var e : assalto.mostri.entrySet()) {
            mobDi.remove(e.getKey());
            e.getValue().remove();
        }
        assalto.mostri.clear();
        assalto.nati.clear();
        for (var q : assalto.quadri) if (q != null) q.remove();
    }

    /** L'assalto a cui appartiene l'entità, o il tiratore se è un proiettile. */
    private Assalto di(Entity mob) {
        if (mobDi.isEmpty() || mob == null) return null;
        Assalto a = mobDi.get(mob.getUniqueId());
        if (a != null) return a;
        // Projectiles are traced back to their shooter, so arrows from defense creatures are
        // attributed to the assault.
        if (mob instanceof Projectile proiettile
                && proiettile.getShooter() instanceof Entity tiratore) return mobDi.get(tiratore.getUniqueId());
        return null;
    }

    /** L'entità (o chi l'ha tirata) è una creatura della difesa di un altare di questa casa. */
    boolean diCasa(Entity uccisore, Modello.Fazione casa) {
        // A null house never matches.
        Assalto a = casa == null ? null : di(uccisore);
        return a != null && a.casa == casa;
    }

    /** Toglie al mostro cavalcatura e passeggeri. */
    static void senzaFantini(Mob mob) {
        var sotto = mob.getVehicle();
        if (sotto != null) {
            mob.leaveVehicle();
            sotto.remove();
        }
        // The passengers are copied because removePassenger changes the live list.
        for (var sopra : new ArrayList<>(mob.getPassengers())) {
            mob.removePassenger(sopra);
            sopra.remove();
        }
    }

    /** Somma il danno del giocatore; raggiunta la soglia, il giocatore ha partecipato. */
    static void contaDanno(Map<UUID, Double> contatore, Missioni.Attiva attiva, Player giocatore, double danno, double soglia) {
        UUID uuid = giocatore.getUniqueId();
        if (!attiva.partecipa(uuid)) return;
        // merge returns the new total, and negative damage adds 0. For example, with a threshold
        // of 10, hits of 4 and 7 reach 11 and mark the player. Every later hit calls gioca again.
        if (contatore.merge(uuid, Math.max(0, danno), Double::sum) >= soglia)
            attiva.gioca(uuid);
    }

    /**
     * MONITOR with ignoreCancelled counts only damage that went through, using the final amount
     * after all modifiers.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onColpito(EntityDamageByEntityEvent e) {
        if (mobDi.isEmpty()) return;
        Assalto a = mobDi.get(e.getEntity().getUniqueId());
        if (a == null) return;
        Player p = Pvp.autore(e.getDamager());
        if (p == null) return;
        // This timestamp lets onMorto credit a kill that has no killer.
        a.colpitoDa.put(e.getEntity().getUniqueId(), System.currentTimeMillis());
        contaDanno(a.danno, a.attiva, p, e.getFinalDamage(), plugin.scenaDanno);
    }

    /* Le creature della difesa non lasciano bottino né esperienza. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBottino(EntityDeathEvent e) {
        if (mobDi.isEmpty() || !mobDi.containsKey(e.getEntity().getUniqueId())) return;
        e.getDrops().clear();
        e.setDroppedExp(0);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMorto(EntityDeathEvent e) {
        if (mobDi.isEmpty()) return;
        UUID uuid = e.getEntity().getUniqueId();
        Assalto a = mobDi.get(uuid);
        if (a == null) return;
        // This value is read before togli, because togli clears colpitoDa.
        Long colpito = a.colpitoDa.get(uuid);
        togli(a, uuid);
        boolean campione = uuid.equals(a.campione);
        org.bukkit.entity.Player killer = e.getEntity().getKiller();
        // With no killer, a player hit in the last 15 seconds still counts as a kill. A death from
        // the environment within difesaRaggioAmbiente of the altar counts as an arrival. Any other
        // death counts as neither.
        if (killer == null) {
            // colpita da un giocatore negli ultimi 15 secondi: conta come uccisa
            if (colpito != null && System.currentTimeMillis() - colpito <= 15_000L) {
                a.uccisi++;
            } else if (daAmbiente(e.getEntity().getLastDamageCause())
                    && vicinoAllAltare(a, e.getEntity().getLocation(), plugin.difesaRaggioAmbiente)) {
                // uccisa dall'ambiente vicino all'altare: conta come arrivata
                colpo(a, e.getEntity() instanceof Mob m ? m : null, campione);
            }
            return;
        }
        a.uccisi++;
        a.attiva.gioca(killer.getUniqueId());
        if (campione) plugin.alCulto(a.dio, Lang.t(null, "defense.champion-down", "player", killer.getName()));
    }

    /** Danno dall'ambiente: non da un'entità, né da comandi o cause personalizzate. */
    private static boolean daAmbiente(EntityDamageEvent ultimo) {
        // KILL and CUSTOM causes are not treated as the environment, so a command kill near the
        // altar does not hurt it.
        return ultimo != null && !(ultimo instanceof EntityDamageByEntityEvent)
                && ultimo.getCause() != EntityDamageEvent.DamageCause.KILL
                && ultimo.getCause() != EntityDamageEvent.DamageCause.CUSTOM;
    }

    /** Le creature della difesa mirano solo a giocatori in piedi e vicini (più lontano se attaccate). */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMira(EntityTargetLivingEntityEvent e) {
        if (mobDi.isEmpty() || !mobDi.containsKey(e.getEntity().getUniqueId())) return;
        LivingEntity bersaglio = e.getTarget();
        if (bersaglio == null) return;
        double raggio = e.getReason() == EntityTargetEvent.TargetReason.TARGET_ATTACKED_ENTITY ? RISPOSTA : MIRA;
        // Targets that are not players are always refused. Players are refused if they are down,
        // in another world, or beyond 10 blocks (24 blocks when the creature was attacked).
        if (!(bersaglio instanceof Player p) || Favori.aTerra(p)
                || !p.getWorld().equals(e.getEntity().getWorld())
                || p.getLocation().distanceSquared(e.getEntity().getLocation()) > raggio * raggio)
            e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTrasforma(EntityTransformEvent e) {
        if (mobDi.isEmpty()) return;
        // A transformation replaces the entity with a new one that would not be in mobDi, so the
        // creature would drop out of the defense.
        if (mobDi.containsKey(e.getEntity().getUniqueId())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSale(EntityMountEvent e) {
        if (mobDi.isEmpty()) return;
        if (mobDi.containsKey(e.getEntity().getUniqueId())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPortale(EntityPortalEvent e) {
        if (mobDi.isEmpty()) return;
        // A portal trip would take the creature to another world.
        if (mobDi.containsKey(e.getEntity().getUniqueId())) e.setCancelled(true);
    }
}
