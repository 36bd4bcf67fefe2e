/*
 * Exercises the favours a god grants its faithful: paid graces, imploring from another plug-in's
 * limbo, blessing and cursing, relics and protection after a mission, provided tools, shields and
 * rescue, and being raised after a fall. zeus builds a cult with missions off plus any extra
 * settings, and membro reads a member's faith and grace count from the running plug-in. mob and
 * usa raise the world events that trigger favours. Assedio is registered as a second plug-in; its
 * damage listener turns a lethal hit into a fall marked with A_TERRA, which rialza clears. Waits
 * are checked with p.attesa against a time taken just before the action.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.Plugins;

/** Favours and graces (F1-F9): graces, limbo, intercession, relics, tools, shields, rescue, raising, protection. */
class FavoriTest {
    @TempDir File cartella;

    /**
     * f8 sets and removes this mark by hand and reads the fall through Favori.aTerra.
     */
    private static final NamespacedKey A_TERRA = NamespacedKey.fromString("assedio:a-terra");

    /**
     * The siege plug-in Dio talks to by name: who is in its limbo, who has implored, the penances it
     * takes, and the players it fells (a lethal hit is cancelled and leaves them down) and raises.
     */
    public static final class Assedio extends JavaPlugin implements Listener {
        /**
         * Filled by the tests themselves to decide who is in limbo and who has implored.
         */
        final Set<UUID> limbo = new HashSet<>(), implorati = new HashSet<>();
        final List<String> penitenze = new ArrayList<>();

        public boolean inLimbo(UUID id) { return limbo.contains(id); }

        public boolean implorato(UUID id) { return implorati.contains(id); }

        public boolean penitenza(Player p, String giudice, int voti) {
            // Stores the string and number passed in as one entry such as "walk 200", and marks
            // the player implored so a second /dcl is refused.
            implorati.add(p.getUniqueId());
            return penitenze.add(giudice + " " + voti);
        }

        public boolean rialza(Player p) {
            // Clearing the mark is what ends a fall; the call always reports success.
            p.getPersistentDataContainer().remove(A_TERRA);
            return true;
        }
    }

    private static Assedio assedio(Prova p) {
        Assedio a = new Assedio();
        a.init(p.console.host(), "Assedio", "1.0", new File(p.cartella, "plugins/Assedio"));
        ((Plugins) p.console.host().getPluginManager()).add(a);
        a.setEnabled(true);
        Bukkit.getPluginManager().registerEvent(EntityDamageEvent.class, a, EventPriority.LOWEST, (l, e) -> {
            EntityDamageEvent colpo = (EntityDamageEvent) e;
            // Only a hit that would take health to 0 or below is cancelled, e.g. 20 health and 30
            // damage, and the player is marked down with byte 1.
            if (colpo.getEntity() instanceof Player v && v.getHealth() - colpo.getFinalDamage() <= 0) {
                colpo.setCancelled(true);
                v.getPersistentDataContainer().set(A_TERRA, PersistentDataType.BYTE, (byte) 1);
            }
        }, a, false);
        return a;
    }

    /** Zeus claimed by Anna at 0 64 0, missions off so that no mission talks in between, and the settings given. */
    private static Prova zeus(File cartella, Object... impostazioni) {
        // The mission interval goes first and the caller's key/value pairs after it, so a caller
        // could override it.
        List<Object> c = new ArrayList<>(List.of("missions.interval-minutes", 0));
        c.addAll(List.of(impostazioni));
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0).imposta(c.toArray());
        p.sentito("Anna");
        p.sentito("CONSOLE");
        return p;
    }

    private static Modello.Membro membro(Prova p, String nome) {
        // Gods are keyed by lower-case name.
        return p.dio().dei.get("zeus").membro(Host.id(nome));
    }

    private static Player pl(String nome) {
        return Bukkit.getPlayerExact(nome);
    }

    private static LivingEntity mob(Player vicino, EntityType tipo) {
        // Spawns two blocks along x so the mob stands next to the player.
        return (LivingEntity) vicino.getWorld().spawnEntity(vicino.getLocation().add(2, 0, 0), tipo);
    }

    /** Right-click in the air with what is in the main hand. */
    private static void usa(Player p) {
        Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR,
                p.getInventory().getItemInMainHand(), null, BlockFace.SELF, EquipmentSlot.HAND));
    }

    @Test
    void f1GrazieAPagamento() {
        Prova p = zeus(cartella);
        // Carla is in no cult, so graces are refused.
        p.run("join Carla", "Carla /dcg cura");
        assertTrue(p.sentito("Carla").contains("You are not in a cult."));
        p.run("Anna /dio grazia");
        assertTrue(p.sentito("Anna").contains("Graces (cost in faith): heal 5, food 5, blessing 10, mission 25. Your faith: 0."));
        p.run("Anna /dcg cura");
        assertTrue(p.sentito("Anna").contains("You need 5 faith, you have 0."));

        p.run("dio fedeop Anna 100", "Anna /dcg cura");
        // At full health healing is refused and costs nothing.
        assertTrue(p.sentito("Anna").contains("You are not hurt enough to ask for healing."));
        assertEquals(100, membro(p, "Anna").fede);
        // From 5 health, healing gives 10 to reach 15 and costs 5 faith, 100 to 95.
        pl("Anna").setHealth(5);
        long cura = System.currentTimeMillis();
        p.run("Anna /dio grace heal");
        assertTrue(p.sentito("Anna").contains("ZEUS grants your prayer | Your wounds are healed."));
        assertEquals(15, pl("Anna").getHealth());
        assertEquals(95, membro(p, "Anna").fede);
        // Graces wait 20 minutes by default, shown as 19 minutes and some seconds from the time of
        // the heal.
        p.attesa("Anna", () -> p.run("Anna /dio grazia cibo"),
            "You must wait 19 minutes and %s seconds before asking for another grace.", cura);

        // With no wait and 3 graces a day, heal, blessing and mission fill the day.
        p.imposta("favors.graces-wait-minutes", 0).imposta("favors.graces-per-day", 3);
        // An unknown grace only lists the valid ones and does not count.
        p.run("Anna /dio grazia volo");
        assertTrue(p.sentito("Anna").contains("Graces: heal, food, blessing, mission."));
        p.run("Anna /dio grazia benedizione");
        assertTrue(pl("Anna").hasPotionEffect(PotionEffectType.STRENGTH) && pl("Anna").hasPotionEffect(PotionEffectType.SPEED));
        p.run("Anna /dio grazia missione");
        assertTrue(p.sentito("Anna").contains("ZEUS grants your prayer | A mission is on its way."));
        assertNotNull(p.dio().missioni.mia(Host.id("Anna")));
        // 95 - 10 for the blessing - 25 for the mission leaves 60.
        assertEquals(60, membro(p, "Anna").fede);
        pl("Anna").setFoodLevel(2);
        p.run("Anna /dio grazia cibo");
        assertTrue(p.sentito("Anna").contains("You have already received 3 graces today. Come back tomorrow."));
        // The refused fourth grace leaves food at 2.
        assertEquals(2, pl("Anna").getFoodLevel());

        // a displeased god grants nothing
        p.run("dio umore Zeus -40", "Anna /dio grazia cibo");
        String s = p.sentito("Anna");
        assertTrue(s.contains("[Zeus] No, Anna. Not now.") || s.contains("[Zeus] I am in no mood for graces, Anna."), s);
        assertEquals(60, membro(p, "Anna").fede);
        p.ferma();
    }

    @Test
    void f2ImploraDalLimbo() {
        Prova p = zeus(cartella);
        p.run("Anna /dio implora");
        assertTrue(p.sentito("Anna").contains("You can only implore your god from the limbo."));
        Assedio a = assedio(p);
        // Anna is put in the siege plug-in's limbo, so imploring becomes possible.
        a.limbo.add(Host.id("Anna"));
        p.run("Anna /dcl");
        String s = p.sentito("Anna");
        assertTrue(s.contains("You need 10 faith to implore me, Anna.") || s.contains("Not enough faith, Anna. I want 10."), s);

        // With 25 faith she pays 10, keeping 15, and gets one of three penances, which counts as a
        // grace for today.
        p.run("dio fedeop Anna 25", "Anna /dcl");
        assertEquals(1, a.penitenze.size());
        String penitenza = a.penitenze.get(0);
        assertTrue(List.of("walk 200", "unharmed 90", "books 2").contains(penitenza), penitenza);
        s = p.sentito("Anna");
        assertTrue(s.contains(penitenza.split(" ")[1]) && s.contains("[Zeus] "), s);
        assertEquals(15, membro(p, "Anna").fede);
        assertEquals(1, membro(p, "Anna").grazieOggi);
        // A second plea is refused and costs nothing.
        p.run("Anna /dcl");
        assertTrue(p.sentito("Anna").contains("You have already implored your god."));
        assertEquals(15, membro(p, "Anna").fede);
        p.ferma();
    }

    @Test
    void f3BenedireUnFratelloMaledireUnEstraneo() {
        Prova p = zeus(cartella);
        p.run("join Bruno", "Bruno click 0 65 0", "join Carla");
        p.run("Anna /dio benedici");
        assertTrue(p.sentito("Anna").contains("/dio bless <player>"));
        p.run("Bruno /dio benedici Anna");
        // Bruno is a plain member, below priest.
        assertTrue(p.sentito("Bruno").contains("Only priests and higher grades can intercede."));
        p.run("Anna /dio benedici Bruno");
        // Interceding costs 40 faith, and then also needs an offering of 32 points.
        assertTrue(p.sentito("Anna").contains("You need 40 faith, you have 0."));
        p.run("dio fedeop Anna 100", "Anna /dio benedici Bruno");
        assertTrue(p.sentito("Anna").contains("First make an offering worth at least 32 points (it counts for ten minutes)."));

        // Three diamonds put in the altar chest are enough; faith is read after it, as offering
        // may change it.
        p.run("Anna click 0 64 0", "Anna put DIAMOND 3", "Anna close");
        int fede = membro(p, "Anna").fede;
        p.run("Anna /dio benedici Nessuno", "Anna /dio benedici Carla", "Anna /dio maledici Bruno");
        String s = p.sentito("Anna");
        assertTrue(s.contains("Nessuno is not online.") && s.contains("Carla is not of your cult")
                && s.contains("You cannot curse a member of your own cult."), s);
        long benedizione = System.currentTimeMillis();
        // Blessing costs exactly 40 faith and gives Bruno strength and resistance.
        p.run("Anna /dio benedici Bruno");
        assertTrue(p.sentito("Bruno").contains("ZEUS blesses you | Your god watches over you for 5 minutes."));
        assertTrue(pl("Bruno").hasPotionEffect(PotionEffectType.STRENGTH) && pl("Bruno").hasPotionEffect(PotionEffectType.RESISTANCE));
        assertEquals(fede - 40, membro(p, "Anna").fede);
        // each intercession takes its own offering, and waits favors.intercession-wait-hours
        p.run("Anna /dio maledici Carla");
        assertTrue(p.sentito("Anna").contains("First make an offering"));
        p.run("Anna click 0 64 0", "Anna put DIAMOND 3", "Anna close");
        p.attesa("Anna", () -> p.run("Anna /dio maledici Carla"),
            "You must wait 359 minutes and %s seconds before interceding again.", benedizione);
        p.imposta("favors.intercession-wait-hours", 0).imposta("favors.intercession-cult-wait-hours", 0);
        p.run("Anna /dio maledici Carla");
        // The curse on an outsider is announced to the cult too.
        assertTrue(p.sentito("Bruno").contains("Anna called the wrath of Zeus upon Carla!"));
        assertTrue(p.sentito("Carla").contains("ZEUS curses you | The curse weighs on you for 5 minutes."));
        assertTrue(pl("Carla").hasPotionEffect(PotionEffectType.WEAKNESS) && pl("Carla").hasPotionEffect(PotionEffectType.UNLUCK));
        p.ferma();
    }

    @Test
    void f4f9ReliquiaEProtezioneDopoLaMissione() {
        // A sure relic worth 1 faith with 2 uses; shields are off so the zombie's hit gives no
        // shield.
        Prova p = zeus(cartella, "favors.relic-chance", 100, "favors.relic-faith", 1, "favors.relic-uses", 2,
                "favors.shield", false);
        Player anna = pl("Anna");
        p.run("dio fedeop Anna 10", "dio missione Zeus uccidi Anna");
        Missioni.Attiva m = p.dio().missioni.mia(anna.getUniqueId());
        // Killing the mission's required number of its creature completes it.
        for (int i = 0; i < m.quanti; i++) p.run("Anna kill " + m.cosa);
        String s = p.sentito("Anna");
        assertTrue(s.contains("Your god protects you for 3 minutes.") && s.contains("Zeus gave a relic to Anna!"), s);

        // a monster that hits the protected player is struck, once every three seconds
        LivingEntity zombie = mob(anna, EntityType.ZOMBIE);
        // The first hit strikes the zombie down to 12; the second within three seconds leaves it
        // there.
        anna.damage(1, zombie);
        assertEquals(12, zombie.getHealth());
        anna.damage(1, zombie);
        assertEquals(12, zombie.getHealth());

        ItemStack reliquia = null;
        for (ItemStack i : anna.getInventory().getStorageContents()) if (i != null && i.getType() == Material.GOLDEN_SWORD) reliquia = i;
        assertNotNull(reliquia);
        // only its god's faithful can use it
        p.run("join Carla");
        // Carla is in no cult and holds a copy of Anna's relic, which gives her nothing.
        pl("Carla").getInventory().setItemInMainHand(reliquia.clone());
        usa(pl("Carla"));
        assertTrue(p.sentito("Carla").contains("This relic belongs to Zeus, not to your god."));
        assertFalse(pl("Carla").hasPotionEffect(PotionEffectType.STRENGTH));

        anna.getInventory().setItemInMainHand(reliquia);
        // Two uses: the first leaves 1, the second empties the hand.
        usa(anna);
        assertTrue(p.sentito("Anna").contains("The relic answers. Uses left: 1."));
        assertTrue(anna.hasPotionEffect(PotionEffectType.STRENGTH) && anna.hasPotionEffect(PotionEffectType.RESISTANCE));
        usa(anna);
        assertTrue(p.sentito("Anna").contains("The relic is used up and crumbles."));
        assertTrue(anna.getInventory().getItemInMainHand().getType().isAir());
        p.ferma();
    }

    @Test
    void f5IlDioProvvedeAChiPrega() {
        Prova p = zeus(cartella);
        // After 61 waits Anna has a pickaxe in the first hotbar slot.
        p.run("join Bruno", "Bruno click 0 65 0", "Anna click 0 65 0", "wait 61");
        assertTrue(p.sentito("Anna").contains("ZEUS provides | You receive: "));
        assertTrue(pl("Anna").getInventory().getItem(0).getType().name().endsWith("_PICKAXE"));
        // who has not prayed gets nothing, nor does anyone again within favors.provide-hours
        assertFalse(p.sentito("Bruno").contains("provides"));
        // 60 more waits bring nothing and slot 1 stays empty.
        p.run("wait 60");
        assertFalse(p.sentito("Anna").contains("provides"));
        assertTrue(pl("Anna").getInventory().getItem(1) == null);
        p.ferma();
    }

    @Test
    void f6f7ScudoESoccorso() {
        Prova p = zeus(cartella);
        Player anna = pl("Anna");
        // A cow standing by or hitting her brings no shield; a zombie's hit does.
        mob(anna, EntityType.COW);
        anna.damage(1, mob(anna, EntityType.COW));
        assertTrue(anna.getInventory().getItemInOffHand().getType().isAir());
        anna.damage(1, mob(anna, EntityType.ZOMBIE));
        assertTrue(p.sentito("Anna").contains("ZEUS shields you | Take this shield and defend yourself."));
        assertSame(Material.SHIELD, anna.getInventory().getItemInOffHand().getType());
        assertTrue(anna.hasPotionEffect(PotionEffectType.REGENERATION));
        // A second monster hit gives no second shield.
        anna.damage(1, mob(anna, EntityType.SKELETON));
        assertFalse(p.sentito("Anna").contains("shields you"));

        // rescue below three hearts, only from a pleased god, once per favors.rescue-minutes
        anna.setHealth(10);
        anna.damage(6);
        p.run("wait 1");
        assertFalse(p.sentito("Anna").contains("comes to your aid"));
        // At +30 mood the next hit brings rescue with regeneration II, amplifier 1.
        p.run("dio umore Zeus 30");
        anna.damage(1);
        p.run("wait 1");
        assertTrue(p.sentito("Anna").contains("ZEUS comes to your aid | You are not alone."));
        assertSame(1, anna.getPotionEffect(PotionEffectType.REGENERATION).getAmplifier());
        // A third hit soon after gets no rescue, being within favors.rescue-minutes.
        anna.damage(1);
        p.run("wait 1");
        assertFalse(p.sentito("Anna").contains("comes to your aid"));
        p.ferma();
    }

    @Test
    void f8RialzoDiChiEATerra() {
        // A raise is certain once the fall count allows it.
        Prova p = zeus(cartella, "favors.raise-chance", 100, "favors.raise-falls", 1);
        assedio(p);
        p.run("join Bruno");
        Player anna = pl("Anna");
        // felled by a player: no raise, and the fall does not count
        anna.damage(30, pl("Bruno"));
        p.run("wait 4");
        assertTrue(Favori.aTerra(anna));
        anna.getPersistentDataContainer().remove(A_TERRA);
        p.run("wait 1");

        // The first fall to a monster is counted but not raised; after the second she is still
        // down at 2 waits and up by 4.
        anna.damage(30, mob(anna, EntityType.ZOMBIE));
        p.run("wait 4");
        assertTrue(Favori.aTerra(anna));
        anna.getPersistentDataContainer().remove(A_TERRA);
        p.run("wait 1");
        anna.damage(30, mob(anna, EntityType.ZOMBIE));
        p.run("wait 2");
        assertTrue(Favori.aTerra(anna));
        p.run("wait 2");
        assertFalse(Favori.aTerra(anna));
        assertTrue(p.sentito("Anna").contains("ZEUS raises you | Get up! You are strong for 30 seconds."));
        // Amplifier 4 is resistance V.
        assertSame(4, anna.getPotionEffect(PotionEffectType.RESISTANCE).getAmplifier());
        p.ferma();
    }
}
