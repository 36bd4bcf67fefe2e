/*
 * Runs a Bukkit plugin about gods, their cults, factions and locks. It reads every setting from
 * config.yml into package-visible fields, loads each kind of saved state into its own
 * Archivio-backed folder, builds the subsystem objects that read those fields through this
 * instance, and registers them as listeners. Startup order matters: settings come before the
 * Budget, leftovers saved in dio.yml are read before the subsystems that consume them, and the
 * stored heartbeat shifts saved timers forward once factions exist. A one-second clock then
 * advances timers, queues per-god work on the budget and runs each subsystem's tick with its
 * failures kept apart. Commands and tab completion are dispatched here, and shutdown closes the
 * subsystems, marks all state dirty and waits for every archive to finish writing.
 */
package it.f66.dio;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Plugin entry point and shared hub. Subsystems are built with this instance and read its settings
 * and maps directly, so caricaImpostazioni must finish before any of them is constructed, and a
 * reload rewrites the very fields they read. The class also listens for joins and quits itself.
 * Deprecation warnings are suppressed for the whole class, which uses ChatColor color translation.
 */
@SuppressWarnings("deprecation")
public final class Dio extends JavaPlugin implements Listener {

    /**
     * Canonical subcommand names, as returned by Parole.it, that need dio.admin. comando answers a
     * sender without it with the generic unknown-command error instead of a permission message,
     * and onTabComplete offers these words, and their second arguments, only to admins.
     */
    private static final Set<String> COMANDI_OP = Set.of("crea", "elimina", "raggio", "ricarica", "umore",
            "sfida", "ostile", "tempi", "parlaop", "azioneop", "fedeop", "ownerop");
    /**
     * Timing recorder. onEnable creates it first because caricaImpostazioni configures it, and
     * Budget, every Archivio, listener registration and onCommand all report to it.
     */
    Tempi tempi;
    /**
     * Seconds between timing CSV exports, read from timings.csv-seconds, clamped to 0 or more and
     * handed to tempi.csv on every settings load.
     */
    private int tempiCsvSecondi;
    /** Raggio predefinito per una divinità nuova. */
    int raggioDefault;
    /**
     * Minimum altar spacing from min-altar-distance, at least 0; onEnable reports it in the
     * startup log, and altareTroppoVicino takes such a gap as its minDist argument.
     */
    int distanzaMinimaAltari;
    /**
     * Prayer cooldown in milliseconds: prayer-cooldown-minutes times 60,000, so the default 10
     * becomes 600,000. cmdInfo adds it to a member's last prayer to show the minutes still to
     * wait.
     */
    long preghieraCooldownMillis;
    /**
     * Daily cap on prayers that grant faith, from faith-prayers-per-day, clamped to zero or more.
     */
    int preghiereConFedeAlGiorno;

    // Impostazioni da config.yml.
    long invitoValiditaMillis;
    /**
     * Wait between two non-admin border changes on the same altar. cmdConfine compares it with the
     * border's ultimoComando and reports what is left in whole minutes, rounded up.
     */
    long confineCooldownMillis;
    /**
     * Migration wait in milliseconds, never less than one minute because the configured minutes
     * are clamped to at least 1.
     */
    long migrazioneAttesaMillis;
    /**
     * Base interval for the no-altar reminder. passoCulto divides it by loquacita, so 30 minutes
     * with loquacita 2 means a reminder at most every 15 minutes, while loquacita 0 skips the
     * reminder check entirely.
     */
    long promemoriaSenzaAltareMillis;
    /** Quanto spesso il culto richiama l'attenzione su un dio senza altare; 0 la tiene zitta. */
    double loquacita;

    // --- Protezione dei luoghi sacri ---
    /** Potenza delle esplosioni (TNT: 4). */
    float esplosionePotenza;
    /** Se le esplosioni appiccano il fuoco. */
    boolean esplosioneFuoco;
    /** Ritardo della detonazione, in tick. */
    long esplosioneRitardoTicks;
    /** Protezioni per area ({@code protection.*} nel config). */
    boolean protEsplosioni;
    /**
     * Like the other protection.* switches next to it, defaults to true when the key is missing
     * and is reread on every reload.
     */
    boolean protFuoco;
    boolean protLiquidi;
    boolean protPistoni;
    boolean protMob;
    boolean protLetti;
    boolean protSethome;
    /** Danno della punizione per eresia. */
    double punizioneEresiaDanni;

    // --- Sigla (prefisso/suffisso) ---
    volatile boolean sigleChat;
    /**
     * Whether tags appear in the tab list. Its chat twin sigleChat is volatile, so a value
     * rewritten by a reload is visible to any other thread that reads it.
     */
    boolean sigleTab;
    /** Lunghezza massima della sigla mostrata. */
    int siglaMassima;

    // --- Serrature ---
    /** Quante serrature può avere un giocatore. */
    int serratureMassime;

    // --- Matrimonio ---
    /** Tempo per accettare una proposta, in millisecondi. */
    long propostaMillis;
    /** Durata di una cerimonia, in millisecondi. */
    long cerimoniaMillis;
    /** Percentuale di fede condivisa fra i coniugi. */
    int fedeCondivisaPercento;
    /** Giorni di attesa dopo un divorzio. */
    int attesaDivorzioGiorni;
    /**
     * Lockable block types. A reload builds a fresh EnumSet and assigns it whole, so chiudibile
     * reads a complete set rather than one still being filled.
     */
    Set<Material> serratureBlocchi = EnumSet.noneOf(Material.class);

    // --- Umore del culto ---
    int umorePreghiera;
    /**
     * Mood gained when a commandment is kept; like every mood.* amount here it is clamped to zero
     * or more.
     */
    int umoreRispettato;
    /**
     * Mood lost when a commandment is broken, kept as a non-negative amount.
     */
    int umoreViolato;
    /** Umore guadagnato con le nozze. */
    int umoreNozze;
    /** Calo di umore per membro. */
    int caloPerMembro;
    /**
     * Floor for mood decay, from mood.decay-min, at least 0.
     */
    int caloMinimo;
    /** Fattore di calo senza altare. */
    double caloSenzaAltare;
    /**
     * Days from mood.neglected-days, at least 0.
     */
    int giorniTrascurato;
    /**
     * Commandment forgiveness window: forgiveness-minutes times 60,000 milliseconds, 0 allowed.
     */
    long perdonoMillis;

    // --- Sabotaggio ---
    /** Finestra del sabotaggio, in millisecondi. */
    long sabotaggioFinestra;
    /**
     * Member patience for sabotage, from mood.sabotage.member-patience, clamped to 0 or more.
     */
    int pazienzaMembro;
    /**
     * Cult-wide sabotage cap from mood.sabotage.cult-cap, clamped to 0 or more.
     */
    int tettoCulto;
    /** Soglia dell'umore per la disgrazia. */
    int sogliaDisgrazia;
    /** Durata della disgrazia, in millisecondi. */
    long disgraziaMillis;
    /**
     * Count read from mood.sabotage.excommunicate-after, stored next to the hour window held in
     * scomunicaFinestra.
     */
    int scomunicaDopo;
    /** Finestra per la scomunica, in millisecondi. */
    long scomunicaFinestra;
    /** Intervallo della permalosità. */
    double permalositaMinima;
    /**
     * Upper end of the touchiness range, raised to permalositaMinima when configured lower: a
     * maximum of 0.3 with a minimum of 0.5 becomes 0.5.
     */
    double permalositaMassima;
    /** Durata degli avvisi e della furia, in millisecondi. */
    long avvisiMillis;
    /**
     * Fury duration: mood.fury-minutes times 60,000, at least one minute.
     */
    long furiaMillis;
    /** Durata della tempesta, in secondi. */
    int tempestaSecondi;
    /** Probabilità di un dono, in percento. */
    int donoProbabilita;
    /** Oggetti che possono essere donati. */
    List<ItemStack> doni = new ArrayList<>();
    /** Quanto il furioso stringe il raggio, in percento. */
    int furiosoRiduzione;
    /**
     * Smallest radius a furious god can be narrowed to, at least 1 block.
     */
    int furiosoMinimo;
    /**
     * Cap of commandments per day, at least 0.
     */
    int comandamentiAlGiorno;
    /**
     * Whether commandments are shown with signs, from commandments.signs, default true.
     */
    boolean segniComandamenti;
    /**
     * Dark-sky duration in seconds, at least 0.
     */
    int cieloScuroSecondi;
    /**
     * Nausea duration in seconds for commandments, at least 0.
     */
    int nauseaSecondi;
    /**
     * Edible material names from commandments.foods; nomi keeps only materials that are edible and
     * stores their Material name.
     */
    List<String> cibi = new ArrayList<>();
    /**
     * Living entity type names from commandments.passive-mobs, uppercased by nomi.
     */
    List<String> mobPacifici = new ArrayList<>();
    /**
     * Living entity type names from commandments.hostile-mobs, uppercased by nomi.
     */
    List<String> mobOstili = new ArrayList<>();
    /**
     * Refuge switch from the top-level refuge key, default true.
     */
    boolean rifugio;

    // --- Sollecito della fede ---
    /** Intervallo fra i solleciti, in millisecondi. */
    long sollecitiMillis;
    /**
     * Days from reminders.reminder-days, at least 0.
     */
    int giorniSollecito;
    /**
     * Days from reminders.pray-days, at least 0.
     */
    int giorniPrega;
    /**
     * Seconds from reminders.pray-seconds, at least 1.
     */
    int pregaSecondi;
    /**
     * Held in seconds: no-altar.malus-minutes times 60, so the default 10 becomes 600.
     */
    int malusSenzaAltareSecondi;
    /**
     * Distance from no-altar.mob-distance, at least 1.
     */
    int mobDistanza;
    /**
     * Faith thresholds for bishop, cardinal and pope are each clamped to at least 1 independently;
     * nothing here puts them in ascending order.
     */
    int fedeVescovo;
    int fedeCardinale;
    int fedePapa;
    /**
     * Hours from hierarchy.hours-pope, at least 0.
     */
    int orePapa;
    /**
     * Hierarchy multiplier, never below 0.01.
     */
    double moltiplicatore;
    /**
     * Hierarchy check interval in milliseconds, at least one minute.
     */
    long controlloMillis;
    /**
     * Call interval in milliseconds, at least one minute.
     */
    long chiamataMillis;
    int decadimentoGiorni;
    int assenzaGiorni;
    /**
     * Power half-life in hours, at least 0.1; infoDio passes it to Regole.potere together with the
     * members and the current time.
     */
    double potereOre;
    /**
     * Base points from level.base-points, at least 1.
     */
    int puntiBase;
    /**
     * Level thresholds level.experience-level, level.regeneration-level and level.resistance-level
     * are read without clamping, unlike their companion percent and second amounts.
     */
    int esperienzaLivello;
    int esperienzaPercento;
    int rigenerazioneLivello;
    int rigenerazioneSecondi;
    int resistenzaLivello;
    int resistenzaSecondi;
    /** Attesa fra due resistenze, in millisecondi. */
    long resistenzaAttesaMillis;

    /** Durata della votazione, in millisecondi. */
    long votoMillis;
    /** Quanto si attende dopo una votazione andata a vuoto, in millisecondi. */
    long votoRespintoMillis;
    /**
     * Days from vote.deposed-days, at least 0.
     */
    int depostoGiorni;
    /**
     * Containers per player for metrics, at least 1.
     */
    int metricaContenitori;
    /**
     * Excluded items as normalized material names from metrics.excluded, rebuilt as a new HashSet
     * on reload.
     */
    Set<String> metricaEsclusi = new HashSet<>();

    // --- Desideri ---
    int desideriQuanti;
    /**
     * Wish demand bounds are both limited to 1 through 10, and the maximum is lifted to
     * domandaMinima when configured lower.
     */
    int domandaMinima;
    int domandaMassima;
    /**
     * Minimum owned amount for a wish, at least 1.
     */
    int desiderioMinimo;
    /**
     * Fallback wish items from wishes.fallback, normalized by oggetti with bad entries logged and
     * dropped.
     */
    List<String> desideriRiserva = new ArrayList<>();

    // --- Sacrificio ---
    /** Durata del sacrificio, in millisecondi. */
    long sacrificioMillis;
    /** Quanti tipi di oggetti chiede il sacrificio. */
    int sacrificioTipi;
    /** Percentuale dei possedimenti chiesta per tipo. */
    int sacrificioPercento;
    /**
     * Sacrifice amount bounds: at least 1, and sacrificioMassimo is lifted to this value when
     * configured lower.
     */
    int sacrificioMinimo;
    int sacrificioMassimo;
    /** Giorni di furia prima dell'abbandono. */
    int giorniAbbandono;

    // --- Missioni ---
    long missioniIntervallo;
    /**
     * Mission duration bounds in milliseconds; the maximum is compared in minutes and never falls
     * under the minimum.
     */
    long missioniDurataMinima;
    long missioniDurataMassima;
    /**
     * Held in milliseconds: missions.pilgrimage-minutes times 60,000.
     */
    long pellegrinaggioMinuti;
    /**
     * Mission amount bounds; the maximum is lifted to the minimum, which is at least 1.
     */
    int missioniQuantitaMinima;
    int missioniQuantitaMassima;
    /**
     * Reach distance, never below 20.
     */
    int missioniDistanza;
    /**
     * Pilgrimage distance bounds: the minimum is at least 50 and the maximum at least the minimum.
     */
    int pellegrinaggioMinimo;
    int pellegrinaggioMassimo;
    /**
     * Weight per mission type, refilled for every Regole.Missione on each reload with the enum's
     * own peso as default and negatives turned into 0; cmdMissione draws a challenge from a copy
     * of it.
     */
    final Map<Regole.Missione, Integer> missioniPesi = new EnumMap<>(Regole.Missione.class);
    /**
     * Normalized material names from missions.items.
     */
    List<String> missioniOggetti = new ArrayList<>();
    /**
     * Normalized material names from missions.cooking.
     */
    List<String> missioniCotture = new ArrayList<>();
    /**
     * Living entity names from missions.mob, checked by nomi.
     */
    List<String> missioniMob = new ArrayList<>();
    /**
     * Taken as written from missions.banned-commands, without any check.
     */
    List<String> comandiVietati = new ArrayList<>();
    /**
     * Anti-cheat switch, default true, with its tolerance (0 or more) and malus minutes (at least
     * 1) next to it.
     */
    boolean antiFurbi;
    int antiFurbiTolleranza;
    int antiFurbiMinuti;
    /**
     * Mood gained for a finished mission and lost for a failed one, both 0 or more.
     */
    int umoreMissione;
    int umoreMissioneFallita;

    // --- Castigo del clero ---
    int sogliaFulmini;
    /**
     * Thresholds for the lightning and bed punishments, 0 or more.
     */
    int sogliaLetto;
    /**
     * Minutes of the punishment malus, at least 1.
     */
    int castigoMinuti;
    /**
     * Wither minutes, 0 allowed.
     */
    int castigoWitherMinuti;
    /**
     * Nausea seconds for punishments, at least 1.
     */
    int castigoNauseaSecondi;
    /** Quanti vex evocare. */
    int castigoVex;
    /**
     * Vex duration and kills needed, each at least 1.
     */
    int castigoVexMinuti;
    int castigoVexUccisioni;
    /** Finestra dello scambio, in millisecondi. */
    long castigoScambioMillis;
    /** Attesa prima di riprovare una missione obbligatoria, in millisecondi. */
    long obbligoRiprovaMillis;
    /**
     * Maximum deaths from punishments.max-deaths, at least 0.
     */
    int mortiMassime;
    /**
     * Lightning damage as a double, never negative.
     */
    double fulmineDanni;
    /**
     * Whether the bed punishment breaks blocks, default false.
     */
    boolean castigoLettoRompe;

    // --- Ricompense ---
    List<List<ItemStack>> ricompense = new ArrayList<>();
    /**
     * Faith and experience granted per mission, both 0 or more.
     */
    int missioneFede;
    int missioneEsperienza;
    /**
     * Power thresholds: iron at least 1, diamond lifted to the iron value when configured lower.
     */
    int poterePerFerro;
    int poterePerDiamante;

    // --- Caccia ---
    long cacciaDurata;
    /**
     * Escape window of the hunt, at least one minute.
     */
    long cacciaFuga;
    /**
     * Exemption days, at least 0; salvaExtra also uses it, with a floor of 30, when pruning saved
     * exemptions.
     */
    int esoneroGiorni;
    /**
     * Faith for defending in a hunt, 0 or more.
     */
    int cacciaFedeDifesa;

    // --- Grazie ---
    boolean provvede;
    /**
     * Provide wait: favors.provide-hours times Regole.ORA, at least one hour.
     */
    long provvedeAttesa;
    /**
     * Grace costs for heal, food, blessing and mission, each 0 or more.
     */
    int graziaCura;
    int graziaCibo;
    int graziaBenedizione;
    int graziaMissione;
    /**
     * Graces per day, 0 or more.
     */
    int grazieAlGiorno;
    int imploraFede;
    /**
     * Penance goal per penance name, in config order thanks to LinkedHashMap; each goal is at
     * least 1, and when the section is missing or empty three built-in entries are used.
     */
    final Map<String, Integer> penitenze = new LinkedHashMap<>();
    /**
     * Penance weight per name, 0 or more; every penance without a configured weight gets weight 1
     * after penitenze is filled.
     */
    final Map<String, Integer> penitenzePesi = new LinkedHashMap<>();
    /**
     * Wait between graces in milliseconds, 0 allowed.
     */
    long grazieAttesaMillis;
    int intercessioneFede;
    int intercessioneOfferta;
    int intercessioneMinuti;
    /**
     * Intercession waits per player and per cult: hours times Regole.ORA, 0 allowed.
     */
    long intercessioneAttesa;
    long intercessioneAttesaCulto;
    /**
     * Relic item; falls back to GOLDEN_SWORD when the configured name is unknown or not an item.
     */
    Material reliquiaOggetto = Material.GOLDEN_SWORD;
    int reliquiaFede;
    int reliquiaUsi;
    int reliquiaSecondi;
    /**
     * Relic chance clamped to 0 through 100.
     */
    int reliquiaProbabilita;
    /**
     * Relic wait: favors.relic-wait-days times Regole.GIORNO_REALE.
     */
    long reliquiaAttesa;
    /**
     * Arena kills needed, at least 1.
     */
    int arenaUccisioni;
    long campioneMillis;
    int castigoLeggeroMinuti;
    /**
     * Cooperative multiplier, at least 1.
     */
    int cooperativaMoltiplicatore;
    /**
     * Faction radius, never below 4 blocks.
     */
    int fazioniRaggio;
    int fazioniDistanza;
    /**
     * Milliseconds per log: minutes-per-log as a double (at least 0.01) times 60,000, then at
     * least 4; the default 1.0 gives 60,000.
     */
    long millisPerTronco;
    /**
     * Wood cap in milliseconds: wood-max-hours (at least 0.1) times 3,600,000, lifted to
     * millisPerTronco if smaller; the default 2.0 gives 7,200,000.
     */
    long legnaTettoMillis;
    int fazioniGiorniAssenza;
    int giorniRotturaFocolare;
    boolean fazioniConfine;
    /**
     * Border material; falls back to STONE_BRICKS when the configured name is unknown or not a
     * block.
     */
    Material fazioniConfineMateriale;
    boolean fazioniMobDanno;
    boolean fazioniMobFuori;
    /**
     * Alliance cap, 0 or more.
     */
    int alleanzeMassime;
    long alleanzaAttesaMillis;
    int esplosioneMargine;
    /**
     * Explosion times are fractional minutes converted with 60,000 and truncated to long, so 2.5
     * becomes 150,000.
     */
    long esplosioneMillis;
    long esplosioneTettoOffline;
    long esplosioneTettoOnline;
    long attaccoMillis;
    /**
     * Attack radius factor, never below 1.0.
     */
    double attaccoFattore;
    /**
     * Share of online members needed, clamped to 0 through 100 percent.
     */
    int guerraPresentiPercento;
    long guerraAttesaMillis;
    long guerraDurataMillis;
    long uccisioneMillis;
    long difesaMillis;
    int crociataPresentiPercento;
    int crociataAttesaGiorni;
    long crociataMillis;
    /**
     * Crusade teleport wait: seconds times 1,000.
     */
    long crociataTpMillis;
    int crociataUccisioni;
    int crociataPremioVolte;
    int crociataUmoreVittoria;
    int desecrazioneUmore;
    int desecrazioneFede;
    long desecrazioneAttesaMillis;
    /**
     * Mob sacrifices as arrays from Regole.sacrificio; sacrifici keeps an entry only when its
     * second element names a living EntityType.
     */
    List<String[]> sacrificiMob = new ArrayList<>();
    int sacrificioDistanza;
    long sospesoGraziaMillis;
    /**
     * Pilgrimage biome keys, trimmed, lowercased and stripped of the minecraft: prefix, so
     * "minecraft:Plains" is stored as "plains".
     */
    Set<String> pellegrinaggioBiomi = Set.of();
    int antiFurbiSacrificio;
    int fulminiCastigo;
    int fulminiMinimo;
    int fulminiMassimo;
    boolean castigoWitherVero;
    boolean castigoWitherRompe;
    int incantesimoProbabilita;
    int protezioneMinuti;
    double protezioneDanni;
    boolean metricaSoloCasa;
    int metricaRaggioCasa;
    int missioniPapa;
    /**
     * Offering value per normalized material name; when the config section is missing or empty the
     * bundled defaults are used, and negative values become 0.
     */
    Map<String, Double> offerteValori = Map.of();
    /**
     * Items that insult the god, normalized by oggetti.
     */
    Set<String> offerteOffensive = Set.of();
    /**
     * Value per faith point and per mood point, both at least 0.1, with daily caps next to them.
     */
    double valorePerFede;
    int tettoFedeOfferte;
    double valorePerUmore;
    int tettoUmoreOfferte;
    /**
     * Minimum durability as a fraction: a percent divided by 100 and clamped to 0 through 1, so 90
     * becomes 0.9.
     */
    double integritaMinima;
    /**
     * Enchantment bonus as a fraction: 25 percent becomes 0.25, never negative.
     */
    double bonusIncantesimo;
    int offesaUmore;
    int offesaSecondi;
    int inutileUmore;
    int inutileSecondi;
    boolean mappaMissioni;
    int mappaImprecisione;
    boolean mobOstileSacro;
    long luogoMillis;
    long costruzioneMillis;
    long epurazioneMillis;
    int epurazioneServe;
    /**
     * Golem health 1 to 1,000 and golem speed as a factor: a percent clamped to 10 through 300,
     * then divided by 100, so 130 becomes 1.3.
     */
    double epurazioneGolemVita;
    double epurazioneGolemVelocita;
    /**
     * Golem cap, limited to the number of entries in Epurazioni.POSTI_GOLEM.
     */
    int epurazioneGolemMassimo;
    double epurazioneMasso;
    double epurazioneGenitoreVita;
    /**
     * Crossbow factor: the percent divided by 100, so 200 becomes 2.0.
     */
    double epurazioneBalestra;
    int rinunceMassime;
    long rinunciaMillis;
    List<String> animali = new ArrayList<>();
    /**
     * Animal mission items as triples {item, amount, material}; the material is an empty string
     * when the line has only two parts.
     */
    List<String[]> oggettiAnimali = new ArrayList<>();
    int predeProbabilita;
    int sospesoImpalcature;
    int aiutoTieni;
    long aiutoPrimoMillis;
    long aiutoOgniMillis;
    long cacciaTpaDopoMillis;
    long cacciaTpaAttesaMillis;
    long rifugioMillis;
    int ostacoliProbabilita;
    /**
     * Obstacle mobs: only spawnable living types whose entity class is a Mob survive parsing.
     */
    List<EntityType> ostacoliMob = List.of();
    int ostacoliOndata;
    int ostacoliMassimo;
    long ostacoliPrimoMillis;
    long difesaAltareMillis;
    long difesaPrimaMillis;
    long difesaPausaMillis;
    long difesaArrivoMillis;
    int difesaVita;
    int difesaColpo;
    int difesaBase;
    int difesaPerGiocatore;
    int difesaMassimo;
    int difesaPortali;
    int difesaPortaleMin;
    int difesaPortaleMax;
    /**
     * Defense waves, one list of mob types per config line, with empty lines left out.
     */
    List<List<EntityType>> difesaOndate = List.of();
    /**
     * Defense champion type; null when the config says none, leaves it blank, or names a type mob
     * rejects.
     */
    EntityType difesaCampione;
    int difesaCampioneVita;
    int difesaCampioneColpo;
    long idraMillis;
    int idraMinimo;
    int idraLontano;
    int idraTesteMassimo;
    int idraBase;
    int idraInizio;
    /**
     * Hydra head type, HUSK when the configured name is rejected.
     */
    EntityType idraTesta = EntityType.HUSK;
    int idraVita;
    long idraBruciaMillis;
    double idraSputo;
    double scenaDanno;
    int scenaMassimo;
    int difesaRaggioAmbiente;
    /**
     * Mission types restricted to the Nether and to the End, parsed by Missioni.tipi with a
     * warning per bad name.
     */
    Set<Regole.Missione> missioniNether = Set.of();
    Set<Regole.Missione> missioniEnd = Set.of();
    List<String[]> sacrificiNether = new ArrayList<>();
    /**
     * Item source: normalized item name mapped to the EntityType name that drops it.
     */
    Map<String, String> fontiOggetti = Map.of();
    long ostacoliMinimoMillis;
    long ostacoliMassimoMillis;
    int rialzoProbabilita;
    int rialzoCadute;
    long rialzoFinestraMillis;
    long rialzoAttesaMillis;
    int rialzoSecondi;
    int staffWitherMassimo;
    int sospesoMinimo;
    int sospesoMassimo;
    long radunoMillis;
    long preparaMillis;
    /**
     * Mission types that get a preparation phase, parsed like the Nether and End sets.
     */
    Set<Regole.Missione> preparaTipi = Set.of();
    boolean staccoAcceso;
    int staccoVuote;
    /**
     * Subsystems built in onEnable; miracoli is also reloaded by caricaImpostazioni whenever it
     * already exists.
     */
    Ostacoli ostacoli;
    Staff staff;
    Miracoli miracoli;
    long maledizioneMillis;
    int maledizionePerdono;
    boolean scudo;
    long scudoAttesa;
    long soccorsoMillis;
    int oggettiBase;
    /**
     * All gods keyed by lowercased name (see chiaveDio) in the order given by caricaDei. Identity
     * matters: ancoraVivo treats a god as alive only while this map still holds that very object
     * under its key.
     */
    final Map<String, Modello.Divinita> dei = new LinkedHashMap<>();

    /**
     * Index from a player to the gods listing them, built from each god's membri keys. onEnable
     * rebuilds it after loading, and code that changes membership calls aggiungi or togli so that
     * cultoDi and fermaSenzaNessuno see the change.
     */
    final Appartenenze<Modello.Divinita> appartenenze =
            new Appartenenze<>(d -> d.membri.keySet());
    /**
     * God phrases loaded from voce.yml at enable and again by /dio ricarica; parla turns a key and
     * placeholders into text.
     */
    final Voce voce = new Voce();

    // I geti che fanno capo a Dio
    Protezione protezione;
    /**
     * Subsystem references, assigned in onEnable in dependency order; onDisable checks most for
     * null before closing them.
     */
    Altari altari;
    Chat chat;
    Serrature serrature;
    Nozze nozze;
    Umore umore;
    Gerarchia gerarchia;
    Metrica metrica;
    Sacrifici sacrifici;
    Missioni missioni;
    Sospesi sospesi;
    boolean combattimentoAcceso;
    long combattimentoAttesaMillis;
    Caccia caccia;
    Favori favori;
    Sfide sfide;
    /** Le fazioni. */
    Fazioni fazioni;
    /**
     * War, attack and crusade subsystems, registered as listeners together near the end of
     * onEnable.
     */
    Guerre guerre;
    Attacchi attacchi;
    Crociate crociate;
    Pvp pvp;
    Mappe mappe;
    Tabella tabella;
    Costruzioni costruzioni;
    Epurazioni epurazioni;
    Difese difese;
    Idre idre;
    /**
     * Players who keep the table shown, saved as UUID strings under tabella-sempre.
     */
    final Set<UUID> tabellaSempre = new HashSet<>();

    // Equipaggiamento in custodia, reso quando il giocatore torna libero.
    final Map<UUID, List<ItemStack>> custodia = new HashMap<>();
    /**
     * When each custody entry started; scadiResi stamps entries that lack one and drops the
     * custody after resiGiorni days.
     */
    final Map<UUID, Long> custodiaDal = new HashMap<>();
    /**
     * Saved pledges are not kept here on load: caricaExtra moves every stored item into resi
     * through aggiungiResi, while salvaExtra still writes whatever this map holds.
     */
    final Map<UUID, List<ItemStack>> pegniSospesi = new HashMap<>();

    // Quello che resta letto dal file generale, da sistemare piu' avanti.
    private final List<String> pvpDaChiudere = new ArrayList<>();
    /** Casse da togliere a questo avvio. */
    private final List<String> casseDaTogliere = new ArrayList<>();
    /**
     * Saved collapses waiting to be given to sospesi.rimettiAllAvvio during enable, then cleared.
     */
    private final List<String> crolliDaRimettere = new ArrayList<>();
    /**
     * Saved punishments waiting for missioni.caricaCastighi during enable, then cleared.
     */
    private final List<String> castighiLetti = new ArrayList<>();
    /** Anelli rimasti da togliere a questo avvio. */
    private final List<Modello.Altare> anelliDaTogliere = new ArrayList<>();

    // Membri usciti, per riconoscere un ritorno.
    final Map<UUID, Modello.Membro> usciti = new HashMap<>();

    /** Gli esoneri, con il giorno in cui sono cominciati. */
    final Map<UUID, Long> esoneri = new HashMap<>();
    /** Oggetti che aspettano di essere resi al proprietario. */
    final Map<UUID, List<ItemStack>> resi = new HashMap<>();
    /** Da quando quel proprietario ha oggetti da riavere. */
    final Map<UUID, Long> resiDal = new HashMap<>();
    /**
     * Da quando un giocatore libero e' stato avvistato con resi in arrivo.
     * La consegna aspetta cinque secondi.
     */
    private final Map<UUID, Long> liberoDa = new HashMap<>();
    /**
     * Days returns and custody are kept before scadiResi deletes them, reset from
     * data.returns-keep-days (at least 1) on each settings load.
     */
    int resiGiorni = 7;

    /**
     * Secondi contati dall'orologio: scandiscono i passi a 5 e a 60 secondi del culto.
     */
    private int secondi;
    /**
     * Whether WorldGuard checks are on: set in onEnable when WorldGuard is enabled, cleared on the
     * first failure inside protetta and in onDisable.
     */
    private static boolean wg;

    /**
     * Entity types whose class implements Enemy, filled once in the static block and read by
     * nemico.
     */
    private static final Set<EntityType> NEMICI = EnumSet.noneOf(EntityType.class);

    /** Siamo gia' avvisati che il rialzo di Assedio si e' rotto (una volta sola). */
    private boolean rialzoAvvisato;

    /** Marchio del limbo di Assedio. */
    private static final NamespacedKey LIMBO_ASSEDIO;
    private static final String BATTITO = "battito";

    /** L'ora dell'ultimo giro. */
    private long ultimoGiro;

    /**
     * True when the type's entity class implements Enemy, using the set filled at class load.
     */
    static boolean nemico(EntityType tipo) {
        return NEMICI.contains(tipo);
    }

    /** Vero per i mondi temporanei, riconosciuti dal prefisso del nome. */
    static boolean mondoLimbo(World mondo) {
        // Both null worlds and any name not starting with the prefix return false.
        return mondo != null && mondo.getName().startsWith("bkrms_");
    }

    /** Vero se il punto cade in una regione WorldGuard protetta; se WorldGuard fallisce, il controllo viene spento. */
    static boolean protetta(Location dove) {
        // Returns false without calling WorldGuard when the flag is off or the point is null. A
        // runtime or linkage error is logged once and switches the flag off, so later calls return
        // false until the next enable.
        if (!wg || dove == null) return false;
        try {
            return Wg.protetta(dove);
        } catch (RuntimeException | LinkageError e) {
            Bukkit.getLogger().warning(Lang.t(null, "main.log-wg-error", "error", e));
            wg = false;
            return false;
        }
    }

    // Gli archivi, ciascuno col suo file.
    /** I culti, cioe' le divinita' e i loro seguaci. */
    Archivio archivioDei;
    /** Le fazioni. */
    Archivio archivioFazioni;
    /**
     * Archives for locks and metrics, each writing to its own folder under the data folder.
     */
    Archivio archivioSerrature;
    Archivio archivioMetrica;
    /** Il resto del plugin, scritto da salvaExtra. */
    Archivio archivioGenerale;
    /**
     * Name passed to Wg.registra in onLoad, and the single key used for the general archive.
     */
    private static final String GENERALE = "dio";
    private static final String VOCE_ARCHIVIO = "archivio-istantanea";
    /**
     * dio.yml in the data folder, kept for the startup load and the broken-file backup.
     */
    private File dioFile;
    /** Quanto spesso vengono riscritte le istantanee, in secondi. */
    private int secondiFraSalvataggi = 30;
    /**
     * Coda a budget per il lavoro per-dio dell'orologio.
     */
    Budget budget;
    /**
     * Defers work until chunks are loaded; cmdMigra uses it before checking the pending altar.
     */
    Pronti pronti;
    private static final String VOCE_BUDGET = "budget";
    /**
     * Budget defaults in milliseconds and jobs per tick, overwritten from budget.* before the
     * Budget is created.
     */
    private double budgetMsPerTick = 2.0;
    private int budgetElementiPerTick = 20;
    /**
     * Owed integrity checks per god key, filled by segnaDovuti and drained by passoCulto.
     */
    private final Map<String, Long> integritaDovuta = new HashMap<>();
    /**
     * Owed minute steps per god key, filled by segnaDovuti and drained by passoCulto.
     */
    private final Map<String, Long> minutiDovuti = new HashMap<>();
    /**
     * Runs before other plugins enable: the flag is registered only when WorldGuard is present,
     * and a failure is logged instead of stopping the load.
     */
    @Override
    public void onLoad() {
        // Il flag WorldGuard va registrato prima che WorldGuard si abiliti.
        if (getServer().getPluginManager().getPlugin("WorldGuard") == null) return;
        try {
            Wg.registra(GENERALE);
        } catch (RuntimeException | LinkageError e) {
            getLogger().warning(Lang.t(null, "main.log-wg-flag", "error", e));
        }
    }

    /**
     * Config values changed between config versions, built in the static block and handed to
     * Config before Config.aggiorna updates config.yml.
     */
    static final List<Config.Valore> VALORI_CAMBIATI;

    /**
     * Startup sequence. Settings are read first; the legacy single files are converted; dio.yml
     * leftovers, gods and factions are loaded with their archives; saved times are shifted by the
     * downtime; subsystems are built and registered in dependency order, each consuming its
     * leftovers; finally the one-second clock starts.
     */
    @Override
    public void onEnable() {
        tempi = Tempi.di(this, "/dio tempi");
        // Writes the bundled config.yml only when the file does not exist yet, so Config.aggiorna
        // below works on the real file.
        saveDefaultConfig();
        Config.valori = VALORI_CAMBIATI;
        Config.aggiorna(this, List.of(), Parole.TRADUZIONE);
        // Must precede the Budget, which takes the budget values read here, and it also creates
        // sospesi, which is why that object is registered later without being constructed.
        caricaImpostazioni();
        budget = new Budget(this, budgetMsPerTick, budgetElementiPerTick, tempi, "budget");
        pronti = new Pronti(this);
        Plugin plugin = getServer().getPluginManager().getPlugin("WorldGuard");
        // WorldGuard may be installed but disabled; protetta only calls it when both are true.
        wg = plugin != null && plugin.isEnabled();
        // Runs before any folder is read so that gods, factions, locks and metrics from the old
        // single files are already split into per-entry files.
        Dio.converti(getDataFolder(), getLogger());

        dioFile = new File(getDataFolder(), "dio.yml");
        // Se il file risulta rotto se ne tiene una copia prima di proseguire.
        YamlConfiguration statoIntero = YamlConfiguration.loadConfiguration(dioFile);
        if (Dio.rotto(dioFile, statoIntero, getLogger())) {
            try {
                Files.copy(dioFile.toPath(), new File(getDataFolder(),
                    "dio.yml.rotto-" + System.currentTimeMillis()).toPath());
            } catch (IOException e) {
                getLogger().severe("dio.yml: " + e);
            }
        }
        // Leftovers are read before the subsystems below consume them.
        caricaExtra(statoIntero);
        // Heartbeat of the last save, or the file time when no heartbeat is stored; it becomes the
        // downtime applied by recuperaSpento.
        long spento = Dio.battito(dioFile, statoIntero);

        // The general archive serializes salvaExtra output, so it exists before anything calls
        // segnaGenerale.
        archivioGenerale = new Archivio(this, getDataFolder(), sorgenteGenerale(),
            secondiFraSalvataggi, tempi, "archivio-istantanea:generale");

        // Gods are loaded and the membership index rebuilt before the archive is created over the
        // same map, because the archive's source reads from it.
        dei.clear();
        dei.putAll(Dio.caricaDei(new File(getDataFolder(), "dei")));
        appartenenze.ricostruisci(dei.values());
        archivioDei = new Archivio(this, new File(getDataFolder(), "dei"), sorgenteDei(dei),
            secondiFraSalvataggi, tempi, "archivio-istantanea:dei");
        // Le divinità senza sigla ricevono quella predefinita.
        for (Modello.Divinita d : dei.values()) if (d.sigla.isEmpty()) {
            d.sigla = siglaPredefinita(d);
            segna(d);
        }
        umore = new Umore(this);
        // completa returns true when it filled in something, and only then is the god marked for
        // writing.
        for (Modello.Divinita d : dei.values()) if (umore.completa(d)) segna(d);
        voce.carica(new File(getDataFolder(), "voce.yml"), getLogger());
        // Factions are built before recuperaSpento, which walks fazioni.tutte and
        // fazioni.atteseGuerra.
        fazioni = new Fazioni(this, new File(getDataFolder(), "fazioni"));
        archivioFazioni = new Archivio(this, new File(getDataFolder(), "fazioni"),
            fazioni, secondiFraSalvataggi, tempi, "archivio-istantanea:fazioni");
        // Shifts all saved timers forward by the time the server was off; it needs both gods and
        // factions loaded.
        recuperaSpento(spento);
        guerre = new Guerre(this);
        attacchi = new Attacchi(this);
        crociate = new Crociate(this);
        sfide = new Sfide(this);
        pvp = new Pvp(this);
        mappe = new Mappe(this);
        mappe.scalda();
        tabella = new Tabella(this);
        tabella.scalda();
        // Reopened PvP entries are handed over once and the list cleared, so nothing is replayed
        // later.
        pvp.ripristina(pvpDaChiudere);
        pvpDaChiudere.clear();
        // Protection is built and registered before the orphan rings saved in dio.yml are removed.
        protezione = new Protezione(this);
        Ascolto.registra(this, tempi, protezione);
        protezione.togliOrfani(anelliDaTogliere);
        anelliDaTogliere.clear();
        // Senza confini di fazione salvati si posano ora quelli dei focolari.
        if (!fazioniConfine) {
            for (Modello.Fazione fz : fazioni.tutte.values())
                if (fz.focolare != null && !fz.focolare.confine.blocchi.isEmpty())
                    protezione.posaConfineFazione(fz);
            fazioni.segnaTutte();
        }
        altari = new Altari(this);
        Ascolto.registra(this, tempi, altari);
        chat = new Chat(this);
        Ascolto.registra(this, tempi, chat);
        nozze = new Nozze(this);
        serrature = new Serrature(this, new File(getDataFolder(), "serrature"));
        archivioSerrature = new Archivio(this, new File(getDataFolder(), "serrature"),
            serrature, secondiFraSalvataggi, tempi, "archivio-istantanea:serrature");
        Ascolto.registra(this, tempi, serrature);
        Ascolto.registra(this, tempi, umore);
        gerarchia = new Gerarchia(this);
        Ascolto.registra(this, tempi, gerarchia);
        // Metrics is the last archive created, so sfalsaArchivi staggers the complete set.
        metrica = new Metrica(this, new File(getDataFolder(), "metrica"));
        archivioMetrica = new Archivio(this, new File(getDataFolder(), "metrica"),
            metrica, secondiFraSalvataggi, tempi, "archivio-istantanea:metrica");
        sfalsaArchivi();
        Ascolto.registra(this, tempi, metrica);
        sacrifici = new Sacrifici(this);
        Ascolto.registra(this, tempi, sacrifici);
        favori = new Favori(this);
        Ascolto.registra(this, tempi, favori);
        caccia = new Caccia(this);
        Ascolto.registra(this, tempi, caccia);
        ostacoli = new Ostacoli(this);
        Ascolto.registra(this, tempi, ostacoli);
        staff = new Staff(this);
        Ascolto.registra(this, tempi, staff);
        miracoli = new Miracoli(this);
        Ascolto.registra(this, tempi, miracoli);
        missioni = new Missioni(this);
        Ascolto.registra(this, tempi, missioni);
        // Chests left by missions before the restart are cleared, then punishments are reloaded,
        // each list being cleared after use.
        missioni.ripulisci(casseDaTogliere);
        casseDaTogliere.clear();
        missioni.caricaCastighi(castighiLetti);
        castighiLetti.clear();
        // sospesi already exists because caricaImpostazioni created it.
        Ascolto.registra(this, tempi, sospesi);
        sospesi.rimettiAllAvvio(crolliDaRimettere);
        crolliDaRimettere.clear();
        // Two timers every 4 ticks for sospesi; each runs through sicuro, so a failure is logged
        // at most once a minute per name and does not cancel the timer.
        getServer().getScheduler().runTaskTimer(this, () -> sicuro("sguardo", sospesi::occhi), 4L, 4L);
        getServer().getScheduler().runTaskTimer(this, () -> sicuro("crollo", sospesi::crolli), 4L, 4L);
        costruzioni = new Costruzioni(this);
        Ascolto.registra(this, tempi, costruzioni);
        epurazioni = new Epurazioni(this);
        Ascolto.registra(this, tempi, epurazioni);
        difese = new Difese(this);
        Ascolto.registra(this, tempi, difese);
        idre = new Idre(this);
        Ascolto.registra(this, tempi, idre);
        // Purges restore their own state once every listener is registered.
        epurazioni.ripristinaAvvio();
        org.bukkit.Bukkit.getScheduler().runTaskLater(this,
            () -> org.bukkit.Bukkit.getMap(2147483640), 20L);
        Ascolto.registra(this, tempi, tabella);
        // The remaining listeners are registered in one pass, in this order.
        for (Listener listener : new Listener[]{sfide, fazioni, guerre, attacchi, crociate, pvp}) {
            Ascolto.registra(this, tempi, listener);
        }

        // Crea una volta alcune entità per caricarne in anticipo le classi.
        try {
            // createEntity builds entities without adding them to the world, at block 0, 0 on the
            // lowest height of the first world; a RuntimeException anywhere here, favori.scalda
            // included, is ignored.
            World mondo = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
            if (mondo != null) {
                Location lontano = new Location(mondo, 0, mondo.getMinHeight(), 0);
                mondo.createEntity(lontano, org.bukkit.entity.Creeper.class);
                mondo.createEntity(lontano,
                    org.bukkit.entity.BlockDisplay.class).setBlock(org.bukkit.Material.NETHER_PORTAL.createBlockData());
                mondo.createEntity(lontano,
                    org.bukkit.entity.BlockDisplay.class).setBlock(org.bukkit.Material.MAGMA_BLOCK.createBlockData());
                mondo.createEntity(lontano, org.bukkit.entity.TextDisplay.class);
            }
            favori.scalda();
        } catch (RuntimeException ignorata) {
            // Il riscaldamento è facoltativo.
        }
        // This instance listens for joins and quits.
        Ascolto.registra(this, tempi, this);

        // The clock runs every 20 ticks after a one-second delay, timed under "tick".
        getServer().getScheduler().runTaskTimer(this, tempi.misura("tick", this::tick), 20L, 20L);
        // The WorldGuard part of the log reads the plugin version, which is only reached when wg
        // is true and so the plugin was found.
        getLogger().info(Lang.t(null, "main.log-enabled", "gods", dei.size(), "radius", raggioDefault,
            "distance", distanzaMinimaAltari, "valued", offerteValori.size(), "insults", offerteOffensive.size(),
            "worldguard", wg
                ? Lang.t(null, Wg.haFlag() ? "main.log-wg-on-flag" : "main.log-wg-on-noflag", "version", plugin.getPluginMeta().getVersion())
                : Lang.t(null, "main.log-wg-off")));
    }

    /**
     * Shutdown order: miracoli first with its errors logged; the budget is stopped and drained;
     * subsystems close; everything is marked dirty; then every archive starts closing before any
     * is waited on. Null checks let this run after an enable that stopped halfway.
     */
    @Override
    public void onDisable() {
        try { if (miracoli != null) miracoli.chiudi(); } catch (RuntimeException e) { getLogger().log(Level.WARNING, "miracoli", e); }
        if (budget != null) { budget.ferma(); budget.svuota(); }
        if (guerre != null) guerre.chiudiTutte(Lang.t(null, "main.server-stopping"));
        if (pvp != null) pvp.chiudi();
        if (umore != null) umore.chiudi();
        if (fazioni != null) fazioni.chiudiBarre();
        if (sfide != null) sfide.chiudiTutte();
        if (epurazioni != null) epurazioni.spegnimento();
        if (missioni != null) missioni.chiudiTutte();
        if (tabella != null) tabella.chiudi();
        if (sacrifici != null) sacrifici.chiudiTutti();
        if (altari != null) altari.spegnimento();
        if (protezione != null) protezione.spegnimento();
        if (pronti != null) pronti.spegnimento();
        segnaTutti();
        // Prima si avviano tutte le chiusure, poi si aspettano.
        for (var a : archivi()) a.avviaChiusura();
        for (var a : archivi()) a.aspettaChiusura();
        wg = false;
    }

    /**
     * Rilegge il config e applica le impostazioni.
     */
    void caricaImpostazioni() {
        // Rereads config.yml from disk and clears Libro's fixed cache before anything else reads
        // it, so a reload sees the new file.
        reloadConfig();
        Libro.dimenticaFissi();

        FileConfiguration config = getConfig();
        // Language first, so the warnings below are logged in the chosen language.
        Lang.carica(this, config.getString("language"));
        tempi.imposta(config.getBoolean("timings.enabled", true),
                config.getDouble("timings.warn-ms", 20D));
        tempiCsvSecondi = Math.max(0, config.getInt("timings.csv-seconds", 0));
        // Save interval in seconds (at least 1), applied to existing archives right away and
        // followed by a new stagger; at first load no archive exists yet.
        secondiFraSalvataggi = Math.max(1, config.getInt("data.save-interval-seconds", 30));
        resiGiorni = Math.max(1, config.getInt("data.returns-keep-days", 7));
        // The budget is updated in place when it already exists; at first load onEnable passes
        // these values to its constructor.
        budgetMsPerTick = config.getDouble("budget.ms-per-tick", 2D);
        budgetElementiPerTick = config.getInt("budget.items-per-tick", 20);
        if (budget != null) {
            budget.imposta(budgetMsPerTick, budgetElementiPerTick);
        }
        if (!archivi().isEmpty()) {
            for (Archivio archivio : archivi()) {
                archivio.imposta(secondiFraSalvataggi);
            }
            sfalsaArchivi();
        }
        tempi.csv(this, tempiCsvSecondi);

        // From here each value is clamped as it is read; minute settings become milliseconds
        // through the long literal 60_000L, so the product is computed in long.
        raggioDefault = Math.max(1, config.getInt("default-radius", 20));
        distanzaMinimaAltari = Math.max(0, config.getInt("min-altar-distance", 50));
        preghieraCooldownMillis = Math.max(0, config.getInt("prayer-cooldown-minutes", 10)) * 60_000L;
        preghiereConFedeAlGiorno = Math.max(0, config.getInt("faith-prayers-per-day", 3));
        invitoValiditaMillis = Math.max(1, config.getInt("invite-valid-minutes", 10)) * 60_000L;
        confineCooldownMillis = Math.max(0, config.getInt("border-cooldown-minutes", 3)) * 60_000L;
        migrazioneAttesaMillis = Math.max(1, config.getInt("migration-wait-minutes", 30)) * 60_000L;
        promemoriaSenzaAltareMillis = Math.max(1, config.getInt("no-altar-reminder-minutes", 30)) * 60_000L;
        loquacita = Math.max(0.0, config.getDouble("talkativeness", 1.0));
        esplosionePotenza = (float) Math.max(0.0, config.getDouble("explosion.power", 4.0));
        esplosioneFuoco = config.getBoolean("explosion.fire", true);
        // Seconds become ticks at 20 per second: the default 5 becomes 100 ticks.
        esplosioneRitardoTicks = Math.max(0, config.getInt("explosion.delay-seconds", 5)) * 20L;
        protEsplosioni = config.getBoolean("protection.explosions", true);
        protFuoco = config.getBoolean("protection.fire", true);
        protLiquidi = config.getBoolean("protection.liquids", true);
        protPistoni = config.getBoolean("protection.pistons", true);
        protMob = config.getBoolean("protection.mob", true);
        protLetti = config.getBoolean("protection.beds", true);
        protSethome = config.getBoolean("protection.sethome", true);
        punizioneEresiaDanni = Math.max(0.0, config.getDouble("heresy-punishment.damage", 4.0));
        sigleChat = config.getBoolean("tags.chat", true);
        sigleTab = config.getBoolean("tags.tab", true);
        siglaMassima = Math.max(1, config.getInt("tags.max-length", 4));
        serratureMassime = Math.max(0, config.getInt("locks.max-per-player", 20));
        // Each locks.blocks entry is either a material name or a "#" followed by a block tag in
        // the minecraft namespace, lowercased, so "#Logs" adds every block in minecraft:logs;
        // unknown tags and non-block materials are logged and skipped.
        Set<Material> blocchi = EnumSet.noneOf(Material.class);
        for (String voce : config.getStringList("locks.blocks")) {
            String pulita = voce.trim();
            if (pulita.startsWith("#")) {
                Tag<Material> tag = Bukkit.getTag("blocks",
                        NamespacedKey.minecraft(pulita.substring(1).toLowerCase(Locale.ROOT)),
                        Material.class);
                if (tag == null) {
                    getLogger().warning(Lang.t(null, "main.log-bad-group",
                            "path", "locks.blocks", "value", pulita));
                } else {
                    blocchi.addAll(tag.getValues());
                }
                continue;
            }
            Material blocco = Material.matchMaterial(pulita);
            if (blocco == null || !blocco.isBlock()) {
                getLogger().warning(Lang.t(null, "main.log-bad-block",
                        "path", "locks.blocks", "value", pulita));
                continue;
            }
            blocchi.add(blocco);
        }
        serratureBlocchi = blocchi;
        // Proposal time is never shorter than 5 seconds.
        propostaMillis = Math.max(5, config.getInt("marriage.proposal-seconds", 60)) * 1000L;
        cerimoniaMillis = Math.max(1, config.getInt("marriage.ceremony-minutes", 10)) * 60_000L;
        // Shared faith percent clamped to 0 through 100.
        fedeCondivisaPercento = Math.max(0, Math.min(100, config.getInt("marriage.shared-faith-percent", 10)));
        attesaDivorzioGiorni = Math.max(0, config.getInt("marriage.wait-after-divorce-days", 1));
        umorePreghiera = Math.max(0, config.getInt("mood.prayer", 3));
        umoreRispettato = Math.max(0, config.getInt("mood.commandment-kept", 4));
        umoreViolato = Math.max(0, config.getInt("mood.commandment-broken", 3));
        umoreNozze = Math.max(0, config.getInt("mood.wedding", 10));
        caloPerMembro = Math.max(0, config.getInt("mood.decay-per-member", 1));
        caloMinimo = Math.max(0, config.getInt("mood.decay-min", 3));
        // Decay factor without an altar never drops below 1.0.
        caloSenzaAltare = Math.max(1.0, config.getDouble("mood.decay-without-altar", 2.0));
        giorniTrascurato = Math.max(0, config.getInt("mood.neglected-days", 3));
        perdonoMillis = Math.max(0, config.getInt("commandments.forgiveness-minutes", 30)) * 60_000L;
        sabotaggioFinestra = Math.max(0, config.getInt("mood.sabotage.window-minutes", 60)) * 60_000L;
        pazienzaMembro = Math.max(0, config.getInt("mood.sabotage.member-patience", 10));
        tettoCulto = Math.max(0, config.getInt("mood.sabotage.cult-cap", 15));
        sogliaDisgrazia = Math.max(0, config.getInt("mood.sabotage.disgrace-threshold", 20));
        disgraziaMillis = Math.max(1, config.getInt("mood.sabotage.disgrace-minutes", 30)) * 60_000L;
        scomunicaDopo = Math.max(0, config.getInt("mood.sabotage.excommunicate-after", 3));
        // Hours times Regole.ORA, at least one hour.
        scomunicaFinestra = Math.max(1, config.getInt("mood.sabotage.excommunicate-hours", 24)) * Regole.ORA;
        // Touchiness minimum at least 0.01; the maximum is read after it so it can be lifted to
        // the minimum.
        permalositaMinima = Math.max(0.01, config.getDouble("mood.touchiness-min", 0.5));
        permalositaMassima = Math.max(permalositaMinima, config.getDouble("mood.touchiness-max", 1.0));
        avvisiMillis = Math.max(1, config.getInt("mood.warning-minutes", 30)) * 60_000L;
        furiaMillis = Math.max(1, config.getInt("mood.fury-minutes", 10)) * 60_000L;
        tempestaSecondi = Math.max(0, config.getInt("mood.storm-seconds", 30));
        donoProbabilita = Math.max(0, Math.min(100, config.getInt("mood.gift-chance", 50)));
        // Gift lines are "MATERIAL [amount]". "DIAMOND 3" gives 3; "DIAMOND x" logs a bad amount
        // and keeps 1; "DIAMOND 99" is cut to the stack size, 64; a material that is unknown, not
        // an item, or air drops the line.
        List<ItemStack> dono = new ArrayList<>();
        for (String voce : config.getStringList("mood.gifts")) {
            String[] parti = voce.trim().split("\\s+");
            Material materiale = Material.matchMaterial(parti[0]);
            if (materiale == null || !materiale.isItem() || materiale.isAir()) {
                getLogger().warning(Lang.t(null, "main.log-bad-item",
                        "path", "mood.gifts", "value", voce));
                continue;
            }
            // Solo una quantità sbagliata va male: l'oggetto buono non si perde
            int quantita = 1;
            try {
                if (parti.length > 1) {
                    quantita = Integer.parseInt(parti[1]);
                }
            } catch (NumberFormatException errore) {
                getLogger().warning(Lang.t(null, "main.log-bad-amount",
                        "path", "mood.gifts", "value", voce));
            }
            quantita = Math.max(1, Math.min(materiale.getMaxStackSize(), quantita));
            dono.add(new ItemStack(materiale, quantita));
        }
        doni = dono;
        // Furious reduction clamped to 0 through 90 percent.
        furiosoRiduzione = Math.max(0, Math.min(90, config.getInt("mood.furious-radius-reduction", 25)));
        furiosoMinimo = Math.max(1, config.getInt("mood.furious-min-radius", 5));
        comandamentiAlGiorno = Math.max(0, config.getInt("commandments.max-per-day", 3));
        segniComandamenti = config.getBoolean("commandments.signs", true);
        cieloScuroSecondi = Math.max(0, config.getInt("commandments.dark-sky-seconds", 8));
        nauseaSecondi = Math.max(0, config.getInt("commandments.nausea-seconds", 5));
        cibi = nomi("commandments.foods", true);
        mobPacifici = nomi("commandments.passive-mobs", false);
        mobOstili = nomi("commandments.hostile-mobs", false);
        rifugio = config.getBoolean("refuge", true);
        sollecitiMillis = Math.max(1, config.getInt("reminders.minutes", 90)) * 60_000L;
        giorniSollecito = Math.max(0, config.getInt("reminders.reminder-days", 4));
        giorniPrega = Math.max(0, config.getInt("reminders.pray-days", 9));
        pregaSecondi = Math.max(1, config.getInt("reminders.pray-seconds", 15));
        // Minutes from no-altar.malus-minutes times 60, stored in seconds.
        malusSenzaAltareSecondi = Math.max(1, config.getInt("no-altar.malus-minutes", 10)) * 60;
        mobDistanza = Math.max(1, config.getInt("no-altar.mob-distance", 16));
        fedeVescovo = Math.max(1, config.getInt("hierarchy.faith-bishop", 100));
        fedeCardinale = Math.max(1, config.getInt("hierarchy.faith-cardinal", 250));
        fedePapa = Math.max(1, config.getInt("hierarchy.faith-pope", 500));
        orePapa = Math.max(0, config.getInt("hierarchy.hours-pope", 4));
        moltiplicatore = Math.max(0.01, config.getDouble("hierarchy.multiplier", 1.0));
        controlloMillis = Math.max(1, config.getInt("hierarchy.check-minutes", 10)) * 60_000L;
        chiamataMillis = Math.max(1, config.getInt("hierarchy.call-minutes", 30)) * 60_000L;
        decadimentoGiorni = Math.max(0, config.getInt("hierarchy.decay-days", 7));
        assenzaGiorni = Math.max(0, config.getInt("hierarchy.absence-days", 5));
        potereOre = Math.max(0.1, config.getDouble("hierarchy.power-half-life-hours", 11.0));
        puntiBase = Math.max(1, config.getInt("level.base-points", 5));
        // These level thresholds are taken as configured, without a floor.
        esperienzaLivello = config.getInt("level.experience-level", 3);
        esperienzaPercento = Math.max(0, config.getInt("level.experience-percent", 10));
        rigenerazioneLivello = config.getInt("level.regeneration-level", 5);
        rigenerazioneSecondi = Math.max(1, config.getInt("level.regeneration-seconds", 5));
        resistenzaLivello = config.getInt("level.resistance-level", 8);
        resistenzaSecondi = Math.max(1, config.getInt("level.resistance-seconds", 3));
        resistenzaAttesaMillis = Math.max(0, config.getInt("level.resistance-wait-seconds", 30)) * 1000L;
        votoMillis = Math.max(1, config.getInt("vote.minutes", 5)) * 60_000L;
        votoRespintoMillis = Math.max(0, config.getInt("vote.wait-after-failure-minutes", 60)) * 60_000L;
        depostoGiorni = Math.max(0, config.getInt("vote.deposed-days", 7));
        metricaContenitori = Math.max(1, config.getInt("metrics.containers-per-player", 20));
        // Excluded items are rebuilt as a new set each reload.
        metricaEsclusi = new HashSet<>(oggetti("metrics.excluded"));
        desideriQuanti = Math.max(1, config.getInt("wishes.count", 3));
        // Demand minimum 1 to 10 first, then the maximum within the minimum and 10: a configured 8
        // and 3 yield 8 and 8.
        domandaMinima = Math.max(1, Math.min(10, config.getInt("wishes.demand-min", 1)));
        domandaMassima = Math.max(domandaMinima, Math.min(10, config.getInt("wishes.demand-max", 10)));
        desiderioMinimo = Math.max(1, config.getInt("wishes.min-owned", 8));
        desideriRiserva = oggetti("wishes.fallback");
        sacrificioMillis = Math.max(1, config.getInt("sacrifice.minutes", 5)) * 60_000L;
        sacrificioTipi = Math.max(1, config.getInt("sacrifice.item-types", 2));
        sacrificioPercento = Math.max(1, Math.min(100, config.getInt("sacrifice.percent-of-owned", 10)));
        sacrificioMinimo = Math.max(1, config.getInt("sacrifice.min", 4));
        sacrificioMassimo = Math.max(sacrificioMinimo, config.getInt("sacrifice.max", 32));
        giorniAbbandono = Math.max(0, config.getInt("sacrifice.furious-days-abandon", 4));
        missioniIntervallo = Math.max(0, config.getInt("missions.interval-minutes", 15)) * 60_000L;
        missioniDurataMinima = Math.max(1, config.getInt("missions.min-duration-minutes", 10)) * 60_000L;
        // The maximum is compared in minutes against the minimum: min 10 and max 5 yield 10
        // minutes, that is 600,000 milliseconds.
        missioniDurataMassima = Math.max(missioniDurataMinima / 60_000L,
                config.getInt("missions.max-duration-minutes", 15)) * 60_000L;
        pellegrinaggioMinuti = Math.max(1, config.getInt("missions.pilgrimage-minutes", 40)) * 60_000L;
        missioniQuantitaMinima = Math.max(1, config.getInt("missions.amount-min", 8));
        missioniQuantitaMassima = Math.max(missioniQuantitaMinima, config.getInt("missions.amount-max", 24));
        // Reach distance never below 20 blocks.
        missioniDistanza = Math.max(20, config.getInt("missions.reach-distance", 150));
        pellegrinaggioMinimo = Math.max(50, config.getInt("missions.pilgrimage-min", 300));
        pellegrinaggioMassimo = Math.max(pellegrinaggioMinimo, config.getInt("missions.pilgrimage-max", 800));
        // Every mission type is given a weight: the enum name is lowercased, turned into its
        // English config key by Parole.inglese, and defaults to the type's own peso.
        missioniPesi.clear();
        for (Regole.Missione tipo : Regole.Missione.values()) {
            String chiave = tipo.name().toLowerCase(java.util.Locale.ROOT);
            missioniPesi.put(tipo, Math.max(0,
                    config.getInt("missions.weights." + Parole.inglese(chiave), tipo.peso)));
        }
        missioniOggetti = oggetti("missions.items");
        missioniCotture = oggetti("missions.cooking");
        missioniMob = nomi("missions.mob", false);
        // Banned commands are kept verbatim.
        comandiVietati = config.getStringList("missions.banned-commands");
        antiFurbi = config.getBoolean("missions.anti-cheat", true);
        antiFurbiTolleranza = Math.max(0, config.getInt("missions.anti-cheat-tolerance", 1));
        antiFurbiMinuti = Math.max(1, config.getInt("missions.anti-cheat-malus-minutes", 10));
        umoreMissione = Math.max(0, config.getInt("missions.mood-success", 6));
        umoreMissioneFallita = Math.max(0, config.getInt("missions.mood-failure", 5));
        sogliaFulmini = Math.max(0, config.getInt("punishments.lightning-threshold", 3));
        sogliaLetto = Math.max(0, config.getInt("punishments.bed-threshold", 5));
        castigoMinuti = Math.max(1, config.getInt("punishments.malus-minutes", 10));
        castigoWitherMinuti = Math.max(0, config.getInt("punishments.wither-minutes", 3));
        castigoNauseaSecondi = Math.max(1, config.getInt("punishments.nausea-seconds", 15));
        // Vex count clamped to 0 through 20.
        castigoVex = Math.max(0, Math.min(20, config.getInt("punishments.vexes", 5)));
        castigoVexMinuti = Math.max(1, config.getInt("punishments.vex-minutes", 3));
        castigoVexUccisioni = Math.max(1, config.getInt("punishments.vex-kills", 4));
        castigoScambioMillis = Math.max(1, config.getInt("punishments.assault-swap-seconds", 10)) * 1000L;
        obbligoRiprovaMillis = Math.max(1, config.getInt("missions.mandatory-retry-minutes", 5)) * 60_000L;
        mortiMassime = Math.max(0, config.getInt("punishments.max-deaths", 3));
        fulmineDanni = Math.max(0.0, config.getDouble("punishments.lightning-damage", 6.0));
        castigoLettoRompe = config.getBoolean("punishments.bed-breaks-blocks", false);
        missioneFede = Math.max(0, config.getInt("rewards.faith", 5));
        missioneEsperienza = Math.max(0, config.getInt("rewards.experience", 50));
        poterePerFerro = Math.max(1, config.getInt("rewards.power-for-iron", 150));
        poterePerDiamante = Math.max(poterePerFerro, config.getInt("rewards.power-for-diamond", 400));
        ricompense = new ArrayList<>();
        // Reward tiers are appended in the fixed order wood, stone, iron, diamond, so a tier's
        // position in ricompense matches this order.
        for (String chiave : List.of("wood", "stone", "iron", "diamond")) {
            ricompense.add(oggettiConQuantita("rewards." + chiave));
        }
        cacciaDurata = Math.max(1, config.getInt("hunt.duration-minutes", 20)) * 60_000L;
        cacciaFuga = Math.max(1, config.getInt("hunt.escape-minutes", 5)) * 60_000L;
        esoneroGiorni = Math.max(0, config.getInt("hunt.exemption-days", 2));
        cacciaFedeDifesa = Math.max(0, config.getInt("hunt.defense-faith", 5));
        provvede = config.getBoolean("favors.provide", true);
        provvedeAttesa = Math.max(1, config.getInt("favors.provide-hours", 1)) * Regole.ORA;
        graziaCura = Math.max(0, config.getInt("favors.grace-heal", 5));
        graziaCibo = Math.max(0, config.getInt("favors.grace-food", 5));
        graziaBenedizione = Math.max(0, config.getInt("favors.grace-blessing", 10));
        graziaMissione = Math.max(0, config.getInt("favors.grace-mission", 25));
        grazieAlGiorno = Math.max(0, config.getInt("favors.graces-per-day", 5));
        imploraFede = Math.max(0, config.getInt("backrooms.implore-faith", 10));
        // Penances are rebuilt from scratch on each reload so removed keys do not linger.
        penitenze.clear();
        penitenzePesi.clear();
        ConfigurationSection sezionePenitenze = config.getConfigurationSection("backrooms.penances");
        if (sezionePenitenze != null) {
            for (String chiave : sezionePenitenze.getKeys(false)) {
                // A penance goal of 0 or less becomes 1.
                penitenze.put(chiave, Math.max(1, sezionePenitenze.getInt(chiave)));
            }
        }
        ConfigurationSection sezionePesi = config.getConfigurationSection("backrooms.penance-weights");
        if (sezionePesi != null) {
            for (String chiave : sezionePesi.getKeys(false)) {
                penitenzePesi.put(chiave, Math.max(0, sezionePesi.getInt(chiave)));
            }
        }
        // The fallback penances only apply when the config section is missing or empty.
        if (penitenze.isEmpty()) {
            // Penitenze di riserva se il config non ne ha
            penitenze.put("walk", 200);
            penitenze.put("unharmed", 90);
            penitenze.put("books", 2);
        }
        // Le penitenze senza peso nel config ricevono peso 1
        for (String chiave : penitenze.keySet()) {
            penitenzePesi.putIfAbsent(chiave, 1);
        }
        grazieAttesaMillis = Math.max(0, config.getInt("favors.graces-wait-minutes", 20)) * 60_000L;
        intercessioneFede = Math.max(0, config.getInt("favors.intercession-faith", 40));
        intercessioneOfferta = Math.max(1, config.getInt("favors.intercession-offering", 32));
        intercessioneMinuti = Math.max(1, config.getInt("favors.intercession-minutes", 5));
        intercessioneAttesa = Math.max(0, config.getInt("favors.intercession-wait-hours", 6)) * Regole.ORA;
        intercessioneAttesaCulto = Math.max(0, config.getInt("favors.intercession-cult-wait-hours", 2)) * Regole.ORA;
        // The relic name goes through Material.matchMaterial; anything not an item falls back to
        // GOLDEN_SWORD.
        Material reliquia = Material.matchMaterial(config.getString("favors.relic-item", "GOLDEN_SWORD"));
        reliquiaOggetto = reliquia != null && reliquia.isItem() ? reliquia : Material.GOLDEN_SWORD;
        reliquiaFede = Math.max(0, config.getInt("favors.relic-faith", 200));
        reliquiaUsi = Math.max(1, config.getInt("favors.relic-uses", 8));
        reliquiaSecondi = Math.max(1, config.getInt("favors.relic-seconds", 20));
        reliquiaProbabilita = Math.max(0, Math.min(100, config.getInt("favors.relic-chance", 10)));
        // Days times Regole.GIORNO_REALE.
        reliquiaAttesa = Math.max(0, config.getInt("favors.relic-wait-days", 3)) * Regole.GIORNO_REALE;
        arenaUccisioni = Math.max(1, config.getInt("challenges.arena-kills", 3));
        campioneMillis = Math.max(1, config.getInt("challenges.champion-minutes", 8)) * 60_000L;
        castigoLeggeroMinuti = Math.max(1, config.getInt("challenges.light-punishment-minutes", 2));
        cooperativaMoltiplicatore = Math.max(1, config.getInt("challenges.coop-multiplier", 2));
        fazioniRaggio = Math.max(4, config.getInt("factions.radius", 24));
        fazioniDistanza = Math.max(0, config.getInt("factions.min-distance", 30));
        // Fractional minutes per log: 1.0 gives 60,000 milliseconds, and anything under 0.01 is
        // first raised to 0.01, giving 600.
        millisPerTronco = Math.max(4L, (long) (Math.max(0.01, config.getDouble("factions.minutes-per-log", 1.0)) * 60_000.0));
        // The wood cap cannot be smaller than one log's time.
        legnaTettoMillis = Math.max(millisPerTronco, (long) (Math.max(0.1, config.getDouble("factions.wood-max-hours", 2.0)) * 3_600_000.0));
        fazioniGiorniAssenza = Math.max(0, config.getInt("factions.absent-days", 7));
        giorniRotturaFocolare = Math.max(0, config.getInt("factions.no-wood-days-break", 3));
        fazioniConfine = config.getBoolean("factions.border", true);
        // Border material must be a block, otherwise STONE_BRICKS.
        Material materialeConfine = Material.matchMaterial(config.getString("factions.border-material", "STONE_BRICKS"));
        fazioniConfineMateriale = materialeConfine != null && materialeConfine.isBlock() ? materialeConfine : Material.STONE_BRICKS;
        fazioniMobDanno = config.getBoolean("factions.mob-damage", true);
        fazioniMobFuori = config.getBoolean("factions.mob-out", true);
        alleanzeMassime = Math.max(0, config.getInt("factions.max-alliances", 3));
        alleanzaAttesaMillis = Math.max(0, config.getInt("factions.alliance-war-wait-hours", 24)) * Regole.ORA;
        esplosioneMargine = Math.max(0, config.getInt("factions.explosion-margin", 8));
        // Explosion timings accept fractional minutes and 0; 3.0 gives 180,000 milliseconds.
        esplosioneMillis = (long) (Math.max(0.0, config.getDouble("factions.explosion-minutes", 3.0)) * 60_000.0);
        esplosioneTettoOffline = (long) (Math.max(0.0, config.getDouble("factions.explosion-cap-offline", 2.0)) * 60_000.0);
        esplosioneTettoOnline = (long) (Math.max(0.0, config.getDouble("factions.explosion-cap-online", 7.0)) * 60_000.0);
        // Attack duration at least one minute, with fractions allowed.
        attaccoMillis = (long) (Math.max(1.0, config.getDouble("factions.attack-minutes", 5.0)) * 60_000.0);
        attaccoFattore = Math.max(1.0, config.getDouble("factions.attack-radius-factor", 2.0));
        // War attendance percent clamped to 0 through 100.
        guerraPresentiPercento = Math.max(0, Math.min(100, config.getInt("wars.online-percent", 50)));
        guerraAttesaMillis = Math.max(0, config.getInt("wars.wait-hours", 24)) * Regole.ORA;
        guerraDurataMillis = Math.max(1, config.getInt("wars.duration-minutes", 60)) * 60_000L;
        // Kill and defense windows accept fractional minutes, truncated to whole milliseconds.
        uccisioneMillis = (long) (Math.max(0.0, config.getDouble("wars.kill-minutes", 5.0)) * 60_000.0);
        difesaMillis = (long) (Math.max(0.0, config.getDouble("wars.defense-minutes", 2.0)) * 60_000.0);
        crociataPresentiPercento = Math.max(0, Math.min(100, config.getInt("crusades.online-percent", 50)));
        crociataAttesaGiorni = Math.max(0, config.getInt("crusades.wait-days", 3));
        crociataMillis = Math.max(1, config.getInt("crusades.minutes", 15)) * 60_000L;
        // Seconds times 1,000.
        crociataTpMillis = Math.max(0, config.getInt("crusades.tp-wait-seconds", 30)) * 1000L;
        crociataUccisioni = Math.max(1, config.getInt("crusades.kills", 10));
        crociataPremioVolte = Math.max(1, config.getInt("crusades.reward-times", 3));
        crociataUmoreVittoria = Math.max(0, config.getInt("crusades.mood-victory", 10));
        desecrazioneUmore = Math.max(0, config.getInt("crusades.desecration-mood", 10));
        desecrazioneFede = Math.max(0, config.getInt("crusades.desecration-faith", 5));
        desecrazioneAttesaMillis = Math.max(0, config.getInt("crusades.desecration-wait-seconds", 60)) * 1000L;
        // Mob sacrifices validated by sacrifici, with a warning for each rejected line.
        sacrificiMob = sacrifici("missions.sacrifices");
        sacrificioDistanza = Math.max(1, config.getInt("missions.sacrifice-distance", 10));
        sospesoGraziaMillis = Math.max(0, config.getInt("missions.airborne-grace-seconds", 60)) * 1000L;
        // Biome names trimmed, lowercased and stripped of "minecraft:", then swapped in as a new
        // set.
        Set<String> biomi = new HashSet<>();
        for (String bioma : config.getStringList("missions.pilgrimage-biomes")) {
            biomi.add(bioma.trim().toLowerCase(java.util.Locale.ROOT).replace("minecraft:", ""));
        }
        pellegrinaggioBiomi = biomi;
        antiFurbiSacrificio = Math.max(1, config.getInt("missions.anti-cheat-sacrifice", 16));
        fulminiCastigo = Math.max(1, config.getInt("punishments.lightnings", 3));
        fulminiMinimo = Math.max(1, config.getInt("punishments.lightning-interval-min-seconds", 30));
        // Lightning interval maximum lifted to the minimum when configured lower.
        fulminiMassimo = Math.max(fulminiMinimo, config.getInt("punishments.lightning-interval-max-seconds", 180));
        castigoWitherVero = config.getBoolean("punishments.real-wither", true);
        castigoWitherRompe = config.getBoolean("punishments.wither-breaks-blocks", false);
        incantesimoProbabilita = Math.max(0, Math.min(100, config.getInt("rewards.enchantment-chance", 35)));
        protezioneMinuti = Math.max(0, config.getInt("rewards.protection-minutes", 3));
        protezioneDanni = Math.max(0.0, config.getDouble("rewards.protection-damage", 8.0));
        metricaSoloCasa = config.getBoolean("metrics.home-only", true);
        metricaRaggioCasa = Math.max(1, config.getInt("metrics.home-radius", 16));
        missioniPapa = Math.max(0, config.getInt("hierarchy.missions-pope", 25));

        // Senza valori nel config si usano quelli di default
        ConfigurationSection sezioneValori = config.getConfigurationSection("offerings.values");
        if ((sezioneValori == null || sezioneValori.getKeys(false).isEmpty())
                && config.getDefaults() != null) {
            sezioneValori = config.getDefaults().getConfigurationSection("offerings.values");
        }
        Map<String, Double> valori = new HashMap<>();
        if (sezioneValori != null) {
            for (String voce : sezioneValori.getKeys(false)) {
                // Keys are normalized by Metrica.materiale; unknown materials are logged and
                // skipped, and negative values become 0.
                String chiave = Metrica.materiale(voce);
                if (chiave == null) {
                    getLogger().warning(Lang.t(null, "main.log-bad-item",
                            "path", "offerings.values", "value", voce));
                    continue;
                }
                valori.put(chiave, Math.max(0.0, sezioneValori.getDouble(voce)));
            }
        }
        offerteValori = valori;
        offerteOffensive = new HashSet<>(oggetti("offerings.offensive"));
        valorePerFede = Math.max(0.1, config.getDouble("offerings.value-per-faith", 8.0));
        tettoFedeOfferte = Math.max(0, config.getInt("offerings.faith-per-day", 20));
        valorePerUmore = Math.max(0.1, config.getDouble("offerings.value-per-mood", 16.0));
        tettoUmoreOfferte = Math.max(0, config.getInt("offerings.mood-per-day", 5));
        // A durability percent becomes a fraction: 90 gives 0.9, and values outside 0 to 100 are
        // clamped.
        integritaMinima = Math.max(0.0, Math.min(1.0, config.getInt("offerings.min-durability-percent", 90) / 100.0));
        bonusIncantesimo = Math.max(0.0, config.getInt("offerings.enchantment-percent", 25) / 100.0);
        offesaUmore = Math.max(0, config.getInt("offerings.insult-mood", 5));
        offesaSecondi = Math.max(1, config.getInt("offerings.insult-seconds", 10));
        inutileUmore = Math.max(0, config.getInt("offerings.worthless-mood", 1));
        inutileSecondi = Math.max(1, config.getInt("offerings.worthless-seconds", 5));
        mappaMissioni = config.getBoolean("missions.map", true);
        mappaImprecisione = Math.max(0, config.getInt("missions.map-pilgrimage-inaccuracy", 40));
        mobOstileSacro = config.getBoolean("commandments.hostile-sacred-mob", true);
        luogoMillis = Math.max(1, config.getInt("missions.place-minutes", 20)) * 60_000L;
        costruzioneMillis = Math.max(1, config.getInt("missions.build-minutes", 40)) * 60_000L;
        epurazioneMillis = Math.max(1, config.getInt("missions.purge-minutes", 20)) * 60_000L;
        epurazioneServe = Math.max(1, Math.min(100, config.getInt("missions.purge-percent", 50)));
        epurazioneGolemVita = Math.max(1, Math.min(1000, config.getInt("missions.purge-golem-health", 150)));
        // Speed percent clamped to 10 through 300, then divided by 100: 130 gives 1.3.
        epurazioneGolemVelocita = Math.max(10, Math.min(300, config.getInt("missions.purge-golem-speed-percent", 130))) / 100.0;
        // The golem cap cannot exceed the positions in Epurazioni.POSTI_GOLEM.
        epurazioneGolemMassimo = Math.max(1, Math.min(Epurazioni.POSTI_GOLEM.length, config.getInt("missions.purge-golem-max", 4)));
        epurazioneMasso = Math.max(0, config.getInt("missions.purge-boulder-damage", 6));
        epurazioneGenitoreVita = Math.max(1, Math.min(1000, config.getInt("missions.purge-parent-health", 40)));
        // Crossbow percent divided by 100: 200 gives 2.0.
        epurazioneBalestra = Math.max(0, config.getInt("missions.purge-crossbow-percent", 200)) / 100.0;
        rinunceMassime = Math.max(0, config.getInt("missions.max-refusals", 4));
        rinunciaMillis = Math.max(0, config.getInt("missions.refuse-minutes", 5)) * 60_000L;
        animali = nomi("missions.animals", false);
        // Animal item lines are "ITEM [amount] [material]". A missing amount means 8; an
        // unreadable amount drops the whole line; a missing third part stores an empty material,
        // while an unknown one drops the line; stored amounts are at least 1.
        List<String[]> oggetti = new ArrayList<>();
        for (String voce : config.getStringList("missions.animal-items")) {
            String[] parti = voce.trim().split("\\s+");
            String oggetto = Metrica.materiale(parti[0]);
            String materia = parti.length > 2 ? Metrica.materiale(parti[2]) : "";
            int quantita = 8;
            try {
                if (parti.length > 1) {
                    quantita = Integer.parseInt(parti[1]);
                }
            } catch (NumberFormatException errore) {
                oggetto = null;
            }
            if (oggetto == null || materia == null) {
                getLogger().warning(Lang.t(null, "main.log-bad-animal-item",
                        "path", "missions.animal-items", "value", voce));
                continue;
            }
            oggetti.add(new String[]{oggetto, String.valueOf(Math.max(1, quantita)), materia});
        }
        oggettiAnimali = oggetti;
        predeProbabilita = Math.max(0, Math.min(100, config.getInt("missions.prey-chance", 40)));
        // Scaffolding count clamped to 0 through 64.
        sospesoImpalcature = Math.max(0, Math.min(64, config.getInt("missions.airborne-scaffolding", 64)));
        aiutoTieni = Math.max(0, config.getInt("missions.help-keep", 3));
        aiutoPrimoMillis = Math.max(0, config.getInt("missions.help-first-seconds", 30)) * 1000L;
        // Help interval never shorter than 5 seconds.
        aiutoOgniMillis = Math.max(5, config.getInt("missions.help-every-seconds", 20)) * 1000L;
        cacciaTpaDopoMillis = Math.max(0, config.getInt("hunt.tpa-after-minutes", 2)) * 60_000L;
        cacciaTpaAttesaMillis = Math.max(0, config.getInt("hunt.tpa-wait-seconds", 60)) * 1000L;
        rifugioMillis = Math.max(0, config.getInt("hunt.refuge-seconds", 60)) * 1000L;
        ostacoliProbabilita = Math.max(0, Math.min(100, config.getInt("missions.obstacle-chance", 50)));
        // Obstacle mobs must be living, spawnable and of a Mob class; names that are not entity
        // types are caught and reported by the same warning.
        List<EntityType> mobOstacoli = new ArrayList<>();
        for (String voce : config.getStringList("missions.obstacle-mobs")) {
            EntityType tipo = null;
            try {
                tipo = EntityType.valueOf(voce.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException errore) {
                // Nome non valido: segnalato qui sotto
            }
            if (tipo == null || !tipo.isAlive() || !tipo.isSpawnable()
                    || tipo.getEntityClass() == null
                    || !Mob.class.isAssignableFrom(tipo.getEntityClass())) {
                getLogger().warning(Lang.t(null, "main.log-bad-mob",
                        "path", "missions.obstacle-mobs", "value", voce));
                continue;
            }
            mobOstacoli.add(tipo);
        }
        ostacoliMob = mobOstacoli;
        ostacoliOndata = Math.max(0, config.getInt("missions.obstacle-wave", 2));
        ostacoliMassimo = Math.max(1, config.getInt("missions.obstacle-max", 4));
        ostacoliPrimoMillis = Math.max(0, config.getInt("missions.obstacle-first-seconds", 60)) * 1000L;
        ostacoliMinimoMillis = Math.max(1, config.getInt("missions.obstacle-min-minutes", 2)) * 60_000L;
        // The maximum is compared in milliseconds and lifted to the minimum when configured lower.
        ostacoliMassimoMillis = Math.max(ostacoliMinimoMillis, config.getInt("missions.obstacle-max-minutes", 4) * 60_000L);
        difesaAltareMillis = Math.max(1, config.getInt("missions.defense-minutes", 10)) * 60_000L;
        difesaPrimaMillis = Math.max(0, config.getInt("missions.defense-first-seconds", 25)) * 1000L;
        difesaPausaMillis = Math.max(0, config.getInt("missions.defense-pause-seconds", 20)) * 1000L;
        // Time to reach the defense, at least 10 seconds.
        difesaArrivoMillis = Math.max(10, config.getInt("missions.defense-reach-seconds", 60)) * 1000L;
        difesaVita = Math.max(1, config.getInt("missions.defense-altar-health", 100));
        difesaColpo = Math.max(0, config.getInt("missions.defense-hit", 10));
        difesaBase = Math.max(1, config.getInt("missions.defense-mobs-base", 4));
        difesaPerGiocatore = Math.max(0, config.getInt("missions.defense-mobs-per-player", 2));
        // Defense mob cap within 1 and 60, and portals within 1 and 6.
        difesaMassimo = Math.max(1, Math.min(60, config.getInt("missions.defense-mobs-max", 20)));
        difesaPortali = Math.max(1, Math.min(6, config.getInt("missions.defense-portals", 3)));
        // Portal distances: at least 6, with the maximum lifted to the minimum.
        difesaPortaleMin = Math.max(6, config.getInt("missions.defense-portal-min", 18));
        difesaPortaleMax = Math.max(difesaPortaleMin, config.getInt("missions.defense-portal-max", 28));
        // Each defense-waves line is a space-separated list of mob names; mob drops and logs bad
        // names, and a line left with no valid mob is skipped.
        List<List<EntityType>> ondate = new ArrayList<>();
        for (String voce : config.getStringList("missions.defense-waves")) {
            List<EntityType> onda = new ArrayList<>();
            for (String parte : voce.trim().split("\\s+")) {
                EntityType tipo = mob(parte, "missions.defense-waves");
                if (tipo != null) {
                    onda.add(tipo);
                }
            }
            if (!onda.isEmpty()) {
                ondate.add(onda);
            }
        }
        difesaOndate = ondate;
        // "none" o un valore vuoto spengono il campione
        String nomeCampione = config.getString("missions.defense-champion", "VINDICATOR");
        // "none" in any case or a blank value turns the champion off without a warning; any other
        // bad name is logged by mob and also yields null.
        difesaCampione = (nomeCampione == null || nomeCampione.isBlank()
                || nomeCampione.equalsIgnoreCase("none"))
                ? null : mob(nomeCampione, "missions.defense-champion");
        difesaCampioneVita = Math.max(1, Math.min(1000, config.getInt("missions.defense-champion-health", 80)));
        difesaCampioneColpo = Math.max(0, config.getInt("missions.defense-champion-hit", 30));
        idraMillis = Math.max(1, config.getInt("missions.hydra-minutes", 10)) * 60_000L;
        // Hydra distances: minimum at least 10, far distance at least the minimum.
        idraMinimo = Math.max(10, config.getInt("missions.hydra-min", 30));
        idraLontano = Math.max(idraMinimo, config.getInt("missions.hydra-max", 70));
        // Head counts chain within 16: base 1 to 16, start between base and 16, max between start
        // and 16, so base 2, start 5 and a configured max 3 give a max of 5.
        idraBase = Math.max(1, Math.min(16, config.getInt("missions.hydra-heads-base", 2)));
        idraInizio = Math.max(idraBase, Math.min(16, config.getInt("missions.hydra-heads-start-max", 5)));
        idraTesteMassimo = Math.max(idraInizio, Math.min(16, config.getInt("missions.hydra-heads-max", 8)));
        // Spit damage clamped to 0 through 40.
        idraSputo = Math.max(0.0, Math.min(40.0, config.getDouble("missions.hydra-spit-damage", 3.0)));
        scenaDanno = Math.max(0.0, config.getDouble("missions.scene-min-damage", 10.0));
        scenaMassimo = Math.max(0, config.getInt("missions.scenes-max", 3));
        difesaRaggioAmbiente = Math.max(0, config.getInt("missions.defense-env-hit-radius", 12));
        missioniNether = Missioni.tipi(config.getStringList("missions.nether-types"),
                nome -> getLogger().warning(Lang.t(null, "main.log-bad-name",
                        "path", "missions.nether-types", "value", nome)));
        missioniEnd = Missioni.tipi(config.getStringList("missions.end-types"),
                nome -> getLogger().warning(Lang.t(null, "main.log-bad-name",
                        "path", "missions.end-types", "value", nome)));
        sacrificiNether = sacrifici("missions.sacrifices-nether");
        EntityType tipoTesta = mob(config.getString("missions.hydra-head", "HUSK"), "missions.hydra-head");
        idraTesta = tipoTesta != null ? tipoTesta : EntityType.HUSK;
        idraVita = Math.max(1, Math.min(1000, config.getInt("missions.hydra-head-health", 30)));
        idraBruciaMillis = Math.max(2, config.getInt("missions.hydra-burn-seconds", 7)) * 1000L;
        // Item-source lines need exactly two tokens, item then mob; a bad item is logged here,
        // while a bad mob was already logged by mob, so each failure is reported once.
        Map<String, String> fonti = new HashMap<>();
        for (String voce : config.getStringList("missions.item-sources")) {
            String[] parti = voce.trim().split("\\s+");
            String oggetto = parti.length == 2 ? Metrica.materiale(parti[0]) : null;
            EntityType tipo = parti.length == 2 ? mob(parti[1], "missions.item-sources") : null;
            if (oggetto == null || tipo == null) {
                if (oggetto == null) {
                    getLogger().warning(Lang.t(null, "main.log-bad-name",
                            "path", "missions.item-sources", "value", voce));
                }
                continue;
            }
            fonti.put(oggetto, tipo.name());
        }
        fontiOggetti = fonti;
        rialzoProbabilita = Math.max(0, Math.min(100, config.getInt("favors.raise-chance", 40)));
        rialzoCadute = Math.max(1, config.getInt("favors.raise-falls", 2));
        rialzoFinestraMillis = Math.max(1, config.getInt("favors.raise-window-minutes", 10)) * 60_000L;
        rialzoAttesaMillis = Math.max(0, config.getInt("favors.raise-wait-minutes", 15)) * 60_000L;
        rialzoSecondi = Math.max(1, config.getInt("favors.raise-seconds", 30));
        staffWitherMassimo = Math.max(1, config.getInt("punishments.staff-withers-max", 6));
        sospesoMinimo = Math.max(1, config.getInt("missions.airborne-min", 180));
        sospesoMassimo = Math.max(sospesoMinimo, config.getInt("missions.airborne-max", 300));
        // Creato una volta sola, poi ricaricato a ogni lettura del config
        if (sospesi == null) {
            sospesi = new Sospesi(this);
        }
        sospesi.carica(config);
        radunoMillis = Math.max(0, config.getInt("missions.gather-seconds", 10)) * 1000L;
        combattimentoAcceso = config.getBoolean("missions.combat-check", true);
        combattimentoAttesaMillis = Math.max(0, config.getInt("missions.combat-wait-seconds", 60)) * 1000L;
        // Preparation time accepts fractional minutes from 0 to 30.
        preparaMillis = (long) (Math.max(0.0, Math.min(30.0, config.getDouble("missions.prepare-minutes", 5.0))) * 60_000.0);
        preparaTipi = Missioni.tipi(config.getStringList("missions.prepare-types"),
                nome -> getLogger().warning(Lang.t(null, "main.log-bad-name",
                        "path", "missions.prepare-types", "value", nome)));
        staccoAcceso = config.getBoolean("speech-separator", true);
        // Blank lines before the god's name, 0 to 100.
        staccoVuote = Math.max(0, Math.min(100, config.getInt("speech-blank-lines", 1)));

        // --- Maledizione ----------------------------------------------------
        maledizioneMillis = Math.max(0, config.getInt("offerings.curse-minutes", 10)) * 60_000L;
        // Curse forgiveness, at least 1.
        maledizionePerdono = Math.max(1, config.getInt("offerings.curse-forgiveness", 16));

        // --- Scudo ----------------------------------------------------------
        scudo = config.getBoolean("favors.shield", true);
        // Shield wait in hours times Regole.ORA, at least one hour.
        scudoAttesa = Math.max(1, config.getInt("favors.shield-hours", 1)) * Regole.ORA;
        soccorsoMillis = Math.max(1, config.getInt("favors.rescue-minutes", 30)) * 60_000L;
        oggettiBase = Math.max(1, config.getInt("rewards.base-items", 2));

        // Gli indici dipendono dalle impostazioni appena rilette
        if (protezione != null) {
            protezione.ricostruisciIndice();
        }
        if (fazioni != null) {
            fazioni.ricostruisciIndice();
        }
        if (miracoli != null) {
            miracoli.carica();
        }
    }

    // Chi è in pausa e per quali motivi: basta un motivo per non sentir
    // parlare Dio. Tutto in memoria.
    private final Map<UUID, Set<String>> inPausa = new java.util.HashMap<>();

    /**
     * Reads a list of item names, normalizes each with Metrica.materiale, logs and drops those it
     * rejects, and returns the rest in config order.
     */
    private List<String> oggetti(final String percorso) {
        final List<String> puliti = new ArrayList<>();
        for (final String riga : getConfig().getStringList(percorso)) {
            final String materiale = Metrica.materiale(riga);
            if (materiale == null) {
                getLogger().warning(Lang.t(null, "main.log-bad-item",
                        "path", percorso, "value", riga));
                continue;
            }
            puliti.add(materiale);
        }
        return puliti;
    }

    /** I sacrifici validi della lista: solo quelli con un mob vivo. */
    private List<String[]> sacrifici(final String percorso) {
        // Each line goes through Regole.sacrificio; it is kept only when parsing succeeds and its
        // second element names a living EntityType, otherwise it is logged.
        final List<String[]> puliti = new ArrayList<>();
        for (final String riga : getConfig().getStringList(percorso)) {
            final String[] s = Regole.sacrificio(riga);
            boolean ok = s != null;
            if (ok) {
                try {
                    ok = EntityType.valueOf(s[1]).isAlive();
                } catch (final IllegalArgumentException e) {
                    ok = false;
                }
            }
            if (ok) {
                puliti.add(s);
            } else {
                getLogger().warning(Lang.t(null, "main.log-bad-sacrifice",
                        "path", percorso, "value", riga));
            }
        }
        return puliti;
    }

    /** MATERIALE [QUANTITA'], per i tributi. */
    private List<ItemStack> oggettiConQuantita(final String percorso) {
        // Parses "MATERIAL [amount]" lines like the gift list: a bad amount logs a warning and
        // keeps 1, and amounts are clamped to 1 through the item's stack size.
        final List<ItemStack> puliti = new ArrayList<>();
        for (final String riga : getConfig().getStringList(percorso)) {
            final String[] p = riga.trim().split("[\\s]+");
            final Material m = Material.matchMaterial(p[0]);
            if (m == null || !m.isItem() || m.isAir()) {
                getLogger().warning(Lang.t(null, "main.log-bad-item",
                        "path", percorso, "value", riga));
                continue;
            }
            int quanti = 1;
            try {
                if (p.length > 1) {
                    quanti = Integer.parseInt(p[1]);
                }
            } catch (final NumberFormatException e) {
                getLogger().warning(Lang.t(null, "main.log-bad-amount",
                        "path", percorso, "value", riga));
            }
            quanti = Math.max(1, Math.min(m.getMaxStackSize(), quanti));
            puliti.add(new ItemStack(m, quanti));
        }
        return puliti;
    }

    /**
     * Resolves a name to a spawnable living entity type whose class is a Mob, or logs the path and
     * value and returns null; a null name also ends in the warning.
     */
    private EntityType mob(final String nome, final String percorso) {
        EntityType tipo = null;
        try {
            tipo = nome == null ? null
                    : EntityType.valueOf(nome.trim().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException ignorato) {
        }
        if (tipo == null || !tipo.isAlive() || !tipo.isSpawnable()
                || tipo.getEntityClass() == null
                || !Mob.class.isAssignableFrom(tipo.getEntityClass())) {
            getLogger().warning(Lang.t(null, "main.log-bad-mob",
                    "path", percorso, "value", nome));
            return null;
        }
        return tipo;
    }

    /**
     * Una lista di nomi da verificare: se non reggono finiscono nel
     * registro, come ovunque nel plugin. Un errore muto te lo guardi dopo.
     *
     * @param materiali true per i materiali (mangiabili), false per i mob.
     */
    private List<String> nomi(final String percorso, final boolean materiali) {
        // Material lines are kept by Material name when edible; mob lines are uppercased and kept
        // when the EntityType exists and is alive; anything else is logged with the original line.
        final List<String> puliti = new ArrayList<>();
        for (final String riga : getConfig().getStringList(percorso)) {
            final String nome = riga.trim().toUpperCase(Locale.ROOT);
            boolean ok;
            if (materiali) {
                final Material m = Material.matchMaterial(nome);
                ok = m != null && m.isEdible();
                if (ok) {
                    puliti.add(m.name());
                    continue;
                }
            } else {
                try {
                    ok = EntityType.valueOf(nome).isAlive();
                } catch (final IllegalArgumentException e) {
                    ok = false;
                }
                if (ok) {
                    puliti.add(nome);
                    continue;
                }
            }
            getLogger().warning(Lang.t(null, "main.log-bad-name",
                    "path", percorso, "value", riga));
        }
        return puliti;
    }

    // ================
    // Regole e logica
    // ================

    /** Il giorno di gioco (mondo principale). */
    long oggi() {
        // Game day derived from the first loaded world's full time through Regole.giornoDiMondo.
        return Regole.giornoDiMondo(Bukkit.getWorlds().get(0).getFullTime());
    }

    /**
     * Il nome del dio con un altare (o un altare in attesa) troppo vicino al punto, o null.
     */
    String altareTroppoVicino(final String mondo, final int x, final int z,
            final int raggio, final int minDist) {
        // Checks both the placed altar and the pending one of every god, using that god's radius
        // against the candidate radius and minimum gap; the first clash in dei order decides the
        // returned name.
        for (final Modello.Divinita d : dei.values()) {
            for (final Modello.Altare alt : new Modello.Altare[]{ d.altare, d.attesa }) {
                if (alt != null && alt.mondo.equals(mondo)
                        && Regole.troppoVicino(x, z, raggio, alt.cx, alt.cz, d.raggio, minDist)) {
                    return d.nome;
                }
            }
        }
        return null;
    }

    /**
     * Un posto dove stare in piedi senza soffocare e senza finire su magma, fuoco o trappole.
     * Cerca su e giu' a partire da 'y'.
     */
    static Location postoSicuro(final World mondo, final int bx, final int y, final int bz) {
        // Uses the world's maximum height as the upper limit.
        return postoSicuro(mondo, bx, y, bz, mondo.getMaxHeight());
    }

    /** Come sopra, con il limite alto che il posto non puo' toccare. */
    static Location postoSicuro(final World mondo, final int bx, final int y, final int bz,
            final int altoMax) {
        // Searches up to 24 blocks in each direction, alternating above and below: y, y+1, y-1,
        // y+2, y-2, and so on. A spot needs a solid non-liquid floor, passable non-liquid feet and
        // head, no trap material, and no magma or campfire underneath. The result is centered on
        // the block; null when nothing fits.
        for (int d = 0; d <= 24; d++) {
            for (final int y0 : new int[]{y + d, y - d}) {
                // Floor and head must both stay within the world height range and under altoMax.
                if (y0 - 1 < mondo.getMinHeight() || y0 + 1 >= altoMax) {
                    continue; // fuori dal mondo
                }
                final Block piede = mondo.getBlockAt(bx, y0, bz);
                final Block testa = piede.getRelative(BlockFace.UP);
                final Block sotto = piede.getRelative(BlockFace.DOWN);
                if (sotto.getType().isSolid() && !sotto.isLiquid()
                        && piede.isPassable() && !piede.isLiquid()
                        && testa.isPassable() && !testa.isLiquid()
                        && !trappola(piede.getType()) && !trappola(testa.getType())
                        && sotto.getType() != Material.MAGMA_BLOCK
                        && !Tag.CAMPFIRES.isTagged(sotto.getType())) {
                    return new Location(mondo, bx + 0.5, y0, bz + 0.5);
                }
                if (d == 0) {
                    break; // a distanza 0 sopra e sotto coincidono
                }
            }
        }
        return null;
    }

    /**
     * Fire, portals, cobweb and powder snow count as traps for feet and head.
     */
    static boolean trappola(final Material m) {
        return Tag.FIRE.isTagged(m) || Tag.PORTALS.isTagged(m)
                || m == Material.COBWEB || m == Material.POWDER_SNOW;
    }

    /**
     * Il suolo buono su una colonna. Nei mondi col soffitto cerca un posto sicuro attorno a 'y'
     * che sia anche aperto; negli altri prende il blocco piu' alto, se non e' liquido o vuoto.
     */
    static Location suolo(final World mondo, final int bx, final int bz, final int y) {
        // In worlds with a ceiling the limit is the logical height when y is below it, otherwise
        // the full height, and the spot must also pass aperto; elsewhere the block above the
        // highest one is used unless that highest block is liquid or empty.
        if (mondo.hasCeiling()) {
            final int alto = y < mondo.getLogicalHeight()
                    ? mondo.getLogicalHeight() : mondo.getMaxHeight();
            final Location dove = postoSicuro(mondo, bx, y, bz, alto);
            // il posto deve avere spazio libero attorno
            return dove != null && aperto(mondo, dove) ? dove : null;
        }
        final int cima = mondo.getHighestBlockYAt(bx, bz) + 1;
        final Block sotto = mondo.getBlockAt(bx, cima - 1, bz);
        if (sotto.isLiquid() || sotto.isEmpty()) {
            return null; // niente pavimento
        }
        return new Location(mondo, bx + 0.5, cima, bz + 0.5);
    }

    /**
     * Spazio libero vero attorno a un punto: almeno 25 blocchi liberi nei 5x5x3 attorno.
     */
    static boolean aperto(final World mondo, final Location pos) {
        // Counts passable, non-liquid blocks in the 5x5 columns around the point, three high (75
        // blocks in all) and needs 25. An unloaded chunk column counts as 3 free without loading
        // it, so a point where nine or more columns are unloaded passes at once.
        int liberi = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                final int bx = pos.getBlockX() + dx;
                final int bz = pos.getBlockZ() + dz;
                if (!mondo.isChunkLoaded(bx >> 4, bz >> 4)) {
                    liberi += 3; // chunk non caricato: beneficio del dubbio
                    continue;
                }
                for (int dy = 0; dy <= 2; dy++) {
                    final Block b = mondo.getBlockAt(bx, pos.getBlockY() + dy, bz);
                    if (b.isPassable() && !b.isLiquid()) {
                        liberi++;
                    }
                }
            }
        }
        return liberi >= 25;
    }

    /** Il materiale puo' avere una serratura? */
    boolean chiudibile(final Material m) {
        // True only for types collected from locks.blocks.
        return serratureBlocchi.contains(m);
    }

    /** La divinita' registrata con questo nome, se c'e'. */
    Modello.Divinita dio(final String nome) {
        // Lookup is case-insensitive because dei keys are lowercased names.
        return nome == null ? null : dei.get(nome.toLowerCase(Locale.ROOT));
    }

    /**
     * Il culto di cui il giocatore e' membro.
     */
    Modello.Divinita cultoDi(final UUID id) {
        // Uses the membership index first. With one hit it confirms the player is still in membri
        // and that the god is still the one stored in dei; with several it returns the first god
        // in dei order that both lists the player and appears among the hits.
        final List<Modello.Divinita> suoi = appartenenze.di(id);
        if (suoi.isEmpty()) {
            return null;
        }
        // Un dio solo e' il caso comune: niente giri, niente confronti.
        if (suoi.size() == 1) {
            final Modello.Divinita d = suoi.get(0);
            return d.membri.containsKey(id) && ancoraVivo(dei, d) ? d : null;
        }
        for (final Modello.Divinita d : dei.values()) {
            if (d.membri.containsKey(id) && suoi.contains(d)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Il primo culto con questo membro nel suo elenco.
     */
    static Modello.Divinita cultoConMembro(final Map<String, Modello.Divinita> dei,
            final UUID id) {
        // Scans dei directly without the index; entraOp uses it to find a previous cult to leave.
        for (final Modello.Divinita d : dei.values()) {
            if (d.membri.containsKey(id)) {
                return d;
            }
        }
        return null;
    }

    /** Il culto con un membro di questo nome, se c'e'. */
    Modello.Divinita cultoDelNome(final String nome) {
        // Returns the first god, in dei order, where membroPerNome finds the name.
        for (final Modello.Divinita d : dei.values()) {
            if (d.membroPerNome(nome) != null) {
                return d;
            }
        }
        return null;
    }

    /**
     * La sigla predefinita per un dio, evitando quelle degli altri dei.
     */
    String siglaPredefinita(final Modello.Divinita d) {
        // Collects the tags of every other god and lets Regole.siglaPredefinita derive one from
        // the name, avoiding those tags and within siglaMassima.
        final List<String> usate = new ArrayList<>();
        for (final Modello.Divinita altro : dei.values()) {
            if (altro != d) {
                usate.add(altro.sigla);
            }
        }
        return Regole.siglaPredefinita(d.nome, usate, siglaMassima);
    }

    /**
     * Ha il permesso amministrativo.
     */
    boolean op(final CommandSender to) {
        // Admin rights are the dio.admin permission.
        return to.hasPermission("dio.admin");
    }

    /**
     * Il punto cade nell'area di un dio o in una casa protetta di una fazione?
     */
    public boolean zonaProtetta(final Location dove) {
        // A faction counts here only when its home is protected (casaProtetta), unlike areaDio,
        // which accepts any faction home.
        return dove != null && dove.getWorld() != null
                && ((protezione != null && protezione.areaDi(dove) != null)
                || (fazioni != null && fazioni.casaProtetta(dove)));
    }

    /**
     * Il punto cade nell'area di un dio o nella casa di una fazione?
     */
    public boolean areaDio(final Location dove) {
        return dove != null && dove.getWorld() != null
                && ((protezione != null && protezione.areaDi(dove) != null)
                || (fazioni != null && fazioni.casaDi(dove) != null));
    }

    /**
     * Che diritto ha il giocatore sul blocco: "speciale" per casse d'altare, focolari e casse
     * del dio; "key-..." con posizione e nome per le serrature; altrimenti capo, membro o
     * estraneo della zona peggiore tra quella di un dio e la casa di una fazione.
     * Null se non e' di nessuno.
     */
    public String magic(final UUID chi, final Block b) {
        // Checks in order: altar chests, then hearth or god chest, both "speciale"; then a lock,
        // as "key-tua", "key-fidato" or "key-chiusa" with coordinates and name, for example
        // "key-fidato:10,64,-3:Cassa"; finally the god area and the faction home, where capo,
        // membro or estraneo is chosen and Regole.peggioreZona keeps the worse of the two.
        if (chi == null || b == null || protezione == null) {
            return null;
        }
        if (protezione.altareQui(b, l -> Altari.eCassa(l.altare, b)
                || Altari.eCassa(l.attesa, b)) != null) {
            return "speciale";
        }
        // Il focolare e la cassa del dio
        if (fazioni.focolareDi(b) != null || missioni.cassaDelDio(b)) {
            return "speciale";
        }
        final Modello.Serratura serrSotto = serrature.chiusa(b);
        if (serrSotto != null) {
            final String via = chi.equals(serrSotto.proprietario) ? "key-tua"
                    : serrature.fidato(chi, serrSotto) ? "key-fidato" : "key-chiusa";
            return via + ":" + serrSotto.sx + "," + serrSotto.sy + "," + serrSotto.sz
                    + ":" + serrSotto.nome;
        }
        String esito = null;
        final Modello.Divinita d = protezione.areaDi(b);
        if (d != null) {
            final Modello.Membro m = d.membro(chi);
            final boolean pienoDiritto = protezione.pieno(chi, d);
            // Leader only with full rights and founder or pope rank; full rights alone give
            // membro.
            esito = (pienoDiritto && (d.eFondatore(chi)
                    || (m != null && m.grado == Modello.Grado.PAPA))
                    ? "capo:" : pienoDiritto ? "membro:" : "estraneo:") + d.nome;
        }
        final Modello.Fazione f = fazioni.casaDi(b);
        if (f != null) {
            final String lato = (chi.equals(f.leader) ? "capo:"
                    : fazioni.puoToccare(chi, f) ? "membro:" : "estraneo:") + f.nome;
            esito = Regole.peggioreZona(esito, lato);
        }
        return esito;
    }

    /**
     * Rialza un giocatore a terra tramite Assedio, per reflection: senza il metodo, col comando.
     * Se il rialzo si rompe il registro lo dice, una volta sola.
     */
    boolean rialza(final Player vittima) {
        // Tries Assedio's public rialza(Player) by reflection and trusts its boolean result.
        // Without that method it runs the console command and judges success by whether the player
        // is still down; other reflection failures log a warning once and judge the same way. A
        // missing or disabled Assedio, or a player not down, returns false at once.
        final Plugin assedio = getServer().getPluginManager().getPlugin("Assedio");
        if (assedio == null || !assedio.isEnabled() || !Favori.aTerra(vittima)) {
            return false;
        }
        try {
            final java.lang.reflect.Method m = assedio.getClass()
                    .getMethod("rialza", Player.class);
            return Boolean.TRUE.equals(m.invoke(assedio, vittima));
        } catch (final NoSuchMethodException e) {
            // niente metodo: rialza via comando dalla console
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "rialza " + vittima.getName());
            return !Favori.aTerra(vittima);
        } catch (final ReflectiveOperationException e) {
            if (!rialzoAvvisato) {
                rialzoAvvisato = true;
                getLogger().log(Level.WARNING, Lang.di(
                        "il rialzo di Assedio si e' rotto (avviso una volta sola)",
                        "Assedio's raise failed (warning shown once)"), e);
            }
            return !Favori.aTerra(vittima);
        }
    }

    /**
     * Come si legge uno in un registro.
     */
    String nomeDi(final Modello.Divinita d, final UUID id) {
        // Falls back from member name to the name kept for excommunicated players, then to an
        // online player, then "?".
        if (id == null) {
            return "?";
        }
        final Modello.Membro m = d.membro(id);
        if (m != null) {
            return m.nome;
        }
        final String cacciato = d.banditi.get(id);
        if (cacciato != null) {
            return cacciato;
        }
        final Player online = Bukkit.getPlayer(id);
        return online != null ? online.getName() : "?";
    }

    /**
     * Sceglie il nuovo fondatore tra i membri; se e' sotto il grado di sacerdote viene promosso.
     * Il culto ne viene avvisato.
     */
    void nuovoFondatore(final Modello.Divinita d) {
        // When Regole picks nobody the founder becomes null and no message is sent; an elected
        // member under priest rank is raised to SACERDOTE and the cult message says so.
        final Modello.Membro eletto = Regole.nuovoFondatore(d.membri.values());
        d.fondatore = eletto == null ? null : eletto.id;
        if (eletto == null) {
            return;
        }
        final boolean promosso = !Regole.almeno(eletto.grado, Modello.Grado.SACERDOTE);
        if (promosso) {
            eletto.grado = Modello.Grado.SACERDOTE;
        }
        alCulto(d, Lang.t(null,
                promosso ? "main.new-founder-priest" : "main.new-founder",
                "player", eletto.nome, "god", d.nome));
    }

    /**
     * Non puo' ricevere nulla adesso: morto, in pausa, in un mondo "bkrms_"
     * o col marchio del limbo di Assedio.
     */
    boolean fermo(final Player chi) {
        // Dead, paused, in a world whose name starts with "bkrms_", or carrying a string under the
        // Assedio limbo key.
        return chi.isDead() || inPausa(chi.getUniqueId())
                || chi.getWorld().getName().startsWith("bkrms_")
                || chi.getPersistentDataContainer().has(LIMBO_ASSEDIO, PersistentDataType.STRING);
    }

    /**
     * Aggiunge oggetti da rendere al giocatore.
     */
    void aggiungiResi(final UUID id, final Collection<ItemStack> oggetti) {
        // Empty input changes nothing. Each non-empty call appends and restarts the expiry clock
        // in resiDal at the current time, which is why liberaCustodia restores an older start date
        // afterwards.
        if (oggetti == null || oggetti.isEmpty()) {
            return;
        }
        resi.computeIfAbsent(id, k -> new ArrayList<>()).addAll(oggetti);
        resiDal.put(id, System.currentTimeMillis());
    }

    /** Tutto dentro, se c'e' posto. Il resto a terra: il dio non trattiene. */
    private void rendiResi(final Player p) {
        // Clears the three maps before giving items, so a second call finds nothing. Items that do
        // not fit, as returned by addItem, are dropped at the player's feet; the player data and
        // the general file are then saved.
        final List<ItemStack> dare = resi.remove(p.getUniqueId());
        resiDal.remove(p.getUniqueId());
        liberoDa.remove(p.getUniqueId());
        if (dare == null || dare.isEmpty()) {
            return;
        }
        for (final var oggetto : dare) {
            for (final ItemStack rimasto : p.getInventory().addItem(oggetto).values()) {
                p.getWorld().dropItemNaturally(p.getLocation(), rimasto);
            }
        }
        msgT(p, "main.sacrifice-returned");
        consegnato(p);
    }

    /**
     * Rende i resi a chi e' online e libero da almeno cinque secondi.
     */
    private void consegnaRimandati() {
        // Meant for the one-second clock. A player seen online and free gets a start time by
        // putIfAbsent; delivery happens on the first later pass at least 5,000 ms after it, so
        // with one pass per second the first sighting at t is followed by delivery at t+5 s.
        // Leaving, dying or pausing removes the start time.
        if (resi == null || liberoDa == null) {
            return;
        }
        if (resi.isEmpty()) {
            liberoDa.clear(); // niente da consegnare: niente da segnare
            return;
        }
        final long ora = System.currentTimeMillis();
        for (final UUID id : new ArrayList<>(resi.keySet())) {
            final Player p = Bukkit.getPlayer(id);
            if (p == null || p.isDead() || fermo(p)) {
                liberoDa.remove(id);
                continue; // non pronto: il conto riparte da zero
            }
            // 'put if absent': il secondo giro non allunga il conto, lo chiude
            final Long da = liberoDa.putIfAbsent(id, ora);
            if (da != null && ora - da >= 5_000L) {
                rendiResi(p);
            }
        }
    }

    /** Via a tutto cio' che e' scaduto. Sparisce per sempre. */
    private void scadiResi() {
        // Anything older than resiGiorni real days is deleted and logged. An entry without a start
        // time is stamped now on the first scan, so it expires resiGiorni days later; with the
        // default 7, an entry stamped at time T goes at the first scan at or after T plus 7 days.
        final long ora = System.currentTimeMillis();
        final long limite = ora - resiGiorni * Regole.GIORNO_REALE;
        if (custodia != null && custodiaDal != null) {
            for (final Iterator<Map.Entry<UUID, List<ItemStack>>> it
                    = custodia.entrySet().iterator(); it.hasNext();) {
                final Map.Entry<UUID, List<ItemStack>> voce = it.next();
                final Long da = custodiaDal.putIfAbsent(voce.getKey(), ora);
                if (da != null && da <= limite) {
                    final String nome = Bukkit.getOfflinePlayer(voce.getKey()).getName();
                    getLogger().info(Lang.t(null, "main.log-custody-expired",
                            "player", nome != null ? nome : voce.getKey().toString(),
                            "days", resiGiorni, "n", voce.getValue().size()));
                    it.remove();
                    custodiaDal.remove(voce.getKey());
                    segnaGenerale();
                }
            }
        }
        if (resi == null || resiDal == null || resi.isEmpty()) {
            return;
        }
        for (final Iterator<Map.Entry<UUID, List<ItemStack>>> it
                = resi.entrySet().iterator(); it.hasNext();) {
            final Map.Entry<UUID, List<ItemStack>> e = it.next();
            final Long ts = resiDal.putIfAbsent(e.getKey(), ora);
            if (ts != null && ts <= limite) { // senza data il conto parte adesso
                final String nome = Bukkit.getOfflinePlayer(e.getKey()).getName();
                getLogger().info(Lang.t(null, "main.log-returns-expired",
                        "player", nome != null ? nome : e.getKey().toString(),
                        "days", resiGiorni, "n", e.getValue().size()));
                it.remove();
                resiDal.remove(e.getKey());
                liberoDa.remove(e.getKey());
                segnaGenerale();
            }
        }
    }

    /**
     * On join a free player receives pending returns at once. Players without a cult get an invite
     * book after 60 ticks when any god is still unclaimed; members who have not read the
     * commandments hear them after 80 ticks.
     */
    @EventHandler
    public void onIngresso(final PlayerJoinEvent e) {
        final Player p = e.getPlayer();
        // Chi entra libero riceve subito i resi.
        if (!fermo(p)) {
            rendiResi(p);
        }
        final Modello.Divinita d = cultoDi(p.getUniqueId());
        if (d == null) {
            // Counted once here; the delayed task shows the count taken at join time.
            final long nuovi = dei.values().stream()
                    .filter(x -> x.stato == Modello.Stato.MAI_RISCATTATO).count();
            if (nuovi == 0) {
                return;
            }
            // Senza culto: l'invito arriva dopo tre secondi.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                if (p.isOnline()) {
                    p.sendMessage(Libro.invitoLista(nuovi));
                }
            }, 60L);
            return;
        }

        final Modello.Membro m = d.membro(p.getUniqueId());
        if (m == null || m.comandamentiLetti) {
            return;
        }
        // Dopo quattro secondi, se e' ancora online e ancora lo stesso membro.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // The check compares the member object by identity, so a player who left and rejoined
            // in those four seconds is not greeted for the old membership.
            if (p.isOnline() && d.membro(p.getUniqueId()) == m && !m.comandamentiLetti) {
                umore.annunciaComandamenti(d, p);
                m.comandamentiLetti = true;
                segna(d);
            }
        }, 80L);
    }

    // ===============
    // Lo stato vivo
    // ===============
    private final Set<Modello.Divinita> cultiConGente
            = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Identity sets of cults and faction homes with someone present, cleared and refilled on each
     * clock pass.
     */
    private final Set<Modello.Fazione> caseConGente
            = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Clock passes since enable; every 60th pass runs scadiResi.
     */
    private int giriGenerale;

    /** Sposta in avanti i tempi salvati di quanto il server e' rimasto spento. */
    private void recuperaSpento(long spento) {
        // spento is the saved heartbeat in milliseconds. With a heartbeat of 1,000,000 and a
        // restart at 2,800,000 every stored time moves forward by 1,800,000 ms (30 minutes), so
        // cooldowns and deadlines do not run out while the server was off. A missing heartbeat or
        // a non-positive gap changes nothing.
        this.ultimoGiro = System.currentTimeMillis();
        long silenzio = this.ultimoGiro - spento;
        if (spento <= 0 || silenzio <= 0) return;
        for (Modello.Divinita d : dei.values()) {
            spostaCulto(d, silenzio);
            d.inviti.replaceAll((chi, quando) -> Regole.sposta(quando, silenzio));
            for (Modello.Altare a : new Modello.Altare[] { d.altare, d.attesa }) {
                if (a == null) continue;
                a.scadenza = Regole.sposta(a.scadenza, silenzio);
                a.confine.ultimoComando = Regole.sposta(a.confine.ultimoComando, silenzio);
            }
            for (Modello.Membro m : d.membri.values()) {
                // Members without a last-seen time take the server's last-seen value before the
                // shift.
                if (m.visto <= 0) m.visto = Bukkit.getOfflinePlayer(m.id).getLastSeen();
                m.visto = Regole.sposta(m.visto, silenzio);
            }
        }
        for (Modello.Fazione f : fazioni.tutte.values()) {
            spostaFazione(f, silenzio);
            f.ultimoIngresso = Regole.sposta(f.ultimoIngresso, silenzio);
            if (f.focolare != null) {
                f.focolare.confine.ultimoComando = Regole.sposta(f.focolare.confine.ultimoComando, silenzio);
            }
        }
        fazioni.atteseGuerra.replaceAll((chi, quando) -> Regole.sposta(quando, silenzio));
        getLogger().info(Lang.t(null, "main.log-server-off", "time", Regole.durata(silenzio)));
        segnaTutti();
    }

    /** A ogni giro sposta i tempi dei culti e delle case senza nessuno presente. */
    void fermaSenzaNessuno(long ora) {
        // Moves every timer of cults and faction homes with nobody present forward by the time
        // since the previous pass, so their clocks stand still while empty. Factions with players
        // present during an attack count as occupied. The first pass has no previous time and
        // shifts nothing.
        long trascorso = ultimoGiro == 0 ? 0 : ora - ultimoGiro;
        ultimoGiro = ora;
        cultiConGente.clear();
        caseConGente.clear();
        if (trascorso > 0) {
            // per ogni giocatore online: i culti e le case di cui e' membro
            for (Player p : Bukkit.getOnlinePlayers()) {
                UUID id = p.getUniqueId();
                for (Modello.Divinita d : appartenenze.di(id)) if (d.membri.containsKey(id)) cultiConGente.add(d);
                for (Modello.Fazione f : fazioni.appartenenze.di(id)) if (f.membri.containsKey(id)) caseConGente.add(f);
            }
            if (attacchi != null) {
                for (Modello.Fazione f : fazioni.tutte.values()) if (attacchi.conPresenti(f)) caseConGente.add(f);
            }
            for (Modello.Divinita d : dei.values()) {
                if (cultiConGente.contains(d)) continue;
                spostaCulto(d, trascorso);
                segna(d);
            }
            for (Modello.Fazione f : fazioni.tutte.values()) {
                if (caseConGente.contains(f)) continue;
                spostaFazione(f, trascorso);
                fazioni.segna(f);
            }
        }
        // All gods and factions are marked for writing on every pass, shifted or not.
        for (Modello.Divinita d : dei.values()) segna(d);
        if (fazioni != null) fazioni.segnaTutte();
        consegnaRimandati();
        // Ogni 60 giri scadono i resi e si segna il generale.
        if (++giriGenerale % 60 == 0) { scadiResi(); segnaGenerale(); }
    }

    /** Allunga di scarto i tempi di un culto e dei suoi membri. */
    private static void spostaCulto(Modello.Divinita d, long scarto) {
        // Shifts cult mission and relic times and each member's prayer, join, decay, call,
        // pope-block, help, grace, shield and relic times by the same amount through
        // Regole.sposta.
        d.ultimaMissione = Regole.sposta(d.ultimaMissione, scarto);
        d.ultimaReliquia = Regole.sposta(d.ultimaReliquia, scarto);
        for (Modello.Membro m : d.membri.values()) {
            m.ultimaPreghiera = Regole.sposta(m.ultimaPreghiera, scarto);
            m.entrato = Regole.sposta(m.entrato, scarto);
            m.decaduto = Regole.sposta(m.decaduto, scarto);
            m.prossimaChiamata = Regole.sposta(m.prossimaChiamata, scarto);
            m.noPapaFino = Regole.sposta(m.noPapaFino, scarto);
            m.ultimoAiuto = Regole.sposta(m.ultimoAiuto, scarto);
            m.ultimaGrazia = Regole.sposta(m.ultimaGrazia, scarto);
            m.ultimoScudo = Regole.sposta(m.ultimoScudo, scarto);
            m.ultimaReliquia = Regole.sposta(m.ultimaReliquia, scarto);
        }
    }

    /** Allunga di scarto i tempi di una fazione. */
    private static void spostaFazione(Modello.Fazione f, long scarto) {
        // Shifts the protection end and the last wood time of a faction.
        f.protezioneFino = Regole.sposta(f.protezioneFino, scarto);
        f.ultimaLegna = Regole.sposta(f.ultimaLegna, scarto);
    }

    /** Segna il culto da scrivere. */
    void segna(Modello.Divinita d) {
        // No effect before archivioDei exists.
        if (d != null && archivioDei != null) archivioDei.segna(chiaveDio(d));
    }

    /**
     * Removes the god's key from its archive.
     */
    void dimentica(Modello.Divinita d) {
        if (archivioDei != null) archivioDei.rimuovi(chiaveDio(d));
    }

    /** Segna il file generale da scrivere. */
    void segnaGenerale() { if (archivioGenerale != null) archivioGenerale.segna("dio"); }

    /** Segna da scrivere culti, fazioni e generale. */
    private void segnaTutti() {
        // Marks every god, every faction and the general file.
        for (Modello.Divinita d : dei.values()) segna(d);
        if (fazioni != null) fazioni.segnaTutte();
        segnaGenerale();
    }

    /** I nostri archivi, solo quelli creati. */
    private List<Archivio> archivi() {
        // Order is fixed (gods, factions, locks, metrics, general) and only created archives are
        // included; sfalsaArchivi uses the position as the delay multiplier.
        List<Archivio> tutti = new ArrayList<>();
        for (Archivio a : new Archivio[] { archivioDei, archivioFazioni, archivioSerrature,
                archivioMetrica, archivioGenerale }) {
            if (a != null) tutti.add(a);
        }
        return tutti;
    }

    /** Sfasa l'avvio degli archivi lungo l'intervallo fra i salvataggi, per non scriverli tutti insieme. */
    private void sfalsaArchivi() {
        // Delay step in ticks is the save interval times 20 divided by the archive count plus one:
        // 30 seconds with five archives gives 600 / 6 = 100 ticks, so the second archive is
        // reconfigured after 100 ticks, the third after 200, and the first is left as it is.
        List<Archivio> tutti = archivi();
        long passo = Math.max(1, secondiFraSalvataggi * 20L / (tutti.size() + 1));
        for (int i = 1; i < tutti.size(); i++) {
            Archivio a = tutti.get(i);
            Bukkit.getScheduler().runTaskLater(this, () -> a.imposta(secondiFraSalvataggi), passo * i);
        }
    }

    /** Segna e salva subito il file generale. */
    void salvaGeneraleOra() {
        // Marks the general file and asks its archive to save now.
        segnaGenerale();
        if (archivioGenerale != null) archivioGenerale.salvaOra();
    }

    /** Segna il file generale e ne chiede subito la scrittura. */
    void scriviGeneraleSubito() {
        // Marks the general file and calls passataSegnalata on its archive.
        segnaGenerale();
        if (archivioGenerale != null) archivioGenerale.passataSegnalata();
    }

    /** Dopo una consegna salva i dati del giocatore e il generale. */
    void consegnato(Player p) { p.saveData(); scriviGeneraleSubito(); }

    /** Scrive il generale e, al tick dopo, i dati del giocatore se e' ancora online. */
    void preso(Player p) {
        // The general file is written first; the player data is saved one tick later only if the
        // player is still online.
        scriviGeneraleSubito();
        Bukkit.getScheduler().runTask(this, () -> { if (p.isOnline()) p.saveData(); });
    }

    /** La sorgente dell'archivio dei culti: una copia della divinita' per chiave. */
    static Archivio.Sorgente sorgenteDei(Map<String, Modello.Divinita> dei) {
        // Each snapshot is a copy made by Modello.copia, so text is produced from the copy; a key
        // whose god is gone yields null.
        return new Archivio.Sorgente() {
            @Override
            public Object istantanea(String chiave) {
                Modello.Divinita d = dei.get(chiave);
                return d == null ? null : Modello.copia(d);
            }
            @Override
            public String testo(Object istantanea) {
                return Modello.testoDio((Modello.Divinita) istantanea);
            }
        };
    }

    /** La sorgente del file generale: gli extra scritti in yaml. */
    private Archivio.Sorgente sorgenteGenerale() {
        // The key is ignored: the snapshot is the whole YAML text from salvaExtra plus the current
        // time under "battito", which is the heartbeat read back by battito at the next enable.
        return new Archivio.Sorgente() {
            @Override
            public Object istantanea(String chiave) {
                YamlConfiguration y = new YamlConfiguration();
                salvaExtra(y);
                y.set("battito", System.currentTimeMillis());
                return y.saveToString();
            }
            @Override
            public String testo(Object istantanea) { return (String) istantanea; }
        };
    }

    /** Tutti i culti dei file .yml della cartella, in ordine. */
    static Map<String, Modello.Divinita> caricaDei(File cartella) {
        // Files are read in name order and merged with putAll, so a later file overwrites an
        // earlier one with the same key; the result is reordered by each god's ordine.
        Map<String, Modello.Divinita> dei = new LinkedHashMap<>();
        for (File f : fileDati(cartella)) {
            dei.putAll(Modello.carica(YamlConfiguration.loadConfiguration(f)));
        }
        return Modello.inOrdine(dei, d -> d.ordine);
    }

    /** La chiave del culto: il nome in minuscolo. */
    static String chiaveDio(Modello.Divinita d) {
        return d.nome.toLowerCase(Locale.ROOT);
    }

    /** L'ordine che spetta al prossimo: uno dopo il piu' alto. */
    static int prossimoOrdine(Collection<Modello.Divinita> dei) {
        // One above the highest ordine present, so an empty collection gives 1.
        int ultimo = 0;
        for (Modello.Divinita d : dei) ultimo = Math.max(ultimo, d.ordine);
        return ultimo + 1;
    }

    /** I file .yml della cartella, in ordine di nome. */
    static List<File> fileDati(File cartella) {
        // Only regular files ending in .yml; a missing or unreadable folder gives an empty list.
        File[] tutti = cartella.listFiles((dir, nome) -> nome.endsWith(".yml"));
        if (tutti == null) return List.of(); // cartella mancante o illeggibile
        List<File> file = new ArrayList<>();
        for (File f : tutti) if (f.isFile()) file.add(f);
        // listFiles non garantisce un ordine
        file.sort(Comparator.comparing(java.io.File::getName));
        return file;
    }

    /**
     * Writes every leftover to the general YAML. Exemptions older than the larger of esoneroGiorni
     * and 30 game days are pruned first when worlds are loaded: on day 100 one from day 65 is 35
     * days old and removed. Empty lists are not written, and returns and custody carry their start
     * time beside them.
     */
    private void salvaExtra(YamlConfiguration y) {
        // Con i mondi caricati si potano gli esoneri piu' vecchi di esoneroGiorni (almeno 30).
        if (!esoneri.isEmpty() && !Bukkit.getWorlds().isEmpty()) {
            long adesso = oggi();
            esoneri.values().removeIf(quando -> adesso - quando > Math.max(esoneroGiorni, 30));
        }
        for (Map.Entry<UUID, Long> r : esoneri.entrySet()) y.set("esoneri." + r.getKey(), r.getValue());
        for (Map.Entry<UUID, List<ItemStack>> r : resi.entrySet()) {
            if (r.getValue().isEmpty()) continue;
            y.set("resi." + r.getKey(), new ArrayList<>(r.getValue()));
            Long dal = resiDal.get(r.getKey());
            if (dal != null) y.set("resi-dal." + r.getKey(), dal);
        }
        if (pvp != null && !pvp.aperti.isEmpty()) y.set("pvp-aperti", new ArrayList<>(pvp.aperti));
        if (missioni != null && !missioni.cassePosate.isEmpty()) y.set("casse-missioni", new ArrayList<>(missioni.cassePosate));
        if (missioni != null) {
            List<String> castighi = missioni.castighiDaSalvare();
            if (!castighi.isEmpty()) y.set("castighi", castighi);
        }
        if (sospesi != null) {
            List<String> crolli = sospesi.crolliDaSalvare();
            if (!crolli.isEmpty()) y.set("sospeso-crolli", crolli);
        }
        if (protezione != null) {
            // Solo gli anelli in rimozione che hanno ancora blocchi.
            int n = 0;
            for (Modello.Altare a : protezione.inRimozione) {
                // Rings are numbered 0, 1, 2 in saving order, and one with no blocks left is not
                // saved.
                if (!a.confine.blocchi.isEmpty()) Modello.salvaAltare(y, "anelli-da-togliere." + n++, a);
            }
        }
        for (Map.Entry<UUID, List<ItemStack>> c : custodia.entrySet()) {
            if (c.getValue().isEmpty()) continue;
            y.set("custodia." + c.getKey(), new ArrayList<>(c.getValue()));
            Long dal = custodiaDal.get(c.getKey());
            if (dal != null) y.set("custodia-dal." + c.getKey(), dal);
        }
        for (Map.Entry<UUID, List<ItemStack>> r : pegniSospesi.entrySet()) {
            if (!r.getValue().isEmpty()) y.set("pegni-sospesi." + r.getKey(), new ArrayList<>(r.getValue()));
        }
        if (!tabellaSempre.isEmpty()) {
            List<String> quali = new ArrayList<>();
            for (UUID u : tabellaSempre) quali.add(u.toString());
            y.set("tabella-sempre", quali);
        }
    }

    /**
     * Rebuilds state from the general YAML. Keys that are not valid UUIDs are skipped silently.
     * Saved pledges are turned into returns; custody is loaded only when it holds items, with its
     * start time if positive; returns go through aggiungiResi and then take back their saved start
     * time.
     */
    private void caricaExtra(YamlConfiguration y) {
        esoneri.clear();
        resi.clear();
        resiDal.clear();
        custodia.clear();
        custodiaDal.clear();
        tabellaSempre.clear();
        for (String s : y.getStringList("tabella-sempre")) {
            try {
                tabellaSempre.add(UUID.fromString(s));
            } catch (IllegalArgumentException ignored) {
                // a mano scritto male: lasciamolo andare.
            }
        }
        pegniSospesi.clear();
        ConfigurationSection pegni = y.getConfigurationSection("pegni-sospesi");
        if (pegni != null) {
            for (String s : pegni.getKeys(false)) {
                try {
                    UUID u = UUID.fromString(s);
                    for (Object o : pegni.getList(s, List.of())) {
                        // Each pledged item becomes a return for its owner.
                        if (o instanceof ItemStack i) aggiungiResi(u, List.of(i));
                    }
                } catch (IllegalArgumentException ignored) {
                    // a mano scritto male: lasciamolo andare.
                }
            }
        }
        ConfigurationSection banca = y.getConfigurationSection("custodia");
        if (banca != null) {
            for (String s : banca.getKeys(false)) {
                try {
                    List<ItemStack> cose = new ArrayList<>();
                    for (Object o : banca.getList(s, List.of())) {
                        if (o instanceof ItemStack i) cose.add(i);
                    }
                    if (cose.isEmpty()) continue;
                    UUID u = UUID.fromString(s);
                    custodia.put(u, cose);
                    // A start time of 0 or less is left out, so scadiResi stamps it on its first
                    // scan.
                    long dal = y.getLong("custodia-dal." + s, 0);
                    if (dal > 0) custodiaDal.put(u, dal);
                } catch (IllegalArgumentException ignored) {
                    // a mano scritto male: lasciamolo andare.
                }
            }
        }
        // These lists are only appended to; onEnable clears each after handing it to its
        // subsystem.
        pvpDaChiudere.addAll(y.getStringList("pvp-aperti"));
        casseDaTogliere.addAll(y.getStringList("casse-missioni"));
        crolliDaRimettere.addAll(y.getStringList("sospeso-crolli"));
        castighiLetti.addAll(y.getStringList("castighi"));
        ConfigurationSection rimossi = y.getConfigurationSection("anelli-da-togliere");
        if (rimossi != null) {
            for (String k : rimossi.getKeys(false)) {
                Modello.Altare a = Modello.caricaAltare(rimossi.getConfigurationSection(k));
                if (a != null) anelliDaTogliere.add(a);
            }
        }
        ConfigurationSection sezioneEsoneri = y.getConfigurationSection("esoneri");
        if (sezioneEsoneri != null) {
            for (String s : sezioneEsoneri.getKeys(false)) {
                try {
                    esoneri.put(UUID.fromString(s), sezioneEsoneri.getLong(s));
                } catch (IllegalArgumentException ignored) {
                    // chiave a mano scritta male: lasciamola andare.
                }
            }
        }
        ConfigurationSection deposito = y.getConfigurationSection("resi");
        // Returns are read last because the method ends here when the section is missing.
        if (deposito == null) return;
        for (String s : deposito.getKeys(false)) {
            UUID u;
            try { u = UUID.fromString(s); } catch (IllegalArgumentException ignored) { continue; }
            List<ItemStack> ricevuti = new ArrayList<>();
            for (Object o : deposito.getList(s, List.of())) {
                if (o instanceof ItemStack i) ricevuti.add(i);
            }
            aggiungiResi(u, ricevuti);
            long dal = y.getLong("resi-dal." + s, 0);
            // The saved start time replaces the one aggiungiResi just wrote, but only when items
            // were actually loaded.
            if (dal > 0 && !ricevuti.isEmpty()) resiDal.put(u, dal);
        }
    }

    /**
     * Converte i vecchi file unici (dei.yml, fazioni.yml, serrature.yml,
     * metrica.yml) nelle cartelle con un file per voce; i vecchi finiscono in
     * un backup datato.
     */
    static void converti(File root, java.util.logging.Logger log) {
        // Splits each legacy file into a folder with one file per entry, only when that folder has
        // no .yml files and the old file exists. A broken legacy file stops the whole conversion
        // before anything is written. New files are written first; only when all succeed are the
        // old files moved into a backup folder named after the current time.
        Map<File, String> dest = new LinkedHashMap<>(); // file nuovo -> testo nuovo
        List<File> sorgenti = new java.util.ArrayList<>(), cartelle = new java.util.ArrayList<>();
        int dei = 0, seguaci = 0, fazioni = 0, giocatori = 0, serrature = 0;

        // dei.yml -> dei/<nome>.yml
        File vecchio = new File(root, "dei.yml"), cDei = new File(root, "dei");
        // Gods get ordine 1, 2, 3 in load order.
        if (fileDati(cDei).isEmpty() && vecchio.isFile()) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(vecchio);
            if (rotto(vecchio, y, log)) return;
            for (var e : Modello.carica(y).entrySet()) {
                e.getValue().ordine = ++dei;
                dest.put(fileArchivio(cDei, e.getKey()), Modello.testoDio(e.getValue()));
                seguaci += e.getValue().membri.size();
            }
            // The rest of dei.yml, without the gods section, becomes dio.yml only if dio.yml is
            // not there yet.
            File dioYml = new File(root, "dio.yml"); // il resto di dei.yml, senza la sezione dei
            if (!dioYml.isFile()) {
                y.set("dei", null);
                dest.put(dioYml, y.saveToString());
            }
            sorgenti.add(vecchio);
            cartelle.add(cDei);
        }

        // fazioni.yml (attese comprese) -> fazioni/<nome>.yml
        File vFaz = new File(root, "fazioni.yml"), cFaz = new File(root, "fazioni");
        if (fileDati(cFaz).isEmpty() && vFaz.isFile()) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(vFaz);
            if (rotto(vFaz, y, log)) return;
            for (var e : Modello.caricaFazioni(y).entrySet()) {
                e.getValue().ordine = ++fazioni;
                dest.put(fileArchivio(cFaz, e.getKey()), Modello.testoFazione(e.getValue()));
            }
            var attese = Modello.caricaAtteseGuerra(y);
            // Pending war waits go to a separate file under the key "#attese".
            if (!attese.isEmpty()) dest.put(fileArchivio(cFaz, "#attese"), Modello.testoAttese(attese));
            sorgenti.add(vFaz);
            cartelle.add(cFaz);
        }

        // serrature.yml -> serrature/<regione>.yml, più i modelli
        File vSer = new File(root, "serrature.yml"), cSer = new File(root, "serrature");
        if (fileDati(cSer).isEmpty() && vSer.isFile()) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(vSer);
            if (rotto(vSer, y, log)) return;
            var perRegione = new LinkedHashMap<String, List<Modello.Serratura>>();
            for (Modello.Serratura s : Modello.caricaSerrature(y)) {
                // Locks are grouped by Serrature.regione, one file per region, with templates
                // under "#modelli".
                perRegione.computeIfAbsent(Serrature.regione(s), k -> new java.util.ArrayList<>()).add(s);
                serrature++;
            }
            for (var e : perRegione.entrySet()) dest.put(fileArchivio(cSer, e.getKey()), Modello.testoSerrature(e.getValue()));
            var modelli = Modello.caricaModelli(y);
            if (!modelli.isEmpty()) dest.put(fileArchivio(cSer, "#modelli"), Modello.testoModelli(modelli));
            sorgenti.add(vSer);
            cartelle.add(cSer);
        }

        // metrica.yml -> metrica/<uuid>.yml (giocatori convertiti)
        File vMet = new File(root, "metrica.yml"), cMet = new File(root, "metrica");
        if (fileDati(cMet).isEmpty() && vMet.isFile()) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(vMet);
            if (rotto(vMet, y, log)) return;
            ConfigurationSection sc = y.getConfigurationSection("metrica");
            for (String id : sc == null ? List.<String>of() : new java.util.ArrayList<>(sc.getKeys(false))) {
                ConfigurationSection p = sc.getConfigurationSection(id);
                // Metric sections are skipped when empty or not keyed by a valid UUID; for each
                // side the item list and time are copied as they are.
                if (p == null || p.getKeys(false).isEmpty() || !uuidValido(id)) continue;
                YamlConfiguration giocatore = new YamlConfiguration(); // solo metrica.<id>
                for (String lato : p.getKeys(false)) { // copia letterale di oggetti e quando
                    giocatore.set("metrica." + id + "." + lato + ".oggetti", p.getStringList(lato + ".oggetti"));
                    giocatore.set("metrica." + id + "." + lato + ".quando", p.getLong(lato + ".quando"));
                }
                dest.put(fileArchivio(cMet, id), giocatore.saveToString());
                giocatori++;
            }
            sorgenti.add(vMet);
            cartelle.add(cMet);
        }

        if (sorgenti.isEmpty()) return; // niente da convertire

        // prima il nuovo (al suo posto): se qualcosa va storto, i vecchi restano
        // al loro posto e il giro dopo si riprova (le cartelle nuove sono vuote)
        try {
            // Each file is prepared and then renamed into place by Archivio.
            for (var e : dest.entrySet()) Archivio.rinomina(Archivio.prepara(e.getKey(), e.getValue()), e.getKey());
        } catch (IOException e) {
            log.log(java.util.logging.Level.SEVERE, Lang.t(null, "main.log-convert-failed"), e);
            // On a write error the written files and their ".nuovo" companions are deleted and the
            // new folders removed, which succeeds only for empty folders; the old files stay put,
            // so the next start converts again.
            for (File f : dest.keySet()) { // via gli scritti a metà: si riprende tutto al giro dopo
                f.delete();
                new File(f.getPath() + ".nuovo").delete();
            }
            for (File c : cartelle) c.delete(); // le cartelle appena create, vuote
            return;
        }

        File dioYml = new File(root, "dio.yml"); // dio.yml prende la data di dei.yml
        // The new dio.yml takes dei.yml's modification time, so when it has no "battito" key the
        // heartbeat falls back to the time of the last real save.
        if (vecchio.isFile() && dioYml.isFile()) dioYml.setLastModified(vecchio.lastModified());
        // i vecchi si spostano in un backup datato
        File backup = new File(root, "backup-" + new java.text.SimpleDateFormat("yyyyMMdd-HHmm").format(new java.util.Date()));
        backup.mkdirs();
        for (File f : sorgenti) if (!f.renameTo(new File(backup, f.getName())))
            log.warning(Lang.t(null, "main.log-backup-move", "file", f.getName(), "folder", backup.getName()));
        log.info(Lang.t(null, "main.log-converted", "cults", dei, "members", seguaci, "factions", fazioni, "locks", serrature, "players", giocatori, "folder", backup.getName()));
    }

    /** Il battito scritto, o in mancanza il tempo del file. */
    static long battito(File file, YamlConfiguration y) {
        // Priority goes to the saved "battito" value, then the file's modification time, then 0
        // when the file does not exist.
        return y.getLong("battito", file.exists() ? file.lastModified() : 0L); // 0 se il file non c'è
    }

    /**
     * Un file non vuoto che non dà nessuna voce: si ferma la conversione prima
     * di spostare i vecchi.
     */
    private static boolean rotto(File file, YamlConfiguration y, java.util.logging.Logger log) {
        // An empty file (length 0) is not broken; a non-empty file whose YAML has no top-level
        // keys is, and is logged with its size.
        if (file.length() <= 0 || !y.getKeys(false).isEmpty()) return false;
        log.severe(Lang.t(null, "main.log-convert-broken", "file", file.getName(), "bytes", file.length()));
        return true;
    }

    /**
     * True when the text parses as a UUID.
     */
    private static boolean uuidValido(String s) {
        try { java.util.UUID.fromString(s); return true; }
        catch (IllegalArgumentException e) { return false; }
    }

    /**
     * Builds "<name>.yml" in the folder with the name passed through Archivio.nomeFile.
     */
    private static File fileArchivio(File dir, String nome) {
        return new File(dir, Archivio.nomeFile(nome) + ".yml");
    }

    /**
     * Turns "&" color codes into section-sign codes.
     */
    static String colore(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    // I messaggi di /dio tacciono per chi è in pausa; erroreComunque parla
    // anche a loro.
    void msg(CommandSender sender, String msg) {
        // Paused players get nothing; the console is never paused.
        if (zitto(sender)) return;
        sender.sendMessage(colore(Lang.t(sender, "common.prefix") + msg));
    }

    /**
     * Translates the key for the sender and sends it like msg.
     */
    void msgT(CommandSender sender, String key, Object... kv) { msg(sender, Lang.t(sender, key, kv)); }

    /**
     * Silent for paused players; otherwise identical to erroreComunque.
     */
    void errore(CommandSender sender, String msg) {
        if (zitto(sender)) return;
        erroreComunque(sender, msg);
    }

    /**
     * Uses the error prefix and ignores pauses.
     */
    void erroreComunque(CommandSender sender, String msg) {
        sender.sendMessage(colore(Lang.t(sender, "common.prefix-error") + msg));
    }

    /**
     * Translates the key for the sender and sends it through errore, so paused players are
     * skipped.
     */
    void erroreT(CommandSender sender, String key, Object... kv) { errore(sender, Lang.t(sender, key, kv)); }

    /** Pausa col motivo predefinito "mms". */
    public void pausa(UUID uuid, boolean in) { pausa(uuid, "mms", in); }

    /**
     * Works on a copy of the reason set; when no reason is left the player's entry is removed.
     * Entering the "limbo" reason also closes mission, hunt and staff without penalties.
     */
    public void pausa(UUID uuid, String motivo, boolean in) {
        if (uuid == null) return;
        Set<String> motivi = unisciPause(inPausa.get(uuid), motivo, in);
        if (motivi.isEmpty()) inPausa.remove(uuid);
        else inPausa.put(uuid, motivi);
        // entrare nel limbo chiude le attività senza penali
        if (in && "limbo".equals(motivo)) chiudiSenzaPenali(uuid);
    }

    /** L'insieme col motivo aggiunto o tolto: in pausa finché resta anche un solo motivo. */
    static Set<String> unisciPause(Set<String> attuali, String motivo, boolean in) {
        // A null or empty reason counts as "mms": pausing with "" and resuming with "mms" cancel
        // each other.
        Set<String> motivi = attuali == null ? new HashSet<>() : new HashSet<>(attuali);
        String m = motivo == null || motivo.isEmpty() ? "mms" : motivo;
        if (in) motivi.add(m);
        else motivi.remove(m);
        return motivi;
    }

    /**
     * True while the player has at least one reason.
     */
    public boolean inPausa(UUID uuid) {
        return uuid != null && !inPausa.isEmpty() && inPausa.containsKey(uuid);
    }

    /**
     * True only for players; the console is never silenced.
     */
    private boolean zitto(CommandSender sender) {
        return sender instanceof Player p && inPausa(p.getUniqueId());
    }

    /**
     * Runs at MONITOR priority and forgets pauses, the last-speech time and any staff turn of the
     * player leaving.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onUscitaPausa(PlayerQuitEvent e) {
        // chi esce perde pause, ultima parola e turno di staff
        inPausa.remove(e.getPlayer().getUniqueId());
        ultimaParola.remove(e.getPlayer().getUniqueId());
        staffAlLavoro.remove(e.getPlayer().getUniqueId());
    }

    /**
     * Staff turns: player mapped to the lowercased name of the god they work for.
     */
    private final Map<UUID, String> staffAlLavoro = new HashMap<>();

    /** Staff al lavoro per il proprio culto: vale finché resta nel culto. */
    public boolean esentato(UUID uuid) {
        // A turn stays valid while the player's current cult has the same lowercased name;
        // otherwise the turn is removed here and false returned.
        if (staffAlLavoro == null || staffAlLavoro.isEmpty() || uuid == null) return false;
        String divinita = staffAlLavoro.get(uuid);
        if (divinita == null) return false;
        Modello.Divinita d = cultoDi(uuid);
        if (d != null && d.nome.toLowerCase(Locale.ROOT).equals(divinita)) return true;
        staffAlLavoro.remove(uuid); // non è più del culto: il turno finisce
        return false;
    }

    /**
     * Toggles the turn of the player named in the fourth argument, or of the sender; the target
     * must belong to this god. Turning it on closes their activities without penalties.
     */
    private void notimerstaff(CommandSender sender, Modello.Divinita d, String[] args) {
        // accende o spegne il turno di staff di un giocatore del culto
        // (quarto argomento, o chi scrive)
        Player p = args.length >= 4 ? Bukkit.getPlayerExact(args[3])
            : (sender instanceof Player pl ? pl : null);
        if (p == null) { erroreT(sender, args.length >= 4 ? "main.not-online" : "main.staff-who", "player", args.length >= 4 ? args[3] : ""); return; }
        UUID u = p.getUniqueId();
        if (cultoDi(u) != d) { erroreT(sender, "main.staff-not-member", "player", p.getName(), "god", d.nome); return; }
        if (staffAlLavoro.remove(u) != null) {
            msgT(sender, "main.staff-off", "player", p.getName(), "god", d.nome);
            if (p != sender) msgT(p, "main.staff-off-you", "god", d.nome);
            return;
        }
        staffAlLavoro.put(u, d.nome.toLowerCase(Locale.ROOT));
        chiudiSenzaPenali(u); // entrando, le attività si chiudono senza penali
        msgT(sender, "main.staff-on", "player", p.getName(), "god", d.nome);
        if (p != sender) msgT(p, "main.staff-on-you", "god", d.nome);
    }

    /**
     * Reflected methods cached together with the plugin instance they came from; a different
     * instance, as after a plugin reload, triggers a new lookup.
     */
    private Method mmsInMiniera; private Plugin mmsDiMiniera; // il metodo di MMS, cercato via riflessione
    private Method assedioCombattimento; private Plugin assedioDiCombattimento; // il metodo di Assedio, cercato via riflessione
    /**
     * Se il giocatore è in miniera per MMS; null se MMS non c'è o non risponde.
     * Il metodo si cerca una volta per istanza del plugin.
     */
    Boolean inMiniera(Player p) {
        // Returns null when MMS is absent, disabled, has no such method, or returns something
        // other than a Boolean.
        Plugin mms = getServer().getPluginManager().getPlugin("MMS");
        if (mms == null || !mms.isEnabled()) return null;
        try {
            if (mms != mmsDiMiniera) {
                mmsInMiniera = mms.getClass().getMethod("inMiniera", Player.class);
                mmsDiMiniera = mms;
            }
            return (Boolean) mmsInMiniera.invoke(mms, p);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null; // MMS senza inMiniera
        }
    }

    /** In combattimento per Assedio, più l'attesa configurata. */
    boolean inCombattimento(UUID uuid) {
        // Off when the check is disabled. With a fight end at 1,000 ms and a 60,000 ms wait, the
        // player counts as fighting until 61,000 ms.
        if (!combattimentoAcceso) return false;
        long fine = fineCombattimento(uuid);
        return fine > 0 && System.currentTimeMillis() < fine + combattimentoAttesaMillis;
    }

    /** La fine del combattimento secondo Assedio; 0 se Assedio non c'è o non risponde. */
    long fineCombattimento(UUID uuid) {
        // Any reflection or runtime failure, including a null result that cannot be unboxed, gives
        // 0.
        Plugin assedio = assedio();
        if (assedio == null) return 0;
        try {
            if (assedio != assedioDiCombattimento) {
                assedioCombattimento = assedio.getClass().getMethod("fineCombattimento", UUID.class);
                assedioDiCombattimento = assedio;
            }
            return (Long) assedioCombattimento.invoke(assedio, uuid);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0; // Assedio senza fineCombattimento
        }
    }

    /**
     * Last time the god addressed each player, used by stacco; cleared on quit.
     */
    private final Map<UUID, Long> ultimaParola = new HashMap<>();
    /**
     * One-time warning flags for Essentials and Assedio.
     */
    private boolean essentialsAvvisato, assedioAvvisato;

    // Uno stacco prima delle parole di Dio: righe vuote, il nome e un suono;
    // non si ripete se ha parlato da meno di 3 secondi.
    private void stacco(Modello.Divinita d, CommandSender sender) {
        // Only for players with the separator on. The time is updated on every call, so a player
        // addressed at 0 s, 2 s and 4 s gets a separator only the first time: each gap is under
        // 3,000 ms.
        if (!staccoAcceso || !(sender instanceof Player p)) return;
        long ora = System.currentTimeMillis();
        Long ultima = ultimaParola.put(p.getUniqueId(), ora);
        if (ultima != null && ora - ultima < 3000) return; // parlato da poco: niente stacco
        for (int i = 0; i < staccoVuote; i++) p.sendMessage("");
        p.sendMessage(colore("&8──────── &6" + d.nome + " &8────────") );
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.5F, 1.2F);
    }

    /** Parole dirette col nome della divinità e lo stesso stacco. */
    void diceParole(Modello.Divinita d, Player p, String parole) {
        // Sends free text without the phrase lookup, ignoring pauses.
        stacco(d, p);
        p.sendMessage(colore("&6[" + d.nome + "] &e" + parole));
    }

    /** Fa ricordare a Essentials il posto attuale per /back, via riflessione. */
    void ricordaPerBack(Player p) {
        // Calls Essentials' getUser and setLastLocation by reflection when Essentials is enabled;
        // a failure is logged once and then ignored.
        Plugin e = getServer().getPluginManager().getPlugin("Essentials");
        if (e != null && e.isEnabled()) {
            try {
                Object user = e.getClass().getMethod("getUser", Player.class).invoke(e, p);
                if (user != null) user.getClass().getMethod("setLastLocation").invoke(user);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                if (essentialsAvvisato) return;
                essentialsAvvisato = true;
                getLogger().warning(Lang.di("Essentials senza getUser/setLastLocation (il /back di Essentials non ricorda i posti di Dio): " + ex,
                "Essentials without getUser/setLastLocation (Essentials' /back does not remember Dio's places): " + ex));
            }
        }
    }

    // Le parole della divinità: frasi per chiave (Voce.frase) coi loro segnaposto.
    static Map<String, String> v(String... kv) {
        // Pairs consecutive strings as key and value; an odd trailing key is dropped, so v("a",
        // "1", "b") gives only a=1.
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** I segnaposto con "dio" = il nome della divinità, se non c'è già. */
    private Map<String, String> conDio(Modello.Divinita d, Map<String, String> segnaposto) {
        // Copies the placeholders and adds the god's name under "dio" unless the caller set it.
        Map<String, String> m = new HashMap<>(segnaposto);
        m.putIfAbsent("dio", d.nome);
        return m;
    }

    /** Frase per chiave col nome della divinità davanti. */
    private String parla(Modello.Divinita d, String chiave, Map<String, String> segnaposto) {
        // The prefix is colored; the phrase comes from voce.frase with the placeholders.
        return colore("&6[" + d.nome + "] &e") + voce.frase(chiave, conDio(d, segnaposto));
    }

    /** Dio parla, tranne a chi è in pausa. */
    void dice(Modello.Divinita d, CommandSender sender, String chiave, Map<String, String> segnaposto) {
        // Skipped for paused senders; otherwise separator then phrase.
        if (zitto(sender)) return;
        stacco(d, sender);
        sender.sendMessage(parla(d, chiave, segnaposto));
    }

    /** Come dice, anche a chi è in pausa. */
    void diceComunque(Modello.Divinita d, CommandSender sender, String chiave, Map<String, String> segnaposto) {
        // Same as dice without the pause check.
        stacco(d, sender);
        sender.sendMessage(parla(d, chiave, segnaposto));
    }

    /** L'attività in corso del giocatore: "caccia", "sfida", "missione" o vuota. */
    public String attivitaDi(UUID uuid) {
        // Hunt target wins over a mission; arena and champion missions are reported as "sfida".
        if (uuid == null) return "";
        if (caccia != null && caccia.bersaglio(uuid)) return "caccia";
        Missioni.Attiva a = missioni.mia(uuid);
        if (a == null) return "";
        return a.tipo == Regole.Missione.ARENA || a.tipo == Regole.Missione.CAMPIONE ? "sfida" : "missione";
    }

    /** Chiude senza penali missione, caccia e staff del giocatore. */
    public void chiudiSenzaPenali(UUID uuid) {
        // Releases the mission, cancels the hunt and ends staff duty for this player.
        if (uuid == null) return;
        missioni.dispensa(uuid);
        if (caccia != null) caccia.annullaPer(uuid);
        if (staff != null) staff.chiudiPer(uuid);
    }

    /** Fa dire a Dio un messaggio al giocatore, anche in pausa; false se non ha un culto. */
    public boolean voce(Player p, String messaggio) {
        // The message is used as a phrase key for voce, with the player's name as "giocatore".
        if (p == null || messaggio == null) return false;
        Modello.Divinita d = cultoDi(p.getUniqueId());
        if (d == null) return false;
        diceComunque(d, p, messaggio, v("giocatore", p.getName()));
        return true;
    }

    /**
     * Null when Assedio is missing or disabled.
     */
    private Plugin assedio() { // Assedio, se c'è ed è acceso
        Plugin p = getServer().getPluginManager().getPlugin("Assedio");
        return p == null || !p.isEnabled() ? null : p;
    }

    /**
     * Looks the method up on each call; any failure gives false and a one-time warning.
     */
    boolean assedioInLimbo(Player p) { // nel Limbo per Assedio
        Plugin assedio = assedio();
        if (assedio == null) return false;
        try { return Boolean.TRUE.equals(assedio.getClass().getMethod("inLimbo", UUID.class).invoke(assedio, p.getUniqueId())); }
        catch (ReflectiveOperationException | RuntimeException e) { assedioVecchio(e); return false; }
    }

    /**
     * Treated as implored when Assedio is absent or fails.
     */
    boolean assedioImplorato(Player p) { // senza Assedio vale come implorato
        Plugin assedio = assedio();
        if (assedio == null) return true;
        try { return Boolean.TRUE.equals(assedio.getClass().getMethod("implorato", UUID.class).invoke(assedio, p.getUniqueId())); }
        catch (ReflectiveOperationException | RuntimeException e) { assedioVecchio(e); return true; }
    }

    /**
     * A missing imploraPronto just lets the caller go on; other failures also go on after the
     * one-time warning.
     */
    boolean assedioImploraPronto(Player p) { // senza Assedio si va avanti
        Plugin assedio = assedio();
        if (assedio == null) return true;
        try { return Boolean.TRUE.equals(assedio.getClass().getMethod("imploraPronto", Player.class).invoke(assedio, p)); }
        catch (NoSuchMethodException e) { return true; } // Assedio senza imploraPronto: si va avanti
        catch (ReflectiveOperationException | RuntimeException e) { assedioVecchio(e); return true; }
    }

    /**
     * False when Assedio is absent or the call fails.
     */
    boolean assedioPenitenza(Player p, String giudice, int voti) {
        Plugin assedio = assedio();
        if (assedio == null) return false;
        try { return Boolean.TRUE.equals(assedio.getClass().getMethod("penitenza", Player.class, String.class, int.class).invoke(assedio, p, giudice, voti)); }
        catch (ReflectiveOperationException | RuntimeException e) { assedioVecchio(e); return false; }
    }

    /**
     * Logs the missing Limbo hooks only the first time.
     */
    private void assedioVecchio(Exception e) {
        if (assedioAvvisato) return;
        assedioAvvisato = true;
        getLogger().warning(Lang.di("Assedio senza i ganci del Limbo (/dio implora non funziona): " + e,
            "Assedio without the Limbo hooks (/dio implore does not work): " + e));
    }

    /**
     * The phrase is built once, then each online, unpaused member gets the separator and the line.
     */
    void diceAlCulto(Modello.Divinita d, String chiave, Map<String, String> segnaposto) {
        String riga = parla(d, chiave, segnaposto); // una volta sola per tutti
        for (Player p : Bukkit.getOnlinePlayers())
            if (d.membri.containsKey(p.getUniqueId()) && !inPausa(p.getUniqueId())) {
                stacco(d, p);
                p.sendMessage(riga);
            }
    }

    /**
     * Plain message with the common prefix to online, unpaused members, without a separator.
     */
    void alCulto(Modello.Divinita d, String cosa) {
        String riga = colore(Lang.t(null, "common.prefix") + cosa);
        for (Player p : Bukkit.getOnlinePlayers())
            if (d.membri.containsKey(p.getUniqueId()) && !inPausa(p.getUniqueId())) p.sendMessage(riga);
    }

    /**
     * Sent to every online player who is not paused.
     */
    void aTutti(String testo) {
        String riga = colore(Lang.t(null, "common.prefix") + testo);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!inPausa(player.getUniqueId())) player.sendMessage(riga);
        }
    }

    /**
     * Paused players see nothing. Good news is gold and yellow with the level-up sound at pitch
     * 1.3, bad news dark red and red with the heartbeat at 0.7; the title fades in over 250 ms,
     * stays 3,500 ms and fades out over 750 ms.
     */
    void titolo(Player player, boolean buono, String titolo, String sottotitolo) {
        if (inPausa(player.getUniqueId())) return;
        player.showTitle(Title.title(Component.text(titolo, buono ? NamedTextColor.GOLD : NamedTextColor.DARK_RED),
                Component.text(sottotitolo, buono ? NamedTextColor.YELLOW : NamedTextColor.RED),
                Title.Times.times(Duration.ofMillis(250L), Duration.ofMillis(3500L), Duration.ofMillis(750L))));
        player.playSound(player.getLocation(), buono ? Sound.ENTITY_PLAYER_LEVELUP : Sound.ENTITY_WARDEN_HEARTBEAT, 1.0F,
                buono ? 1.3F : 0.7F);
    }

    /**
     * Upper-case god name.
     */
    static String grande(Modello.Divinita d) {
        return d.nome.toUpperCase(Locale.ROOT);
    }

    /** Rende al giocatore ciò che era in custodia; ciò che non entra nell'inventario cade a terra. */
    boolean rendiCustodia(Player player) {
        // Returns false when there was nothing in custody; leftovers are dropped at the player's
        // feet and the player data and general file are saved.
        List<ItemStack> oggetti = custodia.remove(player.getUniqueId());
        custodiaDal.remove(player.getUniqueId());
        if (oggetti == null || oggetti.isEmpty()) return false;
        for (ItemStack oggetto : oggetti) {
            for (ItemStack avanzo : player.getInventory().addItem(oggetto).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), avanzo);
            }
        }
        consegnato(player);
        return true;
    }

    /**
     * Libera la custodia: subito al giocatore se è online e non fermo, altrimenti la
     * sposta fra gli oggetti da rendere.
     */
    private void liberaCustodia(UUID id) {
        // A free online player gets the items at once. Otherwise they become returns; when the
        // player had no returns yet, the custody start time is kept as the returns start, so
        // moving items does not restart their expiry.
        Player player = Bukkit.getPlayer(id);
        if (player != null && !fermo(player)) {
            if (rendiCustodia(player)) msgT(player, "main.custody-returned");
            return;
        }
        List<ItemStack> oggetti = custodia.remove(id);
        Long dal = custodiaDal.remove(id);
        if (oggetti != null && !oggetti.isEmpty()) {
            List<ItemStack> giaResi = resi.get(id);
            boolean avevaResi = giaResi != null && !giaResi.isEmpty();
            aggiungiResi(id, oggetti);
            if (dal != null && !avevaResi) resiDal.put(id, dal);
            segnaGenerale();
        }
    }

    /**
     * Catches everything that escapes the clock so the timer keeps running.
     */
    private void tick() {
        try {
            orologio();
        } catch (RuntimeException e) {
            avvisoGiro("giro", e);
        }
    }

    /**
     * Quando l'ultimo errore di ogni pezzo del giro è stato segnalato in console: per
     * pezzo, non in generale.
     */
    private final Map<String, Long> erroriGiro = new HashMap<>();

    /**
     * One to twelve lowercase ASCII letters, checked before a subcommand may become part of a
     * timing key.
     */
    private static final java.util.regex.Pattern PAROLA_CORTA;

    static {
        // Collects every entity type whose class implements Enemy, builds the Assedio limbo key
        // and the changed config values, and compiles the short-word pattern.
        for (EntityType tipo : EntityType.values()) {
            Class<?> classe = tipo.getEntityClass();
            if (classe != null && Enemy.class.isAssignableFrom(classe)) NEMICI.add(tipo);
        }
        LIMBO_ASSEDIO = NamespacedKey.fromString("assedio:limbo");
        // Each entry pairs a number with a config path and a value; Config.aggiorna receives the
        // list through Config.valori.
        VALORI_CAMBIATI = List.of(
                new Config.Valore(3, "missions.airborne-min", 40),
                new Config.Valore(3, "missions.airborne-max", 80),
                new Config.Valore(4, "missions.airborne-min", 60),
                new Config.Valore(4, "missions.airborne-max", 100),
                new Config.Valore(4, "missions.airborne-grace-seconds", 20),
                new Config.Valore(4, "missions.airborne-crumble-seconds", 6));
        PAROLA_CORTA = java.util.regex.Pattern.compile("[a-z]{1,12}");
    }

    /**
     * Esegue un pezzo del giro isolandone gli errori: un guasto in un pezzo non ferma
     * gli altri.
     */
    private void sicuro(String nome, Runnable compito) {
        // A RuntimeException from one part is reported and swallowed, so the parts after it still
        // run.
        try {
            compito.run();
        } catch (RuntimeException e) {
            avvisoGiro(nome, e);
        }
    }

    /** Segnala in console l'errore di un pezzo, al massimo una volta al minuto per pezzo. */
    private void avvisoGiro(String nome, RuntimeException e) {
        // At most one report per part per 60,000 ms: a part failing every second is logged at 0 s,
        // 60 s, 120 s, and so on.
        long adesso = System.currentTimeMillis();
        Long ultimo = erroriGiro.get(nome);
        if (ultimo != null && adesso - ultimo < 60_000L) return;
        erroriGiro.put(nome, adesso);
        getLogger().log(Level.WARNING, Lang.t(null, "main.log-tick-error") + " [" + nome + "]", e);
    }

    /**
     * Un battito dell'orologio: il lavoro per-dio va al budget (vedi accodaCulti), il
     * resto gira qui, un pezzo alla volta.
     */
    private void orologio() {
        // One clock pass: shift timers and deliver returns, prepare mood, queue per-god work, then
        // each subsystem's tick, each wrapped by sicuro. The one-element array carries fumoOra out
        // of its lambda; if the mood part fails it stays false.
        long adesso = System.currentTimeMillis();
        sicuro("fermo", () -> fermaSenzaNessuno(adesso));
        // The counter drives the 5-second and 60-second marks in segnaDovuti.
        int s = ++secondi;
        boolean[] faFumo = {false};
        sicuro("umore", () -> { umore.prepara(); faFumo[0] = umore.fumoOra(); });
        sicuro("culti", () -> accodaCulti(s, faFumo[0]));
        sicuro("chat", chat::aggiorna);
        sicuro("nozze", nozze::tick);
        sicuro("gerarchia", gerarchia::tick);
        sicuro("sacrifici", sacrifici::tick);
        sicuro("missioni", missioni::tick);
        sicuro("ostacoli", () -> { long t = cronoInizio(); ostacoli.tick(); cronoFine("tick:ostacoli", t); });
        sicuro("staff", () -> { long t = cronoInizio(); staff.tick(); cronoFine("tick:staff", t); });
        sicuro("favori", favori::tick);
        sicuro("caccia", caccia::tick);
        sicuro("sfide", sfide::tick);
        sicuro("fazioni", fazioni::tick);
        sicuro("guerre", guerre::tick);
        sicuro("attacchi", attacchi::tick);
        sicuro("crociate", crociate::tick);
        sicuro("pvp", pvp::tick);
        sicuro("tabella", tabella::tick);
    }

    /**
     * Accoda al budget il lavoro di ogni dio. L'identità dell'oggetto conta più della
     * chiave: se un dio viene sciolto e rifondato con lo stesso nome mentre il suo
     * lavoro aspetta in coda, quel lavoro si annulla invece di passare alla religione
     * nuova.
     */
    void accodaCulti(int s, boolean faFumo) {
        // Queues one job per god under "culto:<name>"; the job captures the god object, so
        // passoCulto can drop it when that object is no longer the one in dei.
        for (Modello.Divinita d : dei.values()) {
            segnaDovuti(s, d);
            budget.accoda(chiaveCoda(d), () -> passoCulto(d, faFumo));
        }
    }

    /**
     * Every fifth second one integrity check is owed, every sixtieth one minute step; at second 60
     * both are added.
     */
    void segnaDovuti(int s, Modello.Divinita d) {
        if (s % 5 == 0) Umore.arretra(integritaDovuta, chiaveDio(d), 1);
        if (s % 60 == 0) Umore.arretra(minutiDovuti, chiaveDio(d), 1);
    }

    /**
     * Queue key built from the lowercased god name.
     */
    static String chiaveCoda(Modello.Divinita d) {
        return "culto:" + chiaveDio(d);
    }

    /**
     * True only when dei still maps the key to this exact object.
     */
    static boolean ancoraVivo(Map<String, Modello.Divinita> dei, Modello.Divinita d) {
        return dei.get(chiaveDio(d)) == d;
    }

    /**
     * Lavoro di un secondo per una religione: gli inviti scaduti, l'attesa scaduta, il
     * promemoria del culto senza altare, l'umore e le missioni; poi, quando è il loro
     * turno, la verifica dell'altare e il passo di minuto.
     */
    void passoCulto(Modello.Divinita d, boolean faFumo) {
        // Does nothing for a god deleted or replaced while queued. Otherwise it drops expired
        // invites, handles an expired pending altar, sends the no-altar reminder, runs mood and
        // missions, then performs an owed integrity check and an owed minute step, each timed
        // separately.
        if (!ancoraVivo(dei, d)) return; /* Sciolta mentre aspettava in coda. */
        long adesso = System.currentTimeMillis();
        if (d.inviti.values().removeIf(scadenza -> scadenza < adesso)) segna(d);
        if (d.attesa != null && d.attesa.scadenza < adesso) {
            altari.scadenzaAttesa(d);
            segna(d);
        }
        // With a 30-minute reminder and loquacita 0.5 the gap becomes 60 minutes.
        if (d.stato == Modello.Stato.SENZA_ALTARE && loquacita > 0
                && adesso - d.ultimoPromemoria > promemoriaSenzaAltareMillis / loquacita) {
            d.ultimoPromemoria = adesso;
            diceAlCulto(d, "senza-altare", v());
        }
        long t = cronoInizio();
        umore.passo(d, faFumo);
        cronoFine("culto:umore", t);
        t = cronoInizio();
        missioni.passo(d);
        cronoFine("culto:missioni", t);
        t = cronoInizio();
        if (Umore.consuma(integritaDovuta, chiaveDio(d)) > 0) altari.controllaIntegrita(d);
        cronoFine("culto:altare", t);
        t = cronoInizio();
        // Unclaimed gods skip the minute step; otherwise wishes are completed and each online,
        // unpaused member may be provided for.
        if (Umore.consuma(minutiDovuti, chiaveDio(d)) > 0 && d.stato != Modello.Stato.MAI_RISCATTATO) {
            sacrifici.completaDesideri(d);
            for (Modello.Membro m : d.membri.values()) {
                Player online = org.bukkit.Bukkit.getPlayer(m.id);
                if (online != null && !inPausa(m.id)) favori.provvede(d, online, m);
            }
        }
        cronoFine("culto:minuto", t);
    }

    /**
     * Returns 0 when there is no recorder.
     */
    long cronoInizio() {
        return tempi == null ? 0L : tempi.inizio();
    }

    void cronoFine(String voce, long inizio) {
        if (tempi != null) tempi.fine(voce, inizio);
    }

    /**
     * Timing is recorded in finally, so a command that throws is still measured.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        long inizio = tempi.inizio();
        try {
            return comando(sender, cmd, label, args);
        } finally {
            tempi.fine(voceComando(cmd.getName(), args), inizio);
        }
    }

    /**
     * Clears the pending altar, reindexes protection and reports it gone.
     */
    private void attesaSparita(CommandSender sender, Modello.Divinita d) {
        d.attesa = null;
        protezione.indicizza(d);
        segna(d);
        erroreT(sender, "main.pending-gone");
    }

    /**
     * Voce dei tempi per un comando: il sottocomando entra nella voce solo se è una
     * parola corta e conosciuta.
     */
    static String voceComando(String nome, String[] args) {
        // Builds the timing key. "/dio info" gives "cmd:dio info"; an unknown, long or non-letter
        // subcommand gives "cmd:dio", which keeps free text such as player names out of the timing
        // table.
        String comando = nome.toLowerCase(Locale.ROOT);
        if (args.length == 0) return "cmd:" + comando;
        String sub = args[0].toLowerCase(Locale.ROOT);
        return PAROLA_CORTA.matcher(sub).matches() && Parole.voce(sub) != null ? "cmd:" + comando + " " + sub : "cmd:" + comando;
    }

    /**
     * Lock and faction aliases go to their own handlers; other names are turned into /dio
     * arguments by Regole.argomenti, and the first word is replaced by its canonical Italian form
     * before the admin check and the switch.
     */
    private boolean comando(CommandSender sender, Command cmd, String label, String[] args) {
        String nome = cmd.getName().toLowerCase(Locale.ROOT);
        // /cc ripulisce la chat con 100 righe vuote.
        if (nome.equals("cc")) {
            Player pl = giocatore(sender);
            if (pl != null) for (int i = 0; i < 100; i++) pl.sendMessage("");
            return true;
        }
        if (nome.equals("serratura") || nome.equals("sf") || nome.equals("si"))
            return serrature.comando(sender, Regole.argomentiSerratura(nome, args));
        if (nome.equals("fazione") || nome.equals("fzc") || nome.equals("fzi"))
            return fazioni.comando(sender, Regole.argomentiFazione(nome, args));
        String[] a = Regole.argomenti(cmd.getName(), args);
        if (a.length == 0) { aiuto(sender); return true; }
        // Le varianti arrivano alla forma canonica qui sotto.
        String sub = a[0] = Parole.it(a[0]);
        if (COMANDI_OP.contains(sub) && !op(sender)) {
            erroreT(sender, "main.unknown-command");
            return true;
        }
        switch (sub) {
            case "help" -> { if (sender instanceof Player pl) pl.openBook(Libro.help(this, pl)); else aiuto(sender); }
            case "info" -> { return cmdInfo(sender, a); }
            case "lista" -> { return cmdLista(sender); }
            case "top" -> { return cmdTop(sender, a); }
            case "confine" -> { return cmdConfine(sender, a); }
            case "sigla" -> { return cmdSigla(sender, a); }
            case "membri" -> { return cmdMembri(sender, a); }
            case "pigri" -> { return cmdPigri(sender, a); }
            case "umore" -> { return cmdUmore(sender, a); }
            case "chiedi" -> {
                Player pl = giocatore(sender);
                if (pl == null) return true;
                if (a.length < 2) erroreT(sender, "main.usage-ask");
                else gerarchia.chiedi(pl, a[1]);
                return true;
            }
            case "voto" -> {
                Player pl = giocatore(sender);
                if (pl != null) gerarchia.comando(pl, parolaIn(a, 1));
                return true;
            }
            case "missione", "sfida" -> { return cmdMissione(sender, a); }
            case "crociata" -> {
                // A translated "close" word is rewritten as "chiudi" before crociate sees it.
                if (a.length >= 2 && "chiudi".equals(Parole.voce(a[1]))) a[1] = "chiudi";
                crociate.comando(sender, a);
                return true;
            }
            case "tp" -> { Player pl = giocatore(sender); if (pl != null) crociate.tp(pl); return true; }
            case "cerca" -> { Player pl = giocatore(sender); if (pl != null) missioni.cerca(pl); return true; }
            case "sospeso" -> {
                Player pl = giocatore(sender);
                if (pl == null) return true;
                // Da solo apre il libro dei sospesi; con "altare" porta alla chiesa.
                if (a.length >= 2 && Parole.it(a[1]).equals("altare")) missioni.allaChiesa(pl);
                else sospesi.libro(pl, missioni.mia(pl.getUniqueId()));
                return true;
            }
            case "grazia" -> {
                Player pl = giocatore(sender);
                if (pl != null) favori.grazia(pl, a.length >= 2 ? Parole.it(a[1]) : "");
                return true;
            }
            case "implora" -> {
                Player pl = giocatore(sender);
                if (pl != null) favori.implora(pl);
                return true;
            }
            case "benedici", "maledici" -> {
                Player pl = giocatore(sender);
                if (pl == null) return true;
                if (a.length < 2) erroreT(sender, "main.usage-player", "command", Parole.mostra(sender, sub));
                else favori.intercede(pl, a[1], sub.equals("benedici"));
                return true;
            }
            case "sacrificio" -> {
                Player pl = giocatore(sender);
                if (pl == null) return true;
                if (a.length >= 2 && "libro".equals(Parole.voce(a[1]))) sacrifici.rileggi(pl);
                else sacrifici.riapri(pl);
                return true;
            }
            case "rinuncia" -> {
                // Con un argomento l'OP rinuncia a nome di un altro giocatore.
                if (a.length >= 2 && op(sender)) { missioni.rinunciaOp(sender, a[1]); return true; }
                Player pl = giocatore(sender);
                if (pl != null) missioni.rinuncia(pl);
                return true;
            }
            case "pronto" -> {
                Player pl = giocatore(sender);
                if (pl != null) missioni.pronto(pl);
                return true;
            }
            case "tabella" -> {
                Player pl = giocatore(sender);
                if (pl != null) tabella.alterna(pl);
                return true;
            }
            case "cadenza" -> { return cmdCadenza(sender, a); }
            case "ostile" -> { return cmdOstile(sender, a); }
            case "desideri" -> { return cmdDesideri(sender, a); }
            case "c" -> { return cmdC(sender, a); }
            case "bibbia" -> { return cmdBibbia(sender, a); }
            case "sposa", "si", "sì", "no", "amore", "divorzia" -> { return cmdNozze(sender, sub, a); }
            case "esci" -> { return cmdEsci(sender); }
            case "invita" -> { return cmdInvita(sender, a); }
            case "approva" -> { return cmdPromuovi(sender, a, true); }
            case "promuovi" -> { return cmdPromuovi(sender, a, false); }
            case "degrada" -> { return cmdDegrada(sender, a); }
            case "scomunica" -> { return cmdScomunica(sender, a); }
            case "perdona" -> { return cmdPerdona(sender, a); }
            case "autorizza" -> { return cmdAutorizza(sender, a, true); }
            case "revoca" -> { return cmdAutorizza(sender, a, false); }
            case "migra" -> { return cmdMigra(sender, a); }
            case "crea" -> { return cmdCrea(sender, a); }
            case "elimina" -> { return cmdElimina(sender, a); }
            case "raggio" -> { return cmdRaggio(sender, a); }
            case "ricarica" -> { return cmdRicarica(sender); }
            case "tempi" -> { return cmdTempi(sender, a); }
            case "parlaop" -> { staff.parla(sender, a); return true; }
            case "azioneop" -> { staff.azione(sender, a); return true; }
            case "fedeop" -> { staff.fede(sender, a); return true; }
            case "ownerop" -> { staff.fondatore(sender, a); return true; }
            case "miracolo" -> { Player pl = giocatore(sender); if (pl != null) miracoli.comando(pl); return true; }
            default -> erroreT(sender, "main.unknown-command");
        }
        return true;
    }

    private void aiuto(CommandSender sender) {
        for (String riga : Lang.righe(sender, "main.help")) msg(sender, riga);
        if (op(sender)) msgT(sender, "main.help-op");
    }

    /**
     * Rimette in forma canonica la parola in posizione i, se è conosciuta, su una copia
     * degli argomenti; altrimenti li lascia come sono.
     */
    static String[] parolaIn(String[] args, int i) {
        // Works on a copy only when the word is known, so the caller's array stays unchanged.
        if (args.length <= i) return args;
        String voce = Parole.voce(args[i]);
        if (voce == null) return args;
        String[] copia = args.clone();
        copia[i] = voce;
        return copia;
    }

    /**
     * /dio info: con un nome mostra quel dio, senza argomenti mostra il proprio culto
     * e la prossima preghiera.
     */
    private boolean cmdInfo(CommandSender sender, String[] a) {
        // With a name shows that god; without one shows the player's own cult and time to the next
        // prayer. Minutes are rounded up: 61,000 ms left becomes (61,000 + 59,999) / 60,000 = 2.
        if (a.length >= 2) {
            Modello.Divinita d = dio(a[1]);
            if (d == null) {
                erroreT(sender, "main.no-god-named", "name", a[1]);
                return true;
            }
            infoDio(sender, d);
            return true;
        }
        if (sender instanceof Player pl) {
            Modello.Divinita d = cultoDi(pl.getUniqueId());
            if (d == null) {
                msgT(sender, "main.no-cult-pray");
                return true;
            }
            Modello.Membro m = d.membro(pl.getUniqueId());
            long mancano = m.ultimaPreghiera + preghieraCooldownMillis - System.currentTimeMillis();
            msgT(sender, "main.info-self", "god", d.nome, "rank", m.grado.testo(sender), "founder",
                    d.eFondatore(m.id) ? Lang.t(sender, "main.info-founder") : "", "faith", m.fede,
                    "prayers", m.preghiere, "authorized",
                    m.autorizzato ? Lang.t(sender, "main.info-authorized") : "");
            // Minuti alla prossima preghiera, arrotondati per eccesso.
            msg(sender, mancano > 0L
                    ? Lang.t(sender, "main.info-next-prayer", "minutes", (mancano + 59_999L) / 60_000L)
                    : Lang.t(sender, "main.info-can-pray"));
            infoDio(sender, d);
            return true;
        }
        erroreT(sender, "main.console-info");
        return true;
    }

    /**
     * Builds the status text: never claimed, active, or abandoned versus without altar for every
     * other state. Admins also see raw mood, touchiness and points; then wishes, the running
     * mission, any crusade, commandments (admins only) and altar details follow when present.
     */
    private void infoDio(CommandSender sender, Modello.Divinita d) {
        String stato = switch (d.stato) {
            case MAI_RISCATTATO -> Lang.t(sender, "main.state-never");
            case ATTIVO -> Lang.t(sender, "main.state-active");
            default -> Lang.t(sender, d.abbandonato
                    ? "main.state-abandoned" : "main.state-no-altar");
        };
        Modello.Umore u = Modello.Umore.da(d.umore);
        // Flags a radius currently narrower than the configured one.
        boolean ristretto = d.raggioEffettivo() < d.raggio;
        msgT(sender, "main.info-god", "god", d.nome, "tag", d.sigla, "state", stato,
                "mood", u.colore + u.testo(sender),
                "op-mood", op(sender)
                        ? Lang.t(sender, "main.info-op-mood", "value", d.umore, "touchiness", d.permalosita) : "",
                "level", gerarchia.livello(d), "op-points",
                op(sender) ? Lang.t(sender, "main.info-op-points", "points", d.punti) : "",
                "power", Regole.potere(d.membri.values(), System.currentTimeMillis(), potereOre),
                "radius", d.raggioEffettivo(),
                "narrow", ristretto ? Lang.t(sender, "main.info-narrow", "full", d.raggio) : "",
                "founder", nomeDi(d, d.fondatore), "members", d.membri.size(),
                "domain", d.dominio.isEmpty()
                        ? "" : Lang.t(sender, "main.info-domain", "domain", d.dominio));
        if (!d.desideri.isEmpty()) {
            List<String> righe = new ArrayList<>();
            for (Modello.Desiderio ds : d.desideri) righe.add(Sacrifici.descriviDesiderio(ds));
            msgT(sender, "main.info-wishes", "wishes", String.join("&f, &e", righe));
        }
        Missioni.Attiva m = missioni.di(d);
        if (m != null && !m.finita)
            msgT(sender, "main.info-mission", "mission", missioni.descrizione(m),
                    "time", Regole.durata(m.scadenza - System.currentTimeMillis()));
        Crociate.Crociata c = crociate.di(d);
        if (c != null)
            msgT(sender, "main.info-crusade", "attacker", c.attaccante, "defender", c.difensore,
                    "kills-attack", c.uccisioniAttacco, "kills-defense", c.uccisioniDifesa,
                    "time", Regole.durata(c.fine - System.currentTimeMillis()));
        if (op(sender) && !d.comandamenti.isEmpty()) {
            StringBuilder elenco = new StringBuilder();
            for (String k : d.comandamenti.keySet()) {
                if (elenco.length() > 0) elenco.append(", ");
                elenco.append(Umore.descrivi(d, k))
                        .append(k.equals("mob-sacro-ostile") && !mobOstileSacro
                                ? Lang.t(sender, "main.info-off") : "");
            }
            msgT(sender, "main.info-commandments", "list", elenco);
        }
        if (d.altare != null) {
            msgT(sender, "main.info-altar", "x", d.altare.cx, "y", d.altare.cy, "z", d.altare.cz,
                    "world", d.altare.mondo,
                    "border", Lang.t(sender, d.altare.confine.visibile
                            ? "main.border-visible" : "main.border-hidden"),
                    "depth", Regole.descriviProfondita(d.altare.confine.profondita));
        }
        if (d.attesa != null)
            msgT(sender, "main.info-pending",
                    "x", d.attesa.cx, "y", d.attesa.cy, "z", d.attesa.cz,
                    "player", nomeDi(d, d.attesa.posatore));
    }

    /**
     * Players get the list as a book; the console gets infoDio for each god.
     */
    private boolean cmdLista(CommandSender sender) {
        if (sender instanceof Player p) {
            p.openBook(Libro.lista(this));
            return true;
        }
        if (dei.isEmpty()) {
            msgT(sender, "main.no-gods");
            return true;
        }
        for (Modello.Divinita d : dei.values()) infoDio(sender, d);
        return true;
    }

    /**
     * Picks a named god or the player's cult; players get a book, the console numbered lines from
     * Regole.classifica with "*" after the founder.
     */
    private boolean cmdTop(CommandSender sender, String[] args) {
        Modello.Divinita d;
        if (args.length >= 2) {
            d = dio(args[1]);
            if (d == null) {
                erroreT(sender, "main.no-god-named", "name", args[1]);
                return true;
            }
        } else {
            Player p = giocatore(sender);
            if (p == null) return true;
            d = cultoDi(p.getUniqueId());
            if (d == null) {
                erroreT(sender, "main.no-cult-top");
                return true;
            }
        }
        if (sender instanceof Player p) {
            p.openBook(Libro.top(this, p, d));
            return true;
        }
        int n = 0;
        for (Modello.Membro m : Regole.classifica(d.membri.values())) {
            msgT(sender, "main.top-line", "n", ++n, "player",
                    m.nome + (d.eFondatore(m.id) ? "*" : ""), "rank", m.grado.testo(sender),
                    "prayers", m.preghiere, "faith", m.fede);
        }
        if (n == 0) msgT(sender, "main.no-members", "god", d.nome);
        return true;
    }

    /**
     * Admins may name another god and skip the founder or pope check and the cooldown. The god
     * needs an active altar. With a 3-minute cooldown and 100 s elapsed, 80,000 ms remain and the
     * message says (80,000 + 59,999) / 60,000 = 2 minutes.
     */
    private boolean cmdConfine(CommandSender sender, String[] args) {
        if (args.length < 2) {
            erroreT(sender, "main.usage-border");
            return true;
        }
        Modello.Divinita d;
        if (op(sender) && args.length >= 3) d = dio(args[2]);
        else if (sender instanceof Player p) {
            d = cultoDi(p.getUniqueId());
        } else {
            erroreT(sender, "main.console-border");
            return true;
        }
        if (d == null) {
            erroreT(sender, "main.no-cult-found");
            return true;
        }
        if (d.altare == null || d.stato != Modello.Stato.ATTIVO) {
            erroreT(sender, "main.no-active-altar", "god", d.nome);
            return true;
        }
        if (!op(sender)) {
            Player p = (Player) sender;
            Modello.Membro capo = d.membro(p.getUniqueId());
            boolean papa = capo != null && capo.grado == Modello.Grado.PAPA;
            if (!d.eFondatore(p.getUniqueId()) && !papa) {
                erroreT(sender, "main.border-only-founder");
                return true;
            }
        }
        var conf = d.altare.confine;
        long ora = System.currentTimeMillis();
        if (!op(sender) && ora - conf.ultimoComando < confineCooldownMillis) {
            // remaining cooldown, rounded up to whole minutes
            long restanti = (confineCooldownMillis - (ora - conf.ultimoComando) + 59_999) / 60_000;
            erroreT(sender, "main.border-cooldown", "every", confineCooldownMillis / 60_000,
                    "minutes", restanti);
            return true;
        }
        switch (Parole.it(args[1])) {
            case "nascondi" -> conf.visibile = false;
            case "mostra" -> conf.visibile = true;
            case "sprofonda" -> {
                // Sinking is refused once the depth reaches Regole.CONFINE_PROFONDITA_MAX, and
                // raising is refused at depth 0.
                if (conf.profondita >= Regole.CONFINE_PROFONDITA_MAX) {
                    erroreT(sender, "main.border-max-depth", "steps", conf.profondita);
                    return true;
                }
                conf.profondita++;
            }
            case "alza" -> {
                if (conf.profondita == 0) {
                    erroreT(sender, "main.border-above");
                    return true;
                }
                conf.profondita--;
            }
            default -> {
                erroreT(sender, "main.usage-border");
                return true;
            }
        }
        // The cooldown starts only for non-admins, and the border is redrawn after every accepted
        // change.
        if (!op(sender)) conf.ultimoComando = ora;
        protezione.ridisegna(d);
        msgT(sender, "main.border-state", "god", d.nome,
                "border", Lang.t(sender, conf.visibile ? "main.border-visible" : "main.border-hidden"),
                "depth", Regole.descriviProfondita(conf.profondita));
        return true;
    }

    /**
     * Without a new tag shows the current one. A change needs founder or pope rights unless admin,
     * must pass Regole.siglaValida, is stored upper-case and must not equal the tag of any god in
     * dei.
     */
    private boolean cmdSigla(CommandSender sender, String[] args) {
        Modello.Divinita d;
        if (op(sender) && args.length >= 3) d = dio(args[2]);
        else if (sender instanceof Player p) d = cultoDi(p.getUniqueId());
        else {
            erroreT(sender, "main.console-tag");
            return true;
        }
        if (d == null) {
            erroreT(sender, "main.no-cult-tag");
            return true;
        }
        if (args.length < 2) {
            msgT(sender, "main.tag-show", "god", d.nome, "tag", d.sigla);
            return true;
        }
        if (!op(sender)) {
            Player p = (Player) sender;
            Modello.Membro capo = d.membro(p.getUniqueId());
            boolean papa = capo != null && capo.grado == Modello.Grado.PAPA;
            if (!d.eFondatore(p.getUniqueId()) && !papa) {
                erroreT(sender, "main.tag-only-founder");
                return true;
            }
        }
        if (!Regole.siglaValida(args[1], siglaMassima)) {
            erroreT(sender, "main.tag-length", "max", siglaMassima);
            return true;
        }
        String s = args[1].toUpperCase(java.util.Locale.ROOT);
        for (Modello.Divinita altro : dei.values())
            if (s.equals(altro.sigla)) {
                erroreT(sender, "main.tag-taken", "tag", s, "god", altro.nome);
                return true;
            }
        d.sigla = s;
        segna(d);
        aTutti(Lang.t(null, "main.tag-changed", "god", d.nome, "tag", s));
        return true;
    }

    /**
     * Requires founder, pope or admin and a pending altar. It waits for the pending altar's chunk
     * to load, then checks that the same pending altar is still set and the god still alive before
     * looking for the chest and migrating.
     */
    private boolean cmdMigra(CommandSender sender, String[] args) {
        Modello.Divinita d;
        if (op(sender) && args.length >= 2) d = dio(args[1]);
        else if (sender instanceof Player p) d = cultoDi(p.getUniqueId());
        else {
            erroreT(sender, "main.console-migrate");
            return true;
        }
        if (d == null) {
            erroreT(sender, "main.no-cult-found");
            return true;
        }
        if (!op(sender)) {
            Player p = (Player) sender;
            Modello.Membro capo = d.membro(p.getUniqueId());
            boolean papa = capo != null && capo.grado == Modello.Grado.PAPA;
            if (!d.eFondatore(p.getUniqueId()) && !papa) {
                erroreT(sender, "main.migrate-only-founder");
                return true;
            }
        }
        if (d.attesa == null) {
            erroreT(sender, "main.no-pending", "god", d.nome);
            return true;
        }
        Modello.Altare attesa = d.attesa;
        World mondo = Bukkit.getWorld(attesa.mondo);
        if (mondo == null) {
            attesaSparita(sender, d);
            return true;
        }
        // Chunk coordinates come from block coordinates shifted right by 4: x = -17 gives chunk
        // -2.
        var chunk = Set.of(Pronti.chiave(attesa.sx >> 4, attesa.sz >> 4));
        // wait for the pending altar's chunk to be loaded before checking it
        pronti.quando(mondo, chunk, false, () -> {
            if (d.attesa != attesa || !ancoraVivo(dei, d)) return;
            Block b = mondo.getBlockAt(attesa.sx, attesa.sy, attesa.sz);
            if (Altari.cassaSotto(b) == null) {
                attesaSparita(sender, d);
                return;
            }
            altari.migra(d);
        });
        return true;
    }

    /**
     * Returns the player, or sends the in-game-only error and returns null.
     */
    Player giocatore(CommandSender sender) {
        if (sender instanceof Player p) return p;
        erroreT(sender, "main.only-in-game");
        return null;
    }

    /**
     * Lists members by rank from the highest enum value down, green if online and grey if not, "*"
     * after the founder and faith in brackets; ranks without members are skipped.
     */
    private boolean cmdMembri(CommandSender sender, String[] args) {
        Modello.Divinita d;
        if (args.length >= 2) {
            d = dio(args[1]);
            if (d == null) {
                erroreT(sender, "main.no-god-named", "name", args[1]);
                return true;
            }
        } else {
            Player p = giocatore(sender);
            if (p == null) return true;
            d = cultoDi(p.getUniqueId());
            if (d == null) {
                erroreT(sender, "main.no-cult");
                return true;
            }
        }
        msgT(sender, "main.members-head", "god", d.nome, "n", d.membri.size());
        Modello.Grado[] gradi = Modello.Grado.values();
        for (int i = gradi.length - 1; i >= 0; i--) {
            StringBuilder riga = new StringBuilder();
            for (Modello.Membro m : d.membri.values()) {
                if (m.grado != gradi[i]) continue;
                if (riga.length() > 0) riga.append("&f, ");
                boolean online = Bukkit.getPlayer(m.id) != null;
                riga.append(online ? "&a" : "&7").append(m.nome)
                        .append(d.eFondatore(m.id) ? "*" : "")
                        .append(" (").append(m.fede).append(")");
            }
            if (riga.length() > 0)
                msgT(sender, "main.members-rank", "rank", gradi[i].testo(sender), "list", riga);
        }
        msgT(sender, "main.members-legend");
        return true;
    }

    /**
     * Admins may name a god; others need founder or at least cardinal rank. Days without praying
     * are tickSenzaPregare divided by Regole.GIORNO: 0 reads as recent, 1 as one day.
     */
    private boolean cmdPigri(CommandSender sender, String[] args) {
        Modello.Divinita d;
        if (op(sender) && args.length >= 2) {
            d = dio(args[1]);
        } else {
            Player p = giocatore(sender);
            if (p == null) return true;
            d = cultoDi(p.getUniqueId());
        }
        if (d == null) {
            erroreT(sender, "main.no-cult-found");
            return true;
        }
        if (!op(sender)) {
            Modello.Membro chi = d.membro(((Player) sender).getUniqueId());
            if (!d.eFondatore(chi.id)
                    && !Regole.almeno(chi.grado, Modello.Grado.CARDINALE)) {
                erroreT(sender, "main.lazy-only");
                return true;
            }
        }
        List<Modello.Membro> pigri = Regole.pigri(d.membri.values(), 5);
        if (pigri.isEmpty()) {
            msgT(sender, "main.lazy-none", "god", d.nome);
            return true;
        }
        msgT(sender, "main.lazy-head", "god", d.nome);
        int n = 0;
        for (Modello.Membro m : pigri) {
            long giorni = m.tickSenzaPregare / Regole.GIORNO;
            String quando = giorni == 0 ? Lang.t(sender, "main.lazy-recent")
                    : giorni == 1 ? Lang.t(sender, "main.lazy-one-day")
                    : Lang.t(sender, "main.lazy-days", "days", giorni);
            msgT(sender, "main.lazy-line", "n", ++n, "color",
                    Bukkit.getPlayer(m.id) != null ? "&a" : "&7", "player", m.nome,
                    "rank", m.grado.testo(sender), "how", quando, "prayers", m.preghiere);
        }
        return true;
    }

    /**
     * Non-admins, or admins with no god named, get their mission status. For /dio missione the
     * third argument may be a type, a player, or one of notimerstaff, resettimer and chiudi; a
     * type may be followed by a player and a player by a type.
     */
    private boolean cmdMissione(CommandSender sender, String[] args) {
        boolean sfida = args[0].equalsIgnoreCase("sfida");
        if (!op(sender) || args.length < 2) {
            Player p = giocatore(sender);
            if (p == null) return true;
            missioni.stato(p);
            return true;
        }
        Modello.Divinita d = dio(args[1]);
        if (d == null) {
            erroreT(sender, "main.no-god-named", "name", args[1]);
            return true;
        }
        if (!sfida && args.length >= 3 && "notimerstaff".equalsIgnoreCase(args[2])) {
            notimerstaff(sender, d, args);
            return true;
        }
        if (!sfida && args.length >= 3 && "resettimer".equals(Parole.it(args[2]))) {
            d.ultimaMissione = System.currentTimeMillis();
            segna(d);
            msgT(sender, "main.mission-timer-reset", "god", d.nome,
                    "time", Regole.durata(missioni.intervallo(d)));
            return true;
        }
        boolean chiudi = !sfida && args.length >= 3 && "chiudi".equals(Parole.voce(args[2]));
        Regole.Missione tipo = null;
        Player bersaglio = null;
        if (args.length >= 3 && !chiudi) {
            try {
                tipo = Regole.Missione.valueOf(Parole.it(args[2]).toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // not a mission type: the argument may be a player name instead
                bersaglio = sfida ? null : Bukkit.getPlayerExact(args[2]);
                if (bersaglio == null) {
                    erroreTipi(sender);
                    return true;
                }
                if (args.length >= 4) {
                    try {
                        tipo = Regole.Missione.valueOf(
                                Parole.it(args[3]).toUpperCase(java.util.Locale.ROOT));
                    } catch (IllegalArgumentException e1) {
                        erroreTipi(sender);
                        return true;
                    }
                }
            }
            if (bersaglio == null && !sfida && args.length >= 4) {
                bersaglio = Bukkit.getPlayerExact(args[3]);
                if (bersaglio == null) {
                    erroreT(sender, "staff.no-player", "player", args[3]);
                    return true;
                }
            }
        } else if (sfida) {
            // An admin challenge without a type picks one at random among challenge types, each
            // weighted at least 1.
            Map<Regole.Missione, Integer> copia = new EnumMap<>(Regole.Missione.class);
            for (var voce : missioniPesi.entrySet())
                if (Regole.sfida(voce.getKey()))
                    copia.put(voce.getKey(), Math.max(1, voce.getValue()));
            tipo = Regole.tipoMissione(copia, Math.random());
        }
        if (bersaglio != null) {
            missioneSua(sender, d, tipo, bersaglio);
            return true;
        }
        // Without a target player the mission is started or closed for the whole cult, and the
        // result picks the message.
        Missioni.Esito esito = missioni.comandoOp(d, chiudi, tipo);
        Missioni.Attiva inCorso = missioni.di(d);
        if (esito == Missioni.Esito.GIA && inCorso != null) {
            erroreT(sender, "main.mission-already", "god", d.nome,
                    "type", Parole.mostra(sender, inCorso.tipo.name().toLowerCase(java.util.Locale.ROOT)),
                    "time", Regole.durata(inCorso.scadenza - System.currentTimeMillis()),
                    "close", Parole.mostra(sender, "chiudi"));
            return true;
        }
        String k = switch (esito) {
            case FATTO -> chiudi ? "main.mission-closed" : "main.mission-started";
            case NESSUNO -> "main.mission-nobody";
            case IN_ATTESA -> "main.mission-waiting";
            default -> chiudi ? "main.mission-none" : "main.mission-not-started";
        };
        msg(sender, Lang.t(sender, k, "god", d.nome));
        return true;
    }

    /**
     * Lists every mission type by its shown name.
     */
    private void erroreTipi(CommandSender sender) {
        List<String> nomi = new ArrayList<>();
        for (Regole.Missione m : Regole.Missione.values())
            nomi.add(Parole.mostra(sender, m.name().toLowerCase(java.util.Locale.ROOT)));
        erroreT(sender, "main.mission-types", "types", String.join(", ", nomi));
    }

    // Avvia una missione in solitaria per un membro dello staff, riportando l'esito a chi l'ha chiesta.
    private void missioneSua(
            CommandSender sender, Modello.Divinita divinita, Regole.Missione tipo, Player staffer) {
        // Reports the solo start result; a wrong type lists the solo-capable types (one
        // participant minimum, not hunt, not a scene).
        switch (missioni.comandoOpSolo(divinita, tipo, staffer)) {
            case FATTO -> msgT(sender, "main.mission-solo-started",
                    "player", staffer.getName(), "god", divinita.nome);
            case OCCUPATO -> erroreT(sender, "main.mission-solo-busy", "player", staffer.getName());
            case GIA -> erroreT(sender, "main.mission-solo-same", "god", divinita.nome);
            case IN_ATTESA -> msgT(sender, "main.mission-waiting", "god", divinita.nome);
            case NON_MEMBRO -> erroreT(sender, "main.staff-not-member",
                    "player", staffer.getName(), "god", divinita.nome);
            case TIPO -> {
                // Il rifiuto elenca le missioni che questo comando saprebbe avviare.
                List<String> ammessi = new ArrayList<>();
                for (Regole.Missione t : Regole.Missione.values()) {
                    if (Regole.minimoPartecipanti(t) == 1 && t != Regole.Missione.CACCIA && !Regole.scena(t)) {
                        ammessi.add(Parole.mostra(sender, t.name().toLowerCase(Locale.ROOT)));
                    }
                }
                erroreT(sender, "main.mission-solo-type", "types", String.join(", ", ammessi));
            }
            default -> erroreT(sender, "main.mission-not-started", "god", divinita.nome);
        }
    }

    // ----- Desideri -----

    private boolean cmdDesideri(CommandSender sender, String[] args) {
        // Without a name, players see their own cult's wishes; the console must name one.
        Modello.Divinita divinita = null;
        if (args.length >= 2) divinita = dio(args[1]);
        else if (sender instanceof Player p) divinita = cultoDi(p.getUniqueId());
        else { erroreT(sender, "main.console-wishes"); return true; }
        if (divinita == null) { erroreT(sender, "main.no-cult-found"); return true; }
        if (divinita.desideri.isEmpty()) {
            msgT(sender, "main.wishes-none", "god", divinita.nome);
            return true;
        }
        List<String> voci = new ArrayList<>();
        for (Modello.Desiderio desiderio : divinita.desideri) voci.add(Sacrifici.descriviDesiderio(desiderio));
        msgT(sender, "main.wishes", "god", divinita.nome, "wishes", String.join("&f, &e", voci));
        return true;
    }

    // ----- /dio cadenza: la cadenza delle missioni del culto -----

    private boolean cmdCadenza(CommandSender sender, String[] args) {
        // Shows the interval when given no value. Setting needs founder, pope or admin and a value
        // from Regole.CADENZE; text that is not a number becomes -1 and is refused. An admin
        // outside the cult gets a separate confirmation.
        Modello.Divinita divinita;
        if (op(sender) && args.length >= 3) {
            divinita = dio(args[2]);
        } else if (sender instanceof Player p) {
            divinita = cultoDi(p.getUniqueId());
        } else {
            erroreT(sender, "main.console-cadence");
            return true;
        }
        if (divinita == null) { erroreT(sender, "main.no-cult-found"); return true; }
        // With the mission interval set to 0 missions are off and the cadence is not shown or
        // changed.
        if (missioniIntervallo <= 0) { msgT(sender, "main.missions-off"); return true; }
        if (args.length < 2) {
            msgT(sender, "main.cadence-show", "god", divinita.nome,
                    "minutes", missioni.intervallo(divinita) / 60_000,
                    "server", divinita.cadenza == 0 ? Lang.t(sender, "main.cadence-server") : "");
            return true;
        }
        if (!op(sender)) {
            Player p = (Player) sender;
            Modello.Membro me = divinita.membro(p.getUniqueId());
            if (!divinita.eFondatore(p.getUniqueId()) && (me == null || me.grado != Modello.Grado.PAPA)) {
                erroreT(sender, "main.cadence-only");
                return true;
            }
        }
        int minuti;
        try { minuti = Integer.parseInt(args[1]); } catch (NumberFormatException e) { minuti = -1; }
        if (!Regole.CADENZE.contains(minuti)) { erroreT(sender, "main.cadence-choose"); return true; }
        divinita.cadenza = minuti;
        segna(divinita);
        alCulto(divinita, Lang.t(null, "main.cadence-set",
                "player", sender.getName(), "god", divinita.nome, "minutes", minuti));
        if (!(sender instanceof Player p) || !divinita.membri.containsKey(p.getUniqueId()))
            msgT(sender, "main.cadence-set-op", "god", divinita.nome, "minutes", minuti);
        return true;
    }

    // ----- /dio ostile: l'interruttore degli ostili sacri su tutto il server -----

    private boolean cmdOstile(CommandSender sender, String[] args) {
        // Any argument other than on or off only shows the state. Setting it rewrites the single
        // key in config.yml through Regole.scriviChiave, then updates the field and the loaded
        // config without a reload, and tells every claimed cult that has the sacred-mob
        // commandment.
        if (args.length < 2 || (!args[1].equalsIgnoreCase("on") && !args[1].equalsIgnoreCase("off"))) {
            msgT(sender, "main.hostile-show",
                    "state", Lang.t(sender, mobOstileSacro ? "main.hostile-on" : "main.hostile-off"));
            return true;
        }
        boolean acceso = args[1].equalsIgnoreCase("on");
        File cfg = new File(getDataFolder(), "config.yml");
        try {
            List<String> righe = cfg.exists()
                    ? Files.readAllLines(cfg.toPath(), StandardCharsets.UTF_8)
                    : new ArrayList<>();
            Files.write(cfg.toPath(),
                    Regole.scriviChiave(righe, "commandments", "hostile-sacred-mob", String.valueOf(acceso)),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            erroreT(sender, "main.config-write-error", "error", e.getMessage());
            return true;
        }
        mobOstileSacro = acceso;
        getConfig().set("commandments.hostile-sacred-mob", acceso);
        msgT(sender, "main.hostile-set",
                "state", Lang.t(sender, acceso ? "main.hostile-on" : "main.hostile-off"));
        // Avvisa i culti che hanno il comandamento del mob sacro.
        for (Modello.Divinita d : dei.values()) {
            String p = d.comandamenti.get("mob-sacro-ostile");
            if (p != null && d.stato != Modello.Stato.MAI_RISCATTATO)
                alCulto(d, Lang.t(null, acceso ? "main.hostile-cult-on" : "main.hostile-cult-off",
                        "god", d.nome, "mob", Regole.nomeCosa(p)));
        }
        return true;
    }

    /**
     * Mood is set through Umore.imposta and the stored result is shown, so any limit applied there
     * appears in the reply.
     */
    private boolean cmdUmore(CommandSender sender, String[] args) {
        if (args.length < 3) {
            erroreT(sender, "main.usage-mood");
            return true;
        }
        Modello.Divinita divinita = dio(args[1]);
        if (divinita == null) {
            erroreT(sender, "main.no-god-named", "name", args[1]);
            return true;
        }
        int umore;
        try {
            umore = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            erroreT(sender, "main.mood-number");
            return true;
        }
        this.umore.imposta(divinita, umore);
        Modello.Umore tipo = Modello.Umore.da(divinita.umore);
        msgT(sender, "main.mood-set", "god", divinita.nome,
                "value", divinita.umore, "mood", tipo.colore + tipo.testo(sender));
        return true;
    }

    // ----- /c : chat della congregazione -----

    private boolean cmdC(CommandSender sender, String[] args) {
        // With no text toggles chat mode, even without a cult; with text sends it to the cult
        // chat.
        Player p = giocatore(sender);
        if (p == null) return true;
        Modello.Divinita divinita = cultoDi(p.getUniqueId());
        if (args.length < 2) {
            chat.alterna(p, divinita);
            return true;
        }
        if (divinita == null) {
            erroreT(sender, "main.no-cult");
            return true;
        }
        chat.invia(p, divinita, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        return true;
    }

    // ----- /bibbia -----

    private boolean cmdBibbia(CommandSender sender, String[] args) {
        // "consacra" and "copia" act on the player's own cult, consacra needing founder, pope or
        // admin; otherwise opens the own cult's book or the named god's.
        Player p = giocatore(sender);
        if (p == null) return true;
        Modello.Divinita propria = cultoDi(p.getUniqueId());
        String sub = args.length >= 2 ? Parole.it(args[1]) : "";

        if (sub.equals("consacra") || sub.equals("copia")) {
            if (propria == null) {
                erroreT(sender, "main.no-cult");
                return true;
            }
            Modello.Membro m = propria.membro(p.getUniqueId());
            if (sub.equals("copia")) {
                Bibbia.copia(this, p, propria, m);
                return true;
            }
            if (!op(p) && !propria.eFondatore(m.id) && m.grado != Modello.Grado.PAPA) {
                erroreT(sender, "main.bible-only-founder");
                return true;
            }
            Bibbia.consacra(this, p, propria);
            return true;
        }

        Modello.Divinita daAprire = sub.isEmpty() ? propria : dio(args[1]);
        if (daAprire == null) {
            errore(sender, sub.isEmpty()
                    ? Lang.t(sender, "main.no-cult-bible")
                    : Lang.t(sender, "main.no-god-named", "name", args[1]));
            return true;
        }
        Bibbia.apri(this, p, daAprire);
        return true;
    }

    // ----- Matrimonio -----

    private boolean cmdNozze(CommandSender sender, String cmd, String[] args) {
        // "si" and "sì" fall through to accept; divorce needs a current spouse in the player's
        // cult.
        Player p = giocatore(sender);
        if (p == null) return true;
        switch (cmd) {
            case "sposa" -> {
                if (args.length < 2) { erroreT(sender, "main.usage-marry"); return true; }
                nozze.proponi(p, args[1]);
            }
            case "no" -> nozze.rifiuta(p);
            case "amore" -> nozze.amore(p);
            case "divorzia" -> {
                Modello.Divinita d = cultoDi(p.getUniqueId());
                Modello.Membro m = d != null ? d.membro(p.getUniqueId()) : null;
                if (m != null && m.coniuge != null) nozze.divorzia(d, m, true);
                else erroreT(sender, "main.not-married");
            }
            default -> nozze.accetta(p); // sì
        }
        return true;
    }

    // ===== Ingresso / uscita dai culti =====

    private boolean cmdEsci(CommandSender sender) {
        // Leaving is immediate when the cult is active or the player already paid; otherwise a
        // leaving sacrifice is asked for first.
        Player p = giocatore(sender);
        if (p == null) return true;
        Modello.Divinita divinita = cultoDi(p.getUniqueId());
        if (divinita == null) {
            erroreT(sender, "main.no-cult");
            return true;
        }
        if (divinita.stato == Modello.Stato.ATTIVO || sacrifici.haPagato(divinita, p.getUniqueId())) {
            esci(p, divinita);
        } else {
            msgT(sender, "main.leave-pledge", "god", divinita.nome);
            sacrifici.chiedi(divinita, p, Sacrifici.Motivo.USCITA);
        }
        return true;
    }

    /** Il giocatore online lascia il culto. */
    void esci(Player p, Modello.Divinita divinita) {
        // Voluntary exit, so the debt toward the cult is recorded.
        esci(divinita, p.getUniqueId(), p.getName(), true);
    }

    /** Uscita anche da offline: il membro resta fra gli usciti per un eventuale reingresso. */
    void esci(Modello.Divinita divinita, UUID id, String nome, boolean conOfferta) {
        // Divorce, pending votes and mission are settled while the member is still in membri; then
        // removal, index refresh, keeping the old member for a return, releasing custody, and the
        // debt only when conOfferta. An empty cult goes to altari.cultoVuoto, a departed founder
        // is replaced.
        Modello.Membro membro = divinita.membro(id);
        if (membro == null) return;
        nozze.divorzia(divinita, membro, false);
        gerarchia.annullaPer(id);
        missioni.lascia(divinita, id, nome);
        membro = divinita.membri.remove(id);
        if (membro == null) return;
        appartenenze.aggiungi(divinita);
        usciti.put(membro.id, membro);
        liberaCustodia(membro.id);
        // Solo l'uscita volontaria segna il debito verso il culto.
        if (conOfferta) sacrifici.segnaDebito(divinita, membro.id);
        diceAlCulto(divinita, "addio", v("giocatore", membro.nome));
        Player online = Bukkit.getPlayer(id);
        if (online != null) msgT(online, "main.left-cult", "god", divinita.nome);
        if (divinita.membri.isEmpty()) altari.cultoVuoto(divinita, conOfferta);
        else if (divinita.eFondatore(membro.id)) nuovoFondatore(divinita);
        segna(divinita);
    }

    /** Ingresso forzato via /dio op: lascia l'eventuale culto precedente senza segnare debito. */
    Modello.Divinita entraOp(Modello.Divinita divinita, UUID id, String nome) {
        // Leaves any previous cult without debt, clears a ban, and enrols. A returning member
        // takes back their saved record with a new join time, no spouse and no shared faith, and a
        // former pope comes back as cardinal. Returns the previous cult, or null.
        Modello.Divinita precedente = cultoConMembro(dei, id);
        if (precedente != null) esci(precedente, id, nome, false);

        boolean primoFedele = divinita.membri.isEmpty();
        Modello.Membro ritorno = usciti.get(id);
        divinita.banditi.remove(id); // op = nessun divieto
        Modello.Membro membro = altari.iscrivi(divinita, id, nome);
        if (ritorno != null) {
            membro = Modello.copia(ritorno);
            membro.nome = nome;
            membro.entrato = System.currentTimeMillis();
            membro.coniuge = null;     // il matrimonio non sopravvive all'uscita
            membro.fedeCondivisa = 0;
            if (membro.grado == Modello.Grado.PAPA) membro.grado = Modello.Grado.CARDINALE;
            divinita.membri.put(id, membro);
        }
        // The first member of an empty cult makes it come back to life with that member as
        // founder.
        if (primoFedele) rinasce(divinita, membro); // il culto rinasce col primo fedele
        Player online = Bukkit.getPlayer(id);
        diceAlCulto(divinita, "nuovo-fedele", v("giocatore", nome));
        if (online != null) {
            msg(online, Lang.t(online, "altar.joined", "god", divinita.nome,
                    "grade", membro.grado.testo(online)));
            umore.annunciaComandamenti(divinita, online);
            membro.comandamentiLetti = true;
        } else {
            // Offline members will be greeted with the commandments at their next join by
            // onIngresso.
            membro.comandamentiLetti = false; // comandamenti ancora da leggere
        }
        segna(divinita);
        return precedente;
    }

    /** Primo fedele dopo il vuoto: il culto rinasce e il fedele ne diventa fondatore. */
    private void rinasce(Modello.Divinita divinita, Modello.Membro fedele) {
        // An unclaimed god starts from zero mood, counters and points; any reborn god waits
        // without an altar, gets a fresh reminder time, and its founder is raised to priest if
        // lower.
        if (divinita.stato == Modello.Stato.MAI_RISCATTATO) {
            divinita.umore = 0; divinita.tickUmore = 0; divinita.tickSenzaPreghiere = 0;
            divinita.raggioRidotto = 0; divinita.punti = 0;
        }
        divinita.stato = Modello.Stato.SENZA_ALTARE; // pende l'ancoraggio dell'altare
        divinita.ultimoPromemoria = System.currentTimeMillis();
        divinita.fondatore = fedele.id;
        if (!Regole.almeno(fedele.grado, Modello.Grado.SACERDOTE)) fedele.grado = Modello.Grado.SACERDOTE;
        protezione.indicizza(divinita);
        aTutti(Lang.t(null, "main.cult-reborn", "player", fedele.nome, "god", divinita.nome));
    }

    // ===== Gerarchia =====

    private boolean cmdInvita(CommandSender sender, String[] args) {
        // Needs priest rank or admin and an active altar. The invite expires after
        // invitoValiditaMillis, and passoCulto removes it after that. The target gets 100 ticks (5
        // seconds) of nausea.
        Player p = giocatore(sender);
        if (p == null) return true;
        if (args.length < 2) {
            erroreT(sender, "main.usage-invite");
            return true;
        }
        Modello.Divinita divinita = cultoDi(p.getUniqueId());
        if (divinita == null) {
            erroreT(sender, "main.no-cult");
            return true;
        }
        Modello.Membro issuer = divinita.membro(p.getUniqueId());
        if (!op(sender) && !Regole.almeno(issuer.grado, Modello.Grado.SACERDOTE)) {
            erroreT(sender, "main.invite-only-priest");
            return true;
        }
        if (divinita.altare == null || divinita.stato != Modello.Stato.ATTIVO) {
            erroreT(sender, "main.no-altar-to-pray", "god", divinita.nome);
            return true;
        }

        Player bersaglio = Bukkit.getPlayerExact(args[1]);
        if (bersaglio == null) {
            erroreT(sender, "main.not-online", "player", args[1]);
            return true;
        }
        if (divinita.membri.containsKey(bersaglio.getUniqueId())) {
            erroreT(sender, "main.already-member", "player", bersaglio.getName());
            return true;
        }
        if (divinita.banditi.containsKey(bersaglio.getUniqueId())) {
            erroreT(sender, "main.is-excommunicated", "player", bersaglio.getName());
            return true;
        }
        divinita.inviti.put(bersaglio.getUniqueId(), System.currentTimeMillis() + invitoValiditaMillis);
        bersaglio.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 100, 0));
        dice(divinita, bersaglio, "invito", v("giocatore", p.getName()));
        msgT(bersaglio, "main.invite-received", "god", divinita.nome,
                "x", divinita.altare.cx, "y", divinita.altare.cy, "z", divinita.altare.cz,
                "minutes", invitoValiditaMillis / 60_000);
        msgT(sender, "main.invite-sent", "player", bersaglio.getName());
        segna(divinita);
        return true;
    }

    /**
     * Finds the cult by member name and raises one rank. Approval only applies to novices; a
     * second pope is refused; non-admins cannot promote themselves and need Regole.puoPromuovere.
     */
    private boolean cmdPromuovi(CommandSender sender, String[] args, boolean approva) {
        if (args.length < 2) {
            erroreT(sender, "main.usage-player",
                    "command", Parole.mostra(sender, approva ? "approva" : "promuovi"));
            return true;
        }
        Modello.Divinita divinita = cultoDelNome(args[1]);
        if (divinita == null) {
            erroreT(sender, "main.not-in-cult", "player", args[1]);
            return true;
        }
        Modello.Membro bersaglio = divinita.membroPerNome(args[1]);
        if (approva && bersaglio.grado != Modello.Grado.NOVIZIO) {
            erroreT(sender, "main.not-novice", "player", bersaglio.nome);
            return true;
        }
        Modello.Grado nuovo = bersaglio.grado.successivo();
        if (nuovo == null) {
            erroreT(sender, "main.already-pope", "player", bersaglio.nome);
            return true;
        }
        if (nuovo == Modello.Grado.PAPA && divinita.papa() != null) {
            erroreT(sender, "main.pope-exists", "player", divinita.papa().nome);
            return true;
        }
        if (!op(sender)) {
            Modello.Membro autore = sender instanceof Player p ? divinita.membro(p.getUniqueId()) : null;
            if (autore == null) { erroreT(sender, "main.not-your-cult", "god", divinita.nome); return true; }
            if (autore == bersaglio) { erroreT(sender, "main.promote-self"); return true; }
            if (!Regole.puoPromuovere(autore.grado, divinita.eFondatore(autore.id), bersaglio.grado)
                    ) {
                erroreT(sender, "main.no-authority-promote",
                        "player", bersaglio.nome, "rank", nuovo.testo(sender));
                return true;
            }
        }
        bersaglio.grado = nuovo;
        // Reaching bishop or higher restarts the decay time.
        if (Regole.almeno(nuovo, Modello.Grado.VESCOVO)) bersaglio.decaduto = System.currentTimeMillis();
        diceAlCulto(divinita, "promozione",
                v("giocatore", bersaglio.nome, "oggetto", nuovo.testo(null)));
        if (nuovo == Modello.Grado.PAPA)
            aTutti(Lang.t(null, "main.new-pope", "player", bersaglio.nome, "god", divinita.nome));
        segna(divinita);
        return true;
    }

    /**
     * Lowers one rank with the same authority checks, using Regole.puoDegradare.
     */
    private boolean cmdDegrada(CommandSender sender, String[] args) {
        if (args.length < 2) {
            erroreT(sender, "main.usage-player", "command", Parole.mostra(sender, "degrada"));
            return true;
        }
        Modello.Divinita divinita = cultoDelNome(args[1]);
        if (divinita == null) {
            erroreT(sender, "main.not-in-cult", "player", args[1]);
            return true;
        }
        Modello.Membro bersaglio = divinita.membroPerNome(args[1]);
        Modello.Grado nuovo = bersaglio.grado.precedente();
        if (nuovo == null) {
            erroreT(sender, "main.already-novice", "player", bersaglio.nome);
            return true;
        }
        if (!op(sender)) {
            Modello.Membro autore = sender instanceof Player p ? divinita.membro(p.getUniqueId()) : null;
            if (autore == null) { erroreT(sender, "main.not-your-cult", "god", divinita.nome); return true; }
            if (autore == bersaglio) { erroreT(sender, "main.demote-self"); return true; }
            if (!Regole.puoDegradare(autore.grado, divinita.eFondatore(autore.id), bersaglio.grado)
                    ) {
                erroreT(sender, "main.no-authority-demote", "player", bersaglio.nome);
                return true;
            }
        }
        bersaglio.grado = nuovo;
        diceAlCulto(divinita, "degradazione",
                v("giocatore", bersaglio.nome, "oggetto", nuovo.testo(null)));
        segna(divinita);
        return true;
    }

    /**
     * Finds the cult by member name; non-admins need to be members, not the target, and allowed by
     * Regole.puoScomunicare.
     */
    private boolean cmdScomunica(CommandSender s, String[] a) {
        if (a.length < 2) { erroreT(s, "main.usage-player", "command", Parole.mostra(s, "scomunica")); return true; }
        Modello.Divinita d = cultoDelNome(a[1]);
        if (d == null) { erroreT(s, "main.not-in-cult", "player", a[1]); return true; }
        Modello.Membro bersaglio = d.membroPerNome(a[1]);

        if (!op(s)) {
            Modello.Membro chi = s instanceof Player p ? d.membro(p.getUniqueId()) : null;
            if (chi == null) { erroreT(s, "main.not-your-cult", "god", d.nome); return true; }
            if (chi == bersaglio) { erroreT(s, "main.excommunicate-self"); return true; }
            if (!Regole.puoScomunicare(chi.grado, d.eFondatore(chi.id), bersaglio.grado)) {
                erroreT(s, "main.no-authority-excommunicate", "player", bersaglio.nome); return true;
            }
        }
        scomunica(d, bersaglio, false);
        return true;
    }

    /** Toglie il membro dal culto, lo mette tra i banditi e ne avvisa tutti. */
    void scomunica(Modello.Divinita d, Modello.Membro m, boolean peccato) {
        // Settles marriage, votes and mission, removes the member, refreshes the index, keeps the
        // record, releases custody, records the debt, bans by name and removes any invite. The
        // announcement wording depends on peccato.
        nozze.divorzia(d, m, false);
        gerarchia.annullaPer(m.id);
        missioni.lascia(d, m.id, m.nome);
        d.membri.remove(m.id);
        appartenenze.aggiungi(d);
        usciti.put(m.id, m);
        liberaCustodia(m.id);
        sacrifici.segnaDebito(d, m.id);
        d.banditi.put(m.id, m.nome);
        d.inviti.remove(m.id);

        diceAlCulto(d, peccato ? "scomunica-divina" : "scomunica", v("giocatore", m.nome));
        aTutti(Lang.t(null, peccato ? "main.excommunicated-divine" : "main.excommunicated", "player", m.nome, "god", d.nome));

        Player vivo = Bukkit.getPlayer(m.id);
        if (vivo != null) dice(d, vivo, "scomunica", v("giocatore", m.nome));

        if (d.membri.isEmpty()) altari.cultoVuoto(d);
        else if (d.eFondatore(m.id)) nuovoFondatore(d);

        segna(d);
    }

    /** Toglie un giocatore dai banditi del culto. */
    private boolean cmdPerdona(CommandSender s, String[] a) {
        // Matches the banned name ignoring case; with duplicates the last one found in iteration
        // is forgiven.
        if (a.length < 2) { erroreT(s, "main.usage-player", "command", Parole.mostra(s, "perdona")); return true; }
        Modello.Divinita d;
        if (op(s) && a.length >= 3) d = dio(a[2]);
        else {
            Player p = giocatore(s); if (p == null) return true;
            d = cultoDi(p.getUniqueId());
        }
        if (d == null) { erroreT(s, "main.no-cult-found"); return true; }
        if (!op(s)) {
            Player p = (Player) s;
            Modello.Membro chi = d.membro(p.getUniqueId());
            boolean papa = chi != null && chi.grado == Modello.Grado.PAPA;
            if (!d.eFondatore(p.getUniqueId()) && !papa) {
                erroreT(s, "main.forgive-only-founder"); return true;
            }
        }
        UUID id = null;
        for (var e : d.banditi.entrySet()) if (e.getValue().equalsIgnoreCase(a[1])) id = e.getKey();
        if (id == null) { erroreT(s, "main.not-excommunicated", "player", a[1], "god", d.nome); return true; }
        d.banditi.remove(id);
        alCulto(d, Lang.t(null, "main.forgiven", "player", a[1]));
        Player vivo = Bukkit.getPlayer(id);
        if (vivo != null) msgT(vivo, "main.forgiven-you", "god", d.nome);
        segna(d);
        return true;
    }

    // ---------------- divinità ---------------------------------------------

    /** Autorizza o revoca un membro sotto il grado di sacerdote. */
    private boolean cmdAutorizza(CommandSender s, String[] a, boolean conferma) {
        // Sets or clears the authorized flag for members below priest; non-admins must be at least
        // priest in that cult.
        if (a.length < 2) { erroreT(s, "main.usage-player", "command", Parole.mostra(s, conferma ? "autorizza" : "revoca")); return true; }
        Modello.Divinita d = cultoDelNome(a[1]);
        if (d == null) { erroreT(s, "main.not-in-cult", "player", a[1]); return true; }
        Modello.Membro bersaglio = d.membroPerNome(a[1]);
        if (!op(s)) {
            Modello.Membro chi = s instanceof Player p ? d.membro(p.getUniqueId()) : null;
            if (chi == null) { erroreT(s, "main.not-your-cult", "god", d.nome); return true; }
            if (!Regole.almeno(chi.grado, Modello.Grado.SACERDOTE)) {
                erroreT(s, "main.authorize-only-priest"); return true;
            }
        }
        if (Regole.almeno(bersaglio.grado, Modello.Grado.SACERDOTE)) { msgT(s, "main.already-priest", "player", bersaglio.nome); return true; }
        bersaglio.autorizzato = conferma;
        alCulto(d, Lang.t(null, conferma ? "main.authorized" : "main.unauthorized", "player", bersaglio.nome, "god", d.nome));
        segna(d);
        return true;
    }

    /**
     * Rejects invalid or existing names. The new god is placed after every existing one, takes the
     * default radius, joins any remaining words as its domain, gets a unique default tag and mood
     * defaults, and is indexed.
     */
    private boolean cmdCrea(CommandSender s, String[] a) {
        if (a.length < 2 || !Regole.nomeValido(a[1])) { erroreT(s, "main.usage-create"); return true; }
        Modello.Divinita esistente = dio(a[1]);
        if (esistente != null) { erroreT(s, "main.god-exists", "god", esistente.nome); return true; }
        Modello.Divinita d = new Modello.Divinita();
        d.nome = a[1];
        d.ordine = prossimoOrdine(dei.values());    // in coda alla lista
        d.raggio = raggioDefault;
        d.dominio = a.length > 2 ? String.join(" ", Arrays.copyOfRange(a, 2, a.length)) : "";
        d.sigla = siglaPredefinita(d);
        umore.completa(d);
        dei.put(d.nome.toLowerCase(Locale.ROOT), d);
        appartenenze.aggiungi(d);
        protezione.indicizza(d);

        segna(d);
        aTutti(Lang.t(null, "main.god-created", "god", d.nome));
        return true;
    }

    /**
     * The altar border is removed while the god is still known; marriages are annulled and custody
     * released per member; then every subsystem, the index, the archive and the owed-work counters
     * forget it. Work still queued for it stops at ancoraVivo.
     */
    private boolean cmdElimina(CommandSender s, String[] a) {
        if (a.length < 2) { erroreT(s, "main.usage-delete"); return true; }
        Modello.Divinita d = dio(a[1]);
        if (d == null) { erroreT(s, "main.no-god-named", "name", a[1]); return true; }

        // Il confine dell'altare si toglie prima di cancellare la divinità.
        if (d.altare != null) protezione.rimuoviConfine(d, d.altare);
        for (UUID id : new ArrayList<>(d.membri.keySet())) {
            nozze.annullaPer(id);
            liberaCustodia(id);
        }
        gerarchia.dimentica(d);
        missioni.dimentica(d);
        caccia.dimentica(d);
        crociate.dimentica(d);
        dei.remove(d.nome.toLowerCase(Locale.ROOT));
        appartenenze.togli(d);
        protezione.dimentica(d);
        dimentica(d);
        integritaDovuta.remove(chiaveDio(d));
        minutiDovuti.remove(chiaveDio(d));
        umore.dimentica(d);
        epurazioni.dimentica(d);
        aTutti(Lang.t(null, "main.god-deleted", "god", d.nome));
        return true;
    }

    /**
     * Radius must be 1 to 500; protection is reindexed and the border redrawn only for an active
     * god with an altar, and a narrower effective radius is reported.
     */
    private boolean cmdRaggio(CommandSender s, String[] a) {
        if (a.length < 3) { erroreT(s, "main.usage-radius"); return true; }
        Modello.Divinita d = dio(a[1]);
        if (d == null) { erroreT(s, "main.no-god-named", "name", a[1]); return true; }
        int r;
        try { r = Integer.parseInt(a[2]); }
        catch (NumberFormatException e) { erroreT(s, "main.radius-number"); return true; }
        if (r < 1 || r > 500) { erroreT(s, "main.radius-range"); return true; }
        d.raggio = r;
        protezione.indicizza(d);
        // Il confine si ridisegna solo se l'altare c'è e la divinità è attiva.
        boolean mostrato = d.altare != null && d.stato == Modello.Stato.ATTIVO;
        if (mostrato) protezione.ridisegna(d);
        segna(d);
        // Avvisa se il raggio effettivo è più stretto di quello chiesto.
        String stretto = d.raggioEffettivo() < r
                ? Lang.t(s, "main.radius-narrow", "now", d.raggioEffettivo()) : "";
        msgT(s, mostrato ? "main.radius-set-redrawn" : "main.radius-set",
                "god", d.nome, "radius", r, "narrow", stretto);
        return true;
    }

    /**
     * Rereads settings and god phrases.
     */
    private boolean cmdRicarica(CommandSender s) {
        caricaImpostazioni();
        voce.carica(new File(getDataFolder(), "voce.yml"), getLogger());
        msgT(s, "main.reloaded");
        return true;
    }

    /**
     * "azzera" clears the timings; otherwise prints the report and the budget queue state.
     */
    private boolean cmdTempi(CommandSender s, String[] a) {
        if (a.length >= 2 && "azzera".equals(Parole.voce(a[1]))) {
            tempi.azzera();
            msgT(s, "main.timings-reset");
            return true;
        }
        if (!tempi.acceso()) msgT(s, "main.timings-off");
        for (String riga : tempi.resoconto()) msg(s, "&6" + riga);
        msgT(s, "main.timings-queue",
                "waiting", budget.inAttesa(), "done", budget.smaltiti(),
                "ms", budgetMsPerTick, "jobs", budgetElementiPerTick);
        return true;
    }

    /**
     * Locks and factions complete on their own. The dpo, dao and dfo aliases are turned into /dio
     * arguments. Admin words appear only for admins, and later arguments suggest gods, online
     * players or fixed words depending on the canonical subcommand.
     */
    @Override
    public List<String> onTabComplete(CommandSender s, Command c, String al, String[] a) {
        String nome = c.getName().toLowerCase(Locale.ROOT);
        if (nome.equals("serratura") || nome.equals("sf") || nome.equals("si")) {
            return serrature.completa(nome, a);
        }
        if (nome.equals("fazione") || nome.equals("fzc") || nome.equals("fzi")) {
            return fazioni.completa(s, nome, a);
        }
        List<String> propose = new ArrayList<>();
        // Gli alias dpo, dao e dfo si riconducono agli argomenti di /dio.
        if (nome.equals("dpo") || nome.equals("dao") || nome.equals("dfo")) {
            a = Regole.argomenti(nome, a);
            nome = "dio";
        }
        if (!nome.equals("dio")) return propose;

        if (a.length == 1) {
            List<String> vari = new ArrayList<>(List.of(
                    "help", "info", "lista", "top", "membri", "pigri",
                    "chiedi", "voto", "c", "sigla",
                    "bibbia", "sposa", "si", "no", "amore", "divorzia",
                    "esci", "invita", "missione", "rinuncia", "pronto",
                    "tabella", "cadenza", "cerca", "sospeso",
                    "grazia", "implora", "miracolo", "sacrificio",
                    "desideri", "benedici", "maledici", "crociata", "tp",
                    "approva", "promuovi", "degrada", "scomunica", "perdona",
                    "autorizza", "revoca", "migra", "confine"));
            if (op(s)) vari.addAll(COMANDI_OP);
            return Parole.suggerisci(s, vari, a[0]);
        }
        if (a.length == 2) {
            String p = a[1].toLowerCase(Locale.ROOT);
            String a0 = Parole.it(a[0]);    // il canonico, anche se scritto in un altro idioma
            if (COMANDI_OP.contains(a0) && !op(s)) return propose;
            switch (a0) {
                case "info", "elimina", "raggio", "membri", "top", "umore",
                        "desideri", "parlaop", "azioneop", "ownerop" -> {
                    for (Modello.Divinita d : dei.values()) {
                        if (d.nome.toLowerCase(Locale.ROOT).startsWith(p)) propose.add(d.nome);
                    }
                }
                case "invita", "approva", "promuovi", "degrada", "scomunica", "perdona",
                        "autorizza", "revoca", "sposa", "chiedi", "benedici", "maledici", "fedeop" -> {
                    for (Player g : Bukkit.getOnlinePlayers()) {
                        if (g.getName().toLowerCase(Locale.ROOT).startsWith(p)) propose.add(g.getName());
                    }
                }
                case "missione", "sfida", "crociata" -> {
                    if (op(s) || a0.equals("crociata")) {
                        if (a0.equals("crociata") && op(s)) propose.addAll(Parole.suggerisci(s, List.of("chiudi"), p));
                        for (Modello.Divinita d : dei.values()) {
                            if (d.nome.toLowerCase(Locale.ROOT).startsWith(p)) propose.add(d.nome);
                        }
                    }
                }
                case "grazia" -> propose.addAll(
                        Parole.suggerisci(s, List.of("cura", "cibo", "benedizione", "missione"), p));
                case "voto" -> propose.addAll(
                        Parole.suggerisci(s, List.of("depone", "migra", "crociata", "si", "no"), p));
                case "confine" -> propose.addAll(
                        Parole.suggerisci(s, List.of("nascondi", "mostra", "sprofonda", "alza"), p));
                case "sacrificio" -> propose.addAll(Parole.suggerisci(s, List.of("libro"), p));
                case "rinuncia" -> {
                    if (!op(s)) return propose;
                    for (Player g : Bukkit.getOnlinePlayers()) {
                        if (g.getName().toLowerCase(Locale.ROOT).startsWith(p)) propose.add(g.getName());
                    }
                }
                case "ostile" -> {
                    for (String v : List.of("on", "off")) if (v.startsWith(p)) propose.add(v);
                }
                case "cadenza" -> {
                    for (int m : Regole.CADENZE) {
                        if (String.valueOf(m).startsWith(p)) propose.add(String.valueOf(m));
                    }
                }
                case "bibbia" -> {
                    propose.addAll(Parole.suggerisci(s, List.of("copia", "consacra"), p));
                    for (Modello.Divinita d : dei.values()) {
                        if (d.nome.toLowerCase(Locale.ROOT).startsWith(p)) propose.add(d.nome);
                    }
                }
                default -> { }
            }
        }
        if (a.length == 3) {
            String p = a[2].toLowerCase(Locale.ROOT);
            String a0i = Parole.it(a[0]);
            if (op(s) && (a0i.equals("missione") || a0i.equals("sfida"))) {
                if (a0i.equals("missione")) {
                    propose.addAll(Parole.suggerisci(s, List.of("chiudi", "resettimer", "notimerstaff"), p));
                }
                List<String> nomi = new ArrayList<>();
                for (Regole.Missione m : Regole.Missione.values()) {
                    // Per "sfida" solo le missioni che valgono come sfida.
                    if (a0i.equals("missione") || Regole.sfida(m)) {
                        nomi.add(m.name().toLowerCase(Locale.ROOT));
                    }
                }
                propose.addAll(Parole.suggerisci(s, nomi, p));
            } else if (a0i.equals("crociata") || (a0i.equals("voto")
                    && "crociata".equals(Parole.voce(a[1]))) || (a0i.equals("cadenza") && op(s))) {
                for (Modello.Divinita d : dei.values()) {
                    if (d.nome.toLowerCase(Locale.ROOT).startsWith(p)) propose.add(d.nome);
                }
            } else if (op(s) && a0i.equals("parlaop")) {
                propose.addAll(Staff.nomi(s, p));
            } else if (op(s) && a0i.equals("ownerop")) {
                for (Player g : Bukkit.getOnlinePlayers()) {
                    if (g.getName().toLowerCase(Locale.ROOT).startsWith(p)) propose.add(g.getName());
                }
            } else if (op(s) && a0i.equals("azioneop")) {
                propose.addAll(Parole.suggerisci(s, Staff.AZIONI, p));
            }
        }
        if (a.length == 4 && op(s) && Parole.it(a[0]).equals("azioneop")) {
            propose.addAll(Staff.nomi(s, a[3]));
        }
        return propose;
    }
}
