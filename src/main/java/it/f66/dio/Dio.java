package it.f66.dio;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The class is the plugin entry point and also implements Listener, so it can receive Bukkit
 * events itself.
 */
public final class Dio extends JavaPlugin implements Listener {

    /**
     * Set.of rejects duplicates and nulls when the class initializes, so repeating a name here
     * stops the class from loading. The set is also immutable.
     */
    private static final Set<String> COMANDI_OP = Set.of("crea", "elimina", "raggio", "ricarica", "umore",
            "sfida", "ostile", "tempi", "parlaop", "azioneop", "fedeop", "ownerop");
    /**
     * Settings without an initializer start at 0, false or null until they are assigned. Reading
     * one earlier yields that value.
     */
    Tempi tempi;
    private int tempiCsvSecondi;
    int raggioDefault;
    int distanzaMinimaAltari;
    long preghieraCooldownMillis;
    int preghiereConFedeAlGiorno;
    long invitoValiditaMillis;
    long confineCooldownMillis;
    long migrazioneAttesaMillis;
    long promemoriaSenzaAltareMillis;
    double loquacita;
    float esplosionePotenza;
    boolean esplosioneFuoco;
    long esplosioneRitardoTicks;
    boolean protEsplosioni;
    boolean protFuoco;
    boolean protLiquidi;
    boolean protPistoni;
    boolean protMob;
    boolean protLetti;
    boolean protSethome;
    double punizioneEresiaDanni;
    /**
     * This is volatile so a value written by one thread is seen by other threads that read it
     * without a lock. No other setting here has that guarantee.
     */
    volatile boolean sigleChat;
    boolean sigleTab;
    int siglaMassima;
    int serratureMassime;
    long propostaMillis;
    long cerimoniaMillis;
    int fedeCondivisaPercento;
    int attesaDivorzioGiorni;
    /**
     * This starts as an empty EnumSet, so no material is included until entries are added.
     */
    Set<Material> serratureBlocchi = EnumSet.noneOf(Material.class);
    int umorePreghiera;
    int umoreRispettato;
    int umoreViolato;
    int umoreNozze;
    int caloPerMembro;
    int caloMinimo;
    double caloSenzaAltare;
    int giorniTrascurato;
    long perdonoMillis;
    long sabotaggioFinestra;
    int pazienzaMembro;
    int tettoCulto;
    int sogliaDisgrazia;
    long disgraziaMillis;
    int scomunicaDopo;
    long scomunicaFinestra;
    double permalositaMinima;
    double permalositaMassima;
    long avvisiMillis;
    long furiaMillis;
    int tempestaSecondi;
    int donoProbabilita;
    List<ItemStack> doni = new ArrayList<>();
    int furiosoRiduzione;
    int furiosoMinimo;
    int comandamentiAlGiorno;
    boolean segniComandamenti;
    int cieloScuroSecondi;
    int nauseaSecondi;
    List<String> cibi = new ArrayList<>();
    List<String> mobPacifici = new ArrayList<>();
    List<String> mobOstili = new ArrayList<>();
    boolean rifugio;
    long sollecitiMillis;
    int giorniSollecito;
    int giorniPrega;
    int pregaSecondi;
    int malusSenzaAltareSecondi;
    int mobDistanza;
    int fedeVescovo;
    int fedeCardinale;
    int fedePapa;
    int orePapa;
    double moltiplicatore;
    long controlloMillis;
    long chiamataMillis;
    int decadimentoGiorni;
    int assenzaGiorni;
    double potereOre;
    int puntiBase;
    int esperienzaLivello;
    int esperienzaPercento;
    int rigenerazioneLivello;
    int rigenerazioneSecondi;
    int resistenzaLivello;
    int resistenzaSecondi;
    long resistenzaAttesaMillis;
    long votoMillis;
    long votoRespintoMillis;
    int depostoGiorni;
    int metricaContenitori;
    Set<String> metricaEsclusi = new HashSet<>();
    int desideriQuanti;
    int domandaMinima;
    int domandaMassima;
    int desiderioMinimo;
    List<String> desideriRiserva = new ArrayList<>();
    long sacrificioMillis;
    int sacrificioTipi;
    int sacrificioPercento;
    int sacrificioMinimo;
    int sacrificioMassimo;
    int giorniAbbandono;
    long missioniIntervallo;
    long missioniDurataMinima;
    long missioniDurataMassima;
    long pellegrinaggioMinuti;
    int missioniQuantitaMinima;
    int missioniQuantitaMassima;
    int missioniDistanza;
    int pellegrinaggioMinimo;
    int pellegrinaggioMassimo;
    /**
     * EnumMap iterates keys in Regole.Missione declaration order and refuses null keys. The field
     * is final, so it must be cleared and refilled rather than reassigned.
     */
    final Map<Regole.Missione, Integer> missioniPesi = new EnumMap<>(Regole.Missione.class);
    List<String> missioniOggetti = new ArrayList<>();
    List<String> missioniCotture = new ArrayList<>();
    List<String> missioniMob = new ArrayList<>();
    List<String> comandiVietati = new ArrayList<>();
    boolean antiFurbi;
    int antiFurbiTolleranza;
    int antiFurbiMinuti;
    int umoreMissione;
    int umoreMissioneFallita;
    int sogliaFulmini;
    int sogliaLetto;
    int castigoMinuti;
    int castigoWitherMinuti;
    int castigoNauseaSecondi;
    int castigoVex;
    int castigoVexMinuti;
    int castigoVexUccisioni;
    long castigoScambioMillis;
    long obbligoRiprovaMillis;
    int mortiMassime;
    double fulmineDanni;
    boolean castigoLettoRompe;
    List<List<ItemStack>> ricompense = new ArrayList<>();
    int missioneFede;
    int missioneEsperienza;
    int poterePerFerro;
    int poterePerDiamante;
    long cacciaDurata;
    long cacciaFuga;
    int esoneroGiorni;
    int cacciaFedeDifesa;
    boolean provvede;
    long provvedeAttesa;
    int graziaCura;
    int graziaCibo;
    int graziaBenedizione;
    int graziaMissione;
    int grazieAlGiorno;
    int imploraFede;
    /**
     * LinkedHashMap keeps insertion order, so iteration follows the order entries were added. The
     * map is final and is mutated in place.
     */
    final Map<String, Integer> penitenze = new LinkedHashMap<>();
    final Map<String, Integer> penitenzePesi = new LinkedHashMap<>();
    long grazieAttesaMillis;
    int intercessioneFede;
    int intercessioneOfferta;
    int intercessioneMinuti;
    long intercessioneAttesa;
    long intercessioneAttesaCulto;
    Material reliquiaOggetto = Material.GOLDEN_SWORD;
    int reliquiaFede;
    int reliquiaUsi;
    int reliquiaSecondi;
    int reliquiaProbabilita;
    long reliquiaAttesa;
    int arenaUccisioni;
    long campioneMillis;
    int castigoLeggeroMinuti;
    int cooperativaMoltiplicatore;
    int fazioniRaggio;
    int fazioniDistanza;
    long millisPerTronco;
    long legnaTettoMillis;
    int fazioniGiorniAssenza;
    int giorniRotturaFocolare;
    boolean fazioniConfine;
    Material fazioniConfineMateriale;
    boolean fazioniMobDanno;
    boolean fazioniMobFuori;
    int alleanzeMassime;
    long alleanzaAttesaMillis;
    int esplosioneMargine;
    long esplosioneMillis;
    long esplosioneTettoOffline;
    long esplosioneTettoOnline;
    long attaccoMillis;
    double attaccoFattore;
    int guerraPresentiPercento;
    long guerraAttesaMillis;
    long guerraDurataMillis;
    long uccisioneMillis;
    long difesaMillis;
    int crociataPresentiPercento;
    int crociataAttesaGiorni;
    long crociataMillis;
    long crociataTpMillis;
    int crociataUccisioni;
    int crociataPremioVolte;
    int crociataUmoreVittoria;
    int desecrazioneUmore;
    int desecrazioneFede;
    long desecrazioneAttesaMillis;
    List<String[]> sacrificiMob = new ArrayList<>();
    int sacrificioDistanza;
    long sospesoGraziaMillis;
    /**
     * Defaults built with Set.of, Map.of or List.of are immutable. Configure them by replacing the
     * whole field, because add or put on them throws UnsupportedOperationException. Fields built
     * with new ArrayList or HashSet, like doni or metricaEsclusi, can be filled in place.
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
    Map<String, Double> offerteValori = Map.of();
    Set<String> offerteOffensive = Set.of();
    double valorePerFede;
    int tettoFedeOfferte;
    double valorePerUmore;
    int tettoUmoreOfferte;
    double integritaMinima;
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
    double epurazioneGolemVita;
    double epurazioneGolemVelocita;
    int epurazioneGolemMassimo;
    double epurazioneMasso;
    double epurazioneGenitoreVita;
    double epurazioneBalestra;
    int rinunceMassime;
    long rinunciaMillis;
    List<String> animali = new ArrayList<>();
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
    List<List<EntityType>> difesaOndate = List.of();
    EntityType difesaCampione;
    int difesaCampioneVita;
    int difesaCampioneColpo;
    long idraMillis;
    int idraMinimo;
    int idraLontano;
    int idraTesteMassimo;
    int idraBase;
    int idraInizio;
    EntityType idraTesta = EntityType.HUSK;
    int idraVita;
    long idraBruciaMillis;
    double idraSputo;
    double scenaDanno;
    int scenaMassimo;
    int difesaRaggioAmbiente;
    Set<Regole.Missione> missioniNether = Set.of();
    Set<Regole.Missione> missioniEnd = Set.of();
    List<String[]> sacrificiNether = new ArrayList<>();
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
    Set<Regole.Missione> preparaTipi = Set.of();
    boolean staccoAcceso;
    int staccoVuote;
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
     * Insertion order is kept, so iterating dei follows the order the entries were put in.
     */
    final Map<String, Modello.Divinita> dei = new LinkedHashMap<>();
    // Indice dei membri di ogni divinità, ricavato dalle chiavi della sua mappa dei membri.
    final Appartenenze<Modello.Divinita> appartenenze = new Appartenenze<>(divinita -> divinita.membri.keySet());
    final Voce voce = new Voce();
    Protezione protezione;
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
    Fazioni fazioni;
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
    final Set<UUID> tabellaSempre = new HashSet<>();
    final Map<UUID, List<ItemStack>> custodia = new HashMap<>();
    final Map<UUID, Long> custodiaDal = new HashMap<>();
    final Map<UUID, List<ItemStack>> pegniSospesi = new HashMap<>();
    private final List<String> pvpDaChiudere = new ArrayList<>();
    private final List<String> casseDaTogliere = new ArrayList<>();
    private final List<String> crolliDaRimettere = new ArrayList<>();
    private final List<String> castighiLetti = new ArrayList<>();
    private final List<Modello.Altare> anelliDaTogliere = new ArrayList<>();
    final Map<UUID, Modello.Membro> usciti = new HashMap<>();
    final Map<UUID, Long> esoneri = new HashMap<>();
    final Map<UUID, List<ItemStack>> resi = new HashMap<>();
    final Map<UUID, Long> resiDal = new HashMap<>();
    private final Map<UUID, Long> liberoDa = new HashMap<>();
    int resiGiorni = 7;
    private int secondi;
    /**
     * This is static, so a failure seen through protetta turns the check off for every caller, not
     * just one instance.
     */
    private static boolean wg;

    /**
     * This starts empty and is static, so nemico answers false for every type until entries are
     * added, and all instances share one set.
     */
    private static final Set<EntityType> NEMICI = EnumSet.noneOf(EntityType.class);
    private boolean rialzoAvvisato;
    private static final NamespacedKey LIMBO_ASSEDIO;
    private static final String BATTITO = "battito";
    private long ultimoGiro;

    static boolean nemico(EntityType tipo) {
        return NEMICI.contains(tipo);
    }

    /** Vero per i mondi temporanei, riconosciuti dal prefisso del nome. */
    static boolean mondoLimbo(World mondo) {
        // A null world gives false. The prefix match is case-sensitive.
        return mondo != null && mondo.getName().startsWith("bkrms_");
    }

    /** Vero se il punto cade in una regione WorldGuard protetta; se WorldGuard fallisce, il controllo viene spento. */
    static boolean protetta(Location dove) {
        // A disabled check and a null location both answer false, so callers treat the point as
        // unprotected rather than blocked.
        if (!wg || dove == null) return false;
        try {
            return Wg.protetta(dove);
        } catch (RuntimeException | LinkageError e) {
            Bukkit.getLogger().warning(Lang.t(null, "main.log-wg-error", "error", e));
            // After the first failure the check stays off for the rest of the run. Later calls
            // return false at once, so the warning is logged once instead of on every lookup.
            wg = false;
            return false;
        }
    }

    Archivio archivioDei, archivioFazioni, archivioSerrature, archivioMetrica, archivioGenerale;
    /**
     * The same name is passed to Wg.registra during onLoad.
     */
    private static final String GENERALE = "dio";
    private static final String VOCE_ARCHIVIO = "archivio-istantanea";
    private File dioFile;
    private int secondiFraSalvataggi = 30;
    Budget budget;
    Pronti pronti;
    private static final String VOCE_BUDGET = "budget";
    private double budgetMsPerTick = 2.0;
    private int budgetElementiPerTick = 20;
    private final Map<String, Long> integritaDovuta = new HashMap<>();
    private final Map<String, Long> minutiDovuti = new HashMap<>();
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

}
