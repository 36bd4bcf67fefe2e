/*
 * Checks the methods another plug-in calls on the running Dio, got through p.dio(): protected-zone
 * and god-area tests for a location, the magic text for a block and player, pauses kept per
 * reason, mission exemption, closing an activity without penalty, the god speaking to one player,
 * and extra sidebar lines passed in player metadata. Each scenario has Zeus founded by Anna at 10
 * 10 and, where needed, a faction Rossi created by Bob with its hearth chest at 300 64 300.
 * Players are named by UUID through Host.id, as an outside caller would.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scoreboard.DisplaySlot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Boards;
import standin.Host;

/** What other plug-ins call on the enabled Dio (P1-P11), the instance taken from the plugin manager. */
class AltriPluginTest {
    @TempDir File cartella;

    /**
     * Host.id turns a player name into the UUID the server gives that player, the form the methods
     * under test take.
     */
    private static final UUID ANNA = Host.id("Anna"), BOB = Host.id("Bob");

    @Test
    void zoneProtetteEAreeDiDioOCasa() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 10, 10).run("join Bob", "Bob /fazione crea Rossi",
            "Bob place CHEST 300 64 300", "Bob sign 300 65 300 [FACTION]|Rossi||");
        Dio dio = p.dio();
        World w = Bukkit.getWorld("world");
        // Both points are two blocks off their chests, inside the altar's radius and the home's
        // area.
        Location altare = new Location(w, 12, 64, 12), casa = new Location(w, 302, 64, 302);
        assertTrue(dio.zonaProtetta(altare) && dio.areaDio(altare));
        // a home without wood is a home, not a protected one
        assertTrue(dio.areaDio(casa));
        assertFalse(dio.zonaProtetta(casa));
        p.run("fazione tempo Rossi 60");
        assertTrue(dio.zonaProtetta(casa));
        Location fuori = new Location(w, 500, 64, 500);
        assertFalse(dio.zonaProtetta(fuori) || dio.areaDio(fuori));
        // A point far from every area and a null location both give false rather than throwing.
        assertFalse(dio.zonaProtetta(null) || dio.areaDio(null));
        p.ferma();
    }

    @Test
    void magicDiceChePostoEPerChi() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 10, 10).run("join Bob", "Bob /fazione crea Rossi",
            "Bob place CHEST 300 64 300", "Bob sign 300 65 300 [FACTION]|Rossi||",
            "Anna place CHEST 200 64 200", "Anna sign 200 65 200 [KEY]|||");
        Dio dio = p.dio();
        World w = Bukkit.getWorld("world");
        Block cassaAltare = w.getBlockAt(10, 64, 10), focolare = w.getBlockAt(300, 64, 300);
        Block chiusa = w.getBlockAt(200, 64, 200);
        // The altar chest and the hearth chest give "speciale" whoever asks, even a player of
        // another group.
        assertEquals("speciale", dio.magic(BOB, cassaAltare));
        assertEquals("speciale", dio.magic(ANNA, focolare));
        // A key chest reads as "key-<state>:<x>,<y>,<z>:<owner>"; the position is the sign's,
        // 200,65,200, one above the chest, and the state is tua for the owner, chiusa for others
        // and fidato once trusted.
        assertEquals("key-tua:200,65,200:Anna", dio.magic(ANNA, chiusa));
        assertEquals("key-chiusa:200,65,200:Anna", dio.magic(BOB, chiusa));
        p.run("Anna /serratura fidati Bob tutte");
        assertEquals("key-fidato:200,65,200:Anna", dio.magic(BOB, chiusa));
        // Other blocks in an area give role:name; Bob is capo of Rossi because he created the
        // faction.
        assertEquals("capo:Zeus", dio.magic(ANNA, w.getBlockAt(14, 64, 14)));
        assertEquals("estraneo:Zeus", dio.magic(BOB, w.getBlockAt(14, 64, 14)));
        assertEquals("capo:Rossi", dio.magic(BOB, w.getBlockAt(303, 64, 303)));
        // an uncovered home is open to everyone; wood closes it to outsiders
        assertEquals("membro:Rossi", dio.magic(ANNA, w.getBlockAt(303, 64, 303)));
        p.run("fazione tempo Rossi 60");
        assertEquals("estraneo:Rossi", dio.magic(ANNA, w.getBlockAt(303, 64, 303)));
        // Outside every area, and for a null block, the answer is null.
        assertNull(dio.magic(ANNA, w.getBlockAt(600, 64, 600)));
        assertNull(dio.magic(ANNA, null));
        p.ferma();
    }

    @Test
    void laPausaZittisceFinoAllUltimoMotivo() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 10, 10).run("dio missione Zeus Anna");
        Dio dio = p.dio();
        assertEquals("missione", dio.attivitaDi(ANNA));
        p.sentito("Anna");
        // A pause silences the plugin's replies to the player, so /dio info prints nothing.
        dio.pausa(ANNA, true);
        assertTrue(dio.inPausa(ANNA));
        p.run("Anna /dio info Zeus");
        assertEquals("", p.sentito("Anna"));
        // entering the limbo also closes the mission, without penalty
        dio.pausa(ANNA, "limbo", true);
        assertEquals("", dio.attivitaDi(ANNA));
        // The pause holds per reason: lifting the plain one leaves Anna paused until "limbo" is
        // lifted too.
        dio.pausa(ANNA, false);
        assertTrue(dio.inPausa(ANNA));
        dio.pausa(ANNA, "limbo", false);
        assertFalse(dio.inPausa(ANNA));
        p.run("Anna /dio info Zeus");
        assertTrue(p.sentito("Anna").contains("Zeus [ZEUS] active"));
        // A null UUID is ignored, and nothing reports as paused.
        dio.pausa(null, true);
        assertFalse(dio.inPausa(null));
        p.ferma();
    }

    @Test
    void esentatoFinchéResta() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 10, 10).run("join Bob");
        Dio dio = p.dio();
        p.sentito("CONSOLE");
        // The exemption is refused for a non-member and takes effect only once Bob has joined by
        // clicking the sign.
        p.run("dio missione Zeus notimerstaff Bob");
        assertEquals("[Faith] Bob is not a member of Zeus.", p.sentito("CONSOLE"));
        assertFalse(dio.esentato(BOB));
        p.run("Bob click 10 65 10", "dio missione Zeus notimerstaff Bob");
        assertTrue(dio.esentato(BOB));
        // Leaving the cult drops the exemption.
        p.run("Bob /dio esci");
        assertFalse(dio.esentato(BOB));
        p.ferma();
    }

    @Test
    void attivitaEChiusuraSenzaPenali() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 10, 10).run("join Bob");
        Dio dio = p.dio();
        assertEquals("", dio.attivitaDi(BOB));
        // "caccia" gives Bob a hunt activity while Anna, the cult member, gets "missione".
        p.run("dio missione Zeus caccia");
        assertEquals("caccia", dio.attivitaDi(BOB));
        assertEquals("missione", dio.attivitaDi(ANNA));
        // Closing Bob's activity also leaves Anna with none.
        dio.chiudiSenzaPenali(BOB);
        assertEquals("", dio.attivitaDi(BOB));
        assertEquals("", dio.attivitaDi(ANNA));
        p.run("dio missione Zeus Anna");
        assertEquals("missione", dio.attivitaDi(ANNA));
        dio.chiudiSenzaPenali(ANNA);
        assertEquals("", dio.attivitaDi(ANNA));
        // no refusal was spent
        p.sentito("Anna");
        // The closed mission cost no refusal, so all 4 of 4 are left.
        p.run("dio missione Zeus Anna");
        assertTrue(p.sentito("Anna").contains("(4 of 4 refusals left)"));
        p.ferma();
    }

    @Test
    void ilDioParlaAncheAChiEInPausa() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 10, 10).run("join Bob");
        Dio dio = p.dio();
        p.sentito("Anna");
        p.sentito("Bob");
        dio.pausa(ANNA, true);
        // The god speaks even to a paused player, and voce reports true; the line is picked from
        // two texts, so either is accepted.
        assertTrue(dio.voce(Bukkit.getPlayerExact("Anna"), "sollecito"));
        String detto = p.sentito("Anna");
        assertTrue(detto.endsWith("[Zeus] Anna, you have not prayed for a long time.")
            || detto.endsWith("[Zeus] I miss your prayers, Anna."), detto);
        // Bob is in no cult, so voce returns false and he hears nothing.
        assertFalse(dio.voce(Bukkit.getPlayerExact("Bob"), "sollecito"));
        assertEquals("", p.sentito("Bob"));
        p.ferma();
    }

    @Test
    void righeExtraSullaTabella() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 10, 10).run("join Bob", "Anna /dio tabella");
        Dio dio = p.dio();
        Player anna = Bukkit.getPlayerExact("Anna"), bob = Bukkit.getPlayerExact("Bob");
        List<String> extra = List.of("&aArena: 3 kills", "Round 2");
        // The list goes in under "tabella-extra"; the "&a" color code is stripped on the board.
        anna.setMetadata("tabella-extra", new FixedMetadataValue(dio, extra));
        bob.setMetadata("tabella-extra", new FixedMetadataValue(dio, extra));
        p.run("wait 2");
        List<String> sua = tabella(anna);
        assertEquals("Zeus", sua.get(0));
        // Anna opened her own board, so the extra lines follow her lines after one blank line.
        assertEquals(List.of("", "Arena: 3 kills", "Round 2"), sua.subList(sua.size() - 3, sua.size()));
        // with nothing of his own the extra lines are the whole board
        assertEquals(List.of("Arena: 3 kills", "Round 2"), tabella(bob));
        bob.removeMetadata("tabella-extra", dio);
        p.run("wait 2");
        // Once the metadata is gone and the board refreshed, Bob is back on the server's main
        // scoreboard.
        assertSame(Bukkit.getScoreboardManager().getMainScoreboard(), bob.getScoreboard());
        p.ferma();
    }

    /** The sidebar as the player sees it: the title, then the lines from the top. */
    private static List<String> tabella(Player p) {
        Boards.Goal o = ((Boards.Board) p.getScoreboard()).getObjective(DisplaySlot.SIDEBAR);
        List<String> righe = new ArrayList<>();
        righe.add(PlainTextComponentSerializer.plainText().serialize(o.displayName()));
        // Sorting by score from high to low puts the top line first, the order the sidebar shows.
        o.scores().stream().sorted(Comparator.comparingInt(Boards.Tally::getScore).reversed())
            .forEach(t -> righe.add(PlainTextComponentSerializer.plainText().serialize(t.customName())));
        return righe;
    }
}
