/*
 * Drives a simulated server through Prova scripts, where each line is a player name plus a command
 * or action, or a bare console command. It then checks the messages each player or CONSOLE
 * received via sentito, block types and sign lines in the world "world", and the faction YAML
 * saved under plugins/Dio/fazioni. Messages pile up until sentito reads and clears them, so tests
 * call scorda to drop setup messages before asserting. Each test starts a fresh Prova in its own
 * temp folder and ends with ferma. After ferma the saved files can be read or edited, and a new
 * Prova can be started on the same folder.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Factions: founding, the hearth and its wood, the covered home, members, tag, ring, alliances, info and the op's commands. */
class FazioniTest {
    /**
     * JUnit gives each test a fresh empty directory, which Prova uses as the server root, so saved
     * faction files never leak between tests.
     */
    @TempDir File cartella;

    /** The leader (online) founds the faction, lights its hearth at x 64 z and puts logs in it. */
    private static Prova casa(Prova p, String capo, String fazione, int x, int z, int tronchi) {
        // The chest sits at y 64 and the sign directly above it at y 65; the '|' separators give
        // four sign lines: tag, faction name, and two empty lines, the third of which the plugin
        // later rewrites with the protection time.
        p.run(capo + " /fazione crea " + fazione, capo + " place CHEST " + x + " 64 " + z,
            capo + " sign " + x + " 65 " + z + " [FACTION]|" + fazione + "||");
        // With 0 logs the hearth stays uncovered; later tests expect 30 logs to read as "protected
        // for 30m".
        if (tronchi > 0) p.run(capo + " click " + x + " 64 " + z, capo + " put OAK_LOG " + tronchi, capo + " close");
        return p;
    }

    /**
     * All tests build in the world named "world", so block checks always read from there.
     */
    private static Material tipo(int x, int y, int z) {
        return Bukkit.getWorld("world").getBlockAt(x, y, z).getType();
    }

    private static String riga(int x, int y, int z, int i) {
        return ((Sign) Bukkit.getWorld("world").getBlockAt(x, y, z).getState()).getSide(Side.FRONT).getLine(i);
    }

    /** Forgets what these were shown so far. */
    private static void scorda(Prova p, String... chi) {
        // Works for "CONSOLE" as well as player names, since sentito is keyed by the same sender
        // names.
        for (String c : chi) p.sentito(c);
    }

    @Test
    void siFondaUnaFazione() { // K1
        // Bruno's check uses endsWith because his join messages come first.
        Prova p = new Prova(cartella).run("join Anna", "join Bruno", "Anna /fazione crea Rossi");
        assertTrue(p.sentito("Bruno").endsWith("[Faith] Anna founded the faction Rossi [ROSS]."));
        assertTrue(p.sentito("Anna").endsWith("[Faith] Now place a chest and put a [FACTION] sign on it, "
            + "with \"Rossi\" on the second line, to light your hearth."));
        // Each attempt fails in turn: Anna already leads a faction, "rossi" clashes with Rossi
        // regardless of case, and "Ro-ssi" (through the English alias create) breaks the name
        // rule, which the usage line then spells out.
        p.run("Anna /fazione crea Altra", "Bruno /fazione crea rossi", "Bruno /fazione create Ro-ssi");
        assertEquals("[Faith] You are already in Rossi. Leave it first.", p.sentito("Anna"));
        assertEquals("[Faith] The name Rossi is already taken.\n"
            + "[Faith] Usage: /fazione create <name> (1 to 15 letters, digits or _)", p.sentito("Bruno"));
        // ferma runs before the YAML is read, so the faction has been written to disk by then.
        p.ferma();
        // The file name is the faction name in lower case.
        YamlConfiguration salvata = YamlConfiguration.loadConfiguration(new File(cartella, "plugins/Dio/fazioni/rossi.yml"));
        assertEquals("ROSS", salvata.getString("fazioni.Rossi.sigla"));
        // The leader field holds a key into the membri map, whose value is the player name; the
        // tag ROSS is the first four letters upper-cased.
        assertEquals("Anna", salvata.getString("fazioni.Rossi.membri." + salvata.getString("fazioni.Rossi.leader")));
    }

    @Test
    void siAccendeESiSpostaIlFocolare() { // K2
        // missions off: Zeus could open one in a wait and talk after the hearth messages
        Prova p = new Prova(cartella).imposta("missions.interval-minutes", 0).culto("Zeus", "Eva", 0, 0)
            .run("join Anna", "join Bruno", "Anna /fazione crea Rossi");
        // Clears the join and founding messages so only hearth replies are compared.
        scorda(p, "Anna", "Bruno");
        // Bruno is a member but not the leader; Anna's hearth at 40 0 lies near the cult placed at
        // 0 0; her sign at 70 65 70 has no chest under it, so she gets exactly two refusals.
        p.run("Bruno place CHEST 100 64 100", "Bruno sign 100 65 100 [FACTION]|Rossi||",
            "Anna place CHEST 40 64 0", "Anna sign 40 65 0 [FACTION]|Rossi||", "Anna sign 70 65 70 [FACTION]|Rossi||");
        assertEquals("[Faith] Only the leader of Rossi can light its hearth.", p.sentito("Bruno"));
        assertEquals("[Faith] Too close to the sacred land of Zeus: stay 30 blocks away.\n"
            + "[Faith] Place the sign on a chest, or on top of it.", p.sentito("Anna"));
        // The refused sign keeps an empty first line rather than the coloured tag.
        assertEquals("", riga(40, 65, 0, 0));

        // The leader may light the hearth on a chest a member placed; wait 1 gives the plugin time
        // to build the ring, whose block shows up at 124, that is 100 plus the default radius of
        // 24.
        p.run("Anna sign 100 65 100 [FACTION]|Rossi||", "wait 1");
        assertTrue(p.sentito("Bruno").endsWith("[Faith] The hearth of Rossi is lit. The faction has a home."));
        assertEquals("§3[FACTION]", riga(100, 65, 100, 0));
        // Without wood the third line reads uncovered in red.
        assertEquals("§cuncovered", riga(100, 65, 100, 2));
        assertEquals(Material.STONE_BRICKS, tipo(124, 64, 100));

        // The Italian tag [FAZIONE] works as well; relighting elsewhere clears the old sign and
        // ring and builds the new ring at 150 + 24 = 174.
        p.run("Anna place CHEST 150 64 150", "Anna sign 150 65 150 [FAZIONE]|Rossi||", "wait 1");
        assertTrue(p.sentito("Bruno").endsWith("[Faith] The faction Rossi moved its home."));
        assertEquals("", riga(100, 65, 100, 0));
        assertEquals(Material.AIR, tipo(124, 64, 100));
        assertEquals(Material.STONE_BRICKS, tipo(174, 64, 150));
        p.ferma();
    }

    @Test
    void regoleDelFocolare() {
        Prova p = new Prova(cartella).run("join Anna", "join Bruno");
        // Rossi gets a covered home at 100 100, while Blu has no home.
        casa(p, "Anna", "Rossi", 100, 100, 30).run("Bruno /fazione crea Blu");
        scorda(p, "Anna", "Bruno");
        // Anna's chest one block from the hearth is refused and never placed. Bruno's chest at 130
        // is 30 blocks from Rossi's hearth and is still too close. His second sign names a faction
        // that does not exist.
        p.run("Anna place CHEST 101 64 100", "Bruno place CHEST 130 64 100", "Bruno sign 130 65 100 [FACTION]|Blu||",
            "Bruno sign 130 65 100 [FACTION]|Nessuna||");
        assertEquals("[Faith] You cannot place a chest beside the hearth.", p.sentito("Anna"));
        assertEquals(Material.AIR, tipo(101, 64, 100));
        assertEquals("[Faith] Too close to the home of Rossi: stay 30 blocks away.\n"
            + "[Faith] There is no faction called \"Nessuna\". Write its name on the second line.", p.sentito("Bruno"));
        // A bare command runs from the console, which can start a war between two named factions;
        // during it the leader cannot relight elsewhere and the old hearth sign stays.
        p.run("fazione guerra Blu Rossi", "Anna place CHEST 300 64 300", "Anna sign 300 65 300 [FACTION]|Rossi||");
        assertTrue(p.sentito("Anna").endsWith("[Faith] You cannot move your hearth during a war."));
        assertEquals("§3[FACTION]", riga(100, 65, 100, 0));
        p.ferma();
    }

    @Test
    void laLegnaDaProtezione() { // K3
        Prova p = casa(new Prova(cartella).run("join Anna"), "Anna", "Rossi", 100, 100, 0);
        scorda(p, "Anna");
        // Going by the assertion, 3 logs and 4 planks add up to 4 minutes.
        p.run("Anna click 100 64 100", "Anna put OAK_LOG 3", "Anna put OAK_PLANKS 4", "Anna close");
        assertEquals("[Faith] The hearth of Rossi is fed: protection for 4m.", p.sentito("Anna"));
        assertEquals("§24m", riga(100, 65, 100, 2));
        Chest cassa = (Chest) Bukkit.getWorld("world").getBlockAt(100, 64, 100).getState();
        // Wood that fits under the cap is taken out completely, leaving every slot empty.
        assertTrue(java.util.Arrays.stream(cassa.getInventory().getContents()).allMatch(i -> i == null));

        // what does not fit under the cap stays in the chest, and the wood round takes it later
        p.imposta("factions.wood-max-hours", 0.1);
        // The cap of 0.1 hours is 6 minutes; with 4 minutes already stored, only 2 of the 10 logs
        // fit, so 8 stay in the first slot.
        p.run("Anna click 100 64 100", "Anna put OAK_LOG 10", "Anna close");
        assertEquals("§26m", riga(100, 65, 100, 2));
        assertEquals(8, cassa.getInventory().getItem(0).getAmount());
        // The time is reset to 0, and after the wait the round burns 6 more logs to reach the 6m
        // cap again, leaving 2 in the chest.
        p.run("fazione tempo Rossi 0", "wait 301");
        assertEquals("§26m", riga(100, 65, 100, 2));
        assertEquals(2, cassa.getInventory().getItem(0).getAmount());
        p.ferma();
    }

    @Test
    void laCasaCopertaTieneFuoriEstraneiEMostri() { // K4
        Prova p = casa(new Prova(cartella).run("join Anna", "join Bruno"), "Anna", "Rossi", 100, 100, 30);
        scorda(p, "Bruno");
        // The grass at 100 63 110 is 10 blocks from the hearth, inside the radius of 24, so the
        // outsider's break and chest click are both refused.
        p.run("Bruno break 100 63 110", "Bruno click 100 64 100");
        assertEquals("[Faith] This is the home of Rossi, protected for 30m.", p.sentito("Bruno"));
        assertEquals(Material.GRASS_BLOCK, tipo(100, 63, 110));
        // A CRAFTING top inventory is the player's own view, meaning no chest was opened.
        assertEquals(InventoryType.CRAFTING, Bukkit.getPlayerExact("Bruno").getOpenInventory().getTopInventory().getType());
        // Members may break and place blocks, even TNT, inside their own home.
        p.run("Anna break 100 63 112", "Anna place TNT 101 64 101");
        assertEquals(Material.AIR, tipo(100, 63, 112));
        assertEquals(Material.TNT, tipo(101, 64, 101));

        World w = Bukkit.getWorld("world");
        p.run("Anna tp 100 64 104");
        Entity zombie = w.spawnEntity(new Location(w, 105, 64, 105), EntityType.ZOMBIE);
        // The events are built and fired by hand; the test passes only if the plugin's listeners
        // cancel both the natural spawn and the bite on a member.
        CreatureSpawnEvent nascita = new CreatureSpawnEvent((LivingEntity) zombie, CreatureSpawnEvent.SpawnReason.NATURAL);
        EntityDamageByEntityEvent morso = new EntityDamageByEntityEvent(zombie, Bukkit.getPlayerExact("Anna"),
            EntityDamageEvent.DamageCause.ENTITY_ATTACK, null, 3);
        Bukkit.getPluginManager().callEvent(nascita);
        Bukkit.getPluginManager().callEvent(morso);
        assertTrue(nascita.isCancelled() && morso.isCancelled());
        // Two separate waits give the plugin's repeating push time to act.
        p.run("wait 1");
        p.run("wait 1");
        Location l = zombie.getLocation();
        // The zombie starts about 7.07 blocks from the hearth (hypot of 5 and 5) and must end up
        // beyond the 24-block radius.
        assertTrue(Math.hypot(l.getX() - 100, l.getZ() - 100) > 24, "the zombie is pushed out: " + l);

        // uncovered, the home is open
        p.run("fazione tempo Rossi 0", "Bruno break 100 63 110");
        assertEquals(Material.AIR, tipo(100, 63, 110));
        p.ferma();
    }

    @Test
    void membriInvitatiUscitiEspulsi() { // K5
        Prova p = new Prova(cartella).run("join Anna", "join Bruno", "join Carla", "Anna /fazione crea Rossi");
        scorda(p, "Anna", "Bruno", "Carla");
        // An invite to an offline name fails, and Carla has no pending invite to accept.
        p.run("Anna /fazione invita Nessuno", "Anna /fazione invita Bruno", "Carla /fazione entra");
        assertEquals("[Faith] Nessuno is not online.\n[Faith] Invite sent to Bruno.", p.sentito("Anna"));
        assertEquals("[Faith] Anna invites you to Rossi. [Join]", p.sentito("Bruno"));
        assertEquals("[Faith] You have no invite from that faction, or it has expired.", p.sentito("Carla"));
        // entra with no faction name accepts the pending invite; a member cannot kick the leader,
        // and the leader cannot leave.
        p.run("Bruno /fazione entra", "Bruno /fazione espelli Anna", "Anna /fazione esci");
        assertEquals("[Faction] Bruno joined the faction.\n"
            + "[Faith] The leader cannot leave. Transfer the faction or disband it.", p.sentito("Anna"));
        assertTrue(p.sentito("Bruno").endsWith("[Faith] Only the leader of Rossi can do this."));

        // The English aliases invite and join (with the faction name) behave like invita and
        // entra.
        p.run("Anna /fazione invite Carla", "Carla /fazione join Rossi", "Carla /fazione esci", "Anna /fazione espelli Bruno");
        // Only the last line is compared, because Carla's earlier invite and join messages are
        // still in the buffer.
        assertEquals("[Faith] You left Rossi.", p.sentito("Carla").lines().reduce((a, b) -> b).orElse(""));
        assertTrue(p.sentito("Bruno").endsWith("[Faith] You were kicked from Rossi."));
        assertTrue(p.sentito("Anna").endsWith("[Faction] Carla left the faction.\n[Faction] Bruno was kicked from the faction."));

        // After the transfer, the new leader Bruno may disband; Anna still sees both events, and
        // the list is empty afterwards.
        p.run("Anna /fazione invita Bruno", "Bruno /fazione entra", "Anna /fazione passa Bruno", "Bruno /fazione sciogli");
        String anna = p.sentito("Anna");
        assertTrue(anna.contains("[Faction] Bruno is the new leader of the faction."));
        assertTrue(anna.endsWith("[Faith] The faction Rossi has been disbanded."));
        p.run("Anna /fazione lista");
        assertEquals("[Faith] There are no factions yet.", p.sentito("Anna"));
        p.ferma();
    }

    @Test
    void laSigla() { // K6
        Prova p = new Prova(cartella).run("join Anna", "join Bruno", "join Carla", "Anna /fazione crea Rossi",
            "Bruno /fazione crea Blu", "Anna /fazione invita Carla", "Carla /fazione entra");
        scorda(p, "Anna", "Bruno", "Carla");
        // Carla can view the tag but not change it. "blu" upper-cases to Blu's tag BLU and is
        // refused, "R-S" has a non-alphanumeric character, and "rs" becomes RS. Members see the
        // change announced.
        p.run("Carla /fazione sigla", "Carla /fazione sigla XX", "Anna /fazione sigla blu", "Anna /fazione sigla R-S",
            "Anna /fazione sigla rs");
        assertEquals("[Faith] The tag of Rossi is [ROSS].\n[Faith] Only the leader can change the tag.\n"
            + "[Faith] Rossi now has the tag [RS].", p.sentito("Carla"));
        assertEquals("[Faith] The tag [BLU] is already used by Blu.\n"
            + "[Faith] The tag must be letters or digits, at most 4 characters.\n[Faith] Rossi now has the tag [RS].", p.sentito("Anna"));
        // Throws away Bruno's buffer so the next check sees only the console rename.
        p.sentito("Bruno");
        // The console form takes the new tag first, then the faction.
        p.run("fazione sigla XY Blu");
        assertEquals("[Faith] Blu now has the tag [XY].", p.sentito("Bruno"));
        p.ferma();
    }

    @Test
    void lAnelloSiNascondeESiAbbassa() { // K7
        // wait 1 lets the ring at radius 24 be built before it is hidden.
        Prova p = casa(new Prova(cartella).run("join Anna"), "Anna", "Rossi", 100, 100, 0).run("wait 1");
        scorda(p, "Anna");
        // Hiding removes the ring at once, and showing it again right away hits the 3-minute
        // cooldown.
        p.run("Anna /fazione confine nascondi", "Anna /fazione confine mostra");
        assertEquals(Material.AIR, tipo(124, 64, 100));
        assertEquals("[Faith] The border of Rossi is hidden.\n"
            + "[Faith] You can change the border once every 3 minutes. Try again in 3 minutes.", p.sentito("Anna"));
        // Once op, Anna passes the cooldown; sink lowers the ring by one block, so the stone
        // bricks move from y 64 to y 63, and the bare border command prints the English usage.
        p.run("op Anna", "Anna /fazione confine mostra", "Anna /fazione border sink", "wait 1", "Anna /fazione confine");
        assertEquals("[Faith] The border of Rossi is visible.\n[Faith] The border of Rossi is visible (sunk 1 block).\n"
            + "[Faith] Usage: /fazione border <show|hide|sink|raise>", p.sentito("Anna"));
        assertEquals(Material.STONE_BRICKS, tipo(124, 63, 100));
        assertEquals(Material.AIR, tipo(124, 64, 100));
        p.ferma();
    }

    @Test
    void alleatiPortePermessiERottura() { // K8
        Prova p = new Prova(cartella).run("join Anna", "join Bruno", "join Carla");
        // Two covered homes, 100 blocks apart, each with 30 minutes.
        casa(casa(p, "Anna", "Rossi", 100, 100, 30), "Bruno", "Blu", 200, 100, 30);
        // Blu's door and chest sit inside Blu's home, to test what an ally may use.
        p.run("Bruno place OAK_DOOR 200 64 110", "Bruno place CHEST 200 64 112");
        scorda(p, "Anna", "Bruno", "Carla");
        // An unknown faction name only prints the usage; the real proposal names the target
        // leader.
        p.run("Anna /fazione alleanza Nessuna", "Anna /fazione alleanza Blu");
        assertEquals("[Faith] Usage: /fazione ally <faction>\n[Faith] Alliance proposal sent to Blu (leader Bruno).", p.sentito("Anna"));
        assertEquals("[Faith] Anna of Rossi proposes an alliance (valid for 10 minutes). [Accept]", p.sentito("Bruno"));
        // Blu's leader accepts by proposing back to Rossi.
        p.run("Bruno /fazione alleanza Rossi");
        assertTrue(p.sentito("Anna").startsWith("[Faction] You are now allied with Blu."));
        p.sentito("Bruno");

        p.run("Anna click 200 64 110", "Carla click 200 64 110");
        // The ally opens the door with no message at all, while the outsider Carla is refused.
        assertEquals("", p.sentito("Anna"));
        assertEquals("[Faith] This is the home of Blu, protected for 30m.", p.sentito("Carla"));
        // An alliance alone does not open chests or allow building.
        p.run("Anna click 200 64 112", "Anna place STONE 200 64 115");
        assertEquals("[Faith] This is the home of Blu, protected for 30m.", p.sentito("Anna"));
        assertEquals(Material.AIR, tipo(200, 64, 115));
        // Only members of allied factions can get a build permit; once Anna has one, her stone is
        // placed.
        p.run("Bruno /fazione autorizza Carla", "Bruno /fazione autorizza Anna", "Anna place STONE 200 64 115");
        assertEquals(Material.STONE, tipo(200, 64, 115));
        assertTrue(p.sentito("Bruno").startsWith("[Faith] Carla is not a member of an allied faction.\n"
            + "[Faction] Anna of Rossi may now build in our home."));

        // Breaking the alliance starts a 24-hour lock on war between the two sides and also ends
        // Anna's permit, so her next stone is refused.
        p.run("Anna /fazione rompi Blu", "Anna /fazione guerra Blu", "Anna place STONE 201 64 115");
        String anna = p.sentito("Anna");
        assertTrue(anna.contains("[Faction] The alliance with Blu is broken. Neither side can declare war on the other for 24 hours."));
        assertTrue(anna.contains("[Faith] You broke your alliance with Blu too recently. Wait 2"));
        assertEquals(Material.AIR, tipo(201, 64, 115), "the permit ends with the alliance");
        p.ferma();
    }

    @Test
    void limitiDelleAlleanze() {
        Prova p = new Prova(cartella).imposta("factions.max-alliances", 1).run("join Anna", "join Bruno", "join Carla",
            "join Dario", "Anna /fazione crea Rossi", "Bruno /fazione crea Blu", "Carla /fazione crea Gialli",
            "Dario /fazione crea Verdi");
        // CONSOLE is cleared too, since the console commands reply there.
        scorda(p, "Anna", "Dario", "CONSOLE");
        // The console command alleanza joins two factions at once, using up Rossi's and Blu's
        // single allowed slot. Self-alliance is refused, Anna can't add a second ally, and Blu is
        // full. The console proponi sends a proposal in the name of Gialli's leader, which Dario
        // accepts through the English alias ally.
        p.run("fazione alleanza Rossi Blu", "fazione alleanza Rossi Rossi", "Anna /fazione alleanza Gialli",
            "fazione proponi Gialli Blu", "fazione proponi Gialli Verdi", "Dario /fazione ally Gialli");
        assertEquals("[Faith] You are now allied with Blu. Allies cannot declare war on each other until 24 hours after breaking up.\n"
            + "[Faith] A faction cannot ally with itself.\n[Faith] Blu already has the most alliances allowed (1).\n"
            + "[Faith] Alliance proposal sent to Verdi (leader Dario).", p.sentito("CONSOLE"));
        assertTrue(p.sentito("Anna").endsWith("[Faith] Your faction already has the most alliances allowed (1)."));
        assertTrue(p.sentito("Dario").startsWith("[Faith] Carla of Gialli proposes an alliance (valid for 10 minutes). [Accept]\n"
            + "[Faction] You are now allied with Gialli."));
        p.ferma();
    }

    @Test
    void infoListaEAiuto() { // K9
        Prova p = new Prova(cartella).run("join Anna", "join Bruno", "join Carla", "join Dora");
        // Rossi ends up with two members and a covered home, and Blu with one member and no home.
        casa(p, "Anna", "Rossi", 100, 100, 30).run("Anna /fazione invita Carla", "Carla /fazione entra", "Bruno /fazione crea Blu");
        scorda(p, "Bruno", "Dora");
        // /fzi acts as info, and info with no argument shows the caller's own faction; the leader
        // is marked with * in the members list.
        p.run("Bruno /fzi Rossi", "Bruno /fazione info");
        assertEquals("[Faith] Rossi [ROSS] leader: Anna - members: Anna*, Carla\n"
            + "[Faith] Home: 100 64 100 in world, radius 24 - protected for 30m\n"
            + "[Faith] Blu [BLU] leader: Bruno - members: Bruno*\n[Faith] Blu has no home yet.", p.sentito("Bruno"));
        // The list uses "member" for one and "members" for more, and shows each home's state.
        p.run("Dora /fazione info", "Dora /fazione info Nessuna", "Dora /fazione lista");
        assertEquals("[Faith] You are not in a faction. Use /fazione info <faction>.\n[Faith] There is no faction called Nessuna.\n"
            + "[Faith] Rossi [ROSS] 2 members, leader Anna, protected 30m\n[Faith] Blu [BLU] 1 member, leader Bruno, no home",
            p.sentito("Dora"));
        // The same help is asked for before and after op; only the second one ends with the
        // operators line.
        p.run("Dora /fazione", "op Dora", "Dora /fazione");
        String aiuto = p.sentito("Dora");
        assertTrue(aiuto.startsWith("[Faith] Faction commands (/fazione):\n[Faith] create <name> - found a faction"));
        assertTrue(aiuto.endsWith("[Faith] Operators: delete <faction>, time <faction> <minutes>, radius <faction> <blocks>, "
            + "add <player> <faction>, propose <faction> <faction>, ownerop <faction> <player>, notimer <faction>"));
        p.ferma();
    }

    @Test
    void ilFocolareRottoSciogliLaFazione() { // K10
        Prova p = new Prova(cartella).run("join Anna", "join Bruno", "join Carla");
        // wait 1 lets the ring be built so its removal can be checked afterwards.
        casa(p, "Anna", "Rossi", 100, 100, 30).run("Anna /fazione invita Carla", "Carla /fazione entra", "wait 1");
        scorda(p, "Anna", "Bruno", "Carla");
        // Neither an outsider breaking the sign nor a member breaking the chest may destroy a
        // hearth that still has wood.
        p.run("Bruno break 100 65 100", "Carla break 100 64 100");
        assertEquals("[Faith] Only the leader of Rossi can break the hearth, until it is left without wood for days.", p.sentito("Bruno"));
        assertEquals("[Faith] Only the leader of Rossi can break the hearth, until it is left without wood for days.", p.sentito("Carla"));
        // The leader's break disbands the faction entirely and removes its ring.
        p.run("Anna break 100 64 100", "wait 1", "Anna /fazione lista");
        assertEquals("[Faith] Anna destroyed the hearth of Rossi!\n[Faith] There are no factions yet.", p.sentito("Anna"));
        assertEquals(Material.AIR, tipo(124, 64, 100));
        p.ferma();
    }

    @Test
    void laCasaSenzaVisiteNeLegnaSiPerde() throws IOException { // K10
        Prova p = new Prova(cartella).run("join Anna", "join Bruno");
        // Rossi has 30 minutes of wood and Blu none; ferma saves both before their timestamps are
        // rewritten.
        casa(casa(p, "Anna", "Rossi", 100, 100, 30), "Bruno", "Blu", 200, 100, 0);
        p.ferma();
        // saved as a week without visits, and four days without wood
        long giorno = 86_400_000L;
        retrodata("rossi.yml", "fazioni.Rossi.ultimo-ingresso", System.currentTimeMillis() - 8 * giorno);
        retrodata("blu.yml", "fazioni.Blu.ultima-legna", System.currentTimeMillis() - 4 * giorno);
        // The new Prova reloads the edited files from the same folder.
        p = new Prova(cartella).run("join Carla");
        p.sentito("Carla");
        // Blu has gone four days without wood, so even an outsider may break its hearth. The wait
        // gives the abandonment check time to drop Rossi's home after a week without visits.
        p.run("Carla break 200 64 100", "wait 61", "fazione info Rossi");
        assertEquals("[Faith] Carla destroyed the hearth of Blu!\n"
            + "[Faith] The home of Rossi was abandoned: no member came back for 7 days.", p.sentito("Carla"));
        assertTrue(p.sentito("CONSOLE").endsWith("[Faith] Rossi has no home yet."));
        p.ferma();
    }

    /**
     * Loads the saved faction file, overwrites one dotted key and writes it back; it only makes
     * sense after ferma has saved the file.
     */
    private void retrodata(String file, String chiave, long quando) throws IOException {
        File f = new File(cartella, "plugins/Dio/fazioni/" + file);
        YamlConfiguration c = YamlConfiguration.loadConfiguration(f);
        c.set(chiave, quando);
        c.save(f);
    }

    @Test
    void raggioTempoEliminaDellOperatore() { // K14, K15, K16
        Prova p = new Prova(cartella).run("join Anna", "join Bruno");
        // Rossi is covered and Blu is not; wait 1 builds both rings so radius changes can be seen
        // in the blocks.
        casa(casa(p, "Anna", "Rossi", 100, 100, 30), "Bruno", "Blu", 200, 100, 0).run("wait 1");
        scorda(p, "Anna", "CONSOLE");
        p.run("Anna /fazione raggio Rossi 10", "Anna /fazione tempo Rossi 5", "Anna /fazione elimina Rossi");
        // The operator commands are unknown to a non-op, so the same reply comes three times; trim
        // drops the final newline left by repeat.
        assertEquals("[Faith] Unknown faction command. Use /fazione help.\n".repeat(3).trim(), p.sentito("Anna"));
        // A radius of 50 is refused because it would reach Blu's home, "x" is not a number, and 10
        // is accepted; after the wait the ring has moved from 124 to 110.
        p.run("fazione raggio Rossi 50", "fazione raggio Rossi x", "fazione raggio Rossi 10", "wait 1");
        assertEquals("[Faith] The new radius of Rossi would reach the home of Blu.\n[Faith] The radius must be a number.\n"
            + "[Faith] The radius of Rossi is now 10 blocks.", p.sentito("CONSOLE"));
        assertEquals(Material.STONE_BRICKS, tipo(110, 64, 100));
        assertEquals(Material.AIR, tipo(124, 64, 100));
        // A radius of 0 goes back to the config value of 24. 90 minutes shows as "1h 30m", and
        // time without minutes prints the usage.
        p.run("fazione raggio Rossi 0", "fazione tempo Rossi 90", "fazione tempo Rossi");
        assertEquals("[Faith] Rossi uses the radius of the config again: 24 blocks.\n"
            + "[Faith] The home of Rossi is now protected for 1h 30m.\n[Faith] Usage: /fazione time <faction> <minutes>",
            p.sentito("CONSOLE"));
        assertEquals("§21h 30m", riga(100, 65, 100, 2));

        // Delete with no faction prints the usage. Deleting Rossi clears its sign and ring, tells
        // its members, and leaves only Blu in the list.
        p.run("fazione elimina", "fazione elimina Rossi", "wait 1", "fazione lista");
        assertEquals("[Faith] Usage: /fazione delete <faction>\n[Faith] Blu [BLU] 1 member, leader Bruno, uncovered", p.sentito("CONSOLE"));
        assertTrue(p.sentito("Anna").endsWith("[Faith] The faction Rossi has been deleted."));
        assertEquals("", riga(100, 65, 100, 0));
        assertEquals(Material.AIR, tipo(124, 64, 100));
        p.ferma();
    }

    @Test
    void aggiungiCapoECasaPermanente() { // K17, K18, K19
        // Carla and Dora log out, so the operator commands below act on offline players.
        Prova p = new Prova(cartella).run("join Anna", "join Bruno", "join Carla", "join Dora", "quit Carla", "quit Dora");
        casa(casa(p, "Anna", "Rossi", 100, 100, 30), "Bruno", "Blu", 200, 100, 0);
        scorda(p, "Anna", "CONSOLE");
        // An unknown player gets the usage, and a member of another faction is refused; offline
        // Carla is added and the leader is told.
        p.run("fazione aggiungi Nessuno Rossi", "fazione aggiungi Bruno Rossi", "fazione aggiungi Carla Rossi");
        assertEquals("[Faith] Usage: /fazione add <player> <faction>\n[Faith] Bruno is already in Blu.\n"
            + "[Faith] Carla was added to Rossi.", p.sentito("CONSOLE"));
        assertEquals("[Faction] Carla joined the faction.", p.sentito("Anna"));

        // Repeating ownerop on the current leader is refused, while naming Dora, who was not a
        // member, makes her leader and puts her in the members list.
        p.run("fazione ownerop Rossi Carla", "fazione ownerop Rossi Carla", "fazione ownerop Rossi Dora", "fazione info Rossi");
        assertEquals("[Faith] Carla is the new leader of the faction.\n[Faith] Carla is already the leader of Rossi.\n"
            + "[Faith] Dora is the new leader of the faction.\n[Faith] Rossi [ROSS] leader: Dora - members: Anna, Carla, Dora*\n"
            + "[Faith] Home: 100 64 100 in world, radius 24 - protected for 30m", p.sentito("CONSOLE"));

        // While permanent, the home refuses a time change, a war declaration and the leader
        // breaking the hearth, and its sign reads permanent.
        p.run("fazione notimer Rossi", "fazione tempo Rossi 5", "Bruno /fazione guerra Rossi", "Anna break 100 64 100");
        assertEquals("[Faith] The home of Rossi is now permanent.\n[Faith] The home of Rossi is permanent and has no timer.",
            p.sentito("CONSOLE"));
        assertTrue(p.sentito("Bruno").endsWith("[Faith] The home of Rossi is permanent. No war can be declared."));
        assertTrue(p.sentito("Anna").endsWith("[Faith] The hearth of Rossi is permanent and cannot be broken."));
        assertEquals("§2permanent", riga(100, 65, 100, 2));
        // Toggling notimer again restores a timer; the sign then reads 2h 0m rather than the
        // earlier 30m, and the chest is still in place since the break was refused.
        p.run("fazione notimer Rossi", "fazione info Rossi");
        assertTrue(p.sentito("CONSOLE").startsWith("[Faith] The home of Rossi has a timer again.\n"));
        assertEquals("§22h 0m", riga(100, 65, 100, 2));
        assertEquals(Material.CHEST, tipo(100, 64, 100));
        p.ferma();
    }
}
