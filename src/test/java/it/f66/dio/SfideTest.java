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
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The challenges T14-T17, each called by hand with /dio sfida and played through the events they listen to. */
class SfideTest {
    @TempDir File cartella;

    /** No timer, no obstacles or helpers, the other settings given; Anna claims Zeus at 10 64 10, Bruno joins. */
    private Prova culto(Object... impostazioni) {
        List<Object> c = new ArrayList<>(List.of("missions.interval-minutes", 0, "missions.gather-seconds", 0,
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

    private static Matcher trova(String regex, String testo) {
        Matcher m = Pattern.compile(regex).matcher(testo);
        assertTrue(m.find(), testo);
        return m;
    }

    private static void uccide(String killer, String vittima) {
        Player k = chi(killer), v = chi(vittima);
        v.setKiller(k);
        v.damage(1000, k);
    }

    /**
     * T14: race, harvest and slaughter are won by the first to reach the point, deliver the harvest to the
     * altar chest, or kill the quantity; the winner is told to all, the others have lost it.
     */
    @Test
    void garaRaccoltaMattanza() {
        Prova p = culto();
        p.run("dio sfida Zeus race");
        Matcher m = trova("reach (-?\\d+) (-?\\d+) (-?\\d+)\\.", p.sentito("Bruno"));
        p.run("Bruno tp " + m.group(1) + " " + m.group(2) + " " + m.group(3), "wait 2");
        assertTrue(p.sentito("Bruno").contains("Challenge won | Zeus rewards you: +10 faith"));
        assertTrue(p.sentito("Anna").contains("Bruno won the challenge of Zeus!"));
        p.run("dio sfida Zeus harvest");
        m = trova("harvest (\\d+) ([a-z ]+)\\.", p.sentito("Bruno"));
        String cosa = m.group(2).toUpperCase(Locale.ROOT).replace(' ', '_');
        int quanti = Integer.parseInt(m.group(1));
        p.run("Anna click 10 64 10", "Anna put " + cosa + " " + (quanti - 1), "Anna close");
        assertFalse(p.sentito("Anna").contains("won the challenge"));
        p.run("Bruno click 10 64 10", "Bruno put " + cosa + " " + quanti, "Bruno close");
        assertTrue(p.sentito("Anna").contains("Bruno won the challenge of Zeus!"));
        p.run("dio sfida Zeus slaughter");
        m = trova("slaughter (\\d+) ([a-z ]+)\\.", p.sentito("Anna"));
        cosa = m.group(2).toUpperCase(Locale.ROOT).replace(' ', '_');
        for (int i = 0; i < Integer.parseInt(m.group(1)); i++) p.run("Anna kill " + cosa);
        assertTrue(p.sentito("Bruno").contains("Anna won the challenge of Zeus!"));
        assertTrue(p.sentito("Anna").contains("Challenge won"));
        p.ferma();
    }

    /**
     * T15: kills between participants inside the sacred land count and keep the inventory, the fallen
     * come back by the altar, who walks out is fenced back; challenges.arena-kills kills win.
     */
    @Test
    void arena() {
        Prova p = culto("challenges.arena-kills", 2);
        p.run("dio sfida Zeus arena", "Bruno tp 14 64 14", "Anna tp 16 64 16", "Anna give DIAMOND 2");
        uccide("Bruno", "Anna");
        assertTrue(p.sentito("Bruno").contains("Bruno killed Anna (1/2)."));
        assertEquals(2, chi("Anna").getInventory().getItem(0).getAmount());
        assertEquals(12, chi("Anna").getLocation().getBlockX());
        p.sentito("Anna");
        p.run("Anna tp 300 64 300", "wait 3");
        assertTrue(p.sentito("Anna").contains("You cannot leave the arena. Back to the altar!"));
        assertEquals(12, chi("Anna").getLocation().getBlockX());
        uccide("Bruno", "Anna");
        assertTrue(p.sentito("Anna").contains("Bruno won the challenge of Zeus!"));
        assertTrue(p.sentito("Bruno").contains("Challenge won"));
        p.ferma();
    }

    /**
     * T16: the champion glows; slain by another participant, the others are rewarded (the killer twice);
     * a champion who quits has fallen all the same.
     */
    @Test
    void campione() {
        Prova p = culto();
        p.run("dio sfida Zeus champion");
        String campione = trova("defeat the champion (\\w+)\\.", p.sentito("CONSOLE") + p.sentito("Anna")).group(1);
        String altro = campione.equals("Anna") ? "Bruno" : "Anna";
        assertTrue(chi(campione).hasPotionEffect(PotionEffectType.GLOWING));
        p.sentito(altro);
        uccide(altro, campione);
        assertTrue(p.sentito(altro).contains("The champion " + campione + " was slain by " + altro + "!"));
        assertFalse(chi(campione).hasPotionEffect(PotionEffectType.GLOWING));
        p.run("dio sfida Zeus champion");
        campione = trova("defeat the champion (\\w+)\\.", p.sentito("Anna") + p.sentito("Bruno")).group(1);
        altro = campione.equals("Anna") ? "Bruno" : "Anna";
        p.run("quit " + campione);
        String visto = p.sentito(altro);
        assertTrue(visto.contains("The champion " + campione + " fled the challenge!"));
        assertTrue(visto.contains("Challenge won"));
        p.ferma();
    }

    /** T17: the co-op target (here a kill) is counted on everyone's total; the last kill wins it for all. */
    @Test
    void cooperativa() {
        Prova p = culto("missions.mob", List.of("ZOMBIE"), "missions.animals", List.of("ZOMBIE"),
            "commandments.hostile-mobs", List.of("SPIDER", "WITCH"));
        String s = "";
        for (int i = 0; i < 30 && !s.contains("all together, kill"); i++)
            s = p.detto("Bruno", "dio missione Zeus chiudi", "dio sfida Zeus coop");
        int quanti = Integer.parseInt(trova("all together, kill (\\d+) zombie", s).group(1));
        for (int i = 1; i < quanti; i++) p.run("Anna kill ZOMBIE");
        assertTrue(p.sentito("Anna").contains("Together: " + (quanti - 1) + "/" + quanti + " (you gave " + (quanti - 1) + ")."));
        p.run("Bruno kill ZOMBIE");
        assertTrue(p.sentito("Bruno").contains("Challenge won"));
        assertTrue(p.sentito("Anna").contains("Challenge won"));
        p.ferma();
    }
}
