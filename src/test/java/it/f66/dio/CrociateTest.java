/*
 * Plays crusades between two cults through scripted commands and checks the messages, teleport
 * positions, kill scores, faith, mood and world changes they cause. dueCulti sets up Zeus around 0
 * 0 and Ares around 300 0 with message queues drained; uccide raises a real death event so kills
 * pass through the plug-in's listeners; daAres measures a player's distance from the Ares altar.
 * Each test runs on its own temporary folder and ends with ferma.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Crusades between two cults: declaring, the front teleport, the outcome, desecration and the op's control. */
class CrociateTest {
    @TempDir File cartella;

    /** Zeus (Anna, altar at 0 0) and Ares (Bruno, altar at 300 0), with the players' past messages forgotten. */
    private Prova dueCulti(Prova p) {
        // culto takes god, founder and the altar's x and z.
        p.culto("Zeus", "Anna", 0, 0).culto("Ares", "Bruno", 300, 0);
        p.sentito("Anna");
        p.sentito("Bruno");
        p.sentito("CONSOLE");
        return p;
    }

    /** The server's death of a player at the hands of another. */
    private static void uccide(String killer, String vittima) {
        Player k = Bukkit.getPlayerExact(killer), v = Bukkit.getPlayerExact(vittima);
        // The killer is set on the victim before the event, so the death event reports who killed
        // whom.
        v.setKiller(k);
        Bukkit.getPluginManager().callEvent(new PlayerDeathEvent(v, null, new ArrayList<>(), 0, 0, 0, 0, null, true));
    }

    private static double daAres(String nome) {
        Location l = Bukkit.getPlayerExact(nome).getLocation();
        // Adding 0.5 aims at the centre of block 300, 0, and only the ground plane counts, not
        // height.
        return Math.hypot(l.getX() - 300.5, l.getZ() - 0.5);
    }

    @Test
    void siDichiaraSiVedeESiRaggiungeIlFronte() { // J1, J2
        Prova p = dueCulti(new Prova(cartella));
        p.run("join Carla", "Carla click 0 65 0", "join Dora");
        p.sentito("Anna");
        p.sentito("Carla");
        p.run("Anna /dio crociata", "Anna /dio crociata Nessuno", "Carla /dio crociata Ares");
        // Without a target Anna gets her crusade status; an unknown god is refused.
        assertEquals("[Faith] Your cult is not in a crusade.\n[Faith] There is no god called Nessuno.", p.sentito("Anna"));
        // Carla is a plain member, so she cannot declare.
        assertEquals("[Faith] Only the founder or the pope can declare a crusade.", p.sentito("Carla"));

        p.run("Anna /dio crociata Ares", "Bruno /dio crusade");
        String bruno = p.sentito("Bruno");
        assertTrue(bruno.contains("[Faith] Zeus has declared a crusade against Ares! It lasts 15 minutes."));
        assertTrue(bruno.contains("The first side to reach 10 kills wins"));
        assertTrue(bruno.contains("[Faith] Crusade Zeus against Ares: 0 to 0 kills (10 to win), 1"));
        // Dora, in no cult, still hears the declaration.
        assertTrue(p.sentito("Dora").contains("Zeus has declared a crusade against Ares!"));

        p.sentito("Anna");
        // After one wait Anna's second teleport is refused by a cooldown of about 30 s, reported
        // as 29 or 30 depending on rounding, and Dora has no crusade to teleport to.
        p.run("Anna /dio tp", "Bruno /dio tp", "wait 1", "Anna /dio tp", "Dora /dio tp");
        // The attacker lands more than 20 and at most 31 blocks from the Ares altar, the defender
        // within 3 of it.
        assertTrue(daAres("Anna") > 20 && daAres("Anna") <= 31, "attacker just outside the border: " + daAres("Anna"));
        assertTrue(daAres("Bruno") <= 3, "defender beside the altar: " + daAres("Bruno"));
        assertTrue(p.sentito("Anna").matches("\\[Faith\\] Wait (29|30) seconds before teleporting again."));
        assertEquals("[Faith] You can use this teleport only during a crusade of your cult.", p.sentito("Dora"));
        p.ferma();
    }

    @Test
    void vinceChiArrivaAlleUccisioni() { // J3
        // Two kills win, so the crusade ends within a few deaths.
        Prova p = new Prova(cartella).imposta("crusades.kills", 2);
        // Bruno's 20 faith is there so its fall to 0 on defeat shows.
        dueCulti(p).run("join Carla", "Carla click 0 65 0", "dio fedeop Bruno 20", "Anna /dio crociata Ares");
        // crusade enemies have full access to the other's land
        p.run("Anna break 305 63 5");
        assertEquals(Material.AIR, Bukkit.getWorld("world").getBlockAt(305, 63, 5).getType());
        uccide("Carla", "Anna"); // same side: not counted
        // Anna kills Bruno and Bruno kills Anna, giving 1 to 1.
        uccide("Anna", "Bruno");
        uccide("Bruno", "Anna");
        p.sentito("Bruno");
        p.run("Bruno /dio crociata");
        assertTrue(p.sentito("Bruno").startsWith("[Faith] Crusade Zeus against Ares: 1 to 1 kills (2 to win)"));

        p.sentito("Anna");
        // Carla's kill is Zeus's second and ends the crusade at 2 to 1.
        uccide("Carla", "Bruno");
        String bruno = p.sentito("Bruno");
        assertTrue(bruno.contains("[Faith] The crusade is over: Zeus defeats Ares (2 to 1 kills). Zeus reached 2 kills."));
        assertTrue(bruno.contains("[Faith] Your god lost the crusade. Its mood falls to neutral."));
        assertTrue(p.sentito("Anna").contains("[Faith] Zeus rewards you: "));
        p.sentito("CONSOLE");
        p.run("dio fedeop Bruno", "dio info Ares");
        String console = p.sentito("CONSOLE");
        assertTrue(console.contains("with 0 faith"), console);
        assertTrue(console.contains("Mood: Neutral (0,"), console);

        // both sides wait, and the land is closed again
        p.run("Bruno /dio crociata Zeus", "Anna break 306 63 5");
        assertTrue(p.sentito("Bruno").contains("[Faith] Ares fought a crusade too recently: wait 3 days between crusades."));
        assertEquals(Material.GRASS_BLOCK, Bukkit.getWorld("world").getBlockAt(306, 63, 5).getType());
        p.ferma();
    }

    @Test
    void ilCartelloDellAltareNemicoChiudeLaCrociata() { // J3
        // spawn is banned during crusades through the missions setting.
        Prova p = new Prova(cartella).imposta("missions.banned-commands", List.of("spawn"));
        dueCulti(p).run("Anna /dio crociata Ares", "Anna /spawn");
        assertTrue(p.sentito("Anna").endsWith("[Faith] You cannot use that command during a crusade."));
        // Breaking Zeus's altar sign at 0 65 0 ends the crusade at once as a hold for Ares, and
        // the sign is gone.
        p.run("Bruno break 0 65 0", "wait 1");
        assertTrue(p.sentito("Anna").contains(
            "[Faith] The crusade is over: Ares holds against Zeus (0 to 0 kills). Bruno broke the altar sign of Zeus."));
        assertEquals(Material.AIR, Bukkit.getWorld("world").getBlockAt(0, 65, 0).getType());
        p.ferma();
    }

    @Test
    void laProfanazioneCostaUmoreEFede() { // J4
        // Cows count as passive mobs, so killing one on enemy land is desecration.
        Prova p = new Prova(cartella).imposta("commandments.passive-mobs", List.of("COW"));
        dueCulti(p).run("dio fedeop Anna 20", "Anna /dio crociata Ares", "Anna kill COW");
        assertFalse(p.sentito("Anna").contains("desecrated"), "own land is no desecration");
        // Two cow kills within a minute count once: Anna goes from 20 to 15 faith, Ares gets -10
        // mood.
        p.run("Anna tp 300 64 10", "Anna kill COW", "Anna kill COW");
        String anna = p.sentito("Anna");
        assertTrue(anna.contains("[Faith] You desecrated the land of Ares. You lose 5 faith."));
        assertEquals(anna.indexOf("desecrated"), anna.lastIndexOf("desecrated"), "one desecration per minute");
        assertTrue(p.sentito("Bruno").contains("Ares: -10 mood (desecration by Anna)"));
        p.sentito("CONSOLE");
        // Closing the crusade reports the desecration tally to the defenders.
        p.run("dio info Ares", "dio fedeop Anna", "dio crociata chiudi Ares");
        String console = p.sentito("CONSOLE");
        assertTrue(console.contains("Mood: Neutral (-10,"), console);
        assertTrue(console.contains("Anna is Priest of Zeus with 15 faith."), console);
        assertTrue(p.sentito("Bruno").contains("[Faith] Desecrations in the crusade: Anna 1"));
        p.ferma();
    }

    @Test
    void lOperatoreAvviaEChiudeSenzaAttese() { // A19
        Prova p = dueCulti(new Prova(cartella));
        // Bruno leaves, so Ares has nobody online, yet the operator's declaration still goes
        // through.
        p.run("quit Bruno");
        p.sentito("CONSOLE");
        p.sentito("Anna");
        // Closing a cult not at war and naming an unknown defender both fail.
        p.run("dio crociata chiudi Zeus", "dio crociata Zeus Nessuno", "dio crociata Ares Zeus");
        assertTrue(p.sentito("CONSOLE").startsWith(
            "[Faith] Zeus is not in a crusade.\n[Faith] Usage: /dio crusade <attacker> <defender>"));
        assertTrue(p.sentito("Anna").contains("[Faith] Ares has declared a crusade against Zeus!"));
        // Declaring during a running crusade gives the usage line; the English word close ends it.
        p.run("dio crociata Zeus Ares", "dio crociata close Zeus");
        assertTrue(p.sentito("CONSOLE").startsWith("[Faith] Usage: /dio crusade"));
        assertTrue(p.sentito("Anna").contains(
            "[Faith] The crusade is over: Zeus holds against Ares (0 to 0 kills). An operator ended it."));
        // neither the waiting days nor the absent faithful stop the op
        p.run("dio crociata Ares Zeus");
        assertTrue(p.sentito("Anna").contains("Ares has declared a crusade against Zeus!"));
        p.ferma();
    }

    @Test
    void condizioniPerDichiarare() {
        Prova p = dueCulti(new Prova(cartella));
        // Era has no altar; Ares's extra members Carla and Dora quit, leaving 1 of 3 online, below
        // 50 percent.
        p.run("dio crea Era", "join Carla", "Carla click 300 65 0", "join Dora", "Dora click 300 65 0",
            "quit Carla", "quit Dora", "join Ugo");
        p.sentito("Anna");
        p.run("Anna /dio crociata Zeus", "Anna /dio crociata Era", "Anna /dio crociata Ares", "Ugo /dio crociata Ares");
        assertEquals("[Faith] A god cannot crusade against itself.\n[Faith] Era has no active altar.\n"
            + "[Faith] Too few faithful of Ares are online (at least 50 percent are needed).", p.sentito("Anna"));
        assertTrue(p.sentito("Ugo").endsWith("[Faith] You are not in a cult."));
        // With Carla back, 2 of 3 are online and the declaration passes.
        p.run("join Carla", "Anna /dio crociata Ares");
        assertTrue(p.sentito("Anna").contains("Zeus has declared a crusade against Ares!"));
        p.ferma();
    }
}
