package it.f66.dio;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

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

    /** Writes a setting into config.yml in the data folder, then reloads it with /dio ricarica. */
    Prova imposta(String percorso, Object valore) {
        File file = new File(cartella, "plugins/Dio/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(percorso, valore);
        try {
            config.save(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return run("dio ricarica");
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

    void ferma() {
        console.run("stop");
    }
}
