/*
 * Runs a hydra-den mission on a Bukkit server. prepara checks a site and stores a Tana on the
 * active mission, consegna hands out flint and steel, and each passo queues a giro and refreshes
 * the boss bar. Each giro wakes the den or lets it sleep based on the nearest participant, keeps
 * heads leashed to the den, lets targeting heads spit, turns expired stumps into regrown heads and
 * spawns dormant ones. Event handlers find the den through the shared testaDi and tane: a head's
 * death leaves a timed stump, a fire item right-clicked near a stump burns it, and damage is
 * tallied per player. The mission succeeds once the den has woken and no heads, dormant heads or
 * stumps remain, and pulisci removes whatever is left.
 */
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
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Missione dell'idra: una tana di teste che si sveglia quando un partecipante si avvicina.
 * Ogni testa uccisa lascia un moncone ardente; se non viene bruciato in tempo con acciarino
 * o carica di fuoco, dal moncone ricrescono nuove teste.
 */
final class Idre implements Listener {

    /**
     * Key in the levelledmobs namespace, written with the value "dio" on every head spawned in
     * nasceTesta next to the scena marker.
     */
    private static final NamespacedKey NO_LEVEL = NamespacedKey.fromString("levelledmobs:nolevel");

    /**
     * A burning stump: a block display and a countdown text at dove, due at scade in
     * System.currentTimeMillis time; via removes both displays together.
     */
    static final class Moncone {
        org.bukkit.entity.BlockDisplay brace;
        org.bukkit.entity.TextDisplay scritta;
        Location dove;
        long scade;
    }

    /**
     * State of one den for one active mission. sveglia follows player distance both ways, while
     * svegliata only goes from false to true. Live heads in teste plus dormienti form the head
     * count shown on the bar, capped on regrowth and checked for victory. annullate counts spawns
     * that were gone a tick later, and chiusa stops giro and stump creation.
     */
    static final class Tana {
        Missioni.Attiva attiva;
        Modello.Divinita dio;
        World mondo;
        Location centro;
        boolean sveglia;
        boolean svegliata;           // diventa vera al primo risveglio e resta tale
        int dormienti;               // teste non ancora nate
        final Map<UUID, Mob> teste = new HashMap<>(); // teste vive
        final Map<UUID, Long> nate = new HashMap<>();
        final List<Moncone> monconi = new ArrayList<>();
        /**
         * Per-player damage dealt to this den's heads, filled by Difese.contaDanno in onColpita.
         */
        final Map<UUID, Double> danno = new HashMap<>();
        final Map<UUID, Integer> inAlto = new HashMap<>();  // giri di fila in cui la testa è pronta a sputare
        final Map<UUID, Double> distanza = new HashMap<>(); // l'ultima vista, per capire se ti si avvicina
        int annullate;
        int tagliate, bruciate;
        int ricresciute;
        BossBar barra;
        /**
         * Set on cancellation, on victory or in pulisci; once true giro returns at once and dying
         * heads leave no stump.
         */
        boolean chiusa;
    }

    private final Dio plugin;
    /**
     * Tag written on each spawned head with the value "idra".
     */
    private final NamespacedKey scena;
    private final Random random = new Random();

    /**
     * Reverse index over every den, from head uuid to its Tana; each entity event handler checks
     * it first and returns early while it is empty.
     */
    private final Map<UUID, Tana> testaDi = new HashMap<>(); // uuid della testa -> tana
    /**
     * Incremented in moncone and decremented in via, never below zero; onBrucia does no work while
     * it is zero.
     */
    private int accesi;          // monconi ardenti ovunque, per i conti rapidi

    // una pallina per tiro: l’evento scatta anche per la mano rimasta libera
    private final Map<UUID, Integer> ultimoFuoco = new HashMap<>();
    /**
     * Dens currently running; onBrucia scans them and pulisci removes from it.
     */
    private final Set<Tana> tane = new HashSet<>();

    Idre(Dio plugin) {
        this.plugin = plugin;
        scena = new NamespacedKey(plugin, "scena");
    }

    /**
     * Squared distances are compared against these. Between SVEGLIA and SONNO the den keeps its
     * state, so a player at 30 blocks neither wakes a sleeping den nor puts an awake one to sleep.
     */
    private static final double SVEGLIA = 24.0;
    private static final double SONNO = 64.0;
    /**
     * An idle head beyond GUINZAGLIO from the centre is walked back, while one beyond STRAPPO is
     * teleported back.
     */
    private static final double GUINZAGLIO = 24.0;
    private static final double STRAPPO = 40.0;

    /** Teste iniziali: base più una ogni due giocatori, almeno una e al massimo inizio. */
    static int testeIniziali(int giocatori, int base, int inizio) {
        // Integer division, with negative player counts treated as 0: 5 players, base 2, inizio 6
        // give 2 + 2 = 4, and 0 players with base 0 still give 1.
        return Math.max(1, Math.min(inizio, base + Math.max(0, giocatori) / 2));
    }

    /** Teste che ricrescono da un moncone non bruciato: fino a due, senza superare il massimo. */
    static int ricrescono(int presenti, int massimo) {
        // With presenti 7 and massimo 8 one head regrows; with presenti 9 the negative gap clamps
        // to 0.
        return Math.max(0, Math.min(2, massimo - Math.max(0, presenti)));
    }

    /**
     * svegliata stops a den that never woke from counting as won.
     */
    static boolean vinta(boolean svegliata, int teste, int dormienti, int monconi) {
        return svegliata && teste == 0 && dormienti == 0 && monconi == 0;
    }

    /**
     * Returns false before any state is stored if no point is found or a probe point is protected
     * or inside a faction home. On success it links the new Tana to attiva, registers it in tane
     * and logs the start.
     */
    boolean prepara(Modello.Divinita dio, Missioni.Attiva attiva, List<Player> presenti) {
        Location base = plugin.missioni.puntoVicino(dio, plugin.idraMinimo, plugin.idraLontano, java.util.Set.of());
        if (base == null) return false;
        World mondo = base.getWorld();
        // nei mondi con soffitto si resta all'altezza trovata
        int piano = mondo.hasCeiling() ? base.getBlockY()
                : mondo.getHighestBlockYAt(base.getBlockX(), base.getBlockZ(),
                        org.bukkit.HeightMap.MOTION_BLOCKING_NO_LEAVES) + 1;
        // Nine probes: for i 0 to 7 a point on a circle of radius 24 at 45 degree steps (i = 2
        // gives ang π/2, the point 24 blocks along +z), and for i = 8 the centre itself.
        for (int i = 0; i < 9; i++) {
            double ang = i * Math.PI / 4;
            double r = i == 8 ? 0 : 24;
            Location qui = new Location(mondo, base.getX() + Math.cos(ang) * r, piano, base.getZ() + Math.sin(ang) * r);
            if (Dio.protetta(qui)) return false;
            if (plugin.fazioni.casaDi(qui) != null) return false;
        }
        Tana tana = new Tana();
        tana.attiva = attiva;
        tana.dio = dio;
        tana.mondo = mondo;
        // The centre is snapped to the middle of its block at height piano.
        tana.centro = new Location(mondo, base.getBlockX() + 0.5, piano, base.getBlockZ() + 0.5);
        tana.dormienti = testeIniziali(presenti.size(), plugin.idraBase, plugin.idraInizio);
        attiva.tana = tana;
        attiva.punto = tana.centro.clone();
        // The mission's count is the initial number of heads, all still dormant.
        attiva.quanti = tana.dormienti;
        attiva.cosa = tana.centro.getBlockX() + " " + tana.centro.getBlockY() + " " + tana.centro.getBlockZ();
        // The deadline is measured from the mission's start, not from this call.
        attiva.scadenza = attiva.inizio + plugin.idraMillis;
        tane.add(tana);
        plugin.getLogger().info(Lang.t(null, "hydra.started-log",
                "god", dio.nome, "x", tana.centro.getBlockX(), "y", tana.centro.getBlockY(),
                "z", tana.centro.getBlockZ(), "world", mondo.getName(), "n", tana.dormienti));
        return true;
    }

    /** Un acciarino a ogni giocatore della lista. */
    void consegna(Modello.Divinita dio, Missioni.Attiva attiva, List<Player> gente) {
        // Without a den, which prepara stores on success, nothing is handed out.
        if (attiva.tana == null) return;
        for (Player g : gente) {
            ItemStack acc = new ItemStack(Material.FLINT_AND_STEEL);
            ItemMeta im = acc.getItemMeta();
            im.displayName(Component.text(Lang.t(g, "hydra.flint-name", "god", dio.nome), NamedTextColor.GOLD)
                    .decoration(TextDecoration.ITALIC, false));
            plugin.mappe.segna(im, attiva);
            acc.setItemMeta(im);
            // addItem returns the stacks that did not fit, and these are dropped at the player's
            // feet.
            for (ItemStack avanzo : g.getInventory().addItem(acc).values()) g.getWorld().dropItemNaturally(g.getLocation(), avanzo);
            plugin.msgT(g, "hydra.given");
        }
    }

    /**
     * The boss bar uses the caller's adesso, while the queued giro reads the clock itself when it
     * finally runs.
     */
    void passo(Modello.Divinita dio, Missioni.Attiva attiva, long adesso) {
        Tana tana = attiva.tana;
        if (tana == null || tana.chiusa) return;
        // il giro delle teste passa dalla coda del budget, la barra si aggiorna subito
        plugin.budget.accoda("idra:" + dio.nome, () -> giro(tana, System.currentTimeMillis()));
        barra(tana, adesso);
    }

    /**
     * One step of the den, in this order: the cancellation check, wake or sleep, leashing and
     * spitting of live heads, expired stumps, birth of dormant heads and the victory check.
     */
    private void giro(Tana t, long adesso) {
        if (t.chiusa || !plugin.isEnabled()) return;
        // Six spawns that vanished within a tick close the mission without punishments.
        if (t.annullate >= 6) {
            t.chiusa = true;
            plugin.getLogger().warning(Lang.t(null, "hydra.cancelled-log", "god", t.dio.nome, "n", t.annullate));
            plugin.missioni.chiudiSenzaPunizioni(t.dio, t.attiva);
            return;
        }
        // il giocatore più vicino decide se la tana si sveglia o si riaddormenta
        boolean visto = t.mondo.isChunkLoaded(t.centro.getBlockX() >> 4, t.centro.getBlockZ() >> 4);
        // With the den's chunk unloaded the distance is infinite, so a sleeping den cannot wake
        // and an awake one falls asleep. visto also gates every teleport below.
        double piu = visto ? piuVicino(t) : Double.MAX_VALUE;
        if (!t.sveglia && piu <= SVEGLIA * SVEGLIA) svegliata(t);
        else if (t.sveglia && piu > SONNO * SONNO) t.sveglia = false;

        // al massimo due teste senza bersaglio per giro vengono riportate verso la tana
        int uscite = 0;
        // Players already spat at during this giro, shared by all heads so each player takes at
        // most one spit per giro.
        java.util.HashSet<UUID> spuntati = new java.util.HashSet<>();
        for (var it = t.teste.entrySet().iterator(); it.hasNext(); ) {
            var voce = it.next();
            Mob testa = voce.getValue();
            // Heads killed normally were already removed in onMorta, so only heads that became
            // invalid some other way reach here. They are removed and counted as dormant again, to
            // be reborn while the den is awake.
            if (!testa.isValid()) {
                // sparita: torna tra le teste di scorta
                testa.remove();
                t.dormienti++;
                testaDi.remove(voce.getKey());
                t.nate.remove(voce.getKey());
                t.inAlto.remove(voce.getKey());
                t.distanza.remove(voce.getKey());
                it.remove();
                continue;
            }
            // Heads in another world are skipped entirely, spitting included.
            if (!testa.getWorld().equals(t.mondo)) continue;
            double ds = testa.getLocation().distanceSquared(t.centro);
            // A head at 45 blocks has ds 2025 > 1600 and is teleported within 3 blocks of the
            // centre.
            if (ds > STRAPPO * STRAPPO) {               // troppo lontana dalla tana
                if (visto) testa.teleport(posto(t, 3));
            } else if (ds > GUINZAGLIO * GUINZAGLIO && testa.getTarget() == null && uscite < 2
                    && !testa.getPathfinder().hasPath()) {
                // Between 24 and 40 blocks, without a target and without a path, at most two heads
                // per giro walk back. If moveTo fails and the chunk is loaded, the head is
                // teleported instead.
                uscite++;
                if (!testa.getPathfinder().moveTo(t.centro, 1.0) && visto) testa.teleport(posto(t, 3));
            }
            // Spitting is tried for every valid head in the den's world, including those just
            // moved back.
            sputa(t, testa, spuntati);
        }

        for (var it = t.monconi.iterator(); it.hasNext(); ) {
            Moncone m = it.next();
            // The countdown is rounded up to whole seconds: 1500 ms left shows (1500 + 999) / 1000
            // = 2.
            long resta = m.scade - adesso;
            if (resta > 0) {
                if (m.scritta != null && m.scritta.isValid())
                    m.scritta.text(Lang.c(null, "hydra.stump-text", "seconds", (resta + 999) / 1000));
                if (t.mondo.isChunkLoaded(m.dove.getBlockX() >> 4, m.dove.getBlockZ() >> 4))
                    t.mondo.spawnParticle(org.bukkit.Particle.FLAME, m.dove.clone().add(0, 0.6, 0), 6, 0.25, 0.2, 0.25, 0.01);
                continue;
            }
            // è scaduto: ricrescono fino a due teste e una nuvola di fumo
            it.remove();
            // Removes the displays and lowers accesi before the regrowth is worked out.
            via(m);
            // teste vive più quelle di scorta non superano il massimo
            int nuove = ricrescono(t.teste.size() + t.dormienti, plugin.idraTesteMassimo);
            t.ricresciute += nuove;
            // in zona protetta la testa nasce in un posto a caso vicino al centro
            org.bukkit.Location doveNasce = Dio.protetta(m.dove) ? null : m.dove;
            // Regrown heads spawn at once only while the den is awake and the stump's chunk is
            // loaded; otherwise they become dormant and may be born below in this same giro.
            for (int i = 0; i < nuove; i++)
                if (t.sveglia && t.mondo.isChunkLoaded(m.dove.getBlockX() >> 4, m.dove.getBlockZ() >> 4)) nasceTesta(t, doveNasce);
                else t.dormienti++;
            if (t.mondo.isChunkLoaded(m.dove.getBlockX() >> 4, m.dove.getBlockZ() >> 4)) {
                t.mondo.playSound(m.dove, Sound.ENTITY_RAVAGER_ROAR, 1.2f, 1.4f);
                t.mondo.spawnParticle(org.bukkit.Particle.LARGE_SMOKE, m.dove.clone().add(0, 0.8, 0), 25, 0.4, 0.4, 0.4, 0.02);
            }
            // Participants are told even when nothing regrows.
            avvisa(t, nuove > 0 ? Lang.t(null, "hydra.regrow", "n", nuove) : Lang.t(null, "hydra.regrow-none"));
        }
        // a tana sveglia nascono fino a due teste di scorta per giro
        if (t.sveglia && t.dormienti > 0) {
            // With 5 dormant heads, 2 are born this giro and 3 remain; the counter drops before
            // spawning.
            int nascono = Math.min(2, t.dormienti);
            t.dormienti -= nascono;
            for (int i = 0; i < nascono; i++) nasceTesta(t, null);
        }
        // Checked after all of this giro's changes, so the last burned stump or killed head ends
        // the mission on the next giro.
        if (vinta(t.svegliata, t.teste.size(), t.dormienti, t.monconi.size())) {
            t.chiusa = true;
            t.mondo.strikeLightningEffect(t.centro);
            plugin.aTutti(Lang.t(null, "hydra.won", "god", t.dio.nome));
            plugin.missioni.riesceChiHaGiocato(t.dio, t.attiva);
        }
    }

    /** Sputo: se la testa vede il bersaglio entro 16 blocchi e questo non le si avvicina,
     *  al secondo giro di fila lo colpisce e lo spinge via. Un solo sputo per giocatore a giro. */
    private void sputa(Tana t, Mob testa, java.util.Set<UUID> spuntati) {
        // No spit when spitting is disabled (idraSputo <= 0), the target is not a valid player,
        // the player is downed per Favori.aTerra or is in another world; the streak and the last
        // reading are then dropped.
        UUID id = testa.getUniqueId();
        if (plugin.idraSputo <= 0 || !(testa.getTarget() instanceof Player p)
                || !p.isValid() || Favori.aTerra(p) || !p.getWorld().equals(testa.getWorld())) {
            t.inAlto.remove(id);
            t.distanza.remove(id);
            return;
        }
        Location pl = p.getLocation();
        Location tl = testa.getLocation();
        double dx = pl.getX() - tl.getX(), dz = pl.getZ() - tl.getZ();
        // Only horizontal distance is used.
        double distanza = Math.sqrt(dx * dx + dz * dz);
        // put returns the previous reading, so the first observation of a target never counts.
        Double prima = t.distanza.put(id, distanza);
        // Too close means within 2.5 blocks horizontally and less than 1.5 vertically.
        boolean vicino = distanza <= 2.5 && Math.abs(pl.getY() - tl.getY()) < 1.5;
        // troppo vicina, troppo lontana, nessuna misura precedente o il giocatore si avvicina
        if (vicino || distanza > 16 || prima == null || prima - distanza >= 0.5
                || !testa.hasLineOfSight(p)) {
            t.inAlto.remove(id);
            return;
        }
        // Counts consecutive giri where the player stays between reach and 16 blocks, in sight and
        // not closing by 0.5 or more. Going from 10 to 9.8 counts, while 9.8 to 9.2 resets, so a
        // spit needs three readings in a row.
        int fermo = t.inAlto.merge(id, 1, Integer::sum);
        if (fermo < 2) return;             // sputa solo al secondo giro di fila
        t.inAlto.remove(id);
        // The streak is already reset, so a player who was spat at, is protected or stands in a
        // faction home starts over.
        if (!spuntati.add(p.getUniqueId()) || Dio.protetta(pl) || plugin.fazioni.casaDi(pl) != null) return;
        t.mondo.spawnParticle(org.bukkit.Particle.SNEEZE, tl.clone().add(0, 1.6, 0), 20, 0.2, 0.2, 0.2, 0.3);
        t.mondo.playSound(tl, Sound.ENTITY_LLAMA_SPIT, 1.0f, 0.6f);
        p.damage(plugin.idraSputo, testa);
        org.bukkit.util.Vector allontana = new org.bukkit.util.Vector(dx, 0, dz);
        // A player directly above the head would give a zero vector, which cannot be normalized,
        // so +x is used.
        if (allontana.lengthSquared() < 0.01) allontana = new org.bukkit.util.Vector(1, 0, 0);
        // Knockback of 0.6 horizontally away from the head with 0.35 upward.
        p.setVelocity(allontana.normalize().multiply(0.6).setY(0.35));
        p.sendActionBar(Component.text(Lang.t(p, "hydra.spit"), NamedTextColor.RED));
    }

    /** Un tick dopo la nascita: se la testa è già sparita, la nascita conta come annullata. */
    private void controllaNascita(Tana t, Mob testa) {
        // The identity check makes sure a head replaced or removed in the meantime is not counted.
        UUID id = testa.getUniqueId();
        org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
            if (!t.chiusa && t.teste.get(id) == testa && !testa.isValid()) {
                t.teste.remove(id);
                t.nate.remove(id);
                testaDi.remove(id);
                t.annullate++;
            }
        });
    }

    /** Quadrato della distanza dal più vicino: niente sqrt. */
    private static double piuVicino(Tana t) {
        double m = Double.MAX_VALUE;
        for (UUID u : t.attiva.progresso.keySet()) {
            Player p = org.bukkit.Bukkit.getPlayer(u);
            if (p != null && !p.isDead() && t.attiva.partecipa(u) && p.getWorld().equals(t.mondo)
                    && (p.getGameMode() == org.bukkit.GameMode.SURVIVAL || p.getGameMode() == org.bukkit.GameMode.ADVENTURE))
                m = Math.min(m, p.getLocation().distanceSquared(t.centro));
        }
        return m;
    }

    /**
     * sveglia is set on every wake, but lightning, sound and titles happen only the first time.
     * Seconds come from integer division of idraBruciaMillis.
     */
    private void svegliata(Tana t) {
        t.sveglia = true;
        if (t.svegliata) return;
        t.svegliata = true;
        t.mondo.strikeLightningEffect(t.centro);
        t.mondo.playSound(t.centro, Sound.ENTITY_ENDER_DRAGON_GROWL, 2.0f, 1.3f);
        for (UUID u : t.attiva.progresso.keySet()) {
            Player p = org.bukkit.Bukkit.getPlayer(u);
            if (p != null && t.attiva.partecipa(u)) {
                plugin.titolo(p, true, Lang.t(p, "hydra.awake-title"),
                        Lang.t(p, "hydra.awake-subtitle", "seconds", plugin.idraBruciaMillis / 1000));
                plugin.msgT(p, "hydra.awake", "seconds", plugin.idraBruciaMillis / 1000);
            }
        }
    }

    /** Un punto sicuro entro r blocchi dal centro, in un chunk caricato; altrimenti il centro. */
    private Location posto(Tana t, int r) {
        for (int tentativo = 0; tentativo < 6; tentativo++) {
            int x = t.centro.getBlockX() + random.nextInt(2 * r + 1) - r;
            int z = t.centro.getBlockZ() + random.nextInt(2 * r + 1) - r;
            if (!t.mondo.isChunkLoaded(x >> 4, z >> 4)) continue;
            Location s = Dio.postoSicuro(t.mondo, x, t.centro.getBlockY(), z);
            if (s != null) return s;
        }
        return t.centro.clone();
    }

    /**
     * The given location is cloned so a stump's dove is not changed. The method returns without
     * spawning if the plugin is disabled or Difese.nonSacro yields no type.
     */
    private void nasceTesta(Tana t, Location dove) {
        Location p = dove != null ? dove.clone() : posto(t, 4);
        if (!plugin.isEnabled()) return;
        EntityType tipo = Difese.nonSacro(plugin.idraTesta,
                t.dio.comandamenti.get("mob-sacro-pacifico"), t.dio.comandamenti.get("mob-sacro-ostile"));
        if (tipo == null) return;
        // The consumer runs before the entity enters the world, so the tags are present from its
        // first event.
        Mob m = (Mob) t.mondo.spawn(p, tipo.getEntityClass(), e -> {
            // niente livelli da LevelledMobs, e il segno della scena
            e.getPersistentDataContainer().set(NO_LEVEL, PersistentDataType.STRING, "dio");
            e.getPersistentDataContainer().set(scena, PersistentDataType.STRING, "idra");
            e.setPersistent(false);   // non viene salvata col mondo
        });
        m.setRemoveWhenFarAway(false);
        m.setCanPickupItems(false);
        Missioni.nonBrucia(m);
        if (m instanceof org.bukkit.entity.Ageable a) a.setAdult();  // sempre adulta
        Difese.senzaFantini(m);
        if (m instanceof org.bukkit.entity.Raider r) { r.setCanJoinRaid(false); r.setPatrolLeader(false); }
        // Health is set to idraVita only when the type has a max health attribute.
        AttributeInstance max = m.getAttribute(Attribute.MAX_HEALTH);
        if (max != null) {
            max.setBaseValue(plugin.idraVita);
            m.setHealth(plugin.idraVita);
        }
        m.customName(Component.text(Lang.t(null, "hydra.head-name"), NamedTextColor.DARK_GREEN));
        m.setCustomNameVisible(true);
        m.setGlowing(true);
        t.mondo.spawnParticle(org.bukkit.Particle.SQUID_INK, p.clone().add(0, 1, 0), 20, 0.3, 0.6, 0.3, 0.05);
        // The head is indexed in the den and in testaDi before the next-tick check, which undoes
        // both if it vanished.
        t.teste.put(m.getUniqueId(), m);
        t.nate.put(m.getUniqueId(), System.currentTimeMillis());
        testaDi.put(m.getUniqueId(), t);
        controllaNascita(t, m);
    }

    /** Moncone ardente dove è morta una testa: va bruciato prima che scada. */
    private void moncone(Tana t, Location taglio) {
        // The stump stands on a safe spot near the kill, or near the centre if none is found,
        // snapped to the block middle.
        Location dove = Dio.postoSicuro(t.mondo, taglio.getBlockX(), taglio.getBlockY(), taglio.getBlockZ());
        if (dove == null) dove = posto(t, 3);
        dove = dove.getBlock().getLocation().add(0.5, 0, 0.5);

        Moncone m = new Moncone();
        m.dove = dove;
        // The stump must be burned within idraBruciaMillis, or heads regrow in giro.
        m.scade = System.currentTimeMillis() + plugin.idraBruciaMillis;
        m.brace = t.mondo.spawn(dove, org.bukkit.entity.BlockDisplay.class, bd -> {
            bd.setBlock(Material.MAGMA_BLOCK.createBlockData());
            // Scaled to 0.7 by 0.5 by 0.7 and shifted by -0.35 on x and z, so the small block sits
            // centred on dove.
            bd.setTransformation(new org.bukkit.util.Transformation(
                    new org.joml.Vector3f(-0.35f, 0, -0.35f), new org.joml.AxisAngle4f(),
                    new org.joml.Vector3f(0.7f, 0.5f, 0.7f), new org.joml.AxisAngle4f()));
            bd.setPersistent(false);
        });
        // The countdown text floats 1.4 blocks above the stump and always faces the viewer.
        m.scritta = t.mondo.spawn(dove.clone().add(0, 1.4, 0), org.bukkit.entity.TextDisplay.class, td -> {
            td.text(Lang.c(null, "hydra.stump-text", "seconds", plugin.idraBruciaMillis / 1000));
            td.setBillboard(org.bukkit.entity.Display.Billboard.CENTER);
            td.setPersistent(false);
        });
        t.monconi.add(m);
        accesi++;
    }

    private void via(Moncone m) {
        // Kept from going below zero, so onBrucia's early exit stays correct.
        accesi = Math.max(0, accesi - 1);
        m.brace.remove();
        m.scritta.remove();
    }

    /**
     * Sent only to participants who are online.
     */
    private void avvisa(Tana t, String msg) {
        for (UUID u : t.attiva.progresso.keySet()) {
            Player p = org.bukkit.Bukkit.getPlayer(u);
            if (p != null && t.attiva.partecipa(u)) p.sendActionBar(Component.text(msg, NamedTextColor.GOLD));
        }
    }

    /**
     * Created on first use. It turns red while any stump burns. Progress is heads over the
     * maximum: 3 live plus 1 dormant with a maximum of 8 give 0.5, and Math.max(1, ...) avoids
     * dividing by zero.
     */
    private void barra(Tana t, long adesso) {
        String resto = Regole.tempoBreve(t.attiva.scadenza - adesso);
        String titolo = Dio.colore(t.svegliata
                ? Lang.t(null, "hydra.bar", "heads", t.teste.size() + t.dormienti, "stumps", t.monconi.size(), "time", resto)
                : Lang.t(null, "hydra.bar-asleep", "time", resto));
        if (t.barra == null) t.barra = org.bukkit.Bukkit.createBossBar(titolo, BarColor.GREEN, BarStyle.SOLID);
        t.barra.setTitle(titolo);
        t.barra.setColor(t.monconi.isEmpty() ? BarColor.GREEN : BarColor.RED);
        t.barra.setProgress(Math.max(0, Math.min(1,
                (double) (t.teste.size() + t.dormienti) / Math.max(1, plugin.idraTesteMassimo))));
        for (UUID u : t.attiva.progresso.keySet()) {
            Player p = org.bukkit.Bukkit.getPlayer(u);
            if (p == null) continue;
            // Participants are added once and other tracked players are removed, so the audience
            // follows who still takes part.
            if (t.attiva.partecipa(u)) { if (!t.barra.getPlayers().contains(p)) t.barra.addPlayer(p); }
            else t.barra.removePlayer(p);
        }
    }

    String stato(CommandSender a, Missioni.Attiva att) {
        Tana t = att.tana;
        // An empty string means the mission has no den.
        if (t == null) return "";
        return t.svegliata
                ? Lang.t(a, "hydra.state", "heads", t.teste.size() + t.dormienti, "stumps", t.monconi.size())
                : Lang.t(a, "hydra.state-asleep");
    }

    /** Alla chiusura: barra, teste e monconi via. */
    void pulisci(Missioni.Attiva attiva) {
        Tana t = attiva.tana;
        // tane.remove returning false turns a second call into a no-op.
        if (t == null || !tane.remove(t)) return;
        t.chiusa = true;
        if (t.barra != null) t.barra.removeAll();
        for (var voce : t.teste.entrySet()) {
            testaDi.remove(voce.getKey());
            voce.getValue().remove();
        }
        t.teste.clear();
        for (Moncone m : t.monconi) via(m);
        t.monconi.clear();
        // Once no den runs, the per-tick burn records are dropped.
        if (tane.isEmpty()) ultimoFuoco.clear();
    }

    // --- il fuoco sui monconi ---

    @EventHandler(priority = EventPriority.HIGH)
    public void onBrucia(PlayerInteractEvent e) {
        // With no burning stump anywhere, no interaction is examined.
        if (accesi == 0) return;
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null) return;
        Block blocco = e.getClickedBlock();
        Tana t = null;
        Moncone m = null;
        // Matches a clicked block within 1.5 blocks horizontally and from 2 below to 1 above the
        // stump; a block right under dove gives dx = dz = 0 and dy = -1 and matches. If several
        // stumps match, the last one found is used.
        for (Tana x : tane) {
            if (!x.mondo.equals(blocco.getWorld())) continue;
            for (Moncone y : x.monconi) {
                double dx = blocco.getX() + 0.5 - y.dove.getX();
                double dz = blocco.getZ() + 0.5 - y.dove.getZ();
                int dy = blocco.getY() - y.dove.getBlockY();
                if (dx * dx + dz * dz <= 1.5 * 1.5 && dy >= -2 && dy <= 1) { t = x; m = y; }
            }
        }
        if (m == null) return;
        Player g = e.getPlayer();
        if (g.getGameMode() == org.bukkit.GameMode.SPECTATOR || Favori.aTerra(g)) return;
        // ogni tiro conta una volta sola, anche se partono due eventi
        Integer fatto = ultimoFuoco.get(g.getUniqueId());
        // A second event in the same tick for the same player is cancelled and ignored.
        if (fatto != null && fatto == Bukkit.getCurrentTick()) { e.setCancelled(true); return; }
        ItemStack in = e.getItem();
        if (!fuoco(in)) {
            // The hint is shown only on the main-hand event and only when the off hand holds no
            // fire item either, since that hand gets its own event.
            if (e.getHand() == EquipmentSlot.HAND && !fuoco(g.getInventory().getItemInOffHand()))
                g.sendActionBar(Component.text(Lang.t(g, "hydra.need-fire"), NamedTextColor.RED));
            return;
        }
        e.setCancelled(true);
        // Recording the tick keeps the other hand's event from burning a second stump.
        ultimoFuoco.put(g.getUniqueId(), Bukkit.getCurrentTick());
        Material tipo = in.getType();
        t.monconi.remove(m);
        via(m);
        t.bruciate++;
        // Anyone can burn a stump, but only participants get credit.
        if (t.attiva.partecipa(g.getUniqueId())) t.attiva.gioca(g.getUniqueId());
        // A fire charge is consumed outside creative mode; flint and steel is left as it is here.
        if (tipo == Material.FIRE_CHARGE && g.getGameMode() != org.bukkit.GameMode.CREATIVE) in.setAmount(in.getAmount() - 1);
        t.mondo.spawnParticle(org.bukkit.Particle.FLAME, m.dove.clone().add(0, 0.5, 0), 40, 0.3, 0.4, 0.3, 0.05);
        t.mondo.playSound(m.dove, Sound.ITEM_FIRECHARGE_USE, 1.0f, 1.0f);
        avvisa(t, Lang.t(null, "hydra.burned", "player", g.getName()));
    }

    private static boolean fuoco(ItemStack s) {
        return s != null && (s.getType() == Material.FLINT_AND_STEEL || s.getType() == Material.FIRE_CHARGE);
    }

    // --- il danno condiviso ---

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onColpita(EntityDamageByEntityEvent e) {
        // Runs at MONITOR priority on uncancelled hits, counting the final damage toward the
        // player resolved by Pvp.autore.
        if (testaDi.isEmpty()) return;
        Tana t = testaDi.get(e.getEntity().getUniqueId());
        if (t == null) return;
        Player g = Pvp.autore(e.getDamager());
        if (g != null) Difese.contaDanno(t.danno, t.attiva, g, e.getFinalDamage(), plugin.scenaDanno);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBottino(EntityDeathEvent e) {
        if (testaDi.isEmpty()) return;
        if (!testaDi.containsKey(e.getEntity().getUniqueId())) return;
        e.getDrops().clear();
        e.setDroppedExp(0);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMorta(EntityDeathEvent e) {
        if (testaDi.isEmpty()) return;
        UUID id = e.getEntity().getUniqueId();
        // Removing the head from testaDi first means later events ignore it.
        Tana t = testaDi.remove(id);
        if (t == null) return;
        t.inAlto.remove(id);
        t.distanza.remove(id);
        t.teste.remove(id);
        t.nate.remove(id);
        t.tagliate++;
        Player g = e.getEntity().getKiller();
        if (g != null && t.attiva.partecipa(g.getUniqueId())) t.attiva.gioca(g.getUniqueId());
        // A closed den gets no new stumps.
        if (!t.chiusa) moncone(t, e.getEntity().getLocation());
    }

    /** Le teste mirano solo ai partecipanti; altri bersagli solo se le hanno colpite. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    @Ascolto.SenzaCronometro
    public void onMira(EntityTargetLivingEntityEvent e) {
        if (testaDi.isEmpty()) return;
        if (!testaDi.containsKey(e.getEntity().getUniqueId())) return;
        // A null target, meaning the head drops its target, is always allowed.
        LivingEntity nuovo = e.getTarget();
        if (nuovo == null) return;
        if (nuovo instanceof Player p) {
            Tana t = testaDi.get(e.getEntity().getUniqueId());
            if (Favori.aTerra(p) || t == null || !t.attiva.partecipa(p.getUniqueId()))
                e.setCancelled(true);
        } else if (e.getReason() != EntityTargetEvent.TargetReason.TARGET_ATTACKED_ENTITY) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTrasforma(org.bukkit.event.entity.EntityTransformEvent e) {
        if (testaDi.isEmpty()) return;
        if (testaDi.containsKey(e.getEntity().getUniqueId())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSale(org.bukkit.event.entity.EntityMountEvent e) {
        if (testaDi.isEmpty()) return;
        if (testaDi.containsKey(e.getEntity().getUniqueId())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPortale(org.bukkit.event.entity.EntityPortalEvent e) {
        if (testaDi.isEmpty()) return;
        if (testaDi.containsKey(e.getEntity().getUniqueId())) e.setCancelled(true);
    }
}
