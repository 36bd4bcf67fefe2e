/*
 * Checks the plugin's information commands, as players and from the console, by comparing the chat
 * each one receives. Players get books for the help, the god list and the ranking, where the
 * console gets lines. The aliases /dch, /dci and /dcp and the English subcommand names give the
 * same output. The console is told to name a god, or that a command is for players only. Each test
 * drains earlier chat with sentito before the command it checks.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Help, status, lists and rankings (D1-D7) and clearing the chat (D12). */
class InformazioniTest {
    @TempDir File cartella;

    @Test
    void aiutoLibroAlGiocatoreRigheAllaConsole() {
        Prova p = new Prova(cartella).run("join Anna");
        p.sentito("CONSOLE");
        // From the console the bare command lists the help lines and ends with a summary of the
        // operator commands.
        p.run("dio");
        String console = p.sentito("CONSOLE");
        assertTrue(console.startsWith("[Faith] /dio help - open the help book\n"), console);
        assertTrue(console.endsWith("[Faith] Operators: /dio create, delete, radius, mood, reload, hostile, timings"
            + " (see the help book)."), console);
        p.sentito("Anna");
        // For a player, help opens a book, read back as its text. A player with no cult is told so
        // and sees no operator section.
        p.run("Anna /dio help");
        String libro = p.sentito("Anna");
        assertTrue(libro.startsWith("Guide of the gods\n"), libro);
        assertTrue(libro.contains("\nYou are not in a cult yet."), libro);
        assertFalse(libro.contains("> Operator commands"), libro);
        // /dch gives the same book as /dio help.
        p.run("Anna /dch");
        assertEquals(libro, p.sentito("Anna"));
        // A bare /dio sends a player lines instead of the book and leaves out the operators line.
        p.run("Anna /dio");
        String righe = p.sentito("Anna");
        assertTrue(righe.startsWith("[Faith] /dio help - open the help book\n"), righe);
        assertFalse(righe.contains("Operators"), righe);
        // Once Anna is an op, the book gains the operator section.
        p.run("op Anna", "Anna /dch");
        assertTrue(p.sentito("Anna").contains("> Operator commands"));
        p.ferma();
    }

    @Test
    void infoDelProprioCultoEDiUnDio() {
        // Hera is created with storms as its second word, which the info later shows as god of
        // storms.
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0).run("dio crea Hera storms", "join Bob");
        p.sentito("Anna");
        p.sentito("Bob");
        // A founder's own info starts with grade, faith and prayers, then shows the god's card and
        // its altar. The commandments are left out for players.
        p.run("Anna /dio info");
        String anna = p.sentito("Anna");
        assertTrue(anna.startsWith("[Faith] You are Priest and founder of Zeus: faith 0, prayers 0.\n"
            + "[Faith] You can pray now.\n[Faith] Zeus [ZEUS] active\nMood: Neutral - level 1 - power "), anna);
        assertTrue(anna.contains("radius 20\nFounder: Anna - members: 1"), anna);
        assertTrue(anna.endsWith("[Faith] Altar at 0 64 0 (world), border visible."), anna);
        assertFalse(anna.contains("Commandments:"), anna);
        // /dci Hera shows another god. Bob, in no cult, is pointed to joining one, and an unknown
        // name is refused.
        p.run("Bob /dci Hera", "Bob /dio info", "Bob /dio info Nessuno");
        assertEquals("[Faith] Hera [HERA] never claimed, god of storms\n"
            + "Mood: Neutral - level 1 - power 0 - radius 20\nFounder: ? - members: 0\n"
            + "[Faith] You are not in a cult: click the sign of an altar to join one.\n"
            + "[Faith] There is no god named Nessuno.", p.sentito("Bob"));
        p.sentito("CONSOLE");
        // The console's info adds the mood number, touchiness, level points and commandments; with
        // no god named, it asks for one.
        p.run("dio info Zeus", "dio info");
        String console = p.sentito("CONSOLE");
        assertTrue(console.contains("Mood: Neutral (0, touchiness "), console);
        assertTrue(console.contains("level 1 (0 points)"), console);
        assertTrue(console.contains("[Faith] Commandments: sacred food: "), console);
        assertTrue(console.endsWith("[Faith] From the console, name a god: /dio info <god>"), console);
        p.ferma();
    }

    @Test
    void listaDeiLibroOSchede() {
        // With no gods, the list says so.
        Prova p = new Prova(cartella).run("dio lista");
        assertEquals("[Faith] There are no gods yet.", p.sentito("CONSOLE"));
        p.culto("Zeus", "Anna", 0, 0).run("dio crea Hera");
        p.sentito("CONSOLE");
        p.sentito("Anna");
        // The console gets one line per god. A player gets a book ordered strongest first, so the
        // active Zeus comes before the unclaimed Hera.
        p.run("dio lista", "Anna /dio list");
        String console = p.sentito("CONSOLE");
        assertTrue(console.contains("[Faith] Zeus [ZEUS] active"), console);
        assertTrue(console.contains("[Faith] Hera [HERA] never claimed"), console);
        String libro = p.sentito("Anna");
        assertTrue(libro.startsWith("The gods\nStrongest first."), libro);
        assertTrue(libro.indexOf("Zeus") < libro.indexOf("Hera") && libro.contains("to be claimed"), libro);
        p.ferma();
    }

    @Test
    void classificaEMembriPerGrado() {
        // Bob is put into Zeus by an op action and given faith 30; Carla joins no cult.
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0).run("join Bob", "dio azioneop Zeus entra Bob",
            "dio fedeop Bob 30", "join Carla");
        p.sentito("CONSOLE");
        // Ranking and members with a god named work from the console; the two forms without a god
        // need a player.
        p.run("dio top Zeus", "dio membri Zeus", "dio top", "dio members");
        // Anna, the Priest, ranks above Bob despite his higher faith. The star marks the founder
        // and the number in brackets is faith.
        assertEquals(String.join("\n", "[Faith] 1. Anna* - Priest, 0 prayers, faith 0",
            "[Faith] 2. Bob - Novice, 0 prayers, faith 30", "[Faith] Members of Zeus (2):",
            "[Faith] Priest: Anna* (0)", "[Faith] Novice: Bob (30)",
            "[Faith] green online, grey offline, * founder, (faith)",
            "[Faith] This command can only be used in game.", "[Faith] This command can only be used in game."),
            p.sentito("CONSOLE"));
        p.sentito("Bob");
        p.run("Bob /dio top");
        String libro = p.sentito("Bob");
        assertTrue(libro.indexOf("Anna") >= 0 && libro.indexOf("Anna") < libro.indexOf("Bob"), libro);
        p.sentito("Carla");
        // Without a cult, Carla must name a god for the ranking; the members command has no such
        // fallback.
        p.run("Carla /dio top", "Carla /dio membri", "Carla /dio top Nessuno");
        assertEquals("[Faith] You are not in a cult. Name a god to see its ranking.\n[Faith] You are not in a cult.\n"
            + "[Faith] There is no god named Nessuno.", p.sentito("Carla"));
        p.ferma();
    }

    @Test
    void pigriSoloAFondatoreCardinaliEOp() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0).run("join Bob", "dio azioneop Zeus entra Bob");
        p.sentito("Anna");
        p.sentito("Bob");
        // The founder sees who prays least through /dcp. Bob, a novice, is refused with or without
        // a god named.
        p.run("Anna /dcp", "Bob /dio pigri", "Bob /dio pigri Zeus");
        assertEquals("[Faith] Members of Zeus who pray least:\n"
            + "[Faith] 1. Bob (Novice) - last prayer today, 0 prayers", p.sentito("Anna"));
        assertEquals("[Faith] Only the founder or a Cardinal and above can see who prays least.\n"
            + "[Faith] Only the founder or a Cardinal and above can see who prays least.", p.sentito("Bob"));
        p.sentito("CONSOLE");
        // lazy is the English form. After Bob leaves, the list has nobody, and an unknown god
        // finds no cult.
        p.run("dio lazy Zeus", "dio azioneop Zeus esci Bob", "dio pigri Zeus", "dio pigri Nessuno");
        assertEquals("[Faith] Members of Zeus who pray least:\n"
            + "[Faith] 1. Bob (Novice) - last prayer today, 0 prayers\n[Faith] Bob has left the cult of Zeus.\n"
            + "[Faith] Nobody in Zeus is neglecting prayer.\n[Faith] No cult found.", p.sentito("CONSOLE"));
        p.ferma();
    }

    @Test
    void desideriDelDio() {
        // The fallback wish list holds only diamond, so any wish Zeus makes here is for diamond.
        Prova p = new Prova(cartella).imposta("wishes.fallback", List.of("DIAMOND")).culto("Zeus", "Anna", 0, 0)
            .run("dio crea Hera");
        p.sentito("Anna");
        p.sentito("CONSOLE");
        // A new god has no wishes; after the wait Zeus names one.
        p.run("Anna /dio desideri", "wait 61", "Anna /dio wishes");
        String anna = p.sentito("Anna");
        assertTrue(anna.startsWith("[Faith] Zeus has no wishes right now.\n"), anna);
        // The amount after the last ": " varies, so the expected text is rebuilt from the message
        // itself, and only the diamond part is really checked.
        assertTrue(anna.endsWith("\n[Faith] Zeus wishes for: diamond: " + anna.substring(anna.lastIndexOf(": ") + 2)), anna);
        // Hera was never claimed and has no wishes, and from the console a god must be named.
        p.run("dio desideri Hera", "dio desideri", "dio desideri Nessuno");
        assertEquals("[Faith] Hera has no wishes right now.\n[Faith] From the console, name a god: /dio wishes <god>\n"
            + "[Faith] No cult found.", p.sentito("CONSOLE"));
        p.ferma();
    }

    @Test
    void ccRipulisceSoloLaPropriaChat() {
        Prova p = new Prova(cartella).run("join Anna", "join Bob");
        p.sentito("Anna");
        p.sentito("Bob");
        p.sentito("CONSOLE");
        // The player form fills only Anna's log with blank lines, read back as 99 newlines; the
        // console form is refused.
        p.run("Anna /cc", "cc");
        assertEquals("\n".repeat(99), p.sentito("Anna"));
        assertEquals("", p.sentito("Bob"));
        assertEquals("[Faith] This command can only be used in game.", p.sentito("CONSOLE"));
        p.ferma();
    }
}
