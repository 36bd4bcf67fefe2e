package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ExplosionResult;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTargetEvent.TargetReason;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Missions: the timer and the op commands that start them, their phases, ends and punishments, the first types. */
class MissioniTest {
    /** The mission types as missions.weights names them. */
    private static final List<String> TIPI = List.of("bring", "cook", "kill", "reach", "pilgrimage", "hunt",
        "transport", "sacrifice", "airborne", "build", "purge", "defense", "hydra", "race", "harvest", "slaughter",
        "arena", "champion", "coop");

    @TempDir File cartella;

    /**
     * Only that mission type is drawn (bring 2 bone, no obstacles or helpers unless set), with the other
     * settings given; then Anna claims Zeus at 10 64 10 and Bruno joins by clicking the altar sign.
     */
    private Prova culto(String tipo, Object... impostazioni) {
        List<Object> c = new ArrayList<>();
        for (String t : TIPI) c.addAll(List.of("missions.weights." + t, t.equals(tipo) ? 100 : 0));
        c.addAll(List.of("missions.items", List.of("BONE"), "missions.amount-min", 4, "missions.amount-max", 4,
            "missions.obstacle-chance", 0, "missions.help-keep", 0));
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

    /** The blocks between the player and the altar at 10 10, on the ground. */
    private static double dallAltare(String nome) {
        return chi(nome).getLocation().distance(new org.bukkit.Location(chi(nome).getWorld(), 10, 64, 10));
    }

    /** The mob dies by the player's hand with that drop, as the server tells it. */
    private static EntityDeathEvent morte(Entity mob, Player uccisore, Material drop) {
        DamageSource colpo = new DamageSource() {
            @Override
            public Entity getCausingEntity() {
                return uccisore;
            }

            @Override
            public Entity getDirectEntity() {
                return uccisore;
            }
        };
        return evento(new EntityDeathEvent((LivingEntity) mob, colpo, new ArrayList<>(List.of(new ItemStack(drop)))));
    }

    private static List<Entity> attorno(Player p, EntityType tipo) {
        return new ArrayList<>(p.getWorld().getNearbyEntities(p.getLocation(), 30, 30, 30, e -> e.getType() == tipo));
    }

    /** The god's chest of a pilgrimage, found on the ground around the altar. */
    private static Block cassaDelDio() {
        World w = chi("Anna").getWorld();
        for (int x = -60; x <= 80; x++)
            for (int z = -60; z <= 80; z++)
                for (int y = 60; y < 75; y++)
                    if ((x != 10 || z != 10) && w.getBlockAt(x, y, z).getType() == Material.CHEST) return w.getBlockAt(x, y, z);
        throw new AssertionError("no chest of the god");
    }

    private static String xyz(Block b) {
        return b.getX() + " " + b.getY() + " " + b.getZ();
    }

    private static Matcher trova(String regex, String testo) {
        Matcher m = Pattern.compile(regex).matcher(testo);
        assertTrue(m.find(), testo);
        return m;
    }

    /** I1, I2: with the interval passed the timer gives the members a mission; /dio missione and /dcm show it. */
    @Test
    void ilTimerAssegnaLaMissioneELoStatoLaMostra() {
        Prova p = culto("bring");
        p.run("wait 2");
        assertTrue(p.sentito("Bruno").contains("Zeus gives you a mission: bring 2 bone to the altar."));
        p.run("Anna /dio missione", "Bruno /dcm");
        assertTrue(p.sentito("Anna").contains("Mission of Zeus: bring 2 bone to the altar - 0/2 - "));
        assertTrue(p.sentito("Bruno").contains("You can refuse it for "));
        p.run("join Carlo", "Carlo /dcm");
        assertTrue(p.sentito("Carlo").endsWith("[Faith] You are not in a cult, so you have no missions."));
        p.ferma();
    }

    /** I3: /dcr refuses (counted and saved, the others told); the last one out closes the mission. */
    @Test
    void rinunciare() {
        Prova p = culto("bring");
        p.run("wait 2", "Bruno /dcr");
        assertTrue(p.sentito("Bruno").contains("You refused the mission. Refusals left: 3."));
        assertTrue(p.sentito("Anna").contains("Bruno refused the mission."));
        p.run("Bruno /dio rinuncia");
        assertEquals("[Faith] You have already refused this mission.", p.sentito("Bruno"));
        p.run("Anna /dio refuse");
        assertTrue(p.sentito("Anna").contains("Nobody is left on the mission of Zeus."));
        p.run("Anna /dcr");
        assertEquals("[Faith] You have no mission to refuse.", p.sentito("Anna"));
        p.riavvia();
        YamlConfiguration dei = YamlConfiguration.loadConfiguration(new File(cartella, "plugins/Dio/dei/zeus.yml"));
        assertEquals(1, dei.getInt("dei.Zeus.membri." + Host.id("Bruno") + ".missioni-saltate"));
        assertEquals(1, dei.getInt("dei.Zeus.membri." + Host.id("Anna") + ".missioni-saltate"));
        p.ferma();
    }

    /** I3: refusals are taken only within missions.refuse-minutes. */
    @Test
    void oltreIlTempoNonSiRinuncia() throws InterruptedException {
        Prova p = culto("bring", "missions.refuse-minutes", 0);
        p.run("wait 2");
        // the window ends at the start, in real milliseconds: a warm run could still be in that millisecond
        Thread.sleep(5);
        assertEquals("[Faith] Too late: refusals are only accepted in the first 0 seconds.", p.detto("Bruno", "Bruno /dcr"));
        p.ferma();
    }

    /**
     * I4: while the mission prepares, /dio pronto takes a member to the altar and /back takes them back; when
     * everyone is ready it starts, and then /back is a refusal (I3) that returns them where they were.
     */
    @Test
    void prepararsiERadunarsi() {
        Prova p = culto("reach", "missions.gather-seconds", 1, "missions.prepare-minutes", 1,
            "missions.prepare-types", List.of("reach"));
        p.run("Bruno tp 300 64 300", "Anna tp 300 64 -300", "wait 2");
        assertTrue(p.sentito("Bruno").contains("A mission of Zeus starts in "));
        p.run("Bruno /dio pronto", "wait 1");
        assertTrue(p.sentito("Bruno").contains("You are at the altar of Zeus. The mission begins in "));
        assertTrue(dallAltare("Bruno") < 5);
        p.run("Bruno /back");
        assertTrue(p.sentito("Bruno").startsWith("[Faith] You are back where you were."));
        assertEquals(300, chi("Bruno").getLocation().getBlockX());
        p.run("Bruno /dio pronto", "wait 1", "Anna /dio pronto", "wait 2");
        assertTrue(p.sentito("Anna").contains("Everyone is ready: the mission of Zeus begins."));
        assertTrue(dallAltare("Anna") < 5);
        p.run("Anna /back");
        assertTrue(p.sentito("Anna").contains("You refused the mission."));
        assertEquals(-300, chi("Anna").getLocation().getBlockZ());
        p.run("join Carlo", "Carlo /dio pronto");
        assertTrue(p.sentito("Carlo").endsWith("[Faith] You have no mission to get ready for."));
        p.ferma();
    }

    /**
     * I5, I12: at the deadline the mission fails: who tried gets a light penalty, who ignored it the punishment
     * of their ignored count (thresholds 1: lightning, bed and the wither at once), the mood drops. The wither
     * targets only its victim and its death ends the assault without drops; the punishments are saved in
     * dio.yml and come back after a restart. A mission lasts a minute at least, so this test waits one.
     */
    @Test
    void scadenzaECastighi() throws InterruptedException {
        Prova p = culto("bring", "missions.min-duration-minutes", 1, "missions.max-duration-minutes", 1,
            "missions.interval-minutes", 60, "punishments.lightning-threshold", 1, "punishments.bed-threshold", 1);
        p.run("Bruno tp 100 64 100", "wait 2", "Anna click 10 64 10", "Anna put BONE 1", "Anna close");
        Thread.sleep(61_000);
        p.run("wait 5");
        assertTrue(p.sentito("Anna").contains("Mission failed | Weakened for 2 minutes"));
        String bruno = p.sentito("Bruno");
        assertTrue(bruno.contains("Zeus: -5 mood (mission ignored)"));
        assertTrue(bruno.contains("ZEUS PUNISHES YOU | You will find no rest in your bed"));
        Player b = chi("Bruno");
        assertTrue(b.hasPotionEffect(PotionEffectType.SLOWNESS) && b.hasPotionEffect(PotionEffectType.MINING_FATIGUE));
        assertTrue(b.getHealth() < 20);
        List<Entity> wither = attorno(b, EntityType.WITHER);
        assertEquals(1, wither.size());
        assertTrue(evento(new EntityTargetLivingEntityEvent(wither.get(0), chi("Anna"), TargetReason.CLOSEST_PLAYER)).isCancelled());
        assertFalse(evento(new EntityTargetLivingEntityEvent(wither.get(0), b, TargetReason.CLOSEST_PLAYER)).isCancelled());
        assertTrue(morte(wither.get(0), b, Material.NETHER_STAR).getDrops().isEmpty());
        p.riavvia();
        List<String> castighi = YamlConfiguration.loadConfiguration(new File(cartella, "plugins/Dio/dio.yml")).getStringList("castighi");
        assertTrue(castighi.stream().anyMatch(r -> r.startsWith(Host.id("Bruno") + ";weakness;")));
        assertFalse(castighi.stream().anyMatch(r -> r.contains(";vex;")));
        YamlConfiguration dei = YamlConfiguration.loadConfiguration(new File(cartella, "plugins/Dio/dei/zeus.yml"));
        assertEquals(1, dei.getInt("dei.Zeus.membri." + Host.id("Bruno") + ".ignorate"));
        assertEquals(-5, dei.getInt("dei.Zeus.umore"));
        p.run("join Bruno", "wait 2");
        assertTrue(chi("Bruno").hasPotionEffect(PotionEffectType.WEAKNESS));
        p.ferma();
    }

    /** I6: in a kill mission the god sends prey of the asked kind to a participant out of the sacred land. */
    @Test
    void aiutiDalCielo() {
        Prova p = culto("kill", "missions.mob", List.of("ZOMBIE"), "missions.animals", List.of("ZOMBIE"),
            "commandments.hostile-mobs", List.of("SPIDER", "WITCH"), "missions.help-keep", 3,
            "missions.help-first-seconds", 0);
        p.run("Bruno tp 200 64 200", "wait 5");
        assertTrue(p.sentito("Bruno").contains("Zeus sends you 2 zombie"));
        assertEquals(2, attorno(chi("Bruno"), EntityType.ZOMBIE).size());
        assertFalse(p.sentito("Anna").contains("Zeus sends you"));
        p.ferma();
    }

    /** I7: who started armoured and fights with less is weakened and, from heavy to light, sent out; tolerance 1. */
    @Test
    void antiFurbi() {
        Prova p = culto("bring");
        p.run("Bruno hold DIAMOND_CHESTPLATE", "wait 2", "Bruno hold IRON_CHESTPLATE");
        Player b = chi("Bruno");
        Entity zombie = b.getWorld().spawnEntity(b.getLocation(), EntityType.ZOMBIE);
        b.damage(1, zombie);
        assertFalse(b.hasPotionEffect(PotionEffectType.WEAKNESS));
        p.run("Bruno hold STICK");
        p.sentito("Bruno");
        b.damage(1, zombie);
        assertTrue(b.hasPotionEffect(PotionEffectType.WEAKNESS));
        String s = p.sentito("Bruno");
        assertTrue(s.contains("ZEUS SAW THAT | No tricks: weakened for 10 minutes"));
        assertTrue(s.contains("You took off your armor during the mission: you are out."));
        p.run("Bruno /dcm");
        assertTrue(p.sentito("Bruno").contains(" - you are out - "));
        p.ferma();
    }

    /** I8: in a journey the banned travel commands are refused (ops exempt) and elytra do not open. */
    @Test
    void viaggiVietati() {
        Prova p = culto("reach", "missions.gather-seconds", 0, "missions.banned-commands", List.of("home"));
        p.run("wait 2", "op Anna");
        assertEquals("[Faith] You can't use that command during this mission.", p.detto("Bruno", "Bruno /home"));
        assertEquals("Unknown command. Type \"/help\" for help.", p.detto("Anna", "Anna /home"));
        assertTrue(evento(new EntityToggleGlideEvent(chi("Bruno"), true)).isCancelled());
        assertEquals("No elytra during this mission.", p.sentito("Bruno"));
        assertFalse(evento(new EntityToggleGlideEvent(chi("Bruno"), false)).isCancelled());
        p.run("join Carlo");
        assertFalse(evento(new EntityToggleGlideEvent(chi("Carlo"), true)).isCancelled());
        p.ferma();
    }

    /** I8: in the airborne trial chorus fruit cannot be eaten. */
    @Test
    void nelSospesoNienteChorus() {
        Prova p = culto("airborne", "missions.gather-seconds", 0);
        p.run("wait 3", "Bruno hold CHORUS_FRUIT 2");
        assertEquals("No chorus fruit during this mission.", p.detto("Bruno", "Bruno eat CHORUS_FRUIT"));
        assertEquals(2, chi("Bruno").getInventory().getItemInMainHand().getAmount());
        p.ferma();
    }

    /**
     * I9: after using up missions.max-refusals a member's mission is mandatory (and easy: half the amount);
     * quitting marks them as fled, and on their return the god takes their belongings into custody and
     * strikes; praying gives them back.
     */
    @Test
    void fugaDallaMissioneObbligata() {
        // a mandatory mission is drawn among bring, cook and kill with weight 1 at the least: bring must outweigh them
        Prova p = culto("bring", "missions.max-refusals", 1, "missions.interval-minutes", 0,
            "missions.weights.bring", 1_000_000_000);
        p.run("dio missione Zeus", "Bruno /dcr", "dio missione Zeus chiudi");
        String bruno = p.detto("Bruno", "dio missione Zeus");
        assertTrue(bruno.contains("Zeus gives you a mission: bring 1 bone to the altar."));
        assertTrue(bruno.contains("This mission is mandatory: you cannot refuse it and you must not leave."));
        assertTrue(p.detto("Bruno", "Bruno /dcr").contains("This mission is mandatory: you cannot refuse it."));
        p.run("Bruno give DIAMOND 3", "quit Bruno");
        assertTrue(p.sentito("Anna").contains("Bruno fled from a mandatory mission of Zeus!"));
        p.run("join Bruno", "wait 4");
        assertTrue(p.sentito("Bruno").contains("Your belongings are in the god's custody. Pray at the altar of Zeus"));
        assertEquals(0, diamanti(chi("Bruno")));
        p.run("Bruno click 10 65 10");
        assertEquals(3, diamanti(chi("Bruno")));
        p.ferma();
    }

    private static int diamanti(Player p) {
        int n = 0;
        for (ItemStack s : p.getInventory().getContents()) if (s != null && s.getType() == Material.DIAMOND) n += s.getAmount();
        return n;
    }

    /** I10: obstacle mobs come at a participant out of the sacred land, missions.obstacle-wave at a time; no drops. */
    @Test
    void ondateDiOstacoli() {
        Prova p = culto("reach", "missions.gather-seconds", 0, "missions.obstacle-chance", 100,
            "missions.obstacle-first-seconds", 0, "missions.obstacle-mobs", List.of("HUSK"),
            "commandments.hostile-mobs", List.of("SPIDER", "WITCH"));
        p.run("Bruno tp 300 64 300", "wait 8");
        assertTrue(p.sentito("Bruno").contains("ZEUS TESTS YOU | Enemies block your way"));
        assertFalse(p.sentito("Anna").contains("ZEUS TESTS YOU"));
        List<Entity> ondata = attorno(chi("Bruno"), EntityType.HUSK);
        assertEquals(2, ondata.size());
        assertTrue(morte(ondata.get(0), chi("Bruno"), Material.ROTTEN_FLESH).getDrops().isEmpty());
        p.ferma();
    }

    /** I11: the god's chest of a mission cannot be broken, doubled, pushed or blown up. */
    @Test
    void cassaDelDioProtetta() {
        Prova p = culto("pilgrimage", "missions.pilgrimage-min", 50, "missions.pilgrimage-max", 60);
        p.run("wait 2");
        Block cassa = cassaDelDio();
        assertEquals("[Faith] This mission chest cannot be broken.", p.detto("Bruno", "Bruno break " + xyz(cassa)));
        Block accanto = cassa.getRelative(BlockFace.EAST);
        assertEquals("[Faith] You can't place a chest next to a mission chest.",
            p.detto("Bruno", "Bruno place CHEST " + xyz(accanto)));
        assertEquals(Material.AIR, accanto.getType());
        Block pistone = cassa.getRelative(BlockFace.WEST);
        assertTrue(evento(new BlockPistonExtendEvent(pistone, List.of(cassa), BlockFace.EAST)).isCancelled());
        List<Block> saltano = new ArrayList<>(List.of(cassa, accanto));
        Entity creeper = cassa.getWorld().spawnEntity(accanto.getLocation(), EntityType.CREEPER);
        evento(new EntityExplodeEvent(creeper, accanto.getLocation(), saltano, 1, ExplosionResult.DESTROY));
        assertEquals(1, saltano.size());
        assertEquals(accanto.getX(), saltano.get(0).getX());
        assertEquals(Material.CHEST, cassa.getType());
        p.ferma();
    }

    /**
     * A8 (and I1 with the timer off): an op starts a cult mission of a type, closes it without punishment,
     * and gives one member a mission alone; wrong god, busy cult or type get the code's answers.
     */
    @Test
    void lOpAvviaEChiude() {
        Prova p = culto("bring", "missions.interval-minutes", 0);
        p.run("wait 2", "Bruno /dcm");
        assertEquals("[Faith] You have no mission right now. The next one is coming soon.", p.sentito("Bruno"));
        p.run("dio missione Zeus kill");
        assertEquals("[Faith] A new mission for Zeus has started.", p.sentito("CONSOLE"));
        assertTrue(p.sentito("Bruno").contains("Zeus gives you a mission: kill "));
        p.run("dio missione Zeus bring");
        assertTrue(p.sentito("CONSOLE").startsWith("[Faith] Zeus already has a kill mission ("));
        assertTrue(p.detto("Anna", "Anna /dio missione Zeus chiudi").startsWith("[Faith] Mission of Zeus: kill "));
        p.run("dio missione Zeus chiudi");
        assertEquals("[Faith] The mission of Zeus has been closed.", p.sentito("CONSOLE"));
        assertFalse(p.sentito("Bruno").contains("PUNISHES"));
        p.run("dio missione Zeus Bruno cook");
        assertEquals("[Faith] Mission started for Bruno in Zeus.", p.sentito("CONSOLE"));
        assertTrue(p.sentito("Bruno").contains("Zeus gives this mission to you alone."));
        assertTrue(p.detto("Anna", "Anna /dcm").startsWith("[Faith] You have no mission right now."));
        p.run("dio missione Zeus Anna hunt");
        assertTrue(p.sentito("CONSOLE").startsWith("[Faith] That mission can't be given to one player. Types: bring, cook, kill, reach,"));
        p.run("dio missione Nessuno");
        assertEquals("[Faith] There is no god named Nessuno.", p.sentito("CONSOLE"));
        p.ferma();
    }

    /** A9: an op calls a challenge; for others /dio sfida is unknown. */
    @Test
    void sfida() {
        Prova p = culto(null, "missions.interval-minutes", 0, "missions.gather-seconds", 0);
        p.run("dio sfida Zeus race");
        assertEquals("[Faith] A new mission for Zeus has started.", p.sentito("CONSOLE"));
        assertTrue(p.sentito("Bruno").contains("Zeus calls a challenge: be the first to reach "));
        assertEquals("[Faith] Unknown command. Type /dio help.", p.detto("Anna", "Anna /dio sfida Zeus"));
        p.ferma();
    }

    /**
     * A11: staff duty closes a member's mission without penalty and keeps the next ones away; again ends it;
     * with everyone on duty there is nobody to call (A8).
     */
    @Test
    void staffDiTurno() {
        Prova p = culto("bring", "missions.interval-minutes", 0);
        p.run("dio missione Zeus", "dio missione Zeus notimerstaff Bruno");
        assertTrue(p.sentito("CONSOLE").endsWith("[Faith] Bruno is on staff duty in Zeus."));
        assertTrue(p.sentito("Bruno").contains("You are on staff duty in Zeus: your activities closed without penalty."));
        p.run("dio missione Zeus chiudi", "dio missione Zeus", "Bruno /dcm");
        assertTrue(p.sentito("Bruno").contains(" - you were not called - "));
        assertEquals("[Faith] Bruno is off staff duty in Zeus.", p.detto("CONSOLE", "dio missione Zeus notimerstaff Bruno"));
        p.run("join Carlo");
        assertEquals("[Faith] Carlo is not a member of Zeus.", p.detto("CONSOLE", "dio missione Zeus notimerstaff Carlo"));
        assertEquals("[Faith] Nessuno is not online.", p.detto("CONSOLE", "dio missione Zeus notimerstaff Nessuno"));
        p.run("dio missione Zeus chiudi", "dio missione Zeus notimerstaff Anna", "dio missione Zeus notimerstaff Bruno");
        assertEquals("[Faith] No member of Zeus can take a mission now.", p.detto("CONSOLE", "dio missione Zeus"));
        p.ferma();
    }

    /** A12: an op excuses a member from the mission; nothing to excuse or no cult get the code's answers. */
    @Test
    void lOpScusa() {
        Prova p = culto("bring");
        p.run("wait 2", "dio rinuncia Bruno");
        assertEquals("[Faith] Bruno is excused from the mission of Zeus.", p.sentito("CONSOLE"));
        assertTrue(p.sentito("Bruno").contains("Excused | Zeus excuses you from this mission"));
        p.run("dio rinuncia Bruno");
        assertEquals("[Faith] Bruno has nothing to excuse.", p.sentito("CONSOLE"));
        p.run("join Carlo");
        assertEquals("[Faith] Carlo is not in any cult.", p.detto("CONSOLE", "dio rinuncia Carlo"));
        p.ferma();
    }

    /** T1: the asked items closed in the altar chest advance the mission; other items do not. */
    @Test
    void portaAllAltare() {
        Prova p = culto("bring");
        p.run("wait 2", "Anna click 10 64 10", "Anna put COAL 1", "Anna put BONE 1", "Anna close");
        assertTrue(p.sentito("Anna").contains("Progress: 1/2 bone"));
        p.run("Anna click 10 64 10", "Anna put BONE 2", "Anna close");
        assertTrue(p.sentito("Anna").contains("Mission accomplished | Zeus rewards you: +5 faith"));
        p.run("Anna /dcm", "Bruno /dcm");
        assertTrue(p.sentito("Anna").contains(" - done - "));
        assertTrue(p.sentito("Bruno").contains(" - 0/2 - "));
        p.ferma();
    }

    /** T2: only what a furnace smelted during the mission counts when taken out of it. */
    @Test
    void cuocereNelForno() {
        Prova p = culto("cook");
        p.run("wait 2", "Bruno place FURNACE 60 64 60", "Bruno place FURNACE 62 64 60");
        Matcher m = trova("cook (\\d+) ([a-z ]+) in a furnace and take them out", p.sentito("Bruno"));
        int quanti = Integer.parseInt(m.group(1));
        Material cibo = Material.valueOf(m.group(2).toUpperCase(Locale.ROOT).replace(' ', '_'));
        Player b = chi("Bruno");
        Block forno = b.getWorld().getBlockAt(60, 64, 60);
        evento(new FurnaceExtractEvent(b, b.getWorld().getBlockAt(62, 64, 60), cibo, 5, 0));
        assertEquals("", p.sentito("Bruno"));
        for (int i = 0; i < quanti; i++) evento(new FurnaceSmeltEvent(forno, new ItemStack(Material.BEEF), new ItemStack(cibo)));
        evento(new FurnaceExtractEvent(b, forno, cibo, quanti + 3, 0));
        assertTrue(p.sentito("Bruno").contains("Mission accomplished"));
        p.ferma();
    }

    /** T3: killing the asked mob counts, so does a creeper blowing up at you; other mobs do not. */
    @Test
    void uccidere() {
        Prova p = culto("kill", "missions.mob", List.of("CREEPER"), "missions.animals", List.of("CREEPER"),
            "commandments.hostile-mobs", List.of("SPIDER", "WITCH"));
        p.run("wait 2", "Bruno kill SKELETON", "Bruno kill CREEPER");
        assertTrue(p.sentito("Bruno").endsWith("[Faith] Progress: 1/2"));
        Creeper creeper = (Creeper) chi("Bruno").getWorld().spawnEntity(chi("Bruno").getLocation(), EntityType.CREEPER);
        creeper.setTarget(chi("Bruno"));
        evento(new ExplosionPrimeEvent(creeper, 3, false));
        assertTrue(p.sentito("Bruno").contains("Mission accomplished"));
        p.ferma();
    }

    /** T4: being within 3 blocks of the point counts; 6 blocks away does not. */
    @Test
    void raggiungereIlPunto() {
        Prova p = culto("reach", "missions.gather-seconds", 0, "missions.reach-distance", 30);
        p.run("wait 2");
        Matcher m = trova("reach (-?\\d+) (-?\\d+) (-?\\d+)\\.", p.sentito("Bruno"));
        int x = Integer.parseInt(m.group(1));
        p.run("Bruno tp " + (x + 6) + " " + m.group(2) + " " + m.group(3), "wait 2");
        assertFalse(p.sentito("Bruno").contains("Mission accomplished"));
        p.run("Bruno tp " + (x + 2) + " " + m.group(2) + " " + m.group(3), "wait 2");
        assertTrue(p.sentito("Bruno").contains("Mission accomplished"));
        p.ferma();
    }

    /** T5: /dio cerca tells how far the god's chest is; a pilgrim's click opens it for all, others are refused. */
    @Test
    void pellegrinaggio() {
        Prova p = culto("pilgrimage", "missions.pilgrimage-min", 50, "missions.pilgrimage-max", 60);
        p.run("wait 2");
        Block cassa = cassaDelDio();
        p.run("Bruno tp " + cassa.getX() + " " + (cassa.getY() + 1) + " " + (cassa.getZ() + 2));
        assertTrue(Integer.parseInt(trova("(\\d+) blocks (away|to go)", p.detto("Bruno", "Bruno /dio cerca")).group(1)) <= 3);
        p.run("join Carlo", "Carlo click " + xyz(cassa));
        assertTrue(p.sentito("Carlo").endsWith("[Faith] Only the pilgrims of Zeus can open this coffer."));
        p.run("Bruno click " + xyz(cassa), "wait 1");
        String anna = p.sentito("Anna");
        assertTrue(anna.contains("Bruno has found the coffer of Zeus!") && anna.contains("Mission accomplished"));
        assertTrue(p.sentito("Bruno").contains("Mission accomplished"));
        assertEquals(Material.AIR, cassa.getType());
        p.run("Bruno /dio cerca");
        assertEquals("[Faith] You have no pilgrimage to seek.", p.sentito("Bruno"));
        p.ferma();
    }
}
