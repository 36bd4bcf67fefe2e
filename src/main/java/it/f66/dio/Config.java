package it.f66.dio;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Il config.yml della cartella dati, tenuto al passo con quello del jar.
 *
 * <p>Il config del jar porta la sua versione in {@value #VERSIONE}. Un file più vecchio viene
 * aggiornato prima di essere riletto: chiavi italiane tradotte, predefinite vecchie rimaste
 * intatte sostituite con quelle nuove, chiavi nuove aggiunte. I valori cambiati a mano restano.
 */
final class Config {
    /** Le lingue che il jar porta in {@code lang/<codice>.yml}. */
    static final List<String> LINGUE = List.of("en");
    /** La chiave della versione del config. */
    static final String VERSIONE = "version";
    /** Le predefinite cambiate; le imposta il plugin prima di {@link #aggiorna}. */
    static List<Valore> valori = List.of();

    /** Una predefinita cambiata: nella versione {@code versione} il percorso valeva {@code vecchio}. */
    record Valore(int versione, String percorso, int vecchio) {}

    /**
     * Traduzione dei file più vecchi di {@code versione}: pezzi di percorso e voci delle liste
     * dall'italiano all'inglese, e i percorsi inglesi che la traduzione toglie.
     */
    record Traduzione(int versione, Map<String, String> chiavi, Map<String, String> voci, List<String> tolte) {}

    private Config() {}

    /**
     * Porta il config.yml della cartella dati alla versione del jar, tenendo i valori cambiati a
     * mano. Non lancia: un guasto finisce nel registro e il file resta com'è.
     *
     * @param tolte percorsi che non servono più, tolti dal file a ogni versione.
     */
    static void aggiorna(Plugin plugin, List<String> tolte, Traduzione traduzione) {
        var log = plugin.getLogger();
        var file = new File(plugin.getDataFolder(), "config.yml");
        try {
            String testoJar = dalJar();
            // saveDefaultConfig has already run, so a missing file means there is nothing to do.
            if (testoJar == null || !file.isFile()) return;
            String testo = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            var jar = leggi(testoJar);
            var proprio = leggi(testo);
            int attuale = jar.getInt(VERSIONE), versione = proprio.getInt(VERSIONE, 0);
            // Without renames the file is edited in place, so its comments survive.
            var nuovo = versione < traduzione.versione() ? traduci(proprio, traduzione) : leggi(testo);
            for (var percorso : tolte) nuovo.set(percorso, null);
            /* Una predefinita vecchia rimasta tale prende quella del jar; senza, vale quella del codice. */
            for (var v : valori)
                if (v.versione() >= versione && Objects.equals(nuovo.get(v.percorso()), v.vecchio()))
                    nuovo.set(v.percorso(), jar.get(v.percorso()));
            // Keys are added only on an upgrade, so a key removed by hand from a current file stays
            // removed.
            if (versione < attuale) {
                for (var chiave : jar.getKeys(true))
                    if (!jar.isConfigurationSection(chiave) && !nuovo.contains(chiave))
                        nuovo.set(chiave, jar.get(chiave));
                nuovo.set(VERSIONE, attuale);
            }
            // As in Lang.aggiornaFile, only leaf values count, and the old file stays if the write
            // fails.
            if (foglie(nuovo).equals(foglie(proprio))) return;
            var tmp = file.toPath().resolveSibling("config.yml.nuovo");
            Files.writeString(tmp, fineRiga(nuovo.saveToString(), testo), StandardCharsets.UTF_8);
            Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            log.info(Lang.di(
                    "config.yml aggiornato alla versione " + Math.max(versione, attuale) + " (i tuoi valori restano)",
                    "config.yml updated to version " + Math.max(versione, attuale) + " (your values are kept)"));
        } catch (IOException | InvalidConfigurationException | RuntimeException ex) {
            log.log(Level.WARNING, Lang.di("config.yml non aggiornato", "config.yml not updated"), ex);
        }
    }

    /** Il config con chiavi e voci delle liste tradotte; i commenti non passano. */
    private static YamlConfiguration traduci(YamlConfiguration da, Traduzione t) {
        var r = new YamlConfiguration();
        for (var chiave : da.getKeys(true)) {
            if (da.isConfigurationSection(chiave)) continue;
            // The map works per path segment, so "missioni.sospeso-min" becomes "missions.airborne-min".
            var pezzi = chiave.split("\\.");
            for (int i = 0; i < pezzi.length; i++) pezzi[i] = t.chiavi().getOrDefault(pezzi[i], pezzi[i]);
            Object valore = da.get(chiave);
            if (valore instanceof List<?> lista)
                valore = lista.stream().map(x -> x instanceof String s
                        ? t.voci().getOrDefault(s.trim().toLowerCase(Locale.ROOT), s) : x).toList();
            r.set(String.join(".", pezzi), valore);
        }
        for (var percorso : t.tolte()) r.set(percorso, null);
        return r;
    }

    /** Le foglie del yaml per chiave, per confrontarle. */
    private static Map<String, Object> foglie(YamlConfiguration da) {
        var r = new HashMap<String, Object>();
        for (var chiave : da.getKeys(true))
            if (!da.isConfigurationSection(chiave)) r.put(chiave, da.get(chiave));
        return r;
    }

    /** Il config.yml del jar, o null se manca o non si legge. */
    private static String dalJar() {
        try (InputStream in = Config.class.getClassLoader().getResourceAsStream("config.yml")) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            return null;
        }
    }

    /** Il testo nuovo con gli a capo del vecchio: CRLF o LF, e l'a capo in fondo se c'era. */
    static String fineRiga(String nuovo, String vecchio) {
        // An empty old file says nothing about its line endings.
        if (vecchio == null || vecchio.isEmpty()) return nuovo;
        String r = nuovo.replace("\r\n", "\n").replaceAll("\n+\\z", "");
        if (vecchio.endsWith("\n")) r += "\n";
        return vecchio.contains("\r\n") ? r.replace("\n", "\r\n") : r;
    }

    /** Legge un testo yaml. */
    static YamlConfiguration leggi(String testo) throws InvalidConfigurationException {
        var y = new YamlConfiguration();
        y.loadFromString(testo);
        return y;
    }
}
