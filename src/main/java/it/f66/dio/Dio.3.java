package it.f66.dio;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class, also registered as its own event listener. Its package-level fields hold the
 * settings that caricaImpostazioni reads from the config; other classes in the package read them
 * directly.
 */
public final class Dio extends JavaPlugin implements Listener {

    Tempi tempi;
    /**
     * Seconds between timing CSV writes. It is never negative and defaults to 0.
     */
    private int tempiCsvSecondi;

    int raggioDefault;
    int distanzaMinimaAltari;
    /**
     * Milliseconds. The config value is in minutes.
     */
    long preghieraCooldownMillis;
    int preghiereConFedeAlGiorno;
    long invitoValiditaMillis;
    long confineCooldownMillis;
    long migrazioneAttesaMillis;
    long promemoriaSenzaAltareMillis;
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
     * Area protection flags. Each defaults to true when the key is absent from the config.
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
    /** Se mostrare la sigla nella chat e nella tab-list — scelte indipendenti. */
    volatile boolean sigleChat;
    boolean sigleTab;
    /** Lunghezza massima della sigla mostrata. */
    int siglaMassima;

    // --- Serrature ---
    /** Quante serrature può avere un giocatore. */
    int serratureMassime;
    /** Blocchi che si possono chiudere; le voci con {@code #} nel config sono tag. */
    Set<Material> serratureBlocchi = EnumSet.noneOf(Material.class);

    // --- Matrimonio ---
    /** Tempo per accettare una proposta, in millisecondi. */
    long propostaMillis;
    /** Durata di una cerimonia, in millisecondi. */
    long cerimoniaMillis;
    /** Percentuale di fede condivisa fra i coniugi. */
    int fedeCondivisaPercento;
    /** Giorni di attesa dopo un divorzio. */
    int attesaDivorzioGiorni;

    // --- Umore del culto ---
    int umorePreghiera;
    int umoreRispettato;
    int umoreViolato;
    /** Umore guadagnato con le nozze. */
    int umoreNozze;
    /** Calo di umore per membro. */
    int caloPerMembro;
    int caloMinimo;
    /** Fattore di calo senza altare. */
    double caloSenzaAltare;
    int giorniTrascurato;
    long perdonoMillis;

    // --- Sabotaggio ---
    /** Finestra del sabotaggio, in millisecondi. */
    long sabotaggioFinestra;
    int pazienzaMembro;
    int tettoCulto;
    /** Soglia dell'umore per la disgrazia. */
    int sogliaDisgrazia;
    /** Durata della disgrazia, in millisecondi. */
    long disgraziaMillis;
    int scomunicaDopo;
    /** Finestra per la scomunica, in millisecondi. */
    long scomunicaFinestra;
    /** Intervallo della permalosità. */
    double permalositaMinima;
    double permalositaMassima;
    /** Durata degli avvisi e della furia, in millisecondi. */
    long avvisiMillis;
    long furiaMillis;
    /** Durata della tempesta, in secondi. */
    int tempestaSecondi;
    /** Probabilità di un dono, in percento. */
    int donoProbabilita;
    /** Oggetti che possono essere donati. */
    List<ItemStack> doni = new ArrayList<>();
    /** Quanto il furioso stringe il raggio, in percento. */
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

    // --- Sollecito della fede ---
    /** Intervallo fra i solleciti, in millisecondi. */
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
    /** Attesa fra due resistenze, in millisecondi. */
    long resistenzaAttesaMillis;

    /** Durata della votazione, in millisecondi. */
    long votoMillis;
    /** Quanto si attende dopo una votazione andata a vuoto, in millisecondi. */
    long votoRespintoMillis;
    int depostoGiorni;

    int metricaContenitori;
    Set<String> metricaEsclusi = new HashSet<>();

    // --- Desideri ---
    int desideriQuanti;
    int domandaMinima;
    int domandaMassima;
    int desiderioMinimo;
    List<String> desideriRiserva = new ArrayList<>();

    // --- Sacrificio ---
    /** Durata del sacrificio, in millisecondi. */
    long sacrificioMillis;
    /** Quanti tipi di oggetti chiede il sacrificio. */
    int sacrificioTipi;
    /** Percentuale dei possedimenti chiesta per tipo. */
    int sacrificioPercento;
    int sacrificioMinimo;
    int sacrificioMassimo;
    /** Giorni di furia prima dell'abbandono. */
    int giorniAbbandono;

    // --- Missioni ---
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
     * Final and cleared in place on every reload, so any reference already taken to this map stays
     * valid. After a reload it holds an entry for every Regole.Missione constant.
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

    // --- Castigo del clero ---
    int sogliaFulmini;
    int sogliaLetto;
    int castigoMinuti;
    int castigoWitherMinuti;
    int castigoNauseaSecondi;
    /** Quanti vex evocare. */
    int castigoVex;
    int castigoVexMinuti;
    int castigoVexUccisioni;
    /** Finestra dello scambio, in millisecondi. */
    long castigoScambioMillis;
    /** Attesa prima di riprovare una missione obbligatoria, in millisecondi. */
    long obbligoRiprovaMillis;
    int mortiMassime;

    double fulmineDanni;
    boolean castigoLettoRompe;

    // --- Ricompense ---
    List<List<ItemStack>> ricompense = new ArrayList<>();
    /**
     * Faith and experience given for a completed mission. Neither is ever negative.
     */
    int missioneFede;
    int missioneEsperienza;
    int poterePerFerro;
    int poterePerDiamante;

    // --- Caccia ---
    long cacciaDurata;
    long cacciaFuga;
    int esoneroGiorni;
    int cacciaFedeDifesa;

    // --- Grazie ---
    boolean provvede;
    long provvedeAttesa;
    int graziaCura;
    int graziaCibo;
    int graziaBenedizione;

    /**
     * Rilegge il config e applica le impostazioni.
     */
    void caricaImpostazioni() {
        // Reload order matters. The file is reread before anything calls getConfig(), and Lang is
        // loaded before the first warning below is built with Lang.t. Every number is clamped, so
        // an out-of-range value is replaced by the nearest allowed value instead of being
        // rejected. Most lists and sets are built locally and then assigned whole. missioniPesi,
        // penitenze and penitenzePesi are instead emptied and refilled in place.
        reloadConfig();
        Libro.dimenticaFissi();

        FileConfiguration config = getConfig();
        // Must come before any parsing below, because every warning message is resolved through
        // Lang.t.
        Lang.carica(this, config.getString("language"));
        tempi.imposta(config.getBoolean("timings.enabled", true),
                config.getDouble("timings.warn-ms", 20D));
        // A negative value becomes 0, which is also the default.
        tempiCsvSecondi = Math.max(0, config.getInt("timings.csv-seconds", 0));
        // At least one second between saves; the same value is pushed to every archive below.
        secondiFraSalvataggi = Math.max(1, config.getInt("data.save-interval-seconds", 30));
        resiGiorni = Math.max(1, config.getInt("data.returns-keep-days", 7));
        budgetMsPerTick = config.getDouble("budget.ms-per-tick", 2D);
        budgetElementiPerTick = config.getInt("budget.items-per-tick", 20);
        // The budget may still be null here. In that case the values are only stored in the
        // fields, and nothing is pushed to it.
        if (budget != null) {
            budget.imposta(budgetMsPerTick, budgetElementiPerTick);
        }
        // Staggering only runs when at least one archive exists.
        if (!archivi().isEmpty()) {
            for (Archivio archivio : archivi()) {
                archivio.imposta(secondiFraSalvataggi);
            }
            sfalsaArchivi();
        }
        // Receives the clamped value from above, never a negative one.
        tempi.csv(this, tempiCsvSecondi);

        raggioDefault = Math.max(1, config.getInt("default-radius", 20));
        distanzaMinimaAltari = Math.max(0, config.getInt("min-altar-distance", 50));
        // The int minutes are widened to long by the 60_000L factor, so large values do not
        // overflow int. For example, 10 minutes gives 600_000 ms.
        preghieraCooldownMillis = Math.max(0, config.getInt("prayer-cooldown-minutes", 10)) * 60_000L;
        preghiereConFedeAlGiorno = Math.max(0, config.getInt("faith-prayers-per-day", 3));
        // At least one minute, so an invitation is never created already expired.
        invitoValiditaMillis = Math.max(1, config.getInt("invite-valid-minutes", 10)) * 60_000L;
        confineCooldownMillis = Math.max(0, config.getInt("border-cooldown-minutes", 3)) * 60_000L;
        migrazioneAttesaMillis = Math.max(1, config.getInt("migration-wait-minutes", 30)) * 60_000L;
        promemoriaSenzaAltareMillis = Math.max(1, config.getInt("no-altar-reminder-minutes", 30)) * 60_000L;
        loquacita = Math.max(0.0, config.getDouble("talkativeness", 1.0));
        // Clamped to zero or more before being narrowed to float.
        esplosionePotenza = (float) Math.max(0.0, config.getDouble("explosion.power", 4.0));
        esplosioneFuoco = config.getBoolean("explosion.fire", true);
        // Seconds are converted to server ticks at 20 per second. For example, the default of 5 s
        // gives 100 ticks.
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
        // Built in a local set and assigned only at the end. Readers of serratureBlocchi see
        // either the old set or the complete new one, never a partly filled one.
        Set<Material> blocchi = EnumSet.noneOf(Material.class);
        // A missing key yields an empty list, which leaves no lockable blocks.
        for (String voce : config.getStringList("locks.blocks")) {
            String pulita = voce.trim();
            // Entries starting with "#" name a block tag in the minecraft namespace. All other
            // entries name a single material.
            if (pulita.startsWith("#")) {
                // The name is lower-cased because namespaced keys accept only lower-case
                // characters.
                Tag<Material> tag = Bukkit.getTag("blocks",
                        NamespacedKey.minecraft(pulita.substring(1).toLowerCase(Locale.ROOT)),
                        Material.class);
                // An unknown tag is logged and skipped; the rest of the list is still read.
                if (tag == null) {
                    getLogger().warning(Lang.t(null, "main.log-bad-group",
                            "path", "locks.blocks", "value", pulita));
                } else {
                    blocchi.addAll(tag.getValues());
                }
                continue;
            }
            Material blocco = Material.matchMaterial(pulita);
            // Names that match an item but not a block are rejected as well.
            if (blocco == null || !blocco.isBlock()) {
                getLogger().warning(Lang.t(null, "main.log-bad-block",
                        "path", "locks.blocks", "value", pulita));
                continue;
            }
            blocchi.add(blocco);
        }
        serratureBlocchi = blocchi;
        // At least 5 seconds. For example, the default of 60 gives 60_000 ms.
        propostaMillis = Math.max(5, config.getInt("marriage.proposal-seconds", 60)) * 1000L;
        cerimoniaMillis = Math.max(1, config.getInt("marriage.ceremony-minutes", 10)) * 60_000L;
        // Kept within 0..100 percent.
        fedeCondivisaPercento = Math.max(0, Math.min(100, config.getInt("marriage.shared-faith-percent", 10)));
        attesaDivorzioGiorni = Math.max(0, config.getInt("marriage.wait-after-divorce-days", 1));
        umorePreghiera = Math.max(0, config.getInt("mood.prayer", 3));
        umoreRispettato = Math.max(0, config.getInt("mood.commandment-kept", 4));
        umoreViolato = Math.max(0, config.getInt("mood.commandment-broken", 3));
        umoreNozze = Math.max(0, config.getInt("mood.wedding", 10));
        caloPerMembro = Math.max(0, config.getInt("mood.decay-per-member", 1));
        caloMinimo = Math.max(0, config.getInt("mood.decay-min", 3));
        // Never below 1.0.
        caloSenzaAltare = Math.max(1.0, config.getDouble("mood.decay-without-altar", 2.0));
        giorniTrascurato = Math.max(0, config.getInt("mood.neglected-days", 3));
        perdonoMillis = Math.max(0, config.getInt("commandments.forgiveness-minutes", 30)) * 60_000L;
        sabotaggioFinestra = Math.max(0, config.getInt("mood.sabotage.window-minutes", 60)) * 60_000L;
        pazienzaMembro = Math.max(0, config.getInt("mood.sabotage.member-patience", 10));
        tettoCulto = Math.max(0, config.getInt("mood.sabotage.cult-cap", 15));
        sogliaDisgrazia = Math.max(0, config.getInt("mood.sabotage.disgrace-threshold", 20));
        disgraziaMillis = Math.max(1, config.getInt("mood.sabotage.disgrace-minutes", 30)) * 60_000L;
        scomunicaDopo = Math.max(0, config.getInt("mood.sabotage.excommunicate-after", 3));
        // Hours are converted at 3_600_000 ms each. For example, 24 gives 86_400_000 ms.
        scomunicaFinestra = Math.max(1, config.getInt("mood.sabotage.excommunicate-hours", 24)) * 3_600_000L;
        // The minimum is at least 0.01.
        permalositaMinima = Math.max(0.01, config.getDouble("mood.touchiness-min", 0.5));
        // The maximum is never below the minimum, so the range is never inverted. For example, min
        // 0.8 and max 0.5 give a range of 0.8..0.8.
        permalositaMassima = Math.max(permalositaMinima, config.getDouble("mood.touchiness-max", 1.0));
        avvisiMillis = Math.max(1, config.getInt("mood.warning-minutes", 30)) * 60_000L;
        furiaMillis = Math.max(1, config.getInt("mood.fury-minutes", 10)) * 60_000L;
        tempestaSecondi = Math.max(0, config.getInt("mood.storm-seconds", 30));
        // Percent chance, kept within 0..100.
        donoProbabilita = Math.max(0, Math.min(100, config.getInt("mood.gift-chance", 50)));
        // Each gift entry has the form "MATERIAL [amount]", with parts separated by whitespace.
        // Air and non-item materials are rejected.
        List<ItemStack> dono = new ArrayList<>();
        for (String voce : config.getStringList("mood.gifts")) {
            String[] parti = voce.trim().split("\\s+");
            // An unknown material makes matchMaterial return null, and the entry is dropped.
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
            // The amount is clamped to 1..max stack size. For example, "DIAMOND 100" becomes 64
            // and "DIAMOND 0" becomes 1.
            quantita = Math.max(1, Math.min(materiale.getMaxStackSize(), quantita));
            dono.add(new ItemStack(materiale, quantita));
        }
        doni = dono;
        // Capped at 90 percent, and the furious radius has its own floor of 1 below.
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
        // The config value is in minutes, but the field holds seconds. For example, 10 gives 600.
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
        // This level, and the two level thresholds below, are taken as written with no bound.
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
        metricaEsclusi = new HashSet<>(oggetti("metrics.excluded"));
        desideriQuanti = Math.max(1, config.getInt("wishes.count", 3));
        // Demand stays within 1..10.
        domandaMinima = Math.max(1, Math.min(10, config.getInt("wishes.demand-min", 1)));
        // The maximum demand is never below the minimum.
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
        // The minimum is turned back into minutes for the comparison, then the result is converted
        // to ms. For example, min 20 and max 15 give a maximum of 20 minutes, which is 1_200_000
        // ms.
        missioniDurataMassima = Math.max(missioniDurataMinima / 60_000L,
                config.getInt("missions.max-duration-minutes", 15)) * 60_000L;
        pellegrinaggioMinuti = Math.max(1, config.getInt("missions.pilgrimage-minutes", 40)) * 60_000L;
        missioniQuantitaMinima = Math.max(1, config.getInt("missions.amount-min", 8));
        missioniQuantitaMassima = Math.max(missioniQuantitaMinima, config.getInt("missions.amount-max", 24));
        // Mission distances have hard floors: 20 for reach and 50 for pilgrimages. The pilgrimage
        // maximum is never below its minimum.
        missioniDistanza = Math.max(20, config.getInt("missions.reach-distance", 150));
        pellegrinaggioMinimo = Math.max(50, config.getInt("missions.pilgrimage-min", 300));
        pellegrinaggioMassimo = Math.max(pellegrinaggioMinimo, config.getInt("missions.pilgrimage-max", 800));
        // Rebuilt so that every mission type has a weight. A type missing from the config keeps
        // its built-in peso, and negative weights become 0.
        missioniPesi.clear();
        for (Regole.Missione tipo : Regole.Missione.values()) {
            String chiave = tipo.name().toLowerCase(java.util.Locale.ROOT);
            // The config key is the enum name, lower-cased and passed through Parole.inglese.
            missioniPesi.put(tipo, Math.max(0,
                    config.getInt("missions.weights." + Parole.inglese(chiave), tipo.peso)));
        }
        missioniOggetti = oggetti("missions.items");
        missioniCotture = oggetti("missions.cooking");
        missioniMob = nomi("missions.mob", false);
        // Taken exactly as listed, without trimming or case folding.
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
        // The diamond threshold is never below the iron threshold.
        poterePerDiamante = Math.max(poterePerFerro, config.getInt("rewards.power-for-diamond", 400));
        ricompense = new ArrayList<>();
        // The order fixes the list index: 0 wood, 1 stone, 2 iron, 3 diamond.
        for (String chiave : List.of("wood", "stone", "iron", "diamond")) {
            ricompense.add(oggettiConQuantita("rewards." + chiave));
        }
        cacciaDurata = Math.max(1, config.getInt("hunt.duration-minutes", 20)) * 60_000L;
        cacciaFuga = Math.max(1, config.getInt("hunt.escape-minutes", 5)) * 60_000L;
        esoneroGiorni = Math.max(0, config.getInt("hunt.exemption-days", 2));
        cacciaFedeDifesa = Math.max(0, config.getInt("hunt.defense-faith", 5));
        provvede = config.getBoolean("favors.provide", true);
        provvedeAttesa = Math.max(1, config.getInt("favors.provide-hours", 1)) * 3_600_000L;
        graziaCura = Math.max(0, config.getInt("favors.grace-heal", 5));
        graziaCibo = Math.max(0, config.getInt("favors.grace-food", 5));
        graziaBenedizione = Math.max(0, config.getInt("favors.grace-blessing", 10));
        graziaMissione = Math.max(0, config.getInt("favors.grace-mission", 25));
        grazieAlGiorno = Math.max(0, config.getInt("favors.graces-per-day", 5));
        imploraFede = Math.max(0, config.getInt("backrooms.implore-faith", 10));
        // Both maps are emptied first, so penances removed from the config do not survive a
        // reload.
        penitenze.clear();
        penitenzePesi.clear();
        ConfigurationSection sezionePenitenze = config.getConfigurationSection("backrooms.penances");
        if (sezionePenitenze != null) {
            for (String chiave : sezionePenitenze.getKeys(false)) {
                // Each penance count is at least 1.
                penitenze.put(chiave, Math.max(1, sezionePenitenze.getInt(chiave)));
            }
        }
        ConfigurationSection sezionePesi = config.getConfigurationSection("backrooms.penance-weights");
        if (sezionePesi != null) {
            for (String chiave : sezionePesi.getKeys(false)) {
                // A weight of 0 is allowed. Weight keys with no matching penance are kept as they
                // are.
                penitenzePesi.put(chiave, Math.max(0, sezionePesi.getInt(chiave)));
            }
        }
        // The fallback set is added before the default weights are filled in, so fallback penances
        // also get weight 1.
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
        intercessioneAttesa = Math.max(0, config.getInt("favors.intercession-wait-hours", 6)) * 3_600_000L;
        intercessioneAttesaCulto = Math.max(0, config.getInt("favors.intercession-cult-wait-hours", 2)) * 3_600_000L;
        Material reliquia = Material.matchMaterial(config.getString("favors.relic-item", "GOLDEN_SWORD"));
        // Falls back to GOLDEN_SWORD when the name is unknown or does not name an item.
        reliquiaOggetto = reliquia != null && reliquia.isItem() ? reliquia : Material.GOLDEN_SWORD;
        reliquiaFede = Math.max(0, config.getInt("favors.relic-faith", 200));
        reliquiaUsi = Math.max(1, config.getInt("favors.relic-uses", 8));
        reliquiaSecondi = Math.max(1, config.getInt("favors.relic-seconds", 20));
        reliquiaProbabilita = Math.max(0, Math.min(100, config.getInt("favors.relic-chance", 10)));
        // Days are converted at 86_400_000 ms each.
        reliquiaAttesa = Math.max(0, config.getInt("favors.relic-wait-days", 3)) * 86_400_000L;
        arenaUccisioni = Math.max(1, config.getInt("challenges.arena-kills", 3));
        campioneMillis = Math.max(1, config.getInt("challenges.champion-minutes", 8)) * 60_000L;
        castigoLeggeroMinuti = Math.max(1, config.getInt("challenges.light-punishment-minutes", 2));
        cooperativaMoltiplicatore = Math.max(1, config.getInt("challenges.coop-multiplier", 2));
        fazioniRaggio = Math.max(4, config.getInt("factions.radius", 24));
        fazioniDistanza = Math.max(0, config.getInt("factions.min-distance", 30));
        // Fractional minutes are allowed, with a floor of 0.01 minutes (600 ms). For example, 1.0
        // gives 60_000 ms and 0.5 gives 30_000 ms.
        millisPerTronco = Math.max(4L, (long) (Math.max(0.01, config.getDouble("factions.minutes-per-log", 1.0)) * 60_000.0));
        // The wood cap is at least 0.1 hours (360_000 ms) and never less than one log's time. For
        // example, 2.0 gives 7_200_000 ms.
        legnaTettoMillis = Math.max(millisPerTronco, (long) (Math.max(0.1, config.getDouble("factions.wood-max-hours", 2.0)) * 3_600_000.0));
        fazioniGiorniAssenza = Math.max(0, config.getInt("factions.absent-days", 7));
        giorniRotturaFocolare = Math.max(0, config.getInt("factions.no-wood-days-break", 3));
        fazioniConfine = config.getBoolean("factions.border", true);
        Material materialeConfine = Material.matchMaterial(config.getString("factions.border-material", "STONE_BRICKS"));
        // Falls back to STONE_BRICKS when the name is unknown or does not name a block.
        fazioniConfineMateriale = materialeConfine != null && materialeConfine.isBlock() ? materialeConfine : Material.STONE_BRICKS;
        fazioniMobDanno = config.getBoolean("factions.mob-damage", true);
        fazioniMobFuori = config.getBoolean("factions.mob-out", true);
        alleanzeMassime = Math.max(0, config.getInt("factions.max-alliances", 3));
        alleanzaAttesaMillis = Math.max(0, config.getInt("factions.alliance-war-wait-hours", 24)) * 3_600_000L;
        esplosioneMargine = Math.max(0, config.getInt("factions.explosion-margin", 8));
        // Fractional minutes are allowed. The cast truncates toward zero, so 2.5 gives 150_000 ms.
        // Zero is allowed here and in the two caps below.
        esplosioneMillis = (long) (Math.max(0.0, config.getDouble("factions.explosion-minutes", 3.0)) * 60_000.0);
        esplosioneTettoOffline = (long) (Math.max(0.0, config.getDouble("factions.explosion-cap-offline", 2.0)) * 60_000.0);
        esplosioneTettoOnline = (long) (Math.max(0.0, config.getDouble("factions.explosion-cap-online", 7.0)) * 60_000.0);
        // At least one minute, and the radius factor below is at least 1.0.
        attaccoMillis = (long) (Math.max(1.0, config.getDouble("factions.attack-minutes", 5.0)) * 60_000.0);
        attaccoFattore = Math.max(1.0, config.getDouble("factions.attack-radius-factor", 2.0));
        guerraPresentiPercento = Math.max(0, Math.min(100, config.getInt("wars.online-percent", 50)));
        guerraAttesaMillis = Math.max(0, config.getInt("wars.wait-hours", 24)) * 3_600_000L;
        guerraDurataMillis = Math.max(1, config.getInt("wars.duration-minutes", 60)) * 60_000L;
        uccisioneMillis = (long) (Math.max(0.0, config.getDouble("wars.kill-minutes", 5.0)) * 60_000.0);
        difesaMillis = (long) (Math.max(0.0, config.getDouble("wars.defense-minutes", 2.0)) * 60_000.0);
        crociataPresentiPercento = Math.max(0, Math.min(100, config.getInt("crusades.online-percent", 50)));
        crociataAttesaGiorni = Math.max(0, config.getInt("crusades.wait-days", 3));
        crociataMillis = Math.max(1, config.getInt("crusades.minutes", 15)) * 60_000L;
        crociataTpMillis = Math.max(0, config.getInt("crusades.tp-wait-seconds", 30)) * 1000L;
        crociataUccisioni = Math.max(1, config.getInt("crusades.kills", 10));
        crociataPremioVolte = Math.max(1, config.getInt("crusades.reward-times", 3));
        crociataUmoreVittoria = Math.max(0, config.getInt("crusades.mood-victory", 10));
        desecrazioneUmore = Math.max(0, config.getInt("crusades.desecration-mood", 10));
        desecrazioneFede = Math.max(0, config.getInt("crusades.desecration-faith", 5));
        desecrazioneAttesaMillis = Math.max(0, config.getInt("crusades.desecration-wait-seconds", 60)) * 1000L;
        sacrificiMob = sacrifici("missions.sacrifices");
        sacrificioDistanza = Math.max(1, config.getInt("missions.sacrifice-distance", 10));
        sospesoGraziaMillis = Math.max(0, config.getInt("missions.airborne-grace-seconds", 60)) * 1000L;
        // Biome names are lower-cased and stripped of "minecraft:". This makes "minecraft:desert",
        // "DESERT" and "desert" the same entry.
        Set<String> biomi = new HashSet<>();
        for (String bioma : config.getStringList("missions.pilgrimage-biomes")) {
            biomi.add(bioma.trim().toLowerCase(java.util.Locale.ROOT).replace("minecraft:", ""));
        }
        pellegrinaggioBiomi = biomi;
        antiFurbiSacrificio = Math.max(1, config.getInt("missions.anti-cheat-sacrifice", 16));
        fulminiCastigo = Math.max(1, config.getInt("punishments.lightnings", 3));
        fulminiMinimo = Math.max(1, config.getInt("punishments.lightning-interval-min-seconds", 30));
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
        // A section that is present but empty also falls back to the defaults. An empty map in the
        // config therefore cannot switch all offering values off.
        if ((sezioneValori == null || sezioneValori.getKeys(false).isEmpty())
                && config.getDefaults() != null) {
            sezioneValori = config.getDefaults().getConfigurationSection("offerings.values");
        }
        Map<String, Double> valori = new HashMap<>();
        if (sezioneValori != null) {
            for (String voce : sezioneValori.getKeys(false)) {
                // Keys are normalized through Metrica.materiale. Unrecognized keys are logged and
                // skipped. When two keys normalize to the same name, the later one in iteration
                // order replaces the earlier.
                String chiave = Metrica.materiale(voce);
                if (chiave == null) {
                    getLogger().warning(Lang.t(null, "main.log-bad-item",
                            "path", "offerings.values", "value", voce));
                    continue;
                }
                // A negative value becomes 0.
                valori.put(chiave, Math.max(0.0, sezioneValori.getDouble(voce)));
            }
        }
        offerteValori = valori;
        offerteOffensive = new HashSet<>(oggetti("offerings.offensive"));
        valorePerFede = Math.max(0.1, config.getDouble("offerings.value-per-faith", 8.0));
        tettoFedeOfferte = Math.max(0, config.getInt("offerings.faith-per-day", 20));
        valorePerUmore = Math.max(0.1, config.getDouble("offerings.value-per-mood", 16.0));
        tettoUmoreOfferte = Math.max(0, config.getInt("offerings.mood-per-day", 5));
        // Configured as a whole percent, stored as a fraction clamped to 0..1. For example, 90
        // gives 0.9.
        integritaMinima = Math.max(0.0, Math.min(1.0, config.getInt("offerings.min-durability-percent", 90) / 100.0));
        // Also a fraction, with no upper bound. For example, 25 gives 0.25.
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
        // Percent of the purge, kept within 1..100.
        epurazioneServe = Math.max(1, Math.min(100, config.getInt("missions.purge-percent", 50)));
        epurazioneGolemVita = Math.max(1, Math.min(1000, config.getInt("missions.purge-golem-health", 150)));
        // A speed percent of 10..300 is stored as a factor of 0.1..3.0. For example, 130 gives
        // 1.3.
        epurazioneGolemVelocita = Math.max(10, Math.min(300, config.getInt("missions.purge-golem-speed-percent", 130))) / 100.0;
        // Never more than the length of Epurazioni.POSTI_GOLEM.
        epurazioneGolemMassimo = Math.max(1, Math.min(Epurazioni.POSTI_GOLEM.length, config.getInt("missions.purge-golem-max", 4)));
        epurazioneMasso = Math.max(0, config.getInt("missions.purge-boulder-damage", 6));
        epurazioneGenitoreVita = Math.max(1, Math.min(1000, config.getInt("missions.purge-parent-health", 40)));
        // For example, 200 gives 2.0. There is no upper bound.
        epurazioneBalestra = Math.max(0, config.getInt("missions.purge-crossbow-percent", 200)) / 100.0;
        rinunceMassime = Math.max(0, config.getInt("missions.max-refusals", 4));
        rinunciaMillis = Math.max(0, config.getInt("missions.refuse-minutes", 5)) * 60_000L;
        animali = nomi("missions.animals", false);
        // Each entry has the form "ITEM [amount] [MATERIAL]". The amount defaults to 8 and is
        // stored as a string of at least 1.
        List<String[]> oggetti = new ArrayList<>();
        for (String voce : config.getStringList("missions.animal-items")) {
            String[] parti = voce.trim().split("\\s+");
            String oggetto = Metrica.materiale(parti[0]);
            // A missing third part is stored as an empty string. It passes the null check below,
            // while a third part that is present but unrecognized rejects the entry.
            String materia = parti.length > 2 ? Metrica.materiale(parti[2]) : "";
            int quantita = 8;
            try {
                if (parti.length > 1) {
                    quantita = Integer.parseInt(parti[1]);
                }
            } catch (NumberFormatException errore) {
                // Unlike the gift list, a bad amount rejects the whole entry. Clearing the item
                // sends it down the same warning path.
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
        sospesoImpalcature = Math.max(0, Math.min(64, config.getInt("missions.airborne-scaffolding", 64)));
        aiutoTieni = Math.max(0, config.getInt("missions.help-keep", 3));
        aiutoPrimoMillis = Math.max(0, config.getInt("missions.help-first-seconds", 30)) * 1000L;
        aiutoOgniMillis = Math.max(5, config.getInt("missions.help-every-seconds", 20)) * 1000L;
        cacciaTpaDopoMillis = Math.max(0, config.getInt("hunt.tpa-after-minutes", 2)) * 60_000L;
        cacciaTpaAttesaMillis = Math.max(0, config.getInt("hunt.tpa-wait-seconds", 60)) * 1000L;
        rifugioMillis = Math.max(0, config.getInt("hunt.refuge-seconds", 60)) * 1000L;
        ostacoliProbabilita = Math.max(0, Math.min(100, config.getInt("missions.obstacle-chance", 50)));
        List<EntityType> tipiMissione = new ArrayList<>();
        for (String voce : config.getStringList("missions.obstacle-mobs")) {
            EntityType tipo = null;
            try {
                // valueOf throws on an unknown name. The exception is swallowed, and the type
                // stays null so the check below logs it.
                tipo = EntityType.valueOf(voce.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException errore) {
                // Nome non valido: segnalato qui sotto
            }
            // The entity class is checked for null first, because isAssignableFrom throws on a
            // null argument. Only living, spawnable types whose class is a Mob subtype are kept.
            if (tipo == null || !tipo.isAlive() || !tipo.isSpawnable()
                    || tipo.getEntityClass() == null
                    || !Mob.class.isAssignableFrom(tipo.getEntityClass())) {
                getLogger().warning(Lang.t(null, "main.log-bad-mob",
                        "path", "missions.obstacle-mobs", "value", voce));
                continue;
            }
            tipiMissione.add(tipo);
        }
        ostacoliMob = tipiMissione;
        ostacoliOndata = Math.max(0, config.getInt("missions.obstacle-wave", 2));
        ostacoliMassimo = Math.max(1, config.getInt("missions.obstacle-max", 4));
        ostacoliPrimoMillis = Math.max(0, config.getInt("missions.obstacle-first-seconds", 60)) * 1000L;
        ostacoliMinimoMillis = Math.max(1, config.getInt("missions.obstacle-min-minutes", 2)) * 60_000L;
        // The product is already long before the comparison. A maximum below the minimum, negative
        // values included, becomes the minimum.
        ostacoliMassimoMillis = Math.max(ostacoliMinimoMillis, config.getInt("missions.obstacle-max-minutes", 4) * 60_000L);
        difesaAltareMillis = Math.max(1, config.getInt("missions.defense-minutes", 10)) * 60_000L;
        difesaPrimaMillis = Math.max(0, config.getInt("missions.defense-first-seconds", 25)) * 1000L;
        difesaPausaMillis = Math.max(0, config.getInt("missions.defense-pause-seconds", 20)) * 1000L;
        // At least 10 seconds.
        difesaArrivoMillis = Math.max(10, config.getInt("missions.defense-reach-seconds", 60)) * 1000L;
        difesaVita = Math.max(1, config.getInt("missions.defense-altar-health", 100));
        difesaColpo = Math.max(0, config.getInt("missions.defense-hit", 10));
        difesaBase = Math.max(1, config.getInt("missions.defense-mobs-base", 4));
        difesaPerGiocatore = Math.max(0, config.getInt("missions.defense-mobs-per-player", 2));
        // At most 60 defense mobs and 1..6 portals.
        difesaMassimo = Math.max(1, Math.min(60, config.getInt("missions.defense-mobs-max", 20)));
        difesaPortali = Math.max(1, Math.min(6, config.getInt("missions.defense-portals", 3)));
        difesaPortaleMin = Math.max(6, config.getInt("missions.defense-portal-min", 18));
        // The portal distance is at least 6, and its maximum is never below its minimum.
        difesaPortaleMax = Math.max(difesaPortaleMin, config.getInt("missions.defense-portal-max", 28));
        // Each entry is one wave, made of mob names separated by whitespace. Names that mob()
        // cannot resolve are dropped from the wave.
        List<List<EntityType>> ondate = new ArrayList<>();
        for (String voce : config.getStringList("missions.defense-waves")) {
            List<EntityType> onda = new ArrayList<>();
            for (String parte : voce.trim().split("\\s+")) {
                EntityType tipo = mob(parte, "missions.defense-waves");
                if (tipo != null) {
                    onda.add(tipo);
                }
            }
            // A wave left with no valid mob is not added, so every stored wave has at least one
            // type.
            if (!onda.isEmpty()) {
                ondate.add(onda);
            }
        }
        difesaOndate = ondate;
        // "none" o un valore vuoto spengono il campione
        String nomeCampione = config.getString("missions.defense-champion", "VINDICATOR");
        // The champion is also null when mob() cannot resolve the name.
        difesaCampione = (nomeCampione == null || nomeCampione.isBlank()
                || nomeCampione.equalsIgnoreCase("none"))
                ? null : mob(nomeCampione, "missions.defense-champion");
        difesaCampioneVita = Math.max(1, Math.min(1000, config.getInt("missions.defense-champion-health", 80)));
        difesaCampioneColpo = Math.max(0, config.getInt("missions.defense-champion-hit", 30));
        idraMillis = Math.max(1, config.getInt("missions.hydra-minutes", 10)) * 60_000L;
        // The hydra distance is at least 10, and the far distance is never below it.
        idraMinimo = Math.max(10, config.getInt("missions.hydra-min", 30));
        idraLontano = Math.max(idraMinimo, config.getInt("missions.hydra-max", 70));
        // Chained clamps keep base ≤ start ≤ max ≤ 16 heads.
        idraBase = Math.max(1, Math.min(16, config.getInt("missions.hydra-heads-base", 2)));
        idraInizio = Math.max(idraBase, Math.min(16, config.getInt("missions.hydra-heads-start-max", 5)));
        idraTesteMassimo = Math.max(idraInizio, Math.min(16, config.getInt("missions.hydra-heads-max", 8)));
        // Spit damage is kept within 0..40.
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
        // Falls back to HUSK when the configured head cannot be resolved.
        idraTesta = tipoTesta != null ? tipoTesta : EntityType.HUSK;
        idraVita = Math.max(1, Math.min(1000, config.getInt("missions.hydra-head-health", 30)));
        // At least 2 seconds.
        idraBruciaMillis = Math.max(2, config.getInt("missions.hydra-burn-seconds", 7)) * 1000L;
        // Each entry must have exactly two parts, "ITEM MOB". Any other count makes the item null.
        Map<String, String> fonti = new HashMap<>();
        for (String voce : config.getStringList("missions.item-sources")) {
            String[] parti = voce.trim().split("\\s+");
            String oggetto = parti.length == 2 ? Metrica.materiale(parti[0]) : null;
            EntityType tipo = parti.length == 2 ? mob(parti[1], "missions.item-sources") : null;
            if (oggetto == null || tipo == null) {
                // The warning here covers only a bad item or a wrong part count. An entry with a
                // good item and a bad mob is skipped without a message from this loop.
                if (oggetto == null) {
                    getLogger().warning(Lang.t(null, "main.log-bad-name",
                            "path", "missions.item-sources", "value", voce));
                }
                continue;
            }
            // The mob is stored by enum name. A later entry for the same item replaces an earlier
            // one.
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
        // The airborne maximum is never below its minimum.
        sospesoMassimo = Math.max(sospesoMinimo, config.getInt("missions.airborne-max", 300));
        // Creato una volta sola, poi ricaricato a ogni lettura del config
        if (sospesi == null) {
            sospesi = new Sospesi(this);
        }
        // Reloaded on every call, including the first, right after creation.
        sospesi.carica(config);
        radunoMillis = Math.max(0, config.getInt("missions.gather-seconds", 10)) * 1000L;
        combattimentoAcceso = config.getBoolean("missions.combat-check", true);
        combattimentoAttesaMillis = Math.max(0, config.getInt("missions.combat-wait-seconds", 60)) * 1000L;
        // Fractional minutes are allowed and kept within 0..30. For example, 5.0 gives 300_000 ms.
        preparaMillis = (long) (Math.max(0.0, Math.min(30.0, config.getDouble("missions.prepare-minutes", 5.0))) * 60_000.0);
        preparaTipi = Missioni.tipi(config.getStringList("missions.prepare-types"),
                nome -> getLogger().warning(Lang.t(null, "main.log-bad-name",
                        "path", "missions.prepare-types", "value", nome)));
        staccoAcceso = config.getBoolean("speech-separator", true);
        // Kept within 0..100 blank lines.
        staccoVuote = Math.max(0, Math.min(100, config.getInt("speech-blank-lines", 1)));

        // --- Maledizione ----------------------------------------------------
        maledizioneMillis = Math.max(0, config.getInt("offerings.curse-minutes", 10)) * 60_000L;
        maledizionePerdono = Math.max(1, config.getInt("offerings.curse-forgiveness", 16));

        // --- Scudo ----------------------------------------------------------
        scudo = config.getBoolean("favors.shield", true);
        scudoAttesa = Math.max(1, config.getInt("favors.shield-hours", 1)) * 3_600_000L;
        soccorsoMillis = Math.max(1, config.getInt("favors.rescue-minutes", 30)) * 60_000L;
        oggettiBase = Math.max(1, config.getInt("rewards.base-items", 2));

        // Gli indici dipendono dalle impostazioni appena rilette
        if (protezione != null) {
            // Each of these may still be null; a null one is skipped.
            protezione.ricostruisciIndice();
        }
        if (fazioni != null) {
            fazioni.ricostruisciIndice();
        }
        if (miracoli != null) {
            miracoli.carica();
        }
    }

}
