package it.f66.dio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** Missione del sospeso: si vince restando in aria, sopra la quota minima, per il tempo scelto,
 * superando le prove sorteggiate a ogni giro (vedi {@link Regole}). */
final class Sospesi implements Listener {

    /** La colonna sotto la meta di smeraldo. */
    static final Material COLONNA = Material.QUARTZ_PILLAR;

    /** Il blocco delle rovine, delle pedane e del sostegno del cartello. */
    static final Material RUDERE = Material.SMOOTH_SANDSTONE;

    /** Il blocco da guardare nella prova dello sguardo. */
    static final Material ORO = Material.GOLD_BLOCK;

    /** Il cartello della prova del cartello. */
    static final Material CARTELLO = Material.OAK_SIGN;

    /** I materiali con cui le prove del sospeso lasciano segni nel mondo. */
    static final java.util.Set<Material> MATERIALI = java.util.Set.of(COLONNA, RUDERE, ORO, CARTELLO);

    /** Lo stato del gioco di un concedente. */
    static final class Gioco {

        final UUID id;
        final Modello.Divinita divinita;
        final Missioni.Attiva attiva;

        /** Le prove in corso in questo giro. */
        List<Regole.Prova> prove = List.of();

        /** Quando cambiare giro e sorteggiare nuove prove. */
        long prossimo;

        /** I blocchi d’appoggio dell’ultimo giro e quando è stato misurato il calpestio. */
        List<Block> appoggio = List.of();
        long crolloUltimo;
        long crolloSuono;

        /** Il cibo e la saturazione di prima, da rimettere a fine prova. */
        Integer ciboPrima;
        float saziPrima;

        /** I phantom evocati per la prova. */
        final List<Phantom> mostri = new ArrayList<>();

        /** La freccia in volo della prova dell’arco e quando è partita, la freccia da restituire se il
         * tiro non vale, e gli oggetti caduti a terra perché l’inventario era pieno. */
        AbstractArrow freccia;
        long frecciaDa;
        ItemStack frecciaResa;
        final List<Item> buttati = new ArrayList<>();

        /** L’oro della prova dello sguardo, la sua finestra, quando posarne un altro, quanto è stato
         * guardato e i falli. */
        Location oro;
        long oroDa;
        long oroFine;
        long prossimoOro;
        int guardato;
        int falliOro;

        /** Il cartello della prova del cartello, il suo sostegno, quando scade e i falli. */
        Location cartello;
        Location sostegno;
        long cartelloFine;
        int falliCartello;

        Gioco(final UUID id, final Modello.Divinita divinita, final Missioni.Attiva attiva) {
            this.id = id;
            this.divinita = divinita;
            this.attiva = attiva;
        }

        boolean ha(final Regole.Prova prova) {
            return prove.contains(prova);
        }

    }

    /** La sonda: con {@code -Ddio.sonda=true} scrive nel log i crolli e gli sguardi riusciti. */
    static final boolean SONDA = Boolean.getBoolean("dio.sonda");

    private final Dio plugin;
    private final Random random = new Random();

    /** I giochi in corso, uno per concedente. */
    final Map<UUID, Gioco> giochi = new HashMap<>();

    /** Per ogni blocco calpestato: il danno accumulato e l’ultima volta che è stato calpestato. */
    private final Map<Block, long[]> danni = new HashMap<>();

    /** L’ultima volta che le crepe sono state rimandate a tutti (ogni dieci secondi). */
    private long crepeMostrate;

    /** Se ci sono crepe mostrate, da spegnere quando non serve più. */
    private boolean crepeAccese;

    /** I blocchi fatti crollare da ogni missione, da rimettere quando la missione si chiude. */
    private final Map<Missioni.Attiva, List<Missioni.Posato>> crollati = new HashMap<>();

    private final NamespacedKey chiaveDono;
    private final NamespacedKey chiaveMostro;

    /** Il modificatore che azzera la velocità durante la prova dell’arco. */
    private final NamespacedKey chiaveFermo;

    /** Il modificatore che azzera il salto durante la prova dell’arco. */
    private final NamespacedKey chiaveSalto;

    /** Quanti giocatori stanno facendo la prova dell’arco e quanti quella dello sguardo: a zero gli
     * ascoltatori relativi non fanno nulla. */
    private int archi;
    private int sguardi;

    // Le manopole, rilette a ogni carica della configurazione.

    /** La durata della missione, in millisecondi. */
    long durataMillis;

    /** L’altezza minima da mantenere. */
    int quota;

    /** La durata di una prova, e da quando se ne sorteggiano due e poi tre. */
    private long provaMillis;
    private long dueMillis;
    private long treMillis;

    /** Il tempo sopra un blocco prima che crolli, la memoria del danno e quanto in profondità si crolla. */
    private long crolloMillis;
    private long memoriaMillis;
    private int crolloProfondo;
    private int cibo;
    private int phantom;
    private int frecce;
    private int frecceMinime;
    private long frecciaMillis;
    private int pedanaRaggio;
    private long sguardoMillis;
    private long sguardoFinestraMillis;
    private long sguardoOgniMillis;
    private int sguardoMin;
    private int sguardoMax;
    private double sguardoGradi;
    private long cartelloMillis;
    private int cartelloMin;
    private int cartelloMax;
    private int falliMassimi;
    private Set<String> spogli = Set.of();
    private int rovineOgni;
    private boolean partenzaQui;
    private List<Regole.Prova> accese = List.of(Regole.Prova.values());
    private boolean libroAcceso;
    private long libroTicks;

    Sospesi(final Dio plugin) {
        this.plugin = plugin;
        this.chiaveDono = new NamespacedKey(plugin, "sospeso-dono");
        this.chiaveMostro = new NamespacedKey(plugin, "sospeso-mostro");
        this.chiaveFermo = new NamespacedKey(plugin, "sospeso-fermo");
        this.chiaveSalto = new NamespacedKey(plugin, "sospeso-salto");
    }

    /** Rilegge le manopole (a ogni carica di config). */
    void carica(final FileConfiguration config) {
        durataMillis = Math.max(1, config.getInt("missions.airborne-minutes", 10)) * 60_000L;
        quota = Math.max(1, Math.min(10, config.getInt("missions.airborne-min-height", 3)));
        provaMillis = Math.max(10, config.getInt("missions.airborne-trial-seconds", 60)) * 1000L;
        dueMillis = Math.max(0, config.getInt("missions.airborne-two-trials-minute", 4)) * 60_000L;
        // Three trials never start before two.
        treMillis = Math.max(dueMillis, Math.max(0, config.getInt("missions.airborne-three-trials-minute", 7)) * 60_000L);
        crolloMillis = Math.max(1, config.getInt("missions.airborne-crumble-seconds", 3)) * 1000L;
        memoriaMillis = Math.max(0, config.getInt("missions.airborne-crumble-memory-minutes", 5)) * 60_000L;
        crolloProfondo = Math.max(0, config.getInt("missions.airborne-crumble-depth", 6));
        cibo = Math.max(1, Math.min(20, config.getInt("missions.airborne-hunger-food", 6)));
        phantom = Math.max(0, Math.min(10, config.getInt("missions.airborne-phantoms", 2)));
        frecce = Math.max(1, Math.min(64, config.getInt("missions.airborne-arrows", 25)));
        frecceMinime = Math.max(0, config.getInt("missions.airborne-arrows-min", 20));
        frecciaMillis = Math.max(2, config.getInt("missions.airborne-arrow-seconds", 8)) * 1000L;
        pedanaRaggio = Math.max(3, Math.min(32, config.getInt("missions.airborne-platform-radius", 15)));
        sguardoMillis = Math.max(1, config.getInt("missions.airborne-gaze-seconds", 2)) * 1000L;
        // The window lasts at least one second longer than the gaze, and the gap between gold
        // blocks is never shorter than the window. With a 2 s gaze, the window is at least 3 s.
        sguardoFinestraMillis = Math.max(sguardoMillis + 1000L, config.getInt("missions.airborne-gaze-window-seconds", 10) * 1000L);
        sguardoOgniMillis = Math.max(sguardoFinestraMillis, config.getInt("missions.airborne-gaze-every-seconds", 20) * 1000L);
        sguardoMin = Math.max(3, config.getInt("missions.airborne-gaze-distance-min", 8));
        sguardoMax = Math.max(sguardoMin, config.getInt("missions.airborne-gaze-distance-max", 14));
        sguardoGradi = Math.max(2.0, Math.min(45.0, config.getDouble("missions.airborne-gaze-degrees", 10.0)));
        cartelloMillis = Math.max(10, config.getInt("missions.airborne-sign-seconds", 60)) * 1000L;
        cartelloMin = Math.max(2, config.getInt("missions.airborne-sign-distance-min", 8));
        cartelloMax = Math.max(cartelloMin, config.getInt("missions.airborne-sign-distance-max", 12));
        falliMassimi = Math.max(1, config.getInt("missions.airborne-fails-max", 2));

        final Set<String> nuovi = new HashSet<>();
        for (final String s : config.getStringList("missions.airborne-barren-biomes"))
            nuovi.add(s.toLowerCase(java.util.Locale.ROOT).replace("minecraft:", ""));
        spogli = nuovi;
        rovineOgni = Math.max(0, config.getInt("missions.airborne-ruins-every", 10));
        partenzaQui = config.getBoolean("missions.airborne-start-here", true);
        libroAcceso = config.getBoolean("missions.airborne-book", true);
        // Seconds are turned into ticks at 20 per second.
        libroTicks = Math.max(0, config.getInt("missions.airborne-book-seconds", 5)) * 20L;

        final List<Regole.Prova> scelte = new ArrayList<>();
        for (final String s : config.getStringList("missions.airborne-trials")) {
            final Regole.Prova prova = Regole.Prova.di(s.trim());
            if (prova != null && !scelte.contains(prova)) scelte.add(prova);
        }
        // An empty list, or one with no recognised trial names, enables every trial.
        accese = scelte.isEmpty() ? List.of(Regole.Prova.values()) : scelte;
    }

    /** Apre il libro del sospeso dopo un po’, una volta sola per giocatore e missione. */
    void libroFra(final Missioni.Attiva attiva, final Player player) {
        // letti.add is false when the player already had the book in this mission, so it opens
        // only once.
        if (!libroAcceso || !attiva.letti.add(player.getUniqueId())) return;
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The delayed task checks again, because the mission may have ended or the player
            // left, died or dropped out in the meantime.
            if (!attiva.finita && player.isOnline() && !player.isDead() && attiva.partecipa(player.getUniqueId()))
                libro(player, attiva);
        }, libroTicks);
    }

    /** Il libro del sospeso, nella lingua di chi lo apre; segnala se si parte da qui ed è ancora in
     * tempo di grazia. */
    void libro(final Player player, final Missioni.Attiva attiva) {
        final boolean grazia = attiva != null && !attiva.finita && attiva.tipo == Regole.Missione.SOSPESO
                && attiva.qui.contains(player.getUniqueId())
                && System.currentTimeMillis() < attiva.inizio + plugin.sospesoGraziaMillis;
        player.openBook(Libro.sospeso(player, quota, durataMillis / 60_000L, grazia));
    }

    /** Se il bioma è tra quelli spogli della configurazione. */
    boolean spoglio(final Biome biome) {
        return biome != null && spogli.contains(biome.getKey().getKey());
    }

    /** Sceglie una meta per chi può partire da dove si trova: un punto nell’anello attorno a lui, subito
     * se il chunk è caricato, altrimenti dopo aver preparato fino a tre chunk candidati. */
    void scelta(final Modello.Divinita divinita, final Missioni.Attiva attiva, final List<Player> giocatori) {
        for (final Player player : giocatori) {
            final UUID uuid = player.getUniqueId();
            if (!puoRestare(divinita, player)) continue;
            final Location partenza = player.getLocation();
            final World mondo = partenza.getWorld();
            final List<int[]> daPreparare = new ArrayList<>();
            Location trovato = null;
            // There are up to ten random points in the ring. Points in loaded chunks are checked
            // at once, and at most three in unloaded chunks are kept to prepare.
            for (int tentativi = 0; tentativi < 10 && trovato == null; tentativi++) {
                final int[] scarto = Regole.puntoNellAnello(plugin.sospesoMinimo,
                        plugin.sospesoMassimo, random.nextDouble(), random.nextDouble());
                final int x = partenza.getBlockX() + scarto[0];
                final int z = partenza.getBlockZ() + scarto[1];
                if (mondo.isChunkLoaded(x >> 4, z >> 4)) trovato = buono(mondo, x, z, partenza.getBlockY());
                else if (daPreparare.size() < 3) daPreparare.add(new int[] {x, z});
            }
            // With no point found and nothing to prepare, the player is not marked as starting
            // here.
            if (trovato == null && daPreparare.isEmpty()) continue;
            attiva.qui.add(uuid);
            if (trovato != null) {
                metti(attiva, uuid, partenza, trovato);
                continue;
            }
            final java.util.Set<Long> chunk = new java.util.HashSet<>();
            for (final int[] p : daPreparare) Pronti.aggiungi(chunk, p[0], p[1], 0);
            final int livello = partenza.getBlockY();
            // The height is taken now, because the player may move before the chunks are ready.
            plugin.pronti.quando(mondo, chunk, false, () -> arrivati(divinita, attiva, uuid, mondo, daPreparare, livello));
        }
    }

    /** Tutti i chunk necessari sono pronti, e si prova a trovare un punto buono. */
    private void arrivati(final Modello.Divinita divinita, final Missioni.Attiva attiva, final UUID uuid,
            final World mondo, final List<int[]> daPreparare, final int livello) {
        // The player may have left the mission, or it may have ended, while the chunks were
        // loading.
        if (attiva.finita || !attiva.partecipa(uuid) || !attiva.qui.contains(uuid)) return;
        final Player player = Bukkit.getPlayer(uuid);
        for (final int[] p : daPreparare) {
            final Location posto = buono(mondo, p[0], p[1], livello);
            if (posto == null) continue;
            // With the player offline, the goal itself is the starting point, so the start
            // distance is 0.
            metti(attiva, uuid, player != null ? player.getLocation() : posto, posto);
            if (player != null) plugin.msgT(player, "airborne.start-here", "point", attiva.cosaDi(uuid));
            return;
        }
        // Neanche i chunk preparati avevano un punto utile: si torna alla chiesa.
        attiva.qui.remove(uuid);
        if (player != null) plugin.missioni.allaChiesaOra(divinita, attiva, player, "airborne.here-none");
    }

    /** La meta di uno e la sua distanza di partenza. */
    private void metti(final Missioni.Attiva attiva, final UUID uuid, final Location partenza, final Location suolo) {
        final Location meta = alzaMeta(attiva, suolo);
        attiva.mete.put(uuid, meta);
        // Across worlds the start distance is recorded as 0.
        attiva.partenza.put(uuid, partenza.getWorld() == meta.getWorld() ? partenza.distance(meta) : 0);
    }

    /** Se chi partecipa può partire da dove si trova: nel mondo normale dell’altare, fuori dall’area del
     * Dio e dalle zone protette, sicuramente non in miniera e non in un bioma spoglio. */
    private boolean puoRestare(final Modello.Divinita divinita, final Player player) {
        if (!partenzaQui || divinita.altare == null) return false;
        final Location posto = player.getLocation();
        final World mondo = posto.getWorld();
        if (mondo == null || !mondo.getName().equals(divinita.altare.mondo)
                || mondo.getEnvironment() != World.Environment.NORMAL) return false;
        if (plugin.areaDio(posto) || Dio.protetta(posto)) return false;
        final Boolean inMiniera = plugin.inMiniera(player);
        // An unknown answer (null) is treated like being in a mine.
        if (inMiniera == null || inMiniera) return false;
        return !spoglio(posto.getBlock().getBiome());
    }

    /** Il suolo alle coordinate date, se è fuori dall’area del Dio e dalle zone protette e libero;
     * altrimenti null. */
    private Location buono(final World mondo, final int x, final int z, final int livello) {
        final Location suolo = Dio.suolo(mondo, x, z, livello);
        if (suolo == null || plugin.areaDio(suolo) || Dio.protetta(suolo)) return null;
        final Block in = suolo.getBlock();
        return in.isReplaceable() && !in.isLiquid() ? suolo : null;
    }

    /** La meta: una colonna alta fino alla quota (finché c’è spazio) con in cima uno smeraldo, tutto
     * segnato come blocchi del Dio. Ritorna il punto in piedi sullo smeraldo. */
    Location alzaMeta(final Missioni.Attiva attiva, final Location suolo) {
        final Location base = suolo.getBlock().getLocation();
        int altezza = 0;
        while (altezza < quota && libero(base.clone().add(0, altezza + 1, 0))) altezza++;
        for (int i = 0; i < altezza; i++) {
            final Location p = base.clone().add(0, i, 0);
            plugin.missioni.posa(p, COLONNA);
            attiva.blocchiDio.add(p);
        }
        final Location cima = base.clone().add(0, altezza, 0);
        plugin.missioni.posa(cima, Material.EMERALD_BLOCK);
        attiva.blocchiDio.add(cima);
        // The result is the centre of the emerald's block, horizontally.
        return cima.clone().add(0.5, 0, 0.5);
    }

    /** Le rovine lungo il tragitto dall’altare al punto della missione, se l’altare sta in un bioma
     * spoglio: colonne di {@link #RUDERE} alte fino alla quota, ma non nelle zone protette né nelle case. */
    void rovine(final Modello.Divinita divinita, final Missioni.Attiva attiva) {
        if (rovineOgni <= 0 || attiva.punto == null || divinita.altare == null) return;
        final World mondo = attiva.punto.getWorld();
        if (mondo == null || !spoglio(mondo.getComputedBiome(divinita.altare.cx, divinita.altare.cy,
                divinita.altare.cz))) return;
        final List<int[]> posti = Regole.rovine(divinita.altare.cx, divinita.altare.cz,
                attiva.punto.getBlockX(), attiva.punto.getBlockZ(), rovineOgni, 8);
        if (posti.isEmpty()) return;
        final java.util.Set<Long> chunk = new java.util.HashSet<>();
        for (final int[] p : posti) chunk.add(Pronti.chiave(p[0] >> 4, p[1] >> 4));
        plugin.pronti.quando(mondo, chunk, false, () -> {
            if (attiva.finita) return;
            for (final int[] p : posti) {
                final Location suolo = Dio.suolo(mondo, p[0], p[1], divinita.altare.cy);
                if (suolo == null || Dio.protetta(suolo) || plugin.fazioni.casaDi(suolo) != null) continue;
                final Location base = suolo.getBlock().getLocation();
                // Up to quota+1 blocks are stacked, ending at the first spot that is not free.
                for (int i = 0; i <= quota; i++) {
                    final Location dove = base.clone().add(0, i, 0);
                    if (!libero(dove)) break;
                    plugin.missioni.posa(dove, RUDERE);
                    attiva.blocchiDio.add(dove);
                }
            }
        });
    }

    private static boolean libero(final Location dove) {
        final Block in = dove.getBlock();
        return in.isReplaceable() && !in.isLiquid();
    }

    /** Se il giocatore conta come a terra: in acqua o lava sì, in volo, planando o su un veicolo no;
     * altrimenti decide la colonna di blocchi sotto l’appoggio, alta quanto la quota. */
    boolean aTerra(final Player player) {
        // With a height of 1 or less, the general ground check decides.
        if (quota <= 1) return Missioni.suTerra(player);
        if (player.isInsideVehicle() || player.isFlying() || player.isGliding()) return false;
        if (player.isInWater() || player.isInLava()) return true;
        final Location posto = player.getLocation();
        final Block in = posto.getBlock();
        // If the feet block is itself solid, it is the footing; otherwise the block 0.2 below the
        // feet is used.
        final Block appoggio = pieno(in) ? in : posto.clone().subtract(0, 0.2, 0).getBlock();
        if (appoggio.getType().isAir()) return false;
        final List<String> stack = new ArrayList<>(quota);
        // The material names run from the footing downward, quota of them.
        for (int i = 0; i < quota; i++) stack.add(appoggio.getRelative(0, -i, 0).getType().name());
        return Regole.bassoSulTerreno(stack, quota);
    }

    /** Un blocco su cui si sta in piedi: né aria né liquido, e non attraversabile (l’impalcatura conta
     * come piena). */
    private static boolean pieno(final Block blocco) {
        final Material m = blocco.getType();
        return !m.isAir() && !blocco.isLiquid()
                && (m == Material.SCAFFOLDING || !blocco.isPassable());
    }

    // La corsa

    /** Il passo della missione: dopo grazia e raduno crea i giochi, cambia giro quando è ora e fa
     * avanzare le prove in corso. */
    void passo(final Modello.Divinita divinita, final Missioni.Attiva attiva, final long ora) {
        // Trials start three seconds after the longer of grace and gathering. With 30 s of grace
        // and 20 s of gathering, that is 33 s after the start.
        final long soglia = attiva.inizio + Math.max(plugin.sospesoGraziaMillis, plugin.radunoMillis) + 3000L;
        // The keys are copied because fine and perde change giochi during the loop.
        for (final UUID uuid : new ArrayList<>(attiva.progresso.keySet())) {
            if (attiva.finita) return;
            final Player player = Bukkit.getPlayer(uuid);
            Gioco gioco = giochi.get(uuid);
            if (player == null || !attiva.partecipa(uuid)) {
                if (gioco != null && gioco.attiva == attiva) fine(uuid); // se n’è andato o ha perso: via le prove
                continue;
            }
            // While dead, on the ground, paused or before the start, no game is created and no
            // trial advances.
            if (player.isDead() || Favori.aTerra(player) || plugin.inPausa(uuid) || ora < soglia) continue;
            if (gioco == null || gioco.attiva != attiva) {
                if (gioco != null) fine(uuid); // un gioco di un’altra missione: si riparte su questa
                gioco = new Gioco(uuid, divinita, attiva);
                // Setting the next round to now makes the first call roll trials at once.
                gioco.prossimo = ora;
                giochi.put(uuid, gioco);
            }
            if (ora >= gioco.prossimo && !cambia(gioco, player, ora)) continue;
            if (giochi.get(uuid) != gioco) continue; // il gioco è stato chiuso nel frattempo
            for (final Regole.Prova prova : gioco.prove) {
                final boolean tiene = switch (prova) {
                    case FAME -> fame(gioco, player);
                    case CROLLO -> true;
                    case PHANTOM -> mostri(gioco, player);
                    case ARCO -> arco(gioco, player, ora);
                    case SGUARDO -> sguardo(gioco, player, ora);
                    case CARTELLO -> cartello(gioco, player, ora);
                };
                // After a trial ends the game, the rest are not checked.
                if (tiene && giochi.get(uuid) == gioco) continue; // dopo una sconfitta il resto non va misurato
                break;
            }
        }
    }

    /** Un nuovo giro: si chiudono le prove uscenti (il cartello non tolto conta come fallo) e se ne
     * sorteggiano di nuove, tante quante ne dà il tempo trascorso. Ritorna se il gioco prosegue. */
    private boolean cambia(final Gioco gioco, final Player player, final long ora) {
        final List<Regole.Prova> uscenti = gioco.prove;
        // Each outgoing trial is taken out of the list before termina runs. If termina ends the
        // game (a sign foul leading to perde and then fine), fine will not close that trial a
        // second time. It still closes the ones after it.
        gioco.prove = new ArrayList<>(uscenti);
        for (final Regole.Prova prova : uscenti) {
            gioco.prove.remove(prova);
            if (!termina(gioco, player, prova, true)) return false;
        }
        final int quante = Regole.quanteProve(ora - gioco.attiva.inizio, dueMillis, treMillis);
        gioco.prove = Regole.tiraProve(quante, uscenti, accese, random::nextDouble);
        gioco.prossimo = ora + provaMillis;
        final List<String> nomi = new ArrayList<>();
        for (final Regole.Prova prova : gioco.prove) nomi.add(nome(player, prova));
        plugin.titolo(player, false, Lang.t(player, "airborne.trial-title"), String.join(" + ", nomi));
        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.8f, 1.2f);
        for (final Regole.Prova prova : gioco.prove) avvia(gioco, player, prova, ora);
        return giochi.get(gioco.id) == gioco;
    }

    /** Il nome di una prova, nella lingua di chi la sta facendo. */
    private static String nome(final Player player, final Regole.Prova prova) {
        return Lang.t(player, switch (prova) {
            case FAME -> "airborne.trial-fame";
            case CROLLO -> "airborne.trial-crollo";
            case PHANTOM -> "airborne.trial-phantom";
            case ARCO -> "airborne.trial-arco";
            case SGUARDO -> "airborne.trial-sguardo";
            case CARTELLO -> "airborne.trial-cartello";
        });
    }

    /** L’avvio di una prova e il suo annuncio. */
    private void avvia(final Gioco gioco, final Player player, final Regole.Prova prova, final long ora) {
        switch (prova) {
            case FAME -> {
                gioco.ciboPrima = player.getFoodLevel();
                gioco.saziPrima = player.getSaturation();
                // Food is only lowered to the cap, never raised to it.
                player.setFoodLevel(Math.min(player.getFoodLevel(), cibo));
                player.setSaturation(0f);
                plugin.msgT(player, "airborne.start-fame");
            }
            case CROLLO -> {
                gioco.crolloUltimo = 0L;
                // Zero forces a full resend of cracks on the next crumble pass.
                crepeMostrate = 0L;
                plugin.msgT(player, "airborne.start-crollo", "seconds", crolloMillis / 1000,
                        "minutes", memoriaMillis / 60_000);
            }
            case PHANTOM -> {
                for (int i = 0; i < phantom; i++) {
                    // Phantoms appear up to 6 blocks off horizontally and 10 to 14 blocks above.
                    final Location da = player.getLocation().add(random.nextInt(13) - 6, 10 + random.nextInt(5),
                            random.nextInt(13) - 6);
                    final Phantom fantasma = player.getWorld().spawn(da, Phantom.class, e -> {
                        e.setShouldBurnInDay(false);
                        e.setPersistent(false);
                        e.setRemoveWhenFarAway(false);
                        // The tag holds the player's UUID; onMiraPhantom uses it to keep each
                        // phantom on its own target.
                        e.getPersistentDataContainer().set(chiaveMostro, PersistentDataType.STRING, gioco.id.toString());
                    });
                    fantasma.setTarget(player);
                    gioco.mostri.add(fantasma);
                }
                plugin.msgT(player, "airborne.start-phantom", "n", phantom);
                arma(player);
            }
            case ARCO -> {
                // Every increment here is matched by the decrement in termina. At zero, the
                // listeners for lent items do nothing.
                archi++;
                blocca(player, true);
                presta(gioco, player);
                plugin.msgT(player, "airborne.start-arco", "seconds", frecciaMillis / 1000);
                // A platform is built only when fewer than three targets are in reach.
                if (bersagli(gioco, player) < 3) pedana(gioco, player);
            }
            case SGUARDO -> {
                sguardi++;
                gioco.prossimoOro = ora;
                plugin.msgT(player, "airborne.start-sguardo", "seconds", sguardoMillis / 1000,
                        "window", sguardoFinestraMillis / 1000, "max", falliMassimi);
            }
            case CARTELLO -> {
                if (piazzaCartello(gioco, player)) {
                    gioco.cartelloFine = ora + cartelloMillis;
                    plugin.msgT(player, "airborne.start-cartello", "seconds", cartelloMillis / 1000,
                            "max", falliMassimi);
                } else plugin.msgT(player, "airborne.sign-none");
            }
        }
    }

    /** La chiusura di una prova: rimette il cibo, toglie mostri, frecce, oggetti prestati, oro e
     * cartello. Se {@code fallisce} e il cartello era ancora lì, conta come fallo. Ritorna se il gioco
     * prosegue. */
    private boolean termina(final Gioco gioco, final Player player, final Regole.Prova prova, final boolean fallisce) {
        switch (prova) {
            case FAME -> {
                if (player != null && gioco.ciboPrima != null) {
                    // Food is never set below its current level, so whatever was gained during the
                    // trial is kept.
                    player.setFoodLevel(Math.max(player.getFoodLevel(), gioco.ciboPrima));
                    player.setSaturation(gioco.saziPrima);
                }
                gioco.ciboPrima = null;
            }
            case CROLLO -> {
                gioco.crolloUltimo = 0L;
                gioco.appoggio = List.of();
            }
            case PHANTOM -> {
                for (final Phantom fantasma : gioco.mostri) fantasma.remove();
                gioco.mostri.clear();
            }
            case ARCO -> {
                archi = Math.max(0, archi - 1);
                if (gioco.freccia != null) gioco.freccia.remove();
                gioco.freccia = null;
                gioco.frecciaResa = null;
                if (player != null) {
                    blocca(player, false);
                    riprendi(player, gioco.id);
                }
                for (final Item buttato : gioco.buttati) buttato.remove();
                gioco.buttati.clear();
            }
            case SGUARDO -> {
                sguardi = Math.max(0, sguardi - 1);
                togliOro(gioco);
            }
            case CARTELLO -> {
                if (gioco.cartello != null) {
                    togliCartello(gioco);
                    // Only the sign can fail on closing, and only when a round changes; fine
                    // passes false.
                    if (fallisce && player != null)
                        return fallito(gioco, player, "airborne.sign-failed", ++gioco.falliCartello);
                }
            }
        }
        return true;
    }

    /** Un fallo: si avvisa, e ai falli massimi si perde. Ritorna se il gioco prosegue. */
    private boolean fallito(final Gioco gioco, final Player player, final String chiave, final int falli) {
        plugin.erroreT(player, chiave, "n", falli, "max", falliMassimi);
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 0.6f);
        // With the maximum at 2, the first foul continues and the second loses.
        if (falli < falliMassimi) return true;
        perde(gioco, player, "airborne.lost-fails");
        return false;
    }

    /** Il giocatore perde la missione, e il suo gioco si chiude. */
    private void perde(final Gioco gioco, final Player player, final String chiave) {
        plugin.missioni.perdeSospeso(gioco.divinita, gioco.attiva, player, chiave);
        fine(gioco.id);
    }

    /** Ferma e rimuove il gioco di questo concedente, chiudendone le prove; senza più giochi si spengono
     * le crepe e si dimentica il danno. */
    void fine(final UUID uuid) {
        final Gioco gioco = giochi.remove(uuid);
        if (gioco == null) return;
        final Player player = Bukkit.getPlayer(uuid);
        for (final Regole.Prova prova : gioco.prove) termina(gioco, player, prova, false);
        gioco.prove = List.of();
        // Damage is shared by all games, so it is forgotten only when the last one closes.
        if (giochi.isEmpty()) {
            spegniCrepe();
            danni.clear();
        }
        plugin.segnaGenerale();
    }

    /** Chiude tutti i giochi della missione e rimette i blocchi crollati. */
    void chiudi(final Missioni.Attiva attiva) {
        for (final Gioco gioco : new ArrayList<>(giochi.values())) if (gioco.attiva == attiva) fine(gioco.id);
        final List<Missioni.Posato> rimaste = crollati.remove(attiva);
        if (rimaste != null) rimetti(rimaste);
        plugin.segnaGenerale();
    }

    // La prova del cibo

    /** Tiene il cibo al tetto e la saturazione a zero. */
    private boolean fame(final Gioco gioco, final Player player) {
        if (player.getFoodLevel() > cibo) player.setFoodLevel(cibo);
        if (player.getSaturation() > 0f) player.setSaturation(0f);
        return true;
    }

    /** Durante la prova del cibo nessun aumento supera il tetto. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCibo(final FoodLevelChangeEvent event) {
        if (giochi.isEmpty() || !(event.getEntity() instanceof Player player)) return;
        final Gioco gioco = giochi.get(player.getUniqueId());
        if (gioco == null || !gioco.ha(Regole.Prova.FAME)) return;
        if (event.getFoodLevel() > cibo)
            event.setFoodLevel(Math.max(cibo, Math.min(player.getFoodLevel(), cibo)));
    }

    // Il crollo sotto i piedi

    /** Un giro della prova del crollo: i blocchi sotto i piedi accumulano danno e mostrano le crepe;
     * quando il danno arriva al limite crollano. Se sotto c’è un blocco intoccabile, si perde. */
    void crolli() {
        if (giochi.isEmpty()) return;
        final long ora = System.currentTimeMillis();
        // Insertion order fixes which game a shared block is credited to.
        final Map<Gioco, List<Block>> appoggi = new LinkedHashMap<>();
        for (final Gioco gioco : new ArrayList<>(giochi.values())) {
            if (!gioco.ha(Regole.Prova.CROLLO) || gioco.attiva.finita || giochi.get(gioco.id) != gioco) continue;
            final Player player = Bukkit.getPlayer(gioco.id);
            // Time spent dead, on the ground or paused adds no damage.
            if (player == null || player.isDead() || Favori.aTerra(player) || plugin.inPausa(gioco.id)) {
                gioco.crolloUltimo = 0L;
                continue;
            }
            appoggi.put(gioco, calpesta(gioco, player, ora));
        }
        if (appoggi.isEmpty()) {
            spegniCrepe();
            return;
        }
        crepeAccese = true;
        // Ogni dieci secondi si rimandano tutte le crepe, altrimenti solo quelle calpestate.
        final boolean manda = ora - crepeMostrate >= 10_000L;
        if (manda) crepeMostrate = ora;
        final java.util.Set<Block> calpestatiTutti = new java.util.HashSet<>();
        for (final List<Block> z : appoggi.values()) calpestatiTutti.addAll(z);
        for (final var it = danni.entrySet().iterator(); it.hasNext(); ) {
            final var riga = it.next();
            // riga[1] is the last time the block was stepped on. Entries left alone longer than
            // memoriaMillis lose their crack and are dropped. Blocks stepped on in this call have
            // riga[1] == ora, so they survive even with a memory of zero.
            if (ora - riga.getValue()[1] > memoriaMillis) { // la memoria del danno svanisce da sola
                crepa(riga.getKey(), 0L);
                it.remove();
                continue;
            }
            if (manda || calpestatiTutti.contains(riga.getKey()))
                crepa(riga.getKey(), riga.getValue()[0]);
        }
        final List<Gioco> caduti = new ArrayList<>();
        for (final var voce : appoggi.entrySet()) {
            if (voce.getValue().isEmpty()) continue;
            final Gioco gioco = voce.getKey();
            final Player player = Bukkit.getPlayer(gioco.id);
            long resiste = 0L; // il danno più alto tra i blocchi d’appoggio
            for (final Block b : voce.getValue()) {
                final long[] riga = danni.get(b);
                if (riga != null) resiste = Math.max(resiste, riga[0]);
            }
            // The strongest block decides: the footing crumbles once any one of its blocks reaches
            // the limit.
            if (resiste >= crolloMillis) {
                caduti.add(gioco);
                continue;
            }
            // The warning sound plays at most once every 400 ms.
            if (ora - gioco.crolloSuono >= 400L) {
                gioco.crolloSuono = ora;
                player.playSound(player.getLocation(), Sound.BLOCK_GRAVEL_HIT, 1f, 0.6f);
            }
            player.sendActionBar(Component.text(Lang.t(player, "airborne.crumble-bar",
                    "seconds", (crolloMillis - resiste + 999L) / 1000), NamedTextColor.RED));
        }
        if (caduti.isEmpty()) return;
        // Il crollo: sopra un blocco intoccabile si perde; gli altri blocchi sprofondano.
        final Map<Block, Gioco> daRompere = new LinkedHashMap<>();
        for (final Gioco gioco : caduti) {
            final List<Block> blocchi = appoggi.get(gioco);
            // The remembered footing is cleared so its removed blocks are not used again.
            gioco.appoggio = List.of();
            boolean protetto = false;
            // A single untouchable block under the footprint is enough to lose. In that case none
            // of the footing crumbles, and its damage and cracks are cleared.
            for (final Block b : blocchi) protetto |= intoccabile(b);
            if (protetto) {
                for (final Block b : blocchi) {
                    crepa(b, 0L);
                    danni.remove(b);
                }
                final Player vittima = Bukkit.getPlayer(gioco.id);
                perde(gioco, vittima, "airborne.lost-crumble-protected");
                continue;
            }
            if (SONDA) plugin.getLogger().info("sonda crollo " + Bukkit.getPlayer(gioco.id).getName() + " a "
                    + Bukkit.getPlayer(gioco.id).getLocation().toVector() + ": " + chiave(blocchi) + " limite " + crolloProfondo);
            // A block under two players crumbles once, credited to the first game in the order of
            // giochi. Removal and restore records then go to that game's mission.
            for (final Block b : blocchi) daRompere.putIfAbsent(b, gioco);
        }
        for (final var voce : daRompere.entrySet()) {
            final Gioco proprietario = voce.getValue();
            // A game may have been lost earlier in this same call, for example over a protected
            // block. Its blocks are then left in place.
            if (proprietario.attiva.finita || giochi.get(proprietario.id) != proprietario) continue;
            crepa(voce.getKey(), 0L);
            danni.remove(voce.getKey());
            sprofonda(voce.getValue(), voce.getKey());
        }
        if (!daRompere.isEmpty()) plugin.segnaGenerale();
    }

    /** I blocchi d’appoggio di chi è in prova, con il danno del tempo passato dall’ultimo giro (al più
     * un secondo). Senza appoggio sotto i piedi valgono quelli dell’ultimo giro, se ci si sta ancora
     * sopra. */
    private List<Block> calpesta(final Gioco gioco, final Player player, final long ora) {
        // The first measurement after a start or a pause adds no damage. Later ones add at most
        // one second, so a gap between calls cannot crumble a block at once.
        final long passato = gioco.crolloUltimo == 0L ? 0L : Math.min(1000L, ora - gioco.crolloUltimo);
        gioco.crolloUltimo = ora;
        List<Block> trovati = appoggi(player);
        if (!trovati.isEmpty()) gioco.appoggio = trovati;
        else if (sopra(player, gioco.appoggio)) trovati = gioco.appoggio;
        for (final Block b : trovati) {
            final long[] riga = danni.computeIfAbsent(b, k -> new long[2]);
            riga[0] += passato;
            riga[1] = ora;
        }
        return trovati;
    }

    /** Il blocco che crolla, con i blocchi sotto di lui fino a dove dice {@link Regole#crollo}; se
     * richiesto, il fondo diventa terra. */
    private void sprofonda(final Gioco gioco, final Block guasto) {
        final World mondo = guasto.getWorld();
        mondo.spawnParticle(Particle.BLOCK, guasto.getLocation().add(0.5, 0.5, 0.5), 30, 0.4, 0.4, 0.4,
                guasto.getBlockData());
        mondo.playSound(guasto.getLocation(), Sound.BLOCK_STONE_BREAK, 1f, 0.7f);
        togli(gioco, guasto, Material.AIR);
        // I materiali sotto il blocco, scendendo; ci si ferma prima del fondo del mondo.
        final List<String> stack = new ArrayList<>(crolloProfondo + 1);
        // At most crolloProfondo+1 blocks below are described, from the top down, stopping above
        // the world floor. An empty string marks air or passable non-liquid blocks, "#" marks an
        // untouchable block, and anything else is the material name.
        for (int i = 1; i <= crolloProfondo + 1 && guasto.getY() - i >= mondo.getMinHeight(); i++) {
            final Block giu = guasto.getRelative(0, -i, 0);
            // Scaffolding counts as solid here, just as it does in pieno, even though it is
            // passable.
            final boolean vuoto = giu.getType().isAir()
                    || (giu.isPassable() && !giu.isLiquid() && giu.getType() != Material.SCAFFOLDING);
            stack.add(vuoto ? "" : intoccabile(giu) ? "#" : giu.getType().name());
        }
        final int[] esito = Regole.crollo(stack, crolloProfondo);
        // esito[0] is how many blocks below are removed. When esito[1] is 1, the next block under
        // them becomes dirt.
        for (int i = 1; i <= esito[0]; i++) togli(gioco, guasto.getRelative(0, -i, 0), Material.AIR);
        if (esito[1] == 1)
            togli(gioco, guasto.getRelative(0, -(esito[0] + 1), 0), Material.DIRT);
    }

    /** I blocchi pieni sotto l’impronta del giocatore; nessuno se vola o è su un veicolo. */
    private static List<Block> appoggi(final Player player) {
        if (player.isFlying() || player.isInsideVehicle()) return List.of();
        final BoundingBox impronta = player.getBoundingBox();
        // This is the layer just under the feet. A minY of 64.0 gives 63.
        final int y = (int) Math.floor(impronta.getMinY() - 0.01);
        final List<Block> trovati = new ArrayList<>(4);
        // The small margins keep a box edge lying exactly on a block line from adding the next
        // column. At x=10.5 a 0.6-wide box covers column 10 only; at x=10.0 it covers 9 and 10.
        for (int x = (int) Math.floor(impronta.getMinX() + 0.001);
             x <= (int) Math.floor(impronta.getMaxX() - 0.001); x++)
            for (int z = (int) Math.floor(impronta.getMinZ() + 0.001);
                 z <= (int) Math.floor(impronta.getMaxZ() - 0.001); z++) {
                final Block b = player.getWorld().getBlockAt(x, y, z);
                if (pieno(b)) trovati.add(b);
            }
        return trovati;
    }

    /** Se il giocatore sta ancora sulla colonna di uno dei vecchi appoggi, al più tre blocchi sopra. */
    private static boolean sopra(final Player player, final List<Block> appoggio) {
        if (appoggio.isEmpty() || player.isFlying() || player.isInsideVehicle()) return false;
        final Location p = player.getLocation();
        for (final Block b : appoggio)
            if (b.getWorld() == p.getWorld() && b.getX() == p.getBlockX() && b.getZ() == p.getBlockZ()
                    && p.getY() - b.getY() <= 3) return true;
        return false;
    }

    /** Le istantanee dei giocatori per mondo, rifatte a ogni tick. */
    private final Map<World, Vedenti> vedenti = new HashMap<>();
    private int tickVedenti = -1;
    private long rimessi;

    /** La chiave dei blocchi, indipendente dall’ordine della lista. */
    private static String chiave(final List<Block> blocchi) {
        return blocchi.stream().map(b -> b.getX() + "," + b.getY() + "," + b.getZ())
                .sorted().collect(Collectors.joining(";"));
    }

    /** Mostra la crepa di un blocco, proporzionale al danno subito, a chi sta entro 64 blocchi. */
    private void crepa(final Block blocco, final long patita) {
        final World mondo = blocco.getWorld();
        // L’istantanea dei giocatori di ogni mondo si rifà una volta per tick.
        final int tick = Bukkit.getCurrentTick();
        if (tick != tickVedenti) {
            vedenti.clear();
            tickVedenti = tick;
        }
        double tx = blocco.getX() + 0.5, ty = blocco.getY() + 0.5, tz = blocco.getZ() + 0.5;
        final Vedenti gruppo = vedenti.computeIfAbsent(mondo, v -> new Vedenti(v));
        final int sorgente = sorgente(blocco);
        // The crack stage is damage over the crumble time, capped at 0.95 so a full crack is never
        // shown. With crolloMillis 3000 and 1500 ms of damage, the stage is 0.5. A damage of 0
        // clears the crack.
        final float stato = Math.min(0.95f, (float) patita / crolloMillis);
        Location posizione = null;
        for (int i = 0; i < gruppo.gente.length; i++) {
            final double dx = gruppo.dove[i * 3] - tx, dy = gruppo.dove[i * 3 + 1] - ty, dz = gruppo.dove[i * 3 + 2] - tz;
            // The range check compares squared distances (64*64 = 4096), so no square root is
            // needed.
            if (dx * dx + dy * dy + dz * dz <= 64 * 64) {
                if (posizione == null) posizione = blocco.getLocation();
                gruppo.gente[i].sendBlockDamage(posizione, stato, sorgente);
            }
        }
    }

    /** I giocatori di un mondo e le loro posizioni, presi una volta. */
    private static final class Vedenti {

        final Player[] gente;
        final double[] dove;

        Vedenti(final World mondo) {
            this.gente = mondo.getPlayers().toArray(new Player[0]);
            this.dove = new double[gente.length * 3];
            for (int i = 0; i < gente.length; i++) {
                final Location p = gente[i].getLocation();
                dove[i * 3] = p.getX();
                dove[i * 3 + 1] = p.getY();
                dove[i * 3 + 2] = p.getZ();
            }
        }

    }

    /** L’identificativo della sorgente del danno, ricavato dalle coordinate del blocco. */
    private static int sorgente(final Block blocco) {
        // The id has a fixed high part, and its low 16 bits come from a hash of the coordinates.
        // Because `+` binds tighter than `&`, the mask applies to the whole hash. For x=1, y=2,
        // z=3 the hash is (31+2)*31+3 = 1026, giving 0x05050402. The same block always gets the
        // same id, so a later call with progress 0 replaces its earlier crack. Two blocks can
        // share an id.
        return 0x05050000 + ((blocco.getX() * 31 + blocco.getY()) * 31 + blocco.getZ() & 0xFFFF);
    }

    /** Toglie tutte le crepe mostrate. */
    private void spegniCrepe() {
        if (!crepeAccese) return;
        crepeAccese = false;
        crepeMostrate = 0L;
        for (final Block b : danni.keySet()) crepa(b, 0L);
    }

    /** Un blocco che non si può far crollare: area del Dio, zona protetta, cassa del Dio, indistruttibile
     * o con uno stato. */
    private boolean intoccabile(final Block blocco) {
        final Location dove = blocco.getLocation();
        // Negative hardness means unbreakable. getState(false) avoids copying the block state.
        return plugin.areaDio(dove) || Dio.protetta(dove) || plugin.missioni.cassaDelDio(blocco)
                || blocco.getType().getHardness() < 0 || blocco.getState(false) instanceof TileState;
    }

    /** Sostituisce un blocco e lo ricorda per rimetterlo: se era un blocco posato dalla missione, vale
     * il blocco che c’era prima di quello. */
    private void togli(final Gioco gioco, final Block blocco, final Material messo) {
        // If a mission had placed this block, the state it recorded from before is used instead,
        // and its entry is taken out of attiva.messi. The crumble record in crollati then holds
        // the block that stood there before the mission.
        BlockData prima = blocco.getBlockData();
        cerca:
        for (final List<Missioni.Posato> posati : gioco.attiva.messi.values()) {
            for (final Iterator<Missioni.Posato> it = posati.iterator(); it.hasNext(); ) {
                final Missioni.Posato p = it.next();
                if (p.x() == blocco.getX() && p.y() == blocco.getY() && p.z() == blocco.getZ()
                        && p.mondo() == blocco.getWorld()) {
                    prima = p.prima();
                    it.remove();
                    break cerca;
                }
            }
        }
        crollati.computeIfAbsent(gioco.attiva, k -> new ArrayList<>())
                .add(new Missioni.Posato(blocco.getWorld(), blocco.getX(), blocco.getY(), blocco.getZ(), messo, prima));
        // The block is replaced without physics updates, so neighbours are not disturbed.
        blocco.setType(messo, false);
    }

    /** Rimette i blocchi crollati, dall’ultimo al primo, chunk per chunk quando sono pronti. */
    private void rimetti(final List<Missioni.Posato> posati) {
        if (posati.isEmpty()) return;
        final List<Missioni.Posato> inAttesa = new ArrayList<>(posati);
        // The set compares by identity because inAttesa shrinks as chunks finish. An ArrayList's
        // hash changes with its contents, so a normal HashSet could no longer find or remove it.
        inRipristino.add(inAttesa);
        final Map<String, List<Missioni.Posato>> perChunk = new HashMap<>();
        // The records are walked from newest to oldest, so each chunk group restores later changes
        // first. For example, a block first turned to DIRT (prima = original) and later crumbled
        // to AIR (prima = dirt) goes back to dirt first. The DIRT record then matches and puts the
        // original back.
        for (int i = posati.size() - 1; i >= 0; i--) {
            final Missioni.Posato p = posati.get(i);
            perChunk.computeIfAbsent(p.mondo().getName() + "," + (p.x() >> 4) + "," + (p.z() >> 4),
                    k -> new ArrayList<>()).add(p);
        }
        for (final List<Missioni.Posato> gruppo : perChunk.values()) {
            final Missioni.Posato primo = gruppo.get(0);
            final Runnable lavoro = () -> plugin.pronti.quando(primo.mondo(),
                    Set.of(Pronti.chiave(primo.x() >> 4, primo.z() >> 4)), true, () -> {
                for (final Missioni.Posato p : gruppo) rimettiUno(p);
                inAttesa.removeAll(gruppo);
                if (inAttesa.isEmpty()) inRipristino.remove(inAttesa);
                plugin.segnaGenerale();
            });
            // While the plugin is disabled, the work runs immediately instead of being queued. The
            // counter keeps every queue key distinct.
            if (plugin.isEnabled()) plugin.budget.accoda("crollo:" + rimessi++, lavoro);
            else lavoro.run();
        }
    }

    /** I ripristini ancora in corso, da salvare se il server si ferma prima. */
    private final Set<List<Missioni.Posato>> inRipristino = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Rimette un blocco, solo se al suo posto c’è ancora quello messo dal crollo. */
    private static void rimettiUno(final Missioni.Posato p) {
        final Block b = p.mondo().getBlockAt(p.x(), p.y(), p.z());
        final boolean vuoto = b.getType().isAir() || b.isLiquid();
        // An AIR record is restored if the spot is air or liquid, since fluid may have flowed in.
        // Any other record needs exactly the material that was placed, so a block someone built
        // there later is kept.
        if (p.messo() == Material.AIR ? vuoto : b.getType() == p.messo()) b.setBlockData(p.prima(), false);
    }

    /** I blocchi crollati ancora da rimettere, una riga ciascuno. */
    List<String> crolliDaSalvare() {
        final List<String> righe = new ArrayList<>();
        final List<List<Missioni.Posato>> tutte = new ArrayList<>(crollati.values());
        tutte.addAll(inRipristino);
        for (final List<Missioni.Posato> posati : tutte)
            for (final Missioni.Posato p : posati)
                righe.add(p.mondo().getName() + ";" + p.x() + ";" + p.y() + ";" + p.z() + ";"
                        + p.messo().name() + ";" + p.prima().getAsString());
        return righe;
    }

    /** Rimette all’avvio i blocchi salvati; le righe non valide si saltano. */
    void rimettiAllAvvio(final List<String> righe) {
        // Rows are replayed newest first, as in rimetti, so a block changed twice ends up
        // with its original state.
        for (int i = righe.size() - 1; i >= 0; i--) {
            final String riga = righe.get(i);
            // The limit of 6 leaves the block data whole in the last field. A bad number, material
            // or block data throws an IllegalArgumentException, and NumberFormatException is one
            // of those.
            final String[] parti = riga.split(";", 6);
            final World mondo = parti.length == 6 ? Bukkit.getWorld(parti[0]) : null;
            if (mondo == null) continue;
            try {
                rimettiUno(new Missioni.Posato(mondo, Integer.parseInt(parti[1]), Integer.parseInt(parti[2]),
                        Integer.parseInt(parti[3]), Material.valueOf(parti[4]), Bukkit.createBlockData(parti[5])));
            } catch (final IllegalArgumentException e) {
                // riga non valida
            }
        }
    }

    // La prova dei phantom

    /** Toglie i phantom spariti e tiene gli altri puntati sul giocatore. */
    private boolean mostri(final Gioco gioco, final Player player) {
        // Phantoms that are gone are dropped, and the rest are turned back on the player.
        gioco.mostri.removeIf(f -> !f.isValid());
        for (final Phantom fantasma : gioco.mostri)
            if (fantasma.getTarget() != player) fantasma.setTarget(player);
        return true;
    }

    /** Dà spada e scudo a chi non li ha. */
    private void arma(final Player player) {
        boolean scudo = false;
        boolean spada = false;
        // Every inventory slot is checked, armour and off hand included.
        for (final ItemStack s : player.getInventory().getContents()) {
            if (s == null) continue;
            scudo |= s.getType() == Material.SHIELD;
            spada |= Tag.ITEMS_SWORDS.isTagged(s.getType());
        }
        if (!spada) {
            final ItemStack dono = new ItemStack(Material.IRON_SWORD);
            dono.addEnchantment(Enchantment.SHARPNESS, 1);
            Favori.dai(player, dono);
            plugin.msgT(player, "airborne.gift-sword");
        }
        if (!scudo) {
            Favori.dai(player, new ItemStack(Material.SHIELD));
            plugin.msgT(player, "airborne.gift-shield");
        }
    }

    // La prova dell’arco

    /** Azzera (o rimette) velocità e salto. */
    private void blocca(final Player player, final boolean fermo) {
        // Each modifier is removed before it is added, so repeated calls with true leave one
        // modifier, and false only removes it. MULTIPLY_SCALAR_1 by -1.0 scales the value by 1 +
        // (-1) = 0. Being transient, the modifier is not saved with the player.
        for (final Object[] coppia : new Object[][] {{Attribute.MOVEMENT_SPEED, chiaveFermo},
                {Attribute.JUMP_STRENGTH, chiaveSalto}}) {
            final AttributeInstance attributo = player.getAttribute((Attribute) coppia[0]);
            if (attributo == null) continue;
            final NamespacedKey chiave = (NamespacedKey) coppia[1];
            attributo.removeModifier(chiave);
            if (fermo) attributo.addTransientModifier(new AttributeModifier(chiave, -1.0,
                    AttributeModifier.Operation.MULTIPLY_SCALAR_1));
        }
    }

    /** Presta arco e frecce segnati a chi non ne ha abbastanza; quel che non entra cade a terra. */
    private void presta(final Gioco gioco, final Player player) {
        boolean haArco = false;
        int frecceAvute = 0;
        for (final ItemStack s : player.getInventory().getContents()) {
            if (s == null) continue;
            if (s.getType() == Material.BOW) haArco = true;
            if (s.getType() == Material.ARROW || s.getType() == Material.SPECTRAL_ARROW
                    || s.getType() == Material.TIPPED_ARROW) frecceAvute += s.getAmount();
        }
        final List<ItemStack> doni = new ArrayList<>();
        if (!haArco) doni.add(segna(new ItemStack(Material.BOW), player));
        // When the player carries fewer arrows of any kind than the minimum, a full stack of
        // frecce is lent. For example, with fewer than 20 arrows, 25 are given.
        if (frecceAvute < frecceMinime) doni.add(segna(new ItemStack(Material.ARROW, frecce), player));
        boolean traboccato = false;
        for (final ItemStack dono : doni)
            for (final ItemStack avanzo : player.getInventory().addItem(dono).values()) {
                final Item caduto = player.getWorld().dropItem(player.getLocation(), avanzo);
                caduto.setOwner(player.getUniqueId());
                gioco.buttati.add(caduto);
                traboccato = true;
            }
        if (traboccato) plugin.erroreT(player, "airborne.bow-full");
    }

    /** Segna un oggetto prestato con il suo proprietario. */
    private ItemStack segna(final ItemStack stack, final Player player) {
        final ItemMeta meta = stack.getItemMeta();
        meta.getPersistentDataContainer().set(chiaveDono, PersistentDataType.STRING, player.getUniqueId().toString());
        meta.lore(List.of(Component.text(Lang.t(player, "airborne.bow-lore"), NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false)));
        stack.setItemMeta(meta);
        return stack;
    }

    private boolean segnato(final ItemStack stack) {
        return stack != null && !stack.getType().isAir() && stack.hasItemMeta()
                && stack.getItemMeta().getPersistentDataContainer().has(chiaveDono, PersistentDataType.STRING);
    }

    /** Riprende gli oggetti prestati dall’inventario e dal cursore. */
    private void riprendi(final Player player, final UUID uuid) {
        final PlayerInventory inventario = player.getInventory();
        final ItemStack[] contenuto = inventario.getContents();
        for (int i = 0; i < contenuto.length; i++)
            if (segnato(contenuto[i])) inventario.setItem(i, null);
        if (segnato(player.getItemOnCursor())) player.setItemOnCursor(null);
    }

    /** La freccia persa o troppo lenta si toglie e si restituisce. */
    private boolean arco(final Gioco gioco, final Player player, final long ora) {
        // An arrow is lost once it is gone or has flown for frecciaMillis. It is then removed and
        // refunded.
        if (gioco.freccia != null && (!gioco.freccia.isValid() || ora - gioco.frecciaDa >= frecciaMillis)) {
            gioco.freccia.remove();
            gioco.freccia = null;
            rendi(gioco, player);
            plugin.msgT(player, "airborne.arrow-lost");
        }
        return true;
    }

    private void rendi(final Gioco gioco, final Player player) {
        if (gioco.frecciaResa != null) Favori.dai(player, gioco.frecciaResa);
        gioco.frecciaResa = null;
    }

    /** Durante la prova dell’arco ci si può solo girare, non spostarsi né salire. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    @Ascolto.SenzaCronometro
    public void onPasso(final PlayerMoveEvent event) {
        if (archi == 0) return;
        final Location da = event.getFrom();
        final Location a = event.getTo();
        // Only horizontal movement is blocked, so turning the view and moving straight up or down
        // pass through.
        if (Math.abs(da.getX() - a.getX()) < 0.001 && Math.abs(da.getZ() - a.getZ()) < 0.001) return;
        final Gioco gioco = giochi.get(event.getPlayer().getUniqueId());
        if (gioco == null || !gioco.ha(Regole.Prova.ARCO)) return;
        final Location fermo = da.clone();
        // The player stays at the old X/Z and the lower of the two heights. Falling is allowed but
        // rising is not, and the new view angles are kept.
        fermo.setY(Math.min(da.getY(), a.getY()));
        fermo.setYaw(a.getYaw());
        fermo.setPitch(a.getPitch());
        event.setTo(fermo);
    }

    /** Una freccia per volta; quella consumata si ricorda per restituirla se il tiro non vale. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTiro(final EntityShootBowEvent event) {
        if (archi == 0 || !(event.getEntity() instanceof Player player)
                || !(event.getProjectile() instanceof AbstractArrow freccia)) return;
        final Gioco gioco = giochi.get(player.getUniqueId());
        if (gioco == null || !gioco.ha(Regole.Prova.ARCO)) return;
        // Only one arrow may be in flight.
        if (gioco.freccia != null && gioco.freccia.isValid()) {
            event.setCancelled(true);
            plugin.erroreT(player, "airborne.arrow-wait");
            return;
        }
        gioco.freccia = freccia;
        gioco.frecciaDa = System.currentTimeMillis();
        // The arrow cannot be picked back up once it lands.
        freccia.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
        final ItemStack consumata = event.getConsumable();
        // A refund is kept only when the shot really used an item, which excludes cases where
        // shouldConsumeItem is false. The refund is always a single arrow.
        if (event.shouldConsumeItem() && consumata != null && !consumata.getType().isAir()) {
            gioco.frecciaResa = consumata.clone();
            gioco.frecciaResa.setAmount(1);
        } else gioco.frecciaResa = null;
    }

    /** Dove arriva la freccia si viene portati: in acqua o sul terreno si perde, sulla meta o su un
     * bersaglio senza spazio la freccia viene restituita. */
    @EventHandler(priority = EventPriority.HIGH)
    public void onColpo(final ProjectileHitEvent event) {
        if (archi == 0 || !(event.getEntity() instanceof AbstractArrow freccia)
                || !(freccia.getShooter() instanceof Player player)) return;
        final Gioco gioco = giochi.get(player.getUniqueId());
        if (gioco == null || gioco.freccia != freccia) return;
        event.setCancelled(true);
        gioco.freccia = null;
        freccia.remove();
        // A shot that hits an entity, or no block at all, costs nothing: the arrow is refunded.
        if (event.getHitEntity() != null || event.getHitBlock() == null) {
            rendi(gioco, player);
            plugin.msgT(player, "airborne.arrow-mob");
            return;
        }
        final Block colpito = event.getHitBlock();
        // The block on the struck face's side is also checked, so an arrow landing against water
        // counts as water.
        final Block davanti = event.getHitBlockFace() == null ? colpito : colpito.getRelative(event.getHitBlockFace());
        // The order matters: water loses first, then the goal refunds, then ground loses, and only
        // then is the player moved.
        if (freccia.isInWater() || colpito.isLiquid() || davanti.isLiquid()) {
            perde(gioco, player, "airborne.lost-arrow-water");
            return;
        }
        if (meta(colpito)) {
            rendi(gioco, player);
            plugin.erroreT(player, "airborne.arrow-emerald");
            return;
        }
        if (Regole.terreno(colpito.getType().name())) {
            perde(gioco, player, "airborne.lost-arrow-ground");
            return;
        }
        final Location arrivo = sopra(colpito);
        if (arrivo == null) {
            rendi(gioco, player);
            plugin.msgT(player, "airborne.arrow-no-room");
            return;
        }
        // The shot counted, so there is nothing left to refund.
        gioco.frecciaResa = null;
        final Location posto = player.getLocation();
        arrivo.setYaw(posto.getYaw());
        arrivo.setPitch(posto.getPitch());
        // Fall distance is reset before the teleport so the jump causes no fall damage.
        player.setFallDistance(0f);
        player.teleport(arrivo);
        player.playSound(arrivo, Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 1.2f);
    }

    /** Se il blocco fa parte di una meta del Dio. */
    private boolean meta(final Block blocco) {
        return (blocco.getType() == Material.EMERALD_BLOCK || blocco.getType() == COLONNA)
                && plugin.missioni.cassaDelDio(blocco);
    }

    /** Il primo posto libero, alto due blocchi, fino a quattro blocchi sopra quello dato. */
    private static Location sopra(final Block blocco) {
        // This returns the first two-high space of non-solid, non-liquid blocks, one to four
        // blocks above the given block.
        for (int i = 1; i <= 4; i++) {
            final Block piedi = blocco.getRelative(0, i, 0);
            final Block testa = piedi.getRelative(BlockFace.UP);
            if (!pieno(piedi) && !piedi.isLiquid() && !pieno(testa) && !testa.isLiquid())
                return piedi.getLocation().add(0.5, 0.0, 0.5);
        }
        return null;
    }

    /** Quanti bersagli utili ci sono nel raggio della pedana (si smette di contare a tre). */
    private int bersagli(final Gioco gioco, final Player player) {
        final Location posto = player.getLocation();
        final World mondo = posto.getWorld();
        final int raggio = this.pedanaRaggio;
        int trovati = 0;
        // This samples every third column inside the radius. The centre test skips columns next to
        // the player, which is only column 0 when the radius is a multiple of 3.
        for (int dx = -raggio; dx <= raggio; dx += 3)
            for (int dz = -raggio; dz <= raggio; dz += 3) {
                if (dx * dx + dz * dz > raggio * raggio || (Math.abs(dx) <= 1 && Math.abs(dz) <= 1)) continue;
                final int x = posto.getBlockX() + dx;
                final int z = posto.getBlockZ() + dz;
                if (!mondo.isChunkLoaded(x >> 4, z >> 4)) continue;
                // Each column is scanned from 6 above to 10 below the feet. The first solid block
                // decides, and liquid ends the column with no target.
                for (int y = posto.getBlockY() + 6; y >= posto.getBlockY() - 10; y--) {
                    final Block b = mondo.getBlockAt(x, y, z);
                    if (b.isLiquid()) break;
                    if (!pieno(b)) continue;
                    // Only solid blocks that are neither ground nor part of a goal count as
                    // targets.
                    if (!Regole.terreno(b.getType().name()) && !meta(b)) trovati++;
                    break;
                }
                if (trovati >= 3) return trovati;
            }
        return trovati;
    }

    /** Una pedana 3×3 a dieci blocchi, prima verso la meta e poi girando attorno. */
    private void pedana(final Gioco gioco, final Player player) {
        final Location posto = player.getLocation();
        final Location meta = gioco.attiva.mete.getOrDefault(gioco.id, gioco.attiva.punto);
        final double direzione = meta != null && meta.getWorld() == posto.getWorld()
                ? Math.atan2(meta.getZ() - posto.getZ(), meta.getX() - posto.getX())
                : random.nextDouble() * Math.PI * 2.0;
        final int y = posto.getBlockY() - 1;
        // There are eight tries, 45° apart, each 10 blocks away, starting toward the goal. With a
        // direction of 0, the first centre is 10 blocks along +X.
        for (int i = 0; i < 8; i++) {
            final double angolo = direzione + i * Math.PI / 4.0;
            final int x = posto.getBlockX() + (int) Math.round(Math.cos(angolo) * 10.0);
            final int z = posto.getBlockZ() + (int) Math.round(Math.sin(angolo) * 10.0);
            if (!posto.getWorld().isChunkLoaded(x >> 4, z >> 4)) continue;
            final List<Location> liberi = new ArrayList<>();
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    final Location dove = new Location(posto.getWorld(), x + dx, y, z + dz);
                    if (libero(dove) && !plugin.areaDio(dove) && !Dio.protetta(dove)) liberi.add(dove);
                }
            // A platform is placed only when all nine spots are free.
            if (liberi.size() < 9) continue;
            for (final Location dove : liberi) {
                plugin.missioni.posa(dove, RUDERE);
                gioco.attiva.blocchiDio.add(dove);
            }
            plugin.msgT(player, "airborne.platform");
            return;
        }
    }

    // La prova dello sguardo

    /** Posa l’oro quando è ora e, scaduta la finestra senza averlo guardato, conta un fallo. */
    private boolean sguardo(final Gioco gioco, final Player player, final long ora) {
        // Once the window has expired with the gold still there, it is removed and a foul is
        // counted. Gold the player has already looked at was removed on success, so it never
        // reaches this point.
        if (gioco.oro != null && ora >= gioco.oroFine) {
            togliOro(gioco);
            return fallito(gioco, player, "airborne.gaze-failed", ++gioco.falliOro);
        }
        if (gioco.oro == null && ora >= gioco.prossimoOro) {
            if (piazzaOro(gioco, player)) {
                gioco.oroDa = ora;
                gioco.oroFine = ora + sguardoFinestraMillis;
                gioco.guardato = 0;
                gioco.prossimoOro = ora + sguardoOgniMillis;
                plugin.titolo(player, false, Lang.t(player, "airborne.gaze-title"),
                        Lang.t(player, "airborne.gaze-subtitle", "seconds", sguardoMillis / 1000));
            } else gioco.prossimoOro = ora + 5000L;
        }
        if (gioco.oro != null) {
            final Location centro = gioco.oro.clone().add(0.5, 0.5, 0.5);
            player.spawnParticle(Particle.END_ROD, centro, 8, 0.6, 0.6, 0.6, 0.01);
            player.playSound(centro, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1.5f);
        }
        return true;
    }

    /** Posa l’oro in un punto d’aria a distanza casuale, visibile dagli occhi del giocatore. */
    private boolean piazzaOro(final Gioco gioco, final Player player) {
        final Location vista = player.getEyeLocation();
        for (int i = 0; i < 12; i++) {
            final double angolo = random.nextDouble() * Math.PI * 2.0;
            // Distance is uniform from sguardoMin to sguardoMax inclusive, for example 8..14. The
            // height offset runs from −2 to +3 around the eyes.
            final int distanza = sguardoMin + random.nextInt(sguardoMax - sguardoMin + 1);
            final Location dove = new Location(vista.getWorld(), Math.floor(vista.getX() + Math.cos(angolo) * distanza),
                    Math.floor(vista.getY()) + random.nextInt(6) - 2.0,
                    Math.floor(vista.getZ() + Math.sin(angolo) * distanza));
            if (!dove.getWorld().isChunkLoaded(dove.getBlockX() >> 4, dove.getBlockZ() >> 4)
                    || !dove.getBlock().getType().isAir() || plugin.areaDio(dove) || Dio.protetta(dove)) continue;
            final Vector raggio = dove.clone().add(0.5, 0.5, 0.5).toVector().subtract(vista.toVector());
            // The target is still air, so any block hit on the way to its centre means the view is
            // blocked.
            final RayTraceResult colpo = vista.getWorld().rayTraceBlocks(vista, raggio.clone().normalize(),
                    raggio.length(), FluidCollisionMode.NEVER, true);
            if (colpo != null && colpo.getHitBlock() != null) continue;
            plugin.missioni.posa(dove, ORO);
            gioco.oro = dove;
            return true;
        }
        return false;
    }

    private void togliOro(final Gioco gioco) {
        if (gioco.oro != null) plugin.missioni.togliDelDio(gioco.oro);
        gioco.oro = null;
    }

    /** Conta il tempo in cui ciascuno guarda il suo oro senza ostacoli; a tempo pieno la prova è superata. */
    void occhi() {
        if (sguardi == 0) return;
        for (final Gioco gioco : new ArrayList<>(giochi.values())) {
            if (gioco.oro == null) continue;
            final Player player = Bukkit.getPlayer(gioco.id);
            if (player == null || player.getWorld() != gioco.oro.getWorld()) continue;
            final Location vista = player.getEyeLocation();
            final Location centro = gioco.oro.clone().add(0.5, 0.5, 0.5);
            final Vector direzione = vista.getDirection();
            if (!Regole.guarda(vista.getX(), vista.getY(), vista.getZ(), direzione.getX(), direzione.getY(),
                    direzione.getZ(), centro.getX(), centro.getY(), centro.getZ(), sguardoGradi)) continue;
            final Vector raggio = centro.toVector().subtract(vista.toVector());
            // The ray goes one block past the centre so it can hit the gold itself. The gaze
            // counts only if the first block hit is the gold.
            final RayTraceResult colpo = vista.getWorld().rayTraceBlocks(vista, raggio.clone().normalize(),
                    raggio.length() + 1.0, FluidCollisionMode.NEVER, true);
            if (colpo == null || colpo.getHitBlock() == null
                    || !colpo.getHitBlock().getLocation().equals(gioco.oro.getBlock().getLocation())) continue;
            gioco.guardato += 4;
            // Each call adds four ticks of 50 ms, so the count follows real time only when occhi
            // runs every fourth tick. With sguardoMillis 2000, guardato must reach 40, which takes
            // ten sightings. The count is not reset when the player looks away, only when a new
            // gold block is placed.
            if (gioco.guardato * 50L >= sguardoMillis) {
                if (SONDA) plugin.getLogger().info("sonda sguardo " + player.getName() + ": fatto");
                togliOro(gioco);
                player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.6f);
                player.sendActionBar(Component.text(Lang.t(player, "airborne.gaze-done"), NamedTextColor.GREEN));
                continue;
            }
            player.sendActionBar(Component.text(Lang.t(player, "airborne.gaze-bar", "percent",
                    Math.min(99L, gioco.guardato * 50L * 100L / sguardoMillis)), NamedTextColor.GOLD));
        }
    }

    // La prova del cartello

    /** Posa un cartello su un sostegno a distanza casuale, girato verso il giocatore. */
    private boolean piazzaCartello(final Gioco gioco, final Player player) {
        final Location posto = player.getLocation();
        for (int i = 0; i < 16; i++) {
            final double angolo = random.nextDouble() * Math.PI * 2.0;
            // Distance runs from cartelloMin to cartelloMax inclusive, and the support sits 0 to 2
            // blocks above the feet.
            final int distanza = cartelloMin + random.nextInt(cartelloMax - cartelloMin + 1);
            final Location base = new Location(posto.getWorld(), Math.floor(posto.getX() + Math.cos(angolo) * distanza),
                    posto.getBlockY() + random.nextInt(3), Math.floor(posto.getZ() + Math.sin(angolo) * distanza));
            final Location alto = base.clone().add(0, 1, 0);
            if (!posto.getWorld().isChunkLoaded(base.getBlockX() >> 4, base.getBlockZ() >> 4)
                    || !libero(base) || !libero(alto) || plugin.areaDio(base) || Dio.protetta(base)) continue;
            plugin.missioni.posa(base, RUDERE);
            plugin.missioni.posa(alto, CARTELLO);
            final Block blocco = alto.getBlock();
            if (blocco.getBlockData() instanceof Sign dati) {
                dati.setRotation(verso(base, posto));
                blocco.setBlockData(dati, false);
            }
            if (blocco.getState(false) instanceof org.bukkit.block.Sign insegna) {
                final SignSide lato = insegna.getSide(Side.FRONT);
                lato.line(1, Component.text(Lang.t(player, "airborne.sign-line1"), NamedTextColor.DARK_RED)
                        .decorate(TextDecoration.BOLD));
                lato.line(2, Component.text(Lang.t(player, "airborne.sign-line2"), NamedTextColor.BLACK));
                lato.setGlowingText(true);
                // Waxing stops the sign from being edited, and update(true, false) forces the
                // state without physics.
                insegna.setWaxed(true);
                insegna.update(true, false);
            }
            gioco.sostegno = base;
            gioco.cartello = alto;
            return true;
        }
        return false;
    }

    /** La rotazione del cartello posato in {@code da} perché guardi verso {@code a}. */
    private static BlockFace verso(final Location da, final Location a) {
        final BlockFace[] facce = {BlockFace.SOUTH, BlockFace.SOUTH_SOUTH_WEST, BlockFace.SOUTH_WEST,
                BlockFace.WEST_SOUTH_WEST, BlockFace.WEST, BlockFace.WEST_NORTH_WEST, BlockFace.NORTH_WEST,
                BlockFace.NORTH_NORTH_WEST, BlockFace.NORTH, BlockFace.NORTH_NORTH_EAST, BlockFace.NORTH_EAST,
                BlockFace.EAST_NORTH_EAST, BlockFace.EAST, BlockFace.EAST_SOUTH_EAST, BlockFace.SOUTH_EAST,
                BlockFace.SOUTH_SOUTH_EAST};
        // This is the compass angle from da to a: 0° is south (+Z) and 90° is west (−X). For a
        // target due east (dx=5, dz=0), atan2(−5, 0) = −90°, which becomes 270° and index 12,
        // EAST. The double modulo keeps the angle in [0, 360).
        final double gradi = (Math.toDegrees(Math.atan2(-(a.getX() - da.getX()), a.getZ() - da.getZ())) % 360.0
                + 360.0) % 360.0;
        // The modulo folds a rounding up to 16 back to SOUTH, for example at 355°.
        return facce[(int) Math.round(gradi / 22.5) % 16];
    }

    /** Scaduto il tempo con il cartello ancora lì si conta un fallo; intanto lo si indica. */
    private boolean cartello(final Gioco gioco, final Player player, final long ora) {
        // If no sign was placed, or it was already broken, nothing can fail.
        if (gioco.cartello == null) return true;
        if (ora >= gioco.cartelloFine) {
            togliCartello(gioco);
            return fallito(gioco, player, "airborne.sign-failed", ++gioco.falliCartello);
        }
        final Location sopra = gioco.cartello.clone().add(0.5, 0.6, 0.5);
        player.spawnParticle(Particle.HAPPY_VILLAGER, sopra, 6, 0.3, 0.3, 0.3, 0.0);
        player.sendActionBar(Component.text(Lang.t(player, "airborne.sign-bar", "seconds",
                (gioco.cartelloFine - ora + 999L) / 1000), NamedTextColor.YELLOW));
        return true;
    }

    private void togliCartello(final Gioco gioco) {
        if (gioco.cartello != null) plugin.missioni.togliDelDio(gioco.cartello);
        if (gioco.sostegno != null) plugin.missioni.togliDelDio(gioco.sostegno);
        gioco.cartello = null;
        gioco.sostegno = null;
    }

    /** Il cartello si rompe solo dal suo giocatore, a mani nude; il sostegno non si rompe. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCartello(final BlockBreakEvent event) {
        if (giochi.isEmpty()) return;
        final Material tipo = event.getBlock().getType();
        if (tipo != CARTELLO && tipo != RUDERE) return;
        final Location dove = event.getBlock().getLocation();
        for (final Gioco gioco : giochi.values()) {
            // Breaking the support is always cancelled. Breaking the sign is cancelled too, and
            // then removed through togliCartello.
            if (gioco.cartello == null || !(dove.equals(gioco.cartello) || dove.equals(gioco.sostegno))) continue;
            event.setCancelled(true);
            final Player player = event.getPlayer();
            if (!dove.equals(gioco.cartello)) return;
            if (!player.getUniqueId().equals(gioco.id)) {
                plugin.erroreT(player, "airborne.sign-not-yours");
                return;
            }
            if (!player.getInventory().getItemInMainHand().getType().isAir()) {
                plugin.erroreT(player, "airborne.sign-bare-hands");
                return;
            }
            togliCartello(gioco);
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.4f);
            plugin.msgT(player, "airborne.sign-done");
            return;
        }
    }

    // Gli oggetti prestati non escono dall’inventario

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onButta(final PlayerDropItemEvent event) {
        if (archi > 0 && segnato(event.getItemDrop().getItemStack())) {
            event.setCancelled(true);
            plugin.erroreT(event.getPlayer(), "airborne.bow-keep");
        }
    }

    /** Gli oggetti prestati si spostano solo dentro il proprio inventario, e mai in un sacchetto. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClic(final InventoryClickEvent event) {
        if (archi == 0) return;
        final ItemStack tasto = event.getClick() == ClickType.NUMBER_KEY && event.getHotbarButton() >= 0
                ? event.getWhoClicked().getInventory().getItem(event.getHotbarButton()) : null;
        final boolean tocca = segnato(event.getCurrentItem()) || segnato(event.getCursor()) || segnato(tasto)
                || (event.getClick() == ClickType.SWAP_OFFHAND
                && segnato(event.getWhoClicked().getInventory().getItemInOffHand()));
        if (!tocca) return;
        // A CRAFTING top inventory means only the player's own inventory is open, and the click
        // must land in it.
        final boolean proprio = event.getView().getTopInventory().getType() == InventoryType.CRAFTING
                && event.getClickedInventory() == event.getWhoClicked().getInventory();
        // A lent item may never go into a bundle, or take one out.
        final boolean sacchetto = isSacchetto(event.getCurrentItem()) || isSacchetto(event.getCursor());
        if (!proprio || sacchetto || event.getAction().name().startsWith("DROP")
                || event.getAction() == InventoryAction.HOTBAR_SWAP && !proprio) {
            event.setCancelled(true);
            if (event.getWhoClicked() instanceof Player player) plugin.erroreT(player, "airborne.bow-keep");
        }
    }

    private static boolean isSacchetto(final ItemStack stack) {
        return stack != null && stack.getType().name().endsWith("BUNDLE");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTrascina(final InventoryDragEvent event) {
        if (archi == 0 || !segnato(event.getOldCursor())) return;
        // Raw slots below the top inventory's size belong to the top inventory.
        final int alto = event.getView().getTopInventory().getSize();
        for (final int slot : event.getRawSlots())
            if (slot < alto) {
                event.setCancelled(true);
                return;
            }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCornice(final PlayerInteractEntityEvent event) {
        // This keeps lent items from being put into frames or given to entities.
        if (archi > 0 && segnato(event.getPlayer().getInventory().getItem(event.getHand()))) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onManichino(final PlayerArmorStandManipulateEvent event) {
        if (archi > 0 && segnato(event.getPlayerItem())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onVaso(final PlayerInteractEvent event) {
        if (archi == 0 || event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
        if (event.getClickedBlock().getType() == Material.DECORATED_POT && segnato(event.getItem()))
            event.setCancelled(true);
    }

    /** Un oggetto prestato lo raccoglie solo il suo proprietario. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onRaccolta(final EntityPickupItemEvent event) {
        if (archi == 0) return;
        final ItemStack stack = event.getItem().getItemStack();
        if (!segnato(stack)) return;
        final String proprietario = stack.getItemMeta().getPersistentDataContainer()
                .get(chiaveDono, PersistentDataType.STRING);
        // Only the owner may pick up a lent item.
        if (!event.getEntity().getUniqueId().toString().equals(proprietario)) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTramoggia(final InventoryPickupItemEvent event) {
        if (archi > 0 && segnato(event.getItem().getItemStack())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onMorte(final PlayerDeathEvent event) {
        // Lent items are not dropped on death.
        if (archi > 0) event.getDrops().removeIf(this::segnato);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEsce(final PlayerQuitEvent event) {
        final UUID uuid = event.getPlayer().getUniqueId();
        if (giochi.containsKey(uuid)) fine(uuid);
    }

    /** I phantom di una prova puntano solo il loro giocatore. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    @Ascolto.SenzaCronometro
    public void onMiraPhantom(final EntityTargetLivingEntityEvent event) {
        if (giochi.isEmpty() || event.getTarget() == null || event.getEntityType() != EntityType.PHANTOM) return;
        final String bersaglio = event.getEntity().getPersistentDataContainer()
                .get(chiaveMostro, PersistentDataType.STRING);
        // Only tagged phantoms are limited; others choose targets freely.
        if (bersaglio != null && !bersaglio.equals(event.getTarget().getUniqueId().toString()))
            event.setCancelled(true);
    }

    /** All’ingresso si riprendono gli oggetti prestati rimasti in inventario. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntra(final PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        // Lent items left over from an earlier session are taken back on join.
        riprendi(player, player.getUniqueId());
    }

}
