package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mission types T6-T13, each started by hand with /dio missione and played through the events they listen to. */
class TipiMissioniTest {
    @TempDir File cartella;

    /** No timer, no obstacles or helpers, the other settings given; Anna claims Zeus at 10 64 10, Bruno joins. */
    private Prova culto(Object... impostazioni) {
        List<Object> c = new ArrayList<>(List.of("missions.interval-minutes", 0, "missions.gather-seconds", 0,
            "missions.obstacle-chance", 0, "missions.help-keep", 0, "commandments.hostile-mobs", List.of("SPIDER", "WITCH")));
        c.addAll(List.of(impostazioni));
        Prova p = new Prova(cartella).imposta(c.toArray());
        p.culto("Zeus", "Anna", 10, 10).run("join Bruno", "Bruno click 10 65 10");
        for (String n : List.of("Anna", "Bruno", "CONSOLE")) p.sentito(n);
        return p;
    }

    private static Player chi(String nome) {
        return Bukkit.getPlayerExact(nome);
    }

    private static <E extends Event> E evento(E e) {
        Bukkit.getPluginManager().callEvent(e);
        return e;
    }

    private static Matcher trova(String regex, String testo) {
        Matcher m = Pattern.compile(regex).matcher(testo);
        assertTrue(m.find(), testo);
        return m;
    }

    /** The player kills the other by their hand, as the server tells it. */
    private static void uccide(String killer, String vittima) {
        Player k = chi(killer), v = chi(vittima);
        v.setKiller(k);
        v.damage(1000, k);
    }

    /** An arrow of the world at that place, shot by the player (the stand-in's arrows have no shooter to set). */
    private static AbstractArrow freccia(Player tiratore, Location dove) {
        Object vera = tiratore.getWorld().spawnEntity(dove, EntityType.ARROW);
        return (AbstractArrow) Proxy.newProxyInstance(AbstractArrow.class.getClassLoader(), new Class<?>[] {AbstractArrow.class},
            (o, m, a) -> m.getName().equals("getShooter") ? tiratore : m.invoke(vera, a));
    }

    /**
     * T6: with no non-member online there is no prey and the hunt does not start; then Carlo is the prey,
     * /tpa waits hunt.tpa-after-minutes, and his death by a hunter is told to all and rewards the hunters.
     */
    @Test
    void caccia() {
        Prova p = culto();
        assertEquals("[Faith] The mission for Zeus could not start.", p.detto("CONSOLE", "dio missione Zeus hunt"));
        p.run("join Carlo", "Carlo tp 300 64 300", "dio missione Zeus hunt");
        assertTrue(p.sentito("Carlo").contains("Zeus has chosen you as prey! Survive for 20 minutes and do not log out."));
        assertTrue(p.sentito("Bruno").contains("Zeus gives you a mission: hunt down Carlo."));
        assertTrue(p.detto("Bruno", "Bruno /tpa Carlo").matches("\\[Faith\\] You can teleport to the prey in (2 minutes|1 minute and 5\\d seconds)\\."));
        uccide("Bruno", "Carlo");
        assertTrue(p.sentito("Carlo").contains("Bruno killed Carlo, the prey of Zeus!"));
        assertTrue(p.sentito("Bruno").contains("Mission accomplished"));
        assertTrue(p.sentito("Anna").contains("Mission accomplished"));
        p.ferma();
    }

    /** T7: the gift taken from the first god chest and closed in the second one ends the transport; elsewhere it does not. */
    @Test
    void trasporto() {
        Prova p = culto();
        p.run("dio missione Zeus transport");
        Matcher m = trova("carry the gift from (-?\\d+) (-?\\d+) (-?\\d+) to (-?\\d+) (-?\\d+) (-?\\d+)\\.", p.sentito("Bruno"));
        p.run("Bruno tp " + m.group(1) + " " + (Integer.parseInt(m.group(2)) + 1) + " " + m.group(3),
            "Bruno click " + m.group(1) + " " + m.group(2) + " " + m.group(3));
        Inventory cassa = chi("Bruno").getOpenInventory().getTopInventory();
        ItemStack dono = null;
        for (int i = 0; i < cassa.getSize(); i++)
            if (cassa.getItem(i) != null && cassa.getItem(i).getType() == Material.AMETHYST_SHARD) {
                dono = cassa.getItem(i);
                cassa.setItem(i, null);
            }
        p.run("Bruno close", "Bruno place CHEST 100 64 100", "Bruno click 100 64 100");
        chi("Bruno").getOpenInventory().getTopInventory().addItem(dono.clone());
        assertFalse(p.detto("Bruno", "Bruno close").contains("Mission accomplished"));
        p.run("Bruno tp " + m.group(4) + " " + (Integer.parseInt(m.group(5)) + 1) + " " + m.group(6),
            "Bruno click " + m.group(4) + " " + m.group(5) + " " + m.group(6));
        chi("Bruno").getOpenInventory().getTopInventory().addItem(dono);
        assertTrue(p.detto("Bruno", "Bruno close").contains("Mission accomplished"));
        p.ferma();
    }

    /** T8: the named mob shot dead with an arrow inside the sacred land counts from far enough, not from too close. */
    @Test
    void sacrificio() {
        Prova p = culto("missions.sacrifices", List.of("ARROW ZOMBIE"));
        p.run("dio missione Zeus sacrifice", "Bruno tp 10 64 20");
        int n = Integer.parseInt(trova("shoot (\\d+) zombie with arrows from at least 10 blocks, inside the sacred land\\.",
            p.sentito("Bruno")).group(1));
        Player b = chi("Bruno");
        LivingEntity vicino = (LivingEntity) b.getWorld().spawnEntity(new Location(b.getWorld(), 10, 64, 16), EntityType.ZOMBIE);
        vicino.damage(1000, freccia(b, vicino.getLocation()));
        assertEquals("[Faith] Too close (4 blocks): shoot from at least 10 blocks away.", p.sentito("Bruno"));
        for (int i = 0; i < n; i++) {
            LivingEntity lontano = (LivingEntity) b.getWorld().spawnEntity(new Location(b.getWorld(), 10, 64, 6), EntityType.ZOMBIE);
            lontano.damage(1000, freccia(b, lontano.getLocation()));
        }
        assertTrue(p.sentito("Bruno").contains("Mission accomplished"));
        p.ferma();
    }

    /** The living mobs of that kind within 40 blocks of the player. */
    private static List<LivingEntity> attorno(String nome, EntityType tipo) {
        List<LivingEntity> l = new ArrayList<>();
        chi(nome).getWorld().getNearbyEntities(chi(nome).getLocation(), 40, 40, 40, e -> e.getType() == tipo)
            .forEach(e -> l.add((LivingEntity) e));
        return l;
    }

    /** The mob dies by the player's hand. */
    private static void abbatte(String nome, LivingEntity mob) {
        mob.setKiller(chi(nome));
        mob.damage(1000, chi(nome));
    }

    /** One wave of two zombies from the portals. */
    private Prova difesa(Object... altro) {
        List<Object> l = new ArrayList<>(List.of("missions.defense-waves", List.of("ZOMBIE"), "missions.defense-first-seconds", 0,
            "missions.defense-pause-seconds", 0, "missions.defense-mobs-base", 2, "missions.defense-mobs-per-player", 0,
            "missions.defense-champion", "none"));
        l.addAll(List.of(altro));
        Prova p = culto(l.toArray());
        p.run("dio missione Zeus defense", "Bruno tp 12 64 12", "wait 3");
        return p;
    }

    /** T12: the wave comes out of the portals; killed to the last, the altar is defended. */
    @Test
    void difesaVinta() {
        Prova p = difesa();
        assertTrue(p.sentito("Bruno").contains("Last wave 1/1 | Defend the altar of Zeus!"));
        List<LivingEntity> ondata = attorno("Bruno", EntityType.ZOMBIE);
        assertEquals(2, ondata.size());
        ondata.forEach(z -> abbatte("Bruno", z));
        p.run("wait 3");
        String b = p.sentito("Bruno");
        assertTrue(b.contains("The altar of Zeus was defended!") && b.contains("Mission accomplished"));
        p.ferma();
    }

    /** T12: mobs that reach the altar take missions.defense-hit off its health; at 0 the altar falls. */
    @Test
    void difesaPersa() {
        Prova p = difesa("missions.defense-altar-health", 15, "missions.defense-hit", 10);
        p.run("wait 5");
        String b = p.sentito("Bruno");
        assertTrue(b.contains("The altar of Zeus has fallen to the enemies."));
        p.ferma();
    }

    /** Hydra den 22 blocks from the altar, so Bruno at the altar wakes it; one head, stumps burn in 2 s. */
    private Prova tana() {
        Prova p = culto("missions.hydra-min", 22, "missions.hydra-max", 22, "missions.hydra-heads-base", 1,
            "missions.hydra-heads-start-max", 1, "missions.hydra-burn-seconds", 2);
        p.run("dio missione Zeus hydra", "Bruno tp 10 64 10", "wait 3");
        return p;
    }

    /** T13: the hydra wakes; a cut head leaves a stump that only fire burns; all burned, the hydra is slain. */
    @Test
    void idra() {
        Prova p = tana();
        assertTrue(p.sentito("Bruno").contains("The hydra is awake! Cut off its heads, then burn each stump within 2 seconds"));
        LivingEntity testa = attorno("Bruno", EntityType.HUSK).get(0);
        Location l = testa.getLocation();
        String sotto = l.getBlockX() + " " + (l.getBlockY() - 1) + " " + l.getBlockZ();
        abbatte("Bruno", testa);
        assertEquals("Hold flint and steel or a fire charge to burn the stump.", p.detto("Bruno", "Bruno click " + sotto));
        p.run("Bruno hold FLINT_AND_STEEL", "Bruno click " + sotto, "wait 2");
        String b = p.sentito("Bruno");
        assertTrue(b.contains("Bruno burned a stump.") && b.contains("The hydra of Zeus is slain!") && b.contains("Mission accomplished"));
        p.ferma();
    }

    /** T13: a stump left unburned past missions.hydra-burn-seconds (real time: 2 s) grows two heads back. */
    @Test
    void idraRicresce() throws InterruptedException {
        Prova p = tana();
        abbatte("Bruno", attorno("Bruno", EntityType.HUSK).get(0));
        Thread.sleep(2_100);
        p.run("wait 2");
        assertTrue(p.sentito("Bruno").contains("A stump was not burned in time. 2 new heads grow!"));
        assertEquals(2, attorno("Bruno", EntityType.HUSK).size());
        p.ferma();
    }

    /** The plan's text as the player reads it in the book of the work. */
    private static String libro(String nome) {
        for (ItemStack s : chi(nome).getInventory().getContents())
            if (s != null && s.getType() == Material.WRITTEN_BOOK) {
                StringBuilder t = new StringBuilder();
                for (Component pagina : ((BookMeta) s.getItemMeta()).pages())
                    t.append(PlainTextComponentSerializer.plainText().serialize(pagina)).append('\n');
                return t.toString();
            }
        throw new AssertionError("no book");
    }

    /**
     * T10: the plan in the book names the work and its site; a sign there before building sees no work; the
     * work built by the called and the sign with [ZEUS] consecrate it and end the mission.
     */
    @Test
    void costruzione() {
        Prova p = culto();
        p.run("dio missione Zeus build", "wait 2");
        boolean cerchio = p.sentito("Bruno").contains("build Sacred circle for Zeus");
        Matcher m = trova("\\((-?\\d+)\\s+(-?\\d+)\\)", libro("Bruno"));
        int x = Integer.parseInt(m.group(1)), z = Integer.parseInt(m.group(2));
        int y = chi("Bruno").getWorld().getHighestBlockYAt(x, z) + 1;
        p.run("Anna tp " + x + " " + y + " " + (z + 5), "Bruno tp " + x + " " + y + " " + (z + 5));
        assertEquals("[Faith] Your god sees no work here. Build it where the plan says.",
            p.detto("Anna", "Anna sign " + (x + 4) + " " + y + " " + (z + 4) + " [ZEUS]|||"));
        List<String> righe = new ArrayList<>();
        if (cerchio) {
            String[] pianta = {".CCC.", "C...C", "C.F.C", "C...C", ".CCC."};
            for (int r = 0; r < 5; r++)
                for (int c = 0; c < 5; c++)
                    if (pianta[r].charAt(c) != '.') righe.add("Bruno place " + (pianta[r].charAt(c) == 'C' ? "COBBLESTONE" : "CAMPFIRE")
                        + " " + (x + c - 2) + " " + y + " " + (z + r - 2));
        } else {
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) righe.add("Bruno place COBBLESTONE " + (x + dx) + " " + y + " " + (z + dz));
            righe.addAll(List.of("Bruno place OAK_LOG " + x + " " + (y + 1) + " " + z, "Bruno place OAK_LOG " + x + " " + (y + 2) + " " + z,
                "Bruno place CARVED_PUMPKIN " + x + " " + (y + 3) + " " + z));
        }
        p.run(righe.toArray(new String[0]));
        p.run("Bruno sign " + (x + 4) + " " + y + " " + (z + 3) + " [ZEUS]|||");
        String b = p.sentito("Bruno");
        assertTrue(b.contains("The faithful of Zeus have completed the work: ") && b.contains("Mission accomplished"), b);
        p.ferma();
    }

    /**
     * T9: the airborne trial: /dio sospeso rereads the book, /dio sospeso altare is refused away from a
     * gathering; once the trials run (3 s after the grace) touching the ground out of the sacred land
     * loses it, reaching the goal in the air wins it.
     */
    @Test
    void sospeso() throws InterruptedException {
        Prova p = culto("missions.airborne-grace-seconds", 0);
        p.run("dio missione Zeus airborne", "Bruno tp 12 70 12", "Anna tp 200 70 200", "wait 2");
        Matcher m = trova("stay in the air at (-?\\d+) (-?\\d+) (-?\\d+)\\.", p.sentito("Bruno"));
        assertTrue(p.detto("Bruno", "Bruno /dio sospeso").startsWith("AIRBORNE\n\nStay above height 3"));
        assertEquals("[Faith] You have no airborne mission starting where you are.", p.detto("Bruno", "Bruno /dio sospeso altare"));
        Thread.sleep(3_100);
        p.run("wait 2", "Anna tp 200 64 200", "wait 2");
        assertTrue(p.sentito("Anna").endsWith("You touched the ground: the airborne trial is lost."));
        p.run("Bruno tp " + m.group(1) + " " + (Integer.parseInt(m.group(2)) + 1) + " " + m.group(3), "wait 2");
        assertTrue(p.sentito("Bruno").contains("Mission accomplished"));
        p.ferma();
    }

    /**
     * T11: the house of the book is built with its family; coming close rings the alarm; with the defenders
     * and the family dead and missions.purge-percent of the house broken, the purge is done.
     */
    @Test
    void epurazione() {
        Prova p = culto("missions.purge-percent", 5);
        p.run("dio missione Zeus purge", "wait 120");
        Matcher m = trova("house stands at\\s+(-?\\d+)\\s+(-?\\d+)\\s+(-?\\d+)", libro("Bruno"));
        int x = Integer.parseInt(m.group(1)), y = Integer.parseInt(m.group(2)), z = Integer.parseInt(m.group(3));
        World w = chi("Bruno").getWorld();
        Location casa = new Location(w, x, y, z);
        p.run("Bruno tp " + x + " " + y + " " + (z + 6), "wait 3");
        assertTrue(p.sentito("Bruno").contains("The alarm rings! Father and Mother take up arms."));
        for (int i = 0; i < 6; i++) {
            w.getNearbyEntities(casa, 30, 30, 30, e -> e instanceof LivingEntity && !(e instanceof Player))
                .forEach(e -> abbatte("Bruno", (LivingEntity) e));
            p.run("wait 2");
        }
        assertTrue(p.sentito("Bruno").contains("The seal is broken! The house is open."));
        List<String> rotture = new ArrayList<>();
        for (int dx = -6; dx <= 6; dx++)
            for (int dz = -6; dz <= 6; dz++)
                for (int dy = 0; dy <= 6; dy++)
                    if (!w.getBlockAt(x + dx, y + dy, z + dz).getType().isAir())
                        rotture.add("Bruno break " + (x + dx) + " " + (y + dy) + " " + (z + dz));
        p.run(rotture.toArray(new String[0]));
        p.run("wait 3");
        String b = p.sentito("Bruno");
        assertTrue(b.contains("The purge of Zeus is done. The family is no more.") && b.contains("Mission accomplished"));
        p.ferma();
    }
}
