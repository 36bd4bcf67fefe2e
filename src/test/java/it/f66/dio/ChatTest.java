/*
 * Tests how cult and faction membership shows up in chat and in the tab list. Public chat lines
 * and tab-list names are prefixed with the cult tag, then the faction tag. The cult tag component
 * carries a hover text with the cult, rank and role, and a click command. Two settings switch
 * these tags off at runtime. Separate cult and faction chats can be used once with a message or
 * switched on as a mode. A mode redirects plain chat, replaces the other mode, survives a rejoin
 * with a reminder, and ends when the player leaves the cult.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tags in chat and in the tab list, cult chat and faction chat. */
class ChatTest {
    @TempDir File cartella;

    /** Anna founds Zeus and invites Bruno; Carlo is in no cult. Missions off. */
    private Prova culto() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 10, 10);
        p.imposta("missions.interval-minutes", 0);
        // The final wait gives the tags time to be applied before any test looks at chat or the
        // tab list.
        p.run("join Bruno", "join Carlo", "Anna /dio invita Bruno", "Bruno click 10 65 10", "wait 1");
        return zitti(p);
    }

    /** Forgets what everyone was shown so far. */
    private static Prova zitti(Prova p) {
        // Only the console and players online right now are drained, so this also works after
        // Bruno has quit.
        for (String n : new String[] {"Anna", "Bruno", "Carlo", "CONSOLE"}) if (n.equals("CONSOLE") || Bukkit.getPlayerExact(n) != null) p.sentito(n);
        return p;
    }

    private static String piano(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    private static Component lista(String nome) {
        // The cast reaches playerListName on the server's player object, which holds the tab-list
        // name as a component.
        return ((standin.Person) Bukkit.getPlayerExact(nome)).playerListName();
    }

    @Test
    void sigleInChatENellaLista() {
        Prova p = culto();
        p.run("Anna ciao a tutti", "Carlo ciao");
        // Both lines come from Carlo's view: Anna's message carries the tag, while Carlo's own
        // message, outside any cult, has none.
        assertEquals("[ZEUS] <Anna> ciao a tutti\n<Carlo> ciao", p.sentito("Carlo"));
        assertEquals("[ZEUS] Anna", piano(lista("Anna")));
        assertEquals("Carlo", piano(lista("Carlo")));
        // The tag is the first child of the tab-list name; hovering shows the cult, Anna's rank
        // and her founder role, and clicking runs the god's top command.
        Component sigla = lista("Anna").children().get(0);
        assertEquals("Cult of Zeus\nRank: Priest\nFounder", piano((Component) sigla.hoverEvent().value()));
        assertEquals("/dio top Zeus", sigla.clickEvent().value());

        // a faction tag goes after the cult tag
        p.run("Anna /fazione crea Lupi", "wait 1", "Anna ciao");
        // Only the last line of Bruno's output is compared, since founding the faction may also
        // have sent him other messages.
        assertEquals("[ZEUS][LUPI] <Anna> ciao", p.sentito("Bruno").lines().reduce((a, b) -> b).orElse(""));
        assertEquals("[ZEUS][LUPI] Anna", piano(lista("Anna")));
        p.ferma();
    }

    /** tags.chat and tags.tab switch the tags off; the tab list goes back to the plain name. */
    @Test
    void sigleSpente() {
        Prova p = culto();
        // Both settings take effect without a restart; after the wait, chat is untagged and the
        // tab list shows the bare name.
        p.imposta("tags.chat", false);
        p.imposta("tags.tab", false);
        p.run("wait 1", "Anna ciao");
        assertEquals("<Anna> ciao", p.sentito("Carlo"));
        assertEquals("Anna", piano(lista("Anna")));
        // Turning tags.tab back on restores the tag after the next refresh, which the one-second
        // wait allows for.
        p.imposta("tags.tab", true);
        p.run("wait 1");
        assertEquals("[ZEUS] Anna", piano(lista("Anna")));
        p.ferma();
    }

    @Test
    void chatDelCulto() {
        Prova p = culto();
        p.run("Carlo /dio c ciao");
        assertEquals("[Faith] You are not in a cult.", p.sentito("Carlo"));
        p.run("Anna /dio c solo per noi");
        assertEquals("[Cult] Anna: solo per noi", p.sentito("Bruno"));
        // The console receives cult chat as well as the members.
        assertEquals("[Cult] Anna: solo per noi", p.sentito("CONSOLE"));
        zitti(p).run("Anna /dcc");
        assertEquals("[Faith] Cult chat on: only members of Zeus hear you. /dio c to switch back.", p.sentito("Anna"));
        // The short wait gives the redirected plain message time to arrive; Carlo, outside the
        // cult, must receive nothing.
        p.run("Anna sottovoce", "wait 0.05");
        assertEquals("[Cult] Anna: sottovoce", p.sentito("Bruno"));
        assertEquals("", p.sentito("Carlo"));
        zitti(p).run("Anna /dio c", "Anna ad alta voce");
        // Turning the mode off affects the next plain message at once, which goes to public chat
        // with the cult tag.
        assertEquals("[Faith] Cult chat off: you are talking in public chat.\n[ZEUS] <Anna> ad alta voce", p.sentito("Anna"));
        assertEquals("[ZEUS] <Anna> ad alta voce", p.sentito("Carlo"));
        p.ferma();
    }

    @Test
    void chatDellaFazione() {
        Prova p = culto();
        p.run("Anna /fazione crea Lupi", "Anna /fazione invita Carlo", "Carlo /fazione entra Lupi");
        // Bruno is in the cult but has not joined a faction, so the faction shortcut refuses him.
        zitti(p).run("Bruno /fzc ciao");
        assertEquals("[Faith] You are not in a faction.", p.sentito("Bruno"));
        p.run("Anna /fazione c branco");
        assertEquals("[Faction] Anna: branco", p.sentito("Carlo"));
        // Bruno shares a cult with Anna but not a faction, so faction chat must not reach him.
        assertEquals("", p.sentito("Bruno"));
        zitti(p).run("Anna /fzc");
        assertTrue(p.sentito("Anna").endsWith("[Faith] Faction chat on: only Lupi hears you. /fazione c to switch back."));
        p.run("Anna di nascosto", "wait 0.05");
        assertEquals("[Faction] Anna: di nascosto", p.sentito("Carlo"));
        assertEquals("", p.sentito("Bruno"));
        p.ferma();
    }

    /** Alone, after a rejoin, after leaving the cult, switching from one chat mode to the other. */
    @Test
    void modiDiChat() {
        Prova p = culto();
        // With Bruno offline, Anna is the only member online, so her message is echoed back to her
        // with a warning that nobody heard it.
        zitti(p.run("quit Bruno")).run("Anna /dio c c'è qualcuno?");
        assertEquals("[Cult] Anna: c'è qualcuno?\n[Faith] No other member of Zeus is online to hear you.", p.sentito("Anna"));
        p.run("Anna /fazione crea Lupi", "Anna /fzc ciao");
        assertTrue(p.sentito("Anna").endsWith("[Faith] No other member of Lupi is online to hear you."));

        // faction mode ends cult mode
        p.run("Anna /dio c", "Anna /fzc", "Anna ciao", "wait 0.05");
        assertTrue(p.sentito("Anna").endsWith("[Faction] Anna: ciao\n[Faith] No other member of Lupi is online to hear you."));
        // After rejoining, the reminder comes only after a delay, so the test waits 3.5 seconds
        // before checking.
        p.run("quit Anna", "join Anna", "wait 3.5");
        assertTrue(p.sentito("Anna").contains("[Faith] Reminder: you are still in faction chat."));

        // Bruno switches cult chat on and then leaves the cult, so his next plain message turns
        // the mode off instead of going to cult chat.
        p.run("join Bruno", "Bruno /dio c", "Bruno /dio esci", "Bruno ciao", "wait 0.05");
        assertTrue(p.sentito("Bruno").endsWith("[Faith] You are no longer in a cult: cult chat is off."));
        // Once the mode is off and the tags have refreshed, Bruno's plain message reaches public
        // chat without a cult tag.
        zitti(p).run("wait 1", "Bruno ciao");
        assertEquals("<Bruno> ciao", p.sentito("Carlo"));
        p.ferma();
    }
}
