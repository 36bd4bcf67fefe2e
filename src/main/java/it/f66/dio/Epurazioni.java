package it.f66.dio;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Pillager;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Raider;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Vindicator;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Le epurazioni: vicino a un giocatore si costruisce una casa con staccionata e una famiglia di
 * villici, protetta da un sigillo finché restano difensori. L'epurazione riesce quando la famiglia
 * è morta e la casa è distrutta abbastanza. Alla fine il terreno torna com'era grazie alla foto
 * presa prima di costruire.
 */
final class Epurazioni implements Listener {

	/** Un blocco della pianta, relativo al centro della casa. */
	record Pezzo(int dx, int dy, int dz, String dati, boolean conta) {
		String materiale() {
			int parentesi = dati.indexOf('[');
			// This strips the namespace and block state to get an enum-style name. Example:
			// "minecraft:oak_log[axis=x]" gives OAK_LOG.
			return (parentesi < 0 ? dati : dati.substring(0, parentesi)).replace("minecraft:", "").toUpperCase(Locale.ROOT);
		}
	}

	private final Dio plugin;

	/** Posti della famiglia: padre, madre e figli. */
	static final int[][] POSTI = {{-5, 4}, {5, 4}, {-4, -6}, {4, -6}, {0, 6}};

	/** Posti in cui nascono i golem. */
	static final int[][] POSTI_GOLEM = {{6, -6}, {-6, -6}, {6, 6}, {-6, 6}};
	/** Quanti punti scegliere a caso prima di rinunciare a cercare un posto libero. */
	static final int TENTATIVI = 32;

	/** Quanto la foto scende sotto il pavimento. */
	static final int FOTO_SOTTO = 4;
	/** Quanto la foto sale sopra il pavimento. */
	static final int FOTO_SOPRA = 24;
	/** Dislivello massimo del terreno su cui si costruisce. */
	static final int DISLIVELLO = 3;

	/** Un blocco della casa com'era appena costruito: serve a contare quanto è stato distrutto. */
	record Atteso(int x, int y, int z, Material materiale) {
	}

	static final class Casa {
		String id;
		World mondo;
		int x;
		int y;
		int z;
		/** I blocchi della casa che contano per la percentuale di distruzione. */
		final List<Atteso> attesi = new ArrayList<>();
		/** I paletti e il cancello della staccionata. */
		final List<int[]> paletti = new ArrayList<>();
		final Set<UUID> famiglia = new HashSet<>();
		int quanti;
		int morti;
		/** Il padre e la madre, che all'allarme vengono armati. */
		UUID padre;
		UUID madre;
		/** Golem e genitori armati: finché ne resta uno il sigillo tiene. */
		final Set<UUID> difensori = new HashSet<>();
		/**
		 * The seal starts closed and only reopens when a new house is built; nothing sets it back
		 * to true.
		 */
		boolean sigillata = true;
		long nati;
		/** Ultimo colpo di ogni golem, per la pausa tra un masso e l'altro. */
		final Map<UUID, Long> ultimoColpo = new HashMap<>();
		/**
		 * This counts golems ever spawned, not golems alive. A killed golem is replaced only when
		 * more players raise the target from golem().
		 */
		int golemNati;
		boolean allarme;
		/** Vero mentre i genitori vengono armati, un passo per tick. */
		boolean armando;
		/** Almeno un giocatore è da inseguire: i difensori lasciano stare i mostri. */
		boolean ingaggiati;
		long allarmeDa;
		boolean portaChiusa = true;
		BossBar barra;
		/** I chunk tenuti caricati fino al ripristino. */
		final List<long[]> chunk = new ArrayList<>();
		int percentuale;
		/**
		 * This is set only by the last build step. passo() does nothing until then, and damage or
		 * breaking blocks cannot start the alarm before it.
		 */
		boolean pronta;
		/** Lo stato dei blocchi prima della costruzione, una riga per blocco. */
		List<String> foto;
	}

	private final Random random = new Random();
	private final File file;
	/**
	 * Insertion order decides which house answers first in sigillata() and fuoriDallaCasa() when
	 * areas overlap.
	 */
	private final Map<String, Casa> case_ = new LinkedHashMap<>();
	/** Il meteo di ogni mondo prima del sereno: pioggia, tuono e le tre durate. */
	private final Map<String, long[]> meteo = new HashMap<>();
	/** Quante epurazioni tengono sereno ogni mondo. */
	private final Map<String, Integer> sereni = new HashMap<>();
	/** Vero mentre il meteo lo cambiamo noi, così gli eventi non vengono annullati. */
	private boolean rimettendoMeteo;
	/** Ultimo avviso di fuoco spento per mondo: al massimo uno ogni mezz'ora. */
	private final Map<String, Long> avvisiFuoco = new HashMap<>();
	/** Ultimo messaggio di rifiuto per giocatore. */
	private final Map<UUID, Long> negati = new HashMap<>();
	/** Vero mentre un masso fa danno, così non conta come colpo corpo a corpo del golem. */
	private boolean lanciando;
	/** Lavori sui blocchi, eseguiti pochi millisecondi per tick. */
	private final ArrayDeque<Runnable> coda = new ArrayDeque<>();
	private BukkitTask lavoro;
	/** In spegnimento: coda e disco lavorano subito, senza aspettare i tick. */
	private boolean subito;
	/** Un thread solo per scrivere su disco le foto e il file delle epurazioni. */
	private final ExecutorService disco =
		Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "Dio-epurazioni");
			// A daemon thread does not keep the JVM running; spegnimento() waits for it
			// explicitly.
			t.setDaemon(true);
			return t;
		});
	/** La scrittura di una foto in corso: va finita prima di proseguire con la coda. */
	private Future<?> aspetta;

	private Future<?> suDisco(Runnable cosa) {
		if (subito) {
			cosa.run();
			return CompletableFuture.completedFuture(null);
		}
		return disco.submit(cosa);
	}

	/** Aspetta che la scrittura in corso sia finita. */
	private void attendi() {
		// An error is only logged and aspetta is cleared anyway, so a failed write does not stop
		// the queue and the build goes on without a file.
		if (aspetta == null) return;
		try {
			aspetta.get();
		} catch (InterruptedException interrotto) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException rotto) {
			plugin.getLogger().warning(Lang.t(null, "purge.save-error", "error", rotto.getCause()));
		}
		aspetta = null;
	}

	/** Distanza entro cui, durante l'allarme, si può colpire la famiglia. */
	static final int TIRO = 30;
	/** Distanza entro cui i difensori inseguono. */
	static final int INSEGUE = 40;

	Epurazioni(Dio plugin) {
		this.plugin = plugin;
		this.segno = new NamespacedKey(plugin, "epurazione");
		this.file = new File(plugin.getDataFolder(), "epurazioni.yml");
	}

	/** La pianta della casa, del giardino e della staccionata, relativa al centro. */
	static List<Pezzo> pianta() {
		List<Pezzo> pezzi = new ArrayList<>();
		int m = STACCIONATA;
		// L'orto e il vialetto verso sud.
		for (int x = -m - 1; x <= m + 1; x++) {
			for (int z = -m - 1; z <= m + 1; z++) {
				// The inner 7x7 is left to the floor loop. DISLIVELLO also sets the house
				// half-width throughout pianta(), so changing the allowed slope reshapes the
				// house.
				if (Math.abs(x) <= DISLIVELLO && Math.abs(z) <= DISLIVELLO) continue;
				// The path runs from z = 4 to z = 9 at x = 0, from the door to the gate.
				boolean stradone = x == 0 && z >= DISLIVELLO + 1 && z <= m;
				pezzi.add(new Pezzo(x, -1, z, stradone ? "minecraft:dirt_path" : "minecraft:grass_block", false));
			}
		}
		// Il pavimento.
		for (int x = -DISLIVELLO; x <= DISLIVELLO; x++) {
			for (int z = -DISLIVELLO; z <= DISLIVELLO; z++) {
				pezzi.add(new Pezzo(x, -1, z, "minecraft:oak_planks", true));
			}
		}
		// Le pareti, con finestre e porta.
		for (int x = -DISLIVELLO; x <= DISLIVELLO; x++) {
			for (int z = -DISLIVELLO; z <= DISLIVELLO; z++) {
				if (Math.abs(x) != DISLIVELLO && Math.abs(z) != DISLIVELLO) continue;
				for (int y = 0; y <= DISLIVELLO; y++) pezzi.add(new Pezzo(x, y, z, parete(x, y, z), true));
			}
		}
		// La cornice di tronchi sopra le pareti.
		for (int x = -DISLIVELLO; x <= DISLIVELLO; x++) {
			for (int z = -DISLIVELLO; z <= DISLIVELLO; z++) {
				if (Math.abs(x) != DISLIVELLO && Math.abs(z) != DISLIVELLO) continue;
				String tronco = Math.abs(z) == DISLIVELLO ? "minecraft:oak_log[axis=x]" : "minecraft:oak_log[axis=z]";
				pezzi.add(new Pezzo(x, DISLIVELLO + 1, z, tronco, true));
			}
		}
		// I due timpani.
		for (int x : new int[] {-DISLIVELLO, DISLIVELLO}) {
			for (int y = DISLIVELLO + 2; y <= DISLIVELLO * 2 + 1; y++) {
				// The gable narrows by one block per row: with DISLIVELLO = 3, rows 5, 6 and 7 are
				// 5, 3 and 1 blocks wide.
				int semi = DISLIVELLO * 2 + 1 - y;
				for (int z = -semi; z <= semi; z++) pezzi.add(new Pezzo(x, y, z, "minecraft:oak_planks", true));
			}
		}
		// Il tetto a due falde, chiuso da mezze lastre sul colmo.
		for (int x = -4; x <= 4; x++) {
			// The stairs overhang one block past the walls (x from -4 to 4). The slab height 8
			// matches DISLIVELLO * 2 + 2 only for DISLIVELLO = 3.
			for (int gradino = 0; gradino <= 3; gradino++) {
				int y = DISLIVELLO + 1 + gradino;
				pezzi.add(new Pezzo(x, y, -4 + gradino, "minecraft:spruce_stairs[facing=south,half=bottom]", true));
				pezzi.add(new Pezzo(x, y, 4 - gradino, "minecraft:spruce_stairs[facing=north,half=bottom]", true));
			}
			pezzi.add(new Pezzo(x, 8, 0, "minecraft:spruce_slab[type=bottom]", true));
		}
		// L'arredamento.
		pezzi.add(new Pezzo(-2, 0, -2, "minecraft:crafting_table", false));
		pezzi.add(new Pezzo(-2, 1, -2, "minecraft:lantern[hanging=false]", false));
		pezzi.add(new Pezzo(2, 0, -2, "minecraft:chest[facing=south]", false));
		pezzi.add(new Pezzo(-2, 0, 1, "minecraft:red_bed[facing=east,part=foot]", false));
		pezzi.add(new Pezzo(-1, 0, 1, "minecraft:red_bed[facing=east,part=head]", false));
		pezzi.add(new Pezzo(1, 0, 1, "minecraft:white_bed[facing=west,part=foot]", false));
		pezzi.add(new Pezzo(2, 0, 1, "minecraft:white_bed[facing=west,part=head]", false));
		pezzi.add(new Pezzo(2, 0, -1, "minecraft:potted_poppy", false));
		pezzi.add(new Pezzo(1, 1, 2, "minecraft:oak_button[face=wall,facing=north]", false));
		// La staccionata, con il cancello a sud e una lanterna su ogni angolo.
		for (int x = -m; x <= m; x++) {
			for (int z = -m; z <= m; z++) {
				if (Math.abs(x) != m && Math.abs(z) != m) continue;
				// The gate sits on the same line as the path and the door.
				if (x == 0 && z == m) pezzi.add(new Pezzo(x, 0, z, "minecraft:oak_fence_gate[facing=south,open=false]", false));
				else {
					pezzi.add(new Pezzo(x, 0, z, "minecraft:oak_fence" + facce(x, z), false));
					if (Math.abs(x) == m && Math.abs(z) == m) pezzi.add(new Pezzo(x, 1, z, "minecraft:lantern[hanging=false]", false));
				}
			}
		}
		// I fiori intorno alla casa.
		pezzi.add(new Pezzo(-4, 0, -4, "minecraft:poppy", false));
		pezzi.add(new Pezzo(4, 0, -4, "minecraft:dandelion", false));
		pezzi.add(new Pezzo(-4, 0, 4, "minecraft:oxeye_daisy", false));
		pezzi.add(new Pezzo(4, 0, 4, "minecraft:cornflower", false));
		return pezzi;
	}

	/** Le pareti: tronchi agli spigoli, porta di ferro a sud, finestre e assi. */
	private static String parete(int x, int y, int z) {
		if (Math.abs(x) == DISLIVELLO && Math.abs(z) == DISLIVELLO) return "minecraft:oak_log[axis=y]";
		// porta() looks for the door at exactly this spot, x = 0 and z = +DISLIVELLO, on rows 0
		// and 1.
		if (z == DISLIVELLO && x == 0 && y <= 1) {
			return "minecraft:iron_door[facing=north,half=" + (y == 0 ? "lower" : "upper")
				+ ",hinge=left,open=false,powered=false]";
		}
		boolean finestra = (y == 1 || y == 2) && ((z == -DISLIVELLO && Math.abs(x) == 1)
			|| (Math.abs(x) == DISLIVELLO && Math.abs(z) == 1)
			|| (z == DISLIVELLO && Math.abs(x) == 2));
		if (finestra) {
			return Math.abs(z) == DISLIVELLO ? "minecraft:glass_pane[east=true,west=true]"
				: "minecraft:glass_pane[north=true,south=true]";
		}
		return "minecraft:oak_planks";
	}

	/** Le connessioni di un paletto con i vicini lungo la staccionata. */
	private static String facce(int x, int z) {
		List<String> volte = new ArrayList<>();
		int m = STACCIONATA;
		// Posts on the north and south sides connect east unless on the east corner, and west
		// unless on the west corner. Posts on the east and west sides connect the same way along
		// z. Example: the corner (9, 9) gets west=true and north=true.
		if (Math.abs(z) == m && x < m) volte.add("east=true");
		if (Math.abs(z) == m && x > -m) volte.add("west=true");
		if (Math.abs(x) == m && z < m) volte.add("south=true");
		if (Math.abs(x) == m && z > -m) volte.add("north=true");
		return volte.isEmpty() ? "" : "[" + String.join(",", volte) + "]";
	}

	static int percentuale(int parziale, int totale) {
		// The multiplication is in long, so large counts cannot overflow. A total of zero or less
		// gives 0. Example: 37 of 120 gives 30.
		return totale <= 0 ? 0 : (int) (parziale * 100L / totale);
	}

	/** Compiuta quando tutta la famiglia è morta e la casa è distrutta quanto serve. */
	static boolean compiuta(int morti, int quanti, int percentuale, int serve) {
		// quanti > 0 keeps a house that has no family yet from counting as done.
		return quanti > 0 && morti >= quanti && percentuale >= serve;
	}

	/** Un giocatore in questa zona intorno al centro fa scattare l'allarme. */
	static boolean inAllarme(double dx, double dy, double dz) {
		// This is a square of 13.5 blocks each way around the center. There is no upper height
		// limit, and the lower limit is 10 blocks below the floor.
		double a = 13.5;
		return Math.abs(dx) <= a && Math.abs(dz) <= a && dy >= -10;
	}

	/** La zona protetta dal sigillo. */
	static boolean nelSigillo(int dx, int dy, int dz) {
		// This is an 11x11 box from the layer under the floor to 10 above it, which covers the
		// roof slab at 8.
		return Math.abs(dx) <= 5 && Math.abs(dz) <= 5 && dy >= -1 && dy <= 10;
	}

	static boolean sullaStaccionata(int dx, int dy, int dz) {
		return dy == 0 && Math.max(Math.abs(dx), Math.abs(dz)) == STACCIONATA;
	}

	static boolean angolo(int dx, int dz) {
		return Math.abs(dx) == STACCIONATA && Math.abs(dz) == STACCIONATA;
	}

	/** Quanti golem in campo: uno ogni due giocatori presenti, entro il massimo. */
	static int golem(int uomini, int massimo) {
		// Examples: 0 or 1 player gives 1 golem, 3 give 2, 5 give 3. There is always at least 1,
		// even if massimo is below 1.
		return Math.max(1, Math.min(massimo, 1 + Math.max(0, uomini - 1) / 2));
	}

	static boolean aTiro(double dx, double dz) {
		// Squared distances avoid a square root. The cast keeps the product in double.
		return dx * dx + dz * dz <= (double) TIRO * TIRO;
	}

	static boolean inseguito(double dx, double dz) {
		return dx * dx + dz * dz <= (double) INSEGUE * INSEGUE;
	}

	/**
	 * Quando un difensore può puntare: i giocatori solo durante l'allarme, i mostri che non sono
	 * difensori solo se non c'è nessun giocatore da inseguire.
	 */
	static boolean puoMirare(boolean uomo, boolean nemico, boolean difensore, boolean allarme, boolean ingaggiati) {
		if (uomo) return allarme;
		// difensore is true for any marked entity of any house, so defenders never target another
		// house's villagers or golems.
		return nemico && !difensore && !ingaggiati;
	}

	/** Raggio dell'area spianata. */
	static final int SPIANATA = 10;
	/** Raggio dell'area fotografata e rimessa a posto. */
	static final int FOTO = 11;
	/** Raggio in cui non devono esserci blocchi lavorati. */
	static final int LAVORATI = 14;
	/** Distanza della staccionata dal centro. */
	static final int STACCIONATA = 9;
	static final int ALLARME = 4;

	/** Un golem lancia un masso al più ogni tre secondi. */
	static boolean masso(long ora, long ultimo) {
		return ora - ultimo >= 3000;
	}

	/**
	 * Una ricerca aperta per divinità: prova punti a caso intorno a un giocatore, una colonna per
	 * passo. Quando finisce esegue le attese.
	 */
	private static final class Ricerca {
		World mondo;
		int px;
		int pz;
		/** Le zone in cui non si può costruire. */
		List<double[]> zone;
		int prove;
		/** Il punto in esame e la colonna a cui si è arrivati. */
		int[] esame;
		int riga;
		/** null se non ha trovato nulla; altrimenti dove costruire. */
		int[] trovato;
		boolean finita;
		long quando;
		final List<Runnable> attese = new ArrayList<>();
	}

	private final Map<String, Ricerca> ricerche = new HashMap<>();
	private BukkitTask cercatore;
	/** A turno, una ricerca diversa va per prima. */
	private int turnoRicerca;

	/**
	 * Avvia la ricerca di un posto o, se è già finita da poco con successo, costruisce la casa.
	 * Vero solo quando la casa è stata avviata.
	 */
	boolean prepara(Modello.Divinita divinita, Missioni.Attiva attiva, List<Player> uomini) {
		String chiave = divinita.nome.toLowerCase(Locale.ROOT);
		Ricerca ricerca = ricerche.get(chiave);
		// A search still running answers false every time until it ends.
		if (ricerca != null && !ricerca.finita) return false;
		if (ricerca != null) {
			ricerche.remove(chiave);
			// The result is used once and then dropped. A failure, or a result older than two
			// minutes, means a new search on the next call.
			if (ricerca.trovato == null || System.currentTimeMillis() - ricerca.quando > 120_000) return false;
			if (!Costruzioni.caricati(ricerca.mondo, ricerca.trovato[0], ricerca.trovato[2], FOTO)) return false;
			return costruisciQui(divinita, attiva, ricerca.mondo, ricerca.trovato);
		}
		List<Player> qui = new ArrayList<>();
		// Only overworld players can host a house.
		for (Player uomo : uomini) if (uomo.getWorld().getEnvironment() == World.Environment.NORMAL) qui.add(uomo);
		if (qui.isEmpty()) return false;
		Player uomo = qui.get(random.nextInt(qui.size()));
		World mondo = uomo.getWorld();
		if (fuocoSpento(mondo)) {
			avvisaFuoco(mondo);
			return false;
		}
		ricerca = new Ricerca();
		ricerca.mondo = mondo;
		ricerca.px = uomo.getLocation().getBlockX();
		ricerca.pz = uomo.getLocation().getBlockZ();
		ricerca.zone = plugin.costruzioni.zoneMms(mondo.getName());
		ricerche.put(chiave, ricerca);
		// The timer is started once and cancelled by cerca() when no search is left open.
		if (cercatore == null) cercatore = Bukkit.getScheduler().runTaskTimer(plugin, this::cerca, 1L, 1L);
		return false;
	}

	boolean cercando(Modello.Divinita divinita) {
		Ricerca ricerca = ricerche.get(divinita.nome.toLowerCase(Locale.ROOT));
		return ricerca != null && !ricerca.finita;
	}

	/** Subito se non c'è una ricerca in corso, altrimenti quando finisce. */
	void quandoFinita(Modello.Divinita divinita, Runnable dove) {
		Ricerca ricerca = ricerche.get(divinita.nome.toLowerCase(Locale.ROOT));
		// An unknown search also counts as finished, so the action runs at once.
		if (ricerca == null || ricerca.finita) dove.run();
		else ricerca.attese.add(dove);
	}

	void dimentica(Modello.Divinita divinita) {
		// A search forgotten here never finishes, so its waiting actions are never run.
		ricerche.remove(divinita.nome.toLowerCase(Locale.ROOT));
	}

	private void cerca() {
		// Le ricerche finite da più di due minuti non servono più.
		if (!ricerche.isEmpty()) {
			long ora = System.currentTimeMillis();
			ricerche.values().removeIf(r -> r.finita && ora - r.quando > 120_000);
		}
		// This 3 ms budget per tick is shared by all open searches.
		long fine = System.nanoTime() + 3_000_000L;
		boolean vivo = false;
		List<Ricerca> aperte = new ArrayList<>();
		for (Ricerca r : ricerche.values()) if (!r.finita) aperte.add(r);
		// The starting search rotates each tick so that none is starved. floorMod keeps the index
		// valid after the counter wraps negative.
		int da = aperte.isEmpty() ? 0 : Math.floorMod(turnoRicerca++, aperte.size());
		for (int k = 0; k < aperte.size(); k++) {
			Ricerca ricerca = aperte.get((da + k) % aperte.size());
			// The first search always makes at least one step, so progress never stalls when the
			// budget is already used.
			if (k == 0) {
				// La prima fa almeno un passo anche se il tempo è già finito.
				do passoRicerca(ricerca); while (!ricerca.finita && System.nanoTime() < fine);
			} else {
				while (!ricerca.finita && System.nanoTime() < fine) passoRicerca(ricerca);
			}
			if (!ricerca.finita) vivo = true;
		}
		if (!vivo && cercatore != null) {
			cercatore.cancel();
			cercatore = null;
		}
	}

	private void passoRicerca(Ricerca ricerca) {
		if (ricerca.esame == null) {
			// After TENTATIVI candidates, including rejected ones, the search ends with no result.
			if (ricerca.prove >= TENTATIVI) {
				finisci(ricerca, null);
				return;
			}
			ricerca.prove++;
			// A null candidate leaves esame null, so the next step draws another.
			ricerca.esame = candidato(ricerca.mondo, ricerca.px, ricerca.pz, ricerca.zone);
			ricerca.riga = -LAVORATI;
			return;
		}
		int[] c = ricerca.esame;
		// Each step checks one column of 29 blocks along z. A candidate needs 29 clean columns,
		// from -LAVORATI to +LAVORATI, and is dropped as soon as chunks unload or a worked block
		// shows up.
		if (!Costruzioni.caricati(ricerca.mondo, c[0], c[2], LAVORATI)
			|| rigaLavorata(ricerca.mondo, c[0] + ricerca.riga, c[2], c[1] - 2, c[1] + 8)) {
			ricerca.esame = null;
			return;
		}
		if (++ricerca.riga > LAVORATI) finisci(ricerca, c);
	}

	/** Vero se nella colonna x, tra giu e su, c'è un blocco lavorato. */
	private static boolean rigaLavorata(World mondo, int x, int z, int giu, int su) {
		int min = Math.max(mondo.getMinHeight(), giu);
		int max = Math.min(mondo.getMaxHeight() - 1, su);
		for (int dz = -LAVORATI; dz <= LAVORATI; dz++) {
			// The scan stops at the surface height of each column, so caves below it are not read.
			int tetto = Math.min(max, mondo.getHighestBlockYAt(x, z + dz, HeightMap.WORLD_SURFACE));
			for (int y = min; y <= tetto; y++) {
				if (Costruzioni.lavorato(mondo.getBlockAt(x, y, z + dz).getType())) return true;
			}
		}
		return false;
	}

	private static void finisci(Ricerca ricerca, int[] trovato) {
		ricerca.trovato = trovato;
		ricerca.finita = true;
		ricerca.quando = System.currentTimeMillis();
		// Waiting actions run on the tick the search ends and are never run twice.
		for (Runnable cosa : ricerca.attese) cosa.run();
		ricerca.attese.clear();
	}

	private boolean costruisciQui(Modello.Divinita divinita, Missioni.Attiva attiva, World mondo, int[] punto) {
		Casa casa = new Casa();
		casa.id = divinita.nome.toLowerCase(Locale.ROOT) + "-" + attiva.inizio;
		casa.mondo = mondo;
		casa.x = punto[0];
		casa.y = punto[1];
		casa.z = punto[2];
		attiva.casa = casa;
		attiva.punto = new Location(mondo, casa.x + 0.5, casa.y, casa.z + 0.5);
		attiva.scadenza = attiva.inizio + plugin.epurazioneMillis;
		case_.put(casa.id, casa);

		costruisci(casa);
		// costruisci() sets casa.quanti synchronously before queueing any step, so it can be read
		// here.
		attiva.quanti = casa.quanti;
		attiva.cosa = casa.x + " " + casa.y + " " + casa.z;
		// Sereno per tutta la durata dell'epurazione.
		sereno(mondo, attiva.scadenza - attiva.inizio);
		salva();
		plugin.getLogger().info(Lang.t(null, "purge.started-log", "god", divinita.nome, "world", mondo.getName(),
			"x", casa.x, "y", casa.y, "z", casa.z, "n", casa.quanti));
		return true;
	}

	/** Vero se il punto è troppo vicino a una casa o a una ricerca in corso. */
	private boolean sovrapposto(World mondo, int x, int z) {
		// Two photo areas overlap when their centers are closer than 23 blocks on both axes.
		int gioco = 2 * FOTO + 1; // larghezza dell'area fotografata
		for (Casa altra : case_.values()) {
			if (altra.mondo.equals(mondo) && Math.abs(altra.x - x) < gioco && Math.abs(altra.z - z) < gioco) return true;
		}
		for (Ricerca ricerca : ricerche.values()) {
			// Both the candidate under examination and finished results keep other searches away.
			for (int[] punto : new int[][] {ricerca.esame, ricerca.trovato}) {
				if (punto != null && ricerca.mondo.equals(mondo)
					&& Math.abs(punto[0] - x) < gioco && Math.abs(punto[2] - z) < gioco) return true;
			}
		}
		return false;
	}

	/** Un punto a caso tra cinquanta e centocinquanta blocchi dal giocatore, se il terreno lo permette. */
	private int[] candidato(World mondo, int px, int pz, List<double[]> concessioni) {
		int[] giro = Regole.puntoNellAnello(50, 150, random.nextDouble(), random.nextDouble());
		int x = px + giro[0];
		int z = pz + giro[1];
		// This is Math.max(13, 14), so a radius of 14 chunks' worth of blocks must be loaded.
		if (!Costruzioni.caricati(mondo, x, z, Math.max(11 + 2, LAVORATI))) return null;
		if (sovrapposto(mondo, x, z)) return null;
		if (!plugin.costruzioni.libera(new Location(mondo, x + 0.5, mondo.getHighestBlockYAt(x, z), z + 0.5), concessioni)) return null;
		int[] colonna = terreno(mondo, x, z);
		if (colonna == null || colonna[1] - colonna[0] > DISLIVELLO) return null;
		// Il pavimento sta un blocco sopra l'altezza media del terreno.
		int y = Math.round((colonna[0] + colonna[1]) / 2f) + 1;
		return new int[] {x, y, z};
	}

	/**
	 * Il suolo più basso e più alto nell'area spianata, o null se c'è acqua o terreno non naturale.
	 * Smette appena il dislivello è troppo.
	 */
	private static int[] terreno(World mondo, int x, int z) {
		int basso = Integer.MAX_VALUE;
		int alto = Integer.MIN_VALUE;
		for (int dx = -SPIANATA; dx <= SPIANATA; dx++) {
			for (int dz = -SPIANATA; dz <= SPIANATA; dz++) {
				Block suolo = suolo(mondo, x + dx, z + dz);
				if (suolo == null || suolo.isLiquid() || !Costruzioni.naturale(suolo.getType())) return null;
				basso = Math.min(basso, suolo.getY());
				alto = Math.max(alto, suolo.getY());
				// Stopping early still returns a spread above DISLIVELLO, which the caller
				// rejects.
				if (alto - basso > DISLIVELLO) return new int[] {basso, alto};
			}
		}
		return new int[] {basso, alto};
	}

	/** Il primo blocco solido o liquido sotto alberi e funghi giganti. */
	private static Block suolo(World mondo, int x, int z) {
		int y = mondo.getHighestBlockYAt(x, z);
		// The bottom layer itself is never returned, so a column with no ground down to it gives
		// null and rejects the spot.
		while (y > mondo.getMinHeight()) {
			Block blocco = mondo.getBlockAt(x, y, z);
			Material m = blocco.getType();
			if (blocco.isLiquid()) return blocco;
			if (!m.isAir() && !Tag.LOGS.isTagged(m) && !Tag.LEAVES.isTagged(m) && m.isSolid()
				&& m != Material.MUSHROOM_STEM && m != Material.BROWN_MUSHROOM_BLOCK && m != Material.RED_MUSHROOM_BLOCK) return blocco;
			y--;
		}
		return null;
	}

	/**
	 * Mette in coda la costruzione: foto del terreno, spianata, pianta, famiglia e primo golem.
	 * Ogni passo si ferma se nel frattempo l'epurazione è stata tolta.
	 */
	private void costruisci(Casa casa) {
		World mondo = casa.mondo;
		// There are 4 or 5 members, and POSTI has five entries, so this range must not grow past
		// it.
		casa.quanti = 4 + random.nextInt(2);
		// I chunk della foto restano caricati fino al ripristino.
		for (int cx = casa.x - FOTO >> 4; cx <= casa.x + FOTO >> 4; cx++) {
			for (int cz = casa.z - FOTO >> 4; cz <= casa.z + FOTO >> 4; cz++) {
				plugin.pronti.prendi(mondo, cx, cz);
				casa.chunk.add(new long[] {cx, cz});
			}
		}
		List<String> righe = new ArrayList<>();
		List<Runnable> passi = new ArrayList<>();
		for (int dx = -FOTO; dx <= FOTO; dx++) {
			for (int dz = -FOTO; dz <= FOTO; dz++) {
				int x = casa.x + dx;
				int z = casa.z + dz;
				passi.add(() -> {
					// Each column is one queued step of 29 blocks. The whole photo is 23 x 23 x 29
					// = 15,341 lines.
					for (int dy = -FOTO_SOTTO; dy <= FOTO_SOPRA; dy++) {
						Block blocco = mondo.getBlockAt(x, casa.y + dy, z);
						righe.add(x + "," + blocco.getY() + "," + z + ";" + blocco.getBlockData().getAsString());
					}
				});
			}
		}
		// The photo goes to the disk thread before any clearing step is queued to run. lavora()
		// then holds the whole queue until that write finishes, so the old terrain is on disk
		// before the first block changes. This lets a build that is cut short still be undone at
		// startup.
		passi.add(() -> {
			casa.foto = righe;
			aspetta = scriviFoto(casa, righe);
		});
		for (int dx = -SPIANATA; dx <= SPIANATA; dx++) {
			for (int dz = -SPIANATA; dz <= SPIANATA; dz++) {
				int x = casa.x + dx;
				int z = casa.z + dz;
				passi.add(() -> {
					if (!case_.containsKey(casa.id)) return;
					// Physics is off throughout the build, so clearing and placing do not update
					// neighbours or drop items.
					for (int dy = 0; dy <= FOTO_SOPRA; dy++) {
						Block blocco = mondo.getBlockAt(x, casa.y + dy, z);
						if (!blocco.getType().isAir()) blocco.setType(Material.AIR, false);
					}
					// Sotto il pavimento si riempiono i vuoti.
					for (int dy = -FOTO_SOTTO; dy <= -2; dy++) {
						// Layers -4 to -2 are filled. Layer -1 is set by the floor and grass
						// pieces of the plan.
						Block blocco = mondo.getBlockAt(x, casa.y + dy, z);
						if (!blocco.getType().isSolid()) blocco.setType(Material.DIRT, false);
					}
				});
			}
		}
		for (Pezzo pezzo : pianta()) {
			passi.add(() -> {
				if (!case_.containsKey(casa.id)) return;
				Block blocco = mondo.getBlockAt(casa.x + pezzo.dx(), casa.y + pezzo.dy(), casa.z + pezzo.dz());
				// The parsed BlockData is cached across builds. With physics off, two-part blocks
				// such as the door and beds are placed half by half without breaking.
				blocco.setBlockData(DATI.computeIfAbsent(pezzo.dati(), Bukkit::createBlockData), false);
				// The material actually placed is recorded, so the destruction count compares
				// against what the world accepted.
				if (pezzo.conta()) casa.attesi.add(new Atteso(blocco.getX(), blocco.getY(), blocco.getZ(), blocco.getType()));
				if (pezzo.materiale().equals("OAK_FENCE") || pezzo.materiale().equals("OAK_FENCE_GATE")) {
					casa.paletti.add(new int[] {blocco.getX(), blocco.getY(), blocco.getZ()});
				}
			});
		}
		passi.add(() -> {
			if (!case_.containsKey(casa.id)) return;
			// The chest position matches the plan. The block state is read live, so the bread
			// lands in the placed chest.
			if (mondo.getBlockAt(casa.x + 2, casa.y, casa.z - 2).getState(false) instanceof Chest cassa) {
				cassa.getBlockInventory().addItem(new ItemStack(Material.BREAD, 4 + random.nextInt(5)));
			}
		});
		// The family spawns only after the whole house is placed.
		for (int k = 0; k < casa.quanti; k++) {
			int posto = k;
			passi.add(() -> {
				if (case_.containsKey(casa.id)) membro(casa, posto);
			});
		}
		passi.add(() -> {
			if (case_.containsKey(casa.id)) nasceGolem(casa, 0);
		});
		passi.add(() -> {
			if (!case_.containsKey(casa.id)) return;
			salva();
			casa.pronta = true;
		});
		accoda(passi);
	}

	private void accoda(List<Runnable> passi) {
		coda.addAll(passi);
		if (subito) {
			svuota();
			return;
		}
		// One timer serves all queued work. lavora() cancels it once the queue is empty.
		if (lavoro == null) lavoro = Bukkit.getScheduler().runTaskTimer(plugin, this::lavora, 1L, 1L);
	}

	/** Esegue la coda per al massimo 3 ms a tick, aspettando il disco se una foto è ancora in scrittura. */
	private void lavora() {
		long fine = System.nanoTime() + 3_000_000L;
		while (!coda.isEmpty() && System.nanoTime() < fine) {
			if (aspetta != null) {
				// While a photo is still being written, the whole queue pauses for this tick and
				// keeps its timer.
				if (!aspetta.isDone()) return;
				attendi();
			}
			coda.poll().run();
		}
		if (coda.isEmpty() && lavoro != null) {
			lavoro.cancel();
			lavoro = null;
		}
	}

	private void svuota() {
		while (!coda.isEmpty()) {
			// This blocks on any pending photo write before each step, as lavora() does without
			// blocking.
			attendi();
			coda.poll().run();
		}
	}

	/** Finisce le scritture su disco e tutta la coda prima che il plugin si spenga. */
	void spegnimento() {
		// Order matters here. The executor is drained first. Then subito is set, so later writes
		// run inline, because a shut-down executor rejects new tasks. Only then is the queue
		// emptied synchronously.
		disco.shutdown();
		try {
			if (!disco.awaitTermination(10L, TimeUnit.SECONDS)) {
				plugin.getLogger().warning(Lang.t(null, "purge.save-error", "error", "timeout"));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		subito = true;
		svuota();
		if (lavoro != null) {
			lavoro.cancel();
			lavoro = null;
		}
	}

	/** I BlockData della pianta, letti una volta sola. */
	private static final Map<String, BlockData> DATI = new HashMap<>();

	/** Un membro della famiglia: i primi due sono padre e madre, gli altri figli. */
	private void membro(Casa casa, int posto) {
		boolean adulto = posto < 2;
		Location dove = new Location(casa.mondo, casa.x + POSTI[posto][0] + 0.5, casa.y, casa.z + POSTI[posto][1] + 0.5);
		String nome = adulto ? Lang.t(null, posto == 0 ? "purge.name-father" : "purge.name-mother") : null;
		Villager villico = casa.mondo.spawn(dove, Villager.class, m -> {
			segna(m, casa);
			m.setProfession(Villager.Profession.NONE);
			if (!adulto) {
				m.setBaby();
				// I figli restano bambini.
				m.setAgeLock(true);
			}
			if (nome != null) m.customName(Component.text(nome));
		});
		casa.famiglia.add(villico.getUniqueId());
		if (posto == 0) casa.padre = villico.getUniqueId();
		if (posto == 1) casa.madre = villico.getUniqueId();
	}

	private void nasceGolem(Casa casa, int posto) {
		// Golems past the fourth reuse the spots in turn.
		Location dove = new Location(casa.mondo,
			casa.x + POSTI_GOLEM[posto % POSTI_GOLEM.length][0] + 0.5, casa.y,
			casa.z + POSTI_GOLEM[posto % POSTI_GOLEM.length][1] + 0.5);
		IronGolem golem = casa.mondo.spawn(dove, IronGolem.class, g -> {
			segna(g, casa);
			g.setPlayerCreated(false);
			vita(g, plugin.epurazioneGolemVita);
			AttributeInstance velocita = g.getAttribute(Attribute.MOVEMENT_SPEED);
			if (velocita != null) velocita.setBaseValue(velocita.getBaseValue() * plugin.epurazioneGolemVelocita);
		});
		casa.difensori.add(golem.getUniqueId());
		casa.golemNati++;
		// Every spawn restarts the two-second grace used when checking for lost entities. A new
		// golem also waits the full boulder pause before its first throw.
		casa.nati = System.currentTimeMillis();
		casa.ultimoColpo.put(golem.getUniqueId(), casa.nati);
		if (casa.allarme) casa.mondo.playSound(golem.getLocation(), Sound.ENTITY_IRON_GOLEM_REPAIR, 2f, 0.6f);
	}

	private static void vita(LivingEntity essere, double quanta) {
		AttributeInstance v = essere.getAttribute(Attribute.MAX_HEALTH);
		if (v == null) return;
		v.setBaseValue(quanta);
		// The maximum is raised before health is set, since health above the old maximum would be
		// rejected.
		essere.setHealth(quanta);
	}

	/** Sostituisce un genitore con un predone armato, che diventa anche difensore. */
	private void arma(Casa casa, UUID antico, Class<? extends Raider> nuovo, ItemStack mano) {
		// If the parent is already dead or cannot be found, no replacement spawns, and that parent
		// never becomes a defender.
		if (antico == null || !(Bukkit.getEntity(antico) instanceof Villager villager) || !villager.isValid()) return;
		Location dove = villager.getLocation();
		Component nome = villager.customName();
		// Prima si toglie dalla famiglia, così la rimozione non conta come morte.
		casa.famiglia.remove(antico);
		villager.remove();
		Raider nuovoUomo = casa.mondo.spawn(dove, nuovo, m -> {
			segna(m, casa);
			m.setCanJoinRaid(false);
			m.setPatrolLeader(false);
			m.getEquipment().setItemInMainHand(mano);
			m.getEquipment().setItemInMainHandDropChance(0f);
			vita(m, plugin.epurazioneGenitoreVita);
			if (nome != null) m.customName(nome);
		});
		// The armed parent stays in famiglia, so its death still counts toward morti.
		casa.famiglia.add(nuovoUomo.getUniqueId());
		casa.difensori.add(nuovoUomo.getUniqueId());
		casa.nati = System.currentTimeMillis();
		casa.mondo.spawnParticle(Particle.LARGE_SMOKE, dove.clone().add(0, 1, 0), 30, 0.4, 0.8, 0.4, 0.02);
	}

	private final NamespacedKey segno;
	/** Chiave di LevelledMobs: i mob marcati non ricevono livelli. */
	private final NamespacedKey noLevel = NamespacedKey.fromString("levelledmobs:nolevel");

	private void segna(LivingEntity essere, Casa casa) {
		essere.getPersistentDataContainer().set(segno, PersistentDataType.STRING, casa.id);
		essere.getPersistentDataContainer().set(noLevel, PersistentDataType.STRING, "dio");
		// Marked entities are not saved with their chunk but do not despawn when players move
		// away. ripristinaAvvio still removes any that remain from the saved list.
		essere.setPersistent(false);
		essere.setRemoveWhenFarAway(false);
		essere.setCanPickupItems(false);
	}

	/** Toglie l'epurazione: entità, barra e meteo subito, poi rimette il terreno dalla foto in coda. */
	void pulisci(Missioni.Attiva attiva) {
		Casa casa = attiva.casa;
		if (casa == null || !case_.containsKey(casa.id)) return;
		// Removing the house first turns every pending build step and delayed alarm step into a
		// no-op, because each one checks case_.
		case_.remove(casa.id);
		if (case_.isEmpty()) negati.clear();
		if (casa.barra != null) casa.barra.removeAll();
		for (UUID id : entita(casa)) {
			Entity essere = Bukkit.getEntity(id);
			if (essere != null) essere.remove();
		}
		rimettiMeteo(casa.mondo);
		accoda(List.of(() -> {
			// Dopo un riavvio la foto non è più in memoria e si legge dal disco.
			List<String> righe = casa.foto != null ? casa.foto : leggiFoto(casa.id);
			// Cinquanta righe per passo.
			List<Runnable> pezzi = new ArrayList<>();
			HashMap<String, BlockData> parsati = new HashMap<>();
			for (int inizio = 0; inizio < righe.size(); inizio += 50) {
				List<String> lotto = righe.subList(inizio, Math.min(righe.size(), inizio + 50));
				pezzi.add(() -> ripristina(casa.mondo, lotto, parsati));
			}
			pezzi.add(() -> {
				for (long[] p : casa.chunk) plugin.pronti.lascia(casa.mondo, (int) p[0], (int) p[1]);
				cancellaFoto(casa.id);
			});
			// In testa alla coda, nell'ordine giusto.
			for (int k = pezzi.size() - 1; k >= 0; k--) {
				// The batches are pushed to the front in reverse, so they run next and in file
				// order. Chunks are released and the photo deleted only after the last batch.
				coda.addFirst(pezzi.get(k));
			}
		}));
		salva();
	}

	/** La famiglia e i difensori. */
	private static Set<UUID> entita(Casa casa) {
		Set<UUID> tutte = new HashSet<>(casa.famiglia);
		tutte.addAll(casa.difensori);
		return tutte;
	}

	/** Le casse marcate con questa chiave non vengono toccate dal ripristino. */
	private static final NamespacedKey CASSA_ASSEDIO =
		NamespacedKey.fromString("assedio:cassa-morte");

	/** Rimette i blocchi di un lotto di righe "x,y,z;stato", svuotando prima i contenitori. */
	private static void ripristina(World mondo, List<String> lotto,
								   Map<String, BlockData> parsati) {
		if (mondo == null) return;
		for (String riga : lotto) {
			int pv = riga.indexOf(';');
			String[] xyz = riga.substring(0, pv).split(",");
			Block blocco = mondo.getBlockAt(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
			if (blocco.getType() == Material.CHEST && blocco.getState(false) instanceof Chest cassa
				&& cassa.getPersistentDataContainer().has(CASSA_ASSEDIO, PersistentDataType.STRING)) continue;
			if (blocco.getState(false) instanceof InventoryHolder lista) lista.getInventory().clear();
			blocco.setBlockData(parsati.computeIfAbsent(riga.substring(pv + 1), Bukkit::createBlockData), false);
		}
	}

	/** Un giro dell'epurazione, chiamato dalle missioni. */
	void passo(Modello.Divinita divinita, Missioni.Attiva attiva, long ora) {
		Casa casa = attiva.casa;
		if (casa == null || !casa.pronta) return;
		List<Player> vicini = presenti(casa);

		if (!casa.allarme && intrusi(casa, vicini)) allarme(casa);

		famigliaAlPosto(casa, ora);
		difensori(casa, vicini, ora);

		// Finché ci sono difensori il sigillo tiene e nascono golem; senza difensori cade.
		if (casa.sigillata && casa.allarme && !casa.armando) {
			// This is skipped while armando. Between removing a parent and spawning its armed
			// replacement the defender set can be empty for a moment, and the seal must not fall
			// then.
			if (casa.difensori.isEmpty()) {
				sigilloCade(casa, vicini);
			} else if (casa.golemNati < golem(vicini.size(), plugin.epurazioneGolemMassimo)) {
				nasceGolem(casa, casa.golemNati);
			}
		}

		// Senza sigillo si conta quanto della casa è stato distrutto.
		if (!casa.sigillata) {
			int distrutti = 0;
			for (Atteso pezzo : casa.attesi) {
				// Any block whose material differs from the placed one counts as destroyed.
				// Putting the same material back counts it as intact again.
				if (casa.mondo.getBlockAt(pezzo.x(), pezzo.y(), pezzo.z()).getType() != pezzo.materiale()) distrutti++;
			}
			casa.percentuale = percentuale(distrutti, casa.attesi.size());
		}

		barra(casa, attiva, ora);

		if (compiuta(casa.morti, casa.quanti, casa.percentuale, plugin.epurazioneServe)) {
			casa.mondo.strikeLightningEffect(attiva.punto);
			plugin.aTutti(Lang.t(null, "purge.done", "god", divinita.nome));
			plugin.getLogger().info(Lang.t(null, "purge.done", "god", divinita.nome));
			plugin.missioni.riescePerTutti(divinita, attiva);
		}
	}

	/** I giocatori vivi, in sopravvivenza o avventura, entro 48 blocchi. */
	private static List<Player> presenti(Casa casa) {
		// The area is a square of 48 blocks each way, at any height.
		List<Player> vicini = new ArrayList<>();
		for (Player uomo : casa.mondo.getPlayers()) {
			if (uomo.getGameMode() != GameMode.SURVIVAL && uomo.getGameMode() != GameMode.ADVENTURE) continue;
			if (uomo.isDead()) continue;
			if (Math.abs(uomo.getX() - casa.x) > 48 || Math.abs(uomo.getZ() - casa.z) > 48) continue;
			vicini.add(uomo);
		}
		return vicini;
	}

	private static Location centro(Casa casa) {
		return new Location(casa.mondo, casa.x + 0.5, casa.y, casa.z + 0.5);
	}

	/** Vero se un giocatore è nella zona d'allarme o manca un pezzo della staccionata. */
	private static boolean intrusi(Casa casa, List<Player> vicini) {
		for (Player uomo : vicini) {
			if (inAllarme(uomo.getX() - (casa.x + 0.5), uomo.getY() - casa.y, uomo.getZ() - (casa.z + 0.5))) return true;
		}
		for (int[] paletto : casa.paletti) {
			// Any post or gate that is gone or changed starts the alarm.
			Material quale = casa.mondo.getBlockAt(paletto[0], paletto[1], paletto[2]).getType();
			if (quale != Material.OAK_FENCE && quale != Material.OAK_FENCE_GATE) return true;
		}
		return false;
	}

	/**
	 * L'allarme: suoni e messaggi subito, poi un passo per tick: la staccionata cade tranne gli
	 * angoli, il padre e la madre si armano.
	 */
	private void allarme(Casa casa) {
		long ora = System.currentTimeMillis();
		casa.allarme = true;
		casa.allarmeDa = ora;
		casa.armando = true;
		porta(casa, true);
		List<Player> vicini = presenti(casa);
		Location suono = centro(casa).add(0, 1, 0);
		casa.mondo.playSound(suono, Sound.BLOCK_BELL_USE, 3f, 0.8f);
		casa.mondo.playSound(suono, Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 2f, 0.9f);
		casa.mondo.playSound(suono, Sound.ENTITY_VILLAGER_HURT, 1.5f, 0.8f);
		casa.mondo.playSound(suono, Sound.ENTITY_IRON_GOLEM_REPAIR, 1.5f, 0.7f);
		for (Player q : vicini) plugin.msgT(q, "purge.alarm",
			"father", Lang.t(q, "purge.name-father"), "mother", Lang.t(q, "purge.name-mother"));
		List<Runnable> liturgia = new ArrayList<>();
		liturgia.add(() -> {
			// Corner posts get plain fence data with no connections, so they stand alone once
			// their neighbours are gone.
			BlockData tavola = Material.OAK_FENCE.createBlockData();
			int salto = 0;
			for (int[] paletto : casa.paletti) {
				Block blocco = casa.mondo.getBlockAt(paletto[0], paletto[1], paletto[2]);
				Material prima = blocco.getType();
				if (prima != Material.OAK_FENCE && prima != Material.OAK_FENCE_GATE) continue;
				if (angolo(paletto[0] - casa.x, paletto[2] - casa.z)) {
					blocco.setBlockData(tavola, false);
					continue;
				}
				// Posts already broken by players are skipped.
				blocco.setType(Material.AIR, false);
				// Particelle solo su un paletto ogni tre.
				if (salto++ % 3 == 0) casa.mondo.spawnParticle(Particle.BLOCK, blocco.getLocation().add(0.5, 0.5, 0.5), 6, 0.3, 0.3, 0.3, tavola);
			}
		});
		liturgia.add(() -> arma(casa, casa.padre, Vindicator.class, new ItemStack(Material.IRON_AXE)));
		liturgia.add(() -> {
			ItemStack arco = new ItemStack(Material.CROSSBOW);
			arco.addEnchantment(Enchantment.QUICK_CHARGE, 2);
			arma(casa, casa.madre, Pillager.class, arco);
		});
		liturgia.add(() -> {
			casa.armando = false;
			salva();
		});
		for (int k = 0; k < liturgia.size(); k++) {
			// Step k runs k + 1 ticks later: fence at 1, father at 2, mother at 3, and armando
			// cleared at 4.
			Runnable passo = liturgia.get(k);
			Runnable con = () -> {
				if (!case_.containsKey(casa.id)) return;
				passo.run();
			};
			// Se il plugin si sta spegnendo non si aspettano i tick.
			if (!subito && plugin.isEnabled()) Bukkit.getScheduler().runTaskLater(plugin, con, k + 1L);
			else con.run();
		}
	}

	private void sigilloCade(Casa casa, List<Player> vicini) {
		casa.sigillata = false;
		Location dove = centro(casa).add(0, 1, 0);
		casa.mondo.strikeLightningEffect(dove.clone().add(0, 8, 0));
		casa.mondo.playSound(dove, Sound.BLOCK_GLASS_BREAK, 3f, 0.5f);
		casa.mondo.playSound(dove, Sound.BLOCK_BEACON_DEACTIVATE, 3f, 0.7f);
		for (Player q : vicini) plugin.msgT(q, "purge.unsealed");
	}

	/** Un'azione respinta dal sigillo: effetti, allarme e, ogni tanto, un messaggio al giocatore. */
	private void negato(Player uomo, Casa casa, Block blocco) {
		Location dove = blocco.getLocation().add(0.5, 0.5, 0.5);
		casa.mondo.playSound(dove, Sound.BLOCK_FIRE_EXTINGUISH, 1f, 0.8f);
		casa.mondo.spawnParticle(Particle.SMOKE, dove, 12, 0.3, 0.3, 0.3, 0.01);
		// The alarm starts only once the house is ready.
		if (casa.pronta && !casa.allarme) allarme(casa);
		if (!ogniTanto(uomo)) return;
		uomo.playSound(uomo.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 1f, 0.7f);
		plugin.msgT(uomo, "purge.sealed", "n", casa.difensori.size());
		uomo.sendActionBar(Component.text(Lang.t(uomo, "purge.sealed-bar", "n", casa.difensori.size()),
			NamedTextColor.RED));
	}

	/** Al massimo un messaggio ogni quattro secondi per giocatore. */
	private boolean ogniTanto(Player uomo) {
		// The four-second pause is shared by the seal and distance messages.
		long ora = System.currentTimeMillis();
		Long detto = negati.get(uomo.getUniqueId());
		if (detto != null && ora - detto < 4000) return false;
		negati.put(uomo.getUniqueId(), ora);
		return true;
	}

	/** La casa ancora sigillata che protegge il blocco, o null. */
	private Casa sigillata(Block blocco) {
		for (Casa casa : case_.values()) {
			if (casa.sigillata && casa.mondo.equals(blocco.getWorld())
				&& nelSigillo(blocco.getX() - casa.x, blocco.getY() - casa.y, blocco.getZ() - casa.z)) return casa;
		}
		return null;
	}

	/** Apre o chiude le due metà della porta. */
	private static void porta(Casa casa, boolean aperta) {
		for (int k = 0; k <= 1; k++) {
			// Both halves are set separately, since with physics off one half does not update the
			// other.
			Block pezzo = casa.mondo.getBlockAt(casa.x, casa.y + k, casa.z + DISLIVELLO);
			if (pezzo.getBlockData() instanceof Openable porta) {
				porta.setOpen(aperta);
				pezzo.setBlockData(porta, false);
			}
		}
		casa.portaChiusa = !aperta;
	}

	private static boolean inCasa(Casa casa, Location p) {
		// The interior is 2.6 blocks each way from the center, inside walls at 3, from half a
		// block under the floor to the cornice.
		return Math.abs(p.getX() - (casa.x + 0.5)) <= DISLIVELLO - 0.4
			&& Math.abs(p.getZ() - (casa.z + 0.5)) <= DISLIVELLO - 0.4
			&& p.getY() >= casa.y - 0.5 && p.getY() <= casa.y + DISLIVELLO + 1;
	}

	/** Dentro la staccionata, a qualsiasi altezza. */
	private static boolean inGiardino(Casa casa, Location p) {
		// The limit is 8.5 blocks each way, just inside the fence posts at 9.
		return Math.abs(p.getX() - (casa.x + 0.5)) <= STACCIONATA - 0.5
			&& Math.abs(p.getZ() - (casa.z + 0.5)) <= STACCIONATA - 0.5;
	}

	/**
	 * In pace la famiglia resta nel giardino; durante l'allarme si rifugia in casa. La porta si
	 * chiude quando sono tutti dentro o dopo dieci secondi. Chi sparisce senza essere difensore
	 * conta come morto.
	 */
	private void famigliaAlPosto(Casa casa, long ora) {
		// While armando is set, the family and the door are left alone.
		if (casa.armando) return;
		boolean dentro = true;
		for (UUID id : new ArrayList<>(casa.famiglia)) {
			Entity essere = Bukkit.getEntity(id);
			if (!(essere instanceof Villager testa) || !testa.isValid()) {
				// A missing member counts as dead only if it is not a defender and more than two
				// seconds have passed since the latest spawn. Armed parents are Raiders, not
				// Villagers, so their loss is handled in difensori().
				if (essere == null && !casa.difensori.contains(id) && ora - casa.nati > 2000) {
					casa.famiglia.remove(id);
					casa.morti++;
				}
				continue;
			}
			Location dove = testa.getLocation();
			if (!casa.allarme) {
				if (!inGiardino(casa, dove)) {
					testa.teleport(new Location(casa.mondo,
						casa.x + 0.5 + (random.nextBoolean() ? 4 : -4), casa.y, casa.z + DISLIVELLO + 1.5));
				}
				continue;
			}
			if (inCasa(casa, dove)) continue;
			dentro = false;
			Location riparo = new Location(casa.mondo,
				casa.x + 0.5 + random.nextInt(3) - 1, casa.y, casa.z - 0.5);
			if (casa.mondo.equals(dove.getWorld()) && aTiro(dove.getX() - (casa.x + 0.5), dove.getZ() - (casa.z + 0.5))) {
				// With the door closed, members within range stay where they are, but they still
				// keep the door from counting everyone as inside.
				if (casa.portaChiusa) continue;
				// Dopo otto secondi chi non è ancora entrato viene teletrasportato.
				if (ora - casa.allarmeDa > 8000) {
					// After eight seconds, a member still outside is teleported instead of
					// walking.
					casa.mondo.spawnParticle(Particle.POOF, dove, 10, 0.3, 0.5, 0.3, 0.02);
					testa.teleport(riparo);
				} else {
					testa.getPathfinder().moveTo(riparo, 1.3);
				}
				continue;
			}
			// Troppo lontano: subito in casa.
			testa.teleport(riparo);
		}
		// The door closes once all living villagers are inside or ten seconds after the alarm.
		// Armed parents are not waited for.
		if (casa.allarme && !casa.portaChiusa && (dentro || ora - casa.allarmeDa > 10000)) porta(casa, false);
	}

	/**
	 * Durante l'allarme i difensori puntano i giocatori entro il raggio d'inseguimento; chi esce
	 * dal raggio torna al posto del primo golem. I golem lanciano massi. I difensori spariti
	 * vengono tolti dopo due secondi dalla loro nascita.
	 */
	private void difensori(Casa casa, List<Player> vicini, long ora) {
		Location centro = centro(casa);
		List<Player> zuffa = new ArrayList<>();
		if (casa.allarme) {
			for (Player uomo : vicini) {
				if (inseguito(uomo.getX() - centro.getX(), uomo.getZ() - centro.getZ())
					&& !Favori.aTerra(uomo)) zuffa.add(uomo);
			}
		}
		// This is set even when there are no defenders, because onMira reads it.
		casa.ingaggiati = !zuffa.isEmpty();
		if (casa.difensori.isEmpty()) return;

		Location sotto = centro.clone().add(POSTI_GOLEM[0][0], 0, POSTI_GOLEM[0][1]);
		for (UUID id : new ArrayList<>(casa.difensori)) {
			if (!(Bukkit.getEntity(id) instanceof Mob golem) || !golem.isValid()) {
				// Same two-second grace as for the family. An armed parent removed here also
				// leaves famiglia and adds to morti.
				if (ora - casa.nati > 2000) {
					casa.difensori.remove(id);
					if (casa.famiglia.remove(id)) casa.morti++;
				}
				continue;
			}
			if (!casa.allarme) continue;
			Location posto = golem.getLocation();
			boolean fuori = !casa.mondo.equals(posto.getWorld())
				|| !inseguito(posto.getX() - centro.getX(), posto.getZ() - centro.getZ());
			Player bersaglioGolem = fuori ? null : bersaglio(golem, posto, zuffa);
			if (fuori) {
				golem.setTarget(null);
				// Defenders past the chase radius go back to the first golem spot.
				golem.teleport(sotto);
				continue;
			}
			// A porta chiusa un difensore non resta in casa, a meno che non ci sia il suo bersaglio.
			if (casa.portaChiusa && inCasa(casa, posto)
				&& (bersaglioGolem == null || !inCasa(casa, bersaglioGolem.getLocation()))) golem.teleport(sotto);
			// Without a target in reach, a defender drops any player target but keeps a mob
			// target, and walks back only if it has left the garden.
			if (bersaglioGolem == null) {
				if (golem.getTarget() instanceof Player) golem.setTarget(null);
				if (golem.getTarget() == null && !inGiardino(casa, posto)) {
					golem.getPathfinder().moveTo(sotto, 1.0);
				}
				continue;
			}
			golem.setTarget(bersaglioGolem);
			// The first boulder comes no sooner than three seconds after the alarm. A line of
			// sight is needed.
			if (plugin.epurazioneMasso > 0 && golem instanceof IronGolem && masso(ora,
				Math.max(casa.allarmeDa, casa.ultimoColpo.getOrDefault(id, 0L)))
				&& golem.hasLineOfSight(bersaglioGolem)) {
				casa.ultimoColpo.put(id, ora);
				lancia(casa, golem, bersaglioGolem);
			}
		}
	}

	/** Il bersaglio attuale se è ancora valido e visibile, altrimenti il più vicino visibile, o il più vicino. */
	private static Player bersaglio(Mob golem, Location posto, List<Player> zuffa) {
		// The current target is kept while it stays in the fight and visible. Otherwise the
		// nearest visible player is chosen, and failing that the nearest one.
		if (golem.getTarget() instanceof Player preso && zuffa.contains(preso) && golem.hasLineOfSight(preso)) return preso;
		Player vicinoVisto = null;
		Player vicinoCieco = null;
		double miglioreVisto = Double.MAX_VALUE;
		double miglioreCieco = Double.MAX_VALUE;
		for (Player q : zuffa) {
			double d = q.getLocation().distanceSquared(posto);
			if (d < miglioreVisto && golem.hasLineOfSight(q)) {
				miglioreVisto = d;
				vicinoVisto = q;
			} else if (d < miglioreCieco) {
				miglioreCieco = d;
				vicinoCieco = q;
			}
		}
		return vicinoVisto != null ? vicinoVisto : vicinoCieco;
	}

	/** Il golem lancia un masso: un blocco mostrato vola verso il giocatore, poi danno e spinta. */
	private void lancia(Casa casa, Mob golem, Player bersaglio) {
		World mondo = golem.getWorld();
		Location partenza = golem.getLocation().add(0, 2.4, 0);
		UUID chi = golem.getUniqueId();
		mondo.playSound(partenza, Sound.ENTITY_IRON_GOLEM_ATTACK, 2f, 0.6f);
		// A BlockDisplay is drawn from its corner, hence the -0.5 offsets below. With a teleport
		// duration of 7 ticks, the move at tick 2 shows as a flight until the hit at tick 10.
		BlockDisplay masso = mondo.spawn(partenza, BlockDisplay.class, d -> {
			d.setBlock(Material.COBBLESTONE.createBlockData());
			d.setPersistent(false);
			d.setTeleportDuration(7);
		});
		Bukkit.getScheduler().runTaskLater(plugin, () -> {
			if (masso.isValid() && bersaglio.isOnline() && mondo.equals(bersaglio.getWorld())) {
				masso.teleport(bersaglio.getLocation().add(-0.5, 0.6, -0.5));
			}
		}, 2L);
		Bukkit.getScheduler().runTaskLater(plugin, () -> {
			masso.remove();
			if (!bersaglio.isOnline() || bersaglio.isDead() || !mondo.equals(bersaglio.getWorld())) return;
			if (Favori.aTerra(bersaglio)) return;
			Location caduto = bersaglio.getLocation();
			// Chi nel frattempo è uscito dal raggio d'inseguimento non viene colpito.
			if (!inseguito(caduto.getX() - (casa.x + 0.5), caduto.getZ() - (casa.z + 0.5))) return;
			mondo.spawnParticle(Particle.BLOCK, caduto.clone().add(0, 1, 0), 30, 0.4, 0.5, 0.4,
				Material.COBBLESTONE.createBlockData());
			mondo.playSound(caduto, Sound.BLOCK_STONE_BREAK, 2f, 0.6f);
			// lanciando tells onColpito that this hit is a boulder, so it does not restart the
			// golem's boulder pause.
			lanciando = true;
			try {
				bersaglio.damage(plugin.epurazioneMasso, Bukkit.getEntity(chi));
			} finally {
				lanciando = false;
			}
			// Spinta all'indietro, lontano dal punto di lancio.
			Vector via = caduto.toVector().subtract(partenza.toVector()).setY(0);
			// Below 0.1 block of horizontal distance there is no usable direction, so the push is
			// only upward.
			if (via.lengthSquared() > 0.01) via.normalize().multiply(0.9);
			bersaglio.setVelocity(via.setY(0.45));
		}, 10L);
	}

	/** La barra: piena finché c'è il sigillo, poi la percentuale di distruzione. */
	private void barra(Casa casa, Missioni.Attiva attiva, long ora) {
		String quando = Regole.tempoBreve(attiva.scadenza - ora);
		String testo = Dio.colore(casa.sigillata
			? Lang.t(null, "purge.bar-sealed", "def", casa.difensori.size(), "dead", casa.morti, "n", casa.quanti, "time", quando)
			: Lang.t(null, "purge.bar", "pct", casa.percentuale, "need", plugin.epurazioneServe,
				"dead", casa.morti, "n", casa.quanti, "time", quando));
		if (casa.barra == null) {
			casa.barra = Bukkit.createBossBar(testo, BarColor.PURPLE, BarStyle.SEGMENTED_10);
		}
		// Si aggiorna solo ciò che è cambiato.
		if (!testo.equals(casa.barra.getTitle())) casa.barra.setTitle(testo);
		// The fill is clamped to [0, 1]. Math.max(1, ...) avoids dividing by zero. Example: 30%
		// with 60 needed fills half.
		BarColor tinta = casa.sigillata ? BarColor.PURPLE : BarColor.RED;
		if (casa.barra.getColor() != tinta) casa.barra.setColor(tinta);
		double riempie = casa.sigillata ? 1.0
			: Math.max(0, Math.min(1, (double) casa.percentuale / Math.max(1, plugin.epurazioneServe)));
		if (Math.abs(casa.barra.getProgress() - riempie) > 1e-6) casa.barra.setProgress(riempie);

		// La vedono solo i partecipanti online.
		List<Player> presenti = casa.barra.getPlayers();
		// Offline participants are skipped. Those who stop taking part are removed.
		for (UUID id : attiva.progresso.keySet()) {
			Player q = Bukkit.getPlayer(id);
			if (q == null) continue;
			if (attiva.partecipa(id)) {
				if (!presenti.contains(q)) casa.barra.addPlayer(q);
			} else casa.barra.removePlayer(q);
		}
	}

	String stato(CommandSender a, Missioni.Attiva attiva) {
		Casa casa = attiva.casa;
		if (casa == null) return "";
		return casa.sigillata
			? Lang.t(a, "purge.state-sealed", "def", casa.difensori.size(), "dead", casa.morti, "n", casa.quanti)
			: Lang.t(a, "purge.state", "pct", casa.percentuale, "need", plugin.epurazioneServe,
			"dead", casa.morti, "n", casa.quanti);
	}

	// ----------------------------------------------------------------------------
	// Eventi
	// ----------------------------------------------------------------------------

	/** La casa a cui appartiene l'entità, o chi ha scagliato il proiettile. */
	private Casa casaDi(Entity entita) {
		if (entita == null) return null;
		String id = entita.getPersistentDataContainer().get(segno, PersistentDataType.STRING);
		// Projectiles carry no mark, so they take the house of their shooter. This way crossbow
		// bolts count as the pillager's.
		if (id == null && entita instanceof Projectile colpo && colpo.getShooter() instanceof Entity tiratore) {
			id = tiratore.getPersistentDataContainer().get(segno, PersistentDataType.STRING);
		}
		return id == null ? null : case_.get(id);
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onColpito(EntityDamageEvent event) {
		if (case_.isEmpty()) return;
		// Only damage by an entity has a damager; for other damage da stays null.
		Entity colpo = event instanceof EntityDamageByEntityEvent e ? e.getDamager() : null;
		Casa da = casaDi(colpo);
		// Un difensore colpisce un giocatore.
		if (event.getEntity() instanceof Player) {
			// Players hit by anything that is not a house's entity are not affected here.
			if (da == null) return;
			if (colpo instanceof IronGolem) {
				// A golem's melee hit restarts its three-second boulder pause.
				if (!lanciando) da.ultimoColpo.put(colpo.getUniqueId(), System.currentTimeMillis());
			} else if (colpo instanceof Projectile) {
				event.setDamage(event.getDamage() * plugin.epurazioneBalestra);
			}
			return;
		}

		Casa bersaglio = casaDi(event.getEntity());
		if (bersaglio == null) return;
		// Niente fuoco amico.
		if (da == bersaglio) {
			// This also covers hits between a parent and a golem of the same house, including
			// their projectiles through casaDi.
			event.setCancelled(true);
			return;
		}
		EntityDamageEvent.DamageCause causa = event.getCause();
		// KILL and VOID always pass, so commands and the void can still remove marked entities.
		if (causa == EntityDamageEvent.DamageCause.KILL || causa == EntityDamageEvent.DamageCause.VOID) return;

		Player autore = Pvp.autore(colpo);
		// This falls back to the entity that caused the damage, for sources that Pvp.autore does
		// not resolve.
		if (autore == null && event.getDamageSource().getCausingEntity() instanceof Player chi) autore = chi;

		// Durante l'allarme si colpisce solo da vicino.
		if (bersaglio.allarme && !bersaglio.armando) {
			// Damage without a player author, such as from mobs or fire, is not limited by
			// distance.
			if (autore != null && !aTiro(autore.getX() - (bersaglio.x + 0.5), autore.getZ() - (bersaglio.z + 0.5))) {
				event.setCancelled(true);
				if (ogniTanto(autore)) plugin.msgT(autore, "purge.too-far", "n", TIRO);
			}
			return;
		}

		// Prima dell'allarme non si colpisce, ma un giocatore, il fuoco o un'esplosione lo fanno scattare.
		event.setCancelled(true);
		// Before the alarm, and while the parents are being armed, all damage to marked entities
		// is cancelled. Only the causes listed here, or a player, start the alarm, and only once
		// the house is ready.
		boolean fuoco = causa == EntityDamageEvent.DamageCause.FIRE
			|| causa == EntityDamageEvent.DamageCause.FIRE_TICK
			|| causa == EntityDamageEvent.DamageCause.LAVA
			|| causa == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
			|| causa == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION;
		if (!bersaglio.allarme && bersaglio.pronta && (autore != null || fuoco)) allarme(bersaglio);
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onCambia(EntityChangeBlockEvent event) {
		if (case_.isEmpty()) return;
		// Any entity is stopped from changing sealed blocks, but only players get the feedback.
		Casa casa = sigillata(event.getBlock());
		if (casa == null) return;
		event.setCancelled(true);
		if (event.getEntity() instanceof Player qualcuno) negato(qualcuno, casa, event.getBlock());
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onPistone(BlockPistonExtendEvent event) {
		if (case_.isEmpty()) return;
		if (toccaSigillo(event.getBlock(), event.getBlocks(), event.getDirection())) event.setCancelled(true);
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onPistoneTorna(BlockPistonRetractEvent event) {
		if (case_.isEmpty()) return;
		if (toccaSigillo(event.getBlock(), event.getBlocks(), event.getDirection())) event.setCancelled(true);
	}

	/** Vero se un pistone sposterebbe blocchi dentro o verso un sigillo. */
	private boolean toccaSigillo(Block motore, List<Block> spinti, BlockFace verso) {
		// This is a quick reject: only pistons within 24 blocks of a sealed house are checked
		// further.
		boolean vicino = false;
		for (Casa casa : case_.values()) {
			if (casa.sigillata && casa.mondo.equals(motore.getWorld())
				&& Math.abs(motore.getX() - casa.x) <= DISLIVELLO + 21
				&& Math.abs(motore.getZ() - casa.z) <= DISLIVELLO + 21) vicino = true;
		}
		if (!vicino) return false;
		// The block in front of the piston, every moved block and each block's destination are all
		// checked.
		if (sigillata(motore.getRelative(verso)) != null) return true;
		for (Block pezzo : spinti) {
			if (sigillata(pezzo) != null || sigillata(pezzo.getRelative(verso)) != null) return true;
		}
		return false;
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onGuinzaglio(PlayerLeashEntityEvent event) {
		if (case_.isEmpty()) return;
		if (casaDi(event.getEntity()) != null) event.setCancelled(true);
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onMira(EntityTargetLivingEntityEvent event) {
		if (case_.isEmpty()) return;
		Casa casa = casaDi(event.getEntity());
		if (casa == null) return;
		LivingEntity bersaglio = event.getTarget();
		if (bersaglio == null) return;
		if (!puoMirare(bersaglio instanceof Player, bersaglio instanceof Enemy,
			casaDi(bersaglio) != null, casa.allarme, casa.ingaggiati)
			|| bersaglio instanceof Player q && Favori.aTerra(q)) event.setCancelled(true);
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onSale(EntityMountEvent event) {
		if (case_.isEmpty()) return;
		if (casaDi(event.getEntity()) != null) event.setCancelled(true);
	}

	@EventHandler(priority = EventPriority.HIGH)
	public void onMorte(EntityDeathEvent event) {
		// This handler has no ignoreCancelled because death cannot be cancelled. Drops and
		// experience are always cleared.
		if (case_.isEmpty()) return;
		Casa casa = casaDi(event.getEntity());
		if (casa == null) return;
		event.getDrops().clear();
		event.setDroppedExp(0);
		UUID id = event.getEntity().getUniqueId();
		if (casa.famiglia.remove(id)) casa.morti++;
		casa.difensori.remove(id);
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onTrasformazione(EntityTransformEvent event) {
		if (case_.isEmpty()) return;
		// A transformation would put a new entity in place of one tracked by UUID, so marked
		// entities never transform.
		if (casaDi(event.getEntity()) != null) event.setCancelled(true);
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onRottura(BlockBreakEvent event) {
		if (case_.isEmpty()) return;
		Block blocco = event.getBlock();
		for (Casa casa : case_.values()) {
			if (!casa.mondo.equals(blocco.getWorld())) continue;
			int dx = blocco.getX() - casa.x;
			int dy = blocco.getY() - casa.y;
			int dz = blocco.getZ() - casa.z;
			// The first sealed house containing the block cancels the break. Otherwise every house
			// whose fence this is gets its alarm.
			if (casa.sigillata && nelSigillo(dx, dy, dz)) {
				event.setCancelled(true);
				negato(event.getPlayer(), casa, blocco);
				return;
			}
			// Rompere la staccionata fa scattare l'allarme.
			if (casa.pronta && !casa.allarme && sullaStaccionata(dx, dy, dz)) allarme(casa);
		}
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onScoppio(EntityExplodeEvent event) {
		if (case_.isEmpty()) return;
		scoppio(event.getLocation(), event.blockList());
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onScoppioDiBlocco(BlockExplodeEvent event) {
		if (case_.isEmpty()) return;
		scoppio(event.getBlock().getLocation(), event.blockList());
	}

	/** Le esplosioni vicine a un sigillo non distruggono i blocchi che protegge. */
	private void scoppio(Location dove, List<Block> distrutti) {
		for (Casa casa : case_.values()) {
			if (!casa.sigillata || !casa.mondo.equals(dove.getWorld())) continue;
			if (Math.abs(dove.getX() - casa.x) > DISLIVELLO + 21) continue;
			if (Math.abs(dove.getZ() - casa.z) > DISLIVELLO + 21) continue;
			// Only protected blocks are spared. The explosion itself and its damage still happen.
			distrutti.removeIf(b -> nelSigillo(b.getX() - casa.x, b.getY() - casa.y, b.getZ() - casa.z));
		}
	}

	/**
	 * Vero se il blocco è vicino alla prima casa trovata entro 40 blocchi ma fuori dall'area
	 * fotografata: lì il fuoco non deve arrivare.
	 */
	private boolean fuoriDallaCasa(Block blocco) {
		// The first house within 40 blocks decides. Outside its photo box, fire is blocked,
		// because only the photo area is put back afterwards.
		for (Casa casa : case_.values()) {
			if (!casa.mondo.equals(blocco.getWorld())) continue;
			int dx = Math.abs(blocco.getX() - casa.x);
			int dz = Math.abs(blocco.getZ() - casa.z);
			if (dx > 40 || dz > 40) continue;
			boolean dentro = dx <= FOTO && dz <= FOTO
				&& blocco.getY() >= casa.y - FOTO_SOTTO && blocco.getY() <= casa.y + FOTO_SOPRA;
			return !dentro;
		}
		return false;
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onAccende(BlockIgniteEvent event) {
		if (case_.isEmpty()) return;
		Casa sigillo = sigillata(event.getBlock());
		if (sigillo != null) {
			event.setCancelled(true);
			if (event.getPlayer() != null) negato(event.getPlayer(), sigillo, event.getBlock());
			return;
		}
		// Only spreading fire is limited outside the photo box. Lighting fire directly there is
		// allowed.
		if (event.getCause() != BlockIgniteEvent.IgniteCause.SPREAD) return;
		if (fuoriDallaCasa(event.getBlock())) event.setCancelled(true);
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onBrucia(BlockBurnEvent event) {
		if (case_.isEmpty()) return;
		if (sigillata(event.getBlock()) != null || fuoriDallaCasa(event.getBlock())) event.setCancelled(true);
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	@Ascolto.SenzaCronometro
	public void onPropaga(BlockSpreadEvent event) {
		if (case_.isEmpty()) return;
		Material nuovo = event.getNewState().getType();
		if (nuovo != Material.FIRE && nuovo != Material.SOUL_FIRE) return;
		if (sigillata(event.getBlock()) != null || fuoriDallaCasa(event.getBlock())) {
			event.setCancelled(true);
		}
	}

	/** Rende sereno il mondo per la durata data; la prima epurazione ricorda il meteo di prima. */
	private void sereno(World mondo, long quanto) {
		String nome = mondo.getName();
		// A reference count per world: only the first purge records the weather, and only the last
		// one restores it.
		sereni.merge(nome, 1, Integer::sum);
		if (sereni.get(nome) == 1) {
			meteo.put(nome, new long[] {
				mondo.hasStorm() ? 1 : 0,
				mondo.isThundering() ? 1 : 0,
				mondo.getWeatherDuration(),
				mondo.getThunderDuration(),
				mondo.getClearWeatherDuration()});
		}
		rimettendoMeteo = true;
		try {
			// rimettendoMeteo lets these changes through onPioggia and onTuono.
			mondo.setStorm(false);
			mondo.setThundering(false);
			// Millisecondi in tick, più un minuto di margine.
			mondo.setClearWeatherDuration((int) Math.min(Integer.MAX_VALUE, quanto / 50 + 1200));
		} finally {
			rimettendoMeteo = false;
		}
	}

	/** L'ultima epurazione del mondo rimette il meteo di prima. */
	private void rimettiMeteo(World mondo) {
		String nome = mondo.getName();
		Integer prima = sereni.get(nome);
		if (prima != null && prima > 1) {
			sereni.put(nome, prima - 1);
			return;
		}
		sereni.remove(nome);
		long[] salvo = meteo.remove(nome);
		if (salvo != null) applicaMeteo(mondo, salvo);
	}

	private void applicaMeteo(World mondo, long[] salvo) {
		rimettendoMeteo = true;
		try {
			if (salvo[0] == 1) {
				mondo.setStorm(true);
				// Layout: storm, thunder, rain duration, thunder duration, clear duration. A
				// restored storm lasts at least 1200 ticks.
				mondo.setWeatherDuration((int) Math.max(1200, salvo[2]));
				mondo.setThundering(salvo[1] == 1);
				if (salvo[1] == 1) mondo.setThunderDuration((int) Math.max(1200, salvo[3]));
			} else {
				mondo.setStorm(false);
				mondo.setThundering(false);
				mondo.setClearWeatherDuration((int) Math.max(0, salvo[4]));
			}
		} finally {
			rimettendoMeteo = false;
		}
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onPioggia(WeatherChangeEvent event) {
		if (rimettendoMeteo) return;
		// Only the start of rain or thunder is cancelled. Clearing up is always allowed.
		if (event.toWeatherState() && sereni.containsKey(event.getWorld().getName())) event.setCancelled(true);
	}

	@EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
	public void onTuono(ThunderChangeEvent event) {
		if (rimettendoMeteo) return;
		if (event.toThunderState() && sereni.containsKey(event.getWorld().getName())) event.setCancelled(true);
	}

	/** Vero se la regola di propagazione del fuoco è a zero. */
	static boolean fuocoSpento(World mondo) {
		try {
			// A zero value stops prepara() from starting a purge in this world. Any error reading
			// the rule counts as not zero.
			Integer raggio = mondo.getGameRuleValue(GameRules.FIRE_SPREAD_RADIUS_AROUND_PLAYER);
			return raggio != null && raggio == 0;
		} catch (RuntimeException impossibile) {
			return false;
		}
	}

	private void avvisaFuoco(World mondo) {
		long ora = System.currentTimeMillis();
		Long prima = avvisiFuoco.get(mondo.getName());
		// There is at most one warning per world every 1,800,000 ms, which is thirty minutes.
		if (prima != null && ora - prima < 1_800_000) return;
		avvisiFuoco.put(mondo.getName(), ora);
		plugin.getLogger().warning(Lang.t(null, "purge.fire-off-log", "world", mondo.getName()));
		plugin.aTutti(Lang.t(null, "purge.fire-off", "world", mondo.getName()));
	}

	/** Consegna a ogni giocatore il libro con le istruzioni e l'acciarino; quel che non entra cade a terra. */
	void consegna(Modello.Divinita divinita, Missioni.Attiva attiva, List<Player> uomini) {
		if (attiva.casa == null) return;
		for (Player uomo : uomini) {
			ItemStack libro = new ItemStack(Material.WRITTEN_BOOK);
			BookMeta meta = (BookMeta) libro.getItemMeta();
			meta.title(Component.text(Lang.t(uomo, "purge.book-title", "god", divinita.nome)));
			meta.author(Component.text(divinita.nome));
			meta.pages(pagine(uomo, divinita, attiva));
			meta.displayName(Component.text(Lang.t(uomo, "purge.book-name", "god", divinita.nome),
				NamedTextColor.DARK_RED).decoration(TextDecoration.ITALIC, false));
			plugin.mappe.segna(meta, attiva);
			libro.setItemMeta(meta);
			ItemStack zolfino = new ItemStack(Material.FLINT_AND_STEEL);
			ItemMeta metaFuoco = zolfino.getItemMeta();
			metaFuoco.displayName(Component.text(Lang.t(uomo, "purge.flint-name", "god", divinita.nome),
				NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false));
			plugin.mappe.segna(metaFuoco, attiva);
			zolfino.setItemMeta(metaFuoco);
			// addItem returns what did not fit, and that is dropped at the player's feet.
			for (ItemStack resto : uomo.getInventory().addItem(libro, zolfino).values()) {
				uomo.getWorld().dropItemNaturally(uomo.getLocation(), resto);
			}
			plugin.msgT(uomo, "purge.given");
		}
	}

	private List<Component> pagine(Player uomo, Modello.Divinita divinita, Missioni.Attiva attiva) {
		List<Component> pagine = new ArrayList<>();
		for (String riga : Lang.righe(uomo, "purge.book", "god", divinita.nome,
			"x", attiva.casa.x, "y", attiva.casa.y, "z", attiva.casa.z,
			"n", attiva.casa.quanti, "need", plugin.epurazioneServe,
			"father", Lang.t(uomo, "purge.name-father"), "mother", Lang.t(uomo, "purge.name-mother"))) {
			pagine.add(Lang.colori(riga));
		}
		return pagine;
	}

	void apriLibro(Player uomo, Modello.Divinita divinita, Missioni.Attiva attiva) {
		if (attiva.casa != null) uomo.openBook(Book.book(Component.text(divinita.nome),
			Component.text(divinita.nome), pagine(uomo, divinita, attiva)));
	}

	// ----------------------------------------------------------------------------
	// Memoria e ripresa
	// ----------------------------------------------------------------------------

	private File fileFoto(String id) {
		return new File(plugin.getDataFolder(), "epurazioni/" + id + ".txt");
	}

	/** Scrive la foto su disco: la prima riga è "#" e il nome del mondo, poi una riga per blocco. */
	private Future<?> scriviFoto(Casa casa, List<String> righe) {
		File file = fileFoto(casa.id);
		// The disk thread gets a copy with the world header, so it never reads the list that stays
		// in casa.foto.
		List<String> scritte = new ArrayList<>(righe.size() + 1);
		scritte.add("#" + casa.mondo.getName());
		scritte.addAll(righe);
		return suDisco(() -> {
			try {
				Files.createDirectories(file.getParentFile().toPath());
				Files.write(file.toPath(), scritte, StandardCharsets.UTF_8);
			} catch (IOException e) {
				plugin.getLogger().warning(Lang.t(null, "purge.save-error", "error", e));
			}
		});
	}

	/** Le righe dei blocchi della foto, senza la riga del mondo. */
	private List<String> leggiFoto(String id) {
		File file = fileFoto(id);
		try {
			if (!file.exists()) return List.of();
			List<String> tutte = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			// A missing file or header gives an empty or full list, so a restore with no file
			// changes nothing.
			return !tutte.isEmpty() && tutte.get(0).startsWith("#") ? tutte.subList(1, tutte.size()) : tutte;
		} catch (IOException e) {
			plugin.getLogger().warning(Lang.t(null, "purge.save-error", "error", e));
			return List.of();
		}
	}

	/** Il mondo della foto, letto dalla prima riga, se è caricato. */
	private static World mondoFoto(File file) {
		try (BufferedReader br = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			String prima = br.readLine();
			// This reads only the header. An unloaded world gives null.
			return prima != null && prima.startsWith("#") ? Bukkit.getWorld(prima.substring(1)) : null;
		} catch (IOException e) {
			return null;
		}
	}

	private void cancellaFoto(String id) {
		File file = fileFoto(id);
		// Deletion runs on the same single disk thread, so it always runs after any earlier write
		// of the same file.
		suDisco(() -> {
			try {
				Files.deleteIfExists(file.toPath());
			} catch (IOException e) {
				plugin.getLogger().warning(Lang.t(null, "purge.save-error", "error", e));
			}
		});
	}

	/** Salva case ed entità, chunk e meteo; senza nulla da salvare il file viene cancellato. */
	private void salva() {
		YamlConfiguration y = new YamlConfiguration();
		for (Casa casa : case_.values()) {
			String p = "case." + casa.id + ".";
			y.set(p + "mondo", casa.mondo.getName());
			List<String> entita = new ArrayList<>();
			for (UUID id : entita(casa)) entita.add(id.toString());
			y.set(p + "entita", entita);
			List<String> chunk = new ArrayList<>();
			for (long[] c : casa.chunk) chunk.add(c[0] + "," + c[1]);
			y.set(p + "chunk", chunk);
		}
		for (Map.Entry<String, long[]> m : meteo.entrySet()) {
			List<Long> numeri = new ArrayList<>();
			for (long n : m.getValue()) numeri.add(n);
			y.set("meteo." + m.getKey(), numeri);
		}
		// The file holds only what is needed to clean up after a restart, not to resume a purge.
		boolean vuota = case_.isEmpty() && meteo.isEmpty();
		suDisco(() -> {
			// The configuration is built on the server thread and only turned into text on the
			// disk thread. Saves are written in order, so the last one wins.
			String testo = vuota ? null : y.saveToString();
			try {
				if (vuota) Files.deleteIfExists(file.toPath());
				else {
					Files.createDirectories(file.toPath().getParent());
					Files.writeString(file.toPath(), testo, StandardCharsets.UTF_8);
				}
			} catch (IOException e) {
				plugin.getLogger().warning(Lang.t(null, "purge.save-error", "error", e));
			}
		});
	}

	/**
	 * All'avvio rimedia a un'interruzione: toglie le entità rimaste, rimette i terreni dalle foto
	 * e il meteo salvato, poi cancella il file.
	 */
	void ripristinaAvvio() {
		YamlConfiguration y = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
		ConfigurationSection sezioneCase = y.getConfigurationSection("case");
		if (sezioneCase != null) {
			for (String id : sezioneCase.getKeys(false)) {
				// Entities in unloaded chunks are not found here and are skipped.
				for (String raw : sezioneCase.getStringList(id + ".entita")) {
					try {
						Entity essere = Bukkit.getEntity(UUID.fromString(raw));
						if (essere != null) essere.remove();
					} catch (IllegalArgumentException cattivo) {
						// UUID non valido: si salta.
					}
				}
			}
		}

		int ripristinate = 0;
		// Photos are found by listing the folder, not from the saved file, so any photo left on
		// disk is restored.
		File[] foto = new File(plugin.getDataFolder(), "epurazioni").listFiles((dir, nome) -> nome.endsWith(".txt"));
		if (foto != null) {
			for (File f : foto) {
				// This strips ".txt" to get the house id.
				String id = f.getName().substring(0, f.getName().length() - 4);
				World mondo = mondoFoto(f);
				// Senza il mondo la foto resta per un avvio successivo.
				if (mondo == null) continue;
				// At startup the whole photo is restored at once, not in batches.
				ripristina(mondo, leggiFoto(id), new HashMap<>());
				cancellaFoto(id);
				ripristinate++;
			}
		}
		ConfigurationSection sezioneMeteo = y.getConfigurationSection("meteo");
		if (sezioneMeteo != null) {
			for (String mondo : sezioneMeteo.getKeys(false)) {
				World w = Bukkit.getWorld(mondo);
				List<Long> numeri = sezioneMeteo.getLongList(mondo);
				if (w == null || numeri.size() < 5) continue;
				applicaMeteo(w, new long[] {numeri.get(0), numeri.get(1), numeri.get(2), numeri.get(3), numeri.get(4)});
			}
		}
		try {
			Files.deleteIfExists(file.toPath());
		} catch (IOException ignorato) {
		}
		if (ripristinate > 0) plugin.getLogger().info(Lang.t(null, "purge.restored-log", "n", ripristinate));
	}
}
