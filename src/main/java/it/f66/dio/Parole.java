/*
 * Resolves command words typed in Italian, in English or in the server's translated wording to one
 * Italian internal form, and turns internal forms back into on-screen text and tab suggestions.
 * The class initializer builds two fixed tables from PAROLE: INGLESE maps Italian to English, and
 * CANONICA maps every accepted fixed spelling to Italian. A third table is built lazily on first
 * use and maps each translated word back to Italian. voce and it handle input: they lowercase the
 * text, try the fixed table, then the translated one. mostra and suggerisci go the other way
 * through Lang.t with the key "words." plus the English form. dimentica must be called when the
 * language changes, so the lazy table is rebuilt with the new wording.
 */
package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * Le parole del gioco: i nomi dei sottocomandi e delle categorie, in italiano e in inglese.
 *
 * <p>Ogni parola si accetta in entrambe le lingue e anche nella forma tradotta nella lingua del
 * server ({@code words.*}). La forma interna è l'italiano; da qui escono anche i suggerimenti
 * del tasto Tab (via {@link #suggerisci}).
 */
final class Parole {

    /**
     * Private and empty, so the class cannot be instantiated and is used only through its static
     * members and tables.
     */
    private Parole() {}

    /** Traduzione delle chiavi del config, e delle voci a testo libero, dall'italiano all'inglese. */
    static final Config.Traduzione TRADUZIONE = new Config.Traduzione(2,
            java.util.Map.ofEntries(
                    java.util.Map.entry("abilitato", "enabled"),
                    java.util.Map.entry("animali", "animals"),
                    java.util.Map.entry("anti-furbi", "anti-cheat"),
                    java.util.Map.entry("anti-furbi-malus-minuti", "anti-cheat-malus-minutes"),
                    java.util.Map.entry("anti-furbi-sacrificio", "anti-cheat-sacrifice"),
                    java.util.Map.entry("anti-furbi-tolleranza", "anti-cheat-tolerance"),
                    java.util.Map.entry("arena-uccisioni", "arena-kills"),
                    java.util.Map.entry("assenza-giorni", "absence-days"),
                    java.util.Map.entry("attesa-dopo-divorzio-giorni", "wait-after-divorce-days"),
                    java.util.Map.entry("attesa-dopo-fallimento-minuti", "wait-after-failure-minutes"),
                    java.util.Map.entry("attesa-giorni", "wait-days"),
                    java.util.Map.entry("attesa-ore", "wait-hours"),
                    java.util.Map.entry("avvisi-minuti", "warning-minutes"),
                    java.util.Map.entry("avviso-ms", "warn-ms"),
                    java.util.Map.entry("blocchi", "blocks"),
                    java.util.Map.entry("caccia", "hunt"),
                    java.util.Map.entry("calo-minimo", "decay-min"),
                    java.util.Map.entry("calo-per-membro", "decay-per-member"),
                    java.util.Map.entry("calo-senza-altare", "decay-without-altar"),
                    java.util.Map.entry("campione", "champion"),
                    java.util.Map.entry("campione-minuti", "champion-minutes"),
                    java.util.Map.entry("castigo-leggero-minuti", "light-punishment-minutes"),
                    java.util.Map.entry("cerimonia-minuti", "ceremony-minutes"),
                    java.util.Map.entry("chiamata-minuti", "call-minutes"),
                    java.util.Map.entry("cibi", "foods"),
                    java.util.Map.entry("cielo-scuro-secondi", "dark-sky-seconds"),
                    java.util.Map.entry("comandamenti", "commandments"),
                    java.util.Map.entry("comandamento-rispettato", "commandment-kept"),
                    java.util.Map.entry("comandamento-violato", "commandment-broken"),
                    java.util.Map.entry("comandi-vietati", "banned-commands"),
                    java.util.Map.entry("confine", "border"),
                    java.util.Map.entry("confine-cooldown-minuti", "border-cooldown-minutes"),
                    java.util.Map.entry("confine-materiale", "border-material"),
                    java.util.Map.entry("contenitori-per-giocatore", "containers-per-player"),
                    java.util.Map.entry("controllo-minuti", "check-minutes"),
                    java.util.Map.entry("cooperativa", "coop"),
                    java.util.Map.entry("cooperativa-moltiplicatore", "coop-multiplier"),
                    java.util.Map.entry("costruzione", "build"),
                    java.util.Map.entry("costruzione-minuti", "build-minutes"),
                    java.util.Map.entry("cotture", "cooking"),
                    java.util.Map.entry("crociate", "crusades"),
                    java.util.Map.entry("csv-secondi", "csv-seconds"),
                    java.util.Map.entry("cuoci", "cook"),
                    java.util.Map.entry("danni", "damage"),
                    java.util.Map.entry("dati", "data"),
                    java.util.Map.entry("decadimento-giorni", "decay-days"),
                    java.util.Map.entry("deposto-giorni", "deposed-days"),
                    java.util.Map.entry("desecrazione-attesa-secondi", "desecration-wait-seconds"),
                    java.util.Map.entry("desecrazione-fede", "desecration-faith"),
                    java.util.Map.entry("desecrazione-umore", "desecration-mood"),
                    java.util.Map.entry("desideri", "wishes"),
                    java.util.Map.entry("diamante", "diamond"),
                    java.util.Map.entry("difesa-minuti", "defense-minutes"),
                    java.util.Map.entry("disgrazia-minuti", "disgrace-minutes"),
                    java.util.Map.entry("distanza-minima", "min-distance"),
                    java.util.Map.entry("distanza-minima-altari", "min-altar-distance"),
                    java.util.Map.entry("domanda-massima", "demand-max"),
                    java.util.Map.entry("domanda-minima", "demand-min"),
                    java.util.Map.entry("doni", "gifts"),
                    java.util.Map.entry("dono-probabilita", "gift-chance"),
                    java.util.Map.entry("durata-massima-minuti", "max-duration-minutes"),
                    java.util.Map.entry("durata-minima-minuti", "min-duration-minutes"),
                    java.util.Map.entry("durata-minuti", "duration-minutes"),
                    java.util.Map.entry("elementi-per-tick", "items-per-tick"),
                    java.util.Map.entry("esclusi", "excluded"),
                    java.util.Map.entry("esonero-giorni", "exemption-days"),
                    java.util.Map.entry("esperienza", "experience"),
                    java.util.Map.entry("esperienza-livello", "experience-level"),
                    java.util.Map.entry("esperienza-percento", "experience-percent"),
                    java.util.Map.entry("esplosione", "explosion"),
                    java.util.Map.entry("esplosione-margine", "explosion-margin"),
                    java.util.Map.entry("esplosione-minuti", "explosion-minutes"),
                    java.util.Map.entry("esplosione-rendimento", "explosion-falloff"),
                    java.util.Map.entry("esplosioni", "explosions"),
                    java.util.Map.entry("favori", "favors"),
                    java.util.Map.entry("fazioni", "factions"),
                    java.util.Map.entry("fede", "faith"),
                    java.util.Map.entry("fede-al-giorno", "faith-per-day"),
                    java.util.Map.entry("fede-cardinale", "faith-cardinal"),
                    java.util.Map.entry("fede-condivisa-percento", "shared-faith-percent"),
                    java.util.Map.entry("fede-difesa", "defense-faith"),
                    java.util.Map.entry("fede-papa", "faith-pope"),
                    java.util.Map.entry("fede-vescovo", "faith-bishop"),
                    java.util.Map.entry("ferro", "iron"),
                    java.util.Map.entry("finestra-minuti", "window-minutes"),
                    java.util.Map.entry("fuga-minuti", "escape-minutes"),
                    java.util.Map.entry("fulmine-danni", "lightning-damage"),
                    java.util.Map.entry("fulmini", "lightnings"),
                    java.util.Map.entry("fulmini-intervallo-massimo-secondi", "lightning-interval-max-seconds"),
                    java.util.Map.entry("fulmini-intervallo-minimo-secondi", "lightning-interval-min-seconds"),
                    java.util.Map.entry("fuoco", "fire"),
                    java.util.Map.entry("furia-minuti", "fury-minutes"),
                    java.util.Map.entry("furioso-raggio-minimo", "furious-min-radius"),
                    java.util.Map.entry("furioso-riduzione-raggio", "furious-radius-reduction"),
                    java.util.Map.entry("gara", "race"),
                    java.util.Map.entry("gerarchia", "hierarchy"),
                    java.util.Map.entry("giorni-assenza", "absent-days"),
                    java.util.Map.entry("giorni-furioso-abbandono", "furious-days-abandon"),
                    java.util.Map.entry("giorni-prega", "pray-days"),
                    java.util.Map.entry("giorni-senza-legna-rottura", "no-wood-days-break"),
                    java.util.Map.entry("giorni-sollecito", "reminder-days"),
                    java.util.Map.entry("giorni-trascurato", "neglected-days"),
                    java.util.Map.entry("grazia-benedizione", "grace-blessing"),
                    java.util.Map.entry("grazia-cibo", "grace-food"),
                    java.util.Map.entry("grazia-cura", "grace-heal"),
                    java.util.Map.entry("grazia-missione", "grace-mission"),
                    java.util.Map.entry("grazie-al-giorno", "graces-per-day"),
                    java.util.Map.entry("grazie-attesa-minuti", "graces-wait-minutes"),
                    java.util.Map.entry("guerre", "wars"),
                    java.util.Map.entry("incantesimo-percento", "enchantment-percent"),
                    java.util.Map.entry("incantesimo-probabilita", "enchantment-chance"),
                    java.util.Map.entry("integrita-minima-percento", "min-durability-percent"),
                    java.util.Map.entry("intercessione-attesa-culto-ore", "intercession-cult-wait-hours"),
                    java.util.Map.entry("intercessione-attesa-ore", "intercession-wait-hours"),
                    java.util.Map.entry("intercessione-fede", "intercession-faith"),
                    java.util.Map.entry("intercessione-minuti", "intercession-minutes"),
                    java.util.Map.entry("intercessione-offerta", "intercession-offering"),
                    java.util.Map.entry("intervallo-minuti", "interval-minutes"),
                    java.util.Map.entry("inutile-secondi", "worthless-seconds"),
                    java.util.Map.entry("inutile-umore", "worthless-mood"),
                    java.util.Map.entry("invito-validita-minuti", "invite-valid-minutes"),
                    java.util.Map.entry("legna-massimo-ore", "wood-max-hours"),
                    java.util.Map.entry("legno", "wood"),
                    java.util.Map.entry("letti", "beds"),
                    java.util.Map.entry("letto-rompe-blocchi", "bed-breaks-blocks"),
                    java.util.Map.entry("liquidi", "liquids"),
                    java.util.Map.entry("livello", "level"),
                    java.util.Map.entry("loquacita", "talkativeness"),
                    java.util.Map.entry("lunghezza-massima", "max-length"),
                    java.util.Map.entry("luogo-minuti", "place-minutes"),
                    java.util.Map.entry("maledizione-minuti", "curse-minutes"),
                    java.util.Map.entry("maledizione-perdono", "curse-forgiveness"),
                    java.util.Map.entry("malus-minuti", "malus-minutes"),
                    java.util.Map.entry("mappa", "map"),
                    java.util.Map.entry("mappa-imprecisione-pellegrinaggio", "map-pilgrimage-inaccuracy"),
                    java.util.Map.entry("massimo", "max"),
                    java.util.Map.entry("massimo-al-giorno", "max-per-day"),
                    java.util.Map.entry("massimo-per-giocatore", "max-per-player"),
                    java.util.Map.entry("matrimonio", "marriage"),
                    java.util.Map.entry("mattanza", "slaughter"),
                    java.util.Map.entry("metrica", "metrics"),
                    java.util.Map.entry("migrazione-attesa-minuti", "migration-wait-minutes"),
                    java.util.Map.entry("minimo", "min"),
                    java.util.Map.entry("minimo-posseduto", "min-owned"),
                    java.util.Map.entry("minuti", "minutes"),
                    java.util.Map.entry("minuti-per-tronco", "minutes-per-log"),
                    java.util.Map.entry("missioni", "missions"),
                    java.util.Map.entry("missioni-papa", "missions-pope"),
                    java.util.Map.entry("mob-danno", "mob-damage"),
                    java.util.Map.entry("mob-distanza", "mob-distance"),
                    java.util.Map.entry("mob-fuori", "mob-out"),
                    java.util.Map.entry("mob-ostile-sacro", "hostile-sacred-mob"),
                    java.util.Map.entry("mob-ostili", "hostile-mobs"),
                    java.util.Map.entry("mob-pacifici", "passive-mobs"),
                    java.util.Map.entry("moltiplicatore", "multiplier"),
                    java.util.Map.entry("morti-massime", "max-deaths"),
                    java.util.Map.entry("nausea-secondi", "nausea-seconds"),
                    java.util.Map.entry("nozze", "wedding"),
                    java.util.Map.entry("offensive", "offensive"),
                    java.util.Map.entry("offerte", "offerings"),
                    java.util.Map.entry("offesa-secondi", "insult-seconds"),
                    java.util.Map.entry("offesa-umore", "insult-mood"),
                    java.util.Map.entry("oggetti", "items"),
                    java.util.Map.entry("oggetti-animali", "animal-items"),
                    java.util.Map.entry("oggetti-base", "base-items"),
                    java.util.Map.entry("ore-papa", "hours-pope"),
                    java.util.Map.entry("pazienza-membro", "member-patience"),
                    java.util.Map.entry("pellegrinaggio", "pilgrimage"),
                    java.util.Map.entry("pellegrinaggio-biomi", "pilgrimage-biomes"),
                    java.util.Map.entry("pellegrinaggio-massimo", "pilgrimage-max"),
                    java.util.Map.entry("pellegrinaggio-minimo", "pilgrimage-min"),
                    java.util.Map.entry("pellegrinaggio-minuti", "pilgrimage-minutes"),
                    java.util.Map.entry("percento-del-posseduto", "percent-of-owned"),
                    java.util.Map.entry("perdono-minuti", "forgiveness-minutes"),
                    java.util.Map.entry("permalosita-massima", "touchiness-max"),
                    java.util.Map.entry("permalosita-minima", "touchiness-min"),
                    java.util.Map.entry("pesi", "weights"),
                    java.util.Map.entry("pietra", "stone"),
                    java.util.Map.entry("pistoni", "pistons"),
                    java.util.Map.entry("porta", "bring"),
                    java.util.Map.entry("potenza", "power"),
                    java.util.Map.entry("potere-dimezzamento-ore", "power-half-life-hours"),
                    java.util.Map.entry("potere-per-diamante", "power-for-diamond"),
                    java.util.Map.entry("potere-per-ferro", "power-for-iron"),
                    java.util.Map.entry("prede-probabilita", "prey-chance"),
                    java.util.Map.entry("prega-secondi", "pray-seconds"),
                    java.util.Map.entry("preghiera", "prayer"),
                    java.util.Map.entry("preghiera-cooldown-minuti", "prayer-cooldown-minutes"),
                    java.util.Map.entry("preghiere-con-fede-al-giorno", "faith-prayers-per-day"),
                    java.util.Map.entry("premio-volte", "reward-times"),
                    java.util.Map.entry("presenti-percento", "online-percent"),
                    java.util.Map.entry("promemoria-senza-altare-minuti", "no-altar-reminder-minutes"),
                    java.util.Map.entry("proposta-secondi", "proposal-seconds"),
                    java.util.Map.entry("protezione", "protection"),
                    java.util.Map.entry("protezione-danni", "protection-damage"),
                    java.util.Map.entry("protezione-minuti", "protection-minutes"),
                    java.util.Map.entry("provvede", "provide"),
                    java.util.Map.entry("provvede-ore", "provide-hours"),
                    java.util.Map.entry("punizione-eresia", "heresy-punishment"),
                    java.util.Map.entry("punizioni", "punishments"),
                    java.util.Map.entry("punti-base", "base-points"),
                    java.util.Map.entry("quanti", "count"),
                    java.util.Map.entry("quantita-massima", "amount-max"),
                    java.util.Map.entry("quantita-minima", "amount-min"),
                    java.util.Map.entry("raccolta", "harvest"),
                    java.util.Map.entry("raggio", "radius"),
                    java.util.Map.entry("raggio-casa", "home-radius"),
                    java.util.Map.entry("raggio-default", "default-radius"),
                    java.util.Map.entry("raggiungi", "reach"),
                    java.util.Map.entry("raggiungi-distanza", "reach-distance"),
                    java.util.Map.entry("reliquia-attesa-giorni", "relic-wait-days"),
                    java.util.Map.entry("reliquia-fede", "relic-faith"),
                    java.util.Map.entry("reliquia-oggetto", "relic-item"),
                    java.util.Map.entry("reliquia-probabilita", "relic-chance"),
                    java.util.Map.entry("reliquia-secondi", "relic-seconds"),
                    java.util.Map.entry("reliquia-usi", "relic-uses"),
                    java.util.Map.entry("resistenza-attesa-secondi", "resistance-wait-seconds"),
                    java.util.Map.entry("resistenza-livello", "resistance-level"),
                    java.util.Map.entry("resistenza-secondi", "resistance-seconds"),
                    java.util.Map.entry("ricompense", "rewards"),
                    java.util.Map.entry("rifugio", "refuge"),
                    java.util.Map.entry("rigenerazione-livello", "regeneration-level"),
                    java.util.Map.entry("rigenerazione-secondi", "regeneration-seconds"),
                    java.util.Map.entry("rinunce-massime", "max-refusals"),
                    java.util.Map.entry("rinuncia-minuti", "refuse-minutes"),
                    java.util.Map.entry("riserva", "fallback"),
                    java.util.Map.entry("ritardo-secondi", "delay-seconds"),
                    java.util.Map.entry("sabotaggio", "sabotage"),
                    java.util.Map.entry("sacrifici", "sacrifices"),
                    java.util.Map.entry("sacrificio", "sacrifice"),
                    java.util.Map.entry("sacrificio-distanza", "sacrifice-distance"),
                    java.util.Map.entry("scomunica-dopo", "excommunicate-after"),
                    java.util.Map.entry("scomunica-ore", "excommunicate-hours"),
                    java.util.Map.entry("scudo", "shield"),
                    java.util.Map.entry("scudo-ore", "shield-hours"),
                    java.util.Map.entry("secondi-fra-salvataggi", "save-interval-seconds"),
                    java.util.Map.entry("segni", "signs"),
                    java.util.Map.entry("senza-altare", "no-altar"),
                    java.util.Map.entry("serrature", "locks"),
                    java.util.Map.entry("sfide", "challenges"),
                    java.util.Map.entry("sigle", "tags"),
                    java.util.Map.entry("soccorso-minuti", "rescue-minutes"),
                    java.util.Map.entry("soglia-disgrazia", "disgrace-threshold"),
                    java.util.Map.entry("soglia-fulmini", "lightning-threshold"),
                    java.util.Map.entry("soglia-letto", "bed-threshold"),
                    java.util.Map.entry("solleciti", "reminders"),
                    java.util.Map.entry("solo-casa", "home-only"),
                    java.util.Map.entry("sospeso", "airborne"),
                    java.util.Map.entry("sospeso-grazia-secondi", "airborne-grace-seconds"),
                    java.util.Map.entry("tempesta-secondi", "storm-seconds"),
                    java.util.Map.entry("tempi", "timings"),
                    java.util.Map.entry("tetto-culto", "cult-cap"),
                    java.util.Map.entry("tipi-di-oggetto", "item-types"),
                    java.util.Map.entry("tp-attesa-secondi", "tp-wait-seconds"),
                    java.util.Map.entry("trasporto", "transport"),
                    java.util.Map.entry("uccidi", "kill"),
                    java.util.Map.entry("uccisione-minuti", "kill-minutes"),
                    java.util.Map.entry("uccisioni", "kills"),
                    java.util.Map.entry("umore", "mood"),
                    java.util.Map.entry("umore-al-giorno", "mood-per-day"),
                    java.util.Map.entry("umore-fallimento", "mood-failure"),
                    java.util.Map.entry("umore-riuscita", "mood-success"),
                    java.util.Map.entry("umore-vittoria", "mood-victory"),
                    java.util.Map.entry("valore-per-fede", "value-per-faith"),
                    java.util.Map.entry("valore-per-umore", "value-per-mood"),
                    java.util.Map.entry("valori", "values"),
                    java.util.Map.entry("voto", "vote"),
                    java.util.Map.entry("wither-minuti", "wither-minutes"),
                    java.util.Map.entry("wither-rompe-blocchi", "wither-breaks-blocks"),
                    java.util.Map.entry("wither-vero", "real-wither"),
                    java.util.Map.entry("rivelazione-probabilita", "revelation-chance")),
            java.util.Map.ofEntries(
                    java.util.Map.entry("freccia zombie", "ARROW ZOMBIE"),
                    java.util.Map.entry("freccia skeleton", "ARROW SKELETON"),
                    java.util.Map.entry("freccia spider", "ARROW SPIDER"),
                    java.util.Map.entry("freccia creeper", "ARROW CREEPER"),
                    java.util.Map.entry("annega zombie", "DROWN ZOMBIE")),
            java.util.List.of());

    /** I sottocomandi e le categorie, coppia per coppia: l'italiano è la forma interna; a fianco
     *  l'inglese, che dà il nome alle chiavi {@code words.*} delle lingue. */
    private static final String[][] PAROLE = {
            {"help", "help"},
            {"info", "info"},
            {"lista", "list"},
            {"top", "top"},
            {"confine", "border"},
            {"sigla", "tag"},
            {"membri", "members"},
            {"pigri", "lazy"},
            {"umore", "mood"},
            {"chiedi", "ask"},
            {"voto", "vote"},
            {"missione", "mission"},
            {"sfida", "challenge"},
            {"crociata", "crusade"},
            {"tp", "tp"},
            {"cerca", "seek"},
            {"grazia", "grace"},
            {"implora", "implore"},
            {"benedici", "bless"},
            {"maledici", "curse"},
            {"sacrificio", "sacrifice"},
            {"rinuncia", "refuse"},
            {"pronto", "ready"},
            {"tabella", "board"},
            {"cadenza", "cadence"},
            {"ostile", "hostile"},
            {"desideri", "wishes"},
            {"c", "c"},
            {"bibbia", "bible"},
            {"sposa", "marry"},
            {"si", "yes"},
            {"no", "no"},
            {"amore", "love"},
            {"divorzia", "divorce"},
            {"esci", "leave"},
            {"invita", "invite"},
            {"approva", "approve"},
            {"promuovi", "promote"},
            {"degrada", "demote"},
            {"scomunica", "excommunicate"},
            {"perdona", "forgive"},
            {"autorizza", "authorize"},
            {"revoca", "revoke"},
            {"migra", "migrate"},
            {"crea", "create"},
            {"elimina", "delete"},
            {"raggio", "radius"},
            {"ricarica", "reload"},
            {"tempi", "timings"},
            {"nascondi", "hide"},
            {"mostra", "show"},
            {"sprofonda", "sink"},
            {"alza", "raise"},
            {"cura", "heal"},
            {"cibo", "food"},
            {"benedizione", "blessing"},
            {"libro", "book"},
            {"chiudi", "close"},
            {"depone", "depose"},
            {"copia", "copy"},
            {"consacra", "consecrate"},
            {"on", "on"},
            {"off", "off"},
            {"azzera", "reset"},
            {"guerra", "war"},
            {"pace", "peace"},
            {"tregua", "truce"},
            {"alleanza", "ally"},
            {"rompi", "unally"},
            {"aggiungi", "add"},
            {"proponi", "propose"},
            {"tempo", "time"},
            {"entra", "join"},
            {"espelli", "kick"},
            {"passa", "transfer"},
            {"sciogli", "disband"},
            {"fidati", "trust"},
            {"sfiducia", "untrust"},
            {"modello", "template"},
            {"tutte", "all"},
            {"culto", "cult"},
            {"fazione", "faction"},
            {"grado", "rank"},
            {"porta", "bring"},
            {"cuoci", "cook"},
            {"uccidi", "kill"},
            {"raggiungi", "reach"},
            {"pellegrinaggio", "pilgrimage"},
            {"caccia", "hunt"},
            {"trasporto", "transport"},
            {"sospeso", "airborne"},
            {"costruzione", "build"},
            {"epurazione", "purge"},
            {"difesa", "defense"},
            {"idra", "hydra"},
            {"gara", "race"},
            {"raccolta", "harvest"},
            {"regole", "rules"},
            {"altare", "altar"},
            {"mattanza", "slaughter"},
            {"arena", "arena"},
            {"campione", "champion"},
            {"cooperativa", "coop"},
            {"parlaop", "speakop"},
            {"azioneop", "actionop"},
            {"punisci", "punish"},
            {"dona", "gift"},
            {"attacca", "attack"},
            {"ritira", "withdraw"},
            {"reset-tentativi", "reset-attempts"},
            {"miracolo", "miracle"},
            {"fedeop", "faithop"},
            {"ownerop", "ownerop"},
            {"notimer", "notimer"},
    };

    /**
     * Maps each Italian internal form to its English partner from PAROLE; it is filled once in the
     * static block and only read afterwards, by inglese and mostra.
     */
    private static final Map<String, String> INGLESE = new HashMap<>();
    /**
     * Maps every fixed accepted spelling (the Italian form, the English form and the accented
     * "sì") to the Italian internal form; all keys are lowercase, so lookups must lowercase their
     * input first.
     */
    private static final Map<String, String> CANONICA = new HashMap<>();

    static {
        // Walks the pairs in array order, and that order decides which pair wins when two
        // spellings collide, as the next lines show.
        for (String[] p : PAROLE) {
            // Keyed by Italian only, so an English word given to inglese or mostra is not found
            // there and passes through unchanged.
            INGLESE.put(p[0], p[1]);
            // A plain put, so an Italian form always maps to itself even when an earlier pair
            // registered the same text as its English word: the Italian reading overwrites it.
            CANONICA.put(p[0], p[0]);
            // putIfAbsent keeps an existing mapping, so an English word that equals an Italian
            // form seen earlier still resolves to that Italian form. Pairs whose two columns are
            // identical, such as "tp" and "tp", are already present after the previous line. When
            // two pairs share an English word, the first pair keeps it.
            CANONICA.putIfAbsent(p[1], p[0]);
        }
        // The key is already lowercase, and lowercasing "SÌ" with Locale.ROOT also gives "sì", so
        // voce finds this entry whatever case the player types.
        CANONICA.put("s\u00ec", "si"); // "sì" è l'italiano con l'accento; "si" resta la forma canonica
    }

    /** La forma canonica (italiana) di ciò che si è scritto, o {@code null} se non è una parola
     *  del gioco: si accetta in entrambe le lingue, a prescindere dalla lingua del server, e in
     *  qualunque maiuscolo/minuscolo. */
    static String voce(String testo) {
        // Null input yields null rather than an exception, and it passes that null on to decide
        // its own fallback.
        if (testo == null) return null;
        // Locale.ROOT gives case folding that does not depend on the server's default locale, so
        // the same input always produces the same key in both tables.
        String b = testo.toLowerCase(Locale.ROOT);
        // Checked first, so a fixed Italian or English spelling always beats a server-language
        // translation that happens to read the same.
        String fissa = CANONICA.get(b); // le forme italiane e i nomi inglesi
        // Example: "List" becomes "list", which CANONICA maps to "lista", and that is returned
        // without building the translated table.
        if (fissa != null) return fissa;
        // Only reached for words that are not fixed spellings. This call may build the translated
        // table on first use, and it returns null when the word is not a game word in the server's
        // language either.
        return tradotte().get(b);       // le parole nella lingua del server
    }

    /** Dimentica il tavolo inverso delle parole tradotte: va chiamato cambiando la lingua
     *  a server acceso. {@link #INGLESE} e {@link #CANONICA} non dipendono dalla lingua. */
    static void dimentica() {
        // Drops the reference rather than clearing the map, so a caller still holding the old map
        // from tradotte() keeps a consistent snapshot. The next call to voce rebuilds the table
        // from the current language texts.
        tradotte = null;
    }

    /** Ogni parola com'è scritta nella lingua del server, all'indietro. Si costruisce alla prima
     *  richiesta e resta finché {@link #dimentica()} non la scarta. */
    private static volatile Map<String, String> tradotte;

    /**
     * Builds the reverse table lazily without locking. Two threads that both see null each build
     * an equivalent map, and the last assignment wins, which causes no harm because both maps come
     * from the same texts.
     */
    private static Map<String, String> tradotte() {
        // Reads the volatile field once into a local, so a concurrent dimentica() between the null
        // check and the return cannot make this method return null.
        Map<String, String> t = tradotte;
        // Null means either the first request or a reset by dimentica().
        if (t == null) {
            // A fresh map is filled completely before it is published, so other threads never see
            // a half-built table through the volatile field.
            t = new HashMap<>();
            // Goes over the same pairs as the static block, in the same order, so if two words
            // translate to the same text, the earlier pair wins.
            for (String[] p : PAROLE) {
                // Looks up "words." plus the English form with a null receiver, lowercases the
                // result with Locale.ROOT to match voce's key, and maps it to the Italian form.
                // For example, if "words.list" reads "Elenco", the key "elenco" maps to "lista".
                t.putIfAbsent(Lang.t(null, "words." + p[1]).toLowerCase(Locale.ROOT), p[0]);
            }
            // The volatile write publishes the finished map to other threads.
            tradotte = t;
        }
        // Returns the local, which is the map just built or the one read at entry, and never null.
        return t;
    }

    /** La forma canonica italiana di una parola, se la si riconosce: per servirsene nel
     *  {@code switch} del comando, dove il sottocomando digitato può essere nell'una o nell'altra
     *  lingua. Ciò che non è una parola del gioco torna in minuscolo ({@code ""} se nullo). */
    static String it(String sottocomando) {
        // Resolves through both the fixed and the translated tables, so the switch in the command
        // code sees one Italian spelling whichever language the player used.
        String voce = voce(sottocomando);
        // Examples: "MEMBERS" gives "membri"; an unknown "Foo" gives "foo"; null gives "", so
        // callers can switch on the result without a null check.
        return voce != null ? voce : sottocomando == null ? "" : sottocomando.toLowerCase(Locale.ROOT);
    }

    /** L'inglese di un sottocomando italiano (la forma del file di lingua), senza ritocchi. */
    static String inglese(String italiano) {
        // Examples: "lista" gives "list"; "list" is not an Italian key and comes back as "list".
        // Unknown input is returned exactly as given, with no lowercasing.
        return INGLESE.getOrDefault(italiano, italiano);
    }

    /** Il sottocomando italiano tradotto per chi riceve (vale solo a schermo). */
    static String mostra(CommandSender riceve, String italiano) {
        // The lookup is case sensitive and expects the exact Italian internal form, such as the
        // value returned by it().
        String en = INGLESE.get(italiano);
        // Unknown words are shown as passed in. Known ones are rendered in the receiver's language
        // through the "words." key built from the English form, so the output can differ from
        // player to player.
        return en == null ? italiano : Lang.t(riceve, "words." + en);
    }

    /** I sottocomandi proposti col Tab, nella lingua di chi guarda; il matching è sul prefisso,
     *  fra le parole della sua lingua. */
    static List<String> suggerisci(CommandSender target, List<String> italiano, String alreadyTyped) {
        // A null typed text becomes the empty prefix, which every word starts with, so the whole
        // list is offered. Lowercasing makes the match ignore case.
        String prefisso = alreadyTyped == null ? "" : alreadyTyped.toLowerCase(Locale.ROOT);
        // A new list on every call, so the caller may change it freely.
        List<String> out = new ArrayList<>();
        // The output keeps the order of the given Italian list, and only its words are considered,
        // not the whole PAROLE table.
        for (String parola : italiano) {
            // Matching runs on the displayed form, so a player who sees English words gets no
            // match for an Italian prefix. For example, "mem" matches "members" but "membri" would
            // not be offered.
            String mostrata = mostra(target, parola);
            // The displayed text is added in its original case; only the comparison is lowercased,
            // so what the player is offered reads as it does in their language file.
            if (mostrata.toLowerCase(Locale.ROOT).startsWith(prefisso)) out.add(mostrata);
        }
        // Can be empty when nothing matches the prefix or the given list is empty.
        return out;
    }

    /** Tutti i sottocomandi nella forma inglese. */
    static List<String> tutteInglesi() {
        // Built fresh on each call from PAROLE, so it always reflects the full table and callers
        // may modify the result.
        List<String> out = new ArrayList<>();
        // Takes the second column in array order. This includes words whose English and Italian
        // forms are identical, such as "help" or "tp".
        for (String[] p : PAROLE) out.add(p[1]);
        // The result has one entry per pair, so its size equals the number of rows in PAROLE.
        return out;
    }
}
