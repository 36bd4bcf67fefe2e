/*
 * Builds every book the plugin hands to players with the Adventure Book API: the personal help
 * manual, the list of gods, a cult's ranking, the player's locks, the pledge request, construction
 * plans and the airborne trial. Text comes from Lang keys carrying `&` colour codes, which riga
 * turns into components. Pages are either built line by line and joined with unisciRighe, or
 * packed from a header plus blocks by Regole.aPagine and flattened by unisci. The static manual
 * chapters are built from config numbers once and cached in the volatile fissi until
 * dimenticaFissi clears it. COMANDI together with puoUsare decides which commands are listed and
 * whether each is coloured as usable.
 */
package it.f66.dio;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Tutto ciò che è libro, qui, separato dalle regole del gioco. */
public final class Libro {
    /** Caratteri massimi per pagina nei capitoli del manuale. */
    static final int CARATTERI_PER_PAGINA = 240;
    /** Righe per pagina. */
    static final int RIGHE = 13;
    /** Pagine massime del libro di aiuto. */
    static final int PAGINE_MASSIME = 95;

    /**
     * Only static members are meant to be used, so the private constructor keeps the class from
     * being instantiated.
     */
    private Libro() {}

    /**
     * Shared by riga for every line of text, so codes such as "&l", "&2" or "&r" inside translated
     * strings become styling rather than literal characters.
     */
    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.legacyAmpersand();

    /**
     * Un comando visibile dal libro di aiuto. Le stringhe sono le chiavi del lang:
     * {@code Lang.t(sender, "book.cmd." + id + ".name" / ".usage" / ".help")}.
     */
    record Comando(String id, boolean clic, Modello.Grado grado, boolean capo, boolean op) {

        /** Nome mostrato; coincide col comando solo quando si può cliccare. */
        String nome(CommandSender sender) { return Lang.t(sender, "book.cmd." + id + ".name"); }
        /** Uso con argomenti. */
        String uso(CommandSender sender) { return Lang.t(sender, "book.cmd." + id + ".usage"); }
        /** Spiegazione in una frase. */
        String spiegazione(CommandSender sender) { return Lang.t(sender, "book.cmd." + id + ".help"); }
        /** Comando da inviare al clic; null se va scritto a mano. */
        String esegui(CommandSender sender) { return clic ? nome(sender) : null; }

        /**
         * These argument-free shortcuts resolve the same keys as the methods above, passing a null
         * sender to Lang.t.
         */
        String nome() { return nome(null); }
        String uso() { return uso(null); }
        String spiegazione() { return spiegazione(null); }
        String esegui() { return esegui(null); }
    }

    /**
     * Short aliases so the COMANDI table stays readable; a grado of null in that table means no
     * rank is required.
     */
    private static final Modello.Grado NOVIZIO = Modello.Grado.NOVIZIO;
    private static final Modello.Grado FEDELE = Modello.Grado.FEDELE;
    private static final Modello.Grado SACERDOTE = Modello.Grado.SACERDOTE;

    /**
     * L'elenco completo da cui si autogenera il libro di aiuto. Il grado è il minimo
     * richiesto per usarlo; {@code capo} lo sblocca anche al fondatore e al Papa, {@code op}
     * lo riserva agli operatori.
     */
    static final List<Comando> COMANDI = List.of(
            new Comando("help", true, null, false, false),
            new Comando("info", true, null, false, false),
            new Comando("list", true, null, false, false),
            new Comando("top", true, null, false, false),
            new Comando("members", true, NOVIZIO, false, false),
            new Comando("chat", false, NOVIZIO, false, false),
            new Comando("bible", true, null, false, false),
            new Comando("bible-copy", true, NOVIZIO, false, false),
            new Comando("consecrate", false, null, true, false),
            // matrimonio
            new Comando("marry", false, FEDELE, false, false),
            new Comando("yes-no", false, FEDELE, false, false),
            new Comando("love", true, NOVIZIO, false, false),
            new Comando("divorce", false, NOVIZIO, false, false),
            // nella comunità
            new Comando("leave", false, NOVIZIO, false, false),
            new Comando("invite", false, SACERDOTE, false, false),
            new Comando("approve", false, SACERDOTE, false, false),
            new Comando("promote", false, SACERDOTE, false, false),
            new Comando("demote", false, SACERDOTE, false, false),
            new Comando("excommunicate", false, SACERDOTE, false, false),
            new Comando("authorize", false, SACERDOTE, false, false),
            new Comando("revoke", false, SACERDOTE, false, false),
            new Comando("forgive", false, null, true, false),
            new Comando("migrate", false, null, true, false),
            new Comando("border", false, null, true, false),
            new Comando("tag", false, null, true, false),
            // papa
            new Comando("ask", false, Modello.Grado.PAPA, false, false),
            // votazioni
            new Comando("vote", true, SACERDOTE, false, false),
            new Comando("vote-depose", false, SACERDOTE, false, false),
            new Comando("vote-migrate", false, SACERDOTE, false, false),
            new Comando("vote-yes-no", false, SACERDOTE, false, false),
            new Comando("mission", true, NOVIZIO, false, false),
            new Comando("refuse", false, NOVIZIO, false, false),
            new Comando("ready", true, NOVIZIO, false, false),
            new Comando("cc", true, null, false, false),
            new Comando("board", true, NOVIZIO, false, false),
            new Comando("cadence", true, null, true, false),
            new Comando("seek", true, NOVIZIO, false, false),
            new Comando("airborne", true, NOVIZIO, false, false),
            new Comando("wishes", true, null, false, false),
            new Comando("grace", true, NOVIZIO, false, false),
            new Comando("miracle", true, NOVIZIO, false, false),
            new Comando("sacrifice", true, null, false, false),
            new Comando("bless", false, SACERDOTE, false, false),
            new Comando("curse", false, SACERDOTE, false, false),
            new Comando("crusade", true, NOVIZIO, false, false),
            new Comando("vote-crusade", false, SACERDOTE, false, false),
            new Comando("tp", true, NOVIZIO, false, false),
            // fazioni
            new Comando("f-create", false, null, false, false),
            new Comando("f-invite", false, null, false, false),
            new Comando("f-join", false, null, false, false),
            new Comando("f-kick", false, null, false, false),
            new Comando("f-leave", false, null, false, false),
            new Comando("f-transfer", false, null, false, false),
            new Comando("f-disband", false, null, false, false),
            new Comando("f-tag", false, null, false, false),
            new Comando("f-border", false, null, false, false),
            new Comando("f-info", true, null, false, false),
            new Comando("f-list", true, null, false, false),
            new Comando("f-chat", false, null, false, false),
            new Comando("f-war", false, null, false, false),
            new Comando("f-peace", false, null, false, false),
            new Comando("f-truce", false, null, false, false),
            new Comando("lazy", true, Modello.Grado.CARDINALE, true, false),
            new Comando("l-info", false, null, false, false),
            new Comando("l-trust", false, null, false, false),
            new Comando("l-untrust", false, null, false, false),
            new Comando("l-list", true, null, false, false),
            new Comando("l-template", false, null, false, false),
            // operatori
            new Comando("op-create", false, null, false, true),
            new Comando("op-delete", false, null, false, true),
            new Comando("op-radius", false, null, false, true),
            new Comando("op-f-radius", false, null, false, true),
            new Comando("op-mood", false, null, false, true),
            new Comando("op-reload", true, null, false, true),
            new Comando("op-border", false, null, false, true),
            new Comando("op-migrate", false, null, false, true),
            new Comando("op-forgive", false, null, false, true),
            new Comando("op-promote", false, null, false, true),
            new Comando("op-tag", false, null, false, true),
            new Comando("op-refuse", false, null, false, true),
            new Comando("op-hostile", false, null, false, true),
            new Comando("op-cadence", false, null, false, true),
            new Comando("op-mission", false, null, false, true),
            new Comando("op-challenge", false, null, false, true),
            new Comando("op-crusade", false, null, false, true),
            new Comando("op-speak", false, null, false, true),
            new Comando("op-action", false, null, false, true),
            new Comando("op-faith", false, null, false, true),
            new Comando("op-owner", false, null, false, true),
            new Comando("op-f-delete", false, null, false, true),
            new Comando("op-f-time", false, null, false, true),
            new Comando("op-f-war", false, null, false, true),
            new Comando("op-f-owner", false, null, false, true),
            new Comando("op-f-notimer", false, null, false, true)
    );

    /** I capitoli statici del manuale, costruiti una volta e tenuti finché non si dimenticano. */
    private static volatile Fissi fissi;

    /** Se il comando è usabile da chi ha questo grado (o è capo, o operatore). */
    static boolean puoUsare(Comando c, boolean op, Modello.Grado grado, boolean capo) {
        // Operators may use everything, and this check comes first so that even op-only commands
        // count as usable for them.
        if (op) return true;
        // Past this point the reader is not an operator, so commands reserved to operators are
        // refused.
        if (c.op()) return false;
        // Leader commands open to founders and the Pope, or to anyone reaching the listed rank if
        // one is set. For example, "consecrate" (no rank) is open only to leaders, while "lazy"
        // (CARDINALE) is also open to a cardinal who leads nothing.
        if (c.capo()) return capo || c.grado() != null && Regole.almeno(grado, c.grado());
        // Ordinary commands with no rank are open to everyone, including players outside any cult;
        // otherwise the reader's rank must reach the listed one according to Regole.almeno.
        return c.grado() == null || Regole.almeno(grado, c.grado());
    }

    /**
     * Chooses the singular key, which carries no number, when n is exactly 1; every other value,
     * zero included, goes to the plural key with the "n" placeholder filled.
     */
    private static String giorni(int n) {
        return n == 1 ? Lang.t(null, "book.days-one") : Lang.t(null, "book.days", "n", n);
    }

    /**
     * Same singular-or-plural choice as giorni, for hours: 1 gives the "-one" key, while 3 gives
     * "book.hours" with n = 3.
     */
    private static String ore(int n) {
        return n == 1 ? Lang.t(null, "book.hours-one") : Lang.t(null, "book.hours", "n", n);
    }

    /** Un capitolo del manuale, dalla chiave {@code book.ch.<id>}. */
    private static String cap(String id, Object... argomenti) {
        // The arguments go straight to Lang.t; every caller lists them as a placeholder name
        // followed by its value, e.g. "radius", 32.
        return Lang.t(null, "book.ch." + id, argomenti);
    }

    /** I capitoli del manuale di base, coi numeri del config. */
    static List<String> capitoli(int raggio, int preghieraMinuti, int preghiereConFede, int distanzaAltari,
            int siglaMassima, int serratureMassime, int fedeCondivisa, int attesaDivorzio, int giorniSollecito,
            int giorniPrega, int fedeVescovo, int fedeCardinale, int fedePapa, int orePapa, int chiamataMinuti,
            int decadimentoGiorni, int assenzaGiorni, int missioniPapa) {
        // The order of this list is the order of the chapters in the manual and in its index.
        // Durations already go through giorni or ore, so the chapters receive ready-made phrases
        // rather than bare numbers. The wedding wait uses its own singular key when the value is
        // exactly 1.
        return List.of(
            cap("altar"),
            cap("join"),
            cap("pray", "minutes", preghieraMinuti, "faith-prayers", preghiereConFede),
            cap("offer"),
            cap("mood"),
            cap("commandments"),
            cap("laziness", "reminder-days", giorni(giorniSollecito), "pray-days", giorni(giorniPrega)),
            cap("grades"),
            cap("hierarchy", "faith-bishop", fedeVescovo, "faith-cardinal", fedeCardinale,
                "faith-pope", fedePapa, "pope-hours", ore(orePapa), "pope-missions", missioniPapa,
                "call-minutes", chiamataMinuti, "decay-days", giorni(decadimentoGiorni)),
            cap("level"),
            cap("vote", "absence-days", giorni(assenzaGiorni)),
            cap("founder"),
            cap("excommunication"),
            cap("sacred-land", "radius", raggio),
            cap("border"),
            cap("migrate", "distance", distanzaAltari),
            cap("desecrate"),
            cap("extinct"),
            cap("tag", "tag-length", siglaMassima),
            cap("sacred-book"),
            cap("wedding", "percent", fedeCondivisa, "wait",
                attesaDivorzio == 1 ? cap("wedding-wait-one") : cap("wedding-wait", "n", attesaDivorzio)),
            cap("locks", "max", serratureMassime));
    }

    /** Tutti i numeri del config usati dai capitoli, in un punto solo. */
    static Map<String, Integer> numeriDi(Dio dio) {
        // Each entry's key must match the key read in capitoliNuovi or capitoliFasi, otherwise
        // that method quietly falls back to its default. Millisecond settings are cut to whole
        // minutes or seconds by integer division, so 90000 ms becomes 1 minute and 59999 ms
        // becomes 0.
        Map<String, Integer> n = new HashMap<>();
        n.put("abbandono-giorni", dio.giorniAbbandono);
        n.put("pegno-minuti", (int) (dio.sacrificioMillis / 60000L));
        n.put("missione-minuti", (int) (dio.missioniIntervallo / 60000L));
        n.put("missione-durata", (int) (dio.missioniDurataMassima / 60000L));
        n.put("caccia-minuti", (int) (dio.cacciaDurata / 60000L));
        n.put("caccia-esonero", dio.esoneroGiorni);
        n.put("grazia-cura", dio.graziaCura);
        n.put("grazia-cibo", dio.graziaCibo);
        n.put("grazia-benedizione", dio.graziaBenedizione);
        n.put("grazia-missione", dio.graziaMissione);
        n.put("grazie-giorno", dio.grazieAlGiorno);
        n.put("intercessione-fede", dio.intercessioneFede);
        n.put("reliquia-usi", dio.reliquiaUsi);
        n.put("castigo-fulmini", dio.sogliaFulmini);
        n.put("castigo-letto", dio.sogliaLetto);
        // Hours come from dividing by Regole.ORA, so partial hours are dropped the same way the
        // minutes above are.
        n.put("provvede-ore", (int) (dio.provvedeAttesa / Regole.ORA));
        n.put("castigo-leggero", dio.castigoLeggeroMinuti);
        n.put("arena-uccisioni", dio.arenaUccisioni);
        n.put("campione-minuti", (int) (dio.campioneMillis / 60000L));
        n.put("fazioni-raggio", dio.fazioniRaggio);
        n.put("tronco-secondi", (int) (dio.millisPerTronco / 1000L));
        n.put("legna-minuti", (int) (dio.legnaTettoMillis / 60000L));
        n.put("guerra-minuti", (int) (dio.guerraDurataMillis / 60000L));
        n.put("crociata-minuti", (int) (dio.crociataMillis / 60000L));
        n.put("crociata-uccisioni", dio.crociataUccisioni);
        n.put("sacrificio-distanza", dio.sacrificioDistanza);
        n.put("fulmini", dio.fulminiCastigo);
        n.put("anti-furbi-sacrificio", dio.antiFurbiSacrificio);
        n.put("fede-offerte", dio.tettoFedeOfferte);
        n.put("rinunce", dio.rinunceMassime);
        n.put("rinuncia-minuti", (int) (dio.rinunciaMillis / 60000L));
        n.put("costruzione-minuti", (int) (dio.costruzioneMillis / 60000L));
        // Here the count of configured defence waves is stored, not a duration.
        n.put("difesa-ondate", dio.difesaOndate.size());
        n.put("idra-secondi", (int) (dio.idraBruciaMillis / 1000L));
        n.put("sabotaggio-pazienza", dio.pazienzaMembro);
        n.put("sabotaggio-minuti", (int) (dio.sabotaggioFinestra / 60000L));
        n.put("disgrazia-minuti", (int) (dio.disgraziaMillis / 60000L));
        n.put("sabotaggio-scomunica", dio.scomunicaDopo);
        // The two miracle values are read directly from the config, with 256 and 5 used when the
        // keys are absent.
        n.put("miracolo-punti", dio.getConfig().getInt("miracle.points-per-faith", 256));
        n.put("miracolo-minuti", dio.getConfig().getInt("miracle.wait-minutes", 5));
        return n;
    }

    /** I capitoli su desideri, pegni, missioni, grazie e miracoli. */
    static List<String> capitoliNuovi(Map<String, Integer> n) {
        // Every lookup has a fallback, so a map lacking some keys, even an empty one, still yields
        // complete chapters built from the defaults shown here.
        int abbandono = n.getOrDefault("abbandono-giorni", 4);
        // When the excommunication threshold is 0 or less, the provoke chapter gets an empty
        // string in place of the excommunication sentence.
        int scomunica = n.getOrDefault("sabotaggio-scomunica", 3);
        // With provvede equal to 1, the singular "graces-provide-one" phrase is used; any other
        // value, e.g. 3, fills "graces-provide" with n = 3.
        int provvede = n.getOrDefault("provvede-ore", 1);
        return List.of(
            cap("wishes", "faith", n.getOrDefault("fede-offerte", 20)),
            cap("pledge", "minutes", n.getOrDefault("pegno-minuti", 5)),
            cap("abandon", "days", giorni(abbandono)),
            cap("provoke", "patience", n.getOrDefault("sabotaggio-pazienza", 10),
                "minutes", n.getOrDefault("sabotaggio-minuti", 60),
                "disgrace-minutes", n.getOrDefault("disgrazia-minuti", 30),
                "excommunication", scomunica > 0 ? cap("provoke-excommunication", "n", scomunica) : ""),
            cap("missions", "minutes", n.getOrDefault("missione-minuti", 15),
                "duration", n.getOrDefault("missione-durata", 15),
                "refuse-minutes", n.getOrDefault("rinuncia-minuti", 5),
                "refusals", n.getOrDefault("rinunce", 4),
                "distance", n.getOrDefault("sacrificio-distanza", 10)),
            cap("rewards", "relic-uses", n.getOrDefault("reliquia-usi", 8),
                "lightning-after", n.getOrDefault("castigo-fulmini", 3),
                "lightnings", n.getOrDefault("fulmini", 3),
                "bed-after", n.getOrDefault("castigo-letto", 5),
                "light-minutes", n.getOrDefault("castigo-leggero", 2)),
            cap("anti-cheat", "points", n.getOrDefault("anti-furbi-sacrificio", 16)),
            cap("hunt", "minutes", n.getOrDefault("caccia-minuti", 20), "days", n.getOrDefault("caccia-esonero", 2)),
            cap("graces", "heal", n.getOrDefault("grazia-cura", 10),
                "food", n.getOrDefault("grazia-cibo", 10),
                "blessing", n.getOrDefault("grazia-benedizione", 20),
                "mission", n.getOrDefault("grazia-missione", 50),
                "per-day", n.getOrDefault("grazie-giorno", 3),
                "provide", provvede == 1 ? cap("graces-provide-one") : cap("graces-provide", "n", provvede)),
            cap("miracles", "points", n.getOrDefault("miracolo-punti", 256),
                "minutes", n.getOrDefault("miracolo-minuti", 5)),
            cap("works", "minutes", n.getOrDefault("costruzione-minuti", 40)),
            cap("scenes", "waves", n.getOrDefault("difesa-ondate", 4), "seconds", n.getOrDefault("idra-secondi", 7)),
            cap("intercession", "faith", n.getOrDefault("intercessione-fede", 40)));
    }

    /** I capitoli su sfide, arena, fazioni, guerre e crociate. */
    static List<String> capitoliFasi(Map<String, Integer> n) {
        // Seconds and minutes are multiplied by long constants, so the products are computed in
        // long and do not overflow int. The default of 60 seconds becomes 60000 ms before
        // Regole.durata formats it.
        String tronco = Regole.durata(n.getOrDefault("tronco-secondi", 60) * 1000L);
        // The default of 120 minutes becomes 7200000 ms, which Regole.tempoBreve turns into a
        // short text.
        String legna = Regole.tempoBreve(n.getOrDefault("legna-minuti", 120) * 60000L);
        return List.of(
            cap("challenges", "minutes", n.getOrDefault("castigo-leggero", 2)),
            cap("arena", "kills", n.getOrDefault("arena-uccisioni", 3), "minutes", n.getOrDefault("campione-minuti", 8)),
            cap("factions"),
            cap("hearth", "radius", n.getOrDefault("fazioni-raggio", 24), "log", tronco, "wood", legna),
            cap("war", "minutes", n.getOrDefault("guerra-minuti", 60)),
            cap("crusades", "minutes", n.getOrDefault("crociata-minuti", 15),
                "kills", n.getOrDefault("crociata-uccisioni", 10)));
    }

    /** Divide un capitolo in pagine, per paragrafi. */
    static List<String> pagine(String capitolo) {
        // Paragraphs are the pieces separated by a blank line ("\n\n"), so Regole.impagina
        // receives whole paragraphs to distribute into pages sized by CARATTERI_PER_PAGINA. A
        // chapter with no blank line arrives as a single piece.
        return Regole.impagina(List.of(capitolo.split("\n\n")), CARATTERI_PER_PAGINA);
    }

    /**
     * Titles and chapters are parallel lists: the title at index i names the chapter pages at
     * index i, and help relies on this when it builds the index.
     */
    private record Fissi(List<String> titoli, List<List<Component>> capitoli) {}

    /** I capitoli si rifanno alla prossima apertura. */
    static void dimenticaFissi() { fissi = null; }

    /**
     * Il libro di aiuto, personale: oltre all'elenco degli dei e dei comandi mostra a chi lo
     * apre la sua situazione (la sua divinità, o come trovarne una). Si rigenera a ogni apertura.
     */
    static Book help(Dio dio, Player p) {
        // Operator status is read once here to decide whether to add the operator chapter at the
        // end.
        boolean op = dio.op(p);

        // Capitoli in testa alla pagina, con pagina esatta da usare nei link di navigazione.
        List<String> titoli = new ArrayList<>();
        // Each chapter is a list of already-joined pages, so its size is its page count, which the
        // index and the truncation below both depend on.
        List<List<Component>> capitoli = new ArrayList<>();
        titoli.add(Lang.t(p, "book.help.you"));
        // The "you" chapter is always exactly one page, built by paginaTu.
        capitoli.add(List.of(paginaTu(dio, p)));
        // The "your god" chapter exists only for members of a cult, so it shifts the position of
        // every chapter after it.
        Modello.Divinita sua = dio.cultoDi(p.getUniqueId());
        if (sua != null) {
            titoli.add(Lang.t(p, "book.help.your-god"));
            capitoli.add(pagineDio(dio, p, sua));
        }
        titoli.add(Lang.t(p, "book.help.gods"));
        // The position of the gods chapter is remembered here because it is 1 or 2 depending on
        // whether the previous chapter was added, and the truncation below must replace exactly
        // that entry.
        int indiceDei = capitoli.size();
        capitoli.add(pagineDivinita(dio, p));
        // The volatile field is read once into a local, so the null check, the rebuild and the
        // following uses all refer to the same cached object.
        Fissi f = fissi;
        if (f == null) {
            f = fissi(dio);
            fissi = f;
        }
        // The shared titles and chapters are added into the local lists, so the later capitoli.set
        // only changes this book's list and never the cache.
        titoli.addAll(f.titoli());
        capitoli.addAll(f.capitoli());
        titoli.add(Lang.t(p, "book.help.commands"));
        // Ordinary commands go to every reader; the operator list is a second, separate chapter
        // that only operators receive.
        capitoli.add(pagineComandi(dio, p, false));
        if (op) {
            titoli.add(Lang.t(p, "book.help.operator"));
            capitoli.add(pagineComandi(dio, p, true));
        }

        // The intro takes three lines: title, click hint and a blank line.
        List<Component> intro = List.of(riga(Lang.t(p, "book.help.title")),
            riga(Lang.t(p, "book.help.click-chapter")), Component.empty());
        // Quante pagine occupa l'indice, una riga per capitolo.
        List<List<Component>> sezioni = new ArrayList<>();
        // One single-line placeholder per chapter stands in for the real index lines, which also
        // take one line each. This gives the index's page count before the page numbers that go
        // into it are known.
        for (int i = 0; i < titoli.size(); i++) sezioni.add(List.of(Component.empty()));
        // For example, with 13 lines per page, 3 intro lines and 8 chapters fit on one page, so
        // the chapters start on page 2.
        int pagineIndice = Regole.aPagine(intro, sezioni, RIGHE).size();
        // Tetto del libro: se il libro non sta in quelle pagine, si amputa l'elenco degli dei
        // lasciando una riga che lo dice, cliccabile.
        int totale = pagineIndice;
        // The total counts the index pages plus every chapter's pages as they stand now.
        for (List<Component> pp : capitoli) totale += pp.size();
        // Only the gods chapter is shortened, because it is the one that grows with the number of
        // gods on the server.
        if (totale > PAGINE_MASSIME) {
            List<Component> capitoloDei = capitoli.get(indiceDei);
            int tolte = totale - PAGINE_MASSIME;
            // The chapter keeps its first size − tolte − 1 pages, leaving room for the link page
            // added next. For example, with a total of 101, tolte is 6, so a 10-page gods chapter
            // keeps 3 pages plus the link, 4 in all, and the book drops to 95. Math.max keeps the
            // subList bound from going negative when the chapter is shorter than the cut.
            List<Component> corta = new ArrayList<>(capitoloDei.subList(0, Math.max(0, capitoloDei.size() - tolte - 1)));
            // The replacement page is a single clickable component that runs the gods list command
            // in the reader's language.
            corta.add(cliccabile(Lang.t(p, "book.help.gods-more"),
                "/dio " + Parole.mostra(p, "lista"), Lang.t(p, "book.opens-gods")));
            capitoli.set(indiceDei, corta);
        }
        // The truncation above must already be done here, because the page numbers are computed
        // from the final chapter sizes.
        int paginaDi = pagineIndice + 1; // le pagine del libro si contano da 1
        List<List<Component>> indice = new ArrayList<>();
        for (int i = 0; i < titoli.size(); i++) {
            // Each index line jumps to the chapter's first page with changePage. The hover shows
            // the same page number, so the two stay in agreement.
            indice.add(List.of(riga("&1> " + titoli.get(i))
                .clickEvent(ClickEvent.changePage(paginaDi))
                .hoverEvent(HoverEvent.showText(riga(Lang.t(p, "book.help.go-to-page", "page", paginaDi))))));
            // Advances by the chapter's page count; for example, an index of 1 page and a one-page
            // "you" chapter put the next chapter on page 3.
            paginaDi += capitoli.get(i).size();
        }
        // The packed index pages come first and the chapters follow in the same order as their
        // titles, which is the order the link numbers assume.
        List<Component> insieme = new ArrayList<>(unisci(Regole.aPagine(intro, indice, RIGHE)));
        for (List<Component> pp : capitoli) insieme.addAll(pp);
        return Book.book(Component.text(Lang.t(p, "book.help.book-title")),
            Component.text(Lang.t(p, "book.author")), insieme);
    }

    /** I capitoli statici del manuale, coi numeri del config attuale. */
    private static Fissi fissi(Dio dio) {
        // The titles are collected in the same pass as the pages, so the two lists stay
        // index-aligned as the Fissi record requires.
        List<String> titoli = new ArrayList<>();
        List<List<Component>> capitoli = new ArrayList<>();
        // I capitoli portano il titolo in grassetto all'inizio: lo si vede nella lista dell'indice.
        List<String> tutti = new ArrayList<>(capitoli(
            dio.raggioDefault,
            (int) (dio.preghieraCooldownMillis / 60000),
            dio.preghiereConFedeAlGiorno,
            dio.distanzaMinimaAltari, dio.siglaMassima, dio.serratureMassime,
            dio.fedeCondivisaPercento, dio.attesaDivorzioGiorni, dio.giorniSollecito, dio.giorniPrega,
            Regole.sogliaPromozione(Modello.Grado.SACERDOTE, dio.fedeVescovo, dio.fedeCardinale, dio.fedePapa, dio.moltiplicatore),
            Regole.sogliaPromozione(Modello.Grado.VESCOVO, dio.fedeVescovo, dio.fedeCardinale, dio.fedePapa, dio.moltiplicatore),
            Regole.sogliaPromozione(Modello.Grado.CARDINALE, dio.fedeVescovo, dio.fedeCardinale, dio.fedePapa, dio.moltiplicatore),
            dio.orePapa, (int) (dio.chiamataMillis / 60000), dio.decadimentoGiorni, dio.assenzaGiorni,
            dio.missioniPapa));
        // Tutti i numeri dal config, in un punto solo: si passano ai capitoli coi segnaposti.
        Map<String, Integer> nc = numeriDi(dio);
        // The same map feeds both later chapter groups, and they are appended after the base
        // chapters, giving the manual's fixed order.
        tutti.addAll(capitoliNuovi(nc));
        tutti.addAll(capitoliFasi(nc));

        // The chosen title appears in the help index, while the chapter text, title included,
        // becomes the pages.
        for (String capitolo : tutti) {
            // Dopo il grassetto il titolo dura fino al primo &r.
            int fine = capitolo.indexOf("&r");
            // A title is taken only when the chapter starts with "&l" and an "&r" follows after
            // position 2; "&lAltar&r text" gives "Altar". Any other shape, including "&l&r" with
            // an empty title, gives "?".
            titoli.add(capitolo.startsWith("&l") && fine > 2 ? capitolo.substring(2, fine) : "?");
            // Each page string from pagine becomes one component through riga, so colour codes
            // that carry over page boundaries are only those written in each page's own text.
            List<Component> pp = new ArrayList<>();
            for (String p : pagine(capitolo)) pp.add(riga(p));
            // The copies make the cached lists unmodifiable, since the same lists are shared by
            // every help book until the cache is dropped.
            capitoli.add(List.copyOf(pp));
        }
        // The result is only the static part; help stores it in the cache field, and this method
        // does not touch the field itself.
        return new Fissi(List.copyOf(titoli), List.copyOf(capitoli));
    }

    /** Chi sei: il tuo culto se ce l'hai, altrimenti come trovarne uno. */
    private static Component paginaTu(Dio dio, Player p) {
        // The page is a list of lines joined with newlines at the end, so every entry here is one
        // line of the page.
        List<Component> righe = new ArrayList<>();
        righe.add(riga(Lang.t(p, "book.you.title")));

        Modello.Divinita sua = dio.cultoDi(p.getUniqueId());
        // Without a cult the page only explains how to join and links to the gods list, and it
        // returns early because nothing below applies.
        if (sua == null) {
            righe.add(Component.empty());
            righe.add(riga(Lang.t(p, "book.you.no-cult")));
            righe.add(Component.empty());
            righe.add(riga(Lang.t(p, "book.you.how-to-join")));
            righe.add(Component.empty());
            righe.add(cliccabile(Lang.t(p, "book.you.gods-link"),
                "/dio " + Parole.mostra(p, "lista"), Lang.t(p, "book.opens-gods")));
            return unisciRighe(righe);
        }

        Modello.Membro membro = sua.membro(p.getUniqueId());
        // The remaining milliseconds until the next prayer is allowed; it is zero or negative once
        // the cooldown has passed.
        long mancano = membro.ultimaPreghiera + dio.preghieraCooldownMillis - System.currentTimeMillis();
        // Le preghiere di oggi valgono solo se il contatore è del giorno corrente.
        int fedeOggi = membro.giorno == dio.oggi() ? membro.preghiereOggi : 0;
        // The ranking is computed from all members so that the reader's position can be shown as
        // "pos of size" below.
        List<Modello.Membro> classifica = Regole.classifica(sua.membri.values());

        righe.add(riga(Lang.t(p, "book.you.cult", "god", sua.nome)));
        righe.add(riga(Lang.t(p, "book.you.tag", "tag", sua.sigla)));
        righe.add(riga(Lang.t(p, "book.you.rank", "rank", membro.grado.testo(p))));
        if (sua.eFondatore(membro.id)) {
            righe.add(riga(Lang.t(p, "book.you.founder")));
        }
        // The spouse is looked up inside the same cult only; a spouse id that is not among this
        // cult's members shows no heart line.
        Modello.Membro coniuge = membro.coniuge == null ? null : sua.membro(membro.coniuge);
        if (coniuge != null) {
            righe.add(riga("&d\u2764 " + coniuge.nome).hoverEvent(HoverEvent.showText(
                riga(Lang.t(p, "book.you.married-to", "name", coniuge.nome)))));
        }

        // La fede e la soglia per il grado successivo, se ce n'è uno.
        int alProssimo = Regole.sogliaPromozione(membro.grado, dio.fedeVescovo, dio.fedeCardinale, dio.fedePapa, dio.moltiplicatore);
        if (alProssimo < 0) {
            righe.add(riga(Lang.t(p, "book.you.faith", "faith", membro.fede)));
        } else {
            // Only cardinals get the extra requirement of hours and missions for becoming Pope;
            // for other ranks the placeholder is empty.
            String criterio = membro.grado == Modello.Grado.CARDINALE
                ? Lang.t(p, "book.you.pope-requirement", "hours", ore(dio.orePapa), "missions", dio.missioniPapa) : "";
            righe.add(riga(Lang.t(p, "book.you.faith-of", "faith", membro.fede, "threshold", alProssimo))
                .hoverEvent(HoverEvent.showText(riga(Lang.t(p, "book.you.next-call", "threshold", alProssimo, "rank", membro.grado.successivo().testo(p), "requirement", criterio)))));
        }

        righe.add(riga(Lang.t(p, "book.you.prayers", "n", membro.preghiere)));
        // The shown count is capped at the daily maximum, so 5 prayers today with a limit of 3
        // reads as 3 of 3.
        righe.add(riga(Lang.t(p, "book.you.faith-today", "n", Math.min(fedeOggi, dio.preghiereConFedeAlGiorno), "max", dio.preghiereConFedeAlGiorno))
            .hoverEvent(HoverEvent.showText(riga(Lang.t(p, "book.you.faith-today-hover")))));
        // Minutes are rounded up: 61000 ms left gives (61000 + 59999) / 60000 = 2, so the page
        // never says 0 while waiting remains.
        righe.add(riga(mancano > 0
            ? Lang.t(p, "book.you.pray-in", "minutes", (mancano + 59999) / 60000)
            : Lang.t(p, "book.you.can-pray")));
        // Positions are 1-based, so indexOf + 1 turns the first entry into position 1.
        righe.add(cliccabile(
            Lang.t(p, "book.you.ranking", "pos", classifica.indexOf(membro) + 1, "of", classifica.size()),
            "/dio top", Lang.t(p, "book.you.ranking-hover", "god", sua.nome)));

        // The altar hover shows the block coordinates and the world name; without an altar only
        // the plain notice appears.
        if (sua.altare != null) {
            righe.add(riga(Lang.t(p, "book.you.altar-active"))
                .hoverEvent(HoverEvent.showText(riga("&f" + sua.altare.cx + " " + sua.altare.cy + " " + sua.altare.cz + " (" + sua.altare.mondo + ")"))));
        } else {
            righe.add(riga(Lang.t(p, "book.you.no-altar")));
        }
        // The sacred book link is offered only once the god's book has some content.
        if (!sua.bibbia.isEmpty()) {
            righe.add(cliccabile(Lang.t(p, "book.you.sacred-book"),
                "/dio " + Parole.mostra(p, "bibbia"), Lang.t(p, "book.you.sacred-book-hover", "god", sua.nome)));
        }
        return unisciRighe(righe);
    }

    /** Lo stato della propria divinità: umore, livello, poteri, comandamenti. */
    private static List<Component> pagineDio(Dio dio, Player p, Modello.Divinita d) {
        // The first page covers mood, level, power and perks; the second lists the commandments.
        List<Component> prima = new ArrayList<>();
        prima.add(riga("&l" + d.nome));

        Modello.Umore umore = Modello.Umore.da(d.umore);
        // Each known mood has its own colour code; any other value of Umore falls back to "&6".
        String colore = switch (umore) {
            case COMPIACIUTO -> "&2";
            case NEUTRALE -> "&8";
            case SCONTENTO -> "&c";
            case FURIOSO -> "&4";
            default -> "&6";
        };
        // When the effective radius is smaller than the configured one, the configured value is
        // appended as the shrunk note, e.g. 20 effective of 32.
        String testoRaggio = Lang.t(p, "book.god.radius", "radius", d.raggioEffettivo())
            + (d.raggioEffettivo() < d.raggio ? Lang.t(p, "book.god.radius-shrunk", "radius", d.raggio) : "");
        prima.add(riga(Lang.t(p, "book.god.mood", "color", colore, "mood", umore.testo(p))).hoverEvent(HoverEvent.showText(riga(testoRaggio))));

        // The level comes from the hierarchy object, not from a stored field, so it reflects the
        // current ranking.
        int livello = dio.gerarchia.livello(d);
        // At the maximum level there is no next threshold, so the "next" placeholder is left
        // empty.
        String verso = livello < Regole.LIVELLO_MASSIMO
            ? Lang.t(p, "book.god.next-level", "points", Regole.sogliaLivello(livello + 1, dio.puntiBase))
            : "";
        prima.add(riga(Lang.t(p, "book.god.level", "level", livello))
            .hoverEvent(HoverEvent.showText(riga(Lang.t(p, "book.god.level-hover", "points", d.punti, "next", verso)))));

        // Power is computed from the members and the current time over a window of potereOre
        // hours; the hover shows that window rounded.
        int potere = Regole.potere(d.membri.values(), System.currentTimeMillis(), dio.potereOre);
        prima.add(riga(Lang.t(p, "book.god.power", "power", potere))
            .hoverEvent(HoverEvent.showText(riga(Lang.t(p, "book.god.power-hover", "hours", Math.round(dio.potereOre))))));

        prima.add(Component.empty());
        prima.add(riga(Lang.t(p, "book.god.perks")));
        // Each perk is coloured by comparing the god's level with the level it needs; see
        // vantaggio.
        prima.add(vantaggio(p, livello, dio.esperienzaLivello, Lang.t(p, "book.god.perk-xp", "percent", dio.esperienzaPercento)));
        prima.add(vantaggio(p, livello, dio.rigenerazioneLivello, Lang.t(p, "book.god.perk-regen")));
        prima.add(vantaggio(p, livello, dio.resistenzaLivello, Lang.t(p, "book.god.perk-resist")));
        prima.add(riga(Lang.t(p, "book.god.perks-double")));
        Component paginaUmore = unisciRighe(prima);

        List<Component> seconda = new ArrayList<>();
        seconda.add(riga(Lang.t(p, "book.god.commandments")));
        // Only commandments active under the current hostile-mob setting are listed, and in the
        // order Regole returns them.
        for (String id : Regole.comandamentiAttivi(dio.mobOstileSacro)) {
            String v = d.comandamenti.get(id);
            // A commandment active on the server but absent from this god's map is skipped.
            if (v == null) continue;
            String cosa = Regole.nomeCosa(v);
            boolean ok = Regole.rispettato(id);
            // The label line carries the full rule in its hover, wrapped at 36 characters.
            seconda.add(riga("&0" + Regole.etichettaComandamento(id) + ":")
                .hoverEvent(HoverEvent.showText(riga("&f" + Regole.aCapo(
                    Regole.regolaComandamento(id, cosa, d.nome), 36)))));
            // Item names longer than 15 characters are cut to 14 plus ".", so a 16-character name
            // shows as 15.
            seconda.add(riga((ok ? "&2 \u2714 " : "&4 \u2718 ")
                + (cosa.length() > 15 ? cosa.substring(0, 14) + "." : cosa)));
        }

        // This is always two pages, whatever the number of commandments; the second page is not
        // split further.
        return List.of(paginaUmore, unisciRighe(seconda));
    }

    private static Component vantaggio(Player p, int livelloDio, int livelloRichiesto, String testo) {
        // A perk is active from its required level upward: level 3 against a requirement of 3 is
        // active.
        boolean attivo = livelloDio >= livelloRichiesto;
        return riga((attivo ? "&2" : "&8") + testo)
            .hoverEvent(HoverEvent.showText(riga(Lang.t(p, attivo ? "book.god.perk-from" : "book.god.perk-from-not-yet", "level", livelloRichiesto))));
    }

    /**
     * Elenco dei comandi, pagine riempite il più possibile. In verde quelli che il lettore può
     * usare, in grigio gli altri; l'hover dice l'uso e chi li può usare, e quelli cliccabili
     * si eseguono con {@code runCommand}.
     */
    private static List<Component> pagineComandi(Dio dio, Player p, boolean soloOp) {
        // The reader's op status, rank and leader flag are worked out once, then used for every
        // command line.
        boolean op = dio.op(p);
        Modello.Divinita sua = dio.cultoDi(p.getUniqueId());
        Modello.Membro membro = sua == null ? null : sua.membro(p.getUniqueId());
        // A leader is the cult's founder or its Pope; this is the capo flag that puoUsare expects.
        boolean capo = membro != null && (sua.eFondatore(membro.id) || membro.grado == Modello.Grado.PAPA);

        // The operator section has its own shorter header, without the green and grey legend.
        List<Component> intestazione = soloOp
            ? List.of(riga(Lang.t(p, "book.cmds.operator")), riga(Lang.t(p, "book.cmds.ops-only")), Component.empty())
            : List.of(riga(Lang.t(p, "book.cmds.title")), riga(Lang.t(p, "book.cmds.green")), riga(Lang.t(p, "book.cmds.grey")), Component.empty());

        // Every command becomes a one-line block, and Regole.aPagine packs the blocks into 13-line
        // pages after the header.
        List<List<Component>> blocchi = new ArrayList<>();
        for (Comando c : comandiVisibili(op)) {
            // Keeps ordinary commands in the normal section and op commands in the operator one,
            // so no command appears in both.
            if (c.op() != soloOp) continue;
            // The "who" text mirrors the cases in puoUsare: operators, leaders (with or without a
            // rank), everyone, any member (NOVIZIO), or a given rank.
            String chi = c.op() ? Lang.t(p, "book.cmds.who-ops")
                : c.capo() ? (c.grado() == null ? Lang.t(p, "book.cmds.who-leaders")
                    : Lang.t(p, "book.cmds.who-founder-rank", "rank", c.grado().testo(p)))
                : (c.grado() == null ? Lang.t(p, "book.cmds.who-all")
                : c.grado() == NOVIZIO ? Lang.t(p, "book.cmds.who-members")
                : Lang.t(p, "book.cmds.who-rank", "rank", c.grado().testo(p)));
            // The hover shows usage, explanation wrapped at 40 characters, who may use it, and
            // whether it runs on click or must be typed.
            String tip = "&e" + c.uso(p) + "\n"
                + "&f" + Regole.aCapo(c.spiegazione(p), 40) + "\n\n"
                + Lang.t(p, "book.cmds.who", "who", chi) + "\n"
                + Lang.t(p, c.esegui(p) != null ? "book.cmds.click" : "book.cmds.type");
            // Green means puoUsare lets this reader run it now; grey otherwise. A reader outside
            // any cult is passed a null rank.
            Component voce = riga((puoUsare(c, op, membro == null ? null : membro.grado, capo)
                ? "&2" : "&8") + c.nome(p))
                .hoverEvent(HoverEvent.showText(riga(tip)));
            // Only commands marked clic get a click action, and it runs the command named by the
            // translated name.
            if (c.esegui(p) != null) voce = voce.clickEvent(ClickEvent.runCommand(c.esegui(p)));
            blocchi.add(List.of(voce));
        }
        return unisci(Regole.aPagine(intestazione, blocchi, RIGHE));
    }

    /** I comandi da mostrare: quelli da operatore solo agli operatori. */
    static List<Comando> comandiVisibili(boolean op) {
        // The order of COMANDI is kept, so the book lists commands in the order they are declared.
        List<Comando> out = new ArrayList<>();
        for (Comando c : COMANDI) if (op || !c.op()) out.add(c);
        return out;
    }

    /** Il libro con l'elenco degli dei. */
    static Book lista(Dio dio) {
        // This variant passes a null player through to every Lang.t call.
        return lista(dio, null);
    }

    static Book lista(Dio dio, Player p) {
        // The gods list book holds exactly the pages built by pagineDivinita, with no index.
        return Book.book(Component.text(Lang.t(p, "book.gods.book-title")), Component.text(Lang.t(p, "book.author")), pagineDivinita(dio, p));
    }

    /** Le pagine dell'elenco degli dei, riempite il più possibile. */
    static List<Component> pagineDivinita(Dio dio) {
        // This variant passes a null player to the language lookups, like lista(dio).
        return pagineDivinita(dio, null);
    }

    /** Le pagine dell'elenco degli dei, nella lingua di chi le apre, dal più potente. */
    static List<Component> pagineDivinita(Dio dio, Player p) {
        // The header is a mutable copy so the "none" notice can be added when no gods exist.
        List<Component> intestazione = new ArrayList<>(List.of(
            riga(Lang.t(p, "book.gods.title")),
            riga(Lang.t(p, "book.gods.green")),
            riga(Lang.t(p, "book.gods.click-name")),
            Component.empty()));
        if (dio.dei.isEmpty()) {
            intestazione.add(riga(Lang.t(p, "book.gods.none")));
        }

        List<List<Component>> blocchi = new ArrayList<>();
        // A single timestamp is used for every god, so all powers are measured against the same
        // moment.
        long adesso = System.currentTimeMillis();
        List<Modello.Divinita> elenco = new ArrayList<>(dio.dei.values());
        // Il potere calcolato una volta per ciascuno, non a ogni confronto del sort.
        Map<Modello.Divinita, Integer> forze = new IdentityHashMap<>();
        for (Modello.Divinita x : elenco)
            forze.put(x, Regole.potere(x.membri.values(), adesso, dio.potereOre));
        // Negating the power sorts from strongest to weakest; List.sort is stable, so gods with
        // equal power keep the map's iteration order.
        elenco.sort(Comparator.comparingInt(x -> -forze.get(x)));
        for (Modello.Divinita d : elenco) {
            // An empty domain gives an empty placeholder instead of a "domain" phrase.
            String dominio = d.dominio.isEmpty() ? "" : Lang.t(p, "book.gods.domain", "domain", d.dominio);
            String stato;
            String dettaglio;
            String comando;
            // An unclaimed god shows a short hover and opens its info on click; the other gods
            // open their ranking instead.
            if (d.stato == Modello.Stato.MAI_RISCATTATO) {
                stato = Lang.t(p, "book.gods.to-claim");
                dettaglio = Lang.t(p, "book.gods.free-hover", "god", d.nome, "tag", d.sigla, "domain", dominio);
                comando = "/dio info " + d.nome;
            } else {
                // The label is "altar active" only for state ATTIVO; every other claimed state
                // shows "no altar".
                stato = Lang.t(p, d.stato == Modello.Stato.ATTIVO ? "book.gods.altar-active" : "book.gods.no-altar");
                String altareVoce = d.altare != null
                    ? Lang.t(p, "book.gods.hover-altar", "x", d.altare.cx, "y", d.altare.cy, "z", d.altare.cz, "world", d.altare.mondo)
                    : Lang.t(p, "book.gods.hover-no-altar");
                dettaglio = Lang.t(p, "book.gods.hover", "god", d.nome, "tag", d.sigla, "domain", dominio,
                    "founder", dio.nomeDi(d, d.fondatore), "members", d.membri.size(),
                    "mood", Modello.Umore.da(d.umore).testo(p), "level", dio.gerarchia.livello(d),
                    "power", forze.get(d), "radius", d.raggioEffettivo(), "altar", altareVoce);
                comando = "/dio top " + d.nome;
            }
            // Each god takes three lines: the clickable name, the state and a blank spacer.
            blocchi.add(List.of(
                riga("&0&l" + d.nome)
                    .clickEvent(ClickEvent.runCommand(comando))
                    .hoverEvent(HoverEvent.showText(riga(dettaglio))),
                riga(stato),
                Component.empty()));
        }
        return unisci(Regole.aPagine(intestazione, blocchi, RIGHE));
    }

    /** Il riassunto sulla chat per chi ha gli inviti che aspettano. */
    static Component invitoLista(long quanti) {
        // This variant passes a null player to the language lookups.
        return invitoLista(null, quanti);
    }

    /** Il riassunto sulla chat per chi ha gli inviti che aspettano, nella lingua di chi li riceve. */
    static Component invitoLista(Player p, long quanti) {
        // With exactly 1 invite the singular key is used; otherwise the count fills "n".
        String messaggio = quanti == 1 ? Lang.t(p, "book.invite-list.one") : Lang.t(p, "book.invite-list.many", "n", quanti);
        // The prefix, the message and the clickable link are appended into a single chat line.
        return riga(Lang.t(p, "common.prefix") + messaggio)
            .append(cliccabile(Lang.t(p, "book.invite-list.look"),
                "/dio " + Parole.mostra(p, "lista"), Lang.t(p, "book.opens-gods")));
    }

    /** La classifica della religione stessa, con il proprio posto segnato. */
    static Book top(Dio dio, Player p, Modello.Divinita d) {
        // The ranking order drives both the numbering and the heir chosen below.
        List<Modello.Membro> classifica = Regole.classifica(d.membri.values());
        List<Component> intestazione = List.of(
            riga("&l" + d.nome),
            riga(Lang.t(p, classifica.size() == 1 ? "book.top.members-one" : "book.top.members", "n", classifica.size())),
            riga(Lang.t(p, "book.top.legend")),
            Component.empty());
        List<List<Component>> blocchi = new ArrayList<>();
        // The date pattern comes from the translation; SimpleDateFormat throws
        // IllegalArgumentException if the pattern is not valid.
        SimpleDateFormat data = new SimpleDateFormat(Lang.t(p, "book.top.date-format"));
        long adesso = System.currentTimeMillis();
        for (int i = 0; i < classifica.size(); i++) {
            Modello.Membro m = classifica.get(i);
            // A member counts as online when Bukkit currently finds a player with that id.
            boolean quiGioco = Bukkit.getPlayer(m.id) != null;
            boolean fonda = d.eFondatore(m.id);
            // The hover gathers rank, prayers, faith, join date, time since the last prayer,
            // authorisation, spouse (only if the spouse is a member) and online state.
            String tip = "&e" + m.nome + (fonda ? Lang.t(p, "book.top.founder") : "") + Lang.t(p, "book.top.hover", "rank", m.grado.testo(p), "prayers", m.preghiere,
                "faith", m.fede, "joined", data.format(new Date(m.entrato)), "last", Regole.tempoFa(adesso, m.ultimaPreghiera))
                + (m.autorizzato ? Lang.t(p, "book.top.authorized") : "")
                + (m.coniuge != null && d.membro(m.coniuge) != null ? Lang.t(p, "book.top.married-to", "name", d.membro(m.coniuge).nome) : "")
                + "\n&7" + Lang.t(p, quiGioco ? "book.top.online" : "book.top.offline");
            // Green marks online members and grey offline ones; the reader's own line is also
            // bold.
            String colore = (quiGioco ? "&2" : "&8") + (m.id.equals(p.getUniqueId()) ? "&l" : "");
            blocchi.add(List.of(
                riga(colore + (i + 1) + ". " + m.nome + (fonda ? "*" : ""))
                    .hoverEvent(HoverEvent.showText(riga(tip))),
                riga(Lang.t(p, "book.top.line", "rank", m.grado.testo(p), "prayers", m.preghiere, "faith", m.fede))));
        }
        // The closing block always exists, so even an empty cult gets the "nobody" notice and the
        // link to all gods.
        List<Component> ultima = new ArrayList<>();
        ultima.add(Component.empty());
        if (classifica.isEmpty()) ultima.add(riga(Lang.t(p, "book.top.nobody")));
        Modello.Membro proprio = d.membro(p.getUniqueId());
        // The reader's own position is shown only when the reader belongs to this cult.
        if (proprio != null) {
            ultima.add(riga(Lang.t(p, "book.top.you", "pos", classifica.indexOf(proprio) + 1, "of", classifica.size())));
        }
        // The heir is the first member in ranking order who is not the founder; if every member is
        // a founder, no heir line is shown.
        for (Modello.Membro m : classifica) { // l'erede: il primo in classifica che non è fondatore
            if (!d.eFondatore(m.id)) {
                ultima.add(riga(Lang.t(p, "book.top.heir", "name", m.nome))
                    .hoverEvent(HoverEvent.showText(riga(Lang.t(p, "book.top.heir-hover")))));
                break;
            }
        }
        ultima.add(cliccabile(Lang.t(p, "book.top.all-gods"), "/dio " + Parole.mostra(p, "lista"), Lang.t(p, "book.opens-gods")));
        // The closing block is appended after the members, so Regole.aPagine places it at the end.
        blocchi.add(ultima);
        return Book.book(Component.text(Lang.t(p, "book.top.book-title")), Component.text(d.nome),
            unisci(Regole.aPagine(intestazione, blocchi, RIGHE)));
    }

    /** Le proprie serrature: quante contro quante si possono possedere. */
    static Book serrature(Dio dio, Player p) {
        // Locks are filtered by owner against the reader's id, going through every lock the lock
        // manager holds.
        List<Modello.Serratura> mie = new ArrayList<>();
        for (Modello.Serratura s : dio.serrature.tutte) {
            if (s.proprietario.equals(p.getUniqueId())) mie.add(s);
        }
        // Operators see only their count, with no limit, while others see count against
        // serratureMassime.
        String conto = dio.op(p) ? Lang.t(p, "book.locks.count-op", "n", mie.size())
            : Lang.t(p, "book.locks.count", "n", mie.size(), "max", dio.serratureMassime);
        List<Component> intestazione = new ArrayList<>(List.of(
            riga(Lang.t(p, "book.locks.title")),
            riga("&8" + conto),
            Component.empty()));
        if (mie.isEmpty()) {
            intestazione.add(riga(Lang.t(p, "book.locks.none")));
        }
        List<List<Component>> blocchi = new ArrayList<>();
        for (Modello.Serratura s : mie) {
            // The first block of a lock gives the coordinates shown; each lock is expected to have
            // at least one block.
            int[] d = s.blocchi.get(0);
            String tipo = Regole.nomeTipo(p, s.tipo);
            // The trust list is shown wrapped at 40 characters, or the "nobody" text when empty.
            String tip = Lang.t(p, "book.locks.hover", "type", tipo, "x", d[0], "y", d[1], "z", d[2],
                "world", s.mondo, "trust", s.fiducia.isEmpty() ? Lang.t(p, "book.locks.nobody") : Regole.aCapo(dio.serrature.elenco(s.fiducia), 40));
            blocchi.add(List.of(
                riga("&1" + tipo).hoverEvent(HoverEvent.showText(riga(tip))),
                riga("&0  " + d[0] + " " + d[1] + " " + d[2])));
        }
        return Book.book(Component.text(Lang.t(p, "book.locks.book-title")), Component.text(p.getName()),
            unisci(Regole.aPagine(intestazione, blocchi, RIGHE)));
    }

    /**
     * Il libro che chiede il pegno: il motivo, cosa serve, come consegnarlo e cosa succede se
     * manca qualcosa.
     */
    static Book pegno(Modello.Divinita d, Map<String, Integer> fabbisogno, Sacrifici.Motivo motivo, int minuti) {
        // This variant passes a null player to the language lookups.
        return pegno(null, d, fabbisogno, motivo, minuti);
    }

    static Book pegno(Player p, Modello.Divinita d, Map<String, Integer> fabbisogno, Sacrifici.Motivo motivo, int minuti) {
        // Leaving and rejoining have their own reasons; every other motive uses the abandoned
        // text, which names the god.
        String perche = switch (motivo) {
            case USCITA -> Lang.t(p, "book.pledge.why-leave");
            case RIENTRO -> Lang.t(p, "book.pledge.why-rejoin");
            default -> Lang.t(p, "book.pledge.why-abandoned", "god", d.nome);
        };
        List<Component> prima = new ArrayList<>();
        prima.add(riga("&l" + d.nome.toUpperCase(Locale.ROOT)));
        prima.add(Component.empty());
        // Text is wrapped at 19 characters, the width used for narrow lines throughout the
        // hand-built pages.
        prima.add(riga("&0" + Regole.aCapo(perche, 19)));
        prima.add(Component.empty());
        prima.add(riga(Lang.t(p, "book.pledge.title")));
        // Each requirement is one line, "amount item", in the map's iteration order.
        for (Map.Entry<String, Integer> e : fabbisogno.entrySet()) {
            prima.add(riga("&1" + e.getValue() + " " + Regole.nomeCosa(e.getKey())));
        }
        prima.add(Component.empty());
        prima.add(riga(Lang.t(p, "book.pledge.turn-page")));
        List<Component> seconda = new ArrayList<>();
        seconda.add(riga(Lang.t(p, "book.pledge.how-title")));
        seconda.add(Component.empty());
        seconda.add(riga("&0" + Regole.aCapo(Lang.t(p, "book.pledge.how-1"), 19)));
        seconda.add(Component.empty());
        seconda.add(riga("&0" + Regole.aCapo(Lang.t(p, "book.pledge.how-2"), 19)));
        seconda.add(Component.empty());
        // The button runs the sacrifice command in the reader's language.
        seconda.add(cliccabile(Lang.t(p, "book.pledge.open-chest"),
            "/dio " + Parole.mostra(p, "sacrificio"), Lang.t(p, "book.pledge.open-chest-hover")));
        List<Component> terza = new ArrayList<>();
        terza.add(riga(Lang.t(p, "book.pledge.missing-title")));
        terza.add(Component.empty());
        terza.add(riga("&0" + Regole.aCapo(Lang.t(p, "book.pledge.missing-1"), 19)));
        terza.add(Component.empty());
        terza.add(riga("&0" + Regole.aCapo(Lang.t(p, "book.pledge.missing-2", "minutes", minuti), 19)));
        terza.add(Component.empty());
        terza.add(riga(Lang.t(p, "book.pledge.again")));
        // The book always has exactly three pages, each joined from its own lines.
        return Book.book(Component.text(Lang.t(p, "book.pledge.book-title")),
            Component.text(d.nome), List.of(unisciRighe(prima), unisciRighe(seconda), unisciRighe(terza)));
    }

    /**
     * L'opera da costruire: una pagina col titolo e il luogo, la pagina coi materiali, poi una
     * pagina per strato, in ordine dal basso.
     */
    static Book opera(Modello.Divinita d, Regole.Opera opera, Location pedale) {
        // This variant passes a null player to the language lookups.
        return opera(null, d, opera, pedale);
    }

    /** L'opera come si mostra al fedele, nella lingua in cui legge. */
    static Book opera(Player p, Modello.Divinita d, Regole.Opera opera, Location pedale) {
        List<Component> primaPagina = new ArrayList<>();
        primaPagina.add(riga("&l" + Regole.aCapo(Lang.t(p, "book.work.title", "god", d.nome.toUpperCase(Locale.ROOT)), 19)));
        primaPagina.add(riga("&1&l" + opera.testo(p)));
        primaPagina.add(Component.empty());
        // Only X and Z of the pedal location are shown; with no location the coordinates part is
        // empty.
        primaPagina.add(riga("&0" + Regole.aCapo(Lang.t(p, "book.work.where",
            "coords", pedale == null ? "" : " (" + pedale.getBlockX() + " " + pedale.getBlockZ() + ")"), 19)));
        primaPagina.add(Component.empty());
        primaPagina.add(riga("&0" + Regole.aCapo(Lang.t(p, "book.work.sign", "god", d.nome), 19)));

        List<Component> conteggio = new ArrayList<>();
        conteggio.add(riga(Lang.t(p, "book.work.materials")));
        conteggio.add(Component.empty());
        // The material totals come from Regole.materialiOpera, one line per sign with its colour
        // square and name.
        for (Map.Entry<Character, Integer> e : Regole.materialiOpera(opera).entrySet()) {
            conteggio.add(riga(Regole.coloreSegno(e.getKey()) + "\u25a0 &0"
                + e.getValue() + " " + Regole.nomeSegno(e.getKey())));
        }
        conteggio.add(Component.empty());
        conteggio.add(riga("&8" + Regole.aCapo(Lang.t(p, "book.work.materials-note"), 19)));

        List<List<Component>> pagine = new ArrayList<>();
        pagine.add(primaPagina);
        pagine.add(conteggio);
        // One page per layer, from index 0 upward, so the first page after the materials is the
        // bottom layer.
        for (int i = 0; i < opera.strati().size(); i++) {
            List<Component> strato = new ArrayList<>();
            strato.add(riga(Lang.t(p, "book.work.layer", "n", i + 1, "of", opera.strati().size())));
            // The first layer has its own text; layer i > 0 refers to layer i in 1-based numbers,
            // the one directly below it.
            strato.add(riga(i == 0
                ? Lang.t(p, "book.work.layer-first")
                : Lang.t(p, "book.work.layer-above", "n", i)));
            strato.add(Component.empty());
            // The legend set keeps each sign once, in order of first appearance on the layer.
            Set<Character> segni = new LinkedHashSet<>();
            for (String riga : opera.strati().get(i)) {
                StringBuilder linea = new StringBuilder();
                for (char c : riga.toCharArray()) {
                    // A "." cell is drawn as a grey empty square and never enters the legend; any
                    // other character is drawn as a square in its colour.
                    linea.append(c == '.' ? "&7\u25a1 "
                        : Regole.coloreSegno(c) + "\u25a0 ");
                    if (c != '.') segni.add(c);
                }
                strato.add(riga(linea.toString()));
            }
            strato.add(Component.empty());
            // The legend below the grid names only the signs used on this layer.
            for (char c : segni) strato.add(riga(Regole.coloreSegno(c) + "\u25a0 &0" + Regole.nomeSegno(c)));
            strato.add(riga(Lang.t(p, "book.work.any-block")));
            pagine.add(strato);
        }
        return Book.book(Component.text(Lang.t(p, "book.work.book-title", "god", d.nome)),
            Component.text(d.nome), unisci(pagine));
    }

    /** Il libro della prova in quota: altezza, obiettivo e, se serve, il rimando all'altare. */
    static Book sospeso(Player p, int altezza, long minuti, boolean ancoraAltare) {
        // The list is mutable so the altar link can be added after the fixed lines.
        List<Component> righe = new ArrayList<>(List.of(
            riga(Lang.t(p, "book.airborne.title")),
            Component.empty(),
            riga(Lang.t(p, "book.airborne.height", "height", altezza)),
            riga(Lang.t(p, "book.airborne.goal", "minutes", minuti)),
            riga(Lang.t(p, "book.airborne.trials"))));
        // The altar link appears only when the caller asks for it, and it runs "/dio sospeso
        // altare" as a literal command.
        if (ancoraAltare) {
            righe.add(Component.empty());
            righe.add(cliccabile(Lang.t(p, "book.airborne.altar"),
                "/dio sospeso altare", Lang.t(p, "book.airborne.altar-hover")));
        }
        // A one-page book; the author is the translated "the god" text.
        return Book.book(Component.text(Lang.t(p, "book.airborne.book-title")),
            Component.text(Lang.t(p, "mission.the-god")), List.of(unisciRighe(righe)));
    }

    /** Converte il testo coi codici colore {@code &} in un componente. */
    private static Component riga(String txt) {
        return LEGACY.deserialize(txt);
    }

    /**
     * The hover text is always prefixed with "&f", so suggestions show in white unless their own
     * codes say otherwise.
     */
    private static Component cliccabile(String txt, String comando, String suggerimento) {
        return riga(txt).clickEvent(ClickEvent.runCommand(comando))
            .hoverEvent(HoverEvent.showText(riga("&f" + suggerimento)));
    }

    private static Component unisciRighe(List<Component> righe) {
        // Joins lines with newline separators into one component, which becomes a single book
        // page.
        return Component.join(JoinConfiguration.newlines(), righe);
    }

    private static List<Component> unisci(List<List<Component>> pagine) {
        // Turns each list of lines into one page component, keeping the page order.
        List<Component> out = new ArrayList<>();
        for (List<Component> p : pagine) out.add(unisciRighe(p));
        return out;
    }
}
