/*
 * Drives the plug-in through scripted server sessions and checks its timed and lifecycle work: the
 * per-second clock, shifting members' stored times across pauses and downtime, handing back kept
 * pledge items, periodic saving, turning old single data files into folders, repairing what a
 * crash left, and what a stop gives back and writes. Each test builds a Prova on its own @TempDir
 * folder, runs script lines through it and ends with ferma(). Several tests then start a new Prova
 * on the same folder to see what the next start reads back. A logging handler attached before each
 * test and removed after it fills registro, which registrato searches. File checks go through
 * aspetta, because the plug-in writes files on its own threads.
 */
package it.f66.dio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameRules;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.Host;

/** Timed and lifecycle jobs (O1-O11): the clock, saving, the start and the stop, quitting. */
class CicloTest {
    /**
     * JUnit gives each test a fresh folder, and every Prova and data path in this class is rooted
     * here, so tests never share saved state.
     */
    @TempDir File cartella;
    /** What the plug-in logs to the server console. */
    private final List<String> registro = new ArrayList<>();
    /**
     * Logger.getLogger returns the one JVM-wide logger for this name, so a handler added to it
     * sees what is logged under "Dio".
     */
    private final Logger logger = Logger.getLogger("Dio");
    private final Handler ascolta = new Handler() {
        @Override
        public void publish(LogRecord r) {
            // Messages can arrive from the plug-in's threads while the test thread searches, so
            // adding here and reading in registrato both lock the list.
            synchronized (registro) {
                registro.add(r.getMessage());
            }
        }

        // Nothing is buffered, so flush and close have no work.
        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void ascolta() {
        // The logger outlives the test instance, so the handler must be removed in smetti, or
        // handlers of earlier tests would stay attached and keep filling their old lists.
        logger.addHandler(ascolta);
    }

    @AfterEach
    void smetti() {
        logger.removeHandler(ascolta);
    }

    @Test
    void lOrologioFaIlGiroDiOgniDioOgniSecondo() {
        // Zeus is founded by Anna with its altar chest at 10 64 10 and the sign above it.
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 10, 10);
        // the altar chest vanishes without any event (another plug-in, an editor)
        Bukkit.getWorld("world").getBlockAt(10, 64, 10).setType(Material.AIR);
        // Reading Anna's messages drains them, so the checks below see only what arrives later.
        p.sentito("Anna");
        p.run("wait 4");
        // Four waits are not enough for the lost altar to be noticed, but six are, and the timings
        // report then counts 6 tick runs, matching the 4 + 2 waits.
        assertFalse(p.sentito("Anna").contains("altar of Zeus is lost"));
        p.run("wait 2");
        assertTrue(p.sentito("Anna").contains("The altar of Zeus is lost! Build a new one."));
        p.sentito("CONSOLE");
        p.run("dio tempi");
        assertTrue(p.sentito("CONSOLE").contains("tick: 6 times"));
        p.ferma();
    }

    @Test
    void iTempiDiChiNonCeRestanoFermi() throws InterruptedException {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 10, 10);
        // Hera and Bob are created after this instant, so it is a lower bound for Bob's original
        // join time, and an upper bound for Anna's.
        long dopoZeus = System.currentTimeMillis();
        // Bob quits, leaving Hera with nobody online before the pause.
        p.culto("Hera", "Bob", 200, 200).run("quit Bob", "wait 1");
        long primaDiHera = dopoZeus;
        // Real time passes with no waits, and the next wait lets the clock see the 1.5 s gap.
        Thread.sleep(1500);
        p.run("wait 1");
        p.ferma();
        // Hera has nobody online: its times moved on by the pause; Zeus, with Anna online, kept its own
        assertTrue(entrato("Hera", "Bob") >= primaDiHera + 1500);
        assertTrue(entrato("Zeus", "Anna") <= dopoZeus);
    }

    @Test
    void alRiavvioITempiSaltanoIlFermo() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 10, 10);
        // ferma stops and saves, so Anna's join time is on disk before it is read.
        p.ferma();
        long prima = entrato("Zeus", "Anna");
        // A heartbeat one hour old in dio.yml, which the next start reads as the moment the server
        // went down.
        scriviBattito(System.currentTimeMillis() - 3_600_000L);
        p = new Prova(cartella);
        p.ferma();
        assertTrue(registrato("The server was off for 60 minutes"));
        long spostato = entrato("Zeus", "Anna") - prima;
        // The shift must be the hour plus less than a minute of slack for the test's own running
        // time: 3,600,000 <= shift < 3,660,000 ms.
        assertTrue(spostato >= 3_600_000L && spostato < 3_660_000L, "moved by " + spostato);

        // a heartbeat from the future moves nothing
        registro.clear();
        prima = entrato("Zeus", "Anna");
        // A heartbeat one hour ahead gives a negative gap, which must be ignored: no log line and
        // Anna's time unchanged.
        scriviBattito(System.currentTimeMillis() + 3_600_000L);
        new Prova(cartella).ferma();
        assertFalse(registrato("The server was off"));
        assertEquals(prima, entrato("Zeus", "Anna"));
    }

    @Test
    void gliOggettiTenutiArrivanoQuandoIlGiocatoreELibero() throws InterruptedException {
        // Bob ends with an incomplete pledge of 2 gold still in the altar.
        Prova p = pegnoAMeta();
        // the incomplete pledge is written at once; the server then crashes
        File dioYml = new File(cartella, "plugins/Dio/dio.yml");
        // The pledge is written by another thread, so the test waits for the key before acting as
        // if the server had crashed.
        aspetta(() -> testo(dioYml).contains("pegni-sospesi"));
        // A new Console on the same folder takes over without the old run being stopped by ferma,
        // so only what dio.yml already held carries over.
        p.console = new Console(cartella, false);
        Dio dio = p.dio();
        // another plug-in holds Bob as he joins
        Bukkit.getPluginManager().registerEvent(PlayerJoinEvent.class, new Listener() { }, EventPriority.LOWEST,
            (l, e) -> dio.pausa(((PlayerJoinEvent) e).getPlayer().getUniqueId(), true), dio, false);
        p.run("join Bob");
        // While Bob is paused nothing is handed out, and one wait right after the pause ends is
        // still not enough.
        assertEquals(0, quanti(p, "Bob", Material.GOLD_INGOT));
        dio.pausa(Host.id("Bob"), false);
        p.run("wait 1");
        assertEquals(0, quanti(p, "Bob", Material.GOLD_INGOT));
        // The hand-back needs real time to pass after the pause is lifted, and only the wait after
        // about five seconds gives back the 2 gold.
        Thread.sleep(5000);
        p.run("wait 1");
        assertTrue(p.sentito("Bob").contains("The items kept for you have been given back to you."));
        assertEquals(2, quanti(p, "Bob", Material.GOLD_INGOT));
        p.ferma();
    }

    @Test
    void chiEntraLiberoLiRiceveSubito() {
        Prova p = pegnoAMeta();
        aspetta(() -> testo(new File(cartella, "plugins/Dio/dio.yml")).contains("pegni-sospesi"));
        p.console = new Console(cartella, false);
        // A join with no pause hands back the 2 gold at once.
        p.run("join Bob");
        assertTrue(p.sentito("Bob").contains("The items kept for you have been given back to you."));
        assertEquals(2, quanti(p, "Bob", Material.GOLD_INGOT));
        p.ferma();
    }

    @Test
    void gliOggettiTenutiScadono() {
        Prova p = pegnoAMeta();
        File dioYml = new File(cartella, "plugins/Dio/dio.yml");
        aspetta(() -> testo(dioYml).contains("pegni-sospesi"));
        p.console = new Console(cartella, false);
        // Stopping turns the kept pledge into a return under resi.<uuid>, dated under
        // resi-dal.<uuid>.
        p.ferma();
        // the leftovers now wait as returns, dated; make them 8 days old
        YamlConfiguration y = YamlConfiguration.loadConfiguration(dioYml);
        UUID bob = Host.id("Bob");
        assertEquals(List.of(new ItemStack(Material.GOLD_INGOT, 2)), y.getList("resi." + bob));
        // 8 days is 8 x 86,400,000 = 691,200,000 ms, past the 7 days named in the expiry log line.
        y.set("resi-dal." + bob, System.currentTimeMillis() - 8 * 86_400_000L);
        salva(y, dioYml);
        // The expiry check has not run within 59 waits and has run by the 60th.
        p = new Prova(cartella).run("wait 59");
        assertFalse(registrato("Items waiting for " + bob));
        p.run("wait 1");
        // this server has not seen Bob yet, so the log names his id
        assertTrue(registrato("Items waiting for " + bob + " expired after 7 days (1 stacks)."));
        p.run("join Bob");
        // Expired items are dropped, so the join hands out nothing.
        assertEquals(0, quanti(p, "Bob", Material.GOLD_INGOT));
        p.ferma();
    }

    @Test
    void salvaDaSoloOgniTantiSecondi() {
        // The save interval is set to 1 second before the god is created.
        Prova p = new Prova(cartella).imposta("data.save-interval-seconds", 1).run("dio crea Zeus");
        File zeus = new File(cartella, "plugins/Dio/dei/zeus.yml");
        // Creating a god does not write its file at once; two waits later the saver has written it
        // on its own thread.
        assertFalse(zeus.exists());
        p.run("wait 2");
        aspetta(zeus::isFile);
        assertTrue(testo(zeus).contains("Zeus:"));
        p.ferma();
    }

    @Test
    void iVecchiFileUniciDiventanoCartelle() {
        // Builds data of each kind: two cults, one faction, a chest under a [KEY] sign and the
        // diamonds Anna put in it.
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 10, 10).run("dio crea Hera",
            "join Bob", "Bob /fazione crea Rossi", "Bob place CHEST 300 64 300", "Bob sign 300 65 300 [FACTION]|Rossi||",
            "Anna place CHEST 200 64 200", "Anna sign 200 65 200 [KEY]|||", "Anna click 200 64 200",
            "Anna put DIAMOND 5", "Anna close");
        p.ferma();
        File dati = new File(cartella, "plugins/Dio");
        // Each data folder is folded back into one file by inUnFile, and dio.yml is deleted, so
        // the next start finds only the single-file layout.
        for (String nome : new String[] {"dei", "fazioni", "serrature", "metrica"}) inUnFile(new File(dati, nome));
        new File(dati, "dio.yml").delete();

        p = new Prova(cartella).run("join Anna", "Anna /dio info Zeus");
        // The next start converts and logs the counts, and Anna's membership survives, as /dio
        // info shows.
        assertTrue(registrato("Old data converted: 2 cults, 1 members, 1 factions, 1 locks, 1 players."));
        assertTrue(p.sentito("Anna").contains("Founder: Anna - members: 1"));
        // The lock file name holds ':' percent-encoded as %3A.
        for (String f : new String[] {"dei/zeus.yml", "dei/hera.yml", "fazioni/rossi.yml", "serrature/world%3A0%3A0.yml",
                "metrica/" + Host.id("Anna") + ".yml"}) assertTrue(new File(dati, f).isFile(), f);
        // The old files are moved into exactly one backup- folder, and the old dei.yml is gone
        // from the data folder.
        File[] backup = dati.listFiles((d, n) -> n.startsWith("backup-"));
        assertEquals(1, backup.length);
        assertTrue(new File(backup[0], "dei.yml").isFile() && !new File(dati, "dei.yml").exists());
        p.ferma();
    }

    @Test
    void unaCartellaConDatiNonSiConverteDiNuovo() throws IOException {
        new Prova(cartella).run("dio crea Zeus").ferma();
        File dati = new File(cartella, "plugins/Dio");
        // A dei.yml is written beside an existing dei folder, holding a god named Hera.
        String hera = testo(new File(dati, "dei/zeus.yml")).replace("Zeus", "Hera");
        Files.writeString(new File(dati, "dei.yml").toPath(), hera);
        // With the dei folder already present no conversion runs: Hera is not loaded, dei.yml
        // stays byte for byte, and no backup is made.
        Prova p = new Prova(cartella).run("dio info Hera");
        assertEquals("[Faith] There is no god named Hera.", p.sentito("CONSOLE"));
        assertEquals(hera, testo(new File(dati, "dei.yml")));
        assertEquals(0, dati.listFiles((d, n) -> n.startsWith("backup-")).length);
        p.ferma();
    }

    @Test
    void unFileRottoNonSiConverteESiTiene() throws IOException {
        File dati = new File(cartella, "plugins/Dio");
        dati.mkdirs();
        // An unterminated flow list is not readable YAML; "fazioni: [Rossi\n" is 16 bytes, the
        // count the log line reports.
        Files.writeString(new File(dati, "fazioni.yml").toPath(), "fazioni: [Rossi\n");
        Files.writeString(new File(dati, "dio.yml").toPath(), "battito: {1\n");
        Prova p = new Prova(cartella);
        // The plug-in still enables with both files broken.
        assertTrue(p.dio().isEnabled());
        assertTrue(registrato("fazioni.yml looks broken (16 bytes, nothing readable)."));
        assertTrue(new File(dati, "fazioni.yml").isFile());
        // The broken dio.yml is copied aside once as dio.yml.rotto-<suffix> with its exact
        // content, while fazioni.yml stays where it was.
        File[] copie = dati.listFiles((d, n) -> n.startsWith("dio.yml.rotto-"));
        assertEquals(1, copie.length);
        assertEquals("battito: {1\n", testo(copie[0]));
        p.ferma();
    }

    @Test
    void allAvvioSiRimetteAPostoCioCheUnCrashHaLasciato() throws IOException {
        File dati = new File(cartella, "plugins/Dio");
        dati.mkdirs();
        // what a run that crashed mid-activity left in dio.yml
        Files.writeString(new File(dati, "dio.yml").toPath(), "pvp-aperti:\n- world\nsospeso-crolli:\n"
            + "- world;5;70;5;AIR;minecraft:stone\n- world;x;70;6;AIR;minecraft:stone\n"
            // a block turned to dirt, then crumbled to air: it goes back to stone
            + "- world;7;70;7;DIRT;minecraft:stone\n- world;7;70;7;AIR;minecraft:dirt\nbattito: "
            + System.currentTimeMillis() + "\n");
        Prova p = new Prova(cartella);
        World w = Bukkit.getWorld("world");
        // The world listed under pvp-aperti has its PVP rule set back to false.
        assertEquals(false, w.getGameRuleValue(GameRules.PVP));
        assertEquals(Material.STONE, w.getBlockAt(5, 70, 5).getType());
        assertEquals(Material.AIR, w.getBlockAt(6, 70, 6).getType());
        assertEquals(Material.STONE, w.getBlockAt(7, 70, 7).getType());
        p.ferma();
        String resto = testo(new File(dati, "dio.yml"));
        // After repair and a stop, neither recovery list remains in dio.yml.
        assertFalse(resto.contains("pvp-aperti") || resto.contains("sospeso-crolli"), resto);
    }

    @Test
    void lArrestoRendeChiudeESalva() {
        // /dio tabella gives Anna her own scoreboard, no longer the main one.
        Prova p = pegnoAMeta().run("Anna /dio tabella", "wait 1");
        Player anna = Bukkit.getPlayerExact("Anna");
        assertTrue(anna.getScoreboard() != Bukkit.getScoreboardManager().getMainScoreboard());
        // Bob reopens the pledge and adds 1 iron, and Hera is created but not yet saved.
        p.run("Bob /dio sacrificio", "Bob put IRON_INGOT 1", "dio crea Hera");
        p.ferma();
        // the open pledge is given back (Bob has all he had), the board taken down, the new god written
        assertEquals(40, quanti(p, "Bob", Material.GOLD_INGOT));
        assertEquals(40, quanti(p, "Bob", Material.IRON_INGOT));
        assertTrue(anna.getScoreboard() == Bukkit.getScoreboardManager().getMainScoreboard());
        assertTrue(new File(cartella, "plugins/Dio/dei/hera.yml").isFile());
    }

    @Test
    void iTempiVannoInUnCsv() {
        Prova p = new Prova(cartella);
        File csv = new File(cartella, "plugins/Dio/tempi.csv");
        // With timings off nothing is written even after two 1-second periods.
        p.imposta("timings.enabled", false).imposta("timings.csv-seconds", 1).run("wait 2");
        assertFalse(csv.exists());
        p.imposta("timings.enabled", true).run("wait 2");
        // The file is written asynchronously; a _tick line shows a period has been flushed after
        // the header.
        aspetta(() -> testo(csv).contains(";_tick;"));
        assertTrue(testo(csv).startsWith(Tempi.INTESTAZIONE_CSV));
        assertTrue(testo(csv).contains(";tick;"));
        p.ferma();
    }

    @Test
    void siContanoLeCasseDiCasa() {
        // Only the chest under a [KEY] sign is recorded: its diamonds under world|200|64|200,
        // while the emeralds in the unsigned chest are left out.
        Prova p = new Prova(cartella).run("join Carla",
            "Carla place CHEST 200 64 200", "Carla sign 200 65 200 [KEY]|||",
            "Carla click 200 64 200", "Carla put DIAMOND 5", "Carla close",
            "Carla place CHEST 220 64 220", "Carla click 220 64 220", "Carla put EMERALD 3", "Carla close");
        p.ferma();
        String foto = testo(new File(cartella, "plugins/Dio/metrica/" + Host.id("Carla") + ".yml"));
        assertTrue(foto.contains("world|200|64|200") && foto.contains("DIAMOND 5"), foto);
        assertFalse(foto.contains("EMERALD"), foto);
    }

    @Test
    void siTengonoSoloGliUltimiContenitori() {
        // With home-only off and room for one container, the later emerald chest replaces the
        // diamond one.
        Prova p = new Prova(cartella).imposta("metrics.home-only", false).imposta("metrics.containers-per-player", 1)
            .run("join Carla", "Carla place CHEST 200 64 200", "Carla click 200 64 200", "Carla put DIAMOND 5",
                "Carla close", "Carla place CHEST 220 64 220", "Carla click 220 64 220", "Carla put EMERALD 3",
                "Carla close");
        p.ferma();
        String foto = testo(new File(cartella, "plugins/Dio/metrica/" + Host.id("Carla") + ".yml"));
        assertTrue(foto.contains("EMERALD 3") && !foto.contains("DIAMOND"), foto);
    }

    @Test
    void chiEsceLasciaPausaETurno() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 10, 10);
        Dio dio = p.dio();
        UUID anna = Host.id("Anna");
        // Anna is paused by hand, and the notimerstaff mission marks her exempt.
        dio.pausa(anna, true);
        p.run("dio missione Zeus notimerstaff Anna");
        assertTrue(dio.inPausa(anna) && dio.esentato(anna));
        // Quitting clears both marks, and after rejoining her cult shows as active.
        p.run("quit Anna", "join Anna");
        assertFalse(dio.inPausa(anna) || dio.esentato(anna));
        p.sentito("Anna");
        p.run("Anna /dio info Zeus");
        assertTrue(p.sentito("Anna").contains("Zeus [ZEUS] active"));
        p.ferma();
    }

    /** Zeus claimed by Anna; Bob left it, came back to the altar and put 2 of the pledged gold in. */
    private Prova pegnoAMeta() {
        Prova p = new Prova(cartella).culto("Zeus", "Anna", 10, 10);
        // Bob joins Zeus by clicking the altar sign, leaves it, takes 40 gold and 40 iron and an
        // empty hand, and clicks again to be asked for a pledge.
        p.run("join Bob", "Bob click 10 65 10", "Bob /dio esci", "Bob give STICK", "Bob give GOLD_INGOT 40",
            "Bob give IRON_INGOT 40", "Bob hold AIR", "Bob click 10 65 10");
        assertTrue(p.sentito("Bob").contains("Zeus wants a pledge before you can come back."));
        // Only 2 gold go in before the chest closes, so the pledge stays incomplete.
        p.run("Bob /dio sacrificio", "Bob put GOLD_INGOT 2", "Bob close");
        assertTrue(p.sentito("Bob").contains("Use /dio sacrifice to reopen the chest."));
        return p;
    }

    private static int quanti(Prova p, String chi, Material m) {
        int n = 0;
        // The player is looked up through the current console's host, so after p.console is
        // replaced the new server's inventory is counted; empty slots are null.
        for (ItemStack s : ((Player) p.console.host().getOfflinePlayer(Host.id(chi))).getInventory().getContents())
            if (s != null && s.getType() == m) n += s.getAmount();
        return n;
    }

    private long entrato(String dio, String chi) {
        // Reads the join time from the god's saved file, named by the lower-cased god name under
        // dei/.
        YamlConfiguration y = YamlConfiguration.loadConfiguration(
            new File(cartella, "plugins/Dio/dei/" + dio.toLowerCase() + ".yml"));
        // getLong would give 0 for a missing member, so the entry must exist first.
        assertNotNull(y.get("dei." + dio + ".membri." + Host.id(chi)));
        return y.getLong("dei." + dio + ".membri." + Host.id(chi) + ".entrato");
    }

    private void scriviBattito(long quando) {
        File f = new File(cartella, "plugins/Dio/dio.yml");
        // Only battito is overwritten; the other keys in dio.yml are saved back unchanged.
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        y.set("battito", quando);
        salva(y, f);
    }

    /** Merges a folder of data files into the old single file, then removes the folder. */
    private static void inUnFile(File cartella) {
        YamlConfiguration tutto = new YamlConfiguration();
        for (File f : cartella.listFiles()) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
            // Copies leaf values by full dotted path, so sections from several files merge instead
            // of one replacing another.
            for (String k : y.getKeys(true)) if (!y.isConfigurationSection(k)) tutto.set(k, y.get(k));
            f.delete();
        }
        // The folder is empty once its files are deleted, so it can be removed; the merged file is
        // then named after it, e.g. dei becomes dei.yml.
        cartella.delete();
        salva(tutto, new File(cartella.getPath() + ".yml"));
    }

    private boolean registrato(String parte) {
        synchronized (registro) {
            // Log records may have a null message, which never matches.
            return registro.stream().anyMatch(r -> r != null && r.contains(parte));
        }
    }

    private static void salva(YamlConfiguration y, File f) {
        try {
            y.save(f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String testo(File f) {
        try {
            // A missing file reads as "", so aspetta conditions simply stay false until the file
            // appears.
            return f.isFile() ? Files.readString(f.toPath()) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Files are written by the plug-in's own threads: waits up to 5 s. */
    private static void aspetta(BooleanSupplier fatto) {
        // The condition is checked before each 50 ms sleep, about 100 checks at most, and the test
        // fails once 5 s have passed.
        for (long fine = System.currentTimeMillis() + 5000; !fatto.getAsBoolean(); ) {
            assertTrue(System.currentTimeMillis() < fine, "not written in 5 s");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked, so the BooleanSupplier loop needs no throws
                // clause.
                throw new IllegalStateException(e);
            }
        }
    }
}
