/*
 * Runs the missions that each cult's god gives its online members, and the punishments that follow
 * when members fail them. Each step of a god opens a shared mission or per-player missions when
 * they are due, draws a type by weight, prepares a target, and places chests where the type needs
 * them. The same step then advances, expires and closes open missions, rewarding those who
 * succeeded and punishing those who failed. Open missions live in one map keyed by the god's
 * lowercase name, plus '#uuid' for per-player missions, and summary flags are recomputed after
 * every change so the many event handlers can return early. Event handlers feed progress in
 * (kills, smelting, deliveries, arrivals) and keep mission blocks and creatures in place.
 * Punishment effects, summoned swarms and repeated lightning are held per player and advanced by
 * tick().
 */
package it.f66.dio;

import com.destroystokyo.paper.event.player.PlayerLaunchProjectileEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Scaffolding;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.AbstractSkeleton;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EnderPearl;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Missioni dei culti: apertura, preparazione e pesi dei tipi di missione.
 */
public final class Missioni implements Listener {

    /**
     * Owning plugin: it supplies every configuration value, the message and title helpers, the
     * work queue (budget), chunk holding (pronti) and the per-type subsystems this class hands
     * work to.
     */
    private final Dio plugin;

    /** Lo stato di una missione in corso, comune o a testa. */
    static final class Attiva {
        /**
         * Name of the god that owns the mission; closing and chest handlers look the god up again
         * from it through plugin.dio.
         */
        String dio;
        /**
         * tipo is the type drawn and announced. sottotipo is set only for COOPERATIVA, to one of
         * PORTA, CUOCI or UCCIDI. azione is what Regole.azione derives from the two, and it is the
         * field the kill, smelt, delivery and arrival handlers check.
         */
        Regole.Missione tipo;
        Regole.Missione sottotipo;
        Regole.Missione azione;
        /**
         * Target as text. It can be a material or entity name, 'x z' or 'x y z' coordinates,
         * 'METHOD:MOB' for sacrifices, 'from -> to' for transport, or a player name for hunts. It
         * starts as the empty string, not null.
         */
        String cosa = "";
        /**
         * Amount needed to succeed; point-style missions keep the default of 1.
         */
        int quanti = 1;
        /**
         * Start and deadline as epoch milliseconds; slitta moves both together with the refusal
         * and lightning times.
         */
        long inizio;
        long scadenza;
        /**
         * Per-player count toward quanti. Its key set is the list of members called to this
         * mission, in the order they were called, and almost every loop over participants walks
         * it.
         */
        final Map<UUID, Integer> progresso = new LinkedHashMap<>();
        /**
         * Players who succeeded; partecipa treats them as no longer playing, and chiudi never
         * punishes them.
         */
        final Set<UUID> riusciti = new HashSet<>();
        /**
         * Players taken out without the normal failure path (light punishment, armor dropped, or
         * everyone on a close without punishment); chiudi skips them.
         */
        final Set<UUID> fuori = new HashSet<>();
        /**
         * Armor tier per player, recorded at opening (or again at gathering for prepared
         * missions); the anti-cheat handler compares it with the current tier.
         */
        final Map<UUID, Integer> tier = new HashMap<>();
        /**
         * Players who died or lost their gear; the anti-cheat check ignores them until ripreso
         * finds them alive, online and back at their recorded tier.
         */
        final Set<UUID> spogliati = new HashSet<>();
        /**
         * Main target location: the pilgrimage chest, the transport pick-up chest, the arena
         * centre, or the point to reach.
         */
        Location punto;
        /**
         * Set once when the mission closes. Every handler and scheduled task checks it, so
         * callbacks that arrive late do nothing.
         */
        boolean finita;
        /**
         * Players who really took part, through progress, moving 20 blocks closer or losing their
         * gear. On failure they get only the light punishment instead of the full one.
         */
        final Set<UUID> partecipato = new HashSet<>();
        /**
         * Distance from the target when a player started, used to tell who has moved at least 20
         * blocks closer.
         */
        final Map<UUID, Double> partenza = new HashMap<>();
        /**
         * Shared running total for COOPERATIVA; success comes when it reaches quanti, whatever
         * each player did.
         */
        int totale;
        /**
         * The champion of a CAMPIONE mission, who is treated differently from the hunters in
         * several checks.
         */
        UUID campione;
        /**
         * Second location: the transport delivery chest; null for other types.
         */
        Location punto2;
        /**
         * Tag 'god name:start millis'. It is written into transport gifts and matched to tell
         * which mission an item belongs to.
         */
        String marca;
        /**
         * caduti: fell in SOSPESO without having moved closer. rinunciati: refused. scusati:
         * excused. obbligati: could not refuse this time. Only obbligati still counts as playing
         * for partecipa.
         */
        final Set<UUID> caduti = new HashSet<>();
        final Set<UUID> rinunciati = new HashSet<>();
        final Set<UUID> scusati = new HashSet<>();
        final Set<UUID> obbligati = new HashSet<>();
        /**
         * Last moment at which refusal is allowed; a value not after inizio means no refusal
         * window.
         */
        long fineRinuncia;
        /**
         * Easy mission: drawn from the three classic types only, with the amount halved at the end
         * of prepara.
         */
        boolean facile;
        /**
         * Next reminder lightning for obliged players, first at start plus 180 s and then every
         * 180 s.
         */
        long prossimoFulmine;
        /**
         * Players who already had their single prey roll, won or lost, in the last third of the
         * mission.
         */
        final Set<UUID> prede = new HashSet<>();
        /**
         * Per-type state of the construction, purge, defense and hydra subsystems; in this class
         * only slitta reads or moves assalto.prossima.
         */
        Regole.Opera opera;
        final Set<String> posati = new HashSet<>();
        Epurazioni.Casa casa;
        Difese.Assalto assalto;
        Idre.Tana tana;
        /**
         * Per-player end of the SOSPESO grace period, pushed forward each time the player stands
         * on ground that does not count.
         */
        final Map<UUID, Long> grazia = new HashMap<>();
        /**
         * Where each player's grace began, and the reference point for the 8-block movement limit.
         */
        final Map<UUID, Location> graziaDa = new HashMap<>();
        /**
         * Per-player countdown boss bars, removed when the player stops playing or goes offline,
         * and on cleanup.
         */
        final Map<UUID, BossBar> barre = new HashMap<>();
        /**
         * Next time each participant gets helper mobs; the first entry only schedules the first
         * help, at start plus aiutoPrimoMillis.
         */
        final Map<UUID, Long> prossimoAiuto = new HashMap<>();
        /**
         * Rolled at opening; when true the obstacles subsystem gets a step on every tick of the
         * free phase.
         */
        boolean ostacoli;
        final Map<UUID, Long> prossimaOndata = new HashMap<>();
        final Set<UUID> provati = new HashSet<>();
        boolean radunati;
        /**
         * Set once the gathering has happened (or was due), which also ends the preparation phase.
         */
        boolean raccolti;
        /**
         * Where a player stood before the first teleport by the mission. /back returns there
         * during preparation, and counts as a refusal afterwards.
         */
        final Map<UUID, Location> ritorno = new HashMap<>();
        /**
         * SOSPESO players already warned at gathering; from then on every block they place is
         * recorded.
         */
        final Set<UUID> avvisati = new HashSet<>();
        /**
         * Blocks each player placed during SOSPESO, with what was there before, so they can be
         * restored when the player leaves or the mission closes.
         */
        final Map<UUID, List<Posato>> messi = new HashMap<>();
        /**
         * Helper mobs already sent per player, so aiuta can keep them under its cap.
         */
        final Map<UUID, Integer> mandati = new HashMap<>();
        /**
         * Time of each hunter's last teleport request, for the cooldown in insegui.
         */
        final Map<UUID, Long> ultimoTpa = new HashMap<>();
        /**
         * When the hunted player entered a refuge; 0 means not inside one.
         */
        long rifugioDa;
        /**
         * Per-player SOSPESO targets, when players have their own instead of the shared punto.
         */
        final Map<UUID, Location> mete = new HashMap<>();
        /**
         * Players already at the gathering point at opening; they get no map and no gathering
         * call.
         */
        final Set<UUID> qui = new HashSet<>();
        /**
         * God blocks placed for SOSPESO, removed on close or when a player reports to the altar.
         */
        final List<Location> blocchiDio = new ArrayList<>();

        /** La meta propria del giocatore, altrimenti il punto comune. */
        Location meta(UUID id) {
            // Returns null only when the player has no own target and punto is null too.
            return mete.getOrDefault(id, punto);
        }

        /** Le coordinate della meta propria, se ne ha una, altrimenti l'obiettivo comune. */
        String cosaDi(UUID id) {
            // A null id, as for the console, always gives the shared target.
            Location l = id == null ? null : mete.get(id);
            return l == null ? cosa
                : l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
        }

        /**
         * Players who actually played; riesceChiHaGiocato rewards only these when a defense holds.
         */
        final Set<UUID> giocato = new HashSet<>();
        /**
         * Players who died during the mission; their /back is left to the normal command.
         */
        final Set<UUID> morti = new HashSet<>();
        /**
         * Set when mission maps were handed out, so pulisci knows it has to take them back.
         */
        boolean segnati;
        /**
         * Smelted amounts per furnace key 'world,x,y,z'. Extraction may credit only what was
         * counted here, which keeps bought or carried items out.
         */
        final Map<String, Integer> cotti = new HashMap<>();
        /**
         * Mission opened with a preparation phase before the gathering.
         */
        boolean prepara;
        /**
         * Players who pressed ready; when every eligible player is in it, the gathering is brought
         * forward.
         */
        final Set<UUID> pronti = new HashSet<>();
        /**
         * The 10-second call to far-away players has been sent, so it is sent once only.
         */
        boolean chiamata;
        /**
         * Registry key under which the mission sits in attive; chiudi and dimentica remove by key
         * and value together.
         */
        String chiave;
        /**
         * Owner of a per-player mission; null for the shared mission. It decides whether messages
         * go to the whole cult or to one player.
         */
        UUID solo;
        final Set<UUID> letti = new HashSet<>();

        /**
         * Preparation lasts only until the gathering: once raccolti is set this is false even
         * though prepara stays true.
         */
        boolean inPreparazione() {
            return prepara && !raccolti;
        }

        /**
         * Marks both sets together: partecipato softens the punishment, giocato decides the reward
         * of a defense that holds.
         */
        void gioca(UUID id) {
            partecipato.add(id);
            giocato.add(id);
        }

        /** Iscritto e ancora in gioco: non riuscito, uscito, caduto, rinunciatario o scusato. */
        boolean partecipa(UUID id) {
            // A player never added to progresso is not playing, whatever the other sets say.
            return progresso.containsKey(id) && !riusciti.contains(id) && !fuori.contains(id)
                && !caduti.contains(id) && !rinunciati.contains(id) && !scusati.contains(id);
        }
    }

    /**
     * One source of randomness for every draw in this class. rimettiSeme reseeds it, so an opening
     * retried after chunks load repeats the same draws and picks the same candidate points.
     */
    private final java.util.Random random = new java.util.Random();

    // Missioni aperte, indicizzate per chiave (dio ed eventuale giocatore solo).
    private final Map<String, Attiva> attive = new HashMap<>();

    /** Un credente in attesa di una missione a testa: il culto e da quando riprovare ad aprirla. */
    private record Rimasto(String culto, long prova) {}

    /**
     * Members waiting for their own per-player mission, keyed by player. A try time of 0 means as
     * soon as possible; the entry goes when the mission opens or the player is no longer eligible.
     */
    private final Map<UUID, Rimasto> rimasti = new HashMap<>();
    /** Giocatori già scoperti dall'ANTI-FURBI. */
    private final Set<UUID> scoperti = new HashSet<>();
    /** Morti contate per fedele. */
    private final Map<UUID, Integer> morti = new HashMap<>();

    /** I fulmini ancora da scagliare su un giocatore: quando il prossimo, e quanti ne restano. */
    private record Persecuzione(long prossimo, int restanti) {}

    /** Quanti richiami, e quando torna il prossimo giro. */
    private final Map<UUID, Persecuzione> persecuzioni = new HashMap<>();

    /** Gli effetti che un castigo può infliggere. */
    private static final List<String> EFFETTI = List.of(
        "nausea", "slowness", "weakness", "mining_fatigue");
    private static final String VEX = "vex";

    /**
     * Maps the names in EFFETTI to potion types; any other name, VEX among them, gives null, and
     * applica treats null as the swarm effect.
     */
    private static PotionEffectType effetto(String n) {
        return switch (n) {
            case "nausea" -> PotionEffectType.NAUSEA;
            case "slowness" -> PotionEffectType.SLOWNESS;
            case "weakness" -> PotionEffectType.WEAKNESS;
            case "mining_fatigue" -> PotionEffectType.MINING_FATIGUE;
            default -> null;
        };
    }

    /**
     * A stored punishment effect. resta is counted down by castighi while the player is online,
     * and visto lets old entries of absent players expire.
     */
    private static final class Effetto {
        long resta; // millisecondi ancora da scontare
        int livello;
        long visto = System.currentTimeMillis(); // l'ultima volta che il giocatore era online

        Effetto(long resta, int livello) {
            this.resta = resta;
            this.livello = livello;
        }
    }

    /** Gli effetti di castigo per fedele, per nome. */
    private final Map<UUID, Map<String, Effetto>> castighi = new HashMap<>();
    // Le creature evocate contro ciascun giocatore.
    private final Map<UUID, List<Entity>> sciami = new HashMap<>();
    /**
     * Counts castighi calls, so the cleanup of expired entries runs on every sixtieth call only.
     */
    private int giriCastighi;
    /** Scadenza del malus ANTI-FURBI per giocatore. */
    private final Map<UUID, Long> malusFurbi = new HashMap<>();

    /**
     * Keys 'world,x,y,z' of every block placed through posa, in insertion order. It is filled by
     * posa and emptied by togliCassa and ripulisci.
     */
    final Set<String> cassePosate = new java.util.LinkedHashSet<>();

    /** I guardiani di castigo evocati. */
    private final java.util.Set<org.bukkit.entity.Entity> guardiani = new java.util.HashSet<>();

    /**
     * Key under which a transport gift stores its mission tag.
     */
    private final NamespacedKey chiaveDono;
    /**
     * Byte flag on punishment creatures and on the skulls they shoot; diCastigo tests it.
     */
    private final NamespacedKey chiaveCastigo;
    /**
     * String flag on scene creatures; their deaths are ignored by the kill handler.
     */
    private final NamespacedKey chiaveScena;
    /** L'uuid del bersaglio, scritto sulle creature del castigo. */
    private final NamespacedKey chiaveBersaglio;

    // Riepiloghi delle missioni in corso, ricalcolati da contaTrasporti().
    private boolean trasporti;
    /**
     * True while any transport or pilgrimage is open, so the chest click handler can return at
     * once otherwise.
     */
    private boolean forzieri;
    /**
     * Number of open missions whose action is CUOCI; at 0 the smelting handler does nothing.
     */
    private int cotture;
    /**
     * Number of open SOSPESO missions; at 0 block placements are not tracked.
     */
    private int sospesi;

    /**
     * Builds the four keys once; they sit under this plugin's namespace, so the same names from
     * other plugins are kept apart.
     */
    Missioni(Dio plugin) {
        this.plugin = plugin;
        this.chiaveDono = new NamespacedKey(plugin, "dono-trasporto");
        this.chiaveCastigo = new NamespacedKey(plugin, "castigo");
        this.chiaveScena = new NamespacedKey(plugin, "scena");
        this.chiaveBersaglio = new NamespacedKey(plugin, "castigo-bersaglio");
    }

    /** Le creature marcate da un castigo mirano soltanto al loro bersaglio. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    @Ascolto.SenzaCronometro
    public void onMiraCastigo(EntityTargetLivingEntityEvent e) {
        // Quick exit when no guardian or swarm exists; this handler runs on every targeting event
        // on the server.
        if (guardiani.isEmpty() && sciami.isEmpty()) return;
        if (e.getTarget() == null) return;
        EntityType tipo = e.getEntityType();
        // Only the three entity types this class spawns as punishment are checked.
        if (tipo != EntityType.VEX && tipo != EntityType.WITHER
            && tipo != EntityType.WITHER_SKELETON) return;
        String bersaglio = e.getEntity().getPersistentDataContainer()
            .get(chiaveBersaglio, PersistentDataType.STRING);
        if (bersaglio == null) return;
        // A marked creature may target only the player whose UUID it carries; any other target is
        // refused, so it stays on its victim.
        if (!bersaglio.equals(e.getTarget().getUniqueId().toString())) e.setCancelled(true);
    }

    // ---- registro ----

    private static String chiave(Modello.Divinita d) {
        // Locale.ROOT keeps the key the same whatever the server locale, so 'I' and 'i' in god
        // names always map alike.
        return d.nome.toLowerCase(Locale.ROOT);
    }

    /** La missione comune del dio. */
    Attiva di(Modello.Divinita d) {
        // Only the shared mission; per-player missions need the two-argument form.
        return d == null ? null : attive.get(chiave(d));
    }

    /** La chiave della missione a testa di un giocatore, o quella comune se non c'è giocatore. */
    private static String chiave(Modello.Divinita d, UUID solo) {
        // Example: a god named 'Ares' and player id U give 'ares#U'; with no player, just 'ares'.
        return solo == null ? chiave(d) : chiave(d) + "#" + solo;
    }

    /** La missione a testa del giocatore, se c'è, altrimenti quella comune. */
    Attiva di(Modello.Divinita d, UUID solo) {
        if (d == null) return null;
        // A player's own mission wins over the shared one, so progress goes to the per-player
        // mission when both exist.
        Attiva propria = solo == null ? null : attive.get(chiave(d, solo));
        return propria != null ? propria : attive.get(chiave(d));
    }

    /** Tutte le missioni a testa del dio. */
    private List<Attiva> soli(Modello.Divinita d) {
        // The trailing '#' keeps the shared mission out, since its key has no suffix; this is a
        // linear scan over every open mission.
        String prefisso = chiave(d) + "#";
        List<Attiva> trovate = new ArrayList<>();
        for (Map.Entry<String, Attiva> v : attive.entrySet()) {
            if (v.getKey().startsWith(prefisso)) trovate.add(v.getValue());
        }
        return trovate;
    }

    Collection<Attiva> inCorso() {
        // A live view of the registry, not a copy; callers must not change attive while they walk
        // it.
        return attive.values();
    }

    /** La sua cadenza, se ne ha una propria, altrimenti quella di tutti. */
    long intervallo(Modello.Divinita d) {
        // A god's own cadence, in minutes, overrides the global interval only when both are
        // positive. Example: cadence 30 gives 1,800,000 ms. With the global interval at 0 or
        // below, that value is returned, and passoDi treats it as missions switched off.
        return d.cadenza > 0 && plugin.missioniIntervallo > 0
            ? d.cadenza * 60_000L : plugin.missioniIntervallo;
    }

    /** Ricalcola i riepiloghi dalle missioni in corso. */
    private void contaTrasporti() {
        // Must run after every change to attive: the handlers below rely on these four summaries
        // to skip work.
        boolean trasporto = false;
        boolean forziere = false;
        int nSospesi = 0;
        int nCotture = 0;
        for (Attiva a : attive.values()) {
            if (a.tipo == Regole.Missione.TRASPORTO) trasporto = true;
            if (a.tipo == Regole.Missione.TRASPORTO || a.tipo == Regole.Missione.PELLEGRINAGGIO) forziere = true;
            if (a.tipo == Regole.Missione.SOSPESO) nSospesi++;
            if (a.azione == Regole.Missione.CUOCI) nCotture++;
        }
        trasporti = trasporto;
        forzieri = forziere;
        sospesi = nSospesi;
        cotture = nCotture;
    }

    // ---- avvio ----
    /** Un blocco posato durante una missione, con quello che c'era prima. */
    record Posato(World mondo, int x, int y, int z, Material messo, BlockData prima) {}

    /* dice se il chunk (cx, cz) e' caricato */
    interface ChunkCaricato {
        boolean si(int cx, int cz);
    }

    /** La missione non finita a cui il giocatore partecipa, se c'è. */
    Attiva mia(UUID id) {
        // Returns the first match in hash order. apriSoli skips anyone for whom this already
        // returns a mission, so a second one is not opened for them.
        for (Attiva a : attive.values()) {
            if (!a.finita && a.partecipa(id)) return a;
        }
        return null;
    }

    /** Toglie tutte le missioni del dio, comune e a testa. */
    void dimentica(Modello.Divinita d) {
        // Removes first and refreshes the summaries, then cleans up, so the cleanup and challenge
        // callbacks already see the missions gone. Unlike chiudi, nobody is punished and the
        // interval does not restart.
        List<Attiva> tutte = soli(d);
        Attiva popolare = attive.remove(chiave(d));
        if (popolare != null) tutte.add(popolare);
        for (Attiva a : tutte) attive.remove(a.chiave, a);
        contaTrasporti();
        for (Attiva a : tutte) {
            a.finita = true;
            pulisci(a);
            plugin.sfide.finita(a);
        }
    }

    // ---- ciclo ----

    void tick() {
        // Runs the lightning schedule before the effects, so a strike that kills is counted before
        // effects are reapplied.
        persecuzioni(System.currentTimeMillis());
        castighi();
    }

    /** Fa avanzare le missioni del dio e apre quelle a testa per chi è obbligato. */
    void passo(Modello.Divinita d) {
        long ora = System.currentTimeMillis();

        // The shared mission goes first; a null value lets passoDi decide whether a new one should
        // open.
        Attiva comune = attive.get(chiave(d));
        passoDi(d, comune, ora);

        for (Attiva a : soli(d)) passoDi(d, a, ora);

        // Chi ha un obbligo scaduto, è in linea e non partecipa a nessuna missione aspetta la sua.
        for (Modello.Membro m : d.membri.values()) {
            // obbligoDa is a timestamp: 0 or less means no obligation, otherwise the member is due
            // from then on. chiudi sets it to now plus the retry delay for obliged players who
            // failed.
            if (m.obbligoDa <= 0 || ora < m.obbligoDa) continue;
            // Each condition keeps a member from being queued twice, or while offline or already
            // playing.
            if (rimasti.containsKey(m.id)) continue;
            if (Bukkit.getPlayer(m.id) == null) continue;
            if (mia(m.id) != null) continue;
            rimasti.put(m.id, new Rimasto(chiave(d), ora));
        }

        // Waiting entries can belong to other gods; apriSoli filters them by cult key.
        if (!rimasti.isEmpty()) apriSoli(d, ora);
    }

    /** Un passo di una missione: apertura se manca, avanzamento, scadenza. */
    private void passoDi(Modello.Divinita d, Attiva a, long ora) {
        // No mission: only a queued opening is possible. The queue runs it later, which is why
        // every condition is checked again inside the task.
        if (a == null) {
            if (plugin.missioniIntervallo > 0
                && d.stato == Modello.Stato.ATTIVO
                && d.altare != null
                && ora - d.ultimaMissione >= intervallo(d)
                && !plugin.crociate.inCrociata(d)) {
                String chiave = chiave(d);
                plugin.budget.accoda("apri:" + chiave, () -> {
                    // The task may run after the plugin is disabled, or after the god was deleted
                    // or changed in the meantime.
                    if (!plugin.isEnabled()) return;
                    long t = System.currentTimeMillis();
                    // Le condizioni si ricontrollano: nel frattempo possono essere cambiate.
                    if (plugin.missioniIntervallo <= 0
                        || !Dio.ancoraVivo(plugin.dei, d)
                        || attive.get(chiave) != null
                        || d.stato != Modello.Stato.ATTIVO
                        || d.altare == null
                        || t - d.ultimaMissione < intervallo(d)
                        || plugin.crociate.inCrociata(d)) return;
                    // Forced type null means a normal weighted draw, with a new seed.
                    apri(d, t, null);
                });
            }
            // A missing mission has nothing to advance this step, whether or not an opening was
            // queued.
            return;
        }
        // A closed mission can still be in the registry for a moment during cleanup; nothing else
        // runs for it.
        if (a.finita) return;
        if (!a.spogliati.isEmpty()) {
            // Stripped players regain anti-cheat checks as soon as ripreso finds them alive, not
            // down, and back at their recorded tier.
            a.spogliati.removeIf(id -> ripreso(a, id));
        }
        // Preparation can bring the start forward, so it runs before the gathering check below.
        if (a.inPreparazione()) preparazione(d, a, ora);
        // Gathering time has come; this happens once per mission. For prepared missions the armor
        // tier is read again now, so gear put on during preparation counts as starting gear.
        if (!a.raccolti && Regole.conRaduno(a.tipo) && ora >= a.inizio + plugin.radunoMillis) {
            a.raccolti = true;
            if (a.prepara) {
                for (UUID id : a.progresso.keySet()) {
                    Player p = Bukkit.getPlayer(id);
                    if (p != null) a.tier.put(id, tierDi(p));
                }
            }
            // A copy of the keys, because the arrivals are queued and run later while progresso
            // may change.
            raduna(d, a, new ArrayList<>(a.progresso.keySet()));
        }
        // Blocks placed by players who stopped playing are restored right away, not at close.
        if (!a.messi.isEmpty()) sgomberaUsciti(a);

        // Le barre di chi non partecipa più o non è in linea si tolgono.
        if (!a.barre.isEmpty()) a.barre.entrySet().removeIf(e -> {
            // Bars are kept only for players still playing and online; the rest are hidden from
            // everyone and dropped.
            if (a.partecipa(e.getKey()) && Bukkit.getPlayer(e.getKey()) != null) return false;
            e.getValue().removeAll();
            return true;
        });
        // Targets, obstacles, help and refuge checks start only after preparation, while the purge
        // subsystem also steps during it.
        boolean libera = !a.inPreparazione();
        boolean conMeta = libera && (a.azione == Regole.Missione.RAGGIUNGI
            || a.tipo == Regole.Missione.PELLEGRINAGGIO || a.tipo == Regole.Missione.TRASPORTO);
        // Arrival checks apply to point missions and to the two chest missions.
        if (conMeta) vicinanza(d, a);
        if (a.tipo == Regole.Missione.EPURAZIONE) plugin.epurazioni.passo(d, a, ora);
        if (a.tipo == Regole.Missione.DIFESA && !a.inPreparazione()) plugin.difese.passo(d, a, ora);
        if (a.tipo == Regole.Missione.IDRA && !a.inPreparazione()) plugin.idre.passo(d, a, ora);
        // Each later call rechecks finita, since an earlier step may already have closed the
        // mission.
        if (libera && !a.finita && a.ostacoli) plugin.ostacoli.passo(d, a, ora);
        if (libera && !a.finita && a.tipo == Regole.Missione.SOSPESO) plugin.sospesi.passo(d, a, ora);
        if (libera && !a.finita && (a.tipo == Regole.Missione.CACCIA || a.tipo == Regole.Missione.CAMPIONE)) stana(d, a, ora);
        if (libera && !a.finita) aiuti(d, a, ora);
        // The deadline check comes last, so a success reached in this same step wins over expiry.
        if (!a.finita && a.scadenza <= ora) scade(d, a);
    }

    /** I fulmini sui perseguitati il cui turno è arrivato. */
    private void persecuzioni(long ora) {
        // Iterates a copy, because entries are removed or replaced inside the loop.
        for (UUID id : new ArrayList<>(persecuzioni.keySet())) {
            Persecuzione p = persecuzioni.get(id);
            if (p.prossimo() > ora) continue;
            Player pl = Bukkit.getPlayer(id);
            // Skipped players keep their entry with its time in the past, so the strike comes at
            // the first step after they are back.
            if (pl == null || pl.isDead() || plugin.fermo(pl) || plugin.esentato(id)) continue;

            fulmine(pl);
            Modello.Divinita cult = plugin.cultoDi(id);
            plugin.titolo(pl, false,
                Lang.t(pl, "mission.strike-title", "god", cult == null ? Lang.t(pl, "mission.the-god") : Dio.grande(cult)),
                Lang.t(pl, "mission.strike-subtitle"));
            // Example: restanti 3 gives 2 more strikes after this one, each after a random wait
            // between the configured minimum and maximum; reaching the death limit stops them
            // early.
            int restano = p.restanti() - 1;
            // Si smette finiti i fulmini o raggiunte le morti massime.
            if (restano <= 0 || morti.getOrDefault(id, 0) >= plugin.mortiMassime) {
                persecuzioni.remove(id);
            } else {
                persecuzioni.put(id, new Persecuzione(
                    ora + Regole.intervalloFulmine(plugin.fulminiMinimo, plugin.fulminiMassimo, random.nextDouble()),
                    restano));
            }
        }
    }

    // ---- scadenza ----

    private void scade(Modello.Divinita d, Attiva a) {
        // For hunts the hunt subsystem may take the expiry over; when it answers true nothing else
        // runs here.
        if (a.tipo == Regole.Missione.CACCIA && plugin.caccia.fuggitaAllaScadenza(d, a)) return;
        // Nell'arena vince chi ha più punti tra i partecipanti ancora in linea.
        if (a.tipo == Regole.Missione.ARENA) {
            // Only online participants still playing can win the arena. With no winner the mission
            // falls through to a normal close.
            Map<UUID, Integer> vivi = new HashMap<>();
            for (Map.Entry<UUID, Integer> e : a.progresso.entrySet()) {
                if (a.partecipa(e.getKey()) && Bukkit.getPlayer(e.getKey()) != null) vivi.put(e.getKey(), e.getValue());
            }
            UUID vincitore = Regole.vincitoreArena(vivi);
            // vince rewards and closes; returning avoids a second close.
            if (vincitore != null) { vince(d, a, Bukkit.getPlayer(vincitore)); return; }
        }
        if (a.tipo == Regole.Missione.CAMPIONE) {
            // The challenge subsystem decides the champion outcome and any close.
            plugin.sfide.campioneVince(d, a);
            return;
        }
        // Una difesa che ha resistito fino alla scadenza è vinta.
        if (a.tipo == Regole.Missione.DIFESA && plugin.difese.resiste(a)) {
            // Defense announced to the whole server, and only players in giocato are rewarded.
            plugin.aTutti(Lang.t(null, "defense.won", "god", d.nome));
            riesceChiHaGiocato(d, a);
            return;
        }
        // Any other expiry closes. furtivo is true when at least one player succeeded, which
        // spares the god the mood loss.
        chiudi(d, a, !a.riusciti.isEmpty());
    }

    // ---- utilità ----

    private List<Player> chiamabili(Modello.Divinita d) {
        // Callers that do not need the in-combat list pass null.
        return chiamabili(d, null);
    }

    /**
     * I membri in linea che il dio può chiamare a una missione: non in pausa, non esentati, senza
     * una missione a testa aperta. Chi è in combattimento va in {@code ingaggiati}, se data.
     */
    private List<Player> chiamabili(Modello.Divinita d, List<Player> ingaggiati) {
        // Only members who are online, not paused, not exempt, and without their own open mission
        // for this god can be called.
        List<Player> giocatori = new ArrayList<>();
        for (Modello.Membro m : d.membri.values()) {
            Player p = Bukkit.getPlayer(m.id);
            if (p == null) continue;
            if (plugin.inPausa(m.id)) continue;
            if (plugin.esentato(m.id)) continue;
            if (attive.containsKey(chiave(d, m.id))) {
                continue;
            }
            // Players in combat are not called but reported to the caller, which puts them in the
            // waiting list.
            if (plugin.inCombattimento(m.id)) {
                if (ingaggiati != null) {
                    ingaggiati.add(p);
                }
                continue;
            }
            giocatori.add(p);
        }
        return giocatori;
    }

    /** Apre le missioni a testa per i credenti in attesa di questo dio, quando è il loro momento. */
    private void apriSoli(Modello.Divinita d, long ora) {
        // Waiting entries hold the cult key, compared with this god's key.
        String culto = chiave(d);
        for (Map.Entry<UUID, Rimasto> e : new ArrayList<>(rimasti.entrySet())) {
            if (!e.getValue().culto().equals(culto)) continue;
            UUID id = e.getKey();
            // The entry is dropped for players who are offline, now follow another god, or are
            // exempt; they are not retried.
            if (Bukkit.getPlayer(id) == null || plugin.cultoDi(id) != d || plugin.esentato(id)) {
                rimasti.remove(id);
                continue;
            }
            String k = chiave(d, id);
            // Diagnostic logging, only when the probe switch is on.
            if (Sospesi.SONDA) {
                plugin.getLogger().info("sonda solo " + Bukkit.getPlayer(id).getName() + " fine "
                    + (plugin.fineCombattimento(id) - ora) + " lotta " + plugin.inCombattimento(id) + " mia "
                    + (mia(id) != null) + " prova " + (e.getValue().prova() - ora) + " pausa "
                    + plugin.inPausa(id));
            }
            // Waits until the try time has come and the god and player can take a mission; any
            // pending opening or chunk load for this key also skips the turn.
            if (ora < e.getValue().prova() || d.stato != Modello.Stato.ATTIVO
                || d.altare == null || plugin.crociate.inCrociata(d) || plugin.inPausa(id)
                || plugin.inCombattimento(id) || mia(id) != null || attive.containsKey(k)
                || attesaChunk.contains(k)) continue;
            // Il prossimo tentativo tra un minuto.
            rimasti.put(id, new Rimasto(culto, ora + 60_000L));
            // The try time was already moved a minute on before queueing, so repeated steps do not
            // queue more than one attempt per minute per player.
            plugin.budget.accoda("apri:" + k, () -> {
                // Checked again at run time, because the queue can delay the task while the player
                // fights, leaves or gets a mission.
                if (!plugin.isEnabled() || !Dio.ancoraVivo(plugin.dei, d) || attive.containsKey(k)
                    || d.stato != Modello.Stato.ATTIVO || d.altare == null
                    || Bukkit.getPlayer(id) == null || plugin.inCombattimento(id) || mia(id) != null) return;
                // The boolean only says whether the opening is waiting for chunks; it is used by
                // the probe log.
                boolean inAttesa = apri(d, System.currentTimeMillis(), null, semeNuovo(), true, id);
                if (Sospesi.SONDA) {
                    plugin.getLogger().info("sonda solo apri " + inAttesa + " aperta " + attive.containsKey(k)
                        + (attive.containsKey(k) ? " " + attive.get(k).tipo : ""));
                }
            });
        }
    }

    /**
     * I pesi del sorteggio per una missione a testa: esclusi le scene, la caccia e i tipi già
     * in corso per questo dio.
     */
    private Map<Regole.Missione, Integer> pesiSolo(Modello.Divinita d) {
        // EnumMap copy, so zeroing weights here never changes the configured map.
        Map<Regole.Missione, Integer> pesi = new EnumMap<>(Regole.Missione.class);
        pesi.putAll(plugin.missioniPesi);

        for (Regole.Missione t : Regole.Missione.values()) {
            // Scene types and hunts cannot be drawn for one player.
            if (Regole.scena(t) || t == Regole.Missione.CACCIA) pesi.put(t, 0);
        }

        Attiva c = attive.get(chiave(d));
        // A type already running for this god, shared or per-player, gets weight 0, so the same
        // type is not open twice.
        if (c != null) pesi.put(c.tipo, 0);
        for (Attiva a : soli(d)) pesi.put(a.tipo, 0);
        return pesi;
    }

    // ---- inizio ----
    // Chunk mancanti trovati durante la preparazione: apri li fa caricare e riprova.
    final List<long[]> chunkMancanti = new ArrayList<>();
    // Chiavi con un caricamento di chunk in corso: una sola apertura per volta.
    private final Set<String> attesaChunk = new HashSet<>();

    /**
     * Shared opening with a new seed and chunk loading allowed.
     */
    private boolean apri(Modello.Divinita d, long ora, Regole.Missione tipo) {
        return apri(d, ora, tipo, semeNuovo(), true);
    }

    /**
     * Seed for one opening; keep it to repeat the same draws with rimettiSeme.
     */
    long semeNuovo() {
        return random.nextLong();
    }

    /**
     * Resets the shared generator, which also changes every later draw in this class.
     */
    void rimettiSeme(long seme) {
        random.setSeed(seme);
    }

    private boolean apri(Modello.Divinita d, long ora, Regole.Missione tipo, long seme, boolean conAwait) {
        return apri(d, ora, tipo, seme, conAwait, null);
    }

    // Chiavi la cui apertura è attesa da un op: se fallisce più tardi lo si segnala.
    private final Set<String> attesaOp = new HashSet<>();

    /**
     * Apre (o ritenta) una missione per il dio, o per il solo giocatore indicato. Ritorna true se
     * l'apertura resta in attesa di chunk o di una ricerca in corso.
     *
     * @param ultimaMissione ora di riferimento dell'apertura.
     * @param tipo forza il tipo (null = assegnazione normale).
     * @param seme seme della lotteria, applicato con {@link #rimettiSeme}.
     * @param conAwait se true può chiedere il caricamento dei chunk mancanti e riprovare dopo.
     * @param solo assegnazione mirata: la missione va al solo giocatore.
     */
    private boolean apri(Modello.Divinita d, long ultimaMissione, Regole.Missione tipo, long seme, boolean conAwait, UUID solo) {
        // Cleared on every attempt, so it holds only what this attempt's point searches could not
        // reach.
        chunkMancanti.clear();
        final String chiave = chiave(d, solo);
        // The retry path passes conAwait false, and riprovaApri also removed the key just before,
        // so a retry is never blocked here.
        if (conAwait && attesaChunk.contains(chiave)) return true;     // apertura già in attesa dei chunk
        // From here every random draw follows from the seed, including the point candidates.
        rimettiSeme(seme);
        final List<Player> online = new ArrayList<>();
        final Player ricevente = solo == null ? null : Bukkit.getPlayer(solo);
        // A per-player opening needs only that player online; a shared one calls everyone who can
        // be called.
        final List<Player> riceventi = solo == null ? chiamabili(d, online) : (ricevente == null ? List.of() : List.of(ricevente));
        if (riceventi.isEmpty()) {
            // Shared: the interval restarts though nothing opened, so the god does not try again
            // on every step. In-combat members join the waiting list with try time 0 and are told
            // once.
            if (solo == null) {
                d.ultimaMissione = ultimaMissione;
                plugin.segna(d);
                // Chi è rimasto fuori viene avvisato una volta sola.
                for (Player p : online) {
                    if (rimasti.containsKey(p.getUniqueId())) continue;
                    rimasti.put(p.getUniqueId(), new Rimasto(chiave(d), 0L));
                    plugin.msgT(p, "mission.combat-wait", "time", Regole.durata(plugin.combattimentoAttesaMillis));
                }
            }
            // Nothing is waiting for chunks in this case.
            return false;
        }

        final Attiva missione = new Attiva();
        missione.dio = d.nome;
        missione.chiave = chiave;
        missione.solo = solo;
        // Obligation applies only to normal draws, or to a forced classic type.
        final boolean classica = tipo == null || tipo == Regole.Missione.PORTA || tipo == Regole.Missione.CUOCI
                || tipo == Regole.Missione.UCCIDI;
        for (Player p : riceventi) {
            final Modello.Membro membro = d.membro(p.getUniqueId());
            // Regole.obbligatoria decides from skipped count and the refusal limit; obliged
            // players cannot refuse.
            if (classica && membro != null && Regole.obbligatoria(membro.saltate, plugin.rinunceMassime))
                missione.obbligati.add(p.getUniqueId());
        }
        // Missione facile: qualcuno è obbligato e il tipo non è forzato.
        missione.facile = !missione.obbligati.isEmpty() && tipo == null;
        // Easy missions draw from the three classic types. Otherwise the weights pass through the
        // scene cap (shared) or the per-player exclusions, then the world filter, and the draw
        // also gets the number of recipients.
        missione.tipo = tipo != null ? tipo : missione.facile ? Regole.tipoMissione(pesiFacili(), random.nextDouble())
                : Regole.tipoMissione(pesiDelMondo(d, solo != null ? pesiSolo(d) : pesiConScene()), random.nextDouble(), riceventi.size());
        // A draw with no valid type leaves the interval unchanged.
        if (missione.tipo == null) return false;                    // lotteria senza tipi validi

        missione.inizio = ultimaMissione;
        // The same tag is used for the gifts of a transport; preparaTrasporto sets it again to the
        // same value.
        missione.marca = d.nome + ":" + ultimaMissione;
        // Duration is uniform between the configured minimum and maximum. Example: 10 and 20
        // minutes with a draw of 0.25 give 12.5 minutes. If the maximum is below the minimum the
        // extra part is 0. Some types replace it in prepara.
        missione.scadenza = ultimaMissione + plugin.missioniDurataMinima
                + (long) (random.nextDouble() * Math.max(0L, plugin.missioniDurataMassima - plugin.missioniDurataMinima));
        // Each recipient starts at 0 with the armor tier they carry now.
        for (Player p : riceventi) {
            missione.progresso.put(p.getUniqueId(), 0);
            missione.tier.put(p.getUniqueId(), tierDi(p));
        }
        // prepara may fail for lack of loaded chunks, a place or a target.
        if (!prepara(d, missione, riceventi)) {
            // Chunk mancanti: li si carica e si riprova dopo.
            if (conAwait && !chunkMancanti.isEmpty()) {
                // The chunk list is copied, because it is cleared by the next attempt.
                chiediChunk(d, tipo, seme, new ArrayList<>(chunkMancanti), solo);
                return true;
            }
            // A purge whose search is still running waits for it, then retries through the queue
            // with the same seed.
            if (conAwait && missione.tipo == Regole.Missione.EPURAZIONE && plugin.epurazioni.cercando(d)) { // ricerca in corso: si riprova quando finisce
                attesaChunk.add(chiave);
                plugin.epurazioni.quandoFinita(d, () -> Bukkit.getScheduler().runTask(plugin, () -> plugin.budget.accoda("missione:" + chiave,
                    () -> riprovaApri(d, chiave, tipo, seme, null, List.of(), null, solo))));
                return true;
            }
            // Sets the last mission to one minute past due, so the next shared attempt comes in
            // about a minute instead of after a whole interval.
            if (solo == null) d.ultimaMissione = ultimaMissione - intervallo(d) + 60000L;
            // Failed opening, with nothing pending.
            return false;
        }
        // The interval counts from this opening, not from a later announcement.
        if (solo == null) d.ultimaMissione = ultimaMissione;                // si conta dall'apertura, non dall'avviso

        // A preparation phase needs gathering on, a preparation longer than the gathering, and the
        // type listed.
        if (Regole.conRaduno(missione.tipo) && plugin.radunoMillis > 0 && plugin.preparaMillis > plugin.radunoMillis
                && plugin.preparaTipi.contains(missione.tipo)) {
            missione.prepara = true;
            // Shifts all times by the difference. Example: preparation 120 s and gathering 30 s
            // move the start 90 s later, so the gathering comes 120 s after opening.
            slitta(missione, plugin.preparaMillis - plugin.radunoMillis);
        }
        // Computed after the shift, so the refusal window follows the real start.
        missione.fineRinuncia = Regole.fineRinuncia(missione.inizio, missione.scadenza, plugin.rinunciaMillis);
        // First reminder lightning for obliged players three minutes after start.
        missione.prossimoFulmine = missione.inizio + 180_000L;
        // Registering comes before any announcement or scheduled task, so every path can find the
        // mission under its key.
        attive.put(chiave, missione);
        contaTrasporti();
        // Chi e' riuscito a unirsi non e' piu' un rimandato.
        for (Player p : riceventi) {
            // Joined players leave the waiting list, and any obligation is cleared because they
            // now have a mission.
            rimasti.remove(p.getUniqueId());
            final Modello.Membro membro = d.membro(p.getUniqueId());
            if (membro != null && membro.obbligoDa > 0) { membro.obbligoDa = 0; plugin.segna(d); }
        }
        // Chi è rimasto fuori entra più tardi.
        for (Player p : online) {
            // Called members in combat wait with try time 0 and get the delay message.
            rimasti.put(p.getUniqueId(), new Rimasto(chiave(d), 0L));
            plugin.msgT(p, "mission.combat-wait", "time", Regole.durata(plugin.combattimentoAttesaMillis));
        }
        if (ricevente != null) plugin.msgT(ricevente, "mission.solo", "god", d.nome);

        // For SOSPESO the target choice must come before the announcement, which reads the
        // per-player target, and the start setup after it.
        if (missione.tipo == Regole.Missione.SOSPESO) plugin.sospesi.scelta(d, missione, riceventi);
        // Both branches give the time to play: for prepared missions inizio has moved, so the
        // preparation is left out.
        annuncia(d, missione, riceventi, missione.scadenza - (missione.prepara ? missione.inizio : ultimaMissione));
        if (missione.tipo == Regole.Missione.SOSPESO) partenzaSospeso(missione, riceventi);
        // Libro subito a chi è già al raduno, o a tutti se non c'è raduno.
        if (missione.tipo == Regole.Missione.SOSPESO) for (Player p : riceventi)
            if (missione.qui.contains(p.getUniqueId()) || !(plugin.radunoMillis > 0))
                plugin.sospesi.libroFra(missione, p);
        // Gear is handed out after the announcement, using the final type and target.
        equipaggia(missione, riceventi);
        // Obstacles are a percentage roll: ostacoliProbabilita 25 hits when nextInt(100) is 0 to
        // 24.
        missione.ostacoli = Regole.ostacolata(missione.tipo) && random.nextInt(100) < plugin.ostacoliProbabilita;
        // Caccia e campione: suggerimento sul teletrasporto a tutti tranne il campione.
        if (missione.tipo == Regole.Missione.CACCIA || missione.tipo == Regole.Missione.CAMPIONE) for (Player p : riceventi)
            if (!p.getUniqueId().equals(missione.campione)) plugin.msgT(p, "hunt.tpa-hint", "player", missione.cosa,
                "seconds", plugin.cacciaTpaAttesaMillis / 1000L, "time", Regole.durata(plugin.cacciaTpaDopoMillis));
        // Tipi con raduno: avviso di preparazione, punto di partenza o invito al raduno.
        if (Regole.conRaduno(missione.tipo) && plugin.radunoMillis > 0) for (Player p : riceventi) {
            // Prepared missions get the ready button now; the gathering itself comes later.
            if (missione.prepara) {
                avvisoPreparazione(d, missione, p);
                continue;
            }
            // Already at the gathering: only SOSPESO players with their own target get its
            // coordinates.
            if (missione.qui.contains(p.getUniqueId())) {                // già al raduno
                if (missione.mete.containsKey(p.getUniqueId())) plugin.msgT(p, "airborne.start-here", "point", missione.cosaDi(p.getUniqueId()));
                continue;
            }
            // Players already in the god's area need no gathering warning.
            if (plugin.protezione.areaDi(p.getLocation()) != d) plugin.msgT(p, "mission.gather-soon", "seconds", plugin.radunoMillis / 1000L, "god", d.nome);
        }
        // Mappe al tick successivo, a chi non è già al raduno.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The task runs one tick later and may find the mission already closed.
            if (missione.finita) return;                 // missione già chiusa
            // Maps go only to players not already at the gathering; a list is built only when
            // someone is there.
            plugin.mappe.dai(d, missione, missione.qui.isEmpty() ? riceventi
                : riceventi.stream().filter(p -> !missione.qui.contains(p.getUniqueId())).toList());
        });
        // Books and deliveries come two ticks later and are skipped if the mission closed
        // meanwhile.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (missione.finita) return;     // missione già chiusa
            if (missione.tipo == Regole.Missione.COSTRUZIONE) plugin.costruzioni.libri(d, missione, riceventi);
            if (missione.tipo == Regole.Missione.EPURAZIONE) plugin.epurazioni.consegna(d, missione, riceventi);
            if (missione.tipo == Regole.Missione.IDRA) plugin.idre.consegna(d, missione, riceventi);
        }, 2L);
        plugin.segna(d);
        // Opened: nothing is pending.
        return false;
    }

    /** Carica i chunk mancanti e riprova l'apertura quando sono pronti. */
    private void chiediChunk(Modello.Divinita d, Regole.Missione tipo, long seme, List<long[]> chunkMancanti, UUID solo) {
        // Without the altar's world nothing can load; the opening just fails, with no retry.
        final World mondo = d.altare == null ? null : Bukkit.getWorld(d.altare.mondo);
        if (mondo == null) return;
        final String chiave = chiave(d, solo);
        // Marks the key as waiting, so neither the step nor an op opens it again until riprovaApri
        // clears it.
        attesaChunk.add(chiave);
        final CompletableFuture<?>[] arrivi = new CompletableFuture<?>[chunkMancanti.size()];
        final List<long[]> attesi = new ArrayList<>();
        for (int i = 0; i < chunkMancanti.size(); i++) {
            final long[] cx = chunkMancanti.get(i);
            // Each chunk is loaded, generated if missing; taking it with pronti.prendi and listing
            // it lets riprovaApri hand each one back with pronti.lascia after the retry.
            arrivi[i] = mondo.getChunkAtAsync((int) cx[0], (int) cx[1], true).thenAccept(chunk -> {
                if (!plugin.isEnabled()) return;      // plugin spento
                plugin.pronti.prendi(mondo, (int) cx[0], (int) cx[1]);
                attesi.add(cx);        // da rilasciare dopo il nuovo tentativo
            });
        }
        // allOf also completes when a load fails; the error goes to the retry, which logs it and
        // moves the interval.
        CompletableFuture.allOf(arrivi).whenComplete((v, eccezione) -> {     // si torna al thread principale
            if (!plugin.isEnabled()) return;      // plugin spento
            // Back on the main thread through the scheduler, then through the queue, as every
            // opening is.
            Bukkit.getScheduler().runTask(plugin, () -> plugin.budget.accoda("missione:" + chiave, () -> riprovaApri(d, chiave, tipo, seme, mondo, attesi, eccezione, solo)));
        });
    }

    void riprovaApri(Modello.Divinita d, String chiave, Regole.Missione tipo, long seme, World mondo, List<long[]> libera, Throwable fallito) {
        // Shared retry, with no player.
        riprovaApri(d, chiave, tipo, seme, mondo, libera, fallito, null);
    }

    /**
     * Nuovo tentativo di apertura dopo il caricamento dei chunk: si rinuncia se il dio non è più attivo
     * o ha già una missione. I chunk caricati vengono rilasciati in ogni caso.
     */
    private void riprovaApri(Modello.Divinita d, String chiave, Regole.Missione tipo, long seme, World mondo, List<long[]> libera, Throwable fallito, UUID solo) {
        // Removed first, so the apri below is not blocked, and later steps can try again if this
        // retry fails.
        attesaChunk.remove(chiave);
        final long ora = System.currentTimeMillis();
        try {
            // Failed load: the shared mission is tried again in about a minute.
            if (fallito != null) {
                plugin.getLogger().warning(Lang.t(null, "mission.log-chunks", "god", d.nome, "error", fallito));
                if (solo == null) d.ultimaMissione = ora - intervallo(d) + 60_000L;
                return;
            }
            // Anything may have changed while loading; the attempt is dropped without a message
            // except to a waiting op.
            if (!Dio.ancoraVivo(plugin.dei, d) || d.altare == null || d.stato != Modello.Stato.ATTIVO || attive.get(chiave) != null)
                return;                // dio scomparso, fermato o già in missione
            if (!plugin.isEnabled()) return;      // plugin spento
            // conAwait false means no new chunk request: if the same seed now misses again, the
            // opening simply fails.
            apri(d, ora, tipo, seme, false, solo);      // senza nuove richieste di chunk
        } finally {
            // Apertura attesa da un op e non riuscita: si avvisano console e op.
            if (attesaOp.remove(chiave) && attive.get(chiave) == null) { plugin.erroreT(Bukkit.getConsoleSender(), "main.mission-failed-late", "god", d.nome); for (Player p : Bukkit.getOnlinePlayers()) if (plugin.op(p)) plugin.erroreT(p, "main.mission-failed-late", "god", d.nome); }
            // Every chunk taken in chiediChunk is handed back, whatever the outcome.
            for (long[] caricato : libera) plugin.pronti.lascia(mondo, (int) caricato[0], (int) caricato[1]);
        }
    }

    /** Pesi delle missioni facili: le tre classiche, col peso di config (minimo 1). */
    private Map<Regole.Missione, Integer> pesiFacili() {
        final Map<Regole.Missione, Integer> pesi = new EnumMap<>(Regole.Missione.class);
        // Every easy type keeps a weight of at least 1. Example: PORTA set to 0 in configuration
        // still gets weight 1 here.
        for (Regole.Missione t : List.of(Regole.Missione.PORTA, Regole.Missione.CUOCI, Regole.Missione.UCCIDI))
            pesi.put(t, Math.max(1, plugin.missioniPesi.getOrDefault(t, 1)));
        return pesi;
    }

    /**
     * Pesi in questo momento: i configurati, con le scene a zero oltre il tetto di contemporanee.
     * Con il tetto a 0 o meno restano i configurati.
     */
    private Map<Regole.Missione, Integer> pesiConScene() {
        // The configured map is returned as is when nothing needs zeroing; callers only read it.
        if (plugin.scenaMassimo <= 0) return plugin.missioniPesi;
        int scene = 0;
        // Counts open, unfinished scene missions of every god.
        for (Attiva missione : attive.values())
            if (!missione.finita && Regole.scena(missione.tipo)) scene++;
        // Example: cap 2 with one scene running keeps the configured weights; with two, every
        // scene type drops to 0.
        if (scene < plugin.scenaMassimo) return plugin.missioniPesi;
        final Map<Regole.Missione, Integer> ridotti = new EnumMap<>(plugin.missioniPesi);
        for (Regole.Missione tipo : Regole.Missione.values())
            if (Regole.scena(tipo)) ridotti.put(tipo, 0);
        return ridotti;
    }

    /**
     * Nel Nether e nell'End azzera i pesi dei tipi non ammessi in quel mondo.
     */
    private Map<Regole.Missione, Integer> pesiDelMondo(Modello.Divinita d, Map<Regole.Missione, Integer> copia) {
        // Only Nether and End worlds filter; an unknown world or the overworld keeps the weights
        // given.
        final World mondo = d.altare == null ? null : Bukkit.getWorld(d.altare.mondo);
        if (mondo == null || mondo.getEnvironment() == World.Environment.NORMAL) return copia;
        // The configured lists for the current dimension, empty for any other.
        Set<Regole.Missione> esclusi = mondo.getEnvironment() == World.Environment.NETHER ? plugin.missioniNether
            : mondo.getEnvironment() == World.Environment.THE_END ? plugin.missioniEnd : Set.of();
        final Map<Regole.Missione, Integer> filtrati = new EnumMap<>(copia);
        for (Regole.Missione tipo : Regole.Missione.values())
            if (!Regole.nelMondo(tipo, false, esclusi)) filtrati.put(tipo, 0);
        return filtrati;
    }

    /**
     * Legge i tipi scritti a mano (nome dell'enum o nome inglese); quelli non riconosciuti vanno a
     * {@code errore}.
     */
    static Set<Regole.Missione> tipi(List<String> valori, Consumer<String> errore) {
        // Each value is trimmed and lowercased, then matched against each type's lowercase name or
        // its English form; if several match, the last type in enum order wins.
        final Set<Regole.Missione> corretti = EnumSet.noneOf(Regole.Missione.class);
        for (String valore : valori) {
            final String cercato = valore == null ? "" : valore.trim().toLowerCase(Locale.ROOT);
            Regole.Missione trovato = null;
            for (Regole.Missione tipo : Regole.Missione.values()) {
                final String forma = tipo.name().toLowerCase(Locale.ROOT);
                if (cercato.equals(forma) || cercato.equals(Parole.inglese(forma))) trovato = tipo;
            }
            // Unknown values, null included (compared as ""), are reported to the caller and
            // skipped.
            if (trovato == null) { errore.accept(valore); continue; }
            corretti.add(trovato);
        }
        return corretti;
    }

    /** Prodotti vietati dai comandamenti del dio (mob sacri e cibo proibito). */
    private Set<String> vietati(Modello.Divinita d) {
        // Products of the peaceful sacred mob are always banned; those of the hostile one only
        // when that rule is on.
        final Set<String> divieti = new HashSet<>(Regole.prodottiSacri(d.comandamenti.get("mob-sacro-pacifico")));
        if (plugin.mobOstileSacro)
            divieti.addAll(Regole.prodottiSacri(d.comandamenti.get("mob-sacro-ostile")));
        final String cibo = d.comandamenti.get("cibo-proibito");
        if (cibo != null) divieti.add(cibo);
        return divieti;
    }

    /** Sceglie obiettivo, quantità e scadenza della missione; false se non si può preparare. */
    private boolean prepara(Modello.Divinita divinita, Attiva missione, List<Player> riceventi) {
        // Base amount for the number of recipients; each branch scales or replaces it.
        int quanti = Regole.quantitaMissione(riceventi.size(), plugin.missioniQuantitaMinima,
            plugin.missioniQuantitaMassima, random.nextDouble());
        if (missione.tipo == Regole.Missione.COOPERATIVA) {
            final Regole.Missione[] sotto = {Regole.Missione.PORTA, Regole.Missione.CUOCI, Regole.Missione.UCCIDI};
            missione.sottotipo = sotto[random.nextInt(sotto.length)];
            // Cooperative missions multiply it, because the total is shared.
            quanti *= plugin.cooperativaMoltiplicatore;
        }
        // The type stays as drawn for announcement and counters; the action drives the mechanics.
        missione.azione = Regole.azione(missione.tipo, missione.sottotipo);    // tipo vero per annuncio/contatori; azione per il meccanismo

        switch (missione.tipo) {
            case PELLEGRINAGGIO -> {
                // Pilgrimage point in the configured ring, preferring listed biomes, on a free
                // block.
                final Location dove = puntoVicino(divinita, plugin.pellegrinaggioMinimo, plugin.pellegrinaggioMassimo, plugin.pellegrinaggioBiomi, true);
                if (dove == null) return false;
                missione.punto = dove;
                missione.quanti = 1;
                if (!libero(dove)) return false;
                posaCassa(dove);
                // Only X and Z are shown, so players must search for the height.
                missione.cosa = dove.getBlockX() + " " + dove.getBlockZ();   // solo X/Z
                // The pilgrimage replaces the drawn duration with its own configured length from
                // the start.
                missione.scadenza = missione.inizio + plugin.pellegrinaggioMinuti;
                return true;
            }
            case COSTRUZIONE -> {
                // Each of these types prepares itself and answers whether it could.
                return plugin.costruzioni.prepara(divinita, missione);
            }
            case EPURAZIONE -> {
                return plugin.epurazioni.prepara(divinita, missione, riceventi);
            }
            case DIFESA -> { return plugin.difese.prepara(divinita, missione); }
            case IDRA -> { return plugin.idre.prepara(divinita, missione, riceventi); }
            case CACCIA -> { return plugin.caccia.prepara(divinita, missione, riceventi); }
            case ARENA -> {
                // Arena: kills needed, meeting at the altar centre (block centre via +0.5), and
                // the longest duration.
                missione.quanti = plugin.arenaUccisioni;
                final World mondo = Bukkit.getWorld(divinita.altare.mondo);
                if (mondo != null)
                    missione.punto = new Location(mondo, divinita.altare.cx + 0.5, divinita.altare.cy, divinita.altare.cz + 0.5);
                missione.scadenza = missione.inizio + plugin.missioniDurataMassima;
                return true;
            }
            case CAMPIONE -> {
                return plugin.sfide.preparaCampione(divinita, missione, riceventi);
            }
            case TRASPORTO -> {
                return preparaTrasporto(divinita, missione, riceventi);
            }
            case SACRIFICIO -> {
                // Each list entry is {method, mob}; banned mobs and entries
                // Regole.sacrificioPossibile rejects in an ultra-warm world are dropped.
                final Set<String> divieti = vietati(divinita);
                final List<String[]> candidati = new ArrayList<>();
                final World mondo = Bukkit.getWorld(divinita.altare.mondo);
                final boolean caldo = mondo != null && mondo.isUltraWarm();
                final List<String[]> lista = mondo != null && mondo.getEnvironment() == World.Environment.NETHER
                    && !plugin.sacrificiNether.isEmpty() ? plugin.sacrificiNether : plugin.sacrificiMob;
                // The Nether list is used only in the Nether and only when configured; otherwise
                // the general one.
                for (String[] d : lista)
                    if (!divieti.contains(d[1]) && Regole.sacrificioPossibile(d[0], caldo)) candidati.add(d);
                if (candidati.isEmpty()) return false;
                final String[] d = candidati.get(random.nextInt(candidati.size()));
                missione.cosa = d[0] + ":" + d[1];
                // Sacrifices need few kills: an eighth of the base, clamped to 1..3. Example: base
                // 20 gives 2, base 40 gives 3.
                missione.quanti = Math.max(1, Math.min(3, quanti / 8));
                return true;
            }
            case SOSPESO -> {
                // SOSPESO target on a free block; the subsystem may raise it before it becomes the
                // point.
                final Location meta = puntoVicino(divinita, plugin.sospesoMinimo, plugin.sospesoMassimo, Set.of(), true);
                if (meta == null) return false;
                final Location traguardo = plugin.sospesi.alzaMeta(missione, meta);
                missione.punto = traguardo;
                missione.quanti = 1;
                missione.cosa = traguardo.getBlockX() + " " + traguardo.getBlockY() + " " + traguardo.getBlockZ();
                // Starting distance only for players in the target's world; the others get theirs
                // later, in vicinanza.
                for (Player p : riceventi)       // distanza di partenza, solo nello stesso mondo
                    if (p.getWorld().equals(traguardo.getWorld()))
                        missione.partenza.put(p.getUniqueId(), p.getLocation().distance(traguardo));
                missione.scadenza = missione.inizio + plugin.sospesi.durataMillis;
                // Called after the point is set, so the subsystem works around the final target.
                plugin.sospesi.rovine(divinita, missione);
                return true;
            }
            default -> {
                // Every other type works by its action (COOPERATIVA through its sub-type).
                final Set<String> divieti = vietati(divinita);
                switch (missione.azione) {
                    case PORTA -> {
                        // null means nothing could be asked, which fails the opening.
                        final String[] sorteggio = sceltaPorta(missione, riceventi, quanti, divieti);
                        if (sorteggio == null) return false;
                        missione.cosa = sorteggio[0];
                        missione.quanti = Integer.parseInt(sorteggio[1]);
                    }
                    case CUOCI -> {
                        final List<String> carniCotte = new ArrayList<>();
                        for (String cotto : List.of("COOKED_BEEF", "COOKED_PORKCHOP", "COOKED_CHICKEN", "COOKED_MUTTON", "COOKED_RABBIT"))
                            if (!divieti.contains(cotto)) carniCotte.add(cotto);
                        final List<String> extra = new ArrayList<>();
                        for (String oggetto : plugin.missioniCotture)
                            if (!divieti.contains(oggetto)) extra.add(oggetto);
                        // Le facili restano sulle carni cotte; le altre a volte pescano dalle cotture di config.
                        String daCuocere = !missione.facile && !random.nextBoolean() || carniCotte.isEmpty() ? a_caso(extra) : a_caso(carniCotte);
                        // Easy missions, or a coin toss, keep cooked meats; the others use the
                        // configured list, falling back to meats when it is empty. When both lists
                        // are empty the opening fails.
                        if (daCuocere == null) daCuocere = a_caso(carniCotte);
                        if (daCuocere == null) return false;
                        missione.cosa = daCuocere;
                        // Smelting targets need half the base; example 9 gives 4.
                        missione.quanti = Math.max(1, quanti / 2);
                    }
                    case UCCIDI -> {
                        final List<String> bestie = new ArrayList<>();
                        for (String bestia : plugin.animali) if (!divieti.contains(bestia)) bestie.add(bestia);
                        final List<String> varie = new ArrayList<>();
                        for (String bestia : plugin.missioniMob) if (!divieti.contains(bestia)) varie.add(bestia);
                        // Le facili restano sugli animali; le altre a volte pescano dai mob di config.
                        String bestia = !missione.facile && !random.nextBoolean() || bestie.isEmpty() ? a_caso(varie) : a_caso(bestie);
                        // Same choice as for smelting: animals first, configured mobs otherwise,
                        // and failure only when both lists are empty.
                        if (bestia == null) bestia = a_caso(bestie);
                        if (bestia == null) return false;
                        missione.cosa = bestia;
                        missione.quanti = Math.max(1, quanti / 2);
                    }
                    case RAGGIUNGI -> {
                        // Point in the ring between a third of the mission distance and the full
                        // distance.
                        final Location dove = puntoVicino(divinita, plugin.missioniDistanza / 3, plugin.missioniDistanza);
                        if (dove == null) return false;
                        missione.punto = dove;
                        missione.quanti = 1;
                        missione.cosa = dove.getBlockX() + " " + dove.getBlockY() + " " + dove.getBlockZ();
                        for (Player p : riceventi)   // distanza di partenza, solo nello stesso mondo
                            if (p.getWorld().equals(dove.getWorld()))
                                missione.partenza.put(p.getUniqueId(), p.getLocation().distance(dove));
                        // Reaching a point uses the location duration instead of the drawn one.
                        missione.scadenza = missione.inizio + plugin.luogoMillis;
                    }
                    // Any other action cannot be prepared here.
                    default -> { return false; }
                }
            }
        }

        // Easy missions halve the amount, down to at least 1. Example: 7 becomes 3.
        if (missione.facile) missione.quanti = Math.max(1, missione.quanti / 2);   // missione facile: metà quantità
        return true;
    }

    /**
     * Sceglie il bersaglio d'una porta: a volte un animale, se no un bene consumato dai
     * fedeli, e in ripiego un oggetto della lista delle missioni. In cooperativa la
     * quantita' dell'animale scala con i fedeli. {@code escluso} tiene fuori gli id da non
     * chiedere. Da' {id, quanti}, o {@code null} se non c'e' nulla di chiedibile.
     */
    private String[] sceltaPorta(Attiva a, List<Player> ps, int qTot, Set<String> escluso) {
        Map<String, Integer> aggregato = new HashMap<>();
        // Sums what the recipients consumed, item by item, from the usage counts.
        for (Player p : ps)
            for (Map.Entry<String, Integer> e : plugin.metrica.di(p.getUniqueId()).entrySet())
                aggregato.merge(e.getKey(), e.getValue(), Integer::sum);
        boolean coop = a.tipo == Regole.Missione.COOPERATIVA;
        // Cooperative missions share the amount, so consumption is compared with one player;
        // otherwise with everyone. Example: three players need 6 of an item.
        int fanno = coop ? 1 : Math.max(1, ps.size());
        /* a volte un animale: senza requisito, o se i fedeli hanno a che fare con lui o col requisito */
        if (random.nextBoolean()) {
            // Half the time an animal product is tried: {item, base amount, required item}. An
            // entry with a requirement counts only if its item or the requirement was consumed.
            List<String[]> buoni = new ArrayList<>();
            for (String[] o : plugin.oggettiAnimali) {
                if (escluso.contains(o[0])) continue;
                if (!o[2].isEmpty() && aggregato.getOrDefault(o[2], 0) <= 0
                        && aggregato.getOrDefault(o[0], 0) <= 0) continue;
                buoni.add(o);
            }
            if (!buoni.isEmpty()) {
                String[] o = buoni.get(random.nextInt(buoni.size()));
                int base = Integer.parseInt(o[1]);
                int q = coop ? Math.max(1, ps.size()) : 1;
                // Cooperative amount is base times players, clamped between 1 and qTot. Example:
                // base 2, 4 players, qTot 6 gives 6.
                return new String[]{o[0], String.valueOf(Math.max(1, Math.min(qTot, base * q)))};
            }
        }
        /* un bene consumato dai fedeli: la meta' di quanto ne ha consumato ciascuno */
        List<String> beni = new ArrayList<>();
        // An item qualifies with at least two per player consumed, not excluded, not in the metric
        // exclusions, with a positive base value, and a real, non-air item.
        for (Map.Entry<String, Integer> e : aggregato.entrySet()) {
            if (e.getValue() < 2 * fanno || escluso.contains(e.getKey())
                    || plugin.metricaEsclusi.contains(e.getKey())
                    || Regole.valoreBase(e.getKey(), plugin.offerteValori) <= 0) continue;
            Material m = Material.matchMaterial(e.getKey());
            if (m == null || !m.isItem() || m.isAir()) continue;
            beni.add(e.getKey());
        }
        if (!beni.isEmpty()) {
            String id = beni.get(random.nextInt(beni.size()));
            // Half of each player's consumption, clamped to 1..qTot. Example: 3 players consumed
            // 40, so 40 / 6 = 6.
            int q = Math.max(1, Math.min(qTot, aggregato.get(id) / (2 * fanno)));
            return new String[]{id, String.valueOf(q)};
        }
        /* ripiego: un oggetto dalla lista delle missioni */
        List<String> ripieghi = new ArrayList<>();
        // Last resort: a configured item, for half the base, at least 1.
        for (String id : plugin.missioniOggetti) if (!escluso.contains(id)) ripieghi.add(id);
        String id = a_caso(ripieghi);
        return id == null ? null : new String[]{id, String.valueOf(Math.max(1, qTot / 2))};
    }

    private String a_caso(List<String> lista) {
        // An empty list gives null; callers treat that as nothing to choose.
        if (lista.isEmpty()) return null;
        return lista.get(random.nextInt(lista.size()));
    }

    /** Un punto nell'anello attorno all'altare, senza biomi cercati. */
    private Location puntoVicino(Modello.Divinita d, int minimo, int massimo) {
        // No biome preference and no free-block check.
        return puntoVicino(d, minimo, massimo, Set.of());
    }

    Location puntoVicino(Modello.Divinita d, int minimo, int massimo, Set<String> biomi) {
        // Keeps occupied blocks as valid points.
        return puntoVicino(d, minimo, massimo, biomi, false);
    }

    /**
     * Un punto sul suolo nell'anello tra minimo e massimo attorno all'altare del Dio, fuori
     * dalle aree d'altri dei, dalle case delle fazioni e dai luoghi protetti. Se qualche chunk
     * da provare non e' caricato lo mette in {@link #chunkMancanti} e da' null. Con dei biomi,
     * prova prima le colonne in quei biomi; con {@code soloLibero} scarta i blocchi non
     * sostituibili o liquidi.
     */
    Location puntoVicino(Modello.Divinita d, int minimo, int massimo, Set<String> biomi, boolean soloLibero) {
        if (d.altare == null) return null;
        World mondo = Bukkit.getWorld(d.altare.mondo);
        if (mondo == null) return null;
        // Columns are drawn up front, so a retry with the same seed draws the same ones.
        List<int[]> colonne = colonne(d.altare.cx, d.altare.cz, minimo, massimo, quante(biomi),
                random::nextDouble);
        // If any chunk a column needs is unloaded, nothing is tried: the chunks are reported and
        // the call gives null, so chiediChunk can load them and the retry finds them ready.
        List<long[]> fuori = chunkDaCaricare(colonne, (cx, cz) -> mondo.isChunkLoaded(cx, cz));
        if (!fuori.isEmpty()) { chunkMancanti.addAll(fuori); return null; }
        // Biome lookups on the altar's height level move matching columns to the front.
        if (!biomi.isEmpty()) ordinaPerBioma(colonne,
                p -> biomi.contains(mondo.getComputedBiome(p[0], d.altare.cy, p[1])
                        .getKey().getKey()));
        // Only the first five columns are tried, even when twelve were drawn.
        return primaBuona(colonne, p -> {
            // Dio.suolo gives the ground spot of the column, or null when there is none.
            Location l = Dio.suolo(mondo, p[0], p[1], d.altare.cy);
            if (l == null) return null;
            // A point inside another god's area is refused; the own god's area is allowed.
            if (plugin.protezione.areaDi(l) != null
                    && plugin.protezione.areaDi(l) != d) return null;
            if (plugin.fazioni.casaDi(l) != null) return null;
            // With soloLibero the chest block itself must be replaceable and not liquid.
            if (soloLibero && (!l.getBlock().isReplaceable() || l.getBlock().isLiquid())) return null;
            return Dio.protetta(l) ? null : l;
        });
    }

    /**
     * Five columns normally, twelve when biomes are wanted, so the sort has more chances to bring
     * a matching biome into the first five.
     */
    static int quante(Set<String> cercati) { return cercati.isEmpty() ? 5 : 12; }

    /** Le colonne da provare: nell'anello tra minimo e massimo. */
    static List<int[]> colonne(int x, int z, int minimo, int massimo, int quanti,
                               DoubleSupplier caso) {
        // Each column is the centre plus an offset from Regole.puntoNellAnello, which uses two
        // draws of the generator.
        List<int[]> out = new ArrayList<>(quanti);
        for (int i = 0; i < quanti; i++) {
            int[] p = Regole.puntoNellAnello(minimo, massimo, caso.getAsDouble(), caso.getAsDouble());
            out.add(new int[]{x + p[0], z + p[1]});
        }
        return out;
    }

    /** I chunk che le colonne toccano e non sono caricati, senza ripetizioni. */
    static List<long[]> chunkDaCaricare(List<int[]> colonne, ChunkCaricato caricato) {
        List<long[]> out = new ArrayList<>();
        for (int[] p : colonne) {
            // A right shift by 4 gives the chunk index, with floor rounding for negatives: x = -1
            // is in chunk -1.
            int cx = p[0] >> 4, cz = p[1] >> 4;
            if (caricato.si(cx, cz)) continue;
            boolean ce = false;
            // A linear duplicate check; the lists here hold at most twelve entries.
            for (long[] c : out) if (c[0] == cx && c[1] == cz) { ce = true; break; }
            if (!ce) out.add(new long[]{cx, cz});
        }
        return out;
    }

    /** Porta in cima le colonne nei biomi cercati: si provano per prime. */
    static void ordinaPerBioma(List<int[]> colonne, Predicate<int[]> nelBioma) {
        // List.sort is stable, so columns keep their random order inside each group.
        colonne.sort(Comparator.comparingInt(p -> nelBioma.test(p) ? 0 : 1));
    }

    static <T> T primaBuona(List<int[]> colonne, Function<int[], T> prova) {
        // At most five tries; the first non-null result wins.
        for (int i = 0; i < Math.min(5, colonne.size()); i++) {
            T t = prova.apply(colonne.get(i));
            if (t != null) return t;
        }
        return null;
    }

    private static boolean libero(Location l) {
        // A chest can go only where the block is replaceable and not liquid.
        Block b = l.getBlock();
        return b.isReplaceable() && !b.isLiquid();
    }

    /** Chiave testuale del blocco: mondo,x,y,z. */
    private static String posto(Location l) {
        // Same key format that ripulisci parses back.
        return l.getWorld().getName() + "," + l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ();
    }

    boolean posato(Block b) {
        // The numeric lookup is a quick first filter. The full string check follows, since the key
        // ignores the world and drops high bits of the coordinates.
        return !cassePosate.isEmpty() && posatiXYZ.containsKey(xyz(b.getX(), b.getY(), b.getZ()))
                && cassePosate.contains(b.getWorld().getName() + "," + b.getX() + "," + b.getY() + ","
                + b.getZ());
    }

    /* quanti blocchi posati per coordinate, senza il mondo: filtro veloce prima di cassePosate */
    private final Map<Long, Integer> posatiXYZ = new HashMap<>();
    /**
     * Counter that makes each restore job's queue key unique.
     */
    private long sgomberi;

    private long raduni; // contatore per chiavi "raduno-fine" sempre diverse
    /**
     * Horizontal blocks a grounded player may move from the grace start point during the SOSPESO
     * grace period.
     */
    private static final double GRAZIA_BLOCCHI = 8.0;

    /* chiave numerica del blocco: x, z e y in un long */
    private static long xyz(int x, int y, int z) {
        // Packs x into bits 38 and up, z into bits 12 to 37, and y into bits 0 to 11, keeping only
        // the low bits of each. Example: x=1, y=64, z=2 gives (1<<38)|(2<<12)|64. A negative y
        // such as -64 is kept as 4032.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private void segnaPosato(Location l, boolean su) {
        // Counts per key, because blocks in different worlds, or with the same low bits, share a
        // key; the key is dropped only when its count falls to zero.
        long k = xyz(l.getBlockX(), l.getBlockY(), l.getBlockZ());
        if (su) posatiXYZ.merge(k, 1, Integer::sum);
        else posatiXYZ.computeIfPresent(k, (q, n) -> n > 1 ? n - 1 : null);
    }

    /**
     * Mission chests are ordinary chests, placed and recorded the same way.
     */
    private void posaCassa(Location l) { posa(l, Material.CHEST); }

    /** Posa un blocco del Dio e lo segna tra quelli posati. */
    void posa(Location l, Material tipo) {
        // The block is always set. The counter goes up only when the string key is new, so placing
        // twice on the same spot counts once.
        l.getBlock().setType(tipo);
        if (cassePosate.add(posto(l))) {
            segnaPosato(l, true);
        }
        plugin.segnaGenerale();
    }

    /** Toglie il blocco posato dal Dio in quel punto: il contenuto d'una cassa cade a terra,
     *  tranne i doni delle missioni. */
    private void togliCassa(Location l) {
        // Guards against a location whose world is no longer loaded.
        if (l == null || l.getWorld() == null) return;
        Block b = l.getBlock();
        // Items still in the chest drop above it, except transport gifts, which are discarded with
        // the rest of the inventory.
        if (b.getState() instanceof Chest c) {
            for (ItemStack stack : c.getBlockInventory().getContents())
                if (stack != null && !stack.getType().isAir() && marca(stack) == null)
                    b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 1, 0.5), stack.clone());
            c.getBlockInventory().clear();
        }
        // Only mission materials are turned to air; any other block there is left untouched, and
        // it is still dropped from the record.
        if (b.getType() == Material.CHEST || b.getType() == Material.EMERALD_BLOCK
                || Sospesi.MATERIALI.contains(b.getType()))
            b.setType(Material.AIR, false);
        // The counter goes down only if the key was recorded, keeping the two collections in step.
        if (cassePosate.remove(posto(l))) {
            segnaPosato(l, false);
        }
        plugin.segnaGenerale();
    }

    /** Toglie il blocco del Dio: subito se il chunk e' caricato, se no quando lo sara'. */
    void togliDelDio(Location l) {
        if (l == null || l.getWorld() == null) return;
        // In a loaded chunk the block goes now; otherwise the job is left to pronti for when the
        // chunk is ready.
        if (l.getWorld().isChunkLoaded(l.getBlockX() >> 4, l.getBlockZ() >> 4))
            togliCassa(l);
        else plugin.pronti.quando(l.getWorld(),
                Set.of(Pronti.chiave(l.getBlockX() >> 4, l.getBlockZ() >> 4)),
                true, () -> togliCassa(l));
    }

    void ripulisci(Collection<String> siti) {
        // Entries must be 'world,x,y,z': other shapes, unknown worlds and bad numbers are skipped.
        for (String s : siti) {
            String[] p = s.split(",");
            World mondo = p.length == 4 ? Bukkit.getWorld(p[0]) : null;
            if (mondo == null) continue;
            try {
                togliCassa(new Location(mondo, Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                        Integer.parseInt(p[3])));
            } catch (NumberFormatException ignorata) {
                /* voce rotta nel registro */
            }
        }
        // Both collections are emptied at the end, even for entries that were skipped.
        cassePosate.clear();
        posatiXYZ.clear();
    }

    /**
     * Chiude ogni missione in corso e toglie guardiani e sciami.
     */
    void chiudiTutte() {
        // Every mission is marked closed and cleaned without any punishment or reward; the
        // registry is then emptied at once.
        for (Attiva a : new ArrayList<>(attive.values())) {
            a.finita = true;
            pulisci(a);
        }
        attive.clear();
        contaTrasporti();
        // Guardians and swarms go too, since their targets lose their missions.
        for (Entity e : guardiani) e.remove();
        guardiani.clear();
        for (UUID dio : new ArrayList<>(sciami.keySet())) togliSciame(dio);
    }

    /** Il blocco e' una delle casse del Dio: d'una missione in corso o posata? */
    boolean cassaDelDio(Block b) {
        // Mission blocks of open chest types, or any block placed through posa.
        for (Attiva a : attive.values())
            if (!a.finita && haBlocchi(a.tipo)
                    && (stesso(b, a.punto) || stesso(b, a.punto2)))
                return true;
        return posato(b);
    }

    private static boolean haBlocchi(Regole.Missione t) {
        // The only types whose points are physical blocks that must be guarded and removed.
        return t == Regole.Missione.PELLEGRINAGGIO || t == Regole.Missione.TRASPORTO
                || t == Regole.Missione.SOSPESO;
    }

    /* Pistoni e mob non spostano ne' cambiano i blocchi posati dal Dio. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistoneSpinge(BlockPistonExtendEvent evento) {
        // Any block in the push list that was placed by the god blocks the whole piston move.
        if (cassePosate.isEmpty()) return;
        for (Block b : evento.getBlocks())
            if (posato(b)) { evento.setCancelled(true); return; }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistoneTira(BlockPistonRetractEvent evento) {
        // Same guard when the piston pulls.
        if (cassePosate.isEmpty()) return;
        for (Block b : evento.getBlocks())
            if (posato(b)) { evento.setCancelled(true); return; }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onMobCambia(EntityChangeBlockEvent evento) {
        // Covers mobs that pick up, trample or change blocks.
        if (posato(evento.getBlock())) evento.setCancelled(true);
    }

    /** Non si mette una cassa accanto a quella del Dio. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCassaAccanto(BlockPlaceEvent evento) {
        // Trapped chests are included because they also sit next to chests.
        Material t = evento.getBlockPlaced().getType();
        if (t != Material.CHEST && t != Material.TRAPPED_CHEST) return;
        if (attive.isEmpty()) return;
        // The four horizontal neighbours only; a chest placed beside a mission chest can join it
        // into a double chest.
        for (BlockFace f : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            if (cassaDelDio(evento.getBlockPlaced().getRelative(f))) {
                evento.setCancelled(true);
                plugin.erroreT(evento.getPlayer(), "mission.no-chest-near");
                return;
            }
        }
    }

    /** Le casse del Dio non saltano nelle esplosioni. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEsplosioneCasse(EntityExplodeEvent evento) {
        // Entity and block explosions share one path.
        proteggiCasse(evento.getLocation(), evento.blockList());
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEsplosioneCasseBlocco(BlockExplodeEvent evento) {
        proteggiCasse(evento.getBlock().getLocation(), evento.blockList());
    }

    private void proteggiCasse(Location dove, List<Block> blocchi) {
        // Cheap exit with no open mission, though posted blocks may still need guarding below.
        if (attive.isEmpty()) return;
        for (Attiva a : attive.values()) {
            if (a.finita || !haBlocchi(a.tipo)) continue;
            // Only missions whose points lie within 96 blocks of the blast are considered.
            if (!vicina(a.punto, dove) && !vicina(a.punto2, dove)) continue;
            // cassaDelDio covers both mission points and posted blocks, so one pass keeps
            // everything the god placed.
            blocchi.removeIf(this::cassaDelDio);
            return;
        }
        // No nearby mission: only blocks placed through posa are kept.
        if (!cassePosate.isEmpty())
            blocchi.removeIf(this::posato);
    }

    private static boolean vicina(Location da, Location a) {
        // Compared as squared distances, 96 * 96 = 9216, to avoid a square root.
        return da != null && da.getWorld() != null
                && da.getWorld().equals(a.getWorld()) && da.distanceSquared(a) <= 96 * 96.0;
    }

    private static boolean stesso(Location l, Location ancora) {
        // Block coordinates, so any position inside the same block matches.
        return ancora != null && ancora.getWorld() != null
                && ancora.getWorld().equals(l.getWorld())
                && l.getBlockX() == ancora.getBlockX()
                && l.getBlockY() == ancora.getBlockY()
                && l.getBlockZ() == ancora.getBlockZ();
    }

    private static boolean stesso(Block b, Location ancora) {
        // Same test for a block.
        return ancora != null && ancora.getWorld() != null
                && b.getWorld().equals(ancora.getWorld())
                && b.getX() == ancora.getBlockX()
                && b.getY() == ancora.getBlockY()
                && b.getZ() == ancora.getBlockZ();
    }

    private static String coordinate(Location l) {
        // Block coordinates 'x y z', as shown to players.
        return l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
    }

    /**
     * Trasporto: due casse lontane almeno meta' della distanza delle missioni. Nella prima
     * un dono per ogni fedele, da consegnare nella seconda.
     */
    private boolean preparaTrasporto(Modello.Divinita dio, Attiva a, List<Player> ps) {
        // The pick-up point is drawn first.
        Location qui = puntoVicino(dio, plugin.missioniDistanza / 3,
                plugin.missioniDistanza, Set.of(), true);
        // If the first draw failed only for unloaded chunks, the loop still runs so its draws add
        // their own missing chunks to the list and everything loads in one go.
        boolean mancanti = qui == null && !chunkMancanti.isEmpty();
        Location la = null;
        // Up to three tries for a delivery point at least half the mission distance from the
        // pick-up. Example: distance 300 needs 150 blocks between them.
        for (int i = 0; (qui != null || mancanti) && la == null && i < 3; i++) {
            Location cercata = puntoVicino(dio, plugin.missioniDistanza / 3,
                    plugin.missioniDistanza, Set.of(), true);
            if (cercata != null && qui != null && cercata.distance(qui) >= plugin.missioniDistanza / 2.0)
                la = cercata;
        }
        // Both points must still be free before any chest is placed.
        if (qui == null || la == null || !libero(qui) || !libero(la)) return false;
        posaCassa(qui);
        posaCassa(la);
        a.punto = qui;
        a.punto2 = la;
        a.quanti = 1;
        // The same tag as in apri, set again because gifts need it.
        a.marca = dio.nome + ":" + a.inizio;   // identifica il dono
        a.cosa = coordinate(qui) + " -> " + coordinate(la);
        a.scadenza = a.inizio + plugin.luogoMillis;
        // One gift per recipient in the pick-up chest.
        if (qui.getBlock().getState() instanceof Chest c)
            for (int i = 0; i < ps.size(); i++)
                c.getBlockInventory().addItem(dono(dio, a));
        return true;
    }

    private ItemStack dono(Modello.Divinita dio, Attiva a) {
        // A named amethyst shard whose lore gives the delivery point.
        ItemStack it = new ItemStack(Material.AMETHYST_SHARD);
        ItemMeta meta = it.getItemMeta();
        meta.displayName(Component.text(Lang.t(null, "mission.gift-name",
                        "god", dio.nome), NamedTextColor.AQUA)
                .decoration(TextDecoration.ITALIC, false));
        List<Component> lore = new ArrayList<>();
        for (String riga : Lang.righe(null, "mission.gift-lore",
                "point", coordinate(a.punto2)))
            lore.add(Component.text(riga, NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false));
        meta.lore(lore);
        // The mission tag in the item's data is what later tells a gift apart.
        meta.getPersistentDataContainer().set(chiaveDono,
                PersistentDataType.STRING, a.marca);
        it.setItemMeta(meta);
        return it;
    }

    private String marca(ItemStack it) {
        // Only amethyst shards with meta can be gifts; anything else gives null without reading
        // data.
        if (it == null || it.getType() != Material.AMETHYST_SHARD || !it.hasItemMeta()) return null;
        return it.getPersistentDataContainer().get(chiaveDono, PersistentDataType.STRING);
    }

    /**
     * Descrive un oggetto di missione (un dono o una mappa segnata), o null se non lo e'.
     */
    String oggettoDiMissione(ItemStack it) {
        // Gifts of a live mission name their delivery point; gifts of closed missions get a
        // generic text.
        String m = marca(it);
        if (m != null) {
            for (Attiva x : attive.values())
                if (!x.finita && m.equals(x.marca) && x.punto2 != null)
                    return Lang.t(null, "mission.altar-gift-point",
                            "point", coordinate(x.punto2));
            return Lang.t(null, "mission.altar-gift");
        }
        // Marked mission maps are recognised by the map subsystem.
        if (plugin.mappe.segnata(it))
            return Lang.t(null, "mission.altar-map");
        return null;
    }

    /** Cio' che la porta in corso chiede a questo fedele. */
    Set<String> richiesti(Modello.Divinita dio, UUID id) {
        // The per-player mission, otherwise the shared one. Only a live delivery mission asks for
        // something, named in upper case.
        Attiva a = di(dio, id);
        return a != null && !a.finita && a.azione == Regole.Missione.PORTA
                ? Set.of(a.cosa.toUpperCase(Locale.ROOT))
                : Set.of();
    }

    /** Il giocatore ha con se' il dono di questa missione? */
    boolean haDono(Player p, Attiva a) {
        // A null tag never matches, so missions without a tag report no gift.
        for (ItemStack it : p.getInventory().getContents())
            if (a.marca != null && a.marca.equals(marca(it))) return true;
        return false;
    }

    /** Missione ancora viva con questa targhetta? */
    boolean marcaAttiva(String marca) {
        // Linear search over open missions.
        for (Attiva a : attive.values())
            if (!a.finita && marca.equals(a.marca)) return true;
        return false;
    }

    /** Toglie da inventario ed ender chest i doni di missioni non piu' attive. */
    private void togliDoni(Player p) {
        // Checks both the inventory and the ender chest, so a gift stored away is removed too.
        for (Inventory inv : new Inventory[]{p.getInventory(), p.getEnderChest()}) {
            ItemStack[] contenuto = inv.getContents();
            for (int i = 0; i < contenuto.length; i++) {
                String m = marca(contenuto[i]);
                // Slot by slot: gifts of live missions stay.
                if (m != null && !marcaAttiva(m)) inv.setItem(i, null);
            }
        }
    }

    /**
     * Chiudendo la cassa d'arrivo d'un trasporto, i doni lasciati dentro contano come consegna.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onConsegnaTrasporto(InventoryCloseEvent e) {
        // No open transport: nothing to do.
        if (!trasporti) return;
        if (!(e.getPlayer() instanceof Player p)) return;
        Location l = e.getInventory().getLocation();
        if (l == null || l.getWorld() == null) return;
        for (Attiva a : attive.values()) {
            if (a.finita || a.tipo != Regole.Missione.TRASPORTO) continue;
            // Only the delivery chest of a transport counts.
            if (!stesso(l.getBlock(), a.punto2)) continue;
            Modello.Divinita dio = plugin.dio(a.dio);
            // The god is gone: nothing is credited.
            if (dio == null) return;
            int dati = 0;
            Inventory inv = e.getInventory();
            // Every gift with this mission's tag is taken out of the chest, whoever put it there.
            for (int i = 0; i < inv.getSize(); i++)
                if (a.marca.equals(marca(inv.getItem(i)))) {
                    dati += inv.getItem(i).getAmount();
                    inv.setItem(i, null);
                }
            // Closing without gifts changes nothing.
            if (dati <= 0) return;
            // A single delivery counts 1, however many gifts were left; since quanti is 1, that
            // completes the player's part.
            if (a.partecipa(p.getUniqueId()))
                avanza(dio, p, 1);
            else plugin.msgT(p, "mission.gift-late");
            return;
        }
    }

    /**
     * Le tramogge non muovono oggetti dentro o fuori dalle casse d'un trasporto.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTramogge(InventoryMoveItemEvent e) {
        if (!trasporti) return;
        // Moves that touch no chest are not checked.
        InventoryType isr = e.getSource().getType();
        InventoryType idr = e.getDestination().getType();
        if (isr != InventoryType.CHEST
                && idr != InventoryType.CHEST) return;
        // Either end being a transport chest cancels the hopper move.
        for (Location l : new Location[]{
                e.getSource().getLocation(), e.getDestination().getLocation()}) {
            if (l == null || l.getWorld() == null) continue;
            for (Attiva a : attive.values())
                if (a.tipo == Regole.Missione.TRASPORTO
                        && (stesso(l, a.punto) || stesso(l, a.punto2))) {
                    e.setCancelled(true);
                    return;
                }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onIngressoDoni(PlayerJoinEvent e) {
        // Each task is timed separately for the plugin's timing report.
        long t = plugin.cronoInizio();
        // Gifts of missions that closed while the player was away are removed on join.
        togliDoni(e.getPlayer());
        plugin.cronoFine("ingresso:doni", t);
        t = plugin.cronoInizio();
        plugin.mappe.togli(e.getPlayer());
        plugin.cronoFine("ingresso:mappe", t);
    }

    /** Sacrificio con la freccia: vale solo nell'area del dio e da abbastanza lontano. */
    private void sacrificioFreccia(Player p, LivingEntity cadavere) {
        // With no cult the mission lookup gives null and the method returns.
        Modello.Divinita d = plugin.cultoDi(p.getUniqueId());
        Attiva a = di(d, p.getUniqueId());
        // The target is stored as 'FRECCIA:TYPE'. Example: a cow shot dead gives 'FRECCIA:COW'.
        String visto = "FRECCIA:" + cadavere.getType().name();
        if (a == null || a.finita || a.tipo != Regole.Missione.SACRIFICIO || !a.cosa.equals(visto)) return;
        // The kill must happen inside the god's own area.
        if (plugin.protezione.areaDi(cadavere.getLocation()) != d) {
            plugin.msgT(p, "mission.sacrifice-where", "god", d.nome);
            return;
        }
        // Different worlds count as distance 0, which is always too close.
        double vicino = p.getWorld().equals(cadavere.getWorld())
                ? p.getLocation().distance(cadavere.getLocation()) : 0;
        if (vicino < plugin.sacrificioDistanza) {
            plugin.msgT(p, "mission.sacrifice-close",
                    "distance", Regole.distanza(vicino), "min", plugin.sacrificioDistanza);
            return;
        }
        avanza(d, p, 1);
    }

    /** Lo zombie che annega conta per il partecipante piu' vicino, entro 32 blocchi. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAnnega(EntityTransformEvent ev) {
        // Only a zombie turning into a drowned counts.
        if (ev.getTransformReason() != EntityTransformEvent.TransformReason.DROWNED
                || ev.getEntity().getType() != EntityType.ZOMBIE) return;
        Location dove = ev.getEntity().getLocation();
        Player vicino = null;
        double piuVicino = 32;
        // Drowning outside every god's area counts for no one.
        Modello.Divinita dominio = plugin.protezione.areaDi(dove);
        if (dominio == null) return;
        // All the god's sacrifice missions, shared and per-player, take part in the search.
        List<Attiva> tutte = soli(dominio);
        Attiva comune = attive.get(chiave(dominio));
        if (comune != null) tutte.add(comune);
        for (Attiva a : tutte) {
            if (a.finita || a.tipo != Regole.Missione.SACRIFICIO || !a.cosa.equals("ANNEGA:ZOMBIE")) continue;
            for (UUID uid : a.progresso.keySet()) {
                Player c = Bukkit.getPlayer(uid);
                // Only participants still playing, online and in the same world.
                if (c == null || !a.partecipa(uid) || !c.getWorld().equals(dove.getWorld())) continue;
                double d = c.getLocation().distance(dove);
                // Starts at 32, so the winner is the closest within 32 blocks; on a tie the later
                // player wins.
                if (d <= piuVicino) { piuVicino = d; vicino = c; }
            }
        }
        if (vicino != null) avanza(dominio, vicino, 1);
    }

    /** Se il giocatore sta su terreno (o in acqua/lava), non in volo ne' su un mezzo. */
    static boolean suTerra(Player p) {
        // Riding, flying or gliding is never ground; water and lava always count as ground.
        if (p.isInsideVehicle() || p.isFlying() || p.isGliding()) return false;
        if (p.isInWater() || p.isInLava()) return true;
        Block a = p.getLocation().getBlock();
        // A solid block at the feet is judged by its own name; otherwise the block 0.2 below the
        // feet is.
        if (!a.isPassable()) return Regole.terreno(a.getType().name());
        return Regole.terreno(p.getLocation().subtract(0, 0.2, 0).getBlock().getType().name());
    }

    private boolean terraLibera(Location l) {
        // Ground in the god's area or in a protected place does not count as touching ground.
        return plugin.areaDio(l) || Dio.protetta(l);
    }

    /** Avvio della missione sospesa: impalcature in dono e, se serve, un'impalcatura sotto i piedi. */
    private void partenzaSospeso(Attiva a, List<Player> riservati) {
        for (Player p : riservati) {
            UUID uid = p.getUniqueId();
            // Grace starts from where each player stands at the start.
            a.graziaDa.put(uid, p.getLocation());
            // Queued per player; the check runs again at run time.
            plugin.budget.accoda("sospeso:" + uid, () -> {
                // The player must still be online and playing, and not down.
                if (a.finita || !p.isOnline() || !a.partecipa(uid) || aTerra(p)) return;
                if (p.isInsideVehicle()) p.leaveVehicle();
                if (plugin.sospesoImpalcature > 0)
                    Favori.dai(p, new ItemStack(Material.SCAFFOLDING, plugin.sospesoImpalcature));
                plugin.msgT(p, "mission.airborne-start", "seconds", plugin.sospesoGraziaMillis / 1000L,
                        "n", plugin.sospesoImpalcature, "height", plugin.sospesi.quota);
                // A scaffold is placed under players standing on real ground outside free zones,
                // so they start off the ground; players in water are left alone.
                Block impalcatura = !p.isInWater() && suTerra(p) && !terraLibera(p.getLocation())
                        ? sullImpalcatura(p) : null;
                // The scaffold is recorded like a player block, to be cleared later back to air.
                if (impalcatura != null)
                    a.messi.computeIfAbsent(uid, k -> new ArrayList<>())
                            .add(new Posato(impalcatura.getWorld(), impalcatura.getX(), impalcatura.getY(), impalcatura.getZ(),
                                    Material.SCAFFOLDING,
                                    Material.AIR.createBlockData()));
            });
        }
    }

    /**
     * Posa un'impalcatura dove sta il giocatore e ve lo porta sopra; restituisce il blocco
     * posato, o null se non c'e' posto o il teletrasporto fallisce.
     */
    private static Block sullImpalcatura(Player p) {
        Location l = p.getLocation();
        // The block at foot level. Example: feet at y=64.0 give ceil(63.999) = 64, the air block
        // the player stands in, which becomes the scaffold.
        Block base = l.getWorld().getBlockAt(l.getBlockX(), (int) Math.ceil(l.getY() - 1e-3), l.getBlockZ());
        Block su = base.getRelative(BlockFace.UP);
        // Needs room: a replaceable base and two passable, dry blocks above it.
        if (!base.isReplaceable() || base.isLiquid()
                || !su.isPassable() || su.isLiquid()
                || !su.getRelative(BlockFace.UP).isPassable()) return null;
        Scaffolding sc = (Scaffolding) Material.SCAFFOLDING.createBlockData();
        // Distance 0 marks the scaffold as supported, so it does not fall.
        sc.setDistance(0);
        base.setBlockData(sc);
        // Centred on the block, one above, keeping where the player looks.
        if (!p.teleport(new Location(l.getWorld(), base.getX() + 0.5, base.getY() + 1.0, base.getZ() + 0.5,
                l.getYaw(), l.getPitch()))) {
            base.setType(Material.AIR); // teletrasporto fallito: si toglie l'impalcatura
            return null;
        }
        return base;
    }

    /** Porta i giocatori indicati all'altare del dio, tenendo caricata la zona mentre arrivano. */
    private void raduna(Modello.Divinita d, Attiva a, List<UUID> quali) {
        World w = d.altare == null ? null : Bukkit.getWorld(d.altare.mondo);
        // Without a gathering time, or without the altar world, nobody is moved; arrival warnings
        // still go out.
        final boolean conPosto = plugin.radunoMillis > 0 && w != null;
        // The gathering spot is two blocks east of the altar centre.
        final int cx = conPosto ? d.altare.cx + 2 : 0, cy = conPosto ? d.altare.cy : 0, cz = conPosto ? d.altare.cz : 0;
        Runnable donde = () -> {
            // The safe spot is looked for once, after the area is ready.
            Location posto = conPosto && !a.finita ? Dio.postoSicuro(w, cx, cy, cz) : null;
            // The chunk is held while arrivals are queued, and handed back by the last queued
            // task.
            if (posto != null) plugin.pronti.prendi(w, cx >> 4, cz >> 4);
            for (UUID id : quali) {
                Player c = Bukkit.getPlayer(id);
                if (c == null) continue;
                // Each arrival is a separate queued task, so many players are not moved in one
                // tick.
                plugin.budget.accoda("raduno:" + id, () -> arriva(d, a, c, posto));
            }
            // Released after the arrival tasks; raduni++ keeps the key unique so releases are not
            // merged.
            if (posto != null)
                plugin.budget.accoda("raduno-fine:" + (raduni++),
                        () -> plugin.pronti.lascia(w, cx >> 4, cz >> 4));
        };
        // Waits for the area to load before looking for a spot.
        if (conPosto)
            plugin.pronti.quando(w, Pronti.riquadro(cx, cz, 0), false, donde);
        else
            donde.run();
    }

    /** Arrivo all'altare durante la missione sospesa, entro il tempo di grazia. */
    void allaChiesa(Player p) {
        UUID uid = p.getUniqueId();
        Attiva a = mia(uid);
        Modello.Divinita d = a == null ? null : plugin.cultoDi(uid);
        // Only SOSPESO players who started at the gathering may report at the altar.
        if (d == null || a.tipo != Regole.Missione.SOSPESO || !a.qui.contains(uid)) {
            plugin.erroreT(p, "airborne.altar-no");
            return;
        }
        // Reporting is possible only within the grace period from the start.
        if (System.currentTimeMillis() >= a.inizio + plugin.sospesoGraziaMillis) {
            plugin.erroreT(p, "airborne.altar-late", "seconds", plugin.sospesoGraziaMillis / 1000L);
            return;
        }
        a.qui.remove(uid);
        a.partenza.remove(uid);
        // The player's own target is dropped, and so are the god blocks in its column.
        Location meta = a.mete.remove(uid);
        if (meta != null) {
            int x = meta.getBlockX(), z = meta.getBlockZ(), y = meta.getBlockY();
            // toglie le casse del dio nella colonna sotto la meta
            a.blocchiDio.removeIf(b -> {
                // Only blocks in the target's column, from the target height down by the
                // subsystem's height.
                if (b.getWorld() != meta.getWorld() || b.getBlockX() != x || b.getBlockZ() != z
                        || b.getBlockY() > y || b.getBlockY() < y - plugin.sospesi.quota) return false;
                // Removed when that chunk is ready, and dropped from the list now.
                plugin.pronti.quando(b.getWorld(), Pronti.riquadro(x, z, 0), true, () -> togliCassa(b));
                return true;
            });
        }
        allaChiesaOra(d, a, p, "airborne.altar-done");
    }

    void allaChiesaOra(Modello.Divinita d, Attiva a, Player p, String messaggio) {
        plugin.msgT(p, messaggio, "god", d.nome);
        // After the gathering the player is sent to it at once; maps follow on the next tick.
        if (a.raccolti) raduna(d, a, List.of(p.getUniqueId()));
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!a.finita && p.isOnline()) plugin.mappe.dai(d, a, List.of(p));
        });
    }

    /** Arrivo di un giocatore al raduno: teletrasporto all'altare e avvisi. */
    private void arriva(Modello.Divinita d, Attiva a, Player c, Location posto) {
        UUID id = c.getUniqueId();
        // Stops if the mission closed, or the player is offline, dead, down, paused or no longer
        // playing.
        if (a.finita || !c.isOnline() || c.isDead() || !a.partecipa(id) || aTerra(c)
                || plugin.inPausa(id)) return;
        // Moved only if not already at the gathering, outside the god's area, and the teleport
        // succeeds.
        boolean mandato = posto != null && !a.qui.contains(id)
                && plugin.protezione.areaDi(c.getLocation()) != d && allAltare(a, c, posto);
        // A player who was moved starts measuring from the altar.
        if (mandato && a.punto != null && a.punto.getWorld() == c.getWorld())
            a.partenza.put(id, c.getLocation().distance(a.punto));
        // SOSPESO players are warned and get their book whether moved or not; from now on their
        // blocks are recorded.
        if (a.tipo == Regole.Missione.SOSPESO) {
            a.avvisati.add(id);
            plugin.titolo(c, false, Lang.t(c, "mission.airborne-warn-title"), Lang.t(c, "mission.airborne-warn-subtitle"));
            plugin.msgT(c, "mission.airborne-warn");
            plugin.sospesi.libroFra(a, c);
        } else if (mandato && a.tipo == Regole.Missione.ARENA)
            plugin.titolo(c, false, Lang.t(c, "challenge.arena-gather-title", "god", Dio.grande(d)),
                    Lang.t(c, "challenge.arena-gather-subtitle"));
        else if (mandato)
            plugin.titolo(c, true, Lang.t(c, "mission.gather-title", "god", Dio.grande(d)),
                    Lang.t(c, a.inPreparazione() ? "mission.ready-subtitle" : "mission.gather-subtitle"));
        // The time left is given only during preparation.
        if (mandato && a.inPreparazione())
            plugin.msgT(c, "mission.ready-gathered", "god", d.nome, "time",
                    Regole.durata(radunoFra(a, System.currentTimeMillis())));
        else if (mandato)
            plugin.msgT(c, "mission.gathered", "god", d.nome);
    }

    /** Teletrasporta all'altare conservando la visuale e ricordando il punto di ritorno. */
    boolean allAltare(Attiva a, Player c, Location altare) {
        UUID uid = c.getUniqueId();
        Location dove = c.getLocation();
        // Mounted players are taken off, since the teleport goes for the player alone.
        if (c.isInsideVehicle()) c.leaveVehicle();
        Location qui = altare.clone();
        qui.setYaw(dove.getYaw());
        qui.setPitch(dove.getPitch());
        // The /back point is saved only on the first mission teleport.
        if (!a.ritorno.containsKey(uid)) plugin.ricordaPerBack(c);
        if (!c.teleport(qui)) return false;
        // putIfAbsent keeps the first place left, so /back leads to where the player was before
        // the mission.
        a.ritorno.putIfAbsent(uid, dove);
        return true;
    }

    /** Sposta in avanti (o indietro) tutti i tempi della missione. */
    static void slitta(Attiva a, long millis) {
        // Every time moves together, so the durations between them stay the same.
        a.inizio += millis;
        a.scadenza += millis;
        a.fineRinuncia += millis;
        a.prossimoFulmine += millis;
        // A wave time of 0 or less means none is planned, and it stays so.
        if (a.assalto != null && a.assalto.prossima > 0) a.assalto.prossima += millis;
    }

    /** Quanto resta al raduno, o 0 se e' gia' ora. */
    long radunoFra(Attiva a, long ora) {
        // Example: start at 1000 s, gathering 30 s, now 1020 s gives 10 s left.
        return Math.max(0L, a.inizio + plugin.radunoMillis - ora);
    }

    /** Avviso di preparazione con il bottone cliccabile "/dio pronto". */
    private void avvisoPreparazione(Modello.Divinita d, Attiva a, Player c) {
        LegacyComponentSerializer ser = LegacyComponentSerializer.legacyAmpersand();
        // The button runs the ready command when clicked.
        Component bottone = ser.deserialize(Lang.t(c, "mission.ready-button"))
                .clickEvent(ClickEvent.runCommand("/dio pronto"))
                .hoverEvent(HoverEvent.showText(
                        Component.text(Lang.t(c, "mission.ready-hover", "god", d.nome))));
        // The text and the button go in one message, after the prefix.
        c.sendMessage(ser.deserialize(Lang.t(c, "common.prefix")
                        + Lang.t(c, "mission.prepare-soon", "god", d.nome,
                                "time", Regole.durata(radunoFra(a, System.currentTimeMillis()))) + " ")
                .append(bottone));
    }

    /** Anticipa il raduno se tutti sono pronti; a 10 secondi dal raduno chiama chi e' lontano. */
    private void preparazione(Modello.Divinita d, Attiva a, long ora) {
        long rimasto = radunoFra(a, ora);
        // Everyone ready: times move back by what was left, so the gathering happens on the next
        // step.
        if (rimasto > 0 && tuttiPronti(a)) {
            slitta(a, -rimasto);
            for (UUID uid : a.progresso.keySet()) {
                Player c = Bukkit.getPlayer(uid);
                if (c != null && a.partecipa(uid)) plugin.msgT(c, "mission.ready-all", "god", d.nome);
            }
        } else if (a.chiamata || rimasto > 10_000) return;
        else {
            a.chiamata = true;
            for (UUID uid : a.progresso.keySet()) {
                Player c = Bukkit.getPlayer(uid);
                if (c == null || !a.partecipa(uid)) continue;
                // Players already in the god's area need no call.
                if (plugin.protezione.areaDi(c.getLocation()) == d) continue;
                plugin.titolo(c, true, Lang.t(c, "mission.prepare-title"),
                        Lang.t(c, "mission.prepare-subtitle", "god", d.nome, "seconds", Math.max(1L, (rimasto + 999) / 1000)));
            }
        }
    }

    private boolean tuttiPronti(Attiva a) {
        // Nobody ready means not ready, even when no one else is eligible.
        if (a.pronti.isEmpty()) return false;
        for (UUID uid : a.progresso.keySet()) {
            // Absent, paused or departed players do not block everyone else.
            if (!a.partecipa(uid) || Bukkit.getPlayer(uid) == null || plugin.inPausa(uid)) continue;
            if (!a.pronti.contains(uid)) return false;
        }
        return true;
    }

    /** Segna il giocatore come pronto e, se non e' gia' nell'area del dio, lo porta al raduno. */
    void pronto(Player p) {
        UUID uid = p.getUniqueId();
        Attiva a = mia(uid);
        Modello.Divinita d = a == null ? null : plugin.dio(a.dio);
        // Only during preparation.
        if (d == null || !a.inPreparazione()) { plugin.erroreT(p, "mission.ready-none");return; }
        a.pronti.add(uid);
        // Already in the god's area: only the wait is shown; otherwise the player is gathered now.
        if (plugin.protezione.areaDi(p.getLocation()) == d)
            plugin.msgT(p, "mission.ready-here", "time", Regole.durata(radunoFra(a, System.currentTimeMillis())));
        else
            raduna(d, a, List.of(uid));
    }

    /** Riporta il giocatore dove era prima del raduno e lo toglie dai pronti. */
    private void tornaAPrepararsi(Attiva a, Player p) {
        UUID uid = p.getUniqueId();
        // Only called when a return point exists; the ready mark is dropped too.
        Location dove = a.ritorno.remove(uid);
        a.pronti.remove(uid);
        if (p.isInsideVehicle()) p.leaveVehicle();
        p.teleportAsync(dove);
        plugin.msgT(p, "mission.ready-back", "time", Regole.durata(radunoFra(a, System.currentTimeMillis())));
    }

    /** Teletrasporto del cacciatore vicino al bersaglio, dopo un preavviso di 3 secondi. */
    private void insegui(Attiva a, Player c) {
        UUID uid = c.getUniqueId();
        long ora = System.currentTimeMillis();
        // Example: cacciaTpaDopoMillis 120,000 refuses until two minutes after start, telling the
        // time left.
        if (ora < a.inizio + plugin.cacciaTpaDopoMillis) {
            plugin.erroreT(c, "hunt.tpa-early", "time", Regole.durata(a.inizio + plugin.cacciaTpaDopoMillis - ora));
            return;
        }
        Long ultima = a.ultimoTpa.get(uid);
        if (ultima != null && ora - ultima < plugin.cacciaTpaAttesaMillis) {
            // Seconds left rounded up.
            plugin.erroreT(c, "hunt.tpa-wait", "seconds", (plugin.cacciaTpaAttesaMillis - (ora - ultima) + 999) / 1000);
            return;
        }
        // The hunted player's name is stored in cosa.
        Player bersaglio = Bukkit.getPlayerExact(a.cosa);
        if (bersaglio == null || bersaglio.isDead() || aTerra(c)) {
            plugin.erroreT(c, "hunt.tpa-offline", "player", a.cosa);
            return;
        }
        if (plugin.inPausa(bersaglio.getUniqueId()))
        { plugin.erroreT(c, "hunt.tpa-unreachable", "player", a.cosa);return; }
        // The cooldown starts at the request, even if the delayed teleport is skipped later.
        a.ultimoTpa.put(uid, ora);
        plugin.msgT(c, "hunt.tpa-going", "player", bersaglio.getName());
        plugin.titolo(bersaglio, false, Lang.t(bersaglio, "hunt.tpa-warn-title"),
                Lang.t(bersaglio, "hunt.tpa-warn-subtitle", "player", c.getName()));
        // 60 ticks, about 3 seconds, during which everything is checked again.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (a.finita || !c.isOnline() || c.isDead() || !a.partecipa(uid) || aTerra(c)) return;
            if (!bersaglio.isOnline() || bersaglio.isDead()) return;
            Location back = c.getLocation();
            Location vicino = vicinoA(bersaglio);
            vicino.setYaw(back.getYaw()); vicino.setPitch(back.getPitch());
            if (c.isInsideVehicle()) c.leaveVehicle();
            if (!a.ritorno.containsKey(uid)) plugin.ricordaPerBack(c);
            // The origin is kept only if the teleport succeeds.
            if (c.teleport(vicino)) a.ritorno.putIfAbsent(uid, back);
        }, 60L);
    }

    /** Un posto sicuro fra 12 e 20 blocchi dal bersaglio, preferendo quote simili alla sua. */
    private Location vicinoA(Player bersaglio) {
        Location c = bersaglio.getLocation();
        World w = bersaglio.getWorld();
        Location piuVicino = null;
        // Eight random tries at 12 to 20 blocks in loaded chunks.
        for (int tent = 0; tent < 8; tent++) {
            double ang = random.nextDouble() * Math.PI * 2;
            double dist = 12 + random.nextDouble() * 8;
            int x = (int) Math.floor(c.getX() + Math.cos(ang) * dist);
            int z = (int) Math.floor(c.getZ() + Math.sin(ang) * dist);
            if (!w.isChunkLoaded(x >> 4, z >> 4)) continue;
            Location posto = Dio.postoSicuro(w, x, c.getBlockY(), z);
            if (posto == null) continue;
            double deltaY = Math.abs(posto.getY() - c.getY());
            // Within 5 blocks of the target's height wins at once; otherwise the closest height so
            // far is kept.
            if (deltaY <= 5) return posto;
            if (piuVicino == null || deltaY < Math.abs(piuVicino.getY() - c.getY())) piuVicino = posto;
        }
        // No spot found: the target's own place.
        return piuVicino != null ? piuVicino : c.clone();
    }

    /** Chi resta troppo a lungo in una zona protetta viene portato fuori. */
    private void stana(Modello.Divinita d, Attiva a, long ora) {
        // A refuge time of 0 or less turns this off.
        if (plugin.rifugioMillis <= 0) return;
        // The champion, or the hunted player by name.
        Player bersaglio = a.tipo == Regole.Missione.CAMPIONE
                ? (a.campione == null ? null : Bukkit.getPlayer(a.campione))
                : Bukkit.getPlayerExact(a.cosa);
        Location dove = bersaglio == null || bersaglio.isDead() || aTerra(bersaglio) ? null : bersaglio.getLocation();
        // Protected places always count. Player protection zones count too, except that for a
        // champion the god's own area counts only when it is a protected faction home.
        boolean dentro = dove != null && (
                Dio.protetta(dove)
                || plugin.zonaProtetta(dove) && (a.tipo != Regole.Missione.CAMPIONE
                    || plugin.protezione.areaDi(dove) != d || plugin.fazioni.casaProtetta(dove)));
        // Leaving the refuge restarts the countdown next time.
        if (!dentro) { a.rifugioDa = 0; return; }
        if (a.rifugioDa == 0) a.rifugioDa = ora;
        // Example: refuge time 30 s and 20 s inside leave 10 s, shown rounded up.
        long resto = plugin.rifugioMillis - (ora - a.rifugioDa);
        if (resto > 0) {
            bersaglio.sendActionBar(Component.text(
                    Lang.t(bersaglio, "hunt.refuge-bar", "seconds", (resto + 999) / 1000),
                    NamedTextColor.RED));
            return;
        }
        Location via = fuoriDalRifugio(bersaglio);
        // No free spot this step: tried again on the next.
        if (via == null) return;
        via.setYaw(dove.getYaw()); via.setPitch(dove.getPitch());
        if (bersaglio.isInsideVehicle()) bersaglio.leaveVehicle();
        if (!bersaglio.teleport(via)) return;
        // Countdown cleared only after a successful move.
        a.rifugioDa = 0;
        plugin.titolo(bersaglio, false, Lang.t(bersaglio, "hunt.refuge-title", "god", Dio.grande(d)),
                Lang.t(bersaglio, "hunt.refuge-subtitle"));
        for (UUID uid : a.progresso.keySet()) {
            Player c = Bukkit.getPlayer(uid);
            if (c != null && a.partecipa(uid) && !c.equals(bersaglio))
                plugin.msgT(c, "hunt.refuge-out", "player", bersaglio.getName());
        }
    }

    /** Un posto sicuro fuori dalle zone protette, a distanze crescenti da 16 a 96 blocchi. */
    private Location fuoriDalRifugio(Player p) {
        Location c = p.getLocation();
        World w = p.getWorld();
        // In the overworld spots start just above the highest block; elsewhere at the player's
        // height.
        boolean cielo = w.getEnvironment() == World.Environment.NORMAL;
        // Rings at 16, 32, up to 96 blocks, six tries each: at most 36.
        for (int dist = 16; dist <= 96; dist += 16)
            for (int tent = 0; tent < 6; tent++) {
                double ang = random.nextDouble() * Math.PI * 2;
                int x = (int) Math.floor(c.getX() + Math.cos(ang) * dist);
                int z = (int) Math.floor(c.getZ() + Math.sin(ang) * dist);
                if (!w.isChunkLoaded(x >> 4, z >> 4)) continue;
                Location posto = Dio.postoSicuro(w, x, cielo ? w.getHighestBlockYAt(x, z) + 1 : c.getBlockY(), z);
                // The spot must not be in a god's area or protected place, or the player would
                // still be sheltered.
                if (posto != null && !terraLibera(posto)) return posto;
            }
        return null;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onScoppio(ExplosionPrimeEvent event) {
        // A creeper about to explode while targeting a player counts as a kill for that player's
        // UCCIDI CREEPER mission.
        if (!this.attive.isEmpty() && event.getEntity() instanceof Creeper creeper
                && creeper.getTarget() instanceof Player player) {
            Modello.Divinita divinita = this.plugin.cultoDi(player.getUniqueId());
            Attiva attiva = this.di(divinita, player.getUniqueId());
            if (attiva != null && attiva.azione == Regole.Missione.UCCIDI && attiva.cosa.equalsIgnoreCase("CREEPER")) {
                this.avanza(divinita, player, 1);
            }
        }
    }

    private void torna(Attiva attiva, Player player) {
        // The point is used once and removed.
        Location location = attiva.ritorno.remove(player.getUniqueId());
        if (location != null && location.getWorld() != null) {
            player.teleportAsync(location);
            this.plugin.msgT(player, "mission.returned");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPosato(BlockPlaceEvent event) {
        // No SOSPESO open: nothing to record.
        if (this.sospesi == 0) {
            return;
        }
        UUID uuid = event.getPlayer().getUniqueId();
        Attiva attiva = this.mia(uuid);
        if (attiva != null && attiva.tipo == Regole.Missione.SOSPESO) {
            // Recorded when the player was warned, or outside preparation when the block is
            // scaffolding.
            if (!attiva.avvisati.contains(uuid)
                    && (attiva.inPreparazione() || event.getBlockPlaced().getType() != Material.SCAFFOLDING)) {
                return;
            }
            List<Posato> messi = attiva.messi.computeIfAbsent(uuid, chi -> new ArrayList<>());
            // Multi-block placements record every replaced part.
            if (event instanceof BlockMultiPlaceEvent multi) {
                for (BlockState state : multi.getReplacedBlockStates()) {
                    segna(messi, state.getBlock(), state.getBlockData());
                }
            } else {
                segna(messi, event.getBlockPlaced(), event.getBlockReplacedState().getBlockData());
            }
        }
    }

    /** I contenitori non si registrano: lo sgombero non li tocca. */
    private static void segna(List<Posato> messi, Block block, BlockData prima) {
        // Containers are never recorded, so their contents are never lost when blocks are
        // restored.
        if (block.getState(false) instanceof Container) {
            return;
        }
        messi.add(new Posato(block.getWorld(), block.getX(), block.getY(), block.getZ(), block.getType(), prima));
    }

    private void sgomberaUsciti(Attiva attiva) {
        // A copy of the keys, because entries are removed in the loop.
        for (UUID uuid : new ArrayList<>(attiva.messi.keySet())) {
            if (!attiva.partecipa(uuid)) {
                this.sgombera(attiva.messi.remove(uuid), Bukkit.getPlayer(uuid));
            }
        }
    }

    /** Rimette i blocchi di prima, raggruppati per chunk, un lavoro per chunk. */
    private void sgombera(List<Posato> messi, Player player) {
        // Nothing placed: no message.
        if (messi == null || messi.isEmpty()) {
            return;
        }
        if (player != null && player.isOnline()) {
            // Slow falling for 200 ticks (10 s), since the blocks under the player may vanish.
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 200, 0));
            this.plugin.msgT(player, "mission.airborne-cleared", "n", messi.size());
        }
        // Grouped by world and chunk, so each job waits for one chunk only.
        Map<String, List<Posato>> perChunk = new HashMap<>();
        for (Posato posato : messi) {
            perChunk.computeIfAbsent(posato.mondo().getName() + "," + (posato.x() >> 4) + "," + (posato.z() >> 4),
                    k -> new ArrayList<>()).add(posato);
        }
        for (List<Posato> gruppo : perChunk.values()) {
            Posato primo = gruppo.get(0);
            Runnable runnable = () -> this.plugin.pronti.quando(primo.mondo(),
                    Set.of(Pronti.chiave(primo.x() >> 4, primo.z() >> 4)), true, () -> {
                for (Posato posato : gruppo) {
                    Block block = posato.mondo().getBlockAt(posato.x(), posato.y(), posato.z());
                    // Only blocks still of the placed material are restored; anything changed
                    // since is left alone.
                    if (block.getType() == posato.messo()) {
                        block.setBlockData(posato.prima(), false);
                    }
                }
            });
            // With the plugin on, each chunk is a separate queued job; while it shuts down the job
            // runs at once.
            if (this.plugin.isEnabled()) {
                this.plugin.budget.accoda("sgombero:" + this.sgomberi++, runnable);
                continue;
            }
            runnable.run();
        }
    }

    private void diceAlCulto(Modello.Divinita divinita, Attiva attiva, String chiave, Map<String, String> valori) {
        // Per-player missions speak to their owner only; an offline owner hears nothing.
        Player player = attiva.solo == null ? null : Bukkit.getPlayer(attiva.solo);
        if (attiva.solo == null) {
            this.plugin.diceAlCulto(divinita, chiave, valori);
        } else if (player != null) {
            this.plugin.dice(divinita, player, chiave, valori);
        }
    }

    private void alCulto(Modello.Divinita divinita, Attiva attiva, String testo) {
        // Same rule for ready-made text.
        Player player = attiva.solo == null ? null : Bukkit.getPlayer(attiva.solo);
        if (attiva.solo == null) {
            this.plugin.alCulto(divinita, testo);
        } else if (player != null) {
            this.plugin.msg(player, testo);
        }
    }

    private void annuncia(Modello.Divinita divinita, Attiva attiva, List<Player> giocatori, long durata) {
        // Challenges use their own messages, title colour and sound pitch.
        boolean sfida = Regole.sfida(attiva.tipo);
        // The cult message key is 'missione-' plus the type name in lower case.
        this.diceAlCulto(divinita, attiva, "missione-" + attiva.tipo.name().toLowerCase(Locale.ROOT),
                Dio.v("oggetto", this.descrizione(null, attiva), "numero", String.valueOf(attiva.quanti)));
        for (Player player : giocatori) {
            this.plugin.msgT(player, sfida ? "mission.announce-challenge" : "mission.announce", "god", divinita.nome,
                    "mission", this.descrizione(player, attiva), "time", Regole.durata(durata));
            // Only hunt, arena and champion have a PvP note.
            String pvp = this.spiegazionePvp(divinita, attiva, player);
            if (pvp != null) {
                this.plugin.msg(player, pvp);
            }
            // Obliged players get the obligation warning instead of the title, sound and refusal
            // hint.
            if (attiva.obbligati.contains(player.getUniqueId())) {
                this.obbligo(divinita, player);
                continue;
            }
            player.showTitle(Title.title(
                    Component.text(Lang.t(player, sfida ? "mission.title-challenge" : "mission.title"),
                            sfida ? NamedTextColor.RED : NamedTextColor.GOLD),
                    Component.text(this.titolo(player, attiva), NamedTextColor.YELLOW)));
            player.playSound(player.getLocation(), Sound.EVENT_RAID_HORN, 0.6F, sfida ? 1.0F : 1.4F);
            Modello.Membro membro = divinita.membro(player.getUniqueId());
            // The refusal hint is shown only when there is a window to refuse in.
            if (membro != null && attiva.fineRinuncia > attiva.inizio) {
                // With a limit set, the message also shows refusals left before the next mission
                // becomes mandatory.
                int rimaste = Regole.rinunceRimaste(membro.saltate, this.plugin.rinunceMassime);
                String tempo = Regole.durata(attiva.fineRinuncia - attiva.inizio);
                this.plugin.msg(player,
                        this.plugin.rinunceMassime > 0
                        ? Lang.t(player, "mission.refuse-hint-count", "time", tempo, "left", rimaste,
                                "max", this.plugin.rinunceMassime)
                        : Lang.t(player, "mission.refuse-hint", "time", tempo));
            }
        }
    }

    /** Dà arco e frecce o una spada a chi ne è senza, quando la missione li richiede. */
    private void equipaggia(Attiva attiva, List<Player> giocatori) {
        // Arrow sacrifices need a bow; kills, defense and hydra need a weapon.
        boolean frecce = attiva.tipo == Regole.Missione.SACRIFICIO && attiva.cosa.startsWith("FRECCIA:");
        boolean combatte = attiva.azione == Regole.Missione.UCCIDI || attiva.tipo == Regole.Missione.DIFESA
                || attiva.tipo == Regole.Missione.IDRA;
        if (!frecce && !combatte) {
            return;
        }
        for (Player player : giocatori) {
            // Players down or no longer playing get nothing.
            if (!attiva.partecipa(player.getUniqueId()) || aTerra(player)) {
                continue;
            }
            if (!frecce) {
                // Any sword, axe, mace or trident counts as a weapon already.
                if (ha(player, "_SWORD", "_AXE", "MACE", "TRIDENT")) {
                    continue;
                }
                Favori.dai(player, new ItemStack(Material.IRON_SWORD));
                this.plugin.msgT(player, "mission.gear-sword");
                continue;
            }
            // No bow: bow plus 16 arrows; a bow but no arrows: 16 arrows.
            if (!ha(player, "BOW")) {
                Favori.dai(player, new ItemStack(Material.BOW));
                Favori.dai(player, new ItemStack(Material.ARROW, 16));
                this.plugin.msgT(player, "mission.gear-bow");
                continue;
            }
            if (!ha(player, "ARROW")) {
                Favori.dai(player, new ItemStack(Material.ARROW, 16));
                this.plugin.msgT(player, "mission.gear-arrows");
            }
        }
    }

    /** Vero se l'inventario ha un oggetto il cui materiale finisce con uno dei suffissi. */
    private static boolean ha(Player player, String... suffissi) {
        // Match by material name ending, so 'BOW' also matches CROSSBOW.
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && !stack.getType().isAir()) {
                String nome = stack.getType().name();
                for (String suffisso : suffissi) {
                    if (nome.endsWith(suffisso)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onAli(EntityToggleGlideEvent event) {
        // Only the start of gliding is checked.
        if (event.isGliding() && !this.attive.isEmpty() && event.getEntity() instanceof Player player) {
            Attiva attiva = this.mia(player.getUniqueId());
            // Regole.senzaAli decides which types forbid gliding.
            if (attiva != null && Regole.senzaAli(attiva.tipo)) {
                event.setCancelled(true);
                player.sendActionBar(Component.text(Lang.t(player, "mission.no-elytra"), NamedTextColor.RED));
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onCavalca(EntityMountEvent event) {
        // Riding another player is still allowed.
        if (!this.attive.isEmpty() && event.getEntity() instanceof Player player
                && !(event.getMount() instanceof Player) && this.nelSospeso(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendActionBar(Component.text(Lang.t(player, "mission.airborne-no-mount"), NamedTextColor.RED));
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPerla(PlayerLaunchProjectileEvent event) {
        if (!this.attive.isEmpty() && event.getProjectile() instanceof EnderPearl
                && this.nelSospeso(event.getPlayer().getUniqueId())) {
            // The pearl stays in the hand.
            event.setShouldConsume(false);
            event.setCancelled(true);
            event.getPlayer().sendActionBar(Component.text(Lang.t(event.getPlayer(), "mission.airborne-no-pearl"),
                    NamedTextColor.RED));
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPerlaArriva(PlayerTeleportEvent event) {
        // Also cancels the pearl teleport itself, for pearls thrown before the mission.
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL && !this.attive.isEmpty()
                && this.nelSospeso(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChorus(PlayerItemConsumeEvent event) {
        // Chorus fruit teleports, so it is blocked while in SOSPESO.
        if (!this.attive.isEmpty() && event.getItem().getType() == Material.CHORUS_FRUIT
                && this.nelSospeso(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            event.getPlayer().sendActionBar(Component.text(Lang.t(event.getPlayer(), "mission.airborne-no-chorus"),
                    NamedTextColor.RED));
        }
    }

    private boolean nelSospeso(UUID uuid) {
        // Only the mission the player takes part in.
        Attiva attiva = this.mia(uuid);
        return attiva != null && attiva.tipo == Regole.Missione.SOSPESO;
    }

    /** Fulmini attorno al fedele obbligato, titolo e avviso. */
    private void obbligo(Modello.Divinita divinita, Player player) {
        // Queued so the lightning does not add to the opening tick.
        this.plugin.budget.accoda("obbligo:" + player.getUniqueId(), () -> {
            if (!player.isOnline()) {
                return;
            }
            Location location = player.getLocation();
            for (int i = 0; i < 4; i++) {
                // Four strikes 4 blocks away, a quarter turn apart, each turned by up to 0.6 rad.
                double angolo = i * Math.PI / 2.0 + this.random.nextDouble() * 0.6;
                location.getWorld().strikeLightningEffect(
                        location.clone().add(Math.cos(angolo) * 4.0, 0.0, Math.sin(angolo) * 4.0));
            }
        });
        this.plugin.titolo(player, false, Lang.t(player, "mission.mandatory-title"),
                Lang.t(player, "mission.mandatory-subtitle", "god", divinita.nome));
        this.plugin.dice(divinita, player, "missione-obbligatoria", Dio.v("giocatore", player.getName()));
        this.plugin.msgT(player, "mission.mandatory");
    }

    private String titolo(CommandSender sender, Attiva attiva) {
        // Big types get a short headline; the others reuse the full description.
        return switch (attiva.tipo) {
            case COSTRUZIONE -> Lang.t(sender, "mission.head.build", "work", Regole.nomeOpera(sender, attiva.cosa));
            case EPURAZIONE -> Lang.t(sender, "mission.head.purge");
            case DIFESA -> Lang.t(sender, "mission.head.defense");
            case IDRA -> Lang.t(sender, "mission.head.hydra");
            case CACCIA -> Lang.t(sender, "mission.head.hunt", "player", attiva.cosa);
            case ARENA -> Lang.t(sender, "mission.head.arena");
            case CAMPIONE -> Lang.t(sender, "mission.head.champion", "player", attiva.cosa);
            default -> this.descrizione(sender, attiva);
        };
    }

    String breve(Attiva attiva) {
        // Console form, no player language.
        return this.breve(null, attiva);
    }

    String breve(CommandSender sender, Attiva attiva) {
        // The message key is 'mission.short.' plus the English form of the type name.
        String nome = Regole.nomeCosa(attiva.cosa);
        String chiave = "mission.short." + Parole.inglese(attiva.tipo.name().toLowerCase(Locale.ROOT));
        return switch (attiva.tipo) {
            case PELLEGRINAGGIO, TRASPORTO, SOSPESO, RAGGIUNGI, GARA -> Lang.t(sender, chiave);
            case COSTRUZIONE -> Lang.t(sender, chiave, "work", Regole.nomeOpera(sender, attiva.cosa));
            case EPURAZIONE, DIFESA, IDRA, ARENA -> Lang.t(sender, chiave, "n", attiva.quanti);
            case CACCIA, CAMPIONE -> Lang.t(sender, chiave, "player", attiva.cosa);
            // For sacrifices only the mob part after ':' is named.
            case SACRIFICIO -> Lang.t(sender, chiave, "n", attiva.quanti, "item",
                    Regole.nomeCosa(attiva.cosa.substring(attiva.cosa.indexOf(':') + 1)));
            default -> Lang.t(sender, chiave, "n", attiva.quanti, "item", nome);
        };
    }

    Location meta(Attiva attiva, Player player) {
        // The point shown for navigation; types without one give null.
        return switch (attiva.tipo) {
            case PELLEGRINAGGIO, COSTRUZIONE, EPURAZIONE, DIFESA, IDRA, ARENA, RAGGIUNGI, GARA -> attiva.punto;
            // Transport leads to the delivery chest only while the player holds the gift.
            case TRASPORTO -> this.haDono(player, attiva) ? attiva.punto2 : attiva.punto;
            case SOSPESO -> attiva.meta(player.getUniqueId());
            default -> null;
        };
    }

    private String spiegazionePvp(Modello.Divinita divinita, Attiva attiva, Player player) {
        // The altar coordinates, used only in the arena note.
        String altare = divinita.altare == null ? ""
                : Lang.t(player, "mission.pvp-altar", "x", divinita.altare.cx, "y", divinita.altare.cy,
                        "z", divinita.altare.cz);
        return switch (attiva.tipo) {
            case CACCIA -> Lang.t(player, "mission.pvp-hunt", "god", divinita.nome, "player", attiva.cosa);
            case ARENA -> Lang.t(player, "mission.pvp-arena", "god", divinita.nome, "altar", altare,
                    "n", attiva.quanti);
            // The champion gets the duration to survive; the others get the champion's name.
            case CAMPIONE -> player.getUniqueId().equals(attiva.campione)
                    ? Lang.t(player, "mission.pvp-champion-you", "time",
                            Regole.durata(attiva.scadenza - attiva.inizio))
                    : Lang.t(player, "mission.pvp-champion", "player", attiva.cosa);
            default -> null;
        };
    }

    String descrizione(Attiva attiva) {
        // Console form, no player language.
        return this.descrizione(null, attiva);
    }

    String descrizione(CommandSender sender, Attiva attiva) {
        String nome = Regole.nomeCosa(attiva.cosa);
        // The message key is 'mission.desc.' plus the English form of the type name.
        String chiave = "mission.desc." + Parole.inglese(attiva.tipo.name().toLowerCase(Locale.ROOT));
        return switch (attiva.tipo) {
            case PELLEGRINAGGIO -> Lang.t(sender, chiave);
            case COSTRUZIONE -> Lang.t(sender, chiave, "work", Regole.nomeOpera(sender, attiva.cosa), "god", attiva.dio);
            case EPURAZIONE -> Lang.t(sender, chiave, "god", attiva.dio, "n", attiva.quanti);
            case DIFESA -> Lang.t(sender, chiave, "n", attiva.quanti);
            case IDRA -> Lang.t(sender, chiave, "n", attiva.quanti, "seconds", this.plugin.idraBruciaMillis / 1000L);
            case CACCIA, CAMPIONE -> Lang.t(sender, chiave, "player", attiva.cosa);
            case ARENA -> Lang.t(sender, chiave, "n", attiva.quanti);
            case TRASPORTO -> {
                // "partenza -> arrivo"
                int freccia = attiva.cosa.indexOf(" -> ");
                // Split at ' -> '. Example: '1 64 2 -> 100 70 -50' gives from '1 64 2' and to '100
                // 70 -50'; without the arrow, everything goes into from.
                yield Lang.t(sender, chiave, "from", freccia < 0 ? attiva.cosa : attiva.cosa.substring(0, freccia),
                        "to", freccia < 0 ? "" : attiva.cosa.substring(freccia + 4));
            }
            // 'ANNEGA:ZOMBIE' gets the drowning text; arrow sacrifices name the mob and the
            // minimum distance.
            case SACRIFICIO -> attiva.cosa.startsWith("ANNEGA")
                    ? Lang.t(sender, "mission.desc.sacrifice-drown", "n", attiva.quanti)
                    : Lang.t(sender, "mission.desc.sacrifice-arrow", "n", attiva.quanti, "item",
                            Regole.nomeCosa(attiva.cosa.substring(attiva.cosa.indexOf(':') + 1)), "min",
                            this.plugin.sacrificioDistanza);
            // Each player sees their own SOSPESO target.
            case SOSPESO -> Lang.t(sender, chiave, "point",
                    attiva.cosaDi(sender instanceof Player player ? player.getUniqueId() : null));
            case PORTA, CUOCI, UCCIDI, RACCOLTA, MATTANZA -> Lang.t(sender, chiave, "n", attiva.quanti, "item", nome);
            case RAGGIUNGI, GARA -> Lang.t(sender, chiave, "point", attiva.cosa);
            case COOPERATIVA -> {
                // Cooperative text follows the action; anything besides CUOCI and UCCIDI reads as
                // delivery.
                String coop = switch (attiva.azione) {
                    case CUOCI -> "mission.desc.coop-cook";
                    case UCCIDI -> "mission.desc.coop-kill";
                    default -> "mission.desc.coop-bring";
                };
                yield Lang.t(sender, coop, "n", attiva.quanti, "item", nome);
            }
        };
    }

    void avanza(Modello.Divinita divinita, Player player, int i) {
        Attiva attiva = this.di(divinita, player.getUniqueId());
        // Zero or negative steps, closed missions and non-participants change nothing.
        if (attiva == null || attiva.finita || !attiva.partecipa(player.getUniqueId()) || i <= 0) {
            return;
        }
        attiva.partecipato.add(player.getUniqueId());
        // merge returns the new personal count, used for messages and the goal check.
        int fatti = attiva.progresso.merge(player.getUniqueId(), i, Integer::sum);
        // Cooperative missions succeed on the shared total. Example: quanti 30 with 25 done and 5
        // more completes it, and every participant is rewarded.
        if (attiva.tipo == Regole.Missione.COOPERATIVA) {
            attiva.totale += i;
            if (attiva.totale < attiva.quanti) {
                this.plugin.msgT(player, "mission.coop-progress", "total", attiva.totale, "n", attiva.quanti,
                        "you", fatti);
                return;
            }
            this.plugin.alCulto(divinita,
                    Lang.t(null, "mission.coop-done", "total", attiva.totale, "item", Regole.nomeCosa(attiva.cosa)));
            this.riescePerTutti(divinita, attiva);
            return;
        }
        // Not there yet: delivery missions also name the item.
        if (fatti < attiva.quanti) {
            boolean sfida = Regole.sfida(attiva.tipo);
            this.plugin.msg(player,
                    attiva.azione == Regole.Missione.PORTA
                    ? Lang.t(player, sfida ? "mission.progress-challenge-item" : "mission.progress-item",
                            "done", fatti, "item", Regole.nomeCosa(attiva.cosa), "n", attiva.quanti)
                    : Lang.t(player, sfida ? "mission.progress-challenge" : "mission.progress",
                            "done", fatti, "n", attiva.quanti));
            return;
        }
        // Competitive types: the first to reach the amount wins and the mission ends.
        if (Regole.competitiva(attiva.tipo)) {
            this.vince(divinita, attiva, player);
            return;
        }
        // Otherwise the player alone succeeds with quota 1.
        this.riesce(divinita, attiva, player, 1);
    }

    /** Chiude una sfida con il suo vincitore. */
    private void vince(Modello.Divinita divinita, Attiva attiva, Player player) {
        // A closed mission or an offline winner changes nothing.
        if (attiva.finita || player == null) {
            return;
        }
        plugin.aTutti(Lang.t(null, "mission.challenge-won",
            "player", player.getName(), "god", divinita.nome));
        plugin.diceAlCulto(divinita, "sfida-vinta", Dio.v("giocatore", player.getName()));
        // The winner gets quota 2; others fall to chiudi's failure handling.
        riesce(divinita, attiva, player, 2);
        chiudi(divinita, attiva, true);
    }

    void riesce(Modello.Divinita divinita, Attiva attiva, Player player, int quota) {
        // Added to the set first, so the checks below already treat the player as finished.
        attiva.riusciti.add(player.getUniqueId());
        Modello.Membro membro = divinita.membro(player.getUniqueId());
        if (membro != null) {
            membro.missioni++;
            membro.ignorate = 0; // ha obbedito: il conto riparte pulito
            membro.saltate = 0; // e senza più lavori cancellati

            membro.obbligoDa = 0;
            // Success also clears the player's death count for lightning.
            morti.remove(player.getUniqueId());
        }
        boolean sfida = Regole.sfida(attiva.tipo);
        plugin.dice(divinita, player, "missione-riuscita",
            Dio.v("giocatore", player.getName()));
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        // premia returns the reward text; empty means nothing was given.
        String premio = plugin.favori.premia(divinita, player, membro, quota);
        // Il titolone con il premio ottenuto.
        player.showTitle(Title.title(
            Component.text(Lang.t(player,
                sfida ? "mission.won-challenge-title" : "mission.done-title"),
                NamedTextColor.GREEN),
            Component.text(premio.isEmpty()
                ? Lang.t(player, "mission.done-satisfied", "god", divinita.nome)
                : Lang.t(player, "mission.done-reward", "god", divinita.nome, "reward", premio),
                NamedTextColor.YELLOW)));
        // The mood changes by the configured amount for each success.
        plugin.umore.cambia(divinita, plugin.umoreMissione,
            Lang.t(null, "mission.mood-done"), player);
        // Il coniuge che non partecipa riceve comunque un premio, tranne nelle sfide.
        Modello.Membro coniuge = membro == null || membro.coniuge == null ? null
            : divinita.membro(membro.coniuge);
        // The spouse must be online, not paused, and not in this mission in any way.
        Player giocatoreConiuge = coniuge == null ? null : Bukkit.getPlayer(coniuge.id);
        if (!sfida && giocatoreConiuge != null && !plugin.inPausa(giocatoreConiuge.getUniqueId())
            && !attiva.riusciti.contains(coniuge.id)
            && !attiva.partecipa(coniuge.id)) {
            plugin.favori.premia(divinita, giocatoreConiuge, coniuge, 1);
            plugin.msgT(giocatoreConiuge, "mission.spouse-reward", "player", player.getName());
        }
        plugin.segna(divinita);
        // Le missioni non competitive si chiudono quando nessun partecipante resta online.
        if (Regole.competitiva(attiva.tipo) || attiva.tipo == Regole.Missione.CAMPIONE) {
            // Those types close elsewhere: at the win or at the deadline.
            return;
        }
        // Closes once no participant still playing is online; if someone is, the mission goes on.
        boolean tutti = true;
        for (UUID id : attiva.progresso.keySet()) {
            if (!attiva.partecipa(id)) {
                continue;
            }
            if (Bukkit.getPlayer(id) != null) {
                tutti = false;
            }
        }
        if (tutti) {
            chiudi(divinita, attiva, true);
        }
    }

    /** Premia tutti i partecipanti online e chiude. */
    void riescePerTutti(Modello.Divinita d, Attiva attiva) {
        // Ignored on a closed mission, so two closing paths do not reward twice.
        if (attiva == null || attiva.finita) {
            return;
        }
        premiaTutti(d, attiva, 1);
        chiudi(d, attiva, true);
    }

    /** Solo chi ha davvero giocato prende il favore. */
    void riesceChiHaGiocato(Modello.Divinita div, Attiva attiva) {
        if (attiva == null || attiva.finita) {
            return;
        }
        // A defense rewards only participants who played.
        List<Player> vincitori = new ArrayList<>();
        for (UUID id : attiva.progresso.keySet()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null && attiva.partecipa(id) && attiva.giocato.contains(id)) {
                vincitori.add(player);
            }
        }
        for (Player player : vincitori) {
            // All are marked first, so riesce sees nobody left and closes after the first reward;
            // the loop still rewards the rest, and the closing call below does nothing.
            attiva.riusciti.add(player.getUniqueId());
        }
        for (Player player : vincitori) {
            riesce(div, attiva, player, 1);
        }
        chiudi(div, attiva, true);
    }

    /** Chiude la missione come fallita. */
    void fallita(Modello.Divinita div, Attiva attiva) {
        if (attiva == null || attiva.finita) {
            return;
        }
        // furtivo false: a failure with players to punish costs mood.
        chiudi(div, attiva, false);
    }

    /** Opera compiuta: premia tutti i partecipanti con quota 2. */
    void operaCompiuta(Modello.Divinita d, Attiva attiva) {
        if (attiva == null || attiva.finita) {
            return;
        }
        // A finished work counts double.
        premiaTutti(d, attiva, 2);
        chiudi(d, attiva, true);
    }

    private void premiaTutti(Modello.Divinita d, Attiva attiva, int quota) {
        // Only online participants still playing; absent ones fall to chiudi's failure handling.
        List<Player> presenti = new ArrayList<>();
        for (UUID id : attiva.progresso.keySet()) {
            Player pl = Bukkit.getPlayer(id);
            if (pl != null && attiva.partecipa(id)) {
                presenti.add(pl);
            }
        }
        for (Player pl : presenti) {
            // Everyone is marked before any reward, so the first riesce already closes the mission
            // for non-competitive types; the later calls still reward their player.
            attiva.riusciti.add(pl.getUniqueId());
        }
        for (Player pl : presenti) {
            riesce(d, attiva, pl, quota);
        }
    }

    /** Chiude la missione senza punire nessuno. */
    void chiudiSenzaPunizioni(Modello.Divinita div, Attiva attiva) {
        if (attiva != null && !attiva.finita) {
            // Everyone counts as out, so chiudi punishes no one and the close counts as quiet.
            attiva.fuori.addAll(attiva.progresso.keySet());
            chiudi(div, attiva, true);
        }
    }

    /** Se l'altare si sposta, le missioni legate al vecchio luogo si scordano. */
    void altareCambiato(Modello.Divinita div) {
        List<Attiva> vive = soli(div);
        Attiva principale = attive.get(chiave(div));
        if (principale != null) {
            vive.add(principale);
        }
        for (Attiva attiva : vive) {
            // Gathering, scenes, deliveries and sacrifices depend on the altar, so they close
            // without punishment.
            if (!attiva.finita && (Regole.conRaduno(attiva.tipo)
                || Regole.scena(attiva.tipo)
                || attiva.azione == Regole.Missione.PORTA
                || attiva.tipo == Regole.Missione.SACRIFICIO)) {
                chiudiSenzaPunizioni(div, attiva);
            }
        }
    }

    /** Consegna per le missioni PORTA: avanza della quantità portata. */
    void consegna(Modello.Divinita div, Player player, Map<String, Integer> buste) {
        Attiva a = di(div, player.getUniqueId());
        // Not a live delivery, or not playing: nothing is counted.
        if (a == null || a.finita || a.azione != Regole.Missione.PORTA
            || !a.partecipa(player.getUniqueId())) {
            return;
        }
        // Items are matched by exact key; an absent key gives 0, which avanza ignores.
        avanza(div, player, buste.getOrDefault(a.cosa, 0));
    }

    /**
     * Controlla ogni partecipante rispetto alla sua meta: arrivo, avvicinamento,
     * particelle e, nel SOSPESO, il contatto col suolo.
     */
    private void vicinanza(Modello.Divinita d, Attiva attiva) {
        // A mission without a usable point skips the check.
        if (attiva.punto == null || attiva.punto.getWorld() == null) {
            return;
        }
        long ora = System.currentTimeMillis();
        boolean toccato = false;
        // A copy, because a success or close can change the map during the loop.
        for (UUID uid : new ArrayList<>(attiva.progresso.keySet())) {
            if (attiva.finita) {
                return;
            }
            if (!attiva.partecipa(uid)) {
                continue;
            }
            Player vivo = Bukkit.getPlayer(uid);
            Location meta = attiva.meta(uid);
            // Only players online in the world of their target.
            if (vivo == null || meta == null || !vivo.getWorld().equals(meta.getWorld())) {
                continue;
            }
            // Touching ground ends SOSPESO for the player; the close check runs once after the
            // loop.
            if (attiva.tipo == Regole.Missione.SOSPESO && toccaTerra(attiva, vivo, ora)) {
                esceDalSospeso(d, attiva, vivo);
                plugin.erroreT(vivo, "mission.touched-ground");
                toccato = true;
                continue;
            }
            // End rod sparks over the delivery chest within 48 blocks, on one step in four.
            if (attiva.punto2 != null && vivo.getLocation().distance(attiva.punto2) <= 48
                && random.nextInt(4) == 0) {
                attiva.punto2.getWorld().spawnParticle(Particle.END_ROD,
                    attiva.punto2.clone().add(0.5, 1.0, 0.5), 6, 0.4, 1.0, 0.4, 0.0);
            }
            double ora_dist = vivo.getLocation().distance(meta);
            // Arriving within 3 blocks: a race is won at once, a normal point just succeeds.
            if (attiva.azione == Regole.Missione.RAGGIUNGI && ora_dist <= 3) {
                if (attiva.tipo == Regole.Missione.GARA) {
                    attiva.partecipato.add(uid);
                    vince(d, attiva, vivo);
                    return;
                }
                riesce(d, attiva, vivo, 1);
                continue;
            }
            // Chi si è avvicinato di almeno 20 blocchi dalla partenza conta come partecipante.
            Double dist0 = attiva.partenza.putIfAbsent(uid, ora_dist);
            // The first distance measured is kept as the start. Example: 180 blocks then 155
            // counts as taking part.
            if (dist0 != null && dist0 - ora_dist >= 20) {
                attiva.partecipato.add(uid);
            }
            // Particelle sulla meta, se è vicina.
            if (ora_dist <= 48 && random.nextInt(4) == 0) {
                // Sparks over the target within 48 blocks, on one step in four.
                meta.getWorld().spawnParticle(Particle.END_ROD,
                    meta.clone().add(0, 1.0, 0), 6, 0.4, 1.0, 0.4, 0.0);
            }
        }
        if (toccato) {
            // Closes if no one playing is online after the falls.
            chiudiSeVuota(d, attiva);
        }
    }

    /** Chi si era già avvicinato abbastanza esce con un castigo leggero; gli altri sono solo caduti. */
    private void esceDalSospeso(Modello.Divinita d, Attiva a, Player pl) {
        UUID id = pl.getUniqueId();
        // The start distance decides the outcome.
        Double dist0 = a.partenza.get(id);
        Location pedana = a.meta(id);
        // At least 20 blocks closer than at the start: out with the light punishment; otherwise
        // only a fall, and chiudi decides.
        if (dist0 != null && pedana != null && pedana.getWorld() == pl.getWorld()
            && dist0 - pl.getLocation().distance(pedana) >= 20) {
            a.fuori.add(id);
            castigoLeggero(d, pl, false);
        } else {
            a.caduti.add(id);
        }
    }

    void perdeSospeso(Modello.Divinita d, Attiva attiva, Player player, String message) {
        // Only for a live mission the player still plays.
        if (attiva.finita || !attiva.partecipa(player.getUniqueId())) {
            return;
        }
        esceDalSospeso(d, attiva, player);
        plugin.erroreT(player, message);
        // The subsystem is told the player's run ended.
        plugin.sospesi.fine(player.getUniqueId());
        chiudiSeVuota(d, attiva);
    }

    private void chiudiSeVuota(Modello.Divinita d, Attiva attiva) {
        // Repeated calls on a closed mission do nothing.
        if (attiva.finita) {
            return;
        }
        for (UUID id : attiva.progresso.keySet()) {
            // One playing participant online keeps the mission open.
            if (attiva.partecipa(id) && Bukkit.getPlayer(id) != null) {
                return;
            }
        }
        // Quiet close if anyone succeeded.
        chiudi(d, attiva, !attiva.riusciti.isEmpty());
    }

    private boolean toccaTerra(Attiva a, Player pl, long ora) {
        UUID id = pl.getUniqueId();
        Location posto = pl.getLocation();
        // Free ground restarts the grace from here and hides the bar.
        if (terraLibera(posto)) {
            a.grazia.put(id, ora + plugin.sospesoGraziaMillis);
            a.graziaDa.put(id, posto);
            togliBarra(a, id);
            return false;
        }
        // Without an entry, grace ends at start plus the grace time.
        long fine = a.grazia.getOrDefault(id, a.inizio + plugin.sospesoGraziaMillis);
        boolean fermoATerra = plugin.sospesi.aTerra(pl);
        // Grace over: the first time, the bar is removed with a title and sound. From then on any
        // time on the ground counts.
        if (ora >= fine) {
            if (togliBarra(a, id)) {
                plugin.titolo(pl, false, Lang.t(pl, "mission.airborne-live-title"),
                    Lang.t(pl, "mission.airborne-live-subtitle"));
                pl.playSound(pl.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_CURSE, 0.7f, 1.2f);
            }
            return fermoATerra;
        }
        Location p0 = a.graziaDa.get(id);
        // During grace, moving more than 8 blocks along the ground from the grace point counts as
        // touching ground at once.
        if (fermoATerra && p0 != null && p0.getWorld() == posto.getWorld()
            && Math.hypot(posto.getX() - p0.getX(), posto.getZ() - p0.getZ()) > GRAZIA_BLOCCHI) {
            return true;
        }
        // Paused players get no bar and do not fail.
        if (plugin.inPausa(id)) {
            return false;
        }
        // Seconds rounded up.
        long secondi = (fine - ora + 999) / 1000;
        BossBar barra = a.barre.computeIfAbsent(id, k -> {
            BossBar b = Bukkit.createBossBar("", BarColor.YELLOW, BarStyle.SEGMENTED_10, new BarFlag[0]);
            b.addPlayer(pl);
            return b;
        });
        barra.setTitle(Lang.t(pl, fermoATerra ? "mission.airborne-bar-ground" : "mission.airborne-bar", "seconds", secondi));
        barra.setColor(fermoATerra ? BarColor.RED : BarColor.YELLOW);
        // Fraction of the grace left, clamped to 0..1; the divisor is at least 1, so a zero grace
        // time does not divide by zero.
        barra.setProgress(Math.max(0, Math.min(1, (double) (fine - ora)
            / Math.max(1, plugin.sospesoGraziaMillis))));
        // Ticking in the last five seconds while standing.
        if (fermoATerra && secondi <= 5) {
            pl.playSound(pl.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1f);
        }
        return false;
    }

    private static boolean togliBarra(Attiva a, UUID id) {
        // Answers whether a bar was shown, so the end title plays once.
        BossBar barra = a.barre.remove(id);
        if (barra == null) {
            return false;
        }
        barra.removeAll();
        return true;
    }

    /** Forzieri delle missioni TRASPORTO e PELLEGRINAGGIO. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onForziere(PlayerInteractEvent event) {
        // Only right clicks on a block.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }
        if (!forzieri) {
            return;
        }
        Block blocco = event.getClickedBlock();
        if (blocco.getType() != Material.CHEST) {
            return;
        }
        for (Attiva a : attive.values()) {
            if (a.finita) {
                continue;
            }
            // Transport chests open only for players who still play or succeeded; the click itself
            // goes on normally.
            if (a.tipo == Regole.Missione.TRASPORTO
                && (stesso(blocco, a.punto) || stesso(blocco, a.punto2))) {
                // Lo aprono solo i partecipanti e chi è già riuscito.
                if (!a.partecipa(event.getPlayer().getUniqueId())
                    && !a.riusciti.contains(event.getPlayer().getUniqueId())) {
                    event.setCancelled(true);
                    plugin.erroreT(event.getPlayer(), "mission.chest-not-yours",
                        "god", a.dio);
                }
                return;
            }
            // The pilgrimage chest never opens as an inventory: the click is cancelled and the
            // mission handled here.
            if (a.tipo != Regole.Missione.PELLEGRINAGGIO || !stesso(blocco, a.punto)) {
                continue;
            }
            Modello.Divinita div = plugin.dio(a.dio);
            if (div == null) {
                return;
            }
            event.setCancelled(true);
            // Il forziere non si apre come inventario: lo apre solo chi partecipa
            // o è già riuscito, e premia tutti.
            if (!a.partecipa(event.getPlayer().getUniqueId())
                && !a.riusciti.contains(event.getPlayer().getUniqueId())) {
                plugin.erroreT(event.getPlayer(), "mission.coffer-not-yours",
                    "god", div.nome);
                return;
            }
            // The first allowed click ends the pilgrimage for everyone.
            apreForziere(div, a, event.getPlayer());
            return;
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onRotturaForziere(BlockBreakEvent event) {
        // I blocchi delle missioni in corso non si rompono.
        for (Attiva a : attive.values()) {
            // Blocks at live mission points of chest types cannot be broken; SOSPESO uses the
            // emerald message.
            if (a.finita || !haBlocchi(a.tipo)) {
                continue;
            }
            if (stesso(event.getBlock(), a.punto) || stesso(event.getBlock(), a.punto2)) {
                event.setCancelled(true);
                plugin.erroreT(event.getPlayer(),
                    a.tipo == Regole.Missione.SOSPESO ? "mission.emerald-unbreakable" : "mission.chest-unbreakable");
                return;
            }
        }
        // Né i blocchi posati dalle missioni.
        if (posato(event.getBlock())) {
            // Posted blocks are kept even after their mission closed.
            event.setCancelled(true);
            plugin.erroreT(event.getPlayer(), "mission.emerald-unbreakable");
        }
    }

    private void apreForziere(Modello.Divinita div, Attiva a, Player pl) {
        plugin.aTutti(Lang.t(null, "mission.coffer-opened",
            "player", pl.getName(), "god", div.nome));
        // A lightning effect with no damage over the chest.
        a.punto.getWorld().strikeLightningEffect(a.punto); // il fulmine
        // Every online participant still playing is rewarded, not only the opener.
        premiaTutti(div, a, 1); // il forziere premia tutti i partecipanti
        chiudi(div, a, true);
    }

    // Conta quanto cuoce ogni fornace per le missioni CUOCI, da riscuotere all'estrazione.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCotto(FurnaceSmeltEvent event) {
        // No smelting mission open: nothing to count.
        if (cotture == 0) {
            return;
        }
        String risultato = event.getResult().getType().name();
        String cella = null;
        // The amount is counted per mission whose target matches the result, keyed by furnace.
        for (Attiva a : attive.values()) {
            if (a.finita || a.azione != Regole.Missione.CUOCI
                || !a.cosa.equalsIgnoreCase(risultato)) {
                continue;
            }
            if (cella == null) {
                // The furnace key is built once.
                cella = posto(event.getBlock().getLocation());
            }
            a.cotti.merge(cella, event.getResult().getAmount(), Integer::sum);
        }
    }

    // All'estrazione avanza solo quanto è stato davvero cotto in quella fornace.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCottura(FurnaceExtractEvent event) {
        Modello.Divinita d = plugin.cultoDi(event.getPlayer().getUniqueId());
        Attiva a = di(d, event.getPlayer().getUniqueId());
        // Only the extracting player's own smelting mission for that item.
        if (a == null || a.azione != Regole.Missione.CUOCI
            || !a.cosa.equalsIgnoreCase(event.getItemType().name())) {
            return;
        }
        String cella = posto(event.getBlock().getLocation());
        int conteggiato = a.cotti.getOrDefault(cella, 0);
        // Credit never exceeds what was counted. Example: 5 counted and 8 taken credits 5.
        int davvero = Math.min(event.getItemAmount(), conteggiato);
        if (davvero <= 0) {
            return;
        }
        // What is credited is subtracted, so it cannot be counted twice.
        a.cotti.merge(cella, -davvero, Integer::sum);
        avanza(d, event.getPlayer(), davvero);
    }

    /** Uccisioni: sacrifici con la freccia e missioni UCCIDI. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onUccisione(EntityDeathEvent event) {
        LivingEntity morto = event.getEntity();
        // Scene creatures never count.
        if (diScena(morto)) {
            return;
        }
        // Sacrificio con la freccia: conta il giocatore che l'ha scoccata.
        if (!(morto instanceof Player)
            && morto.getLastDamageCause() instanceof EntityDamageByEntityEvent colpo
            && colpo.getDamager() instanceof AbstractArrow freccia
            && freccia.getShooter() instanceof Player tiratore) {
            // An arrow kill counts toward the shooter's sacrifice, whoever gets the kill credit.
            sacrificioFreccia(tiratore, morto);
        }
        Player killer = morto.getKiller();
        if (killer == null) {
            return;
        }
        Modello.Divinita div = plugin.cultoDi(killer.getUniqueId());
        Attiva a = di(div, killer.getUniqueId());
        // Only the killer's UCCIDI mission for that entity type counts.
        if (a == null || a.azione != Regole.Missione.UCCIDI
            || !a.cosa.equalsIgnoreCase(event.getEntity().getType().name())) {
            return;
        }
        avanza(div, killer, 1);
    }

    /** Il tier d'armatura più alto in tutto l'inventario. */
    static int tierDi(Player player) {
        // Reads the whole inventory, not only worn armor, so carried armor counts.
        int tier = 0;
        for (ItemStack pezzo : player.getInventory().getContents()) {
            if (pezzo != null && !pezzo.getType().isAir()) {
                tier = Math.max(tier, Regole.tierArmatura(pezzo.getType().name()));
            }
        }
        return tier;
    }

    /**
     * L'ANTI-FURBI: confronta l'armatura di chi combatte in missione con il tier
     * registrato per lui e, se è furbo, lo punisce.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCombatte(EntityDamageByEntityEvent event) {
        // Anti-cheat off, or no mission open: nothing to check.
        if (!plugin.antiFurbi || attive.isEmpty()) {
            return;
        }
        // I danni che coinvolgono gli ostacoli del plugin non contano.
        if (plugin.ostacoli.mio(event.getDamager())
            || plugin.ostacoli.mio(event.getEntity())) {
            // Hits involving obstacle creatures are ignored.
            return;
        }
        // The attacker is a player or the shooter of a projectile; otherwise the hit player is
        // checked.
        Player attaccante = giocatore(event.getDamager());
        if (attaccante == null && event.getEntity() instanceof Player subito) {
            attaccante = subito;
        }
        if (attaccante == null) {
            return;
        }
        Attiva a = mia(attaccante.getUniqueId());
        // Not checked during preparation, once caught, or while stripped.
        if (a == null || a.inPreparazione() || scoperti.contains(attaccante.getUniqueId())
            || a.spogliati.contains(attaccante.getUniqueId())) {
            return;
        }
        // A starting tier within tolerance is never checked.
        int addosso = a.tier.getOrDefault(attaccante.getUniqueId(), 0);
        if (addosso <= Math.max(0, plugin.antiFurbiTolleranza)) {
            return; // niente armature, niente da guardare
        }
        int tierOra = tierDi(attaccante);
        // Regole.furbo decides from starting tier, current tier and tolerance.
        if (!Regole.furbo(addosso, tierOra, plugin.antiFurbiTolleranza)) {
            return;
        }
        Modello.Divinita div = plugin.dio(a.dio);
        // Caught once per mission: chiudi clears the mark at close.
        scoperti.add(attaccante.getUniqueId());
        malusFurbi.put(attaccante.getUniqueId(), System.currentTimeMillis()
            + plugin.antiFurbiMinuti * 60_000L);
        // 1,200 ticks per minute. Example: 3 minutes gives 3,600 ticks.
        int ticks = plugin.antiFurbiMinuti * 1200;
        attaccante.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, ticks, 0));
        attaccante.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, 0));
        attaccante.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, ticks, 0));
        if (div != null) {
            plugin.dice(div, attaccante, "furbo", Dio.v("giocatore", attaccante.getName()));
            plugin.titolo(attaccante, false,
                Lang.t(attaccante, "mission.caught-title", "god", Dio.grande(div)),
                Lang.t(attaccante, "mission.caught-subtitle", "minutes", plugin.antiFurbiMinuti));
        }
        // Chi era partito con armatura pesante e ora ne ha poca è escluso, salvo il campione.
        if (addosso >= 3 && tierOra < 3 && !attaccante.getUniqueId().equals(a.campione)) {
            // Taken out and the mission closes if that leaves nobody.
            a.fuori.add(attaccante.getUniqueId());
            plugin.msgT(attaccante, "mission.armor-removed");
            if (div != null) {
                chiudiSeVuota(div, a);
            }
        }
    }

    /** Chi ha perso l'equipaggiamento non è più controllato dall'ANTI-FURBI e conta come partecipante. */
    void spogliato(Player player) {
        // Only players in a mission are marked.
        Attiva a = mia(player.getUniqueId());
        if (a == null) {
            return;
        }
        a.spogliati.add(player.getUniqueId());
        a.partecipato.add(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMorto(PlayerDeathEvent event) {
        // Death strips the player and also marks the death, so /back is left to the normal
        // command.
        spogliato(event.getEntity());
        Attiva a = mia(event.getEntity().getUniqueId());
        if (a != null) {
            a.morti.add(event.getEntity().getUniqueId());
        }
        // The swarm leaves with the death.
        togliSciame(event.getEntity().getUniqueId());
    }

    /** Vivo, online, non a terra e con un'armatura che non lo fa risultare furbo. */
    private boolean ripreso(Attiva a, UUID id) {
        Player pl = Bukkit.getPlayer(id);
        // The same test the anti-cheat handler uses, with the recorded tier.
        return pl != null && !pl.isDead() && !aTerra(pl)
            && !Regole.furbo(a.tier.getOrDefault(id, 0), tierDi(pl), plugin.antiFurbiTolleranza);
    }

    // Esclude i mob evocati dai livelli di LevelledMobs.
    private static final NamespacedKey NO_LEVEL = NamespacedKey.fromString("levelledmobs:nolevel");

    /** Un sacrificio abbastanza grande toglie il malus ancora in corso. */
    void sacrificioFurbo(Player p, int quanto) {
        Long fino = malusFurbi.get(p.getUniqueId());
        // The malus is lifted only by a big enough sacrifice while the entry exists.
        if (fino == null || quanto < plugin.antiFurbiSacrificio) {
            return;
        }
        malusFurbi.remove(p.getUniqueId());
        // Effects are removed only while still due and while mining fatigue shows.
        if (fino >= System.currentTimeMillis() && p.hasPotionEffect(PotionEffectType.MINING_FATIGUE)) {
            p.removePotionEffect(PotionEffectType.WEAKNESS);
            p.removePotionEffect(PotionEffectType.SLOWNESS);
            p.removePotionEffect(PotionEffectType.MINING_FATIGUE);
            plugin.msgT(p, "mission.malus-removed");
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onComando(PlayerCommandPreprocessEvent e) {
        // '/tpa name' toward the hunted player becomes the mission teleport, except for the
        // champion.
        if (Regole.comandoTpa(e.getMessage())) {
            Attiva m = mia(e.getPlayer().getUniqueId());
            // Splits on spaces; the second word is the target name.
            var p = e.getMessage().trim().split("\\s+");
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
            // Players who died keep their normal /back.
            if (m != null && m.morti.contains(e.getPlayer().getUniqueId())) {
                return;
            }
            // During preparation /back goes back to where the player was.
            if (m != null && m.inPreparazione() && m.ritorno.containsKey(e.getPlayer().getUniqueId())) {
                e.setCancelled(true);
                tornaAPrepararsi(m, e.getPlayer());
                return;
            }
            // After preparation, /back from a mission teleport counts as refusing.
            if (m != null && m.ritorno.containsKey(e.getPlayer().getUniqueId())) {
                e.setCancelled(true);
                rinuncia(e.getPlayer());
                return;
            }
        }
        // In missione, finita la preparazione, i comandi di viaggio sono vietati.
        Attiva m = mia(e.getPlayer().getUniqueId());
        // Ops, non-participants and preparation are never blocked.
        if (plugin.op(e.getPlayer()) || m == null || m.inPreparazione()) {
            return;
        }
        if (Regole.comandoVietato(e.getMessage(), plugin.comandiVietati)) {
            e.setCancelled(true);
            plugin.erroreT(e.getPlayer(), "mission.no-travel");
        }
    }

    private static Player giocatore(Entity e) {
        // A player, or the player who shot the projectile.
        if (e instanceof Player p) {
            return p;
        }
        if (e instanceof org.bukkit.entity.Projectile pr && pr.getShooter() instanceof Player p) {
            return p;
        }
        return null;
    }

    private void chiudi(Modello.Divinita d, Attiva m, boolean furtivo) {
        // Closes once: later calls do nothing.
        if (m.finita) {
            return;
        }
        m.finita = true;
        // Removes only this exact mission, so a newer one under the same key stays.
        attive.remove(m.chiave, m);
        contaTrasporti();
        pulisci(m);
        // Caught players may be caught again in the next mission.
        scoperti.removeAll(m.progresso.keySet());
        if (m.solo == null) {
            // Only shared missions restart the god's interval.
            d.ultimaMissione = System.currentTimeMillis();
        }
        if (m.tipo == Regole.Missione.CACCIA) {
            plugin.caccia.finita(d, m);
        }
        plugin.sfide.finita(m);
        List<String> fermi = new ArrayList<>();
        List<String> sconfitti = new ArrayList<>();
        List<String> provati = new ArrayList<>();
        for (UUID u : m.progresso.keySet()) {
            // Winners, those out, refusers and excused players are spared.
            if (m.riusciti.contains(u) || m.fuori.contains(u) || m.rinunciati.contains(u)
                    || m.scusati.contains(u)) {
                continue;
            }
            Modello.Membro mem = d.membro(u);
            Player gr = Bukkit.getPlayer(u);
            boolean obbligato = mem != null && m.obbligati.contains(u);
            // Obliged players who failed are due again after the retry delay.
            if (obbligato) {
                mem.obbligoDa = System.currentTimeMillis() + plugin.obbligoRiprovaMillis;
                if (gr != null) {
                    plugin.msgT(gr, "mission.mandatory-again", "minutes", plugin.obbligoRiprovaMillis / 60000L);
                }
            }
            // Offline, dead or absent members, and champion missions, get no punishment.
            if (mem == null || gr == null || gr.isDead()
                    || m.tipo == Regole.Missione.CAMPIONE) {
                continue;
            }
            // Chi ha partecipato senza riuscire riceve solo un castigo leggero.
            if (!obbligato && m.partecipato.contains(u) && !m.caduti.contains(u)) {
                (Regole.competitiva(m.tipo) ? sconfitti : provati).add(mem.nome);
                // Took part but failed: the light punishment, and the skip count restarts.
                mem.saltate = 0;
                castigoLeggero(d, gr, Regole.sfida(m.tipo));
                continue;
            }
            mem.ignorate++;
            // Skipped when obliged or not taking part, otherwise reset. Example: saltate 2,
            // obliged, becomes 3.
            mem.saltate = obbligato || !m.partecipato.contains(u) ? mem.saltate + 1 : 0;
            fermi.add(mem.nome);
            // Queued: the player is looked up again, and must be online and alive.
            plugin.budget.accoda("castigo:" + u, () -> {
                Player o = Bukkit.getPlayer(u);
                if (o != null && !o.isDead()) {
                    punisci(d, o, mem);
                }
            });
        }
        // Only a close that is not quiet, with anyone to blame, costs mood.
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
        // Bars are hidden from all players and dropped.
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
        // Every player's blocks are restored.
        for (var c : m.messi.entrySet()) {
            sgombera(c.getValue(), Bukkit.getPlayer(c.getKey()));
        }
        m.messi.clear();
        // Types without blocks end here.
        if (!haBlocchi(m.tipo)) {
            return;
        }
        // Le casse si tolgono quando la zona attorno è caricata.
        if (m.tipo == Regole.Missione.SOSPESO) {
            // SOSPESO blocks go once their area is ready.
            for (Location b : m.blocchiDio) {
                if (b.getWorld() == null) {
                    continue;
                }
                plugin.pronti.quando(b.getWorld(), Pronti.riquadro(b.getBlockX(), b.getBlockZ(), 0), true, () -> togliCassa(b));
            }
            m.blocchiDio.clear();
            return;
        }
        // Chest points go once their area is ready.
        for (Location b : new Location[]{m.punto, m.punto2}) {
            if (b == null || b.getWorld() == null) {
                continue;
            }
            plugin.pronti.quando(b.getWorld(), Pronti.riquadro(b.getBlockX(), b.getBlockZ(), 0), true, () -> togliCassa(b));
        }
        // Transport gifts are removed from every online player.
        if (m.tipo == Regole.Missione.TRASPORTO) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                togliDoni(p);
            }
        }
    }

    private void castigoLeggero(Modello.Divinita d, Player p, boolean sfida) {
        // Minutes times 60,000 ms.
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
        // Regole.punizione turns ignored missions into a level from 0 to 3.
        int lv = Regole.punizione(mem.ignorate, plugin.sogliaFulmini, plugin.sogliaLetto);
        plugin.dice(d, p, "castigo", Dio.v("giocatore", p.getName()));
        plugin.titolo(p, false, Lang.t(p, "mission.punish-title", "god", Dio.grande(d)),
                lv >= 3 ? Lang.t(p, "mission.punish-bed") : lv >= 2 ? Lang.t(p, "mission.punish-lightning") : lv >= 1 ? Lang.t(p, "mission.punish-malus", "minutes", plugin.castigoMinuti) : Lang.t(p, "mission.punish-nausea"));
        // Level 0: only nausea.
        if (lv == 0) {
            infliggi(p, "nausea", plugin.castigoNauseaSecondi * 1000L, 0);
        }
        long dur = plugin.castigoMinuti * 60000L;
        // Dal secondo livello: rallentamento e debolezza.
        if (lv >= 1) {
            infliggi(p, "slowness", dur, 0);
            infliggi(p, "weakness", dur, 0);
        }
        // A negative fatigue level means none.
        int fatica = Regole.fatica(mem.ignorate, plugin.sogliaFulmini, plugin.sogliaLetto);
        if (fatica >= 0) {
            infliggi(p, "mining_fatigue", dur, fatica);
        }
        // Dal terzo livello: fulmini.
        if (lv >= 2) {
            // Level 2 strikes once, and more strikes follow when configured.
            fulmine(p);
            if (plugin.fulminiCastigo > 1) {
                persecuzioni.put(p.getUniqueId(), new Persecuzione(
                        System.currentTimeMillis() + Regole.intervalloFulmine(
                                plugin.fulminiMinimo, plugin.fulminiMassimo, random.nextDouble()),
                        plugin.fulminiCastigo - 1));
            }
        }
        // Dal quarto livello: al letto.
        if (lv >= 3) {
            // Level 3 adds the bed and an assault.
            letto(d, p);
            assalto(p);
        }
    }

    /** L'assalto: un wither se il giocatore è all'aperto, altrimenti i vex. */
    private void assalto(Player p) {
        // Wither only when configured and in the open; otherwise vex, if any are configured.
        boolean wither = plugin.castigoWitherMinuti > 0 && allAperto(p);
        if (!wither && plugin.castigoVex <= 0) {
            return;
        }
        // A new assault restarts the kill count.
        uccisiVex.remove(p.getUniqueId()); // un nuovo assalto riparte da zero
        infliggi(p, VEX, (wither ? plugin.castigoWitherMinuti : plugin.castigoVexMinuti) * 60000L, 0);
    }

    /** All'aperto: nessun blocco sopra gli occhi del giocatore. */
    private static boolean allAperto(Player p) {
        org.bukkit.Location e = p.getEyeLocation();
        // The highest block is below eye level, so nothing covers the player.
        return e.getWorld().getHighestBlockYAt(e) < e.getBlockY();
    }

    /**
     * Aggiunge (o estende) un effetto di castigo su un giocatore, salvandolo così da
     * poterlo ripristinare anche se lo si riapplica più volte.
     */
    private void infliggi(Player p, String id, long dur, int livello) {
        // Repeats keep the longer time and the higher level.
        Map<String, Effetto> mappa = castighi.computeIfAbsent(p.getUniqueId(), k -> new HashMap<>());
        Effetto e = mappa.get(id);
        if (e == null) {
            e = new Effetto(dur, livello);
            mappa.put(id, e);
        } else {
            e.resta = Math.max(e.resta, dur);
            e.livello = Math.max(e.livello, livello);
        }
        // Dead or frozen players get it later, from castighi.
        if (!p.isDead() && !plugin.fermo(p)) {
            applica(p, id, e);
        }
        plugin.segnaGenerale();
    }

    private void applica(Player p, String id, Effetto e) {
        // VEX has no potion type: it maintains the swarm instead.
        PotionEffectType tipo = effetto(id);
        if (tipo == null) {
            sciame(p);
            return;
        }
        PotionEffect attuale = p.getPotionEffect(tipo);
        // Re-added only when missing or weaker. Duration in ticks, ms / 50, at least 20. Example:
        // 60,000 ms gives 1,200 ticks.
        if (attuale == null || attuale.getAmplifier() < e.livello) {
            p.addPotionEffect(new PotionEffect(tipo, (int) Math.max(20, e.resta / 50), e.livello));
        }
    }

    /** Ogni giro consuma un secondo dei castighi e li riapplica ai giocatori presenti. */
    private void castighi() {
        // Every sixtieth call expired entries are dropped and the state marked for saving.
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
        // An iterator, so empty entries can be removed.
        var it = castighi.entrySet().iterator();
        while (it.hasNext()) {
            var c = it.next();
            Player p = Bukkit.getPlayer(c.getKey());
            if (p == null) {
                continue;
            }
            // Segna quando il giocatore è stato visto online.
            long ora = System.currentTimeMillis();
            // Being online keeps the entries from expiring.
            for (Effetto e : c.getValue().values()) {
                e.visto = ora;
            }
            if (p.isDead()) {
                continue;
            }
            // Frozen players keep their time and lose their swarm.
            if (plugin.fermo(p)) {
                togliSciame(c.getKey());
                continue;
            }
            // Chi è in un rifugio sfugge all'assalto.
            boolean salvo = c.getValue().containsKey(VEX) && rifugioAssalto(p);
            // In a refuge the swarm leaves and the assault time stops.
            if (salvo) {
                togliSciame(c.getKey());
            }
            var effetti = c.getValue().entrySet().iterator();
            while (effetti.hasNext()) {
                var e = effetti.next();
                if (salvo && VEX.equals(e.getKey())) {
                    continue; // nel rifugio il tempo dell'assalto non scorre
                }
                // Each call counts as one second.
                e.getValue().resta -= 1000;
                if (e.getValue().resta > 0) {
                    applica(p, e.getKey(), e.getValue());
                } else {
                    // An ended VEX also removes the swarm.
                    effetti.remove();
                    if (VEX.equals(e.getKey())) {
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
        // Protected place or faction home.
        return Dio.protetta(loc) || plugin.fazioni.casaDi(loc) != null;
    }

    /** Scarta i malus scaduti e i castighi dei giocatori assenti da troppo tempo. */
    private void scadonoCastighi() {
        // Entries of absent players expire after the configured days.
        long limiteResta = System.currentTimeMillis() - plugin.resiGiorni * Regole.GIORNO_REALE;
        long ora = System.currentTimeMillis();

        // An expired malus can no longer be lifted.
        malusFurbi.values().removeIf(t -> t < ora);

        // Dropped only when offline and every effect was last seen before the limit.
        castighi.entrySet().removeIf(c -> Bukkit.getPlayer(c.getKey()) == null
                && c.getValue().values().stream().allMatch(eff -> eff.visto < limiteResta));
        // Kill counts go with their effect entries.
        uccisiVex.keySet().removeIf(u -> !castighi.containsKey(u));
    }

    // Mantiene lo sciame che assale il giocatore: un wither all'aperto, altrimenti i vex.
    private void sciame(Player p) {
        List<Entity> ss = sciami.computeIfAbsent(p.getUniqueId(), u -> new ArrayList<>());
        // 2304 is 48 squared: creatures gone, in another world, or 48 or more blocks away are
        // removed.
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
        // The swarm type is read from its first creature.
        boolean wither = !ss.isEmpty() && !(ss.get(0) instanceof org.bukkit.entity.Vex);
        // Se lo sciame non è più del tipo giusto, lo si cambia dopo un po'.
        if (!ss.isEmpty() && wither != aperto && (aperto || plugin.castigoVex > 0)) {
            // A swarm of the wrong kind is replaced only after it has been wrong for the
            // configured time.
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
            fuoriPosto.remove(p.getUniqueId());
        }
        // A wither appears 5 blocks up, offset by -4..4 on each side.
        if (ss.isEmpty() && aperto) {
            Location alto = p.getLocation().add(random.nextInt(9) - 4, 5, random.nextInt(9) - 4);
            ss.add(guardiano(alto, p));
            if (Sospesi.SONDA) {
                plugin.getLogger().info("sonda assalto wither " + ss.get(0).isValid()
                        + " a " + ss.get(0).getLocation().toVector() + " lui " + p.getLocation().toVector());
            }
            return;
        }
        // A wither swarm only has its target refreshed.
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
        // Vex are topped up to the configured count, 2 to 3 blocks up and -3..3 around.
        for (int i = ss.size(); i < plugin.castigoVex; i++) {
            Location dove = p.getLocation().add(random.nextInt(7) - 3, 2 + random.nextInt(2),
                    random.nextInt(7) - 3);
            ss.add(p.getWorld().spawn(dove, org.bukkit.entity.Vex.class, e -> {
                // Marked for punishment and for their victim, not saved, never despawned,
                // invulnerable, with no life limit.
                e.getPersistentDataContainer().set(NO_LEVEL, PersistentDataType.STRING, "dio");
                e.getPersistentDataContainer().set(chiaveCastigo, PersistentDataType.BYTE, (byte) 1);
                e.getPersistentDataContainer().set(chiaveBersaglio, PersistentDataType.STRING, p.getUniqueId().toString());
                e.setPersistent(false);
                e.setRemoveWhenFarAway(false);
                e.setInvulnerable(true);
                e.setLimitedLifetime(false);
            }));
        }
        // Every creature is pointed at the victim again.
        for (Entity v : ss) {
            if (v instanceof org.bukkit.entity.Mob m && m.getTarget() != p) {
                m.setTarget(p);
            }
        }
    }

    /**
     * Times each player was killed or downed by the assault, ending it at the configured count.
     */
    private final Map<UUID, Integer> uccisiVex = new HashMap<>();
    /**
     * Players with a check pending for the next tick, so one tick counts one hit.
     */
    private final Set<UUID> colpitiVex = new HashSet<>();

    @EventHandler(priority = EventPriority.LOWEST)
    @Ascolto.SenzaCronometro
    public void onColpoAssalto(EntityDamageEvent e) {
        // LOWEST priority: it sees every hit, cancelled or not.
        if (sciami.isEmpty()) {
            return;
        }
        if (!(e.getEntity() instanceof Player p)) {
            return;
        }
        List<Entity> ss = sciami.get(p.getUniqueId());
        if (ss == null || !dallAssalto(e, ss) || p.isDead() || aTerra(p) || !colpitiVex.add(p.getUniqueId())) {
            return;
        }
        // Al tick dopo si vede se il colpo l'ha ucciso o atterrato.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The next tick shows whether the hit killed or downed the player.
            colpitiVex.remove(p.getUniqueId());
            if (Sospesi.SONDA) {
                plugin.getLogger().info("sonda assalto colpo morto " + p.isDead() + " a terra "
                        + aTerra(p) + " conto " + uccisiVex.get(p.getUniqueId()));
            }
            if (!p.isDead() && !aTerra(p)) {
                return;
            }
            // Example: castigoVexUccisioni 2 ends the assault on the second kill.
            int morti = uccisiVex.merge(p.getUniqueId(), 1, Integer::sum);
            if (morti < plugin.castigoVexUccisioni) {
                return;
            }
            fineAssalto(p.getUniqueId());
        });
    }

    private static boolean dallAssalto(EntityDamageEvent e, List<Entity> ss) {
        // Hit by a swarm creature or by its projectile.
        if (e instanceof org.bukkit.event.entity.EntityDamageByEntityEvent ve) {
            Entity da = ve.getDamager();
            return ss.contains(da)
                    || da instanceof org.bukkit.entity.Projectile pr && pr.getShooter() instanceof Entity s && ss.contains(s);
        }
        // Wither damage counts only against a wither swarm.
        return e.getCause() == EntityDamageEvent.DamageCause.WITHER && !ss.isEmpty() && !(ss.get(0) instanceof org.bukkit.entity.Vex);
    }

    /** Chiude l'assalto contro il giocatore. */
    private void fineAssalto(UUID id) {
        if (Sospesi.SONDA) {
            plugin.getLogger().info("sonda assalto fine");
        }
        // Ending removes the count, the VEX effect and the swarm.
        uccisiVex.remove(id);
        Map<String, Effetto> c = castighi.get(id);
        if (c != null) {
            c.remove(VEX);
        }
        togliSciame(id);
        plugin.segnaGenerale();
    }

    /**
     * Since when each swarm is of the wrong kind.
     */
    private final Map<UUID, Long> fuoriPosto = new HashMap<>();

    /** Il fedele colpito dal fulmine mentre il danno è in corso. */
    private UUID castigato;
    private void togliSciame(UUID id) {
        // The wrong-kind timer goes with the swarm.
        fuoriPosto.remove(id);
        List<Entity> ss = sciami.remove(id);
        if (ss != null) {
            ss.forEach(this::congeda);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEsceSciame(PlayerQuitEvent e) {
        // The swarm leaves when the player logs out.
        togliSciame(e.getPlayer().getUniqueId());
    }

    /** I castighi come righe da salvare. */
    List<String> castighiDaSalvare() {
        java.util.List<String> r = new java.util.ArrayList<>();
        for (Map.Entry<UUID, Map<String, Effetto>> c : castighi.entrySet()) {
            for (Map.Entry<String, Effetto> e : c.getValue().entrySet()) {
                // Lines 'uuid;name;resta;level;seen'.
                r.add(c.getKey() + ";" + e.getKey() + ";" + e.getValue().resta
                        + ";" + e.getValue().livello + ";" + e.getValue().visto);
            }
        }
        return r;
    }

    void caricaCastighi(List<String> righe) {
        for (String r : righe) {
            String[] p = r.split(";");
            // Four or five fields with a known effect name; other lines are skipped.
            if (p.length < 4 || p.length > 5
                    || (!EFFETTI.contains(p[1]) && !VEX.equals(p[1]))) {
                continue;
            }
            try {
                Effetto e = new Effetto(Long.parseLong(p[2]), Integer.parseInt(p[3]));
                // Without a fifth field, seen is the load time.
                if (p.length == 5) {
                    e.visto = Long.parseLong(p[4]);
                }
                // A bad number or UUID skips just that line.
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
        // Every count, obligation and punishment is cleared.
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
        Attiva attiva = mia(id);
        if (attiva != null) {
            attiva.obbligati.remove(id);
        }
        Player pl = org.bukkit.Bukkit.getPlayer(id);
        if (pl != null) {
            for (String tag : EFFETTI) {
                // Potion effects are removed at once.
                pl.removePotionEffect(effetto(tag));
            }
            // I wither già mandati mollano la presa su di lui.
            for (org.bukkit.entity.Entity g : new java.util.ArrayList<>(guardiani)) {
                // Guardians on this player leave, except those of the staff.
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
        // The strike is visual; damage is dealt separately.
        pl.getWorld().strikeLightningEffect(pl.getLocation());
        int mortiFatte = morti.getOrDefault(pl.getUniqueId(), 0);
        double danno = plugin.fulmineDanni;
        // No damage configured: nothing is counted.
        if (danno <= 0) {
            return;
        }
        // Oltre le morti massime il fulmine lascia almeno un cuore.
        if (mortiFatte >= plugin.mortiMassime && pl.getHealth() <= danno) {
            // Past the death limit at least 2 health, one heart, is left.
            danno = Math.max(0, pl.getHealth() - 2);
        }
        // Conta come morte anche il fulmine che lo manda a terra.
        boolean eraATerra = aTerra(pl);
        // Set during the damage, so other handlers can tell it came from here.
        castigato = pl.getUniqueId();
        try {
            pl.damage(danno);
        } finally {
            castigato = null;
        }
        // Killed, or newly downed, counts as a death.
        if (pl.getHealth() <= 0 || !eraATerra && aTerra(pl)) {
            morti.merge(pl.getUniqueId(), 1, Integer::sum);
        }
    }

    boolean castigando(UUID id) {
        // True only inside the damage call.
        return id.equals(castigato);
    }

    /** Il marchio del giocatore a terra. */
    private static final org.bukkit.NamespacedKey A_TERRA =
            org.bukkit.NamespacedKey.fromString("assedio:a-terra");

    private static boolean aTerra(Player pl) {
        // True while the player carries this byte flag; this class only reads it.
        return pl.getPersistentDataContainer().has(A_TERRA,
                org.bukkit.persistence.PersistentDataType.BYTE);
    }

    /** Castigo del letto: attende che l'area del punto di rinascita sia pronta. */
    private void letto(Modello.Divinita d, Player pl) {
        // The spawn point's 7x7 chunks must be ready first.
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
        Location rinascita = pl.getRespawnLocation();
        if (rinascita == null || rinascita.getWorld() == null) {
            return;
        }
        // Protected spawn points are spared.
        if (Dio.protetta(rinascita)) {
            return;
        }
        plugin.dice(d, pl, "castigo-letto", Dio.v("giocatore", pl.getName()));
        Block blocco = rinascita.getBlock();
        // Only an actual bed explodes; the block is cleared first.
        if (Tag.BEDS.isTagged(blocco.getType())) {
            blocco.setType(Material.AIR);
            rinascita.getWorld().createExplosion(rinascita, 2.0F, false, plugin.castigoLettoRompe);
        }
    }

    /**
     * Evoca un guardiano di castigo contro il giocatore.
     */
    Entity guardiano(Location tetto, Player bersaglio) {
        // A real wither or a wither skeleton, by configuration.
        Class<? extends Entity> mostro = plugin.castigoWitherVero
                ? org.bukkit.entity.Wither.class
                : org.bukkit.entity.WitherSkeleton.class;
        Entity g =
                tetto.getWorld().spawn(tetto, mostro, e -> {
                    e.getPersistentDataContainer().set(NO_LEVEL,
                            org.bukkit.persistence.PersistentDataType.STRING,
                            "dio");
                });
        // Marked after spawning, together with its victim.
        g.getPersistentDataContainer().set(chiaveCastigo,
                org.bukkit.persistence.PersistentDataType.BYTE, (byte) 1);
        g.getPersistentDataContainer().set(chiaveBersaglio,
                org.bukkit.persistence.PersistentDataType.STRING,
                bersaglio.getUniqueId().toString());
        g.setPersistent(false);
        if (g instanceof org.bukkit.entity.Mob mob) {
            mob.setTarget(bersaglio);
        }
        // Recorded so guardians can be removed later.
        guardiani.add(g);
        return g;
    }

    /** Rimuove un guardiano. */
    void congeda(Entity e) {
        e.remove();
        // Removed from the world and from the record.
        guardiani.remove(e);
    }

    /** Vero per i guardiani di castigo e per i teschi che tirano. */
    boolean diCastigo(Entity e) {
        if (e == null) {
            return false;
        }
        // Marked creature, or a skull it shot.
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
        // Punishment creature or faction home creature.
        return diCastigo(e) || plugin.difese.diCasa(e, c);
    }

    boolean diScena(Entity e) {
        // Scene creatures carry the scene flag.
        return e != null && e.getPersistentDataContainer().has(chiaveScena,
                org.bukkit.persistence.PersistentDataType.STRING);
    }

    /** Marca i teschi tirati dai guardiani. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeschio(ProjectileLaunchEvent e) {
        // Skulls shot by marked shooters are marked as well.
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
        // Blocks stay unless breaking is allowed.
        if (!plugin.castigoWitherRompe && diCastigo(e.getEntity())) {
            e.setCancelled(true);
        }
    }

    /** Se non è permesso, le esplosioni dei guardiani non rompono blocchi. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onWitherEsplode(org.bukkit.event.entity.EntityExplodeEvent e) {
        // The explosion still happens, with no blocks broken.
        if (!plugin.castigoWitherRompe && diCastigo(e.getEntity())) {
            e.blockList().clear();
        }
    }

    /**
     * Un guardiano morto non lascia nulla; se era di uno sciame, si conta per l'assalto.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onWitherMorto(org.bukkit.event.entity.EntityDeathEvent e) {
        // No drops, no experience.
        if (!diCastigo(e.getEntity())) {
            return;
        }
        e.getDrops().clear();
        e.setDroppedExp(0);
        UUID bersaglio = null;
        // Finds the swarm the creature belonged to.
        for (var s : sciami.entrySet()) {
            if (s.getValue().contains(e.getEntity())) {
                bersaglio = s.getKey();
            }
        }
        if (bersaglio == null) {
            return; // guardiano fuori da ogni sciame
        }
        sciami.get(bersaglio).remove(e.getEntity());
        guardiani.remove(e.getEntity());
        // One guardian death ends the assault.
        fineAssalto(bersaglio);
    }

    /** Pregare azzera morti, scoperte e persecuzioni. */
    void preghiera(Player pl) {
        // Prayer clears deaths, caught mark and lightning.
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
            // With no mission, the time to the next one.
            long asp = intervallo(d) - (System.currentTimeMillis() - d.ultimaMissione);
            plugin.msg(pl, asp > 0
                    ? Lang.t(pl, "mission.none-next", "time", Regole.durata(asp))
                    : Lang.t(pl, "mission.none"));
            return;
        }
        UUID id = pl.getUniqueId();
        String esito;
        // Outcome first, then progress by type.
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
            // Distance to the main point in the same world.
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
        // Participants also see readiness and whether they can refuse.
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
        // A hunted player gets a specific message.
        if (m == null || m.finita) {
            plugin.erroreT(pl, plugin.caccia.bersaglio(pl.getUniqueId())
                    ? "mission.refuse-target" : "mission.refuse-none");
            return;
        }
        UUID id = pl.getUniqueId();
        if (!m.progresso.containsKey(id)) {
            plugin.erroreT(pl, "mission.refuse-not-yours", "god", d.nome);
            return;
        }
        // Already refused, out, or obliged players cannot refuse.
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
            // Too late: the window length is shown.
            plugin.erroreT(pl, "mission.refuse-late",
                    "time", Regole.durata(m.fineRinuncia - m.inizio));
            return;
        }
        Modello.Membro mbr = d.membro(id);
        // The refusal counts as a skip.
        m.rinunciati.add(id);
        if (mbr != null) {
            mbr.saltate++;
        }
        plugin.segna(d);
        String nomeChi = pl.getName();
        plugin.dice(d, pl, "rinuncia", Dio.v("giocatore", nomeChi));
        int rim = mbr == null ? 0
                : Regole.rinunceRimaste(mbr.saltate, plugin.rinunceMassime);
        // Shows refusals left, or that the next mission will be mandatory.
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
        // Leaves, then goes back to the starting point if there is one.
        esce(d, m, id, nomeChi);
        torna(m, pl);
    }

    /** Si defila da una missione in piedi: se nessuno resta, la missione chiude. */
    private void esce(Modello.Divinita d, Attiva m, UUID id, String nome) {
        // A champion who leaves closes the mission without punishment.
        if (m.tipo == Regole.Missione.CAMPIONE && id.equals(m.campione)) {
            plugin.aTutti(Lang.t(null, "mission.champion-leaves", "player", nome, "god", d.nome));
            chiudiSenzaPunizioni(d, m);
            return;
        }
        // Se resta qualcuno in gioco e online, la missione continua.
        for (UUID altro : m.progresso.keySet()) {
            // One playing participant online keeps it open.
            if (m.partecipa(altro) && org.bukkit.Bukkit.getPlayer(altro) != null) {
                return;
            }
        }
        if (m.riusciti.isEmpty()) {
            alCulto(d, m, Lang.t(null, "mission.nobody-left", "god", d.nome));
        }
        // Quiet close.
        chiudi(d, m, true);
    }

    /** Libera un fedele dall'obbligo di fuga e dalla missione in corso. */
    void dispensa(UUID id) {
        Modello.Divinita d = plugin.cultoDi(id);
        if (d == null) {
            return;
        }
        Modello.Membro m = d.membro(id);
        // The escape flag goes.
        if (m != null && m.fugaObbligatoria) {
            m.fugaObbligatoria = false;
        }
        Attiva a = di(d, id);
        if (a != null && !a.finita && a.partecipa(id)) {
            a.scusati.add(id);
            // In arena la sfida non regge senza di lui: chiude senza punizioni.
            if (a.tipo == Regole.Missione.ARENA) {
                // An arena closes without punishment.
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
            // Arena needs two online participants still playing.
            int presenti = 0;
            for (UUID altro : m.progresso.keySet()) {
                if (m.partecipa(altro) && org.bukkit.Bukkit.getPlayer(altro) != null) {
                    presenti++;
                }
            }
            if (presenti < 2) {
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
        // An online player first, then a member by name.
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
        // Escape flag cleared, and reported.
        if (mbr.fugaObbligatoria) {
            mbr.fugaObbligatoria = false;
            fatto = true;
            plugin.msgT(s, "mission.op-escape-removed", "player",
                    mbr.nome);
        }
        Attiva m = di(d, mbr.id);
        // Excused and taken out of the mission.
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
        // Nothing to do: reported.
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

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEspulso(PlayerKickEvent e) {
        // The cause is kept until the player leaves.
        espulsi.put(e.getPlayer().getUniqueId(), e.getCause());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onFugaObbligata(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // Always removed, so an old cause never applies to a later exit.
        PlayerKickEvent.Cause espulso = espulsi.remove(id);
        // Il server si sta chiudendo: è un arresto, non una fuga dai doveri.
        if (Bukkit.isStopping()) {
            // Server shutdown is not an escape.
            return;
        }
        // Conta come fuga solo la disconnessione o un kick tra quelli elencati.
        org.bukkit.event.player.PlayerQuitEvent.QuitReason ragione = e.getReason();
        // A kick counts only for a listed cause; any other exit counts only as a disconnect.
        if (ragione == org.bukkit.event.player.PlayerQuitEvent.QuitReason.KICKED
                ? espulso == null || !ESPULSIONI.contains(espulso)
                : ragione != org.bukkit.event.player.PlayerQuitEvent.QuitReason.DISCONNECTED) {
            return;
        }
        Attiva mia = mia(id);
        // Only obliged players of a live mission.
        Modello.Divinita d = mia == null || !mia.obbligati.contains(id)
                ? null : plugin.dio(mia.dio);
        Modello.Membro m = d == null ? null : d.membro(id);
        if (m == null) {
            return;
        }
        // Saved, so the punishment waits for the next login.
        m.fugaObbligatoria = true;
        plugin.alCulto(d, Lang.t(null, "mission.fled", "player", e.getPlayer().getName(), "god", d.nome));
        plugin.segna(d);
    }

    /**
     * Rientro di chi era fuggito da una missione obbligatoria: l'inventario va in custodia,
     * poi, dopo un titolo e le parole del dio, fulmine e morte.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRientroFuggito(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        Modello.Divinita d = plugin.cultoDi(p.getUniqueId());
        Modello.Membro m = d == null ? null : d.membro(p.getUniqueId());
        // Only players flagged at their exit.
        if (m == null || !m.fugaObbligatoria) return;
        m.fugaObbligatoria = false;
        plugin.segna(d);
        if (p.isDead()) return;
        List<ItemStack> kit = new ArrayList<>();
        for (ItemStack slot : p.getInventory().getContents()) {
            if (slot != null && !slot.getType().isAir()) kit.add(slot.clone());
        }
        // The inventory goes into custody.
        p.getInventory().clear();
        if (!kit.isEmpty()) plugin.custodia.computeIfAbsent(p.getUniqueId(),
            k -> new ArrayList<>()).addAll(kit);
        plugin.custodiaDal.put(p.getUniqueId(), System.currentTimeMillis());
        plugin.preso(p);

        // Three seconds later.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) return;
            plugin.titolo(p, false,
                Lang.t(p, "mission.waited-title", "god", Dio.grande(d)),
                Lang.t(p, "mission.waited-subtitle"));
            plugin.dice(d, p, "fuga-obbligatoria", Dio.v("giocatore", p.getName()));
            if (!kit.isEmpty()) {
                plugin.msgT(p, "mission.custody", "god", d.nome);
            }
            if (p.isDead()) return;
            // Items picked up meanwhile go too.
            for (ItemStack slot : p.getInventory().getContents()) {
                if (slot != null && !slot.getType().isAir()) plugin.custodia
                    .computeIfAbsent(p.getUniqueId(), k -> new ArrayList<>()).add(slot.clone());
            }
            p.getInventory().clear();
            // Quanto raccolto nel frattempo va anch'esso in custodia, poi fulmine e morte.
            p.getWorld().strikeLightningEffect(p.getLocation());
            // Then death.
            p.setHealth(0.0);
            plugin.segnaGenerale();
        }, 60L);
    }

    // ── aiuti dal cielo ───────────────────────────────────────────────────

    /**
     * Fulmini di richiamo per gli obbligati, piccoli aiuti e prede per i partecipanti.
     * Tutto passa dal budget in coda.
     */
    private void aiuti(Modello.Divinita d, Attiva a, long now) {
        // Obliged reminder every 180 s.
        if (!a.obbligati.isEmpty() && now >= a.prossimoFulmine) {
            a.prossimoFulmine = now + 180_000L;
            for (UUID u : a.obbligati) {
                Player p = Bukkit.getPlayer(u);
                if (p == null || !a.partecipa(u) || plugin.inPausa(u)) continue;
                // Queued lightning 3 blocks away.
                plugin.budget.accoda("obbligo:" + u, () -> {
                    if (!p.isOnline()) return;
                    p.getWorld().strikeLightningEffect(p.getLocation()
                        .add(random.nextBoolean() ? 3 : -3, 0, random.nextBoolean() ? 3 : -3));
                });
                p.sendActionBar(Component.text(
                    Lang.t(p, "mission.mandatory-bar", "god", d.nome),
                    NamedTextColor.DARK_RED));
            }
        }

        // Regole.predaDi names the prey mob; deliveries and smelting use the source mob.
        String mob = Regole.predaDi(a.tipo, a.azione, a.cosa);
        // Per portare o cuocere si mandano i mob della fonte (mai il mob sacro).
        if (mob == null && (a.azione == Regole.Missione.PORTA || a.azione == Regole.Missione.CUOCI)) {
            mob = fonte(d, a.cosa);
        }
        // No mob: no help.
        if (mob == null) return;

        piccoliAiuti(d, a, now, mob);

        // La preda può spuntare solo nell'ultimo terzo del tempo concesso.
        if (a.azione != Regole.Missione.UCCIDI || plugin.predeProbabilita <= 0) return;
        // Example: 30 minutes allows prey only after 20.
        long finestra = a.scadenza - a.inizio;
        if (now < a.inizio + finestra * 2 / 3) return;
        for (UUID u : new ArrayList<>(a.progresso.keySet())) {
            Player p = Bukkit.getPlayer(u);
            // One roll per player.
            if (p == null || aTerra(p) || !a.partecipa(u) || a.prede.contains(u) || plugin.inPausa(u)) continue;
            plugin.budget.accoda("prede:" + u, () -> {
                if (!plugin.isEnabled() || a.finita || !p.isOnline() || aTerra(p) || !a.partecipa(u)
                    || terraLibera(p.getLocation()) || !a.prede.add(u)) return;
                // Un solo tentativo a testa: chi non è estratto ora non lo sarà più.
                int r = random.nextInt(100);
                // Percentage roll.
                if (r >= plugin.predeProbabilita) return;
                // Up to 5, and no more than still needed.
                int manca = a.tipo == Regole.Missione.COOPERATIVA
                    ? a.quanti - a.totale : a.quanti - a.progresso.getOrDefault(u, 0);
                prede(d, a, p, Math.min(5, manca));
            });
        }
    }

    /** Il mob da cui viene l'oggetto; null se manca o se è un mob sacro del dio. */
    private String fonte(Modello.Divinita d, String cosa) {
        // The source mob of the item, unless sacred.
        String mob = plugin.fontiOggetti.get(cosa);
        if (mob == null) return null;
        if (mob.equalsIgnoreCase(d.comandamenti.get("mob-sacro-pacifico"))) return null;
        if (plugin.mobOstileSacro && mob.equalsIgnoreCase(d.comandamenti.get("mob-sacro-ostile"))) return null;
        return mob;
    }

    /** Evoca le prede attorno al giocatore e lo annuncia con un titolo. */
    private void prede(Modello.Divinita d, Attiva a, Player p, int n) {
        // Prey 6 to 12 blocks away.
        int mandati = evoca(p, tipoMob(a.cosa), n, 6, 12);
        if (mandati > 0) plugin.titolo(p, true,
            Lang.t(p, "mission.prey-title", "god", Dio.grande(d)),
            Lang.t(p, "mission.prey-subtitle", "n", mandati, "item", Regole.nomeCosa(a.cosa)));
    }

    /** Tipo di entità dal nome; null se non esiste. */
    private static EntityType tipoMob(String m) {
        // Unknown names give null.
        try { return EntityType.valueOf(m.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return null; }
    }

    /** Evoca fino a quanti mob attorno al giocatore, a distanza casuale fra raggioMin e raggioMax,
     *  solo in chunk caricati e in posti sicuri, con un fulmine per ciascuno. */
    private int evoca(Player p, EntityType tipo, int quanti, double raggioMin, double raggioMax) {
        // Only live, spawnable types.
        if (quanti <= 0 || tipo == null || !tipo.isSpawnable() || !tipo.isAlive()) return 0;
        int fatti = 0;
        Location centro = p.getLocation();
        World w = p.getWorld();
        // At most four tries per mob.
        for (int tentativo = 0; tentativo < quanti * 4 && fatti < quanti; tentativo++) {
            double ang = random.nextDouble() * Math.PI * 2;
            double raggio = raggioMin + random.nextDouble() * (raggioMax - raggioMin);
            int x = (int) Math.floor(centro.getX() + Math.cos(ang) * raggio);
            int z = (int) Math.floor(centro.getZ() + Math.sin(ang) * raggio);
            if (!w.isChunkLoaded(x >> 4, z >> 4)) continue;
            Location s = Dio.postoSicuro(w, x, centro.getBlockY(), z);
            // Never in free zones.
            if (s == null || terraLibera(s)) continue;
            w.strikeLightningEffect(s);
            Entity mandato = w.spawnEntity(s, tipo);
            nonBrucia(mandato);
            if (mandato instanceof LivingEntity vivo) {
                // Le bestie non ostili spariscono allontanandosi e non restano salvate.
                if (!(mandato instanceof Enemy)) {
                    // Non-hostile mobs despawn far away and are not saved.
                    vivo.setRemoveWhenFarAway(true);
                    vivo.setPersistent(false);
                }
            }
            fatti++;
        }
        return fatti;
    }

    /** I mandati del dio non bruciano al sole. */
    static void nonBrucia(Entity e) {
        // Undead sent here do not burn in daylight.
        if (e instanceof Zombie z) z.setShouldBurnInDay(false);
        else if (e instanceof AbstractSkeleton s) s.setShouldBurnInDay(false);
    }

    /** Di tanto in tanto manda qualche mandato a ogni partecipante. */
    private void piccoliAiuti(Modello.Divinita d, Attiva a, long now, String mob) {
        // Help off when the cap is 0.
        if (plugin.aiutoTieni <= 0) return;
        for (UUID u : a.progresso.keySet()) {
            Long prossimo = a.prossimoAiuto.get(u);
            // The first entry schedules the first help.
            if (prossimo == null) { a.prossimoAiuto.put(u, a.inizio + plugin.aiutoPrimoMillis); continue; }
            if (now < prossimo) continue;
            // Next help after the configured gap.
            a.prossimoAiuto.put(u, now + plugin.aiutoOgniMillis);
            Player p = Bukkit.getPlayer(u);
            if (p == null || !a.partecipa(u)) continue;
            plugin.budget.accoda("aiuto:" + u, () -> {
                // Checked again at run time.
                if (plugin.isEnabled()) aiuta(d, a, p, mob);
            });
        }
    }

    private void aiuta(Modello.Divinita d, Attiva a, Player p, String mob) {
        UUID u = p.getUniqueId();
        // Nothing for closed missions or absent, dead, down or paused players.
        if (a.finita || !p.isOnline() || p.isDead() || aTerra(p) || !a.partecipa(u) || plugin.inPausa(u)) return;
        // Creative and spectator players get none.
        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;
        if (terraLibera(p.getLocation())) return;
        int manca = a.tipo == Regole.Missione.COOPERATIVA
            ? a.quanti - a.totale : a.quanti - a.progresso.getOrDefault(u, 0);
        EntityType tipo = tipoMob(mob);
        if (manca <= 0 || tipo == null || tipo.getEntityClass() == null) return; // nulla da aiutare
        // Nearby mobs of the type count against the cap.
        int vicini = p.getWorld().getNearbyEntitiesByType(tipo.getEntityClass(), p.getLocation(), 32).size();
        // Tetto dei mandati: quanti×3 per uccidere, al più 10 per le altre azioni.
        int tetto = a.azione == Regole.Missione.UCCIDI ? a.quanti * 3 : Math.min(a.quanti * 3, 10);
        // Example: quanti 4 allows 12 for killing, 10 otherwise.
        int budget = tetto - a.mandati.getOrDefault(u, 0);
        // The smaller of the room left, the amount needed and the budget, 10 to 20 blocks away.
        int n = evoca(p, tipo, Math.min(Math.min(plugin.aiutoTieni - vicini, manca), budget), 10, 20);
        if (n > 0) a.mandati.merge(u, n, Integer::sum);
        if (n > 0) p.sendActionBar(Component.text(
            Lang.t(p, "mission.help-bar", "god", d.nome, "n", n, "item", Regole.nomeCosa(mob)),
            NamedTextColor.GOLD));
    }

    // ── pellegrinaggio ────────────────────────────────────────────────────

    /** Pellegrino che cerca: avvisa quanto è lontano. */
    void cerca(Player p) {
        Modello.Divinita d = plugin.cultoDi(p.getUniqueId());
        Attiva a = di(d, p.getUniqueId());
        // Only live pilgrimages.
        if (a == null || a.finita || a.tipo != Regole.Missione.PELLEGRINAGGIO || a.punto == null) {
            plugin.erroreT(p, "mission.no-pilgrimage");
            return;
        }
        if (!p.getWorld().equals(a.punto.getWorld())) {
            plugin.msgT(p, "mission.coffer-other-world");
            return;
        }
        double dist = p.getLocation().distance(a.punto);
        // La distanza si dice con la voce del dio.
        plugin.dice(d, p, "cerca",
            Dio.v("giocatore", p.getName(), "oggetto", Regole.distanza(dist)));
        // High pitch under 100 blocks.
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 1f,
            dist < 100 ? 2f : 0.7f);
    }

    /**
     * Comando op senza tipo: vero se la missione è stata aperta, chiusa o è in attesa.
     */
    boolean comandoOp(Modello.Divinita d, boolean ferma) {
        Esito esito = comandoOp(d, ferma, null);
        // True when done or waiting.
        return esito == Esito.FATTO || esito == Esito.IN_ATTESA;
    }

    /**
     * Outcomes of the op commands.
     */
    enum Esito { FATTO, IN_ATTESA, GIA, NESSUNO, NO, NON_MEMBRO, OCCUPATO, TIPO }

    /** Missione solitaria per un solo membro; rifiuta i tipi che richiedono più partecipanti. */
    Esito comandoOpSolo(Modello.Divinita d, Regole.Missione tipo, Player p) {
        UUID u = p.getUniqueId();
        // Only members of this god.
        if (plugin.cultoDi(u) != d) return Esito.NON_MEMBRO;
        if (d.altare == null || d.stato != Modello.Stato.ATTIVO) return Esito.NO;
        String ck = chiave(d, u);
        // A busy or paused player, or a key already in use, refuses.
        if (mia(u) != null || plugin.inPausa(u) || attive.containsKey(ck) || attesaChunk.contains(ck)) return Esito.OCCUPATO;
        // Group, hunt and scene types are refused.
        if (tipo != null && (Regole.minimoPartecipanti(tipo) > 1 || tipo == Regole.Missione.CACCIA
            || Regole.scena(tipo))) return Esito.TIPO;
        if (tipo != null) {
            Attiva corrente = attive.get(chiave(d));
            // A type already open for the god is refused.
            if (corrente != null && corrente.tipo == tipo) return Esito.GIA;
            for (Attiva a : soli(d)) if (a.tipo == tipo) return Esito.GIA;
        }
        boolean aperta = apri(d, System.currentTimeMillis(), tipo,
            semeNuovo(), true, u);
        // Open now, waiting, or failed.
        if (attive.containsKey(ck)) return Esito.FATTO;
        return aperta ? Esito.IN_ATTESA : Esito.NO;
    }

    /** Comando op: convoca il culto, "ferma" chiude tutte le missioni aperte. */
    Esito comandoOp(Modello.Divinita d, boolean ferma, Regole.Missione tipo) {
        Attiva corrente = attive.get(chiave(d));
        // Stop closes every open mission without punishment.
        if (ferma) {
            List<Attiva> tutte = soli(d);
            if (corrente != null) tutte.add(corrente);
            if (tutte.isEmpty()) return Esito.NO;
            for (Attiva a : tutte) chiudiSenzaPunizioni(d, a);
            return Esito.FATTO;
        }
        // A shared mission already open.
        if (corrente != null) return Esito.GIA;
        if (d.altare == null || d.stato != Modello.Stato.ATTIVO) return Esito.NO;
        // No one to call.
        if (chiamabili(d).isEmpty()) return Esito.NESSUNO;
        boolean aperta = apri(d, System.currentTimeMillis(), tipo);
        if (attive.containsKey(chiave(d))) return Esito.FATTO;
        // Waiting: the op is told if the opening fails later.
        if (aperta) attesaOp.add(chiave(d));
        return aperta ? Esito.IN_ATTESA : Esito.NO;
    }
}
