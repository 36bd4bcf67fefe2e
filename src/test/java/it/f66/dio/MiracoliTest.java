/*
 * Tests miracles: a cult member holding a material opens a 54-slot window with /dmi or /dio
 * miracolo. Clicking a shown material trades the held stack for it, at a cost in faith. Clicks are
 * simulated by building an InventoryClickEvent and dispatching it to the registered listeners, and
 * the results are read back from the player's inventory, the member's faith and the heard text.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Miracles (N1): the material in hand is exchanged in the god's window for faith; an empty hand opens the book. */
class MiracoliTest {
    /**
     * A fresh folder per test keeps saved faith and cooldowns from one run out of the next.
     */
    @TempDir File cartella;

    /**
     * Sums stack amounts over the storage slots only, skipping empty ones, so the held stack
     * counts and armour does not.
     */
    private static int quanti(Player p, Material m) {
        int n = 0;
        for (ItemStack i : p.getInventory().getStorageContents()) if (i != null && i.getType() == m) n += i.getAmount();
        return n;
    }

    /** Clicks the slot of the open window (top inventory first, then the player's own) that shows this material. */
    private static InventoryClickEvent clic(Player p, Material m, ClickType come) {
        Inventory top = p.getOpenInventory().getTopInventory();
        int posto = -1;
        // The search starts at slot 9, past the first row, and stops at the first match. With no
        // match, posto stays -1 and the click goes to slot top.getSize(), the first raw slot of
        // the player's own inventory (54 here).
        for (int i = 9; i < top.getSize() && posto < 0; i++) if (top.getItem(i) != null && top.getItem(i).getType() == m) posto = i;
        InventoryClickEvent e = new InventoryClickEvent(p.getOpenInventory(), InventoryType.SlotType.CONTAINER,
                posto < 0 ? top.getSize() : posto, come, InventoryAction.PICKUP_ALL);
        // Dispatching the event runs the plugin's handlers, whose cancellation the tests read
        // back.
        Bukkit.getPluginManager().callEvent(e);
        return e;
    }

    @Test
    void n1TrasmutareIlMaterialeInManoPagandoFede() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0).imposta("missions.interval-minutes", 0);
        Player anna = Bukkit.getPlayerExact("Anna");
        // Carla holds a material but has no cult.
        p.run("join Carla", "Carla hold OAK_LOG 64", "Carla /dmi");
        assertTrue(p.sentito("Carla").contains("You are not in a cult."));
        p.sentito("Anna");
        p.run("Anna /dio miracolo");
        assertTrue(p.sentito("Anna").contains("Hold a material in your hand and type /dio miracle."));
        p.run("Anna hold DIAMOND", "Anna /dmi");
        String s = p.sentito("Anna");
        assertTrue(s.contains("Zeus works no miracles with ") && s.contains("Hold a material in your hand"), s);

        // Anna holds 64 oak logs and is given 64 more, 128 in all. After the trade she keeps 64
        // oak and gains 64 spruce, so only the held stack is exchanged.
        p.run("Anna hold OAK_LOG 64", "Anna give OAK_LOG 64", "Anna /dmi");
        assertEquals(54, anna.getOpenInventory().getTopInventory().getSize());
        // no faith, no miracle; nothing moves in or out of the window
        assertTrue(clic(anna, Material.SPRUCE_LOG, ClickType.LEFT).isCancelled());
        // The cancelled click leaves her with no spruce.
        assertEquals(0, quanti(anna, Material.SPRUCE_LOG));
        assertTrue(clic(anna, Material.AIR, ClickType.LEFT).isCancelled());

        // She gets 3 faith, and afterwards she has 2, so this miracle costs 1.
        p.run("dio fedeop Anna 3", "Anna /dmi");
        // The time is taken just before the click so the countdown check below can be measured
        // from it.
        long miracolo = System.currentTimeMillis();
        clic(anna, Material.SPRUCE_LOG, ClickType.LEFT);
        assertTrue(p.sentito("Anna").contains("Miracle! 64 "));
        assertEquals(64, quanti(anna, Material.SPRUCE_LOG));
        assertEquals(64, quanti(anna, Material.OAK_LOG));
        assertEquals(2, p.dio().dei.get("zeus").membro(Host.id("Anna")).fede);
        // then miracle.wait-minutes (5) before the next one
        p.run("Anna /dmi");
        // The seconds in the countdown are left open as %s, and the miracle's start time is passed
        // along with them.
        p.attesa("Anna", () -> clic(anna, Material.BIRCH_LOG, ClickType.RIGHT),
            "The next miracle in 4 minutes and %s seconds", miracolo);
        assertEquals(0, quanti(anna, Material.BIRCH_LOG));

        // Dropping the mood by 40 is enough for the god to refuse.
        p.run("Anna close", "dio umore Zeus -40", "Anna /dmi");
        assertTrue(p.sentito("Anna").contains("Zeus is in no mood for miracles."));
        p.ferma();
    }
}
