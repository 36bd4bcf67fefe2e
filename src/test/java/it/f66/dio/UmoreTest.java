/*
 * Tests how a god's mood and commandments react to what members do. Kept rules raise mood and
 * faith, and broken ones lower mood once the first fault has been forgiven. Repeated offences lead
 * to disgrace and excommunication, and days of neglect and fury end in abandonment. Reminders,
 * pledges, no-altar penalties and the spawn refuge follow mood and settings. The zeus helper
 * builds a Prova with Zeus claimed by Anna, applies the given settings and clears the chat. Tests
 * then drive it with command strings and read the god's fields directly, such as umore, fede,
 * stato, pegni and banditi.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.destroystokyo.paper.event.entity.PreCreatureSpawnEvent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Mood and commandments (E1-E6): kept and broken rules, sabotage, decay and fury, reminders, no altar, refuge. */
class UmoreTest {
    @TempDir File cartella;

    /** Zeus claimed by Anna at 0 64 0, missions off so that no mission talks in between, and the settings given. */
    private static Prova zeus(File cartella, Object... impostazioni) {
        // Interval 0 keeps timed missions off, and the caller's key/value pairs are appended after
        // it.
        List<Object> c = new ArrayList<>(List.of("missions.interval-minutes", 0));
        c.addAll(List.of(impostazioni));
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0).imposta(c.toArray());
        // Draining Anna and the console discards the claim messages, so each test starts from an
        // empty chat.
        p.sentito("Anna");
        p.sentito("CONSOLE");
        return p;
    }

    private static Modello.Divinita dio(Prova p, String nome) {
        // The dei map is keyed by lower-case name, and Locale.ROOT keeps the lowering the same
        // whatever the machine's locale.
        return p.dio().dei.get(nome.toLowerCase(java.util.Locale.ROOT));
    }

    private static Player pl(String nome) {
        return Bukkit.getPlayerExact(nome);
    }

    @Test
    void e1MangiareEUccidereTengonoORompono() {
        Prova p = zeus(cartella);
        Modello.Divinita d = dio(p, "Zeus");
        Map<String, String> c = d.comandamenti;
        // Members are keyed by the id that Host.id gives for a player name.
        Modello.Membro anna = d.membro(Host.id("Anna"));

        p.run("Anna eat " + c.get("cibo-sacro"));
        String s = p.sentito("Anna");
        assertTrue(s.contains("ZEUS blesses you") && s.contains("Zeus: +4 mood (commandment kept)")
                && s.contains("You kept a commandment: Zeus wants you to eat "), s);
        p.run("Anna kill " + c.get("mob-odiato"));
        assertTrue(p.sentito("Anna").contains("You kept a commandment: Zeus hates "));
        // Starting from 0, +4 for the sacred food and +4 for the hated mob give 8, and each kept
        // rule adds 1 faith, so fede is 2.
        assertEquals(8, d.umore);
        assertEquals(2, anna.fede);

        // the first fault of each rule is forgiven, the next one costs mood
        p.run("Anna eat " + c.get("cibo-proibito"));
        s = p.sentito("Anna");
        assertTrue(s.contains("You broke a commandment: Zeus forbids eating ") && s.contains("Zeus forgives you this once"), s);
        // The first forbidden meal is forgiven, so mood stays at 8; the second one costs 3,
        // leaving 5.
        assertEquals(8, d.umore);
        p.run("Anna eat " + c.get("cibo-proibito"));
        assertTrue(p.sentito("Anna").contains("Zeus: -3 mood (commandment broken)"));
        assertEquals(5, d.umore);
        assertTrue(pl("Anna").hasPotionEffect(PotionEffectType.NAUSEA));
        // both sacred mobs share one forgiveness
        p.run("Anna kill " + c.get("mob-sacro-pacifico"));
        assertTrue(p.sentito("Anna").contains("is sacred to Zeus: do not harm it"));
        assertEquals(5, d.umore);
        p.run("Anna kill " + c.get("mob-sacro-ostile"));
        // The peaceful sacred mob used up the shared forgiveness at 5, so the hostile one costs 3,
        // and 5 - 3 = 2.
        assertEquals(2, d.umore);

        // kept rules count at most commandments.max-per-day (3) times a day
        p.run("Anna eat " + c.get("cibo-sacro"));
        assertEquals(6, d.umore);
        p.sentito("Anna");
        p.run("Anna eat " + c.get("cibo-sacro"));
        // The third kept rule of the day (2 + 4 = 6) is the last that counts. The fourth brings no
        // message, no mood and no faith, so fede stays at 3.
        assertEquals("", p.sentito("Anna"));
        assertEquals(6, d.umore);
        assertEquals(3, anna.fede);

        // with the sacred hostile mob switched off, killing it touches no rule
        p.run("dio ostile off");
        assertTrue(p.sentito("Anna").contains("is no longer sacred to Zeus: you may kill it again."));
        p.run("Anna kill " + c.get("mob-sacro-ostile"));
        assertEquals("", p.sentito("Anna"));
        assertEquals(6, d.umore);

        // someone outside the cult eats and kills freely
        p.run("join Carla", "Carla eat " + c.get("cibo-proibito"), "Carla kill " + c.get("mob-sacro-pacifico"));
        assertFalse(p.sentito("Carla").contains("commandment"));
        assertEquals(6, d.umore);
        p.ferma();
    }

    @Test
    void e2SabotaggioDisgraziaEScomunica() {
        // With forgiveness-minutes at 0 no fault is forgiven, and each fault costs the 5 set by
        // commandment-broken.
        Prova p = zeus(cartella, "commandments.max-per-day", 20, "commandments.forgiveness-minutes", 0,
                "mood.commandment-broken", 5, "mood.sabotage.disgrace-threshold", 15,
                "mood.sabotage.excommunicate-after", 2, "mood.sabotage.disgrace-minutes", 1);
        Modello.Divinita d = dio(p, "Zeus");
        String sacro = "Bruno kill " + d.comandamenti.get("mob-sacro-pacifico");
        p.run("join Bruno", "Bruno click 0 65 0");
        assertTrue(d.membri.containsKey(Host.id("Bruno")));
        p.sentito("Bruno");

        p.run(sacro);
        assertEquals(-5, d.umore);
        p.run(sacro);
        // Two faults at 5 each take mood from 0 to -10, and the second one also brings the
        // warning.
        assertEquals(-10, d.umore);
        assertTrue(p.sentito("Bruno").contains("Zeus is watching you. Keep offending and you will fall into disgrace."));
        // past member-patience nothing more comes off the mood; past the threshold, disgrace
        p.run(sacro);
        // The third fault takes nothing more off -10. Three faults at 5 each reach the disgrace
        // threshold of 15.
        assertEquals(-10, d.umore);
        String s = p.sentito("Bruno");
        assertTrue(s.contains("Zeus has had enough of you") && s.contains("You are in disgrace for 1 minute"), s);
        assertTrue(p.sentito("Anna").contains("Bruno has fallen into disgrace with Zeus. (disgrace 1 of 2 before excommunication)"));
        assertTrue(pl("Bruno").hasPotionEffect(PotionEffectType.GLOWING));
        // while in disgrace the faults are only counted
        p.run(sacro);
        assertEquals(-10, d.umore);
        assertFalse(p.sentito("Anna").contains("disgrace"));

        // 61 seconds outlast the 1-minute disgrace.
        p.run("wait 61");
        assertTrue(p.sentito("Bruno").contains("ZEUS takes you back | Your disgrace is over."));
        // a second disgrace inside excommunicate-hours is a divine excommunication
        p.run(sacro);
        // With excommunicate-after at 2, this second disgrace removes Bruno: he is no longer a
        // member and is listed in banditi.
        assertTrue(p.sentito("Anna").contains("Zeus has cast Bruno out of the cult!"));
        assertNull(d.membro(Host.id("Bruno")));
        assertTrue(d.banditi.containsKey(Host.id("Bruno")));
        assertEquals(-10, d.umore);
        p.ferma();
    }

    @Test
    void e3IlGiornoDiCaloLaFuriaEAbbandono() {
        Prova p = zeus(cartella, "sacrifice.furious-days-abandon", 1);
        Modello.Divinita d = dio(p, "Zeus");
        // 1205 seconds pass the 1200-second length of a game day, so one day of neglect is
        // counted.
        p.run("wait 1205");
        assertTrue(p.sentito("Anna").contains("Zeus feels neglected: -"));
        int umore = d.umore;
        assertTrue(umore < 0);

        // with nobody online the days stand still
        p.run("quit Anna", "wait 1300", "join Anna");
        // Anna was the only player online, so the 1300 seconds spent with her offline do not
        // advance the days and mood is unchanged.
        assertEquals(umore, d.umore);

        // At -90 Zeus turns furious. With furious-days-abandon at 1, the next day both shrinks the
        // land and abandons the cult.
        p.run("dio umore Zeus -90");
        assertTrue(p.sentito("Anna").contains("ZEUS IS FURIOUS | Beware of the wrath of your god."));
        p.run("wait 1205");
        String s = p.sentito("Anna");
        assertTrue(s.contains("In its fury, Zeus shrinks its sacred land to a radius of 15."), s);
        assertTrue(s.contains("Zeus has abandoned its cult! The altar is lost, and every member owes a pledge."), s);
        assertSame(Modello.Stato.SENZA_ALTARE, d.stato);
        assertTrue(d.abbandonato);
        assertTrue(d.pegni.containsKey(Host.id("Anna")));
        p.ferma();
    }

    /**
     * Threats and fury punishments (E3), prayer reminders (E4) and pledge deadlines (G3) run on the
     * real clock, one minute at the least: one wait of a real minute serves all three.
     */
    @Test
    void e3e4g3MinacceCastighiSollecitiEPegniScaduti() throws InterruptedException {
        // Each real-clock timer is set to 1 minute, so that a single real wait fires them all.
        Prova p = zeus(cartella, "mood.warning-minutes", 1, "mood.fury-minutes", 1, "reminders.minutes", 1,
                "reminders.reminder-days", 1, "reminders.pray-days", 2, "sacrifice.minutes", 1,
                "wishes.fallback", java.util.List.of("IRON_INGOT", "GOLD_INGOT"));
        // Hera has members but no altar; Anna stands on solid ground, not in danger
        p.culto("Hera", "Bruno", 200, 0).run("join Dora", "Dora click 200 65 0", "Bruno tp 210 64 0", "Bruno break 200 65 0");
        // Anna stands on placed stone so she is not in danger. Carla joins a game day after Anna,
        // so the two reach different reminders: Anna the prayer call at pray-days 2, Carla the
        // reminder at reminder-days 1.
        p.run("Anna place STONE 10 63 10", "Anna tp 10.5 64 10.5", "wait 1205", "join Carla", "Carla click 0 65 0", "wait 1205");
        // Zeus at -50 is displeased and Hera at -90 is furious. Dora asks to leave Hera and puts a
        // single iron ingot into the pledge, which is not enough to settle it.
        p.run("dio umore Zeus -50", "dio umore Hera -90", "Dora /dio esci", "Dora /dio sacrificio", "Dora put IRON_INGOT 1", "Dora close");
        assertTrue(p.sentito("Dora").contains("Still missing: "));
        for (String n : new String[] {"Anna", "Bruno", "Carla", "Dora"}) p.sentito(n);

        // These timers run on the real clock, so the test sleeps just over a minute and then runs
        // one tick.
        Thread.sleep(61_000);
        p.run("wait 1");
        String s = p.sentito("Anna");
        assertTrue(s.contains("ZEUS is displeased | Pray and make offerings before it is too late."), s);
        assertTrue(s.contains("PRAY | Zeus wants your prayers. Go to the altar."), s);
        assertTrue(pl("Anna").hasPotionEffect(PotionEffectType.BLINDNESS));
        s = p.sentito("Carla");
        assertTrue(s.contains("ZEUS seeks you | It has been too long since you prayed."), s);
        assertFalse(pl("Carla").hasPotionEffect(PotionEffectType.BLINDNESS));
        assertTrue(p.sentito("Bruno").contains("HERA IS FURIOUS | Punishment: "));
        // the pledge ran out: refused, the deposit comes back, the debt grows and Dora stays
        s = p.sentito("Dora");
        assertTrue(s.contains("Pledge refused | Hera did not get what it asked for. Your debt grows."), s);
        // The ingot deposited in the refused pledge is back in Dora's inventory.
        assertTrue(java.util.Arrays.stream(pl("Dora").getInventory().getStorageContents())
                .anyMatch(i -> i != null && i.getType() == org.bukkit.Material.IRON_INGOT));
        // The refused pledge leaves a debt of 1, and Dora stays a member of Hera.
        assertEquals(1, dio(p, "Hera").pegni.get(Host.id("Dora")));
        assertTrue(dio(p, "Hera").membri.containsKey(Host.id("Dora")));
        p.ferma();
    }

    @Test
    void e5SenzaAltareFameLentezzaEMostri() throws InterruptedException {
        // a reminder every no-altar-reminder-minutes (1) divided by the talkativeness
        Prova p = zeus(cartella, "no-altar.malus-minutes", 1, "no-altar-reminder-minutes", 1, "talkativeness", 60000);
        Modello.Divinita d = dio(p, "Zeus");
        // Breaking the altar block at 0 65 0 leaves Zeus without an altar.
        p.run("Anna tp 10 64 10", "Anna break 0 65 0");
        assertSame(Modello.Stato.SENZA_ALTARE, d.stato);
        p.sentito("Anna");
        // the interval is 1 real millisecond, strictly exceeded: a warm run can do wait 5 within it
        Thread.sleep(5);
        p.run("wait 5");
        String s = p.sentito("Anna");
        assertTrue(s.contains("[Zeus] I have no altar. Build me one.") || s.contains("[Zeus] Where is my altar? Build it, faithful."), s);

        // Each 60-second wait runs one malus step, in this order: hunger first, then slowness,
        // then nearby mobs turning on Anna.
        p.run("wait 60");
        assertTrue(p.sentito("Anna").contains("ZEUS has no altar | Build your god a new altar."));
        assertTrue(pl("Anna").hasPotionEffect(PotionEffectType.HUNGER));
        assertFalse(pl("Anna").hasPotionEffect(PotionEffectType.SLOWNESS));
        p.run("wait 60");
        assertTrue(pl("Anna").hasPotionEffect(PotionEffectType.SLOWNESS));
        Mob zombie = (Mob) pl("Anna").getWorld().spawnEntity(new Location(pl("Anna").getWorld(), 15, 64, 10), EntityType.ZOMBIE);
        // The zombie starts with no target, and only the third malus step makes Anna its target.
        assertNull(zombie.getTarget());
        p.run("wait 60");
        assertSame(pl("Anna"), zombie.getTarget());
        p.ferma();
    }

    @Test
    void e6NessunNemicoNasceNellAreaDiUnDioSereno() {
        Prova p = zeus(cartella);
        var mondo = pl("Anna").getWorld();
        Location dentro = new Location(mondo, 5, 64, 5), fuori = new Location(mondo, 200, 64, 200);
        // Only a natural spawn of a hostile mob inside the sacred land of a god in good mood is
        // cancelled. Outside the land, from a spawner, or for a cow, the spawn goes through.
        assertTrue(nasce(dentro, EntityType.ZOMBIE, SpawnReason.NATURAL).isCancelled());
        assertFalse(nasce(fuori, EntityType.ZOMBIE, SpawnReason.NATURAL).isCancelled());
        assertFalse(nasce(dentro, EntityType.ZOMBIE, SpawnReason.SPAWNER).isCancelled());
        assertFalse(nasce(dentro, EntityType.COW, SpawnReason.NATURAL).isCancelled());
        // PreCreatureSpawnEvent fires before the mob is created, and it is cancelled too.
        PreCreatureSpawnEvent prima = new PreCreatureSpawnEvent(dentro, EntityType.SKELETON, SpawnReason.NATURAL);
        Bukkit.getPluginManager().callEvent(prima);
        assertTrue(prima.isCancelled());

        // a displeased god shelters nobody, nor does anyone with the refuge off
        p.run("dio umore Zeus -40");
        // At -40 the god shelters nobody, and back at 0 the refuge returns.
        assertFalse(nasce(dentro, EntityType.ZOMBIE, SpawnReason.NATURAL).isCancelled());
        p.run("dio umore Zeus 0");
        assertTrue(nasce(dentro, EntityType.ZOMBIE, SpawnReason.NATURAL).isCancelled());
        // With refuge set to false the spawn goes through even when the god is serene.
        p.imposta("refuge", false);
        assertFalse(nasce(dentro, EntityType.ZOMBIE, SpawnReason.NATURAL).isCancelled());
        p.ferma();
    }

    /** The spawn event the server fires for a mob it is about to add. */
    private static CreatureSpawnEvent nasce(Location dove, EntityType tipo, SpawnReason perche) {
        // The mob is spawned before the event is fired, so a cancel shows only in the event's
        // flag.
        CreatureSpawnEvent e = new CreatureSpawnEvent((LivingEntity) dove.getWorld().spawnEntity(dove, tipo), perche);
        Bukkit.getPluginManager().callEvent(e);
        return e;
    }
}
