/*
 * Drives the lock feature on a server booted in a temporary folder. Each test builds a scene
 * through Prova's console lines (joins, blocks, signs, clicks, commands) and then checks three
 * things: the messages players received, the blocks left in the world, and the outcome of events.
 * The helper chiusa gives the common start. The helper apre turns a right-click into a yes or no.
 * The helper chiama fires a Bukkit event directly, so that listener decisions can be read off the
 * event itself. Tests often call sentito just to empty a queue, so that the next sentito holds
 * only what the following action produced.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ExplosionResult;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Openable;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Locks (L1-L7): the [KEY] sign, who may open and break, joining, info, trust, templates and the book. */
class SerratureTest {
    /**
     * JUnit gives each test a new empty folder, so plugins/Dio starts with no saved locks and
     * every player's lock count starts at zero.
     */
    @TempDir File cartella;

    /** Anna's chest at 10 64 10, locked with a sign on top of it. */
    private static Prova chiusa(File cartella) {
        // Bruno joins here as well, so that sentito("Bruno") can find him later. The sign goes at
        // y 65, directly on top of the chest at y 64.
        return new Prova(cartella).run("join Anna", "join Bruno",
            "Anna place CHEST 10 64 10", "Anna sign 10 65 10 [KEY]|||");
    }

    private static World mondo() {
        return Bukkit.getWorld("world");
    }

    /** The player right-clicks the block; true if a chest's inventory opened (then it is closed again). */
    private static boolean apre(Prova p, String chi, int x, int y, int z) {
        // Only messages from before the click are dropped, so whatever the click produces stays
        // queued for the caller to read, as l2 does with the "locked by" notice.
        p.sentito(chi);
        p.run(chi + " click " + x + " " + y + " " + z);
        // A player with nothing open has a crafting view on top, so the type is CHEST only when a
        // chest really opened. A barrel would report BARREL, which is why apre is used only on
        // chests.
        boolean aperta = Bukkit.getPlayerExact(chi).getOpenInventory().getTopInventory().getType() == InventoryType.CHEST;
        // Closing the view makes the next apre on the same player start clean, so a stale CHEST
        // view cannot give a false true.
        p.run(chi + " close");
        return aperta;
    }

    /** The player stands 2.5 blocks north of the chest at 10 64 10, eyes at its height, looking at it. */
    private static Prova guarda(Prova p, String chi) {
        // z 7.5 is 2.5 blocks short of the chest's centre at 10.5. portaDiFerroEGestori repeats
        // the same offset by hand for the chest at 105 64 100.
        return p.run(chi + " tp 10.5 63 7.5");
    }

    private static String riga(Block b, int i) {
        // The front line comes back as legacy text that may carry section-sign colour codes.
        // Deserialising it and serialising it as plain text drops those codes, so "[KEY]" compares
        // equal whatever colour the plug-in gives it.
        return PlainTextComponentSerializer.plainText().serialize(
            LegacyComponentSerializer.legacySection().deserialize(((Sign) b.getState()).getSide(Side.FRONT).getLine(i)));
    }

    @Test
    void l1ChiudeConIlCartello() throws Exception {
        Prova p = chiusa(cartella);
        // The check is endsWith because Anna's join messages are still queued, since chiusa never
        // empties them. The limit of 20 is the one cartelliRifiutati later lowers through
        // locks.max-per-player.
        assertTrue(p.sentito("Anna").endsWith("[Faith] chest locked. You have 1 of 20 locks."));
        Block cartello = mondo().getBlockAt(10, 65, 10);
        assertEquals("[KEY]", riga(cartello, 0));
        assertEquals("Anna", riga(cartello, 1));
        assertEquals("private", riga(cartello, 2));

        // a standing sign on the ground beside a door locks the door
        p.run("Anna place OAK_DOOR 15 64 10", "Anna sign 14 64 10 [KEY]||");
        // The count rises to 2, so a door lock and a chest lock are counted together against the
        // same limit.
        assertEquals("[Faith] door locked. You have 2 of 20 locks.", p.sentito("Anna"));
        p.sentito("Bruno");
        p.run("Bruno click 15 64 10");
        assertEquals("[Faith] This is locked by Anna.", p.sentito("Bruno"));
        // Bruno's attempt also sends Anna a notice, as l2 shows. It is emptied here so that the
        // check at the next sentito sees only the refusal.
        p.sentito("Anna");

        // nothing to lock near the sign: the sign is blanked
        p.run("Anna sign 30 64 30 [KEY]||");
        assertEquals("[Faith] Place the sign on or next to a chest, door, trapdoor or gate.", p.sentito("Anna"));
        assertEquals("", riga(mondo().getBlockAt(30, 64, 30), 0));

        p.ferma();
        // ferma stops the server, which saves. A single file is expected, holding both locks with
        // the kinds cassa and porta and the owner's name; the refused sign adds nothing.
        File[] salvate = new File(cartella, "plugins/Dio/serrature").listFiles();
        assertEquals(1, salvate.length);
        String testo = Files.readString(salvate[0].toPath());
        assertTrue(testo.contains("tipo: cassa") && testo.contains("tipo: porta") && testo.contains("Anna"), testo);
    }

    @Test
    void l2SoloIlPadroneApreERompe() {
        Prova p = chiusa(cartella);
        p.sentito("Anna");
        assertFalse(apre(p, "Bruno", 10, 64, 10));
        assertEquals("[Faith] This is locked by Anna.", p.sentito("Bruno"));
        assertEquals("[Faith] Bruno tried to open your chest at 10 64 10.", p.sentito("Anna"));
        // Both breaks come from a non-owner, and the assertions show that neither the chest nor
        // its sign is removed.
        p.run("Bruno break 10 64 10", "Bruno break 10 65 10");
        assertEquals(Material.CHEST, mondo().getBlockAt(10, 64, 10).getType());
        assertTrue(Tag.ALL_SIGNS.isTagged(mondo().getBlockAt(10, 65, 10).getType()));
        assertTrue(apre(p, "Anna", 10, 64, 10));

        // the locks are there after a restart (the stand-in's world is not saved: the blocks are put back)
        p.riavvia().run("join Anna", "join Bruno");
        mondo().getBlockAt(10, 64, 10).setType(Material.CHEST);
        mondo().getBlockAt(10, 65, 10).setType(Material.OAK_SIGN);
        assertFalse(apre(p, "Bruno", 10, 64, 10));
        assertTrue(apre(p, "Anna", 10, 64, 10));

        // breaking the sign takes the lock away
        p.run("Anna break 10 65 10");
        assertEquals("[Faith] The lock of Anna on this chest was removed.", p.sentito("Anna"));
        assertTrue(apre(p, "Bruno", 10, 64, 10));
        p.ferma();
    }

    @Test
    void l3UnaCassaAccantoSiUnisce() {
        Prova p = chiusa(cartella);
        // The wait lets the server run briefly before the check. 54 slots means the new chest
        // merged with the locked one into a double chest of 27 slots per half.
        p.run("Anna place CHEST 11 64 10", "wait 0.1");
        assertEquals(54, ((Chest) mondo().getBlockAt(11, 64, 10).getState()).getInventory().getSize());
        assertFalse(apre(p, "Bruno", 11, 64, 10));
        assertTrue(apre(p, "Anna", 11, 64, 10));

        p.sentito("Bruno");
        // A chest at 9 would join the locked chest from the west side. It is refused and the block
        // stays AIR.
        p.run("Bruno place CHEST 9 64 10");
        assertEquals("[Faith] You cannot place a chest next to the lock of Anna.", p.sentito("Bruno"));
        assertEquals(Material.AIR, mondo().getBlockAt(9, 64, 10).getType());

        // the piece holding the sign stays while the lock has two; the other may go, and the lock shrinks
        p.run("Anna break 10 64 10");
        assertEquals("[Faith] Remove the lock sign first.", p.sentito("Anna"));
        // Breaking the half without the sign is allowed. Bruno is still refused at 10, so the lock
        // shrinks to one piece rather than vanishing.
        p.run("Anna break 11 64 10", "wait 0.1");
        assertEquals(Material.AIR, mondo().getBlockAt(11, 64, 10).getType());
        assertFalse(apre(p, "Bruno", 10, 64, 10));
        // the last piece broken, the lock and its sign go
        p.run("Anna break 10 64 10", "wait 0.1");
        assertEquals(Material.AIR, mondo().getBlockAt(10, 65, 10).getType());
        assertTrue(p.dio().serrature.tutte.isEmpty());
        p.ferma();
    }

    @Test
    void l4Info() {
        Prova p = chiusa(cartella);
        p.sentito("Anna");
        // /si finds the lock from where the player looks, which is why guarda runs first. The
        // owner also sees the trust line; Bruno, at the check that follows, does not.
        guarda(p, "Anna").run("Anna /si");
        assertEquals("[Faith] chest at 10 64 10, locked by Anna.\n[Faith] Nobody else is trusted.\n[Faith] You can open it.",
            p.sentito("Anna"));
        p.sentito("Bruno");
        guarda(p, "Bruno").run("Bruno /serratura info");
        assertEquals("[Faith] chest at 10 64 10, locked by Anna.\n[Faith] You cannot open it.", p.sentito("Bruno"));
        // At 40 64 40 nothing lockable is in sight, so only the hint is shown.
        p.run("Bruno tp 40 64 40", "Bruno /si");
        assertEquals("[Faith] Look at a lock, or at its sign.", p.sentito("Bruno"));
        p.ferma();
    }

    @Test
    void l5FiduciaESfiducia() {
        Prova p = chiusa(cartella).run("join Carla", "Anna place CHEST 20 64 10", "Anna sign 20 65 10 [KEY]||");
        p.sentito("Anna");
        // /sf acts only on the lock being looked at, so Bruno can open the chest at 10 but not the
        // one at 20.
        guarda(p, "Anna").run("Anna /sf Bruno");
        assertEquals("[Faith] Bruno can now open this.", p.sentito("Anna"));
        assertTrue(apre(p, "Bruno", 10, 64, 10));
        assertFalse(apre(p, "Bruno", 20, 64, 10));
        p.sentito("Anna");
        p.run("Anna /serratura sfiducia Bruno");
        assertEquals("[Faith] Bruno can no longer open this.", p.sentito("Anna"));
        assertFalse(apre(p, "Bruno", 10, 64, 10));

        // a cult, a faction, all the locks at once
        p.culto("Zeus", "Carla", 200, 200).run("Bruno click 200 65 200", "Carla /fazione crea Lupi");
        p.sentito("Anna");
        // tutte applies the trust to every lock Anna owns, here 2 of 2. The arguments are written
        // culto: and fazione:, yet the replies print cult: and faction:.
        p.run("Anna /serratura fidati culto:Zeus tutte");
        assertEquals("[Faith] cult: Zeus can now open 2 of your 2 locks.", p.sentito("Anna"));
        assertTrue(apre(p, "Bruno", 20, 64, 10));
        p.run("Anna /serratura sfiducia culto:Zeus tutte", "Anna /sf fazione:Lupi");
        assertEquals("[Faith] cult: Zeus can no longer open 2 of your 2 locks.\n[Faith] faction: Lupi can now open this.",
            p.sentito("Anna"));
        assertFalse(apre(p, "Bruno", 10, 64, 10));
        // After Zeus is untrusted, Bruno is refused again, while Carla still opens the chest
        // through the faction she founded.
        assertTrue(apre(p, "Carla", 10, 64, 10));

        // mistakes: someone never seen, a rank without a cult, another's lock, no argument
        p.run("Anna /sf Nessuno", "Anna /sf grado:Sacerdote", "Anna /serratura fidati");
        assertEquals("[Faith] Nessuno has never played here. For a cult, faction or rank write cult:<god>, faction:<faction> or rank:<rank>.\n"
            + "[Faith] You must be in a cult to trust a rank.\n[Faith] Usage: /serratura trust <who> [all]", p.sentito("Anna"));
        guarda(p, "Bruno").run("Bruno /sf Bruno");
        assertEquals("[Faith] This lock belongs to Anna.", p.sentito("Bruno"));
        p.ferma();
    }

    @Test
    void l6ModelloPerLeProssime() {
        Prova p = chiusa(cartella);
        p.sentito("Anna");
        // The template applies only to locks made later. Bruno cannot open the existing chest at
        // 10 but can open the one made at 20 afterwards.
        p.run("Anna /serratura modello fidati Bruno");
        assertEquals("[Faith] Your lock template is now: Bruno", p.sentito("Anna"));
        assertFalse(apre(p, "Bruno", 10, 64, 10));
        p.run("Anna place CHEST 20 64 10", "Anna sign 20 65 10 [KEY]||");
        assertTrue(apre(p, "Bruno", 20, 64, 10));

        p.sentito("Anna");
        // fidati with no name prints the usage and then the current template. sfiducia Bruno
        // leaves the template empty.
        p.run("Anna /serratura modello fidati", "Anna /serratura modello sfiducia Bruno");
        assertEquals("[Faith] Usage: /serratura template <trust|untrust> <who>\n[Faith] Your lock template: Bruno\n"
            + "[Faith] Your lock template is now: empty", p.sentito("Anna"));
        p.ferma();
    }

    @Test
    void l7ListaNelLibro() {
        Prova p = chiusa(cartella).run("Anna place BARREL 20 64 10", "Anna sign 20 65 10 [KEY]||");
        p.sentito("Anna");
        p.run("Anna /serratura lista", "Bruno /serratura lista");
        // The book's text reaches Anna without the "[Faith]" prefix, with each lock's kind above
        // its coordinates. Bruno's check uses endsWith because his join messages are still queued.
        assertEquals("My locks\n2 of 20 locks\n\nchest\n  10 64 10\nbarrel\n  20 64 10", p.sentito("Anna"));
        assertTrue(p.sentito("Bruno").endsWith("My locks\n0 of 20 locks\n\nYou have no locks."));
        p.sentito("CONSOLE");
        // The console has no player to hand a book to, so the command is refused.
        p.run("serratura lista");
        assertEquals("[Faith] This command can only be used in game.", p.sentito("CONSOLE"));
        p.ferma();
    }

    @Test
    void cartelliRifiutati() {
        Prova p = chiusa(cartella).run("join Carla");
        // The wall sign at 100 64 99 sits on the north face of Carla's altar chest. The chest at
        // 105 64 100 lies inside Zeus's sacred land.
        p.culto("Zeus", "Carla", 100, 100).run("Carla place OAK_WALL_SIGN 100 64 99", "Carla place CHEST 105 64 100");
        p.sentito("Anna");
        p.sentito("Carla");
        // the altar's chest, even for its founder; a lock in another's sacred land
        p.run("Carla sign 100 64 99 [KEY]||", "Anna sign 105 65 100 [KEY]||");
        assertEquals("[Faith] The chest of an altar cannot be locked.", p.sentito("Carla"));
        assertEquals("[Faith] You cannot place a lock in the sacred land of Zeus.", p.sentito("Anna"));
        // a second lock on the same chest, two doors at once, a hanging sign
        p.run("Anna place OAK_WALL_SIGN 10 64 9", "Anna sign 10 64 9 [KEY]||",
            "Anna place OAK_DOOR 20 64 10", "Anna place OAK_DOOR 22 64 10", "Anna sign 21 64 10 [KEY]||",
            "Anna place CHEST 30 64 10", "Anna place OAK_HANGING_SIGN 30 65 10", "Anna sign 30 65 10 [KEY]||");
        assertEquals("[Faith] This is already locked by Anna.\n"
            + "[Faith] The sign touches more than one thing to lock. Place it on one only.\n"
            + "[Faith] Use a wall sign or a standing sign, not a hanging sign.", p.sentito("Anna"));
        // the most locks a player may have; ops have no limit
        p.imposta("locks.max-per-player", 1).run("Anna place OAK_WALL_SIGN 30 64 9", "Anna sign 30 64 9 [KEY]||");
        assertEquals("[Faith] You already have the most locks allowed (1).", p.sentito("Anna"));
        // Anna is now op, and the reply drops the "You have N of M locks" part that capped players
        // get.
        p.run("op Anna", "Anna sign 30 64 9 [KEY]||");
        assertEquals("[Faith] chest locked.", p.sentito("Anna"));
        p.ferma();
    }

    @Test
    void nullaApreOMuoveUnLucchetto() {
        // The stone at 20 has no lock. The hopper at 14 gets Anna's sign; the hopper at 12 gets
        // none.
        Prova p = chiusa(cartella).run("Anna place STONE 20 64 10", "Anna place HOPPER 12 64 10",
            "Anna place HOPPER 14 64 10", "Anna sign 14 65 10 [KEY]||");
        World w = mondo();
        Block cassa = w.getBlockAt(10, 64, 10), cartello = w.getBlockAt(10, 65, 10), pietra = w.getBlockAt(20, 64, 10);
        // The block list must be a mutable ArrayList because the listener removes locked blocks
        // from it, and List.of would throw on removal. Only the stone remains.
        BlockExplodeEvent scoppio = chiama(new BlockExplodeEvent(w.getBlockAt(15, 64, 15), w.getBlockAt(15, 64, 15).getState(),
            new ArrayList<>(List.of(cassa, cartello, pietra)), 1f, ExplosionResult.DESTROY));
        assertEquals(List.of(pietra), scoppio.blockList());
        assertTrue(chiama(new BlockBurnEvent(cassa, null)).isCancelled());
        assertTrue(chiama(new EntityChangeBlockEvent(w.spawnEntity(cassa.getLocation(), EntityType.ZOMBIE), cassa,
            Material.AIR.createBlockData())).isCancelled());
        // The piston at 8 pushes block 9 east, towards the locked chest at 10, and is cancelled.
        // The same push at 18 heads for the unlocked stone at 20 and is allowed.
        assertTrue(chiama(new BlockPistonExtendEvent(w.getBlockAt(8, 64, 10), List.of(w.getBlockAt(9, 64, 10)), BlockFace.EAST))
            .isCancelled());
        assertFalse(chiama(new BlockPistonExtendEvent(w.getBlockAt(18, 64, 10), List.of(w.getBlockAt(19, 64, 10)), BlockFace.EAST))
            .isCancelled());
        // a hopper takes from the lock only into a lock of the same owner
        Inventory dalla = ((Chest) cassa.getState()).getInventory();
        // The last argument says the destination started the move, as a hopper does when it pulls.
        // The move into the hopper at 12, which has no lock, is cancelled. The move into Anna's
        // locked hopper at 14 is not.
        assertTrue(chiama(new InventoryMoveItemEvent(dalla, new ItemStack(Material.DIRT),
            ((Container) w.getBlockAt(12, 64, 10).getState()).getInventory(), false)).isCancelled());
        assertFalse(chiama(new InventoryMoveItemEvent(dalla, new ItemStack(Material.DIRT),
            ((Container) w.getBlockAt(14, 64, 10).getState()).getInventory(), false)).isCancelled());
        p.ferma();
    }

    @Test
    void portaDiFerroEGestori() {
        Prova p = chiusa(cartella).run("join Carla", "join Dario", "Anna place IRON_DOOR 30 64 10", "Anna sign 29 64 10 [KEY]||");
        Block porta = mondo().getBlockAt(30, 64, 10);
        // an iron door opens by hand for who may open it, not for others, and not by redstone
        p.run("Anna click 30 64 10");
        assertTrue(((Openable) porta.getBlockData()).isOpen());
        p.run("Bruno click 30 64 10");
        // The door is already open, so Bruno's click not closing it shows his click had no effect.
        assertTrue(((Openable) porta.getBlockData()).isOpen());
        // The current falls from 15 to 0 in the event. The listener keeps the new current at 15,
        // so redstone cannot change the door.
        BlockRedstoneEvent corrente = chiama(new BlockRedstoneEvent(porta, 15, 0));
        assertEquals(15, corrente.getNewCurrent());

        // the founder of the area manages a member's lock there; other members do not; an op opens anything
        p.culto("Zeus", "Carla", 100, 100).run("Bruno click 100 65 100", "Dario click 100 65 100", "Carla /dio autorizza Bruno",
            "Bruno place CHEST 105 64 100", "Bruno sign 105 65 100 [KEY]||", "Dario tp 105.5 63 97.5", "Carla tp 105.5 63 97.5");
        p.sentito("Bruno");
        p.sentito("Dario");
        // Dario, a plain member, is refused. Carla, founder of the area, may trust on Bruno's
        // lock. Her check uses endsWith because her earlier messages are still queued.
        p.run("Dario /sf Dario", "Carla /sf Dario");
        assertEquals("[Faith] This lock belongs to Bruno.", p.sentito("Dario"));
        assertTrue(p.sentito("Carla").endsWith("[Faith] Dario can now open this."));
        assertTrue(apre(p, "Dario", 105, 64, 100));
        // a rank of the owner's cult: that rank and above
        p.run("Carla /serratura sfiducia Dario", "Bruno tp 105.5 63 97.5", "Bruno /sf rank:Priest");
        assertEquals("[Faith] Zeus, Priest and above can now open this.", p.sentito("Bruno"));
        assertFalse(apre(p, "Dario", 105, 64, 100));
        assertTrue(apre(p, "Carla", 105, 64, 100));
        p.run("op Anna");
        assertTrue(apre(p, "Anna", 105, 64, 100));
        p.sentito("Bruno");
        // The op may break another player's sign. The owner is told, and the coordinates in the
        // message are the sign's.
        p.run("Anna break 105 65 100");
        assertEquals("[Faith] Anna removed your lock on the chest at 105 65 100.", p.sentito("Bruno"));
        p.ferma();
    }

    /**
     * callEvent runs the listeners before returning, so the event returned can be checked for
     * cancellation or a changed block list.
     */
    private static <E extends Event> E chiama(E evento) {
        Bukkit.getPluginManager().callEvent(evento);
        return evento;
    }
}
