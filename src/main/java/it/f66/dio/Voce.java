package it.f66.dio;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Le frasi con cui il dio parla quando capita qualcosa.
 * Le frasi di default seguono la lingua (Lang); un file di frasi dell'operatore
 * le puo' sostituire chiave per chiave. Le liste del file identiche alle
 * italiane del jar, o a vecchie predefinite note, non contano come proprie.
 */
public final class Voce {

    // Le voci che parlano: chiave di lingua voice.<chiave>.
    public static final List<String> CHIAVI = List.of(
            "riscatto",
            "preghiera",
            "preghiera-troppo-presto",
            "offerta",
            "nuovo-fedele",
            "bandito",
            "invito",
            "promozione",
            "degradazione",
            "scomunica",
            "addio",
            "migrazione",
            "profanazione",
            "senza-altare",
            "eresia",
            "insulto",
            "preghiera-furioso",
            "preghiera-scontento",
            "preghiera-compiaciuto",
            "preghiera-esaltato",
            "umore-furioso",
            "umore-scontento",
            "umore-neutrale",
            "umore-compiaciuto",
            "umore-esaltato",
            "minaccia",
            "furia",
            "dono",
            "rivelazione",
            "comandamento-rispettato",
            "comandamento-violato",
            "sollecito",
            "prega",
            "senza-altare-malus",
            "chiamata",
            "chiedi-rifiuto",
            "livello-su",
            "livello-giu",
            "decadimento",
            "deposizione",
            "desiderio-nuovo",
            "offerta-sgradita",
            "pegno",
            "pegno-nulla",
            "pegno-accettato",
            "pegno-rifiutato",
            "abbandono",
            "ritorno",
            "missione-porta",
            "missione-cuoci",
            "missione-uccidi",
            "missione-raggiungi",
            "missione-pellegrinaggio",
            "missione-caccia",
            "missione-riuscita",
            "missione-fallita",
            "castigo",
            "castigo-letto",
            "furbo",
            "cerca",
            "caccia-bersaglio",
            "caccia-riuscita",
            "caccia-offerta",
            "caccia-difesa",
            "caccia-fuga",
            "caccia-fallita",
            "caccia-giustizia",
            "reliquia",
            "provvede",
            "grazia",
            "grazia-rifiuto",
            "benedizione",
            "maledizione",
            "missione-gara",
            "missione-raccolta",
            "missione-mattanza",
            "missione-arena",
            "missione-campione",
            "missione-cooperativa",
            "sfida-vinta",
            "sfida-persa",
            "campione-vince",
            "campione-caduto",
            "missione-trasporto",
            "missione-sacrificio",
            "missione-sospeso",
            "offerta-offensiva",
            "crociata-dichiarata",
            "crociata-vittoria",
            "crociata-difesa",
            "crociata-sconfitta",
            "desecrazione",
            "missione-costruzione",
            "missione-obbligatoria",
            "rinuncia",
            "scudo",
            "soccorso",
            "fuga-obbligatoria",
            "custodia-resa",
            "disgrazia",
            "scomunica-divina",
            "missione-epurazione",
            "missione-difesa",
            "missione-idra",
            "missione-provata",
            "limbo-implora-si",
            "limbo-implora-no-fede",
            "limbo-implora-no-umore",
            "limbo-penitenza-walk",
            "limbo-penitenza-unharmed",
            "limbo-penitenza-books",
            "limbo-penitenza-fatta",
            "limbo-rigetto",
            "limbo-ritorno",
            "limbo-salvato"
    );

    /**
     * The phrases in use: defaults, with the operator's own phrases on top.
     */
    private final Map<String, List<String>> frasi = new HashMap<>();
    /**
     * Only the lists the file really changed. Their size is what gets logged.
     */
    private final Map<String, List<String>> proprie = new HashMap<>();
    private final Random random = new Random();

    /**
     * Le predefinite per la lingua corrente. Una voce che la lingua non ha
     * (Lang rende solo il testo della chiave <i>voice.chiave</i>) viene saltata.
     */
    public static Map<String, List<String>> predefinite() {
        Map<String, List<String>> m = new LinkedHashMap<>();
        for (String c : CHIAVI) {
            List<String> righe = Lang.righe(null, "voice." + c);
            // Lang returns the bare key as a single line when it has no text. Such a key is left
            // out, and frase then answers "[key]".
            if (righe.size() == 1 && righe.get(0).equals("voice." + c)) continue;
            m.put(c, righe);
        }
        return m;
    }

    /** Le voci italiane del file di lingua nel jar; vuoto se non si legge. */
    static Map<String, List<String>> italianeDelJar() {
        Map<String, List<String>> m = new HashMap<>();
        String testo = Lang.dalJarTesto("it");
        // With no jar text nothing counts as a copy, so every non-empty list in the file becomes
        // the operator's own.
        if (testo == null) return m;
        try {
            YamlConfiguration y = Config.leggi(testo);
            for (String c : CHIAVI) {
                List<String> righe = y.getStringList("voice." + c);
                if (!righe.isEmpty()) m.put(c, righe);
            }
        } catch (InvalidConfigurationException ignorato) {
        }
        return m;
    }

    /** Vecchie predefinite: un file che le riporta tali e quali non le rende proprie. */
    static final Map<String, List<String>> CORRETTE = Map.of(
            "missione-riuscita", List.of(
                    "Hai fatto quello che volevo, $giocatore. Prendi.",
                    "Bravo, $giocatore. Te ne ricordero'."));

    /**
     * Rimette le predefinite e, se il file esiste, ci sovrappone le frasi
     * proprie dell'operatore. Chiave assente = default in memoria.
     */
    public void carica(File file, Logger log) {
        // Clears the operator's phrases from the previous load, so keys dropped from the file go
        // back to their defaults.
        proprie.clear();
        usaPredefinite();
        if (file == null || !file.exists()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        Map<String, List<String>> comprese = italianeDelJar();
        // Only top-level keys are read, and they are not checked against CHIAVI, so extra keys are
        // stored as well.
        for (String k : y.getKeys(false)) {
            List<String> righe = y.getStringList(k);
            // A list equal, in the same order, to the jar's Italian one or to an old default is
            // treated as untouched. That key keeps following the current language.
            if (!righe.isEmpty() && !righe.equals(comprese.get(k)) && !righe.equals(CORRETTE.get(k))) {
                proprie.put(k, righe);
            }
        }
        // Overwrites only the keys the operator really changed.
        frasi.putAll(proprie);
        if (!proprie.isEmpty() && log != null) log.info(Lang.t(null, "common.voice-file-custom",
                "n", proprie.size(), "file", file.getName()));
    }

    /** Rimette le frasi predefinite della lingua corrente, buttando le proprie. */
    public void usaPredefinite() {
        frasi.clear();
        // Defaults are read from the current language each time. After a language change, they
        // update only when this runs again.
        frasi.putAll(predefinite());
    }

    /**
     * Pesca a caso una delle frasi per la chiave, con i segnaposto sostituiti.
     * I segnaposto italiani valgono anche col nome inglese (ALIAS), se il
     * chiamante non l'ha gia' dato. Chiave senza frasi = "[chiave]".
     */
    public String frase(String chiave, Map<String, String> segnaposto) {
        List<String> opzioni = frasi.get(chiave);
        if (opzioni == null || opzioni.isEmpty()) return "[" + chiave + "]";
        // A copy, so the caller's map is never changed. A null map throws here.
        Map<String, String> tutti = new HashMap<>(segnaposto);
        for (String[] coppia : ALIAS) {
            // putIfAbsent lets an English name the caller set explicitly win. For example,
            // {giocatore=P1} also gains player=P1.
            if (segnaposto.containsKey(coppia[0])) tutti.putIfAbsent(coppia[1], segnaposto.get(coppia[0]));
        }
        // Each phrase is equally likely.
        return Regole.sostituisci(opzioni.get(random.nextInt(opzioni.size())), tutti);
    }

    // I nomi italiani dei segnaposto e il loro corrispondente inglese.
    private static final String[][] ALIAS = {
            {"giocatore", "player"}, {"dio", "god"}, {"numero", "number"}, {"oggetto", "item"}};
}
