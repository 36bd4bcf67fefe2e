/*
 * Drives the cult governance commands through the Prova harness as scripted player and console
 * lines, then checks the exact chat each name received and the blocks, potion effects or saved
 * data that result. Most tests start from zeus(), which claims Zeus for Anna and brings in Bruno
 * and Carla. They then raise grades with promuovi and set faith with the fedeop console command.
 * Each test reads a name's messages with sentito, first to discard setup chatter and later to
 * assert on them, and ends with ferma. The decay test stops the harness and starts a new one on
 * the same folder so that edited save data is loaded.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Cult governance: tag, border, cadence, calls, decay, votes and level perks (C6–C13), and the pending altar's expiry (B5). */
class GovernoTest {
    /**
     * A fresh folder per test; every Prova in a test is built on it, so the decay test's second
     * Prova reads what the first one saved.
     */
    @TempDir File cartella;

    /** Missions off, Zeus claimed by Anna (founder, priest) at 10 64 10; Bruno and Carla online and in the cult as novices. */
    private Prova zeus() {
        // An interval of 0 turns missions off, so no mission messages mix into the exact-text
        // assertions, and cadenzaDelleMissioni sees the "turned off" reply first.
        Prova p = new Prova(cartella).imposta("missions.interval-minutes", 0);
        // Bruno and Carla join by clicking the altar's sign at 10 65 10, one block above the altar
        // at 10 64 10.
        p.culto("Zeus", "Anna", 10, 10).run("join Bruno", "join Carla", "Bruno click 10 65 10", "Carla click 10 65 10", "wait 3");
        // Discards the setup messages, the console's included, so each test's assertions start
        // from an empty log.
        zitti(p, "Anna", "Bruno", "Carla", "CONSOLE");
        return p;
    }

    /**
     * Reads and throws away each name's messages, so that a later exact assertEquals sees only
     * what comes after.
     */
    private static void zitti(Prova p, String... nomi) {
        for (String n : nomi) p.sentito(n);
    }

    /** An op raises the player n grades. */
    private static void promuovi(Prova p, String nome, int n) {
        // Each console promuovi raises one grade. From a novice, the tests show that 4 steps reach
        // Bishop, 5 reach Cardinal and 6 reach Pope.
        for (int i = 0; i < n; i++) p.run("dio promuovi " + nome);
    }

    private static String riga(int x, int y, int z) {
        // The cast needs the block to still be a sign; only the first line of the front face is
        // returned.
        return ((Sign) Bukkit.getWorld("world").getBlockAt(x, y, z).getState()).getSide(Side.FRONT).getLine(0);
    }

    private static Material a(int x, int y, int z) {
        // Block type in the world named world, used to see the altar and the border appear and
        // vanish.
        return Bukkit.getWorld("world").getBlockAt(x, y, z).getType();
    }

    @Test
    void siglaDelCulto() { // C6
        Prova p = zeus();
        // With no argument the command reports the tag, which is the god's name in capitals.
        p.run("Anna /dio sigla");
        assertEquals("[Faith] The tag of Zeus is [ZEUS].", p.sentito("Anna"));
        // Olimpo is too long at 6 characters and A-B has a character that is not a letter or
        // digit, so both fail. Tuon passes and is stored as TUON. Bruno is a novice, not the
        // founder.
        p.run("Anna /dio sigla Olimpo", "Anna /dio sigla A-B", "Anna /dio sigla Tuon", "Bruno /dio sigla XX");
        assertEquals("[Faith] The tag must be letters or digits, at most 4.\n"
            + "[Faith] The tag must be letters or digits, at most 4.\n"
            + "[Faith] The tag of Zeus is now [TUON].", p.sentito("Anna"));
        assertTrue(p.sentito("Bruno").endsWith("[Faith] Only the founder or the Pope can change the tag."));
        // tags are unique
        p.run("dio crea Hera", "dio sigla tuon Hera");
        assertTrue(p.sentito("CONSOLE").endsWith("[Faith] The tag [TUON] is already used by Zeus."));
        p.ferma();
    }

    @Test
    void confineNascostoAffondatoRialzato() { // C7
        // A cooldown of 0 lets Anna change the border several times in a row; the default limit is
        // checked in the next test.
        Prova p = zeus().imposta("border-cooldown-minutes", 0);
        // The altar is at 10 64 10 with radius 20, so 10 64 30 lies on the border, which is drawn
        // in emerald blocks.
        assertEquals(Material.EMERALD_BLOCK, a(10, 64, 30));
        p.run("Anna /dio confine nascondi", "wait 1");
        assertEquals("[Faith] The border of Zeus is now hidden.", p.sentito("Anna"));
        assertEquals(Material.AIR, a(10, 64, 30));
        // Showing and then sinking moves the border one block down: emerald at y 63 and air at y
        // 64.
        p.run("Anna /dio confine mostra", "Anna /dio confine sprofonda", "wait 1");
        assertTrue(p.sentito("Anna").endsWith("[Faith] The border of Zeus is now visible (sunk 1 block)."));
        assertEquals(Material.EMERALD_BLOCK, a(10, 63, 30));
        assertEquals(Material.AIR, a(10, 64, 30));
        // One raise returns the border to y 64 and puts grass back below it. A second raise is
        // refused because the border is already at ground level.
        p.run("Anna /dio confine alza", "wait 1", "Anna /dio confine alza");
        assertEquals("[Faith] The border of Zeus is now visible.\n[Faith] The border is already at ground level.",
            p.sentito("Anna"));
        assertEquals(Material.EMERALD_BLOCK, a(10, 64, 30));
        assertEquals(Material.GRASS_BLOCK, a(10, 63, 30));

        // Bruno is not the founder, and both the bare subcommand and the unknown one give the
        // usage line.
        p.run("Bruno /dio confine nascondi", "Anna /dio confine", "Anna /dio confine vola");
        assertEquals("[Faith] Only the founder or the Pope can change the border.", p.sentito("Bruno"));
        assertEquals("[Faith] Usage: /dio border <hide|show|sink|raise>\n[Faith] Usage: /dio border <hide|show|sink|raise>",
            p.sentito("Anna"));
        p.ferma();
    }

    @Test
    void ilConfineHaIlSuoTempo() { // C7 rule: one change per border-cooldown-minutes, ops exempt
        Prova p = zeus();
        // The second change comes right after the first, so it is refused with the whole default 3
        // minutes still to wait.
        p.run("Anna /dio confine nascondi", "Anna /dio confine mostra");
        assertEquals("[Faith] The border of Zeus is now hidden.\n"
            + "[Faith] The border can be changed once every 3 minutes. Wait 3 more minutes.", p.sentito("Anna"));
        // Op status skips the cooldown.
        p.run("op Anna", "Anna /dio confine mostra");
        assertEquals("[Faith] The border of Zeus is now visible.", p.sentito("Anna"));
        p.ferma();
    }

    @Test
    void cadenzaDelleMissioni() { // C8
        Prova p = zeus();
        // Missions are off from zeus(), so the cadence query says so instead of naming a number.
        p.run("Anna /dio cadenza");
        assertEquals("[Faith] Missions are turned off on this server.", p.sentito("Anna"));
        // With a server interval of 15, a cult with no cadence of its own reports the default.
        // Only 15, 30, 45, 60 or 120 are accepted, so 31 is refused and the later query shows 30
        // without the default note.
        p.imposta("missions.interval-minutes", 15);
        p.run("Anna /dio cadenza", "Anna /dio cadenza 30", "Anna /dio cadenza 31", "Bruno /dio cadenza 45", "Anna /dio cadenza");
        assertEquals("[Faith] Zeus gives a mission every 15 minutes (server default).\n"
            + "[Faith] Anna set the missions of Zeus to one every 30 minutes.\n"
            + "[Faith] Choose a cadence of 15, 30, 45, 60 or 120 minutes.\n"
            + "[Faith] Zeus gives a mission every 30 minutes.", p.sentito("Anna"));
        assertTrue(p.sentito("Bruno").endsWith("[Faith] Only the founder or the Pope can change the mission cadence."));
        // From the console the god is named after the minutes.
        p.run("dio cadenza 60 Zeus");
        assertTrue(p.sentito("CONSOLE").endsWith("[Faith] Missions of Zeus set to one every 60 minutes."));
        p.ferma();
    }

    @Test
    void ilPapaChiedeUnaChiamata() { // C9, and the call answered by praying (C10)
        Prova p = zeus();
        // Six steps make Carla Pope, the one who may ask, and Anna gets faith 50, enough for the
        // call.
        promuovi(p, "Carla", 6);
        p.run("dio fedeop Anna 50");
        zitti(p, "Anna", "Bruno", "Carla");
        // In order: Bruno is not pope; a missing name gives the usage line; Bruno is a novice,
        // below priest; Anna, a priest, is called.
        p.run("Bruno /dio chiedi Anna", "Carla /dio chiedi", "Carla /dio chiedi Bruno", "Carla /dio chiedi Anna");
        // Bruno also hears the cult-wide announcement of the call after his own refusal.
        assertEquals("[Faith] Only the pope can ask this.\n[Faith] Pope Carla asked, and Zeus calls Anna to a higher grade.",
            p.sentito("Bruno"));
        assertTrue(p.sentito("Carla").startsWith("[Faith] Usage: /dio ask <player>\n"
            + "[Faith] You can only ask for priests and bishops.\n"));
        assertTrue(p.sentito("Anna").endsWith(
            "[Faith] Go to the altar of Zeus at 10 64 10 and pray within 30 minutes to become Bishop."));
        // A second ask before Anna prays is refused because she is already called. After she prays
        // at the altar she is Bishop, and Carla's next ask hits the 24-hour wait.
        p.run("Carla /dio chiedi Anna", "Anna click 10 65 10", "Carla /dio chiedi Anna", "dio membri Zeus");
        assertEquals("[Faith] Anna has already been called to the altar.\n[Faith] You can ask again in 24 hours.",
            p.sentito("Carla").replaceAll("\\[Zeus\\].*\n", ""));
        // The star marks the founder in the member list.
        assertTrue(p.sentito("CONSOLE").contains("Bishop: Anna*"));
        p.ferma();
    }

    @Test
    void senzaFedeIlDioRifiuta() { // C9 rule: half the faith threshold is needed
        Prova p = zeus();
        promuovi(p, "Carla", 6);
        // 49 is one short of the 50 that succeeds in ilPapaChiedeUnaChiamata, so the god refuses.
        p.run("dio fedeop Anna 49");
        zitti(p, "Carla", "Anna");
        p.run("Carla /dio chiedi Anna");
        // The refusal comes in the god's own voice with the [Zeus] prefix, and Anna is told
        // nothing.
        assertTrue(p.sentito("Carla").startsWith("[Zeus] "));
        assertEquals("", p.sentito("Anna"));
        p.ferma();
    }

    @Test
    void passatoUnMinuto() throws InterruptedException { // B5, C10
        // both timers read the wall clock and take at least a minute, so this test waits a real minute
        Prova p = zeus().imposta("migration-wait-minutes", 1).imposta("hierarchy.check-minutes", 1)
            .imposta("hierarchy.call-minutes", 1).imposta("hierarchy.faith-bishop", 10);
        // Three steps leave Bruno and Carla one grade below Bishop.
        promuovi(p, "Bruno", 3);
        promuovi(p, "Carla", 3);
        // Dario joins and is made Pope so that he can ask.
        p.run("join Dario", "Dario click 10 65 10");
        promuovi(p, "Dario", 6);
        // With faith-bishop at 10, Carla's 5 is exactly the half needed to be asked, while Bruno's
        // 20 clears the full threshold. Anna's chest and sign at 12 64 12 start a second altar
        // that waits for approval.
        p.run("dio fedeop Bruno 20", "dio fedeop Carla 5", "Dario /dio chiedi Carla",
            "Anna place CHEST 12 64 12", "Anna sign 12 65 12 [GOD]|Zeus||");
        zitti(p, "Anna", "Bruno", "Carla");
        // 61 seconds covers the one-minute limits of both the pending altar and the call, which
        // are measured on the wall clock.
        Thread.sleep(61_000);
        // A wait after the sleep lets the timed checks run.
        p.run("wait 1");
        assertTrue(p.sentito("Anna").contains("[Faith] The new altar of Zeus was not approved in time and is gone."));
        // The expired altar's sign is left with an empty first line.
        assertEquals("", riga(12, 65, 12));
        assertTrue(p.sentito("Carla").contains("[Faith] You did not answer the call of Zeus in time."));
        // Carla's call has lapsed, and the hierarchy check then calls Bruno, whose faith is over
        // the bishop threshold, with the configured 1-minute window.
        assertTrue(p.sentito("Bruno").contains(
            "[Faith] Go to the altar of Zeus at 10 64 10 and pray within 1 minutes to become Bishop."));
        p.run("Bruno click 10 65 10", "dio membri Zeus");
        assertTrue(p.sentito("CONSOLE").contains("Bishop: Bruno"));
        p.ferma();
    }

    @Test
    void decadimentoDeiPrelati() throws IOException { // C11
        Prova p = zeus();
        // Four steps make Bruno Bishop. He logs out and the harness stops so that the save can be
        // edited on disk.
        promuovi(p, "Bruno", 4);
        p.run("quit Bruno");
        p.ferma();
        // eight days without prayer cannot be waited out here: the saved bishop is dated back as
        // the server would have saved him eight days on
        File file = new File(cartella, "plugins/Dio/dei/zeus.yml");
        YamlConfiguration dati = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection bruno = dati.getConfigurationSection("dei.Zeus.membri." + Host.id("Bruno"));
        // 8 × 86,400,000 ms = 691,200,000 ms, so the time is eight days before now.
        long fa = System.currentTimeMillis() - 8 * 86_400_000L;
        // The join time, the last prayer and the last decay all go back eight days, so none of
        // them is recent enough to spare him.
        for (String k : new String[] {"entrato", "ultima-preghiera", "decaduto"}) bruno.set(k, fa);
        dati.save(file);

        // A new Prova on the same folder loads the edited file.
        p = new Prova(cartella);
        p.run("join Anna", "wait 2");
        assertTrue(p.sentito("Anna").contains("[Faith] Bruno fell from Bishop to Priest for neglecting the faith."));
        // Bruno is told of his fall the next time he joins.
        p.run("join Bruno", "wait 4");
        assertTrue(p.sentito("Bruno").contains("You are now Priest."));
        // told once
        p.run("quit Bruno", "join Bruno", "wait 4");
        assertFalse(p.sentito("Bruno").contains("You are now"));
        p.ferma();
    }

    @Test
    void votoPerMigrareSenzaCapi() { // C12: the altar moves by vote when founder and pope are away
        // With absence-days at 0 any absence counts. Anna is the founder and nobody is pope, so a
        // vote can open once she quits.
        Prova p = zeus().imposta("hierarchy.absence-days", 0);
        promuovi(p, "Bruno", 5);
        // Bruno, a Cardinal, sets up a new altar at 12 64 12. The bare vote shows that none is
        // open, and migrating is refused while Anna is online.
        p.run("Bruno place CHEST 12 64 12", "Bruno sign 12 65 12 [GOD]|Zeus||", "Bruno /dio voto", "Bruno /dio voto migra");
        assertTrue(p.sentito("Bruno").endsWith("[Faith] No vote is open in the cult of Zeus. Voters: the cardinals.\n"
            + "[Faith] The cult can vote on the altar only when the founder and the pope have been away for 0 days."));
        // After Anna quits, Bruno is the only voter present, so his one yes meets quorum 1 and
        // passes. The old altar chest at 10 64 10 is then gone.
        p.run("quit Anna", "Bruno /dio voto migra", "wait 6", "dio info Zeus");
        String bruno = p.sentito("Bruno");
        assertTrue(bruno.contains("[Faith] The vote is closed: 1 yes out of 1 present (quorum 1). The proposal passes."));
        assertTrue(bruno.contains("[Faith] Zeus has moved to its new altar."));
        assertTrue(p.sentito("CONSOLE").contains("Altar at 12 64 12 (world)"));
        assertEquals(Material.AIR, a(10, 64, 10));
        p.ferma();
    }

    @Test
    void votoPerDeporreIlPapa() { // C12: depose with yes/no, then a new pope is called
        Prova p = zeus();
        // Dario joins as a fourth member; Bruno and Dario become Cardinals and Carla becomes Pope.
        p.run("join Dario", "Dario click 10 65 10");
        promuovi(p, "Bruno", 5);
        promuovi(p, "Dario", 5);
        promuovi(p, "Carla", 6);
        zitti(p, "Anna", "Bruno", "Carla", "Dario");
        // Anna, a priest, cannot vote, and Dario tries to vote before any vote exists. Bruno's
        // depone opens the vote with his yes, and the bare command shows the tally with the two
        // cardinals as voters.
        p.run("Anna /dio voto depone", "Dario /dio voto si", "Bruno /dio voto xyz", "Bruno /dio voto depone", "Bruno /dio voto");
        assertTrue(p.sentito("Anna").startsWith("[Faith] You cannot vote. Voters: the cardinals.\n"));
        assertEquals("[Faith] There is no vote to take part in.", p.sentito("Dario").split("\n")[0]);
        assertTrue(p.sentito("Bruno").contains("[Faith] Vote: depose the pope - yes 1, no 0, 2 voters, "));
        // Dario's yes makes 2 of 2 present, meeting quorum 2. Carla is deposed and falls to
        // Cardinal, and Dario is called to become Pope.
        p.run("Dario /dio voto si", "dio membri Zeus");
        String carla = p.sentito("Carla");
        assertTrue(carla.contains("[Faith] The vote is closed: 2 yes out of 2 present (quorum 2). The proposal passes."));
        assertTrue(carla.contains("[Faith] Carla was deposed as pope of Zeus."));
        assertTrue(p.sentito("Dario").contains("[Faith] Go to the altar of Zeus at 10 64 10 and pray within 30 minutes to become Pope."));
        assertTrue(p.sentito("CONSOLE").contains("Cardinal: Bruno (0), Carla (0), Dario (0)"));
        // Praying at the altar answers the call.
        p.run("Dario click 10 65 10");
        assertTrue(p.sentito("Anna").contains("[Faith] Dario is the new pope of Zeus!"));
        // a vote that is done blocks the next one of its kind
        p.run("Bruno /dio voto depone");
        assertTrue(p.sentito("Bruno").endsWith("[Faith] A vote of this kind was held recently. Try again in 60 minutes."));
        p.ferma();
    }

    @Test
    void votoDiCrociata() { // C12: a crusade vote starts the crusade; the enemy may then desecrate the altar (B10)
        Prova p = zeus();
        p.run("dio crea Hera", "join Ezio");
        zitti(p, "Anna");
        // A missing god, an unknown god and a god with no altar are refused in turn.
        p.run("Anna /dio voto crociata", "Anna /dio voto crociata Nessuno", "Anna /dio voto crociata Hera");
        assertEquals("[Faith] Usage: /dio vote crusade <god>\n[Faith] There is no god called Nessuno.\n"
            + "[Faith] Hera has no active altar.", p.sentito("Anna"));
        // Ezio claims Hera with an altar at 200 64 200, so the third attempt starts the crusade.
        p.run("Ezio place CHEST 200 64 200", "Ezio sign 200 65 200 [GOD]|Hera||", "Anna /dio voto crociata Hera");
        assertTrue(p.sentito("Ezio").contains("CRUSADE | Zeus against Hera"));
        // As the enemy in the crusade, Ezio breaks the Zeus sign, and the altar chest below it is
        // removed.
        p.run("Ezio break 10 65 10", "wait 6");
        assertTrue(p.sentito("Bruno").contains("[Faith] Ezio desecrated the altar of Zeus!"));
        assertEquals(Material.AIR, a(10, 64, 10));
        p.ferma();
    }

    @Test
    void poteriDelLivello() { // C13
        // Setting each perk's level to 1 lets a level-1 cult use all three perks.
        Prova p = zeus().imposta("level.experience-level", 1).imposta("level.resistance-level", 1)
            .imposta("level.regeneration-level", 1).imposta("level.base-points", 1);
        p.run("join Ezio");
        Player anna = Bukkit.getPlayerExact("Anna"), bruno = Bukkit.getPlayerExact("Bruno");
        // extra experience: 10% for a novice, doubled for a priest, none outside the cult
        assertEquals(11, esperienza(bruno, 10));
        assertEquals(12, esperienza(anna, 10));
        assertEquals(10, esperienza(Bukkit.getPlayerExact("Ezio"), 10));
        // resistance when a mob hits a member inside the god's area
        p.run("Anna tp 12 64 12");
        // The zombie spawns one block from Anna at 12 64 12, inside the 20-block radius around the
        // altar at 10 64 10.
        Entity zombie = anna.getWorld().spawnEntity(new Location(anna.getWorld(), 13, 64, 12), EntityType.ZOMBIE);
        // A hit of 2 damage built by hand, whose damage source names the zombie as both the
        // causing and the direct entity.
        EntityDamageByEntityEvent colpo = new EntityDamageByEntityEvent(zombie, anna,
            EntityDamageEvent.DamageCause.ENTITY_ATTACK, new DamageSource() {
                @Override
                public Entity getCausingEntity() {
                    return zombie;
                }

                @Override
                public Entity getDirectEntity() {
                    return zombie;
                }
            }, 2);
        Bukkit.getPluginManager().callEvent(colpo);
        assertTrue(anna.hasPotionEffect(PotionEffectType.RESISTANCE));
        // regeneration when praying
        p.run("Bruno click 10 65 10");
        assertTrue(bruno.hasPotionEffect(PotionEffectType.REGENERATION));
        // the level rises by the mood of each day
        p.run("dio umore Zeus 100", "wait 1200", "dio info Zeus");
        assertTrue(p.sentito("Anna").contains("[Faith] Zeus is now level 2."));
        assertTrue(p.sentito("CONSOLE").contains("level 2 (2 points)"));
        p.ferma();
    }

    /**
     * Fires an experience event of the given size and returns the amount after the listeners have
     * changed it.
     */
    private static int esperienza(Player p, int quanta) {
        PlayerExpChangeEvent e = new PlayerExpChangeEvent(p, quanta);
        Bukkit.getPluginManager().callEvent(e);
        return e.getAmount();
    }
}
