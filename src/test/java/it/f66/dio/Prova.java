package it.f66.dio;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.Console;
import standin.ConsoleSender;
import standin.Person;

/** Test bench: boots the server and the plug-in through the console start, then drives it with its lines. */
final class Prova {
    final File cartella;
    Console console;

    Prova(File cartella) {
        this.cartella = cartella;
        console = new Console(cartella, false);
    }

    /** Runs console lines, one after another, as the README's start reads them. */
    Prova run(String... righe) {
        for (String riga : righe) console.run(riga);
        return this;
    }

    /**
     * Creates the god, and the founder (joined, op if asked) claims it with a chest at x 64 z and the
     * altar sign on top of it, as a player builds it.
     */
    Prova culto(String dio, String fondatore, int x, int z) {
        return run("dio crea " + dio, "join " + fondatore,
            fondatore + " place CHEST " + x + " 64 " + z,
            fondatore + " sign " + x + " 65 " + z + " [GOD]|" + dio + "||");
    }

    /** Writes settings (path, value, path, value, ...) into config.yml in the data folder, then reloads once with /dio ricarica. */
    Prova imposta(Object... coppie) {
        File file = new File(cartella, "plugins/Dio/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i < coppie.length; i += 2) config.set((String) coppie[i], coppie[i + 1]);
        try {
            config.save(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return run("dio ricarica");
    }

    /** Runs the lines and gives what the player (or CONSOLE) was shown meanwhile. */
    String detto(String nome, String... righe) {
        sentito(nome);
        run(righe);
        return sentito(nome);
    }

    /** The plug-in as the plugin manager holds it. */
    Dio dio() {
        return (Dio) console.host().getPluginManager().getPlugin("Dio");
    }

    /** What a player (or CONSOLE) was shown so far, as plain text, and forgets it. */
    String sentito(String nome) {
        List<String> righe = nome.equals("CONSOLE")
            ? ((ConsoleSender) console.host().getConsoleSender()).heard
            : ((Person) console.host().getPlayerExact(nome)).heard;
        synchronized (righe) {
            String tutto = String.join("\n", righe);
            righe.clear();
            return tutto;
        }
    }

    /** Stops the server (the plug-in saves) and starts it again in the same folder. */
    Prova riavvia() {
        console.run("stop");
        console = new Console(cartella, false);
        return this;
    }

    /**
     * A wait counted down on the real clock from inizio (ms) and shown as "M minutes and S seconds":
     * testo has %s for S, which is 59 less at most the whole seconds passed since. Sleeps first, so
     * what shows it (azione) never runs in the same millisecond as what started it.
     */
    Prova attesa(String nome, Runnable azione, String testo, long inizio) {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        sentito(nome);
        azione.run();
        String s = sentito(nome);
        int i = testo.indexOf("%s");
        Matcher m = Pattern.compile(Pattern.quote(testo.substring(0, i)) + "(\\d+)" + Pattern.quote(testo.substring(i + 2)))
            .matcher(s);
        long passati = System.currentTimeMillis() - inizio;
        if (!m.find() || (59 - Integer.parseInt(m.group(1))) * 1000L > passati)
            throw new AssertionError("not " + testo + " after " + passati + " ms: " + s);
        return this;
    }

    void ferma() {
        console.run("stop");
    }
}
