package it.f66.dio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * I testi del plugin, per lingua.
 *
 * <p>I testi stanno nel jar (risorse {@code lang/<codice>.yml}). Al caricamento i file in
 * {@code lang/} della cartella dati vengono creati o aggiornati con i testi nuovi del jar, tenendo
 * quelli cambiati a mano; il file della lingua scelta ha l'ultima parola.
 *
 * <p>{@link #BASE} è la lingua di partenza: le sue chiavi ci sono sempre, sotto quelle della
 * lingua scelta.
 */
final class Lang {
    /** Lingua di partenza. */
    static final String BASE = "en";

    private static final LegacyComponentSerializer AMP =
            LegacyComponentSerializer.builder().character('&').hexColors().build();

    /**
     * Volatile fields are read without locks. Each read of testi sees a whole map, old or new.
     */
    private static volatile String lingua = BASE;
    /** Testi di {@link #BASE} con sopra quelli della lingua impostata; null finché non caricati. */
    private static volatile Map<String, Object> testi;

    private Lang() {}

    static String lingua() {
        return lingua;
    }

    /** Imposta la lingua; se cambia, i testi vanno ricaricati. */
    static void imposta(String codice) {
        // A blank code means the base language. Case and spaces are folded, so " IT" equals "it".
        var nuova = (codice == null || codice.isBlank()) ? BASE : codice.trim().toLowerCase(Locale.ROOT);
        var vecchia = lingua;
        lingua = nuova;
        if (!nuova.equals(vecchia)) {
            // Dropping the texts on a change makes mappa() rebuild them from the jar until carica
            // runs again.
            testi = null;
            Parole.dimentica();
        }
    }

    /** Imposta la lingua, aggiorna i file delle lingue e carica i testi. */
    static void carica(Plugin dio, String scelta) {
        // The language is set first so that dalJar(lingua) and the file path below use the new
        // code.
        imposta(scelta);
        var log = dio.getLogger();
        var mappa = new HashMap<String, Object>();
        try {
            // Merge order decides precedence: base, then the chosen language from the jar, then
            // the data-folder file, each overwriting earlier keys.
            unisci(mappa, dalJar(BASE));
            if (!BASE.equals(lingua)) unisci(mappa, dalJar(lingua));

            for (var codice : Config.LINGUE) {
                // Each language file is updated on its own, so one failure is logged and the
                // others still run.
                try {
                    aggiornaFile(dio.getDataFolder(), codice, dalJarTesto(codice), log);
                } catch (Throwable ex) {
                    log.log(Level.WARNING, di("lang/" + codice + ".yml non aggiornato", "lang/" + codice + ".yml not updated"), ex);
                }
            }

            // The warning appears only when the language is known nowhere, not in LINGUE, the jar
            // or the data folder. The base texts still apply.
            if (!Config.LINGUE.contains(lingua) && dalJarTesto(lingua) == null
                    && !new File(dio.getDataFolder(), "lang/" + lingua + ".yml").isFile())
                log.warning(di(
                        "lingua '" + lingua + "' sconosciuta: manca lang/" + lingua + ".yml, uso l'inglese",
                        "unknown language '" + lingua + "': lang/" + lingua + ".yml is missing, using English"));

            /* Il file della cartella dati, se c'è, va sopra i testi del jar. */
            var file = new File(dio.getDataFolder(), "lang/" + lingua + ".yml");
            if (file.isFile()) unisci(mappa, leggi(Files.readString(file.toPath(), StandardCharsets.UTF_8)));
        } catch (Throwable ex) {
            /* Si resta con quel che si è riusciti a unire fin qui. */
            log.log(Level.WARNING, di(
                    "lang/" + lingua + ".yml non letto, uso i testi del jar",
                    "lang/" + lingua + ".yml could not be read, using the built-in texts"), ex);
        }
        // The map is published only after merging, so readers never see a partly filled one.
        synchronized (Lang.class) {
            testi = mappa;
        }
        Parole.dimentica();
    }

    /** Il testo, con i valori al posto dei {@code %chiave%}. Lista: le righe a capo. */
    static String t(CommandSender destinatario, String chiave, Object... valori) {
        Object param = mappa().get(chiave);
        // A missing key shows the key itself. A list becomes lines joined by newlines.
        String testo = param instanceof List<?> lista
                ? String.join("\n", lista.stream().map(String::valueOf).toList())
                : param == null ? chiave : String.valueOf(param);
        return sostituisci(testo, valori);
    }

    /** Come {@link #t}, con i colori {@code &} resi in componente. */
    static Component c(CommandSender destinatario, String chiave, Object... valori) {
        return AMP.deserialize(t(destinatario, chiave, valori));
    }

    /** Il testo come righe: una per elemento se è una lista, sennò una sola. */
    static List<String> righe(CommandSender destinatario, String chiave, Object... valori) {
        Object param = mappa().get(chiave);
        var r = new ArrayList<String>();
        if (param instanceof List<?> lista) {
            for (Object x : lista) r.add(sostituisci(String.valueOf(x), valori));
        } else {
            r.add(sostituisci(param == null ? chiave : String.valueOf(param), valori));
        }
        return r;
    }

    /** Rende i colori {@code &} di un testo. */
    static Component colori(String testo) {
        return AMP.deserialize(testo);
    }

    /** Locale per formattare i numeri nella lingua impostata. */
    static Locale locale() {
        // Only Italian gets its own locale. Every other language formats numbers with ROOT.
        return "it".equals(lingua) ? Locale.ITALY : Locale.ROOT;
    }

    /** Il testo italiano se la lingua è l'italiano, sennò quello inglese. */
    static String di(String it, String en) {
        return "it".equals(lingua) ? it : en;
    }

    /** Sostituisce le coppie nome, valore: {@code %nome%} diventa il valore. */
    private static String sostituisci(String testo, Object... valori) {
        // Values come in name, value pairs. A trailing odd value is ignored.
        for (int i = 0; i + 1 < valori.length; i += 2)
            testo = testo.replace("%" + valori[i] + "%", String.valueOf(valori[i + 1]));
        return testo;
    }

    private static Map<String, Object> mappa() {
        var g = testi;
        if (g != null) return g;
        /* Testi chiesti prima del caricamento: solo quelli del jar. */
        var codice = lingua;
        var soloJar = new HashMap<String, Object>();
        try {
            unisci(soloJar, dalJar(BASE));
            if (!BASE.equals(codice)) unisci(soloJar, dalJar(codice));
        } catch (InvalidConfigurationException ex) {
            // Si tiene quel che si è letto.
        }
        // The jar-only fallback is cached like a loaded map and stays until carica runs or the
        // language changes. It is cached only if no map was published and the language is the same.
        synchronized (Lang.class) {
            var pubblicata = testi;
            if (pubblicata != null) return pubblicata;
            if (!codice.equals(lingua)) return soloJar;
            testi = soloJar;
        }
        Parole.dimentica();
        return soloJar;
    }

    /** Copia nella mappa solo le foglie, non le sezioni. */
    private static void unisci(Map<String, Object> dove, YamlConfiguration da) {
        if (da == null) return;
        for (var chiave : da.getKeys(true)) {
            // getKeys(true) returns sections as well as leaves. Only leaves are copied, under
            // their full dotted path.
            if (da.isConfigurationSection(chiave)) continue;
            dove.put(chiave, da.get(chiave));
        }
    }

    /**
     * Aggiorna il file della lingua con i testi del jar, tenendo quelli cambiati a mano.
     *
     * <p>Una chiave del file prende il testo del jar se il jar la ha e il file la ha uguale
     * all'ultima copia del jar ({@code .<codice>.jar.yml}, o al jar attuale se manca); le altre
     * restano come sono nel file. La copia del jar viene poi rinnovata.
     *
     * @param testoJar il testo della lingua nel jar; null se il jar non la ha.
     * @return {@code true} se il file della lingua è stato creato o riscritto.
     */
    static boolean aggiornaFile(File cartella, String codice, String testoJar, Logger log)
            throws IOException, InvalidConfigurationException {
        // With no jar text the user's file is never touched.
        if (testoJar == null) return false;
        var file = new File(new File(cartella, "lang"), codice + ".yml");
        var memoria = new File(file.getParentFile(), "." + codice + ".jar.yml");
        file.getParentFile().mkdirs();
        // A new file and its jar copy start identical, so every key counts as unedited on the next
        // update.
        if (!file.isFile()) {
            Files.writeString(file.toPath(), testoJar, StandardCharsets.UTF_8);
            Files.writeString(memoria.toPath(), testoJar, StandardCharsets.UTF_8);
            return true;
        }

        String testoFile = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        var daJar = leggi(testoJar);
        var dalFile = leggi(testoFile);
        var vecchioJar = memoria.isFile()
                ? leggi(Files.readString(memoria.toPath(), StandardCharsets.UTF_8)) : null;
        // The result starts from the current jar text. Keys kept from the file are set on top of
        // it.
        var nuovo = leggi(testoJar);

        for (var chiave : dalFile.getKeys(true)) {
            if (dalFile.isConfigurationSection(chiave)) continue;
            Object valProprio = dalFile.get(chiave);
            /* Diverso dall'ultimo jar noto: il valore è stato cambiato a mano. */
            boolean cambiatoAMano = !Objects.equals(valProprio, vecchioJar == null ? daJar.get(chiave) : vecchioJar.get(chiave));
            // Keys the jar no longer has are always kept from the file.
            if (daJar.contains(chiave) && !cambiatoAMano) continue;
            nuovo.set(chiave, valProprio);
        }

        // Only leaf values are compared, so differences in layout or comments alone never rewrite
        // the file.
        boolean diverso = !valori(nuovo).equals(valori(dalFile));
        if (diverso) {
            String testoNuovo = Config.fineRiga(nuovo.saveToString(), testoFile);
            // Writing a sibling file and moving it over leaves the old file in place if the write
            // fails.
            var tmp = file.toPath().resolveSibling(codice + ".yml.nuovo");
            Files.writeString(tmp, testoNuovo, StandardCharsets.UTF_8);
            Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            log.info(di(
                    "lang/" + codice + ".yml aggiornato con i testi nuovi del jar (i tuoi restano)",
                    "lang/" + codice + ".yml updated with the new built-in texts (yours are kept)"));
        }
        // The jar copy is refreshed even when the language file is unchanged, so the next update
        // compares against this jar.
        if (!memoria.isFile() || !Files.readString(memoria.toPath(), StandardCharsets.UTF_8).equals(testoJar))
            Files.writeString(memoria.toPath(), testoJar, StandardCharsets.UTF_8);
        return diverso;
    }

    /** Le foglie del yaml per chiave, per confrontarle. */
    private static Map<String, Object> valori(YamlConfiguration da) {
        var r = new HashMap<String, Object>();
        unisci(r, da);
        return r;
    }

    /** Il testo della lingua nel jar, o null se manca o non si legge. */
    static String dalJarTesto(String codice) {
        try (InputStream in = Lang.class.getClassLoader().getResourceAsStream("lang/" + codice + ".yml")) {
            // A read error counts the same as a missing resource.
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return null;
        }
    }

    /** La lingua nel jar già letta come yaml, o null se manca. */
    private static YamlConfiguration dalJar(String codice) throws InvalidConfigurationException {
        String testo = dalJarTesto(codice);
        return testo == null ? null : leggi(testo);
    }

    private static YamlConfiguration leggi(String testo) throws InvalidConfigurationException {
        return Config.leggi(testo);
    }
}
