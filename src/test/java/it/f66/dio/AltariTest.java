/*
 * Runs scripted play on a server built by Prova to check how altars are claimed, rebuilt, moved,
 * joined, prayed at, given offerings, defended and lost. Each test starts a fresh Prova over its
 * own temporary folder, feeds it console and player lines through run, then checks what each
 * player heard through sentito and the block types in the world named "world". Most tests start
 * from the zeus helper; zitti clears the pending messages, so the exact assertEquals checks that
 * follow see only the text the next commands produce. Each test calls ferma at its end.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Altars as players build and use them: claim, rebuild, move, join, pray, offer, safeguards, loss (B1–B11). */
class AltariTest {
    /**
     * JUnit gives each test a new empty directory, so the plugin files one scenario writes never
     * reach another.
     */
    @TempDir File cartella;

    /** Missions off (they would talk over everything), Zeus claimed by Anna at 10 64 10, Bruno online. */
    private Prova zeus() {
        // The later tests show where this altar sits: the chest at 10 64 10 and its sign one block
        // up at 10 65 10, with Anna as founder and Priest.
        Prova p = new Prova(cartella).imposta("missions.interval-minutes", 0);
        // The three-step wait lets the scheduled work from the claim and the join run before the
        // messages are cleared, so nothing from the setup lands in a later sentito.
        p.culto("Zeus", "Anna", 10, 10).run("join Bruno", "wait 3");
        // The console is cleared too, because the joins and the claim also write to it.
        zitti(p, "Anna", "Bruno", "CONSOLE");
        return p;
    }

    /**
     * Reads and discards what each named sender has heard so far, so the next sentito for them
     * returns only later messages.
     */
    private static void zitti(Prova p, String... nomi) {
        for (String n : nomi) p.sentito(n);
    }

    private static Block blocco(int x, int y, int z) {
        return Bukkit.getWorld("world").getBlockAt(x, y, z);
    }

    /**
     * Reads line i of the sign's front and drops every two-character color code, so a line stored
     * as "§a[GOD]" compares as "[GOD]".
     */
    private static String riga(int x, int y, int z, int i) {
        return ((Sign) blocco(x, y, z).getState()).getSide(Side.FRONT).getLine(i).replaceAll("§.", "");
    }

    @Test
    void cartelloSullaCassaRiscattaIlDio() { // B1
        Prova p = new Prova(cartella).imposta("missions.interval-minutes", 0);
        p.run("dio crea Zeus", "join Anna", "join Bruno", "Anna place CHEST 10 64 10");
        zitti(p, "Anna", "Bruno");
        p.run("Anna sign 10 65 10 [DIO]|Zeus||", "wait 1");
        assertTrue(p.sentito("Bruno").contains("[Faith] Anna claimed the god Zeus and built its altar!"));
        assertTrue(p.sentito("Anna").contains("[Faith] The commandments of Zeus:"));
        assertEquals("[GOD]", riga(10, 65, 10, 0));
        assertEquals("pray here", riga(10, 65, 10, 2));
        // The border is drawn 20 blocks from the altar: 30 minus 10 on z, the default radius of 20
        // that the administration tests find saved for a new god.
        assertEquals(Material.EMERALD_BLOCK, blocco(10, 64, 30).getType());
        p.run("Bruno /dio membri Zeus");
        // The claimer is listed at once as Priest with 0 faith.
        assertTrue(p.sentito("Bruno").contains("Priest: Anna* (0)"));

        // a god that does not exist: the sign is blanked
        p.run("Bruno place CHEST 200 64 200", "Bruno sign 200 65 200 [GOD]|Nessuno||");
        assertEquals("[Faith] There is no god called \"Nessuno\". Write its name on the second line.", p.sentito("Bruno"));
        assertEquals("", riga(200, 65, 200, 0));
        p.ferma();
    }

    @Test
    void regoleDelCartello() { // B1, B3 rules
        Prova p = zeus();
        p.run("dio crea Hera", "join Carla");
        zitti(p, "Carla");
        // no plain chest under the sign
        p.run("Carla place TRAPPED_CHEST 200 64 200", "Carla sign 200 65 200 [GOD]|Hera||");
        assertEquals("[Faith] Place the sign on a chest, or on top of it.", p.sentito("Carla"));
        // too close to another god's altar (50 blocks plus both radii)
        p.run("Carla place CHEST 90 64 10", "Carla sign 90 65 10 [GOD]|Hera||");
        assertEquals("[Faith] Too close to the altar of Zeus: altars must be 50 blocks apart.", p.sentito("Carla"));
        // a member of another cult cannot claim
        p.run("Bruno click 10 65 10", "Bruno place CHEST 200 64 10");
        zitti(p, "Bruno");
        p.run("Bruno sign 200 65 10 [GOD]|Hera||");
        assertEquals("[Faith] You already belong to the cult of Zeus. Leave it first.", p.sentito("Bruno"));
        // a novice cannot move the altar, and one pending altar at a time
        p.run("Anna place CHEST 12 64 12", "Bruno sign 12 65 12 [GOD]|Zeus||");
        assertEquals("[Faith] Only a priest or higher of Zeus can build its altar.", p.sentito("Bruno"));
        // The sign at 14 65 10 becomes the pending altar; the chest at 16 64 10 is placed for the
        // second try, which is refused.
        p.run("Anna place CHEST 14 64 10", "Anna sign 14 65 10 [GOD]|Zeus||", "Anna place CHEST 16 64 10");
        zitti(p, "Anna");
        p.run("Anna sign 16 65 10 [GOD]|Zeus||");
        assertEquals("[Faith] Zeus already has a new altar waiting for a vote.", p.sentito("Anna"));
        // breaking the pending sign drops it (B5)
        zitti(p, "Bruno");
        // With the pending sign at 14 65 10 broken, the same sign at 16 is accepted; the two
        // announcements arrive in that order.
        p.run("Anna break 14 65 10", "Anna sign 16 65 10 [GOD]|Zeus||");
        assertTrue(p.sentito("Bruno").startsWith("[Faith] The new altar of Zeus was destroyed before the vote.\n"
            + "[Faith] Anna built a new altar for Zeus."));
        p.ferma();
    }

    @Test
    void senzaAltareSiRifonda() { // B2
        Prova p = zeus();
        // The founder breaking the sign tears the altar down (see ilFondatoreAbbatteLAltare); the
        // six-step wait lets that finish before the rebuild is tried.
        p.run("Bruno click 10 65 10", "Anna break 10 65 10", "wait 6");
        zitti(p, "Anna", "Bruno");
        p.run("Bruno place CHEST 12 64 12", "Bruno sign 12 65 12 [GOD]|Zeus||");
        assertEquals("[Faith] Only a priest or higher of Zeus can build its altar.", p.sentito("Bruno"));
        // With no altar standing, a Priest's sign anywhere rebuilds it without a vote, and info
        // reports the new chest position.
        p.run("Anna place CHEST 20 64 20", "Anna sign 20 65 20 [GOD]|Zeus||", "Anna /dio info Zeus");
        String anna = p.sentito("Anna");
        assertTrue(anna.contains("[Faith] Anna rebuilt the altar of Zeus."));
        assertTrue(anna.contains("Zeus [ZEUS] active"));
        assertTrue(anna.contains("Altar at 20 64 20 (world)"));
        p.ferma();
    }

    @Test
    void nuovoAltarePropostoEConfermato() { // B3, B4
        Prova p = zeus();
        // A second altar for an active god goes to a vote instead of moving the cult.
        p.run("Bruno click 10 65 10", "Anna place CHEST 12 64 12", "Anna sign 12 65 12 [GOD]|Zeus||", "wait 1");
        assertTrue(p.sentito("Bruno").contains("[Faith] Anna built a new altar for Zeus. The founder or the Pope"
            + " can move the cult there with /dio migrate within 30 minutes, or the cult can vote on it."));
        // The pending altar's sign says "vote pending" where an active one says "pray here".
        assertEquals("vote pending", riga(12, 65, 12, 2));
        // A pending altar's sign cannot be used to pray or join, and a Novice cannot confirm the
        // move.
        p.run("Bruno click 12 65 12", "Bruno /dio migra");
        assertEquals("[Faith] This altar is waiting to be confirmed.\n"
            + "[Faith] Only the founder or the Pope can move the altar.", p.sentito("Bruno"));

        // The founder's migra moves the cult at once; the wait lets the old altar be emptied and
        // blown up.
        p.run("Anna /dio migra", "wait 6", "Anna /dio info Zeus");
        String anna = p.sentito("Anna");
        assertTrue(anna.contains("[Faith] Zeus has moved to its new altar."));
        assertTrue(anna.contains("Altar at 12 64 12 (world)"));
        assertEquals("pray here", riga(12, 65, 12, 2));
        // the old altar is emptied and blown up
        assertEquals(Material.AIR, blocco(10, 64, 10).getType());
        assertEquals(Material.AIR, blocco(10, 65, 10).getType());
        // Once moved there is nothing left pending, so a second migra is refused.
        p.run("Anna /dio migra");
        assertEquals("[Faith] Zeus has no new altar waiting.", p.sentito("Anna"));
        p.ferma();
    }

    @Test
    void mandoVuotaPerEntrare() { // B6
        Prova p = zeus();
        // Holding anything, even one block of dirt, stops the click from joining.
        p.run("Bruno hold DIRT 1", "Bruno click 10 65 10");
        assertEquals("[Faith] Pray with empty hands.", p.sentito("Bruno"));
        // Holding AIR with amount 0 leaves the main hand empty.
        p.run("Bruno hold AIR 0", "Bruno click 10 65 10", "Bruno /dio membri");
        String bruno = p.sentito("Bruno");
        assertTrue(bruno.contains("[Faith] You joined the cult of Zeus as Novice."));
        assertTrue(bruno.contains("[Faith] The commandments of Zeus:"));
        assertTrue(bruno.contains("Novice: Bruno (0)"));

        // one cult at a time
        p.run("dio crea Hera", "join Carla", "Carla place CHEST 200 64 200", "Carla sign 200 65 200 [GOD]|Hera||");
        zitti(p, "Bruno");
        p.run("Bruno click 200 65 200");
        assertEquals("[Faith] You already belong to the cult of Zeus. Leave it first.", p.sentito("Bruno"));
        p.ferma();
    }

    @Test
    void preghieraEDieciMinuti() { // B7
        Prova p = zeus();
        // The first click joins; the two after it are prayers.
        p.run("Bruno click 10 65 10");
        zitti(p, "Bruno");
        // Of the two prayers only the first counts: it adds 3 to the god's mood and 1 faith, and
        // the second meets the ten-minute wait.
        p.run("Bruno click 10 65 10", "Bruno click 10 65 10", "Bruno /dio membri");
        String bruno = p.sentito("Bruno");
        assertTrue(bruno.contains("Zeus: +3 mood (prayer)"));
        assertTrue(bruno.contains("10 minutes"));
        assertTrue(bruno.contains("Novice: Bruno (1)"));
        // leaving and coming back does not reset the wait (B6)
        p.run("Bruno /dio esci", "Bruno click 10 65 10");
        assertTrue(p.sentito("Bruno").contains("[Faith] You joined the cult of Zeus as Novice."));
        p.run("Bruno click 10 65 10");
        assertTrue(p.sentito("Bruno").contains("10 minutes"));
        p.ferma();
    }

    @Test
    void soloLePrimePreghiereDelGiornoDannoFede() { // B7 rule: faith-prayers-per-day
        // With no cooldown all four clicks are prayers, yet faith stops at the daily limit of 2.
        Prova p = zeus().imposta("prayer-cooldown-minutes", 0).imposta("faith-prayers-per-day", 2);
        p.run("Bruno click 10 65 10", "Bruno click 10 65 10", "Bruno click 10 65 10", "Bruno click 10 65 10");
        zitti(p, "Bruno");
        p.run("Bruno /dio membri");
        assertTrue(p.sentito("Bruno").contains("Novice: Bruno (2)"));
        p.ferma();
    }

    @Test
    void offertaNellaCassa() { // B8
        Prova p = zeus();
        // The offering is counted when the chest is closed, not as items go in: 3 diamonds and 10
        // bread together give 5 faith and 2 mood.
        p.run("Bruno click 10 65 10", "Bruno click 10 64 10", "Bruno put DIAMOND 3", "Bruno put BREAD 10");
        zitti(p, "Bruno");
        p.run("Bruno close", "Bruno /dio membri");
        String bruno = p.sentito("Bruno");
        assertTrue(bruno.contains("[Faith] Zeus accepts your offering: +5 faith."));
        assertTrue(bruno.contains("Zeus: +2 mood (offering)"));
        assertTrue(bruno.contains("Novice: Bruno (5)"));
        // Everything offered is taken from the chest, so each slot is empty or air.
        for (ItemStack resto : ((Container) blocco(10, 64, 10).getState()).getInventory().getContents())
            assertTrue(resto == null || resto.getType().isAir());
        p.ferma();
    }

    @Test
    void offerteInutiliOffensiveEAlTetto() { // B8 rules
        // ROTTEN_FLESH is set as offensive and offering faith is capped at 2 a day for this
        // scenario.
        Prova p = zeus().imposta("offerings.offensive", List.of("ROTTEN_FLESH")).imposta("offerings.faith-per-day", 2);
        Player bruno = Bukkit.getPlayerExact("Bruno");
        // An offering worth nothing gives no faith and leaves Bruno with nausea.
        p.run("Bruno click 10 65 10", "Bruno click 10 64 10", "Bruno put DIRT 5");
        zitti(p, "Bruno");
        p.run("Bruno close");
        assertTrue(p.sentito("Bruno").contains("Your offering is worth nothing."));
        assertTrue(bruno.hasPotionEffect(PotionEffectType.NAUSEA));

        // One offensive item spoils the whole offering: the 3 diamonds give no faith either, and
        // Bruno gets slowness.
        p.run("Bruno click 10 64 10", "Bruno put ROTTEN_FLESH 1", "Bruno put DIAMOND 3", "Bruno close", "Bruno /dio membri");
        String offeso = p.sentito("Bruno");
        assertFalse(offeso.contains("accepts your offering"));
        assertTrue(offeso.contains("Novice: Bruno (0)"));
        assertTrue(bruno.hasPotionEffect(PotionEffectType.SLOWNESS));

        // faith from offerings stops at faith-per-day
        p.run("Bruno click 10 64 10", "Bruno put DIAMOND 3", "Bruno close");
        assertTrue(p.sentito("Bruno").contains("[Faith] Zeus accepts your offering: +2 faith."));
        p.run("Bruno click 10 64 10", "Bruno put DIAMOND 3", "Bruno close");
        assertTrue(p.sentito("Bruno").contains(
            "[Faith] Zeus accepts your offering, but you have earned all the faith offerings can give today."));
        p.ferma();
    }

    @Test
    void laCassaSacraSiDifende() { // B9
        Prova p = zeus();
        // Only one player at a time may have the altar chest open.
        p.run("join Carla", "Bruno click 10 64 10", "Carla click 10 64 10");
        assertTrue(p.sentito("Carla").endsWith("[Faith] Someone else is using this altar chest. Wait a moment."));
        p.run("Bruno close");

        // a chest beside it is refused and the founder accused of heresy
        zitti(p, "Anna");
        // A chest placed against the altar chest is removed at once, even for the founder, and the
        // god answers in its own voice.
        p.run("Anna place CHEST 11 64 10");
        assertEquals(Material.AIR, blocco(11, 64, 10).getType());
        assertTrue(p.sentito("Anna").startsWith("[Zeus] "));
        // hoppers never move items in or out
        Block tramoggia = blocco(30, 64, 30);
        tramoggia.setType(Material.HOPPER);
        Inventory cassa = ((Container) blocco(10, 64, 10).getState()).getInventory();
        // The event is built and fired by hand with the altar chest as source and the hopper as
        // destination; a listener must cancel it.
        InventoryMoveItemEvent e = new InventoryMoveItemEvent(cassa, new ItemStack(Material.DIAMOND),
            ((Container) tramoggia.getState()).getInventory(), true);
        Bukkit.getPluginManager().callEvent(e);
        assertTrue(e.isCancelled());
        // ops are exempt
        p.run("op Anna", "Anna place HOPPER 10 63 10");
        assertEquals(Material.HOPPER, blocco(10, 63, 10).getType());
        p.ferma();
    }

    @Test
    void ilFondatoreAbbatteLAltare() { // B10
        Prova p = zeus();
        p.run("Bruno click 10 65 10");
        zitti(p, "Bruno");
        // A member other than the founder cannot break the sign.
        p.run("Bruno break 10 65 10");
        assertEquals("[Faith] Only the founder of Zeus can break its altar.", p.sentito("Bruno"));
        p.run("Anna break 10 65 10");
        assertTrue(p.sentito("Bruno").contains("[Faith] Anna tore down the altar of Zeus, the god they founded!"));
        p.run("wait 6", "Anna /dio info Zeus");
        assertTrue(p.sentito("Anna").contains("Zeus [ZEUS] without altar"));
        // After the founder's teardown the god has no altar and the chest is gone.
        assertEquals(Material.AIR, blocco(10, 64, 10).getType());
        p.ferma();
    }

    @Test
    void unOperatoreMembroLoTogliePianoPiano() { // B10: a member who is op removes it quietly
        Prova p = zeus();
        // Bruno is a member and an op: his break removes the altar without the founder's
        // announcement and leaves the chest standing.
        p.run("Bruno click 10 65 10", "op Bruno");
        zitti(p, "Anna", "Bruno");
        p.run("Bruno break 10 65 10", "wait 6");
        assertTrue(p.sentito("Anna").contains("[Faith] The altar of Zeus was removed."));
        assertEquals(Material.CHEST, blocco(10, 64, 10).getType());
        p.ferma();
    }

    @Test
    void senzaCassaLAltareEPerso() { // B11
        Prova p = zeus();
        // Breaking the chest loses the altar but sets off no explosion.
        p.run("op Anna", "Anna break 10 64 10", "wait 6", "Anna /dio info Zeus");
        String anna = p.sentito("Anna");
        assertTrue(anna.contains("[Faith] The altar of Zeus is lost! Build a new one."));
        assertTrue(anna.contains("Zeus [ZEUS] without altar"));
        // no explosion: the sign stays
        assertTrue(blocco(10, 65, 10).getType().name().endsWith("SIGN"));
        p.ferma();
    }
}
