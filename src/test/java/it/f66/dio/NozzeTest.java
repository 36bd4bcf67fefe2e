/*
 * Drives the marriage feature end to end through Prova, where run takes scripted steps (commands,
 * clicks, joins, waits) and sentito returns what a player was told. Most tests start from coppia,
 * which builds a cult of Zeus with two Faithful members, and some chain sposa to reach a married
 * couple. Saved state is checked by restarting and reading dei/zeus.yml through coniuge. Messages
 * are compared either whole or, through ultima, by their last line when several arrived at once.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Marriage: proposal, answer, vows at the altar, love, divorce and the expiry of proposals. */
class NozzeTest {
    @TempDir File cartella;

    /** Anna founds Zeus (altar sign at 10 65 10) and invites Bruno, who joins as Faithful. Missions off. */
    private Prova coppia() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 10, 10);
        p.imposta("missions.interval-minutes", 0);
        p.run("join Bruno", "Anna /dio invita Bruno", "Bruno click 10 65 10");
        // The join and welcome messages are read and dropped here, so the first exact assertion of
        // each test sees only what its own steps produce.
        p.sentito("Anna");
        p.sentito("Bruno");
        return p;
    }

    /** Proposal, yes, both pray: married. */
    private static Prova sposa(Prova p) {
        // Order matters: the proposal must be accepted before the prayers at the altar count, and
        // the wedding completes with the second partner's prayer.
        p.run("Anna /dio sposa Bruno", "Bruno /dio si", "Anna click 10 65 10", "Bruno click 10 65 10");
        p.sentito("Anna");
        p.sentito("Bruno");
        return p;
    }

    /** The spouse saved for a member in dei/zeus.yml. */
    private String coniuge(String nome) {
        // Reads the file on disk rather than the plugin's memory, so it shows only what was saved;
        // members are keyed by id, each with a nome and, when married, a coniuge.
        YamlConfiguration y = YamlConfiguration.loadConfiguration(new File(cartella, "plugins/Dio/dei/zeus.yml"));
        var membri = y.getConfigurationSection("dei.Zeus.membri");
        for (String id : membri.getKeys(false))
            if (nome.equals(membri.getString(id + ".nome"))) return membri.getString(id + ".coniuge");
        // Reached only when no member has this name, so a wrong name fails the test instead of
        // looking like an unmarried member.
        throw new AssertionError("no member " + nome);
    }

    private static String ultima(String testo) {
        // lastIndexOf gives -1 for a single line, so +1 makes 0 and the whole text is returned;
        // for the two lines "x" and "y" it returns "y".
        return testo.substring(testo.lastIndexOf('\n') + 1);
    }

    @Test
    void propostaSiEVotiAllAltare() {
        Prova p = coppia();
        // A missing argument and an offline target are both refused before any proposal exists.
        p.run("Anna /dio sposa");
        assertEquals("[Faith] Usage: /dio marry <player>", p.sentito("Anna"));
        p.run("Anna /dio sposa Nessuno");
        assertEquals("[Faith] Nessuno is not online.", p.sentito("Anna"));

        p.run("Anna /dio sposa Bruno");
        assertEquals("[Faith] Anna asks you to marry them before Zeus. [Yes] [No]", p.sentito("Bruno"));
        assertEquals("[Faith] Proposal sent to Bruno. They have 60 seconds to answer.", p.sentito("Anna"));
        // "sì" with the accent is accepted like "si" and "yes" in the other tests.
        p.run("Bruno /dio sì");
        assertEquals("[Faith] Anna and Bruno are getting married before Zeus! Both must pray at the altar within 10 minutes.",
            p.sentito("Anna"));

        p.run("Anna click 10 65 10");
        assertTrue(p.sentito("Anna").contains("You prayed. Now Bruno must pray at the altar."));
        // A second prayer by the same partner does not count twice; the ceremony still waits for
        // Bruno.
        p.run("Anna click 10 65 10");
        assertTrue(p.sentito("Anna").contains("You have already prayed. Now Bruno must pray at the altar."));
        p.run("Bruno click 10 65 10");
        String b = p.sentito("Bruno");
        assertTrue(b.contains("Anna and Bruno are now married before Zeus!"));
        assertTrue(b.contains("Zeus: +10 mood (wedding)"));

        // the marriage is saved and holds after a restart
        p.riavvia();
        // The spouse is saved as an id of 36 characters, the length of a UUID in its canonical
        // text form.
        assertEquals(36, coniuge("Anna").length());
        // Both players join again after the restart, and the love message proves the loaded
        // marriage works in play, not only on disk.
        p.run("join Anna", "join Bruno", "Anna /dio amore");
        assertTrue(p.sentito("Bruno").contains("Anna holds you close. ♥"));
        p.ferma();
    }

    @Test
    void rifiutoOppureYes() {
        Prova p = coppia();
        // Answering with no proposal at all gives the same message as an expired one.
        p.run("Bruno /dio no");
        assertEquals("[Faith] You have no wedding proposal, or it has expired.", p.sentito("Bruno"));
        p.run("Anna /dio sposa Bruno", "Bruno /dio no");
        assertEquals("[Faith] You refused the proposal.", ultima(p.sentito("Bruno")));
        assertEquals("[Faith] Bruno refused your proposal.", ultima(p.sentito("Anna")));
        p.run("Bruno /dio yes");
        assertEquals("[Faith] You have no wedding proposal, or it has expired.", p.sentito("Bruno"));
        // Anna quits before the answer, so Bruno's yes finds no proposer; once she is back a fresh
        // proposal goes through.
        p.run("Anna /dio sposa Bruno", "quit Anna", "Bruno /dio yes");
        assertEquals("[Faith] The one who proposed is no longer online.", ultima(p.sentito("Bruno")));
        p.run("join Anna", "Anna /dio sposa Bruno", "Bruno /dio yes");
        assertTrue(p.sentito("Bruno").contains("Anna and Bruno are getting married before Zeus!"));
        p.ferma();
    }

    @Test
    void amoreVicinoLontanoEAttesa() {
        Prova p = coppia();
        p.run("Anna /dca");
        assertEquals("[Faith] You are not married.", p.sentito("Anna"));
        // Standing close together, the partners get the embrace message; /dca gives the same
        // result as /dio amore.
        sposa(p).run("Anna /dca");
        assertEquals("[Faith] You hold Bruno close. ♥", p.sentito("Anna"));
        assertEquals("[Faith] Anna holds you close. ♥", p.sentito("Bruno"));
        p.run("Anna /dio amore");
        assertEquals("[Faith] Wait 60 seconds before sending love again.", p.sentito("Anna"));
        // The 60-second wait is Anna's alone, and at 200 64 200 Bruno is far from her, so he gets
        // the distant-thoughts message instead of the embrace.
        p.run("Bruno tp 200 64 200", "Bruno /dio amore");
        assertEquals("[Faith] You send your thoughts to Anna. ♥", p.sentito("Bruno"));
        assertEquals("[Faith] Bruno is thinking of you. ♥", p.sentito("Anna"));
        // With the spouse offline nothing is sent; ultima keeps only the last line Bruno received.
        p.run("quit Anna", "Bruno /dio amore");
        assertEquals("[Faith] Anna is not online.", ultima(p.sentito("Bruno")));
        p.ferma();
    }

    @Test
    void divorzioEAttesa() {
        Prova p = coppia();
        p.run("Anna /dio divorzia");
        assertEquals("[Faith] You are not married.", p.sentito("Anna"));
        sposa(p).run("Anna /dio divorzia");
        assertEquals("[Faith] Anna and Bruno are divorced.", p.sentito("Bruno"));
        p.run("Bruno /dio sposa Anna");
        // The default wait after a divorce shows as one more day; the restart then proves both
        // coniuge entries were removed from the file.
        assertEquals("[Faith] You must wait 1 more day after a divorce.", p.sentito("Bruno"));
        p.riavvia();
        assertNull(coniuge("Anna"));
        assertNull(coniuge("Bruno"));
        p.ferma();
    }

    @Test
    void propostaScaduta() throws InterruptedException {
        Prova p = coppia();
        p.imposta("marriage.proposal-seconds", 5);
        p.run("Anna /dio sposa Bruno");
        assertTrue(p.sentito("Anna").contains("They have 5 seconds to answer."));
        // The proposal deadline runs on real time, so the test sleeps a little over the 5 seconds,
        // and the wait step that follows lets the plugin notice the expiry and tell Anna.
        Thread.sleep(5_100);
        p.run("wait 1");
        assertEquals("[Faith] Your wedding proposal has expired.", p.sentito("Anna"));
        p.run("Bruno /dio si");
        assertEquals("[Faith] You have no wedding proposal, or it has expired.", ultima(p.sentito("Bruno")));
        p.ferma();
    }

    /** Who may marry whom: self, grade, cult, a proposal from someone else, a ceremony already running. */
    @Test
    void chiPuoSposarsi() {
        Prova p = coppia();
        // Carlo joins Zeus by invitation and prayer, Dario joins no cult, and Elsa prays at the
        // altar without an invitation, which leaves her below Faithful.
        p.run("join Carlo", "Anna /dio invita Carlo", "Carlo click 10 65 10", "join Dario", "join Elsa", "Elsa click 10 65 10");
        p.sentito("Anna");
        p.sentito("Carlo");
        p.run("Anna /dio sposa Anna");
        assertEquals("[Faith] You cannot marry yourself.", p.sentito("Anna"));
        p.run("Anna /dio sposa Elsa");
        assertEquals("[Faith] Both of you must be at least faithful to marry.", p.sentito("Anna"));
        p.run("Anna /dio sposa Dario");
        assertEquals("[Faith] Dario is not in the cult of Zeus.", p.sentito("Anna"));
        // Reversed, the proposer's own lack of a cult is what gets reported.
        p.run("Dario /dio sposa Anna");
        assertEquals("[Faith] You must be in a cult to marry.", ultima(p.sentito("Dario")));

        // A target can hold only one pending proposal, so Carlo is turned away while Anna's is
        // open.
        p.run("Anna /dio sposa Bruno", "Carlo /dio sposa Bruno");
        assertEquals("[Faith] Bruno already has a proposal from someone else.", p.sentito("Carlo"));
        // Once Bruno says yes, the ceremony also ties up Anna, so Carlo's proposal to her fails.
        p.run("Bruno /dio si", "Carlo /dio sposa Anna");
        assertEquals("[Faith] One of you is already in a wedding ceremony.", ultima(p.sentito("Carlo")));
        p.sentito("Anna");
        // leaving the cult calls the ceremony off
        p.run("Bruno /dio esci");
        assertTrue(p.sentito("Anna").contains("The wedding ceremony was cancelled."));
        p.run("Anna click 10 65 10");
        assertFalse(p.sentito("Anna").contains("must pray at the altar"));
        p.ferma();
    }

    /** After the wedding the spouse shares faith gains; the mood rises for a wedding once a day. */
    @Test
    void fedeCondivisaEUmoreUnaVoltaAlGiorno() {
        Prova p = coppia();
        // At 100 percent the spouse gets all of a faith gain: Bruno's prayer earns 1, and Anna is
        // told he shares 1.
        p.imposta("marriage.shared-faith-percent", 100);
        // No wait after a divorce, so the same couple can remarry within this test.
        p.imposta("marriage.wait-after-divorce-days", 0);
        p.run("Anna /dio sposa Bruno", "Bruno /dio si", "Anna click 10 65 10");
        p.sentito("Anna");
        p.run("Bruno click 10 65 10");
        assertTrue(p.sentito("Bruno").contains("Zeus: +10 mood (wedding)"));
        assertTrue(p.sentito("Anna").contains("Bruno, your spouse, shares 1 faith with you."));

        // The second wedding on the same day still succeeds but brings no wedding mood bonus.
        p.run("Anna /dio divorzia", "Anna /dio sposa Bruno", "Bruno /dio si", "Anna click 10 65 10", "Bruno click 10 65 10");
        String b = p.sentito("Bruno");
        assertTrue(b.contains("Anna and Bruno are now married before Zeus!"));
        assertFalse(b.contains("(wedding)"));
        p.ferma();
    }
}
