package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Operator administration of gods (A1-A7, A10, A13-A18) and the operator gate, from the console and as players. */
class AmministrazioneTest {
    /**
     * Each test gets a new empty directory, so saved gods and config never carry over.
     */
    @TempDir File cartella;

    /**
     * The exact reply a non-op gets for any operator word.
     */
    private static final String SCONOSCIUTO = "[Faith] Unknown command. Type /dio help.";

    // ----- A1-A7, A10: gods, configuration and timers -----

    @Test
    void creaUnDioESalvaDominioSiglaEComandamenti() {
        Prova p = new Prova(cartella).run("join Anna");
        p.sentito("Anna");
        // The words after the name are saved together as the domain.
        p.run("dio crea Zeus sky thunder");
        assertEquals("[Faith] A new god is born: Zeus! Build an altar to claim it.", p.sentito("Anna"));
        p.sentito("CONSOLE");
        // Names are compared ignoring case, so "zeus" collides with "Zeus".
        p.run("dio crea zeus");
        assertEquals("[Faith] A god named Zeus already exists.", p.sentito("CONSOLE"));
        p.ferma();
        // The file is named from the lower-case name while the section inside uses the name as
        // written.
        ConfigurationSection d = salvato("zeus", "Zeus");
        assertEquals("sky thunder", d.getString("dominio"));
        assertEquals("ZEUS", d.getString("sigla"));
        assertEquals(20, d.getInt("raggio"));
        assertEquals("MAI_RISCATTATO", d.getString("stato"));
        for (String c : List.of("cibo-sacro", "cibo-proibito", "mob-sacro-pacifico", "mob-sacro-ostile", "mob-odiato"))
            assertTrue(d.getString("comandamenti." + c) != null, c);
    }

    @Test
    void nomiValidiESiglaCorta() {
        Prova p = new Prova(cartella).imposta("tags.max-length", 3).run("join Anna");
        p.sentito("CONSOLE");
        // Three names fail: "Bad-Name" has a hyphen, "Sedicicaratterii" has 16 letters and "Zëus"
        // has a letter outside the allowed set; "Sedicicaratteri", with 15, is created.
        for (String nome : List.of("Bad-Name", "Sedicicaratteri", "Sedicicaratterii", "Zëus"))
            p.run("dio crea " + nome);
        assertTrue(p.sentito("Anna").contains("A new god is born: Sedicicaratteri!"));
        String detto = p.sentito("CONSOLE");
        // Splitting with limit -1 gives one piece more than the matches, so minus 1 counts the
        // usage lines.
        assertEquals(3, detto.split("Usage: /dio create <name> \\(1-15 letters, digits or _\\)", -1).length - 1, detto);
        p.run("dio crea", "dio crea Sedano");
        assertTrue(p.sentito("CONSOLE").startsWith("[Faith] Usage: /dio create"));
        p.ferma();
        // the tag is cut to tags.max-length, and a taken one gets a digit at the end
        assertEquals("SED", salvato("sedicicaratteri", "Sedicicaratteri").getString("sigla"));
        // "Sedano" would also cut to "SED", already taken, so it keeps "SE" and adds "2" to stay
        // within 3 characters.
        assertEquals("SE2", salvato("sedano", "Sedano").getString("sigla"));
    }

    @Test
    void eliminaTogliConfineFileEMembri() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0).run("wait 2");
        // With radius 20 the border of an altar at 0 0 shows at 20 64 0.
        assertEquals(Material.EMERALD_BLOCK, blocco(p, 20, 64, 0));
        p.sentito("Anna");
        p.run("dio elimina Zeus");
        assertTrue(p.sentito("Anna").contains("[Faith] The god Zeus is no more."));
        assertNotEquals(Material.EMERALD_BLOCK, blocco(p, 20, 64, 0));
        p.run("Anna /dio info");
        assertEquals("[Faith] You are not in a cult: click the sign of an altar to join one.", p.sentito("Anna"));
        p.sentito("CONSOLE");
        // A second delete finds no god, and a bare delete prints the usage.
        p.run("dio elimina Zeus", "dio elimina");
        assertEquals("[Faith] There is no god named Zeus.\n[Faith] Usage: /dio delete <god>", p.sentito("CONSOLE"));
        p.ferma();
        assertFalse(new File(cartella, "plugins/Dio/dei/zeus.yml").exists());
    }

    @Test
    void raggioRidisegnaIlConfineSoloConAltare() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0).run("dio crea Hera", "join Bob");
        // x 25 is beyond the radius of 20, so an outsider may still break there.
        p.run("Bob break 25 63 3");
        assertEquals(Material.AIR, blocco(p, 25, 63, 3));
        p.sentito("CONSOLE");
        // The border is redrawn at 30, and the old ring at 20 goes.
        p.run("dio raggio Zeus 30", "wait 2");
        assertEquals("[Faith] Radius of Zeus set to 30. The border has been redrawn.", p.sentito("CONSOLE"));
        assertEquals(Material.EMERALD_BLOCK, blocco(p, 30, 64, 0));
        assertNotEquals(Material.EMERALD_BLOCK, blocco(p, 20, 64, 0));
        // the sacred land grew with the radius: outsiders can no longer break there
        p.run("Bob break 26 63 3");
        assertEquals(Material.GRASS_BLOCK, blocco(p, 26, 63, 3));
        // Hera has no altar, so its reply has no redraw sentence; 0 and 501 are outside 1 to 500,
        // and "tanti" is not a number.
        p.run("dio raggio Hera 40", "dio raggio Zeus 0", "dio raggio Zeus 501", "dio raggio Zeus tanti",
            "dio raggio Nessuno 5", "dio raggio Zeus");
        assertEquals(String.join("\n", "[Faith] Radius of Hera set to 40.",
            "[Faith] The radius must be between 1 and 500.", "[Faith] The radius must be between 1 and 500.",
            "[Faith] The radius must be a whole number.", "[Faith] There is no god named Nessuno.",
            "[Faith] Usage: /dio radius <god> <blocks>"), p.sentito("CONSOLE"));
        p.ferma();
        assertEquals(30, salvato("zeus", "Zeus").getInt("raggio"));
        assertEquals(40, salvato("hera", "Hera").getInt("raggio"));
    }

    @Test
    void ricaricaRileggeConfigELingua() throws Exception {
        Prova p = new Prova(cartella).imposta("default-radius", 35);
        // Changing a setting in Prova reloads the configuration, which the console reports.
        assertEquals("[Faith] Configuration reloaded.", p.sentito("CONSOLE"));
        File lingua = new File(cartella, "plugins/Dio/lang/en.yml");
        YamlConfiguration en = YamlConfiguration.loadConfiguration(lingua);
        en.set("main.no-gods", "The sky is empty.");
        en.save(lingua);
        p.run("dio lista", "dio ricarica", "dio lista", "dio crea Zeus");
        String detto = p.sentito("CONSOLE");
        assertTrue(detto.startsWith("[Faith] There are no gods yet.\n[Faith] Configuration reloaded.\n"
            + "[Faith] The sky is empty."), detto);
        p.run("dio info Zeus");
        // A god created after the reload takes the new default radius of 35.
        assertTrue(p.sentito("CONSOLE").contains("radius 35"));
        // the sacred land is indexed again: an outsider still cannot break there
        p.culto("Hera", "Anna", 100, 0).run("dio ricarica", "join Bob");
        p.run("Bob break 110 63 3");
        assertEquals(Material.GRASS_BLOCK, blocco(p, 110, 63, 3));
        p.ferma();
    }

    @Test
    void tempiMostraEAzzera() {
        Prova p = new Prova(cartella).run("dio crea Zeus", "wait 1", "dio ricarica", "dio tempi");
        String detto = p.sentito("CONSOLE");
        assertTrue(detto.contains("cmd:dio crea: 1 times"), detto);
        assertTrue(detto.contains("[Faith] Queue: "), detto);
        // the tick still open counts neither in the average nor in the worst
        Matcher m = Pattern.compile("Measured ticks: (\\d+), average ([\\d.]+) ms, worst ([\\d.]+) ms").matcher(detto);
        assertTrue(m.find(), detto);
        // The 0.05 allows for rounding of the printed averages and worsts.
        assertTrue(Double.parseDouble(m.group(2)) <= Double.parseDouble(m.group(3)) + 0.05, m.group());
        // The English word "timings" reaches the same command.
        p.run("dio timings reset");
        assertEquals("[Faith] Timings reset.", p.sentito("CONSOLE"));
        p.run("dio tempi");
        assertFalse(p.sentito("CONSOLE").contains("cmd:dio crea"));
        p.ferma();
    }

    @Test
    void umoreForzatoELimitato() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0);
        p.sentito("Anna");
        p.sentito("CONSOLE");
        p.run("dio umore Zeus 80");
        // 80 falls in the Exalted band; members get the news and a title.
        assertEquals("[Faith] Mood of Zeus set to 80 (Exalted).", p.sentito("CONSOLE"));
        String anna = p.sentito("Anna");
        assertTrue(anna.contains("[Faith] The mood of Zeus is now Exalted."), anna);
        assertTrue(anna.contains("ZEUS is EXALTED"), anna);
        p.run("dio umore Zeus -500", "dio umore Zeus molto", "dio umore Zeus");
        // -500 is held at -100, Furious; a word or a missing value gets an error.
        assertEquals(String.join("\n", "[Faith] Mood of Zeus set to -100 (Furious).",
            "[Faith] The mood must be a whole number.", "[Faith] Usage: /dio mood <god> <value>"), p.sentito("CONSOLE"));
        p.ferma();
        assertEquals(-100, salvato("zeus", "Zeus").getInt("umore"));
    }

    @Test
    void ostileScriveNelConfigEAvvisaICulti() throws IOException {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0);
        p.sentito("Anna");
        p.sentito("CONSOLE");
        // With no argument the command only reports the state.
        p.run("dio ostile", "dio ostile off");
        assertEquals("[Faith] The sacred hostile mob commandment is on. Use /dio hostile on|off to change it.\n"
            + "[Faith] The sacred hostile mob commandment is now off.", p.sentito("CONSOLE"));
        assertTrue(p.sentito("Anna").contains("is no longer sacred to Zeus: you may kill it again."));
        uccideIMostri(p);
        assertFalse(p.sentito("Anna").contains("You broke a commandment"));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(cartella, "plugins/Dio/config.yml"));
        // The setting is written into config.yml under its English key, and the language key is
        // kept.
        assertFalse(config.getBoolean("commandments.hostile-sacred-mob", true));
        assertEquals("en", config.getString("language"));
        // After a restart the setting is still off, and an unknown argument only reports it.
        p.riavvia().run("dio ostile forse");
        assertEquals("[Faith] The sacred hostile mob commandment is off. Use /dio hostile on|off to change it.",
            p.sentito("CONSOLE").lines().reduce((a, b) -> b).orElse(""));
        // "ON" in capitals is accepted.
        p.run("join Anna", "dio ostile ON");
        assertTrue(p.sentito("Anna").contains("holds the"));
        uccideIMostri(p);
        assertTrue(p.sentito("Anna").contains("You broke a commandment"));
        // a config.yml indented with four spaces keeps its one key, at its own indent
        File file = new File(cartella, "plugins/Dio/config.yml");
        // Every two-space indent becomes four, to check the write keeps the file's own indent.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("\n  ", "\n    "));
        p.run("dio ostile off");
        String scritto = Files.readString(file.toPath());
        // Exactly one line at four spaces holds the new value, and no old true line is left.
        assertEquals(1, scritto.split("\n    hostile-sacred-mob: false\n", -1).length - 1, scritto);
        assertFalse(scritto.contains("hostile-sacred-mob: true"), scritto);
        p.ferma();
    }

    @Test
    void missioneResettimerRiparteDaOra() throws Exception {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0);
        p.sentito("CONSOLE");
        // The pause puts any earlier timestamp at least 20 ms before prima, so the saved time
        // passing the check was written by the reset.
        Thread.sleep(20);
        long prima = System.currentTimeMillis();
        p.run("dio missione Zeus resettimer", "dio missione Nessuno resettimer", "join Bob", "Bob /dio missione Zeus resettimer");
        assertEquals("[Faith] Mission timer of Zeus reset: next mission in 15 minutes.\n"
            + "[Faith] There is no god named Nessuno.\nBob joined the game", p.sentito("CONSOLE"));
        // a non-op only sees their own mission
        assertTrue(p.sentito("Bob").endsWith("[Faith] You are not in a cult, so you have no missions."));
        p.ferma();
        assertTrue(salvato("zeus", "Zeus").getLong("ultima-missione") >= prima);
    }

    // ----- A13-A18: the god's voice and hand, members and founders -----

    @Test
    void parlaopATuttiIMembriOAUnGiocatore() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0).run("join Bob");
        p.sentito("Anna");
        p.sentito("Bob");
        p.sentito("CONSOLE");
        p.run("dio parlaop Zeus tutti Hello children");
        // Only members hear the god: Anna gets a title and the line; Bob, no member, nothing.
        assertEquals("Listen! | Zeus speaks to you\n[Zeus] Hello children", p.sentito("Anna"));
        assertEquals("", p.sentito("Bob"));
        // dpo is short for parlaop; naming one player reaches Bob though he is in no cult.
        p.run("dpo Zeus Bob Hi Bob", "dio parlaop Zeus Carlo hi", "dio speakop Zeus all");
        String bob = p.sentito("Bob");
        assertTrue(bob.startsWith("Listen! | Zeus speaks to you\n") && bob.endsWith("\n[Zeus] Hi Bob"), bob);
        assertEquals("[Faith] Done for 1 players.\n[Faith] Done for 1 players.\n[Faith] Carlo is not online.\n"
            + "[Faith] Usage: /dio speakop <god> <all|player> <text...>", p.sentito("CONSOLE"));
        p.ferma();
    }

    @Test
    void azioneopPunisceBenediceEDona() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0).run("join Bob", "op Bob");
        Player anna = giocatore(p, "Anna");
        p.sentito("Anna");
        p.run("dio azioneop Zeus punisci Anna");
        // Punishing takes 6 health from 20, leaving 14.
        assertEquals(14.0, anna.getHealth());
        assertTrue(anna.hasPotionEffect(PotionEffectType.NAUSEA) && anna.hasPotionEffect(PotionEffectType.SLOWNESS));
        assertEquals("ZEUS punishes you | You have offended your god.\n[Faith] Zeus has punished you.", p.sentito("Anna"));
        // dao is the short form of azioneop.
        p.run("dao Zeus benedici tutti");
        for (PotionEffectType t : List.of(PotionEffectType.RESISTANCE, PotionEffectType.REGENERATION,
                PotionEffectType.FIRE_RESISTANCE))
            assertTrue(anna.hasPotionEffect(t), t.toString());
        assertTrue(p.sentito("Anna").endsWith("[Faith] Zeus has blessed you."));

        // each member online gets a copy of the op's stack, which leaves the op's hand once
        p.run("join Carla", "dio azioneop Zeus entra Carla", "Bob hold DIAMOND 16", "Bob /dao Zeus dona tutti");
        // Anna and Carla each get all 16 diamonds, while Bob's hand gives up its 16 once, for a
        // count of 2 players.
        assertEquals(16, quanti(anna, Material.DIAMOND));
        assertEquals(16, quanti(giocatore(p, "Carla"), Material.DIAMOND));
        assertEquals(0, quanti(giocatore(p, "Bob"), Material.DIAMOND));
        assertTrue(p.sentito("Anna").endsWith("[Faith] Zeus gave you 16 diamond."));
        assertTrue(p.sentito("Bob").endsWith("[Faith] Done for 2 players."));
        p.run("Bob /dao Zeus dona Anna");
        assertEquals("[Faith] Hold the item to give in your main hand.", p.sentito("Bob"));
        p.sentito("CONSOLE");
        // The console has no hand to give from, "balla" is no action, and Carlo is offline.
        p.run("dio azioneop Zeus dona Anna", "dio azioneop Zeus balla Anna", "dio azioneop Zeus punisci Carlo");
        assertEquals("[Faith] Only a player can give the item in their hand.\n"
            + "[Faith] Usage: /dio actionop <god> <punish|bless|gift|attack|withdraw|reset-attempts|join|leave> <all|player>\n"
            + "[Faith] Carlo is not online.", p.sentito("CONSOLE"));
        p.ferma();
    }

    @Test
    void punizioneNonScendeSottoUnCuore() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0);
        Player anna = giocatore(p, "Anna");
        anna.setHealth(5);
        p.run("dio azioneop Zeus punish Anna");
        // Health 5 minus 6 would be -1; punishment stops at 2, one heart, and a second one leaves
        // it there.
        assertEquals(2.0, anna.getHealth());
        p.run("dio azioneop Zeus punisci Anna");
        assertEquals(2.0, anna.getHealth());
        assertFalse(anna.isDead());
        p.ferma();
    }

    @Test
    void witherInsegueERitira() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0);
        p.sentito("Anna");
        p.sentito("CONSOLE");
        // The wait lets the wither spawn near Anna before it is looked for.
        p.run("dio azioneop Zeus attacca Anna", "wait 2");
        assertTrue(p.sentito("Anna").startsWith("ZEUS sends its wither | Run!\n[Faith] Zeus has sent a wither after you."));
        Entity wither = withers(p, "Anna").get(0);
        assertTrue(wither.isValid());
        // The second call finds no wither left, hence 0.
        p.run("dio azioneop Zeus ritira Anna", "dio azioneop Zeus withdraw all");
        assertEquals("[Faith] Done for 1 players.\n[Faith] 1 withers of Zeus were called back.\n"
            + "[Faith] No wither of Zeus to call back (0).", p.sentito("CONSOLE"));
        assertTrue(p.sentito("Anna").contains("The wither of Zeus leaves you alone."));
        p.run("wait 2");
        // The called-back wither is gone two steps later.
        assertFalse(wither.isValid());
        assertTrue(withers(p, "Anna").isEmpty());
        p.ferma();
    }

    @Test
    void witherSegueLontanoESparisceOffline() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0).run("dio azioneop Zeus attacca Anna", "wait 2",
            "Anna tp 300 64 0", "wait 2");
        assertEquals(1, withers(p, "Anna").size());
        Entity wither = withers(p, "Anna").get(0);
        p.run("quit Anna", "wait 2");
        assertFalse(wither.isValid());
        // the chase stays: back online, a new wither comes
        p.run("join Anna", "wait 2");
        assertEquals(1, withers(p, "Anna").size());
        p.ferma();
    }

    @Test
    void witherAlMassimoENuovoDopoLaMorte() {
        // Only one player may be chased at a time here; Bob is enrolled so "all" names two
        // members.
        Prova p = new Prova(cartella).imposta("punishments.staff-withers-max", 1).culto("Zeus", "Anna", 0, 0)
            .run("join Bob", "dio azioneop Zeus entra Bob");
        p.sentito("CONSOLE");
        p.run("dio azioneop Zeus attacca tutti");
        String detto = p.sentito("CONSOLE");
        assertTrue(detto.endsWith("[Faith] Too many players are already chased by a wither (at most 1).\n"
            + "[Faith] Done for 1 players."), detto);
        // Death ends the chase: the slot is free again and the wither goes.
        p.run("wait 2");
        // Which of the two got the wither is not fixed, so the test picks whoever has one.
        String inseguito = withers(p, "Anna").isEmpty() ? "Bob" : "Anna";
        Entity wither = withers(p, inseguito).get(0);
        // Health 0 kills the player, ending the chase.
        giocatore(p, inseguito).setHealth(0);
        p.run("wait 2");
        assertFalse(wither.isValid());
        // With the slot free, a new attack on Bob goes through.
        p.run("dio azioneop Zeus attacca Bob");
        assertEquals("[Faith] Done for 1 players.", p.sentito("CONSOLE"));
        p.ferma();
    }

    @Test
    void azioneopEntraEsciEAzzeraAncheOffline() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0).culto("Hera", "Carla", 200, 200)
            .run("join Bob", "quit Bob");
        p.sentito("CONSOLE");
        // Bob is offline, yet each action works on his saved membership; the last name was never
        // seen.
        p.run("dio azioneop Zeus entra Bob", "dio azioneop Zeus entra Bob", "dio azioneop Hera join Bob",
            "dio azioneop Hera esci Bob", "dio azioneop Hera reset-tentativi Bob", "dio azioneop Zeus entra Nessuno");
        assertEquals(String.join("\n", "[Faith] Bob has joined the cult of Zeus.",
            "[Faith] Bob is already in the cult of Zeus.",
            "[Faith] Bob has moved from the cult of Zeus to the cult of Hera.",
            "[Faith] Bob has left the cult of Hera.", "[Faith] Bob is not a member of Hera.",
            "[Faith] The player Nessuno has never been seen on this server."), p.sentito("CONSOLE"));
        p.sentito("Anna");
        p.run("dio azioneop Zeus reset-attempts Anna");
        assertEquals("[Faith] Zeus forgets your missed missions and punishments.", p.sentito("Anna"));
        assertEquals("[Faith] The missions and punishments of Anna in Zeus have been reset.", p.sentito("CONSOLE"));
        p.ferma();
        String bob = Host.id("Bob").toString();
        // After he left Hera, no member key for Bob is saved in either god.
        assertFalse(salvato("zeus", "Zeus").contains("membri." + bob));
        assertFalse(salvato("hera", "Hera").contains("membri." + bob));
    }

    @Test
    void azzeraRidaIRifiuti() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0).run("dio missione Zeus chiudi",
            "dio missione Zeus PORTA", "Anna /dio rinuncia");
        assertTrue(p.sentito("Anna").contains("You refused the mission. Refusals left: 3."));
        // The reset gives back the refusal, so 4 of 4 are left.
        p.run("dio azioneop Zeus reset-tentativi Anna", "dio missione Zeus PORTA");
        assertTrue(p.sentito("Anna").contains("(4 of 4 refusals left)"));
        p.ferma();
    }

    @Test
    void fedeopMostraImpostaESomma() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0).run("join Bob");
        p.sentito("CONSOLE");
        // A bare number sets the faith, a signed one adds; 55 - 60 would be -5 and is held at 0.
        p.run("dio fedeop Anna", "dfo Anna 50", "dio fedeop anna +5", "dio faithop Anna -60", "dio fedeop Anna 7",
            "dio fedeop Anna molta", "dio fedeop Bob 3", "dio fedeop");
        assertEquals(String.join("\n", "[Faith] Anna is Priest of Zeus with 0 faith.",
            "[Faith] Faith of Anna in Zeus: 0 -> 50.", "[Faith] Faith of Anna in Zeus: 50 -> 55.",
            "[Faith] Faith of Anna in Zeus: 55 -> 0.", "[Faith] Faith of Anna in Zeus: 0 -> 7.",
            "[Faith] Usage: /dio faithop <player> [value]", "[Faith] Bob is not in any cult.",
            "[Faith] Usage: /dio faithop <player> [value]"), p.sentito("CONSOLE"));
        p.ferma();
        assertEquals(7, salvato("zeus", "Zeus").getInt("membri." + Host.id("Anna") + ".fede"));
    }

    @Test
    void owneropNominaIlFondatore() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0).culto("Hera", "Carla", 200, 200)
            .run("dio crea Era", "join Bob");
        p.sentito("Anna");
        p.sentito("CONSOLE");
        // Era was never claimed; Bob, in no cult, becomes Zeus's founder; Anna, already in Zeus,
        // is refused for Hera.
        p.run("dio ownerop Era Bob", "dio ownerop Zeus Bob", "dio ownerop Zeus Bob", "dio ownerop Hera Anna",
            "dio ownerop Zeus Nessuno", "dio ownerop Zeus");
        assertEquals(String.join("\n", "[Faith] Era has never been claimed: it cannot have a founder yet.",
            "[Faith] Bob is now the founder of Zeus.", "[Faith] Bob is already the founder of Zeus.",
            "[Faith] Anna is in the cult of Zeus. They must leave it first.",
            "[Faith] The player Nessuno has never been seen on this server.",
            "[Faith] Usage: /dio ownerop <god> <player>"), p.sentito("CONSOLE"));
        assertTrue(p.sentito("Anna").contains("[Faith] Bob is the new founder of Zeus and becomes a Priest."));
        // an offline player is enrolled directly
        p.run("join Dora", "quit Dora", "dio ownerop Zeus Dora");
        assertTrue(p.sentito("Anna").contains("[Faith] Dora is the new founder of Zeus and becomes a Priest."));
        p.ferma();
        ConfigurationSection zeus = salvato("zeus", "Zeus");
        assertEquals(Host.id("Dora").toString(), zeus.getString("fondatore"));
        assertEquals("SACERDOTE", zeus.getString("membri." + Host.id("Dora") + ".grado"));
        // The old founder keeps the Priest rank.
        assertEquals("SACERDOTE", zeus.getString("membri." + Host.id("Anna") + ".grado"));
    }

    // ----- the operator gate -----

    @Test
    void paroleOpNegateAiNonOp() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 0, 0);
        p.sentito("Anna");
        // Italian words, English words and the short commands are all covered.
        for (String riga : List.of("/dio crea Hera", "/dio elimina Zeus", "/dio raggio Zeus 5", "/dio ricarica",
                "/dio umore Zeus 50", "/dio sfida Zeus", "/dio ostile off", "/dio tempi", "/dio parlaop Zeus tutti hi",
                "/dio azioneop Zeus punisci Anna", "/dio fedeop Anna 9", "/dio ownerop Zeus Anna", "/dio create Hera",
                "/dio mood Zeus 50", "/dpo Zeus tutti hi", "/dao Zeus punisci Anna", "/dfo Anna 9")) {
            p.run("Anna " + riga);
            assertEquals(SCONOSCIUTO, p.sentito("Anna"), riga);
        }
        // Nothing ran: health, radius and faith keep their values.
        assertEquals(20.0, giocatore(p, "Anna").getHealth());
        p.run("op Anna", "Anna /dio crea Hera");
        assertTrue(p.sentito("Anna").contains("A new god is born: Hera!"));
        p.ferma();
        assertEquals(20, salvato("zeus", "Zeus").getInt("raggio"));
        assertEquals(0, salvato("zeus", "Zeus").getInt("membri." + Host.id("Anna") + ".fede"));
    }

    // ----- helpers -----

    /** Anna kills one of each hostile mob the commandments are drawn from (config.yml). */
    private static void uccideIMostri(Prova p) {
        // Each hostile mob the commandment can be drawn from is killed once, whichever is sacred.
        for (String mob : List.of("ZOMBIE", "SKELETON", "SPIDER", "CREEPER", "ENDERMAN", "WITCH", "SLIME", "DROWNED"))
            p.run("Anna kill " + mob);
    }

    /** The god's section as saved in dei/<file>.yml (after the plug-in stopped). */
    private ConfigurationSection salvato(String file, String nome) {
        // The god's section is keyed by its written name under "dei".
        YamlConfiguration y = YamlConfiguration.loadConfiguration(new File(cartella, "plugins/Dio/dei/" + file + ".yml"));
        return y.getConfigurationSection("dei." + nome);
    }

    private static Material blocco(Prova p, int x, int y, int z) {
        return p.console.host().getWorld("world").getBlockAt(x, y, z).getType();
    }

    private static Player giocatore(Prova p, String nome) {
        return p.console.host().getPlayerExact(nome);
    }

    private static int quanti(Player pl, Material m) {
        int n = 0;
        // Adds up stacks across all slots, skipping null slots.
        for (ItemStack s : pl.getInventory().getContents()) if (s != null && s.getType() == m) n += s.getAmount();
        return n;
    }

    /** Withers and wither skeletons within 48 blocks of the player. */
    private static List<Entity> withers(Prova p, String nome) {
        Player pl = giocatore(p, nome);
        // Looks in a 48-block box each way and counts wither skeletons as withers too.
        return pl.getWorld().getNearbyEntities(pl.getLocation(), 48, 48, 48,
            e -> e.getType() == EntityType.WITHER || e.getType() == EntityType.WITHER_SKELETON).stream().toList();
    }
}
