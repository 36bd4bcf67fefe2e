/*
 * Runs the plug-in through a full life cycle in a temporary server folder. On enable it writes its
 * default config and the English language file. It founds a god from the console and then answers
 * a player and the console with messages. After a restart, the god is read back from its own file.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start: the plug-in enables, takes commands from the console and players, saves and loads again. */
class AvvioTest {
    @TempDir File cartella;

    @Test
    void siAvviaRispondeESalva() {
        // Prova builds the server inside the @TempDir folder, so every file checked below is under
        // cartella and is removed after the test.
        Prova p = new Prova(cartella);
        assertTrue(p.dio().isEnabled());
        assertTrue(new File(cartella, "plugins/Dio/config.yml").isFile());
        assertTrue(new File(cartella, "plugins/Dio/lang/en.yml").isFile());

        p.run("join Anna", "dio crea Zeus");
        assertTrue(p.sentito("Anna").contains("A new god is born: Zeus"));
        p.run("Anna /dio info Zeus");
        assertTrue(p.sentito("Anna").contains("Zeus [ZEUS] never claimed"));
        // The console could found Zeus, but a plain player typing the same subcommand gets the
        // generic unknown-command reply, not a permission message.
        p.run("Anna /dio crea Hera");
        assertEquals("[Faith] Unknown command. Type /dio help.", p.sentito("Anna"));
        // The console's output is drained first, so the assertEquals below compares only the reply
        // to the next command.
        p.sentito("CONSOLE");
        p.run("dio info Nessuno");
        assertEquals("[Faith] There is no god named Nessuno.", p.sentito("CONSOLE"));

        // riavvia returns the same Prova, so the calls chain; players are gone after the restart
        // and Anna must join again before she can run a command.
        p.riavvia().run("join Anna", "Anna /dio info Zeus");
        // The god's file name is the lowercased god name, zeus.yml for Zeus.
        assertTrue(new File(cartella, "plugins/Dio/dei/zeus.yml").isFile());
        assertTrue(p.sentito("Anna").contains("Zeus [ZEUS] never claimed"));
        p.ferma();
    }
}
