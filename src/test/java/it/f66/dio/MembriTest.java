/*
 * Tests cult membership by driving a scripted server through Prova: strings like "Bruno /dio esci"
 * run as that player, "dio ..." run from the console, and "join", "click", "place", "break" and
 * "wait" act on the world. Each test starts from the cult built by zeus(), then checks what
 * players and CONSOLE heard, the membership list that membri() returns, or blocks in "world".
 * Heard text is drained with zitti between steps so exact-match assertions see only new lines.
 * Every test ends with ferma().
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Membership and the cult's hands on it: leave, invite, login, promote, demote, excommunicate, forgive, authorize (B12–B14, C1–C5). */
class MembriTest {
    /**
     * JUnit gives each test its own empty folder, so whatever Prova writes there does not carry
     * into the next test.
     */
    @TempDir File cartella;

    /** Missions off, Zeus claimed by Anna at 10 64 10; Bruno and Carla online and in the cult as novices. */
    private Prova zeus() {
        // With the mission timer off, no mission announcements get mixed into the heard text that
        // the tests match exactly.
        Prova p = new Prova(cartella).imposta("missions.interval-minutes", 0);
        // The sign sits one block above the altar, at 10 65 10. Clicking it without an invitation
        // makes Bruno and Carla Novices. The wait lets delayed messages land before zitti drains
        // them.
        p.culto("Zeus", "Anna", 10, 10).run("join Bruno", "join Carla", "Bruno click 10 65 10", "Carla click 10 65 10", "wait 3");
        zitti(p, "Anna", "Bruno", "Carla", "CONSOLE");
        return p;
    }

    /**
     * Reads and discards what each name has heard so far, so the next assertions see only what
     * later commands produce.
     */
    private static void zitti(Prova p, String... nomi) {
        for (String n : nomi) p.sentito(n);
    }

    /**
     * Returns everything CONSOLE heard since it was last drained, not just the listing, which is
     * why callers test it with contains.
     */
    private static String membri(Prova p) {
        p.run("dio membri Zeus");
        return p.sentito("CONSOLE");
    }

    @Test
    void uscireDalCulto() { // B12
        Prova p = zeus();
        p.run("Bruno /dio esci");
        assertTrue(p.sentito("Bruno").endsWith("[Faith] You have left the cult of Zeus."));
        p.run("Bruno /dio esci");
        assertEquals("[Faith] You are not in a cult.", p.sentito("Bruno"));
        assertFalse(membri(p).contains("Bruno"));
        // the founder leaves: the first of the ranking takes over
        p.run("Anna /dio esci");
        assertTrue(p.sentito("Carla").contains("[Faith] Carla is the new founder of Zeus and becomes a Priest."));
        // the last one out: the cult is extinct and its altar blown up
        p.run("Carla /dio esci", "wait 6", "dio info Zeus");
        assertTrue(p.sentito("Bruno").contains("[Faith] The cult of Zeus is extinct. The god waits for someone to claim it again."));
        assertTrue(p.sentito("CONSOLE").contains("Zeus [ZEUS] never claimed"));
        assertEquals(Material.AIR, Bukkit.getWorld("world").getBlockAt(10, 64, 10).getType());
        p.ferma();
    }

    @Test
    void senzaAltareUscireCostaUnPegno() { // B12 rule: a cult with no altar asks a pledge first
        Prova p = zeus();
        // Breaking the sign at 10 65 10 is what leaves Zeus without an altar. Bruno is drained so
        // the checks below start from his leave attempt.
        p.run("Anna break 10 65 10", "wait 6");
        zitti(p, "Bruno");
        p.run("Bruno /dio esci");
        // the pledge is asked; Bruno has nothing the god wants, so he goes
        String bruno = p.sentito("Bruno");
        assertTrue(bruno.startsWith("[Faith] Zeus does not let you go for free: pay the pledge to leave."));
        assertTrue(bruno.endsWith("[Faith] You have left the cult of Zeus."));
        p.ferma();
    }

    @Test
    void invitoEIngressoComeFedele() { // B13
        Prova p = zeus();
        p.run("join Dario");
        zitti(p, "Anna");
        p.run("Anna /dio invita Dario");
        assertEquals("[Faith] Invitation sent to Dario.", p.sentito("Anna"));
        assertTrue(p.sentito("Dario").contains(
            "[Faith] You are invited to join Zeus! Click the sign of the altar at 10 64 10 within 10 minutes."));
        assertTrue(Bukkit.getPlayerExact("Dario").hasPotionEffect(PotionEffectType.NAUSEA));
        p.run("Dario click 10 65 10");
        // Dario came in through an invitation and enters as Faithful, while Bruno and Carla
        // clicked the same sign uninvited and are Novices.
        assertTrue(p.sentito("Dario").contains("[Faith] You joined the cult of Zeus as Faithful."));
        zitti(p, "Anna", "Bruno");

        // All three of Anna's answers come back as one text joined by "\n", in the order the
        // commands ran.
        p.run("Anna /dio invita", "Anna /dio invita Nessuno", "Anna /dio invita Bruno", "Bruno /dio invita Anna");
        assertEquals("[Faith] Usage: /dio invite <player>\n[Faith] Nessuno is not online.\n"
            + "[Faith] Bruno is already a member.", p.sentito("Anna"));
        assertEquals("[Faith] Only a Priest or higher can invite.", p.sentito("Bruno"));
        p.ferma();
    }

    @Test
    void ilSalutoAllIngresso() { // B14
        Prova p = zeus();
        // The check on Dario uses startsWith only after the extra "wait 1". His commandments
        // arrive after the first 3 waits but by the 4th.
        p.run("dio crea Hera", "join Dario", "quit Dario", "dio azioneop Zeus entra Dario", "join Ezio", "join Dario", "wait 3");
        assertTrue(p.sentito("Ezio").endsWith("[Faith] You have an invitation waiting. [See the gods]"));
        assertFalse(p.sentito("Dario").contains("The commandments of Zeus:"));
        p.run("wait 1");
        assertTrue(p.sentito("Dario").startsWith("[Faith] The commandments of Zeus:"));
        // read once, never again
        p.run("quit Dario", "join Dario", "wait 5");
        assertFalse(p.sentito("Dario").contains("The commandments"));
        p.ferma();
    }

    @Test
    void promuovereEApprovare() { // C1
        Prova p = zeus();
        // The first approve takes Bruno from Novice to Faithful, and the second is refused. Two
        // promotions then reach Priest, so one rank lies between Faithful and Priest.
        p.run("Anna /dio approva Bruno", "Anna /dio approva Bruno", "Anna /dio promuovi Bruno", "Anna /dio promuovi Bruno");
        assertTrue(p.sentito("Anna").contains("[Faith] Bruno is not a Novice: use promote instead."));
        assertTrue(membri(p).contains("Priest: Anna* (0), Bruno (0)"));
        // the founder's power stops at Priest; an op goes on to Pope, which is told to everyone
        p.run("Anna /dio promuovi Bruno", "dio promuovi Bruno", "dio promuovi Bruno", "dio promuovi Bruno");
        assertTrue(p.sentito("Anna").startsWith("[Faith] You don't have the authority to make Bruno Bishop."));
        assertTrue(p.sentito("Carla").contains("[Faith] Bruno has been named Pope of Zeus!"));
        // Carla, still a Novice, is promoted five times up to the rank just below Pope. The sixth
        // try meets Bruno as the existing Pope.
        p.run("dio promuovi Carla", "dio promuovi Carla", "dio promuovi Carla", "dio promuovi Carla", "dio promuovi Carla");
        zitti(p, "CONSOLE");
        p.run("dio promuovi Carla");
        assertEquals("[Faith] The cult already has a Pope: Bruno.", p.sentito("CONSOLE"));
        p.ferma();
    }

    @Test
    void chiPuoPromuovereChi() { // C1 rules
        Prova p = zeus();
        // Dario is online but not a member. Nessuno is never joined, and the bare promote has no
        // target.
        p.run("Bruno /dio promuovi Carla", "Bruno /dio promuovi Bruno", "join Dario", "Dario /dio promuovi Carla",
            "Anna /dio promuovi Nessuno", "Anna /dio promuovi");
        assertTrue(p.sentito("Bruno").startsWith(
            "[Faith] You don't have the authority to make Carla Faithful.\n[Faith] You cannot promote yourself.\n"));
        assertTrue(p.sentito("Dario").endsWith("[Faith] You are not a member of Zeus."));
        assertTrue(p.sentito("Anna").endsWith("[Faith] Nessuno is not in any cult.\n[Faith] Usage: /dio promote <player>"));
        // a priest who is not the founder cannot make another priest
        p.run("Anna /dio promuovi Bruno", "Anna /dio promuovi Bruno", "Anna /dio promuovi Bruno",
            "Anna /dio promuovi Carla", "Anna /dio promuovi Carla");
        zitti(p, "Bruno");
        p.run("Bruno /dio promuovi Carla");
        assertEquals("[Faith] You don't have the authority to make Carla Priest.", p.sentito("Bruno"));
        p.ferma();
    }

    @Test
    void degradare() { // C2
        Prova p = zeus();
        // Two promotions lift Bruno past Faithful, and one demotion brings him back to Faithful.
        p.run("Anna /dio promuovi Bruno", "Anna /dio promuovi Bruno", "Anna /dio degrada Bruno");
        assertTrue(membri(p).contains("Faithful: Bruno"));
        zitti(p, "Bruno");
        // Carla was never promoted, so she is still a Novice.
        p.run("Bruno /dio degrada Anna", "Anna /dio degrada Carla");
        assertEquals("[Faith] You don't have the authority to demote Anna.", p.sentito("Bruno"));
        assertTrue(p.sentito("Anna").endsWith("[Faith] Carla is already a Novice and cannot go lower."));
        p.ferma();
    }

    @Test
    void scomunicaEPerdono() { // C3, C4
        Prova p = zeus();
        // Bruno is still a Novice here.
        p.run("Bruno /dio scomunica Carla");
        assertEquals("[Faith] You don't have the authority to excommunicate Carla.", p.sentito("Bruno"));
        p.run("Anna /dio scomunica Carla");
        assertTrue(p.sentito("Bruno").contains("[Faith] Carla has been excommunicated from the cult of Zeus."));
        assertFalse(membri(p).contains("Carla"));
        zitti(p, "Carla");
        // While excommunicated, clicking the sign gets a line prefixed with the god's name instead
        // of a join.
        p.run("Carla click 10 65 10");
        assertTrue(p.sentito("Carla").startsWith("[Zeus] "));
        assertFalse(membri(p).contains("Carla"));

        zitti(p, "Anna");
        p.run("Bruno /dio perdona Carla", "Anna /dio perdona Nessuno", "Anna /dio perdona Carla");
        assertTrue(p.sentito("Bruno").startsWith("[Faith] Only the founder or the Pope can forgive.\n"));
        String anna = p.sentito("Anna");
        assertTrue(anna.startsWith("[Faith] Nessuno is not excommunicated from Zeus."));
        assertTrue(anna.endsWith("[Faith] Carla has been forgiven and may return to the cult."));
        assertEquals("[Faith] Zeus has forgiven you: you may join the cult again.", p.sentito("Carla"));
        // After forgiveness, the same sign click joins her again.
        p.run("Carla click 10 65 10");
        assertTrue(membri(p).contains("Carla"));
        p.ferma();
    }

    @Test
    void scomunicareIlFondatoreONessuno() { // C3 rules: equal grade only for the founder, last one out ends the cult
        Prova p = zeus();
        // Three promotions make Bruno a Priest, the same grade as Anna.
        p.run("Anna /dio promuovi Bruno", "Anna /dio promuovi Bruno", "Anna /dio promuovi Bruno");
        zitti(p, "Bruno");
        p.run("Bruno /dio scomunica Anna", "Bruno /dio scomunica Bruno");
        assertEquals("[Faith] You don't have the authority to excommunicate Anna.\n"
            + "[Faith] You cannot excommunicate yourself.", p.sentito("Bruno"));
        // Anna, as founder, can remove an equal. After Bruno and Carla are gone, the console
        // removes Anna, the last member, and Carla still hears the cult end.
        p.run("Anna /dio scomunica Bruno", "Anna /dio scomunica Carla", "dio scomunica Anna");
        assertTrue(p.sentito("Carla").contains("[Faith] The cult of Zeus is extinct."));
        p.ferma();
    }

    @Test
    void autorizzareACostruire() { // C5
        Prova p = zeus();
        // 12 64 14 is within the sacred land around the altar at 10 64 10, and Carla is a Novice.
        p.run("Carla place DIRT 12 64 14");
        assertEquals("[Faith] This is the sacred land of Zeus. You cannot build here.", p.sentito("Carla"));
        p.run("Anna /dio autorizza Carla", "Carla place DIRT 12 64 14");
        assertEquals("[Faith] Carla is now authorized in the cult of Zeus.", p.sentito("Carla"));
        assertEquals(Material.DIRT, Bukkit.getWorld("world").getBlockAt(12, 64, 14).getType());
        // After the revoke, the block one above stays air, so her placement is refused again.
        p.run("Anna /dio revoca Carla", "Carla place DIRT 12 65 14");
        assertEquals(Material.AIR, Bukkit.getWorld("world").getBlockAt(12, 65, 14).getType());
        zitti(p, "Anna", "Bruno");
        // Bruno is a Novice, and Anna already holds Priest.
        p.run("Bruno /dio autorizza Carla", "Anna /dio autorizza Anna");
        assertEquals("[Faith] Only a Priest or higher can authorize or revoke.", p.sentito("Bruno"));
        assertEquals("[Faith] Anna is a Priest or higher and needs no authorization.", p.sentito("Anna"));
        p.ferma();
    }
}
