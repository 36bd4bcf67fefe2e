/*
 * Checks how the plugin guards a god's area, a radius of 20 around the altar at 0 0. Players are
 * driven through Prova, and Bukkit events are fired straight at the plugin manager with chiama, so
 * a test can read whether the plugin cancelled them or trimmed their block lists. zeus sets up the
 * founder Anna, the outsider Bruno and the novice Carla. The tests then compare block types in the
 * world, chest access through apre and the exact refusal messages. The last test restarts the
 * console with WorldGuard regions to see when the 'dio' flag hands protection to WorldGuard and
 * when the god keeps it.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.StateFlag;
import org.bukkit.Bukkit;
import org.bukkit.ExplosionResult;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.Guard;

/** The protection of god areas (M1-M5): sacred land, the border ring, /sethome, phantom blocks, WorldGuard. */
class ProtezioneTest {
    @TempDir File cartella;

    /** Zeus, claimed by Anna at 0 0 (radius 20, ring laid); Bruno an outsider, Carla a novice of Zeus. */
    private static Prova zeus(Prova p) {
        // Carla's click on the altar sign at 0 65 0 is what makes her a novice.
        return p.culto("Zeus", "Anna", 0, 0).run("wait 1", "join Bruno", "join Carla", "Carla click 0 65 0");
    }

    private static World mondo() {
        return Bukkit.getWorld("world");
    }

    private static Material a(int x, int y, int z) {
        return mondo().getBlockAt(x, y, z).getType();
    }

    private static <E extends Event> E chiama(E evento) {
        // callEvent runs the registered listeners before it returns, so the returned event shows
        // what the plugin changed.
        Bukkit.getPluginManager().callEvent(evento);
        return evento;
    }

    /** The player right-clicks the block; true if a chest's inventory opened (then it is closed again). */
    private static boolean apre(Prova p, String chi, int x, int y, int z) {
        p.run(chi + " click " + x + " " + y + " " + z);
        // When the click was refused, the view's top inventory is not of type CHEST.
        boolean aperta = Bukkit.getPlayerExact(chi).getOpenInventory().getTopInventory().getType() == InventoryType.CHEST;
        // Closing resets the view, so the next apre call starts with no chest open.
        p.run(chi + " close");
        return aperta;
    }

    @Test
    void m1TerraSacra() {
        Prova p = zeus(new Prova(cartella)).run("Anna place CHEST 3 64 3");
        p.sentito("Bruno");
        p.sentito("Carla");
        // Both 5 63 5 and 6 64 6 lie inside the radius of 20, so the outsider and the novice are
        // refused alike and the blocks stay as they were.
        p.run("Bruno break 5 63 5", "Carla break 5 63 5", "Bruno place STONE 6 64 6");
        assertEquals("[Faith] This is the sacred land of Zeus. You cannot build here.", p.sentito("Bruno"));
        assertEquals("[Faith] This is the sacred land of Zeus. You cannot build here.", p.sentito("Carla"));
        assertEquals(Material.GRASS_BLOCK, a(5, 63, 5));
        assertEquals(Material.AIR, a(6, 64, 6));
        assertFalse(apre(p, "Bruno", 3, 64, 3));
        assertFalse(apre(p, "Carla", 3, 64, 3));
        // the founder (a priest), a member given the right, an op
        assertTrue(apre(p, "Anna", 3, 64, 3));
        p.sentito("Anna");
        // An unknown name gets a reply beginning with that name; once authorized Carla may build,
        // and an op may build without any right.
        p.run("Anna /dio autorizza Nessuno", "Anna /dio autorizza Carla", "Carla break 5 63 5", "op Bruno", "Bruno break 6 63 6");
        assertTrue(p.sentito("Anna").startsWith("[Faith] Nessuno "));
        assertEquals(Material.AIR, a(5, 63, 5));
        assertEquals(Material.AIR, a(6, 63, 6));
        // outside the area all may build
        p.run("Carla break 30 63 30");
        assertEquals(Material.AIR, a(30, 63, 30));
        p.ferma();
    }

    @Test
    void m1AltareLettiFuocoEsplosioni() {
        Prova p = zeus(new Prova(cartella));
        p.sentito("Anna");
        p.sentito("Bruno");
        p.sentito("Carla");
        // Even the founder cannot break the altar chest, and the altar sign is kept from a novice
        // and, outside a crusade, from an outsider.
        p.run("Anna break 0 64 0", "Carla break 0 65 0", "Bruno break 0 65 0", "Anna place RED_BED 4 64 4");
        assertEquals("[Faith] The altar chest cannot be broken.\n[Faith] No beds in the sacred land of Zeus.", p.sentito("Anna"));
        assertEquals("[Faith] Only the founder of Zeus can break its altar.", p.sentito("Carla"));
        assertEquals("[Faith] The altar of Zeus can be broken only by an enemy during a crusade.", p.sentito("Bruno"));
        assertEquals(Material.CHEST, a(0, 64, 0));
        assertEquals(Material.AIR, a(4, 64, 4));

        Player bruno = Bukkit.getPlayerExact("Bruno");
        World w = mondo();
        // Emptying a bucket and lava ignition inside the area are both cancelled.
        assertTrue(chiama(new PlayerBucketEmptyEvent(bruno, w.getBlockAt(7, 64, 7), w.getBlockAt(7, 63, 7), BlockFace.UP,
            Material.WATER_BUCKET, new ItemStack(Material.WATER_BUCKET), EquipmentSlot.HAND)).isCancelled());
        assertTrue(chiama(new BlockIgniteEvent(w.getBlockAt(7, 64, 7), BlockIgniteEvent.IgniteCause.LAVA, (Block) null))
            .isCancelled());
        Block dentro = w.getBlockAt(8, 63, 8), fuori = w.getBlockAt(30, 63, 30), anello = w.getBlockAt(20, 64, 0);
        // Of the three blocks only the one outside the radius, at 30 63 30, survives; the inner
        // block and the ring block at 20 64 0 are taken from the list.
        assertEquals(List.of(fuori), esplodi(dentro, fuori, anello));

        // with beds and explosions allowed by the settings
        p.imposta("protection.beds", false).imposta("protection.explosions", false).run("Anna place RED_BED 4 64 4");
        assertEquals(Material.RED_BED, a(4, 64, 4));
        assertEquals(List.of(dentro, fuori), esplodi(dentro, fuori, anello));
        p.ferma();
    }

    private static List<Block> esplodi(Block... blocchi) {
        Block tnt = mondo().getBlockAt(10, 64, 10);
        // The blocks go into an ArrayList because the listener removes entries from it, which an
        // immutable List.of would reject.
        return chiama(new BlockExplodeEvent(tnt, tnt.getState(), new ArrayList<>(List.of(blocchi)), 1f,
            ExplosionResult.DESTROY)).blockList();
    }

    @Test
    void m2AnelloDiConfine() {
        Prova p = zeus(new Prova(cartella));
        // The ring is laid in emerald blocks at y 64, here checked at x 20 and -20.
        assertEquals(Material.EMERALD_BLOCK, a(20, 64, 0));
        assertEquals(Material.EMERALD_BLOCK, a(-20, 64, 0));
        p.sentito("Anna");
        // Even the founder cannot break the border or place on top of it; only as an op can she
        // break it, as the last step shows.
        p.run("Anna break 20 64 0", "Anna place STONE 20 65 0", "Bruno break -20 64 0");
        assertEquals("[Faith] This border belongs to Zeus: it cannot be broken.\n[Faith] You cannot place blocks on top of a border.",
            p.sentito("Anna"));
        // Bruno's earlier messages were not read, so only the end is compared.
        assertTrue(p.sentito("Bruno").endsWith("[Faith] This border belongs to Zeus: it cannot be broken."));
        assertEquals(Material.EMERALD_BLOCK, a(20, 64, 0));
        assertEquals(Material.AIR, a(20, 65, 0));
        p.run("op Anna", "Anna break 20 64 0");
        assertEquals(Material.AIR, a(20, 64, 0));
        p.ferma();
    }

    @Test
    void m3NienteSethome() {
        Prova p = zeus(new Prova(cartella));
        p.sentito("Bruno");
        // Both the plain and the namespaced form of the command are caught, each giving one
        // refusal.
        p.run("Bruno tp 3 64 3", "Bruno /sethome", "Bruno /essentials:sethome casa");
        assertEquals("[Faith] You cannot set a home in the sacred land of Zeus.\n"
            + "[Faith] You cannot set a home in the sacred land of Zeus.", p.sentito("Bruno"));
        // outside the area, for an op, or with the setting off the command goes on (to no plug-in here)
        String avanti = "Unknown command. Type \"/help\" for help.";
        p.run("Bruno tp 40 64 40", "Bruno /sethome");
        assertEquals(avanti, p.sentito("Bruno"));
        p.sentito("Anna");
        // The founder is still refused; only after op does her command pass.
        p.run("Anna /sethome", "op Anna", "Anna /sethome");
        assertEquals("[Faith] You cannot set a home in the sacred land of Zeus.\n" + avanti, p.sentito("Anna"));
        // With the setting off even a novice standing in the area gets through.
        p.imposta("protection.sethome", false).run("Carla tp 3 64 3");
        p.sentito("Carla");
        p.run("Carla /sethome");
        assertEquals(avanti, p.sentito("Carla"));
        p.ferma();
    }

    @Test
    void m4BloccoFantasma() {
        // Bruno stands next to 5 64 6 when his stone there is refused, so the client may briefly
        // show it.
        Prova p = zeus(new Prova(cartella)).run("Bruno tp 5.5 64 5.5", "Bruno place STONE 5 64 6");
        assertEquals(Material.AIR, a(5, 64, 6));
        // Bruno jumps onto where the refused block showed for a moment, and stays up there
        Player bruno = Bukkit.getPlayerExact("Bruno");
        // The first move up onto where the block showed is allowed to stand at y 65.
        muovi(bruno, 5.5, 64, 5.5, 5.5, 65, 6.5);
        assertEquals(65, bruno.getLocation().getY());
        // A second move that stays up at the same spot sends him back to 5.5 64 5.5, where he
        // stood when he placed the block.
        muovi(bruno, 5.5, 65, 6.5, 5.5, 65, 6.5);
        assertEquals(new Location(mondo(), 5.5, 64, 5.5), bruno.getLocation());

        // one who may build there is not watched
        Player anna = Bukkit.getPlayerExact("Anna");
        // Anna's stone is placed and then broken, so nothing is there either, yet her moves up
        // there are left alone.
        p.run("Anna tp 5.5 64 5.5", "Anna place STONE 5 64 6", "Anna break 5 64 6");
        muovi(anna, 5.5, 64, 5.5, 5.5, 65, 6.5);
        muovi(anna, 5.5, 65, 6.5, 5.5, 65, 6.5);
        assertEquals(65, anna.getLocation().getY());
        p.ferma();
    }

    /** The player moves (as the client reports it): the server takes the new place, then the event. */
    private static void muovi(Player g, double x1, double y1, double z1, double x2, double y2, double z2) {
        Location da = new Location(mondo(), x1, y1, z1), a = new Location(mondo(), x2, y2, z2);
        g.teleport(a);
        chiama(new PlayerMoveEvent(g, da, a));
    }

    @Test
    void m5FlagWorldGuard() {
        Prova p = new Prova(cartella);
        // The first console is stopped and a new one is started with its second argument true,
        // after which WorldGuard is loaded and 'dio' is registered as a StateFlag.
        p.console.run("stop");
        p.console = new Console(cartella, true);
        assertTrue(WorldGuard.getInstance().getFlagRegistry().get("dio") instanceof StateFlag);

        World w = mondo();
        ((Guard) Bukkit.getPluginManager().getPlugin("WorldGuard"))
            .region("campo", w, 4, -64, 4, 8, 320, 8)
            .region("chiuso", w, 10, -64, -2, 22, 320, 2).flag("chiuso", "dio", StateFlag.State.DENY)
            .region("libero", w, -8, -64, -8, -4, 320, -4).flag("libero", "dio", StateFlag.State.ALLOW);
        zeus(p);
        // no ring inside a protecting region
        assertEquals(Material.GRASS_BLOCK, a(20, 63, 0));
        assertEquals(Material.AIR, a(20, 64, 0));
        assertEquals(Material.EMERALD_BLOCK, a(-20, 64, 0));
        // a region without the flag, or with it denied, is left to WorldGuard; ALLOW keeps the god's protection
        p.sentito("Bruno");
        p.run("Bruno break 5 63 5", "Bruno break 12 63 0", "Bruno break -5 63 -5");
        // Only the break at -5 63 -5 in libero is refused, giving the single message below, and
        // the other two are left to WorldGuard, which lets them through here.
        assertEquals(Material.AIR, a(5, 63, 5));
        assertEquals(Material.AIR, a(12, 63, 0));
        assertEquals(Material.GRASS_BLOCK, a(-5, 63, -5));
        assertEquals("[Faith] This is the sacred land of Zeus. You cannot build here.", p.sentito("Bruno"));
        p.ferma();
    }
}
