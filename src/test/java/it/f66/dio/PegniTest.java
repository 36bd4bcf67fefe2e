/*
 * Tests the god's wishes, the pledge for leaving and the curse, checking both messages and the
 * plugin's model: Modello.Divinita for desideri, membri and pegni, and the sacrifici service for
 * an open payment. zeusConBruno gives Bruno a locked home chest with iron and gold, and the pledge
 * asked of him names those same two materials. A pledge is paid by /dio sacrificio, putting items
 * into the opened inventory and closing it, after which the payment is judged. A quit judges an
 * open payment, while a restart kick refunds it.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Wishes, pledges and curses (G1-G3): wishes from the members' chests, paying a pledge, deadlines, quits, curses. */
class PegniTest {
    @TempDir File cartella;

    /** Zeus claimed by Anna at 0 64 0 with missions off; Bruno joins and keeps 20 iron and 12 gold in his own chest. */
    private static Prova zeusConBruno(File cartella) {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0).imposta("missions.interval-minutes", 0);
        // Clicking the altar sign at 0 65 0 makes Bruno a member of Zeus.
        p.run("join Bruno", "Bruno click 0 65 0");
        scorte(p, "Bruno", 30, true);
        p.sentito("Anna");
        p.sentito("Bruno");
        return p;
    }

    /** The player fills a chest of his at x 64 x (locked with a [KEY] sign: his home) and closes it. */
    private static void scorte(Prova p, String chi, int x, boolean chiusa) {
        p.run(chi + " place CHEST " + x + " 64 " + x);
        // Without the [KEY] sign above it the chest is not a home, and g1 shows that such a chest
        // is ignored for wishes.
        if (chiusa) p.run(chi + " sign " + x + " 65 " + x + " [KEY]|||");
        // Clicking opens the chest, and the put and close steps leave 20 iron and 12 gold ingots
        // in it.
        p.run(chi + " click " + x + " 64 " + x, chi + " put IRON_INGOT 20", chi + " put GOLD_INGOT 12", chi + " close");
    }

    private static Modello.Divinita zeus(Prova p) {
        // The god map is keyed by the lower-case name, so "zeus" finds the cult founded as Zeus.
        return p.dio().dei.get("zeus");
    }

    private static Player pl(String nome) {
        // getPlayerExact returns null once the player is offline, so tests that quit a player keep
        // the reference beforehand.
        return Bukkit.getPlayerExact(nome);
    }

    private static int quanti(Player p, Material m) {
        int n = 0;
        // Storage contents cover the main inventory without armour or off-hand, and empty slots
        // come back as null.
        for (ItemStack i : p.getInventory().getStorageContents()) if (i != null && i.getType() == m) n += i.getAmount();
        return n;
    }

    @Test
    void g1IDesideriVengonoDalleCasseDeiFedeli() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0).imposta("missions.interval-minutes", 0);
        // a chest that is not the player's home does not count
        scorte(p, "Anna", 30, false);
        // Anna's only chest, at 30 64 30, is not locked, so even after the wait the god has
        // nothing to wish for.
        p.run("wait 61", "Anna /dio desideri");
        assertTrue(p.sentito("Anna").contains("Zeus has no wishes right now."));

        scorte(p, "Anna", 40, true);
        // With a locked home holding iron and gold, the next round wishes for exactly those two
        // materials.
        p.run("wait 60", "Anna /dio desideri");
        String s = p.sentito("Anna");
        assertTrue(s.contains("Zeus wishes for: ") && s.contains("gold ingot: wanted ") && s.contains("iron ingot: wanted "), s);
        assertEquals(2, zeus(p).desideri.size());
        // up to wishes.count (3), the rest from wishes.fallback
        p.imposta("wishes.fallback", List.of("EMERALD")).run("wait 60", "Anna /dio desideri");
        assertTrue(p.sentito("Anna").contains("emerald: wanted "));
        assertEquals(3, zeus(p).desideri.size());
        p.ferma();
    }

    @Test
    void g2PegnoPerLasciareUnCultoSenzaAltare() {
        Prova p = zeusConBruno(cartella);
        p.run("Bruno /dio sacrificio");
        assertTrue(p.sentito("Bruno").contains("You have no pledge to pay."));
        // Anna moves away and breaks the altar sign, leaving Zeus without an altar; Bruno's
        // leaving then asks for a pledge instead of letting him go.
        p.run("Anna tp 10 64 10", "Anna break 0 65 0", "Bruno /dio esci");
        String s = p.sentito("Bruno");
        assertTrue(s.contains("Zeus does not let you go for free: pay the pledge to leave.")
                && s.contains("Zeus asks for a pledge: "), s);
        Map<String, Integer> chiesti = p.dio().sacrifici.aperto(Host.id("Bruno")).richiesta;
        assertEquals(Map.of("IRON_INGOT", 4, "GOLD_INGOT", 4), chiesti);
        p.run("Bruno /dio sacrificio libro");
        assertTrue(p.sentito("Bruno").contains("The god asks for:"));

        // Paying only the 4 iron keeps him a member with 4 gold still owed.
        p.run("Bruno /dio sacrificio", "Bruno put IRON_INGOT 4", "Bruno close");
        assertTrue(p.sentito("Bruno").contains("Still missing: 4 gold ingot."));
        assertTrue(zeus(p).membri.containsKey(Host.id("Bruno")));
        // /dcs opens the same payment; 6 gold covers the 4 owed, so he leaves, the surplus 2 come
        // back to his inventory, and no iron is returned.
        p.run("Bruno /dcs", "Bruno put GOLD_INGOT 6", "Bruno close");
        s = p.sentito("Bruno");
        assertTrue(s.contains("Pledge accepted | Zeus is satisfied") && s.contains("You have left the cult of Zeus."), s);
        assertFalse(zeus(p).membri.containsKey(Host.id("Bruno")));
        assertEquals(2, quanti(pl("Bruno"), Material.GOLD_INGOT));
        assertEquals(0, quanti(pl("Bruno"), Material.IRON_INGOT));
        // leaving of one's own will leaves a debt: coming back asks for a pledge again
        p.run("Bruno /dio sacrificio");
        assertTrue(p.sentito("Bruno").contains("You still owe a pledge to Zeus."));
        p.ferma();
    }

    @Test
    void g3UscitaColPegnoApertoERiavvio() {
        Prova p = zeusConBruno(cartella);
        // 3 iron falls short of the 4 asked, so the payment stays open.
        p.run("Anna tp 10 64 10", "Anna break 0 65 0", "Bruno /dio esci", "Bruno /dio sacrificio", "Bruno put IRON_INGOT 3", "Bruno close");
        // a quit judges at once: refused, the debt grows, Bruno stays in the cult
        p.run("quit Bruno");
        // The debt in pegni goes to 1, and the open payment is dropped.
        assertEquals(1, zeus(p).pegni.get(Host.id("Bruno")));
        assertTrue(zeus(p).membri.containsKey(Host.id("Bruno")));
        assertNull(p.dio().sacrifici.aperto(Host.id("Bruno")));

        // a kick for a restart gives the deposit back without judging
        p.run("join Bruno", "Bruno /dio esci", "Bruno /dio sacrificio", "Bruno put GOLD_INGOT 5", "Bruno close");
        // The kick is fired before the quit so that the plugin sees its RESTART_COMMAND cause; the
        // 5 gold come back, and the debt stays at 1.
        Bukkit.getPluginManager().callEvent(new PlayerKickEvent(pl("Bruno"), Component.text("restart"),
                Component.text("Bruno left"), PlayerKickEvent.Cause.RESTART_COMMAND));
        Player bruno = pl("Bruno");
        p.run("quit Bruno");
        assertEquals(1, zeus(p).pegni.get(Host.id("Bruno")));
        assertEquals(5, quanti(bruno, Material.GOLD_INGOT));
        assertNull(p.dio().sacrifici.aperto(Host.id("Bruno")));
        p.ferma();
    }

    @Test
    void g3LaMaledizioneTornaOgniSecondoFinoAlPerdono() {
        // POISONOUS_POTATO is made an offensive offering, so putting it on the altar curses Anna.
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0).imposta("offerings.offensive", List.of("POISONOUS_POTATO"));
        p.run("Anna click 0 64 0", "Anna put POISONOUS_POTATO 1", "Anna close");
        assertTrue(p.sentito("Anna").contains("You are cursed for 10 minutes. An offering of 16 points can earn forgiveness."));
        // After the wait the reminder is sent again, and slowness and mining fatigue are on her.
        p.run("wait 121");
        assertTrue(p.sentito("Anna").contains("ZEUS does not forget | Make amends with an offering."));
        assertTrue(pl("Anna").hasPotionEffect(PotionEffectType.SLOWNESS) && pl("Anna").hasPotionEffect(PotionEffectType.MINING_FATIGUE));

        // Two diamonds are enough for forgiveness.
        p.run("Anna click 0 64 0", "Anna put DIAMOND 2", "Anna close");
        assertTrue(p.sentito("Anna").contains("ZEUS forgives you | Your curse is lifted."));
        // After the short wait mining fatigue is gone, so the effect is no longer renewed.
        p.run("wait 6");
        assertFalse(pl("Anna").hasPotionEffect(PotionEffectType.MINING_FATIGUE));
        p.ferma();
    }
}
