/*
 * Tests the sacred book of a cult. Only the founder may consecrate a signed book held in the main
 * hand, and the book's title, author and pages are stored in the god's file. Any player can read a
 * god's book: a member reads their own cult's book with no argument, and an outsider must name the
 * god. A member can take one copy a day, unless they are an operator, and a refused copy because
 * of a full inventory does not use up the day's copy.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cult's sacred book: consecrated from a signed book, read, copied once a day. */
class BibbiaTest {
    @TempDir File cartella;

    /** Anna founds Zeus and invites Bruno; Carlo is in no cult. Missions off. */
    private Prova culto() {
        // From this point the tests treat Bruno as a member after his click at 10 65 10, which
        // uses the same x and z passed to culto.
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 10, 10);
        p.imposta("missions.interval-minutes", 0);
        p.run("join Bruno", "join Carlo", "Anna /dio invita Bruno", "Bruno click 10 65 10");
        // Draining each player's output here means the tests' first assertEquals sees only what
        // followed.
        for (String n : new String[] {"Anna", "Bruno", "Carlo"}) p.sentito(n);
        return p;
    }

    /** A written book as the player signs it, or the copy the god gives. */
    private static ItemStack libro(BookMeta.Generation generazione) {
        ItemStack libro = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) libro.getItemMeta();
        meta.title(Component.text("Legge"));
        meta.author(Component.text("Anna"));
        meta.pages(List.of(Component.text("Primo"), Component.text("Secondo")));
        // With null the generation is left unset, as on a book the player has just signed; the
        // god's copy is checked against COPY_OF_COPY instead.
        if (generazione != null) meta.setGeneration(generazione);
        libro.setItemMeta(meta);
        return libro;
    }

    private static void tiene(String nome, ItemStack cosa) {
        // This replaces whatever the named online player holds in the main hand.
        Bukkit.getPlayerExact(nome).getInventory().setItemInMainHand(cosa);
    }

    @Test
    void consacraLaBibbia() {
        Prova p = culto();
        // A writable book that is not signed is refused even for the founder.
        p.run("Anna hold WRITABLE_BOOK", "Anna /dio bibbia consacra");
        assertEquals("[Faith] Hold a signed book to consecrate it to Zeus.", p.sentito("Anna"));
        tiene("Bruno", libro(null));
        p.run("Bruno /dio bibbia consacra");
        // Bruno is a member and holds a valid signed book, so the refusal comes only from his
        // rank.
        assertEquals("[Faith] Only the founder or the Pope can consecrate the sacred book.", p.sentito("Bruno"));

        tiene("Anna", libro(null));
        p.run("Anna /dio bibbia consacra");
        // The announcement is checked on Bruno's output, which shows it reaches other members and
        // not just the founder.
        assertEquals("[Faith] Anna has consecrated \"Legge\" as the sacred book of Zeus.", p.sentito("Bruno"));
        // The file is read only after the restart, which shows the book was written to disk. Its
        // keys sit under dei.Zeus with the god's name as written, while the file name is
        // lowercased.
        p.riavvia();
        YamlConfiguration y = YamlConfiguration.loadConfiguration(new File(cartella, "plugins/Dio/dei/zeus.yml"));
        assertEquals("Legge", y.getString("dei.Zeus.bibbia.titolo"));
        assertEquals("Anna", y.getString("dei.Zeus.bibbia.autore"));
        assertEquals(List.of("Primo", "Secondo"), y.getStringList("dei.Zeus.bibbia.pagine"));
        p.ferma();
    }

    @Test
    void leggiECopia() {
        Prova p = culto();
        p.run("Bruno /dio bibbia");
        assertEquals("[Faith] Zeus has no sacred book yet.", p.sentito("Bruno"));
        tiene("Anna", libro(null));
        p.run("Anna /dio bibbia consacra");
        p.sentito("Bruno");

        p.run("Bruno /dio bibbia");
        // Reading sends each page as its own line, with no prefix.
        assertEquals("Primo\nSecondo", p.sentito("Bruno"));
        // Three attempts by an outsider: with no argument, with an unknown god, and through the
        // /dcb shortcut with a god's name, which shows Zeus's pages.
        p.run("Carlo /dio bibbia", "Carlo /dio bibbia Nessuno", "Carlo /dcb Zeus");
        assertEquals("[Faith] You are not in a cult. Name a god to read its sacred book.\n"
            + "[Faith] There is no god named Nessuno.\nPrimo\nSecondo", p.sentito("Carlo"));

        p.run("Carlo /dio bibbia copia");
        assertEquals("[Faith] You are not in a cult.", p.sentito("Carlo"));
        p.run("Bruno /dio bibbia copia");
        assertEquals("[Faith] Here is your copy of the sacred book of Zeus.", p.sentito("Bruno"));
        Player bruno = Bukkit.getPlayerExact("Bruno");
        ItemStack copia = libro(BookMeta.Generation.COPY_OF_COPY);
        // isSimilar compares the item's meta but not the amount, so this matches any stack holding
        // the same title, author, pages and the COPY_OF_COPY generation.
        assertTrue(Arrays.stream(bruno.getInventory().getContents()).anyMatch(copia::isSimilar));
        p.run("Bruno /dio bibbia copia");
        assertEquals("[Faith] You have already copied the sacred book today.", p.sentito("Bruno"));
        p.ferma();
    }

    /** A full inventory keeps the daily copy; an operator copies more than once a day. */
    @Test
    void copiaInventarioPienoEOperatore() {
        Prova p = culto();
        tiene("Anna", libro(null));
        // 2304 stones are 36 full stacks of 64, enough to leave no free slot for the book.
        p.run("Anna /dio bibbia consacra", "Bruno give STONE 2304");
        p.sentito("Bruno");
        p.run("Bruno /dio bibbia copia");
        assertEquals("[Faith] Your inventory is full.", p.sentito("Bruno"));
        // The earlier refusal did not count as the day's copy, so a copy succeeds right after the
        // inventory is emptied.
        Bukkit.getPlayerExact("Bruno").getInventory().clear();
        p.run("Bruno /dio bibbia copia");
        assertEquals("[Faith] Here is your copy of the sacred book of Zeus.", p.sentito("Bruno"));

        p.sentito("Anna");
        // As an operator, Anna copies twice in one day, once through the English subcommand names
        // and once through the /dcb shortcut.
        p.run("op Anna", "Anna /dio bible copy", "Anna /dcb copia");
        assertEquals("[Faith] Here is your copy of the sacred book of Zeus.\n[Faith] Here is your copy of the sacred book of Zeus.",
            p.sentito("Anna"));
        p.ferma();
    }
}
