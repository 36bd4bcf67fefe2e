/*
 * Checks the per-player sidebar scoreboard. A toggle command switches the board between always on
 * and shown only during missions and pledges, and the choice survives a restart. In missions-only
 * mode a started mission raises the board on its own. The tabella helper reads back what the
 * player sees, and each test drives a Prova with command strings, drains chat with sentito and
 * stops it with ferma.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.scoreboard.DisplaySlot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Boards;

/** The sidebar board: always on or only during missions, refreshed every second. */
class TabellaTest {
    @TempDir File cartella;

    /** The sidebar a player sees, title first, as plain text; empty without one. */
    private static List<String> tabella(String nome) {
        List<String> righe = new ArrayList<>();
        // The player's scoreboard is a Boards.Board here, so its sidebar objective can be read; a
        // null objective means no sidebar is shown.
        Boards.Goal o = ((Boards.Board) Bukkit.getPlayerExact(nome).getScoreboard()).getObjective(DisplaySlot.SIDEBAR);
        if (o == null) return righe;
        var piano = PlainTextComponentSerializer.plainText();
        righe.add(piano.serialize(o.displayName()));
        // Higher scores sit higher on a sidebar, so sorting by descending score lists the lines
        // top to bottom.
        o.scores().stream().sorted(Comparator.comparingInt(Boards.Tally::getScore).reversed())
            .forEach(s -> righe.add(piano.serialize(s.customName())));
        return righe;
    }

    @Test
    void tabellaSempreOSoloInMissione() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 10, 10);
        // An interval of 0 keeps timed missions from starting and putting a mission board up
        // mid-test.
        p.imposta("missions.interval-minutes", 0);
        p.run("join Carlo");
        // Draining Carlo's join messages leaves only the reply to the next command.
        p.sentito("Carlo");
        p.run("Carlo /dio tabella");
        assertEquals("[Faith] You are not in a cult: there is no board to show.", p.sentito("Carlo"));
        p.sentito("Anna");

        p.run("Anna /dct");
        assertEquals("[Faith] The board now stays on. Use /dio board again to show it only during missions.", p.sentito("Anna"));
        assertEquals(List.of("Zeus", "Mood: Neutral (0)"), tabella("Anna"));
        // the tick follows the mood
        p.run("dio umore Zeus 80", "wait 2");
        assertEquals("Zeus", tabella("Anna").get(0));
        assertTrue(tabella("Anna").get(1).startsWith("Mood: Exalted (80)"), tabella("Anna").toString());

        // the choice is saved
        p.riavvia().run("join Anna", "wait 2");
        assertEquals("Zeus", tabella("Anna").get(0));
        p.run("Anna /dio tabella");
        // The reply can span several lines, and the reduce keeps only the last one.
        assertEquals("[Faith] The board now shows only during missions and pledges.", p.sentito("Anna").lines().reduce((a, b) -> b).orElse(""));
        assertEquals(List.of(), tabella("Anna"));
        p.ferma();
    }

    /** Missions-only: the board comes up by itself when a mission starts for the player. */
    @Test
    void tabellaDellaMissione() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 10, 10);
        p.imposta("missions.interval-minutes", 0);
        p.run("dio missione Zeus cuoci", "wait 2");
        List<String> t = tabella("Anna");
        // The empty check turns a missing board into a readable failure instead of an index error.
        assertEquals("Zeus", t.isEmpty() ? "" : t.get(0), t.toString());
        assertTrue(t.get(1).startsWith("Cook "), t.toString());
        assertTrue(t.stream().anyMatch(r -> r.startsWith("Ends in ")), t.toString());
        p.ferma();
    }
}
