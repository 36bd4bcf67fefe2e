/*
 * Tests faction raids, declared wars and the PvP they open. Explosion, death and hit events are
 * built by hand, fired through the server's plugin manager, and then the chat and the world are
 * read. blu() builds the shared setup: four players, the factions Verdi and Blu, and Blu's hearth
 * stocked with wood. esplode, uccide and colpisce each fire one event and report what the
 * listeners left. mondoSenzaPvp first turns the world's PvP rule off, so any hit that goes through
 * was let through by the plugin.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ExplosionResult;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Raids, wars between factions and the PvP they open. */
class GuerreTest {
    @TempDir File cartella;

    /** Bruno's faction Blu with its hearth at 200 64 100 and 30 minutes of wood; Dario founds Verdi. */
    private static Prova blu(Prova p) {
        // Blu's home is a chest at 200 64 100 with a [FACTION] sign above it. Bruno opens it and
        // puts in 30 oak logs, which the javadoc counts as 30 minutes of wood, and closes it.
        p.run("join Anna", "join Bruno", "join Carla", "join Dario", "Dario /fazione crea Verdi",
            "Bruno /fazione crea Blu", "Bruno place CHEST 200 64 100", "Bruno sign 200 65 100 [FACTION]|Blu||",
            "Bruno click 200 64 100", "Bruno put OAK_LOG 30", "Bruno close");
        // Discards the setup messages of every player and of the console.
        for (String c : new String[]{"Anna", "Bruno", "Carla", "Dario", "CONSOLE"}) p.sentito(c);
        return p;
    }

    /** The server's explosion of that entity at x 64 z, with the blocks it would break. */
    private static List<Block> esplode(EntityType tipo, int x, int z, Block... blocchi) {
        World w = Bukkit.getWorld("world");
        Location l = new Location(w, x, 64, z);
        // The block list is a mutable copy, so listeners can remove the blocks they protect. The
        // yield and the result are fixed.
        EntityExplodeEvent e = new EntityExplodeEvent(w.spawnEntity(l, tipo), l, new ArrayList<>(List.of(blocchi)), 1f,
            ExplosionResult.DESTROY);
        Bukkit.getPluginManager().callEvent(e);
        // Whatever is still in the list is what the explosion would break.
        return e.blockList();
    }

    private static void uccide(String killer, String vittima) {
        Player k = Bukkit.getPlayerExact(killer), v = Bukkit.getPlayerExact(vittima);
        // The killer is set before the event fires so that death listeners can read it; the rest
        // of the event is left empty.
        v.setKiller(k);
        Bukkit.getPluginManager().callEvent(new PlayerDeathEvent(v, null, new ArrayList<>(), 0, 0, 0, 0, null, true));
    }

    /** Whether a hit between the two players goes through. */
    private static boolean colpisce(String chi, String chiColpito) {
        // A melee hit of 3 damage with no damage source; it goes through unless a listener cancels
        // it.
        EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(Bukkit.getPlayerExact(chi),
            Bukkit.getPlayerExact(chiColpito), EntityDamageEvent.DamageCause.ENTITY_ATTACK, null, 3);
        Bukkit.getPluginManager().callEvent(e);
        return !e.isCancelled();
    }

    private static World mondoSenzaPvp() {
        World w = Bukkit.getWorld("world");
        w.setGameRule(GameRules.PVP, false); // the server's own setting, as in server.properties
        return w;
    }

    @Test
    void lEsplosioneAlBordoApreLAttacco() { // K11
        Prova p = blu(new Prova(cartella));
        World w = mondoSenzaPvp();
        // Bruno stands inside his home, and Dario stands 30 blocks south of the hearth at z 130.
        p.run("Bruno tp 200 64 105", "Dario tp 200 64 130");
        // The TNT at z 126 reaches a block 23 from the hearth, one 27 from it, and the hearth
        // itself. Only the block at 27 is outside the home and may break.
        List<Block> rotti = esplode(EntityType.TNT, 200, 126, w.getBlockAt(200, 63, 123), w.getBlockAt(200, 63, 127),
            w.getBlockAt(200, 64, 100));
        assertEquals(List.of(w.getBlockAt(200, 63, 127)), rotti, "the home's blocks and the hearth are spared");
        assertEquals("Your home is under attack! | Blu - protection left: 27m", p.sentito("Bruno"));

        // Both teleports are refused within 48 blocks, so Bruno's X stays 200. The 5 logs he adds
        // do not count while the attack lasts.
        p.run("Bruno /spawn", "Bruno tp 0 64 0", "Bruno click 200 64 100", "Bruno put OAK_LOG 5", "Bruno close", "wait 1");
        assertEquals("[Faith] Blu is under attack: no teleporting within 48 blocks of its home.\n".repeat(2)
            + "[Faith] Blu is under attack: the wood in the hearth burns no time until the attack ends.", p.sentito("Bruno"));
        assertEquals(200, Bukkit.getPlayerExact("Bruno").getLocation().getBlockX());
        // World PvP is off, yet the perimeter opens it between the defender and the attacker.
        assertTrue(colpisce("Dario", "Bruno") && colpisce("Bruno", "Dario"), "PvP in the perimeter");
        assertFalse(colpisce("Anna", "Bruno"), "not for who is far away");

        // the time comes from a budget capped at 7 minutes while members are online
        esplode(EntityType.CREEPER, 200, 126);
        esplode(EntityType.TNT, 200, 126);
        p.run("fazione info Blu");
        // The 30 minutes of wood less the 7-minute cap leaves 23m after three explosions; the
        // first explosion alone had cut it to 27m.
        assertTrue(p.sentito("CONSOLE").endsWith("protected for 23m"));
        // a defender who falls in the perimeter costs time too
        uccide("Dario", "Bruno");
        p.run("fazione info Blu");
        assertEquals("[Faction] Bruno has fallen: the home loses 5 minutes of protection.", p.sentito("Bruno"));
        assertTrue(p.sentito("CONSOLE").endsWith("protected for 18m"));
        p.ferma();
    }

    @Test
    void condizioniPerLaGuerra() {
        // At 100 percent, every member of the target faction must be online.
        Prova p = blu(new Prova(cartella)).imposta("wars.online-percent", 100);
        // Anna joins Blu and Gialli allies with Blu; Anna's logout then drops Blu below 100
        // percent.
        p.run("Carla /fazione crea Gialli", "Bruno /fazione invita Anna", "Anna /fazione entra",
            "fazione alleanza Gialli Blu");
        p.run("quit Anna");
        p.sentito("Dario");
        // Dario leads Verdi. War on itself, on Gialli with no hearth, and on Blu with a member
        // offline are each refused.
        p.run("Dario /fazione guerra Verdi", "Dario /fazione guerra Gialli", "Dario /fazione guerra Blu");
        assertEquals("[Faith] A faction cannot declare war on itself.\n[Faith] Gialli has no home to attack.\n"
            + "[Faith] Too few members of Blu are online (at least 100 percent are needed).", p.sentito("Dario"));
        p.sentito("Carla");
        // Carla leads Gialli, an ally of Blu.
        p.run("Carla /fazione guerra Blu");
        assertEquals("[Faith] You cannot declare war on Blu, your ally.", p.sentito("Carla"));
        // With Anna back, every Blu member is online and Verdi's war starts. The console's second
        // declaration then fails because both factions are at war.
        p.run("join Anna", "Dario /fazione guerra Blu", "fazione guerra Verdi Blu");
        assertTrue(p.sentito("Dario").contains("Verdi declared war on Blu!"));
        assertTrue(p.sentito("CONSOLE").endsWith("[Faith] One of the two factions is already at war."));
        p.ferma();
    }

    @Test
    void guerraStendardoAssedioMortiETregua() { // K12
        Prova p = blu(new Prova(cartella));
        // Anna leads no faction, and the unknown Nessuna brings the usage line. Carla is standing
        // inside Blu's home when Dario declares war.
        p.run("Anna /fazione guerra Blu", "Dario /fazione guerra Nessuna", "Carla tp 200 64 105", "Dario /fazione guerra Blu");
        assertEquals("[Faith] Only the leader of a faction can declare war.", p.sentito("Anna").lines().findFirst().orElse(""));
        String dario = p.sentito("Dario");
        assertTrue(dario.startsWith("[Faith] Usage: /fazione war <faction>\n[Faith] Verdi declared war on Blu! The war lasts 60 minutes."));
        assertTrue(dario.endsWith("[Faction] The war banners arrive in a few seconds."));
        assertTrue(p.sentito("Carla").endsWith("[Faith] The home of Blu is under attack. You were sent out."));
        // Declaring war pushes outsiders out of the home: Carla ends more than 24 blocks from the
        // hearth and cannot walk back in.
        assertTrue(Bukkit.getPlayerExact("Carla").getLocation().distance(new Location(Bukkit.getWorld("world"), 200, 64, 100)) > 24);
        p.run("Carla tp 200 64 110");
        assertEquals("[Faith] The home of Blu is at war. You cannot enter.", p.sentito("Carla"));

        // After the wait Dario has a banner. Planting it at z 140 is off the border and is
        // refused; at z 127 it takes.
        p.run("wait 10", "Dario tp 200 64 127", "Dario place BLACK_BANNER 200 64 140", "Dario place BLACK_BANNER 200 64 127");
        assertEquals("[Faith] You received a war banner: plant it on the border of Blu.\n"
            + "[Faith] Plant the banner on the border of the home of Blu.\n"
            + "[Faith] Banner planted. Every minute it stands, the enemy loses a minute of protection.", p.sentito("Dario"));
        // Each minute the banner stands costs Blu a minute.
        p.run("wait 60");
        // Bruno falls twice but only one fall message appears, and Dario's death gives back 2
        // minutes: 30 - 1 - 5 + 2 = 26, the 26m shown by the info.
        uccide("Dario", "Bruno");
        uccide("Dario", "Bruno");
        uccide("Bruno", "Dario");
        assertTrue(p.sentito("Bruno").endsWith("[Faction] An enemy war banner was planted at 200 64 127! Break it.\n"
            + "[Faction] Dario is besieging the home: one minute of protection lost.\n"
            + "[Faction] Bruno has fallen: the home loses 5 minutes of protection.\n"
            + "[Faction] Bruno killed the attacker Dario: the home gains 2 minutes of protection."));
        p.run("fazione info Blu");
        assertTrue(p.sentito("CONSOLE").contains("protected for 26m\n[Faith] At war: Verdi against Blu, 5"));

        // Only the attacker may make peace. Dario's truce fails until Blu offers one, and his
        // second call then accepts it and the banner is removed.
        p.run("Bruno /fazione pace", "Dario /fazione tregua", "Bruno /fazione tregua", "Dario /fazione tregua", "wait 1");
        assertTrue(p.sentito("Bruno").startsWith("[Faith] Only the leader of the attacking faction can make peace.\n"
            + "[Faith] Truce offered. The attackers have two minutes to accept it.\n"
            + "[Faith] The war between Verdi and Blu is over: Verdi accepted the truce offered by Blu."));
        assertTrue(p.sentito("Dario").startsWith("[Faith] The defenders have not offered a truce, or it has expired."));
        assertEquals(Material.AIR, Bukkit.getWorld("world").getBlockAt(200, 64, 127).getType());

        // Dario is held back by the recent-attack wait, but the console starts the war anyway. The
        // first console peace stops it and the second finds no war.
        p.run("Dario /fazione guerra Blu", "fazione guerra Verdi Blu", "fazione pace Blu", "fazione pace Blu");
        assertTrue(p.sentito("Dario").startsWith("[Faith] You attacked Blu too recently. Wait 2"));
        assertTrue(p.sentito("CONSOLE").endsWith("[Faith] Blu is not at war."));
        assertTrue(p.sentito("Anna").endsWith("[Faith] The war between Verdi and Blu is over: an operator stopped it."));
        p.ferma();
    }

    @Test
    void ilPvpSiApreSoloTraAvversari() { // K13
        Prova p = blu(new Prova(cartella));
        World w = mondoSenzaPvp();
        // Starting a war turns the world's PvP rule on, and peace turns it off again.
        p.run("fazione guerra Verdi Blu", "wait 1");
        assertTrue(w.getGameRuleValue(GameRules.PVP));
        // Only Verdi and Blu may fight: Dario's hit on Bruno goes through, while Anna, in neither
        // faction, is refused.
        assertTrue(colpisce("Dario", "Bruno"));
        assertFalse(colpisce("Anna", "Bruno"));
        assertEquals("You and Bruno are not opponents.", p.sentito("Anna").lines().reduce((a, b) -> b).orElse(""));
        p.run("fazione pace Blu", "wait 1");
        assertFalse(w.getGameRuleValue(GameRules.PVP));

        // a crusade opens it too, between the two cults only
        p.culto("Zeus", "Anna", 0, 0).culto("Ares", "Carla", 300, 0).run("Anna /dio crociata Ares", "wait 1");
        assertTrue(w.getGameRuleValue(GameRules.PVP));
        assertTrue(colpisce("Carla", "Anna"));
        assertFalse(colpisce("Dario", "Anna"));
        p.ferma();
    }
}
