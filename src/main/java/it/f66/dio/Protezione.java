package it.f66.dio;

import io.papermc.paper.event.entity.EntityKnockbackEvent;

import it.f66.dio.Modello.Altare;
import it.f66.dio.Modello.BloccoConfine;
import it.f66.dio.Modello.Confine;
import it.f66.dio.Modello.Divinita;
import it.f66.dio.Modello.Fazione;
import it.f66.dio.Modello.Grado;
import it.f66.dio.Modello.Membro;
import it.f66.dio.Modello.Stato;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

import org.bukkit.Bukkit;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.command.Command;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.HappyGhast;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;

/**
 * Le aree protette delle divinità e i loro confini a blocchi.
 */
public final class Protezione implements Listener {

	/**
	 * Categories in ascending order of power. Only PIENO and OP may modify things inside an area
	 * (see modifica); SEMPLICE is a member without full access.
	 */
	enum Categoria { ESTRANEO, SEMPLICE, PIENO, OP }

	private final Dio plugin;

	/** Indice spaziale delle aree delle divinità, per mondo. */
	private final Indice<Divinita> aree;

	/** I blocchi di confine registrati per ciascuna divinità, e l'indice per mondo e posizione. */
	private final Map<String, Posati> marcatori = new HashMap<>();
	/**
	 * Each map goes world name, then packed position key (see chiave), then the owners at that
	 * exact block. A list is needed because several divinities or factions can register the same
	 * block.
	 */
	private final Map<String, Map<Long, List<Divinita>>> confini = new HashMap<>();
	private final Map<String, List<Posati>> altariPosati = new HashMap<>();
	/**
	 * Altar blocks use one Posati per altar (altare and attesa), grouped under the lowercased
	 * divinity name.
	 */
	private final Map<String, Map<Long, List<Divinita>>> blocchiAltare = new HashMap<>();
	private final Map<String, Posati> marcatoriFazione = new HashMap<>();
	private final Map<String, Map<Long, List<Fazione>>> confiniFazione = new HashMap<>();

	/** Rango di ciascuna divinità per il tiebreak in caso di sovrapposizione. */
	private final Map<Divinita, Integer> ranghi = new IdentityHashMap<>();

	Protezione(Dio plugin) {
		this.plugin = plugin;
		// The lambda reads plugin.raggioDefault when the index asks for it, not once here. The
		// index must exist before indicizza runs below.
		aree = indiceAree(() -> plugin.raggioDefault);
		for (Divinita d : plugin.dei.values()) indicizza(d);
		for (Fazione f : plugin.fazioni.tutte.values()) aggiornaMarcatoriFazione(f);
	}

	/** L'indice delle aree, con il raggio minimo dato dal fornitore. */
	static Indice<Divinita> indiceAree(IntSupplier raggio) {
		// The radius given to the index is never below the supplied minimum, and a negative
		// d.raggio counts by its absolute value. The exact circle test against raggioEffettivo
		// happens later in areaDi.
		return new Indice<>(
			d -> d.altare == null ? null : d.altare.mondo,
			d -> d.altare == null ? 0 : d.altare.cx,
			d -> d.altare == null ? 0 : d.altare.cz,
			d -> Math.max(raggio.getAsInt(), Math.abs(d.raggio))
		);
	}

	// -----------------------------------------------------------------------
	// Indici degli altari e dei confini
	// -----------------------------------------------------------------------

	/**
	 * Le posizioni registrate per un elemento: il mondo e le chiavi effettivamente
	 * aggiunte, così da toglierlo esattamente dove è stato messo.
	 */
	record Posati(String mondo, List<Long> chiavi) {}

	/**
	 * Registra l'elemento in ogni posizione indicata, saltando quelle dove c'è già
	 * (chiavi ripetute). Restituisce le posizioni effettivamente registrate.
	 */
	static <T> Posati iscrivi(Map<String, Map<Long, List<T>>> perMondo, String mondo,
							  List<Long> chiavi, T elemento) {
		// The world map is created even when no key ends up added. disiscrivi prunes it again once
		// it is empty.
		Map<Long, List<T>> mappa = perMondo.computeIfAbsent(mondo, k -> new HashMap<>());
		List<Long> fatte = new ArrayList<>(chiavi.size());
		for (long k : chiavi) {
			List<T> lista = mappa.computeIfAbsent(k, x -> new ArrayList<>(1));
			// If chiavi repeats a key, for example an altar whose centre and second position
			// coincide, the element is added once. That key then appears once in the returned
			// Posati, so one removal undoes it.
			if (dentro(lista, elemento)) continue; // già registrato in questa posizione
			lista.add(elemento);
			fatte.add(k);
		}
		return new Posati(mondo, fatte);
	}

	/** Toglie l'elemento da ogni posizione in cui era registrato, e pota le liste e le mappe vuote. */
	static <T> void disiscrivi(Map<String, Map<Long, List<T>>> perMondo, Posati posati, T elemento) {
		if (posati == null) return;
		Map<Long, List<T>> mappa = perMondo.get(posati.mondo());
		if (mappa == null) return;
		for (long k : posati.chiavi()) {
			List<T> lista = mappa.get(k);
			if (lista == null) continue;
			// This walks backwards so that removing by index does not skip the next entry.
			for (int i = lista.size(); i-- > 0; ) {
				if (lista.get(i) == elemento) lista.remove(i);
			}
			// Lists and then worlds are pruned, so containsKey on the world map means at least one
			// registration there.
			if (lista.isEmpty()) mappa.remove(k);
		}
		if (mappa.isEmpty()) perMondo.remove(posati.mondo());
	}

	// Confronto per identità, non equals: elementi uguali restano distinti.
	private static <T> boolean dentro(List<T> lista, T elemento) {
		for (int i = 0; i < lista.size(); i++) if (lista.get(i) == elemento) return true;
		return false;
	}

	/**
	 * Tra i candidati che passano il filtro vince quello di rango più basso;
	 * null se nessuno passa.
	 */
	static <T> T vincitore(List<T> candidati, Predicate<T> passa, ToIntFunction<T> rango) {
		T vince = null;
		// The start value of migliore never matters, because the first passing candidate always
		// wins. Later ones must be strictly lower, so on equal rank the earlier list entry stays.
		int migliore = 0;
		for (int i = 0; i < candidati.size(); i++) {
			T d = candidati.get(i);
			if (!passa.test(d)) continue;
			int r = rango.applyAsInt(d);
			if (vince == null || r < migliore) { vince = d; migliore = r; }
		}
		return vince;
	}

	/**
	 * Chi occupa questa posizione esatta del mondo, tra quelli che passano il filtro.
	 * null se la posizione è libera.
	 */
	static <T> T posizioneQui(Map<String, Map<Long, List<T>>> perMondo, String mondo,
							  int x, int y, int z, Predicate<T> passa, ToIntFunction<T> rango) {
		Map<Long, List<T>> mappa = perMondo.get(mondo);
		if (mappa == null) return null;
		List<T> lista = mappa.get(chiave(x, y, z));
		return lista == null ? null : vincitore(lista, passa, rango);
	}

	/**
	 * Registra un elemento sulle posizioni di più altari sotto un indirizzo,
	 * togliendolo prima da quelle registrate in precedenza.
	 */
	static <T> void iscriviPosizioni(Map<String, Map<Long, List<T>>> perMondo,
									 Map<String, List<Posati>> posatiPerIndirizzo,
									 String indirizzo, List<Altare> luoghi, T elemento) {
		// The old positions come out before the new ones go in. If the altar did not move, the
		// element is removed and then added back.
		List<Posati> vecchi = posatiPerIndirizzo.remove(indirizzo);
		if (vecchi != null) for (Posati posati : vecchi) disiscrivi(perMondo, posati, elemento);
		List<Posati> nuovi = new ArrayList<>(luoghi.size());
		for (Altare luogo : luoghi) {
			// A null altar means an empty slot, such as a divinity with no attesa, and is skipped.
			if (luogo == null) continue;
			nuovi.add(iscrivi(perMondo, luogo.mondo, chiaviAltare(luogo), elemento));
		}
		// With no altars left the address is dropped, so the next call finds no old positions.
		if (!nuovi.isEmpty()) posatiPerIndirizzo.put(indirizzo, nuovi);
	}

	/**
	 * Registra i blocchi del confine di un altare sotto l'indirizzo dato,
	 * togliendo quelli registrati prima.
	 */
	static <T> void iscriviAnello(Map<String, Map<Long, List<T>>> perMondo,
								  Map<String, Posati> posatiPerIndirizzo, String indirizzo, Altare altare, T elemento) {
		disiscrivi(perMondo, posatiPerIndirizzo.remove(indirizzo), elemento);
		if (altare == null || altare.confine.blocchi.isEmpty()) return;
		List<Long> chiavi = new ArrayList<>(altare.confine.blocchi.size());
		for (BloccoConfine b : altare.confine.blocchi) chiavi.add(chiave(b.x, b.y, b.z));
		posatiPerIndirizzo.put(indirizzo, iscrivi(perMondo, altare.mondo, chiavi, elemento));
	}

	void indicizza(Divinita d) {
		aree.aggiungi(d);
		aggiornaAltari(d);
		aggiornaMarcatori(d);
		// The ranks are rebuilt lazily on the next rango call.
		ranghi.clear(); // i ranghi seguono plugin.dei.values(): cambiato l'insieme, vanno rifatti
	}

	void dimentica(Divinita d) {
		// The key must be lowercased the same way as in aggiornaAltari and aggiornaMarcatori, or
		// the old registrations would not be found. Locale.ROOT keeps this independent of the
		// server locale.
		String chiave = d.nome.toLowerCase(Locale.ROOT);
		aree.togli(d);
		iscriviPosizioni(blocchiAltare, altariPosati, chiave, List.of(), d);
		iscriviAnello(confini, marcatori, chiave, null, d);
		ranghi.clear();
	}

	/** Ricostruisce l'indice delle aree da tutte le divinità. */
	void ricostruisciIndice() {
		aree.ricostruisci(plugin.dei.values());
		ranghi.clear();
	}

	/** Il rango di una divinità: la sua posizione nell'ordine di iterazione delle divinità. */
	int rango(Divinita d) {
		return rango(ranghi, plugin.dei.values(), d);
	}

	static <T> int rango(Map<T, Integer> cache, Iterable<T> tutti, T t) {
		Integer r = cache.get(t);
		if (r != null) return r;
		// Any miss rebuilds the whole table from the current iteration order. With order A, B, C
		// the ranks are 0, 1, 2.
		cache.clear(); // si rifà l'indice intero
		int n = 0;
		for (T x : tutti) cache.put(x, n++);
		r = cache.get(t);
		// An element missing from tutti is cached as MAX_VALUE. It loses every tie and causes no
		// further rebuilds until the next clear.
		if (r == null) { r = Integer.MAX_VALUE; cache.put(t, r); } // non è tra tutti
		return r;
	}

	/** La divinità attiva il cui raggio copre questa colonna; a parità vince il rango più basso. */
	Divinita areaDi(World w, int x, int z) {
		return areaDi(aree, this::rango, w.getName(), x, z);
	}

	static Divinita areaDi(Indice<Divinita> aree, ToIntFunction<Divinita> rango, String mondo, int x, int z) {
		return vincitore(aree.candidati(mondo, x, z), d -> {
			Altare a = d.altare;
			if (a == null || d.stato != Stato.ATTIVO || !a.mondo.equals(mondo)) return false;
			// The cast comes before the subtraction, so a difference between far-apart coordinates
			// does not wrap in int. The test includes the edge: radius 50 with dx=30 and dz=40
			// gives 2500 ≤ 2500, which is inside.
			long dx = (long) x - a.cx, dz = (long) z - a.cz;
			long eff = d.raggioEffettivo();
			return dx * dx + dz * dz <= eff * eff;
		}, rango);
	}

	/** La divinità di questa posizione, salvo dove Dio.protetta la esclude. */
	Divinita areaDi(Location l) {
		if (l.getWorld() == null) return null;
		Divinita d = areaDi(l.getWorld(), l.getBlockX(), l.getBlockZ());
		// The area is found first and then dropped where Dio.protetta applies. Callers see null
		// exactly as if the spot were outside every area.
		return d == null || Dio.protetta(l) ? null : d;
	}

	/** La divinità di questo blocco, salvo dove Dio.protetta la esclude. */
	Divinita areaDi(Block b) {
		Divinita d = areaDi(b.getWorld(), b.getX(), b.getZ());
		return d == null || Dio.protetta(b.getLocation()) ? null : d;
	}

	/** Come {@link #areaDi(Block)} ma senza l'eccezione di {@code Dio.protetta}. */
	private Divinita areaGrezza(Block b) {
		// This is used where the caller checks Dio.protetta itself, later or in a different way.
		return areaDi(b.getWorld(), b.getX(), b.getZ());
	}

	/** La categoria di un giocatore rispetto a una divinità. */
	Categoria categoria(Player p, Divinita d) {
		// The order is significant: op overrides everything, and full access is checked before
		// plain membership.
		if (plugin.op(p)) return Categoria.OP;
		if (pieno(p.getUniqueId(), d)) return Categoria.PIENO;
		return d.membro(p.getUniqueId()) == null ? Categoria.ESTRANEO : Categoria.SEMPLICE;
	}

	/** Accesso pieno: liberato da una crociata, membro autorizzato o almeno sacerdote. */
	boolean pieno(UUID u, Divinita d) {
		if (plugin.crociate.libera(d, u)) return true;
		Membro m = d.membro(u);
		return m != null && (m.autorizzato || Regole.almeno(m.grado, Grado.SACERDOTE));
	}

	/**
	 * x e z in 26 bit ciascuno, Y in 12 bit con offset: tutta la colonna del mondo
	 * entra in una chiave senza collisioni.
	 */
	static long chiave(int x, int y, int z) {
		// The parts are 26+26+12 = 64 bits. x and z are distinct within ±2^25, and y within
		// -2048..2047. Outside those ranges the values wrap and collide. For example, chiave(1,
		// 64, -1) = 0x4000000000 | 0x3FFFFFF000 | 0x840 = 0x7FFFFFF840.
		return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | ((y + 2048) & 0xFFFL);
	}

	// -----------------------------------------------------------------------
	// L'indice dei confini e degli altari
	// -----------------------------------------------------------------------

	private void aggiornaMarcatori(Divinita d) {
		iscriviAnello(confini, marcatori, d.nome.toLowerCase(Locale.ROOT), d.altare, d);
	}

	private void aggiornaAltari(Divinita d) {
		iscriviPosizioni(blocchiAltare, altariPosati, d.nome.toLowerCase(Locale.ROOT), altariDi(d), d);
	}

	/** Le due posizioni di un altare: il centro e la seconda posizione. */
	static List<Long> chiaviAltare(Altare a) {
		return List.of(chiave(a.cx, a.cy, a.cz), chiave(a.sx, a.sy, a.sz));
	}

	/** Gli altari di una divinità: l'altare e l'attesa. */
	static List<Altare> altariDi(Divinita d) {
		// Arrays.asList accepts null elements, which List.of would reject. iscriviPosizioni skips
		// the null ones.
		return Arrays.asList(d.altare, d.attesa);
	}

	/** Solo le divinità con l'altare in quel mondo. */
	static Predicate<Divinita> filtroConfine(String mondo) {
		return d -> d.altare != null && d.altare.mondo.equals(mondo);
	}

	static Predicate<Fazione> filtroConfineFazione(String mondo) {
		return f -> f.focolare != null && f.focolare.mondo.equals(mondo);
	}

	/** La divinità che ha un altare in questa posizione, tra quelle che passano il filtro. */
	Divinita altareQui(Block blocco, Predicate<Divinita> passa) {
		return posizioneQui(blocchiAltare, blocco.getWorld().getName(),
			blocco.getX(), blocco.getY(), blocco.getZ(), passa, this::rango);
	}

	/** La divinità il cui confine ha un blocco in questa posizione. */
	Divinita marcatoreDi(World world, int x, int y, int z) {
		String mondo = world.getName();
		// This is a fast exit for worlds with no divinity border at all.
		if (!confini.containsKey(mondo)) return null;
		return posizioneQui(confini, mondo, x, y, z, filtroConfine(mondo), this::rango);
	}

	/** La divinità il cui confine ha un blocco qui. */
	Divinita marcatoreDi(Block b) {
		return marcatoreDi(b.getWorld(), b.getX(), b.getY(), b.getZ());
	}

	/** Vero se il blocco sotto è un blocco di confine, di divinità o di fazione. */
	boolean sopraMarcatore(Block blocco) {
		// This checks the block directly below the given one, for borders of either kind.
		return nomeConfine(blocco.getWorld(), blocco.getX(), blocco.getY() - 1, blocco.getZ()) != null;
	}

	// -----------------------------------------------------------------------
	// Il confine a blocchi: l'anello, le sue colonne, e la posa e il ritiro
	// -----------------------------------------------------------------------

	/**
	 * Posa l'anello tutto in una volta: toglie il vecchio e, se il mondo è caricato
	 * e il confine è visibile, posa le colonne nuove.
	 */
	private static void posa(Altare altare, int raggio, Material mat) {
		togli(altare);
		Confine c = altare.confine;
		World w = Bukkit.getWorld(altare.mondo);
		// Without a loaded world, togli has only emptied the register. c.materiale is written only
		// when columns are actually placed.
		if (w == null || !c.visibile) return;
		c.materiale = mat.name();
		for (int[] off : Regole.anello(raggio)) colonna(w, c, altare.cx + off[0], altare.cz + off[1], altare.cy, mat);
	}

	/** Ripristina i blocchi del confine, o li dimentica se il mondo non è caricato. */
	private static void togli(Altare altare) {
		World w = Bukkit.getWorld(altare.mondo);
		if (w != null) togliSubito(w, altare.confine);
		else altare.confine.blocchi.clear(); // mondo non caricato: niente da ripristinare
	}

	/**
	 * These are altars whose ring still has blocks to restore. The set compares by identity,
	 * because altars with equal fields remain distinct.
	 */
	final Set<Altare> inRimozione = Collections.newSetFromMap(new IdentityHashMap<>());

	/** Toglie i confini rimasti di altari senza più proprietario. */
	void togliOrfani(List<Altare> orfani) {
		for (Altare altare : orfani) {
			if (altare.confine.blocchi.isEmpty()) continue;
			inRimozione.add(altare);
			// Altars in unloaded worlds stay in inRimozione with their blocks until a later call
			// finds the world loaded.
			if (Bukkit.getWorld(altare.mondo) != null) anello(altare, -1, null, () -> {}, () -> {});
		}
	}

	// Ogni richiesta prende un numero: i passi di una richiesta superata da una più
	// recente sullo stesso altare non fanno più nulla.
	private final Map<Altare, Long> ultimaRichiesta = new IdentityHashMap<>();
	private long richieste;
	private final ArrayDeque<Runnable> passi = new ArrayDeque<>();
	private BukkitTask lavoro;
	private boolean subito;

	private static final int COLONNE_PER_PASSO = 16;

	/**
	 * Cambia l'anello di un altare; raggio negativo lo ritira. Senza mondo caricato
	 * lavora tutto in una volta; altrimenti aspetta che i chunk interessati siano pronti
	 * e lavora a passi.
	 */
	private void anello(Altare altare, int raggio, Material mat, Runnable preso, Runnable caricati) {
		World w = Bukkit.getWorld(altare.mondo);
		if (w == null) {
			if (raggio >= 0) posa(altare, raggio, mat);
			else if (!altare.confine.blocchi.isEmpty()) {
				inRimozione.add(altare);
				plugin.scriviGeneraleSubito();
			}
			preso.run();
			caricati.run();
			return;
		}
		// Every call supersedes earlier calls for the same altar. Their queued steps see attuale
		// false and do nothing.
		long richiesta = ++richieste;
		ultimaRichiesta.put(altare, richiesta);
		// A withdrawal, or a hidden border, restores the loaded chunks immediately. Blocks in
		// unloaded chunks wait for the callback below.
		if (raggio < 0 || !altare.confine.visibile) { togliCaricati(w, altare.confine); preso.run(); }
		// I chunk del vecchio anello e del nuovo.
		Set<Long> chunk = new HashSet<>();
		for (BloccoConfine b : altare.confine.blocchi)
			chunk.add(Pronti.chiave(b.x >> 4, b.z >> 4));
		List<int[]> anello = raggio >= 0 && altare.confine.visibile ? Regole.anello(raggio) : List.of();
		for (int[] off : anello)
			chunk.add(Pronti.chiave((altare.cx + off[0]) >> 4, (altare.cz + off[1]) >> 4));
		plugin.pronti.quando(w, chunk, true, () -> {
			if (!attuale(altare, richiesta)) return;
			// This test is made again when the chunks are ready. A border hidden in the meantime
			// takes the withdrawal branch.
			if (raggio >= 0 && altare.confine.visibile) {
				// I chunk si tengono finché l'ultimo passo non li lascia.
				for (long k : chunk) plugin.pronti.prendi(w, Pronti.cx(k), Pronti.cz(k));
				accoda(passiAnello(w, altare, richiesta, anello, mat, chunk, preso, caricati));
			} else {
				togliSubito(w, altare.confine);
				ultimaRichiesta.remove(altare);
				preso.run(); caricati.run();
				// remove returns true only if the altar was waiting for removal. Only then is
				// segnaGenerale called.
				if (inRimozione.remove(altare)) plugin.segnaGenerale();
			}
		});
	}

	/** Ripristina subito i blocchi nei chunk caricati; gli altri restano nel registro. */
	private static void togliCaricati(World w, Confine c) {
		Material mat = materiale(c);
		HashMap<String, BlockData> cache = new HashMap<>();
		c.blocchi.removeIf(b -> {
			// Blocks in unloaded chunks stay in the register, so the loaded part can be restored
			// without loading anything.
			if (!w.isChunkLoaded(b.x >> 4, b.z >> 4)) return false;
			ripristina(w, b, mat, cache);
			return true;
		});
	}

	/** Ripristina tutti i blocchi del confine e svuota il registro. */
	private static void togliSubito(World w, Confine c) {
		Material mat = materiale(c);
		HashMap<String, BlockData> cache = new HashMap<>();
		for (BloccoConfine b : c.blocchi) ripristina(w, b, mat, cache);
		c.blocchi.clear();
	}

	/**
	 * Rimette il blocco originale dove c'è ancora il materiale del confine;
	 * se il dato originale non si legge, mette aria.
	 */
	private static void ripristina(World w, BloccoConfine b, Material mat, Map<String, BlockData> cache) {
		Block at = w.getBlockAt(b.x, b.y, b.z);
		// The block is still dropped from the register even when it is left untouched.
		if (at.getType() != mat) return; // cambiato da altri: non si tocca
		BlockData dati;
		try {
			// A string that fails to parse throws before anything is cached, so each block
			// carrying it falls back to air.
			dati = cache.computeIfAbsent(b.originale, Bukkit::createBlockData);
		} catch (IllegalArgumentException e) {
			at.setType(Material.AIR, false);
			return;
		}
		at.setBlockData(dati, false);
	}

	/** Vero se questa è ancora l'ultima richiesta per l'altare. */
	private boolean attuale(Altare altare, long richiesta) {
		Long mia = ultimaRichiesta.get(altare);
		return mia != null && mia == richiesta;
	}

	/**
	 * L'anello in passi brevi: prima si ripristina il vecchio, poi si posano le colonne
	 * nuove, infine si lasciano i chunk.
	 */
	private List<Runnable> passiAnello(World w, Altare altare, long richiesta, List<int[]> anello, Material mat, Set<Long> chunk, Runnable preso, Runnable caricati) {
		Confine c = altare.confine;
		List<Runnable> fatti = new ArrayList<>();
		// This is the material before the change. The old ring must be matched against the blocks
		// it actually placed.
		Material materialeVecchio = materiale(c);
		HashMap<String, BlockData> cache = new HashMap<>();
		// Si divide una copia: il registro vero cambia mentre i passi lavorano.
		List<BloccoConfine> resto = new ArrayList<>(c.blocchi);
		for (int il = 0; il < resto.size(); il += COLONNE_PER_PASSO) {
			// The sublists are views of the copy, which never changes size afterwards. Views of
			// c.blocchi would break after the removeIf below.
			List<BloccoConfine> gruppo = resto.subList(il, Math.min(resto.size(), il + COLONNE_PER_PASSO));
			fatti.add(() -> {
				if (!attuale(altare, richiesta)) return;
				// Identity is used, so that a newer entry with equal coordinates and data is not
				// removed by mistake.
				Set<BloccoConfine> tolti = Collections.newSetFromMap(new IdentityHashMap<>());
				for (BloccoConfine b : gruppo) { ripristina(w, b, materialeVecchio, cache); tolti.add(b); }
				c.blocchi.removeIf(tolti::contains);
				preso.run();
			});
		}
		// The new material name is written only after every old group is restored. Until then
		// materiale(c) still names the blocks left on the ground.
		fatti.add(() -> { if (attuale(altare, richiesta)) c.materiale = mat.name(); });
		for (int i = 0; i < anello.size(); i += COLONNE_PER_PASSO) {
			List<int[]> colonne = anello.subList(i, Math.min(anello.size(), i + COLONNE_PER_PASSO));
			fatti.add(() -> {
				// visibile is read on every step. If the border is hidden midway, the remaining
				// columns are not placed.
				if (!attuale(altare, richiesta) || !c.visibile) return;
				for (int[] off : colonne) colonna(w, c, altare.cx + off[0], altare.cz + off[1], altare.cy, mat);
				preso.run();
			});
		}
		fatti.add(() -> {
			// The chunks are released before the request check, so a superseded request does not
			// keep them held.
			for (long k : chunk) plugin.pronti.lascia(w, Pronti.cx(k), Pronti.cz(k));
			if (!attuale(altare, richiesta)) return;
			ultimaRichiesta.remove(altare);
			caricati.run();
		});
		return fatti;
	}

	private void accoda(List<Runnable> nuovi) {
		// Con il plugin disattivato non si programmano compiti: si esegue tutto subito.
		if (!plugin.isEnabled()) subito = true;
		passi.addAll(nuovi);
		lavora();
		// One burst runs at once. The timer is started only if steps remain afterwards, and only
		// one timer exists at a time.
		if (!passi.isEmpty() && lavoro == null && !subito)
			lavoro = Bukkit.getScheduler().runTaskTimer(plugin, this::lavora, 1L, 1L);
	}

	private void lavora() {
		long fine = System.nanoTime() + 3_000_000L;
		// Al più 3 ms per tick, salvo quando si deve finire subito.
		while (!passi.isEmpty() && (subito || System.nanoTime() < fine)) passi.poll().run();
		if (passi.isEmpty() && lavoro != null) { lavoro.cancel(); lavoro = null; }
	}

	/** In chiusura esegue tutti i passi rimasti. */
	void spegnimento() { subito = true; lavora(); }

	/** Un blocco dell'anello, posato sulla superficie della colonna. */
	private static void colonna(World w, Confine c, int x, int z, int y, Material mat) {
		Block b = w.hasCeiling()
			// ^ mondo con soffitto: si cerca il terreno vicino alla quota dell'altare
			? sottoIlTetto(w, x, z, y)
			: w.getHighestBlockAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
		if (b == null) return;
		int base = Regole.quotaConfine(b.getY(), b.isLiquid(), c.profondita);
		// A column whose target height falls outside the world gets no block and no register
		// entry.
		if (base >= w.getMaxHeight() || base < w.getMinHeight()) return;
		Block dove = w.getBlockAt(x, base, z);
		if (dove.getState(false) instanceof TileState) return; // contenitori e simili non si sostituiscono
		if (Dio.protetta(dove.getLocation())) return;
		// The entry is registered before the block is changed, keeping the original data as a
		// string for ripristina.
		c.blocchi.add(new BloccoConfine(x, dove.getY(), z, dove.getBlockData().getAsString()));
		dove.setType(mat, false);
	}

	/**
	 * Sotto un soffitto: cerca dall'alto in basso, vicino a y, un blocco solido o liquido
	 * con sopra spazio libero non liquido. null se non c'è.
	 */
	static Block sottoIlTetto(World w, int x, int z, int y) {
		// The scan runs from 8 above the altar height to 16 below, clamped so qy+1 stays inside
		// the world. At y=64 it checks 72 down to 48.
		int da = Math.min(w.getMaxHeight() - 2, y + 8);
		int fino = Math.max(w.getMinHeight(), y - 16);
		for (int qy = da; qy >= fino; qy--) {
			Block b = w.getBlockAt(x, qy, z);
			if ((b.getType().isSolid() || b.isLiquid()) && b.getRelative(BlockFace.UP).isPassable()
				&& !b.getRelative(BlockFace.UP).isLiquid()) return b;
		}
		return null;
	}

	private static Material materiale(Confine c) {
		Material mat = c.materiale == null ? null : Material.matchMaterial(c.materiale);
		// A null or unknown material name falls back to emerald. That is also what older registers
		// without a name are matched against.
		return mat != null ? mat : Material.EMERALD_BLOCK;
	}

	/** Posa l'anello della divinità attorno al suo altare. */
	void posaConfine(Divinita d) {
		if (d.altare == null) return;
		anello(d.altare, d.raggioEffettivo(), Material.EMERALD_BLOCK,
			() -> aggiornaMarcatori(d), () -> plugin.segna(d));
	}

	/** Ritira l'anello da un altare lasciato. */
	void rimuoviConfine(Divinita d, Altare vecchio) {
		if (vecchio == null) return;
		anello(vecchio, -1, null, () -> aggiornaMarcatori(d), () -> plugin.segna(d));
		// This runs after anello. In a loaded world the immediate restore may already have emptied
		// the register, so only blocks left in unloaded chunks mark the altar. In an unloaded
		// world anello has already added it, so add returns false and nothing is written twice.
		segnaRimozione(vecchio);
	}

	/** Rifà l'anello della divinità. */
	void ridisegna(Divinita d) {
		posaConfine(d);
	}

	/** Posa l'anello della fazione attorno al focolare; senza confini di fazione lo ritira. */
	void posaConfineFazione(Fazione f) {
		if (f.focolare == null) return;
		// A negative radius makes anello withdraw the ring, so disabling faction borders removes
		// the existing ones.
		int raggio = plugin.fazioniConfine ? plugin.fazioni.raggioDi(f) : -1;
		anello(f.focolare, raggio, plugin.fazioniConfineMateriale,
			() -> aggiornaMarcatoriFazione(f), () -> plugin.fazioni.segna(f));
	}

	/** Ritira l'anello della fazione da un focolare lasciato. */
	void rimuoviConfineFazione(Fazione f, Altare vecchio) {
		if (vecchio == null) return;
		anello(vecchio, -1, null, () -> aggiornaMarcatoriFazione(f), () -> plugin.fazioni.segna(f));
		segnaRimozione(vecchio);
	}

	/** Se restano blocchi da togliere, l'altare va tra le rimozioni e lo stato generale si scrive subito. */
	private void segnaRimozione(Altare a) {
		if (!a.confine.blocchi.isEmpty() && inRimozione.add(a)) plugin.scriviGeneraleSubito();
	}

	private void aggiornaMarcatoriFazione(Fazione f) {
		iscriviAnello(confiniFazione, marcatoriFazione, f.nome.toLowerCase(Locale.ROOT), f.focolare, f);
	}

	/** Toglie dall'indice i confini di una fazione. */
	void dimenticaFazione(Fazione f) {
		iscriviAnello(confiniFazione, marcatoriFazione, f.nome.toLowerCase(Locale.ROOT), null, f);
	}

	Fazione marcatoreFazioneDi(World w, int x, int y, int z) {
		String mondo = w.getName();
		if (!confiniFazione.containsKey(mondo)) return null;
		return posizioneQui(confiniFazione, mondo, x, y, z, filtroConfineFazione(mondo), plugin.fazioni::rango);
	}

	/** Il nome di chi ha un blocco di confine qui: prima le divinità, poi le fazioni. */
	String nomeConfine(World w, int x, int y, int z) {
		// When both own a block here, the divinity's name is reported.
		Divinita d = marcatoreDi(w, x, y, z);
		if (d != null) return d.nome;
		Fazione f = marcatoreFazioneDi(w, x, y, z);
		return f != null ? f.nome : null;
	}

	String nomeConfine(Block b) {
		return nomeConfine(b.getWorld(), b.getX(), b.getY(), b.getZ());
	}
	private final Map<UUID, Long> avvisati = new HashMap<>();

	/** Quanto sopra la terra si può arrivare prima che la mossa sia sospetta. */
	static final double SALTO = 1.3;

	/** Mosse in aria oltre cui restare in quota è sospetto. */
	static final int MOSSE_SALTO = 12;

	/** Tick per cui un giocatore resta sospetto dopo un blocco negato. */
	private static final int SOSPETTO = 30;

	/** Al più un avviso ogni 2 secondi per giocatore. */
	private void avvisa(Player p, Divinita d) {
		long adesso = System.currentTimeMillis();
		Long ultimo = avvisati.get(p.getUniqueId());
		// The first warning always shows. Later ones within 2000 ms are dropped.
		if (ultimo != null && adesso - ultimo < 2000) return;
		avvisati.put(p.getUniqueId(), adesso);
		plugin.erroreT(p, "protection.sacred-land", "god", d.nome);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onQuit(PlayerQuitEvent e) {
		avvisati.remove(e.getPlayer().getUniqueId());
		sospetti.remove(e.getPlayer().getUniqueId());
	}

	/** Può modificare chi ha accesso pieno o è op. */
	private static boolean modifica(Categoria c) {
		return c == Categoria.PIENO || c == Categoria.OP;
	}

	/** Il giocatore dietro un'entità: sé stesso, o chi ha tirato il proiettile. */
	private static Player giocatore(Entity e) {
		if (e instanceof Player p) return p;
		if (e instanceof Projectile proiettile && proiettile.getShooter() instanceof Player tiratore) return tiratore;
		return null;
	}

	// -----------------------------------------------------------------------
	// Blocchi: costruzione, manomissione, contenitori
	// -----------------------------------------------------------------------

	/** Rompere: confini solo agli op, cassa e cartello dell'altare protetti, il resto con accesso pieno. */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onRottura(BlockBreakEvent event) {
		Block b = event.getBlock();
		Player p = event.getPlayer();

		// Borders are checked before the area, so they are untouchable anywhere, even outside
		// every area.
		String confine = nomeConfine(b);
		if (confine != null) {
			if (!plugin.op(p)) {
				event.setCancelled(true);
				plugin.erroreT(p, "protection.border-untouchable", "god", confine);
			}
			return;
		}

		Divinita d = areaDi(b);
		if (d == null) return;

		Categoria c = categoria(p, d);
		if (c == Categoria.OP) return;

		// The altar chest is refused even to full-access players. Only op returned above.
		if (Altari.eCassa(d.altare, b)) {
			event.setCancelled(true);
			plugin.erroreT(p, "protection.altar-chest");
			return;
		}
		if (Altari.eCartello(d.altare, b)) {
			// Il cartello lo rompono solo il fondatore o un nemico in crociata, senza drop.
			if (d.eFondatore(p.getUniqueId()) || plugin.crociate.nemico(p.getUniqueId(), d)) {
				// The break goes ahead, but the sign drops nothing.
				event.setDropItems(false);
			} else {
				event.setCancelled(true);
				plugin.erroreT(p, d.membro(p.getUniqueId()) != null
					? "protection.altar-founder-only" : "protection.altar-crusade-only",
					"god", d.nome);
			}
			return;
		}
		if (!plugin.serrature.di(b).isEmpty()) return; // blocchi con serratura: decidono le serrature
		if (modifica(c)) return;
		event.setCancelled(true);
		avvisa(p, d);
	}

	/** Costruire, e niente blocchi sopra un confine. */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onPosa(BlockPlaceEvent event) {
		Block b = event.getBlockPlaced();
		Player p = event.getPlayer();

		// Placing on top of a border is refused everywhere, not only inside areas.
		boolean sopraConfine = sopraMarcatore(b);
		if (!plugin.op(p) && sopraConfine) {
			event.setCancelled(true);
			plugin.erroreT(p, "protection.border-above");
			return;
		}

		Divinita d = areaDi(b);
		if (d == null) return;

		Categoria c = categoria(p, d);
		if (c == Categoria.OP) return;

		if (plugin.protLetti
			&& (Tag.BEDS.isTagged(b.getType()) || b.getType().name().equals("STRAW_BED"))) {
			event.setCancelled(true);
			plugin.erroreT(p, "protection.no-beds", "god", d.nome);
			return;
		}
		if (modifica(c)) return;
		event.setCancelled(true);
		avvisa(p, d);
	}

	/** Calpestare i campi e usare i blocchi dentro un'area. */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onInterazione(PlayerInteractEvent event) {
		Block b = event.getClickedBlock();
		if (b == null) return;

		Player p = event.getPlayer();

		if (event.getAction() == Action.PHYSICAL) {
			// Calpestare la terra coltivata la rovina.
			if (b.getType() != Material.FARMLAND) return;
			Divinita d = areaDi(b);
			if (d != null && !modifica(categoria(p, d))) event.setCancelled(true);
			return;
		}
		if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

		// The raw area is used here because Dio.protetta is checked only after the chest, sign,
		// ender chest and lock exits.
		Divinita d = areaGrezza(b);
		if (d == null) return;

		// Cartello e cassa dell'altare sono aperti a tutti.
		if (Altari.eCartello(d.altare, b) || Altari.eCassa(d.altare, b)) return;
		if (b.getType() == Material.ENDER_CHEST) return;
		if (plugin.serrature.chiusa(b) != null) return; // con serratura: decidono le serrature
		if (modifica(categoria(p, d))) return;
		if (Dio.protetta(b.getLocation())) return;
		// Only the use of the clicked block is denied. Placing with the held item still goes
		// through onPosa.
		event.setUseInteractedBlock(Event.Result.DENY);
		Material tipo = b.getType();

		// Si avvisa solo per i blocchi che si usano davvero.
		boolean manomissione = b.getState(false) instanceof Container
			|| Tag.DOORS.isTagged(tipo) || Tag.TRAPDOORS.isTagged(tipo) || Tag.FENCE_GATES.isTagged(tipo)
			|| Tag.BUTTONS.isTagged(tipo) || tipo == Material.LEVER || tipo == Material.CRAFTING_TABLE;
		if (manomissione) avvisa(p, d);
	}

	// -----------------------------------------------------------------------
	// Secchi
	// -----------------------------------------------------------------------

	/** Versare un secchio vale come costruire. */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onSecchioVuota(PlayerBucketEmptyEvent e) { secchio(e); }

	/** Riempire un secchio vale come versarlo. */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onSecchioRiempi(PlayerBucketFillEvent e) { secchio(e); }

	private void secchio(PlayerBucketEvent event) {
		Block b = event.getBlock();
		Player p = event.getPlayer();

		// The bucket target is checked for a border below it before the area, for the same reason
		// as in onPosa.
		if (!plugin.op(p) && sopraMarcatore(b)) {
			event.setCancelled(true);
			plugin.erroreT(p, "protection.border-above");
			return;
		}

		Divinita d = areaDi(b);
		if (d == null) return;

		if (modifica(categoria(p, d))) return;
		event.setCancelled(true);
		avvisa(p, d);
	}

	// -----------------------------------------------------------------------
	// Quadri appesi e supporti per armature
	// -----------------------------------------------------------------------

	/** Staccare un quadro o una cornice. */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onQuadroRotto(HangingBreakByEntityEvent event) {
		Player p = giocatore(event.getRemover());
		if (p == null) return;

		Divinita d = areaDi(event.getEntity().getLocation());
		if (d == null) return;

		if (modifica(categoria(p, d))) return;
		event.setCancelled(true);
		avvisa(p, d);
	}

	/** Clic su quadri, supporti per armature e veicoli con inventario. */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onEntitaClick(PlayerInteractEntityEvent event) {
		if (!(event.getRightClicked() instanceof Hanging)
			&& !(event.getRightClicked() instanceof ArmorStand)
			&& !veicoloConRoba(event.getRightClicked())) return;
		// Le barche con baule si aprono solo da accovacciati: il clic normale è salire.
		if (event.getRightClicked() instanceof Boat && !event.getPlayer().isSneaking()) return;

		Divinita d = areaDi(event.getRightClicked().getLocation());
		if (d == null) return;

		if (modifica(categoria(event.getPlayer(), d))) return;
		event.setCancelled(true);
		avvisa(event.getPlayer(), d);
	}

	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onArmorStand(PlayerArmorStandManipulateEvent event) {
		Divinita d = areaDi(event.getRightClicked().getLocation());
		if (d == null) return;

		if (modifica(categoria(event.getPlayer(), d))) return;
		event.setCancelled(true);
		avvisa(event.getPlayer(), d);
	}

	// -----------------------------------------------------------------------
	// Veicoli con inventario
	// -----------------------------------------------------------------------

	/** Un veicolo che ha un inventario. */
	static boolean veicoloConRoba(Entity e) {
		return e instanceof Vehicle && e instanceof InventoryHolder;
	}

	/** Salire su un veicolo con inventario. */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onVeicoloSali(VehicleEnterEvent e) {
		if (e.getEntered() instanceof Player p && veicoloConRoba(e.getVehicle())
			&& veicoloNegato(e.getVehicle(), p)) e.setCancelled(true);
	}

	/** Legare al guinzaglio un veicolo con inventario. */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onVeicoloGuinzaglio(PlayerLeashEntityEvent e) {
		if (veicoloConRoba(e.getEntity()) && veicoloNegato(e.getEntity(), e.getPlayer()))
			e.setCancelled(true);
	}

	/** Vero, con avviso, se il veicolo è in un'area dove il giocatore non ha accesso pieno. */
	private boolean veicoloNegato(Entity veicolo, Player p) {
		Divinita d = areaDi(veicolo.getLocation());
		if (d == null || modifica(categoria(p, d))) return false;
		avvisa(p, d);
		return true;
	}

	/** Un proiettile tirato da un giocatore che preme un pulsante. */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	@Ascolto.SenzaCronometro
	public void onProiettileTocca(EntityInteractEvent e) {
		if (e.getEntity() instanceof Projectile proiettile
			&& proiettile.getShooter() instanceof Player p
			&& Tag.BUTTONS.isTagged(e.getBlock().getType())) {
			Divinita d = areaDi(e.getBlock());
			if (d != null && !modifica(categoria(p, d))) e.setCancelled(true);
		}
	}

	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onVeicoloColpito(VehicleDamageEvent e) {
		if (veicoloVietato(e.getVehicle(), e.getAttacker())) e.setCancelled(true);
	}

	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onVeicoloRotto(VehicleDestroyEvent e) {
		if (veicoloVietato(e.getVehicle(), e.getAttacker())) e.setCancelled(true);
	}

	private boolean veicoloVietato(Entity veicolo, Entity attaccante) {
		if (!veicoloConRoba(veicolo)) return false;
		Player p = giocatore(attaccante);
		if (p == null) return false;
		Divinita d = areaDi(veicolo.getLocation());
		return d != null && !modifica(categoria(p, d));
	}

	/** Colpi di un giocatore a quadri e supporti per armature. */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onDannoEntita(EntityDamageByEntityEvent event) {
		if (!(event.getEntity() instanceof Hanging)
			&& !(event.getEntity() instanceof ArmorStand)) return;

		Player p = giocatore(event.getDamager());
		if (p == null) return;

		Divinita d = areaDi(event.getEntity().getLocation());
		if (d == null) return;

		if (modifica(categoria(p, d))) return;
		event.setCancelled(true);
	}

	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onQuadroEsploso(HangingBreakEvent event) {
		if (event.getCause() != HangingBreakEvent.RemoveCause.EXPLOSION) return;
		if (esplosioneFerma(event.getEntity().getLocation())) event.setCancelled(true);
	}

	/** Supporti per armature colpiti da un'esplosione. */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	@Ascolto.SenzaCronometro
	public void onArmorStandEsploso(EntityDamageEvent event) {
		if (!(event.getEntity() instanceof ArmorStand)) return;
		EntityDamageEvent.DamageCause c = event.getCause();
		if (c != EntityDamageEvent.DamageCause.ENTITY_EXPLOSION && c != EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) return;
		if (esplosioneFerma(event.getEntity().getLocation())) event.setCancelled(true);
	}

	// -----------------------------------------------------------------------
	// Fuoco, esplosioni, liquidi in scorrimento, pistoni, distributori
	// -----------------------------------------------------------------------

	/** Vero durante un'esplosione divina: allora si salva solo ciò che {@code Dio.protetta} esclude. */
	boolean esplosioneDivina;

	private boolean esplosioneFerma(Location l) {
		// During a divine explosion areas do not matter. Only spots excluded by Dio.protetta
		// survive.
		if (esplosioneDivina) return Dio.protetta(l);
		if (!plugin.protEsplosioni || l.getWorld() == null) return false;
		Divinita d = areaDi(l.getWorld(), l.getBlockX(), l.getBlockZ());
		// A divinity in a crusade loses explosion protection.
		return d != null && !plugin.crociate.inCrociata(d) && !Dio.protetta(l);
	}

	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onEsplosioneEntita(EntityExplodeEvent e) { filtraEsplosione(e.blockList()); }

	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onEsplosioneBlocco(BlockExplodeEvent e) { filtraEsplosione(e.blockList()); }

	/** Toglie dall'esplosione i confini, la cassa e il cartello degli altari e le aree protette. */
	private void filtraEsplosione(List<Block> bersagli) {
		bersagli.removeIf(b -> {
			// Borders, altar chests and altar signs are always taken out of the list. This happens
			// before the divine-explosion and protEsplosioni checks, so those settings never
			// expose them.
			if (nomeConfine(b) != null) return true;
			if (altareQui(b, d -> Altari.eCassa(d.altare, b) || Altari.eCartello(d.altare, b)) != null) return true;
			if (esplosioneDivina) return Dio.protetta(b.getLocation());
			if (!plugin.protEsplosioni) return false;
			Divinita d = areaGrezza(b);
			return d != null && !plugin.crociate.inCrociata(d) && !Dio.protetta(b.getLocation());
		});
	}

	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onAccensione(BlockIgniteEvent event) {
		// This runs before the protFuoco check, so protected spots do not catch fire during a
		// divine explosion even with fire protection off.
		if (esplosioneDivina && Dio.protetta(event.getBlock().getLocation())) {
			event.setCancelled(true);
			return;
		}
		if (!plugin.protFuoco) return;
		Divinita d = areaDi(event.getBlock());
		if (d == null) return;

		Player p = event.getPlayer();
		// Solo acciarino e palla di fuoco contano come gesto del giocatore.
		boolean dolo = event.getCause() == BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL
			|| event.getCause() == BlockIgniteEvent.IgniteCause.FIREBALL;
		// Only a deliberate ignition by a player with full access goes through. Every other cause
		// in an area is cancelled, silently when there is no player.
		if (p != null && dolo) {
			if (modifica(categoria(p, d))) return;
			avvisa(p, d);
		}
		event.setCancelled(true);
	}

	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onBruciatura(BlockBurnEvent e) {
		if (plugin.protFuoco && areaDi(e.getBlock()) != null) e.setCancelled(true);
	}

	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	@Ascolto.SenzaCronometro
	public void onPropagazione(BlockSpreadEvent e) {
		Material m = e.getNewState().getType();
		if (plugin.protFuoco && (m == Material.FIRE || m == Material.SOUL_FIRE)) {
			if (areaDi(e.getBlock()) != null) e.setCancelled(true);
			return;
		}
	}

	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	@Ascolto.SenzaCronometro
	public void onScorrimento(BlockFromToEvent e) {
		Block dst = e.getToBlock();
		// Flow onto the block above a border is stopped everywhere, before protLiquidi is
		// considered.
		if (sopraMarcatore(dst)) { e.setCancelled(true); return; }
		if (!plugin.protLiquidi) return;
		Divinita d = areaGrezza(dst);
		if (d == null) return;
		Block src = e.getBlock();
		// Areas are compared by identity. Flow from outside every area (null) takes the else
		// branch.
		if (areaGrezza(src) == d) {
			// Dentro la stessa area: solo da un punto protetto verso uno che non lo è.
			if (Dio.protetta(src.getLocation()) && !Dio.protetta(dst.getLocation())) e.setCancelled(true);
		} else {
			// Da fuori dell'area: fermo, salvo verso i punti protetti.
			if (!Dio.protetta(dst.getLocation())) e.setCancelled(true);
		}
	}

	/** Oggetti che un distributore versa o posa davanti a sé. */
	static boolean versaDentro(Material m) {
		// The name suffixes cover every bucket, head and skull type without listing them one by
		// one.
		return m == Material.BUCKET || m.name().endsWith("_BUCKET") || m == Material.FIRE_CHARGE
			|| m == Material.FLINT_AND_STEEL || m == Material.ARMOR_STAND || m == Material.TNT
			|| Tag.SHULKER_BOXES.isTagged(m) || m == Material.CARVED_PUMPKIN
			|| m.name().endsWith("_HEAD") || m.name().endsWith("_SKULL");
	}

	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onDistributore(BlockDispenseEvent event) {
		if (!plugin.protLiquidi) return;

		Material tipo = event.getItem().getType();
		if (!versaDentro(tipo)) return;
		if (!(event.getBlock().getBlockData() instanceof Directional dir)) return;

		Block davanti = event.getBlock().getRelative(dir.getFacing());
		if (sopraMarcatore(davanti)) {
			event.setCancelled(true);
			return;
		}
		Divinita d = areaDi(davanti);
		if (d == null) return;
		// Identity comparison. A dispenser outside every area (null) cannot put these items into
		// an area.
		if (areaDi(event.getBlock()) == d) return; // distributore nella stessa area: lecito
		event.setCancelled(true);
	}

	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onPistoneSpinge(BlockPistonExtendEvent event) {
		if (plugin.protPistoni && pistoneVietato(event.getBlock(), event.getBlocks(), event.getDirection(), true))
			event.setCancelled(true);
	}

	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onPistoneTira(BlockPistonRetractEvent event) {
		if (plugin.protPistoni && pistoneVietato(event.getBlock(), event.getBlocks(), event.getDirection(), false))
			event.setCancelled(true);
	}

	/**
	 * Vero se il pistone tocca un confine o muove blocchi in un'area diversa dalla propria.
	 */
	private boolean pistoneVietato(Block pistone, List<Block> blocchi, BlockFace dir, boolean spinge) {
		Divinita dentro = null;
		boolean calcolata = false;
		List<Block> dove = new ArrayList<>(blocchi);
		// Checked positions are the moved blocks, where each one ends up, and, when extending, the
		// block in front of the piston. When retracting, the block behind each moved one is
		// checked as well. A retraction that moves nothing checks nothing.
		if (spinge) dove.add(pistone.getRelative(dir));
		for (Block b : blocchi) {
			dove.add(b.getRelative(dir));
			if (!spinge) dove.add(b.getRelative(dir.getOppositeFace()));
		}
		for (Block posto : dove) {
			if (nomeConfine(posto) != null || sopraMarcatore(posto)) return true;
			Divinita d = areaGrezza(posto);
			if (d == null) continue;
			// The piston's own area is computed only once some checked block lies in an area.
			// Dio.protetta applies to it, so a piston on a protected spot counts as outside.
			if (!calcolata) { dentro = areaDi(pistone); calcolata = true; }
			if (d != dentro && !Dio.protetta(posto.getLocation())) return true;
		}
		return false;
	}

	// -----------------------------------------------------------------------
	// Mob che cambiano blocchi
	// -----------------------------------------------------------------------

	/**
	 * Nessuna entità cambia i confini; i proiettili dei giocatori seguono l'accesso del tiratore,
	 * mostri e altri proiettili sono fermati nelle aree.
	 */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onMobCambiaBlocco(EntityChangeBlockEvent event) {
		Block b = event.getBlock();

		if (nomeConfine(b) != null) {
			event.setCancelled(true);
			return;
		}
		// Only non-player entities are stopped above a border. Players reach the checks below.
		if (sopraMarcatore(b) && !(event.getEntity() instanceof Player)) {
			event.setCancelled(true);
			return;
		}

		Projectile proiettile = event.getEntity() instanceof Projectile x ? x : null;
		if (proiettile != null && proiettile.getShooter() instanceof Player p) {
			Divinita d = areaDi(b);
			if (d == null || categoria(p, d) == Categoria.OP || modifica(categoria(p, d))) return;
			event.setCancelled(true);
			return;
		}
		if (!plugin.protMob) return;
		// Player-shot projectiles have already returned above, so only other projectiles count
		// here.
		boolean mob = event.getEntity() instanceof Monster || event.getEntity() instanceof Projectile;
		if (mob && areaDi(b) != null) event.setCancelled(true);
	}

	// -----------------------------------------------------------------------
	// Salire sopra un blocco negato
	// -----------------------------------------------------------------------

	// Chi si vede negare un blocco sotto i piedi può restarci sopra per un attimo: per
	// qualche tick si controlla che non resti in aria e, se succede, lo si rimette a terra.

	private static final class Sospetto {
		/** Ultima posizione con appoggio, dove si riporta il giocatore. */
		Location terra;
		/** Mosse consecutive senza appoggio. */
		int inAria;
		/** Tick fino a cui il sospetto vale. */
		int scade;
	}

	private final Map<UUID, Sospetto> sospetti = new HashMap<>();

	/** Il ripiego col teletrasporto è già stato segnalato nel log. */
	private boolean ripiegoDetto;

	/** Un blocco negato: chi poteva salirci sopra diventa sospetto. */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPosaNegata(BlockPlaceEvent event) {
		// At MONITOR the cancellation is final, so this reacts only to placements that really
		// failed.
		if (!event.isCancelled()) return;
		Block b = event.getBlockPlaced();
		double alto = 0;
		// This is the height of the block's collision shape: 1.0 for a full block, 0.5 for a
		// bottom slab, 0 without collision. 0 makes puoReggere refuse.
		for (BoundingBox bb : b.getCollisionShape().getBoundingBoxes()) alto = Math.max(alto, bb.getMaxY());
		sospetta(event.getPlayer(), b, alto);
	}

	/** Un clic negato con un blocco solido in mano. */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onClicNegato(PlayerInteractEvent event) {
		if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
		if (event.getItem() == null || !event.getItem().getType().isBlock()) return;
		Material m = event.getItem().getType();
		if (!m.isSolid()) return;
		// A click counts as denied when item use is denied, or when block use is denied and item
		// use was not explicitly allowed.
		if (event.useItemInHand() != Event.Result.DENY
			&& (event.useInteractedBlock() != Event.Result.DENY || event.useItemInHand() == Event.Result.ALLOW)) return;

		Block contro = event.getClickedBlock();
		// Un blocco sostituibile viene preso al posto di quello accanto.
		sospetta(event.getPlayer(), contro.isReplaceable() ? contro : contro.getRelative(event.getBlockFace()), 1);
	}

	private void sospetta(Player p, Block negato, double alto) {
		// Players who may fly or are riding are never tracked.
		if (p.getAllowFlight() || p.isInsideVehicle()) return;
		BoundingBox box = p.getBoundingBox();
		if (!puoReggere(box, negato.getX(), negato.getY(), negato.getZ(), alto)) return;

		int ora = Bukkit.getCurrentTick();
		Sospetto s = sospetti.get(p.getUniqueId());
		// A still-valid suspicion keeps its original terra. Only its expiry is extended below.
		if (s == null || s.scade < ora) {
			s = new Sospetto();
			s.terra = p.getLocation();
			// La terra è l'appoggio vero sotto il giocatore, senza il blocco negato.
			double piede = appoggio(negato.getWorld(), box, 3, negato);
			if (!Double.isNaN(piede)) s.terra.setY(piede);
			sospetti.put(p.getUniqueId(), s);
		}
		// Ping is in milliseconds, one tick per 25 ms. A ping of 100 gives 30 + 4 = 34 ticks.
		s.scade = ora + SOSPETTO + p.getPing() / 25; // più tempo a chi ha più ping
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	@Ascolto.SenzaCronometro
	public void onMossaSospetta(PlayerMoveEvent event) {
		// This is a fast exit, since the handler runs on every move.
		if (sospetti.isEmpty()) return;
		Player p = event.getPlayer();
		Sospetto s = sospetti.get(p.getUniqueId());
		if (s == null) return;

		Location to = event.getTo();
		if (s.scade < Bukkit.getCurrentTick() || to.getWorld() != s.terra.getWorld()
			|| p.getAllowFlight() || p.isDead()) {
			sospetti.remove(p.getUniqueId());
			return;
		}

		BoundingBox box = p.getBoundingBox();
		// Moves the box so its centre and feet sit at the destination.
		box.shift(to.getX() - box.getCenterX(), to.getY() - box.getMinY(), to.getZ() - box.getCenterZ());

		// Con un appoggio vero, o dove stare senza appoggio è normale, la terra si aggiorna.
		if (senzaAppoggio(p) || !Double.isNaN(appoggio(to.getWorld(), box, 0.1, null))) {
			s.terra = to.clone(); s.inAria = 0;
			return;
		}
		// inAria counts consecutive unsupported moves and is reset after each detection.
		if (!sfrutta(to.getY(), to.getY() - event.getFrom().getY(), s.terra.getY(), ++s.inAria)) return;
		s.inAria = 0;

		// Barche, shulker e happy ghast sotto i piedi sono un appoggio legittimo.
		BoundingBox sottoPiedi = new BoundingBox(box.getMinX(), box.getMinY() - 0.6,
			box.getMinZ(), box.getMaxX(), box.getMinY() + 0.1, box.getMaxZ());
		if (!to.getWorld().getNearbyEntities(sottoPiedi,
			e -> e instanceof Boat || e instanceof Shulker || e instanceof HappyGhast).isEmpty()) {
			s.terra = to.clone();
			return;
		}

		try {
			// Rotation is sent as relative with value 0, so the player's view is left unchanged.
			// Velocity is zeroed.
			Interno.rimetti(p, s.terra.getX(), s.terra.getY(), s.terra.getZ());
		} catch (LinkageError | RuntimeException e) {
			// Classi interne non disponibili: si ripiega sul teletrasporto.
			if (!ripiegoDetto) {
				// The fallback is logged once per run, not on every use.
				ripiegoDetto = true;
				plugin.getLogger().warning(Lang.t(null, "main.log-view-fallback", "error", e));
			}
			Location home = s.terra.clone();
			home.setYaw(to.getYaw());
			home.setPitch(to.getPitch());
			p.teleport(home, PlayerTeleportEvent.TeleportCause.PLUGIN);
		}
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onViaggioSospetto(PlayerTeleportEvent e) {
		// A teleport or a knockback legitimately moves the player away from terra, so the
		// suspicion ends.
		if (!sospetti.isEmpty()) sospetti.remove(e.getPlayer().getUniqueId());
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onSpintaSospetta(EntityKnockbackEvent e) {
		if (!sospetti.isEmpty()) sospetti.remove(e.getEntity().getUniqueId());
	}

	/** Stati in cui stare senza appoggio è normale. */
	private static boolean senzaAppoggio(Player p) {
		return p.isInWater() || p.isInLava() || p.isClimbing() || p.isGliding() || p.isRiptiding()
			|| p.isSleeping()
			|| p.hasPotionEffect(PotionEffectType.LEVITATION)
			|| p.hasPotionEffect(PotionEffectType.JUMP_BOOST)
			|| p.hasPotionEffect(PotionEffectType.SLOW_FALLING);
	}

	/**
	 * La quota più alta di un appoggio sotto il box, al più {@code sotto} blocchi sotto i piedi,
	 * ignorando il blocco {@code ignorato}. NaN se non c'è appoggio.
	 */
	private static double appoggio(World w, BoundingBox box, double sotto, Block ignorato) {
		double pie = box.getMinY();
		double su = Double.NaN;
		// This starts one block lower than the reach, so shapes taller than a block, such as
		// fences, whose top reaches into the range are still found. For feet at 64.0 and sotto=3,
		// it scans y 60 to 64.
		for (int by = (int) Math.floor(pie - sotto) - 1; by <= (int) Math.floor(pie); by++) {
			for (int bx = (int) Math.floor(box.getMinX()); bx <= (int) Math.floor(box.getMaxX()); bx++) {
				for (int bz = (int) Math.floor(box.getMinZ()); bz <= (int) Math.floor(box.getMaxZ()); bz++) {
					Block b = w.getBlockAt(bx, by, bz);
					if (ignorato != null && bx == ignorato.getX() && by == ignorato.getY() && bz == ignorato.getZ()) continue;
					// This returns at once with the top of that block, without comparing it to
					// other supports.
					if (b.getType() == Material.POWDER_SNOW) return by + 1; // la neve polverosa regge senza forma di collisione
					for (BoundingBox f : b.getCollisionShape().getBoundingBoxes()) {
						double y = by + f.getMaxY();
						// The support's top must lie between sotto below the feet and just above
						// them, and be higher than the best so far. NaN compares false, so the
						// first match passes.
						if (y > pie + 1e-4 || y < pie - sotto || y <= su) continue;
						if (bx + f.getMinX() < box.getMaxX() && bx + f.getMaxX() > box.getMinX()
							&& bz + f.getMinZ() < box.getMaxZ() && bz + f.getMaxZ() > box.getMinZ()) su = y;
					}
				}
			}
		}
		return su;
	}

	/**
	 * Vero se la mossa in aria è sospetta: fermo in aria, troppo sopra la terra,
	 * o ancora in quota dopo troppe mosse.
	 */
	static boolean sfrutta(double y, double dy, double terra, int inAria) {
		// && binds tighter than ||. With terra at 64, y=65.5 is suspicious (65.5 > 65.3). So is a
		// 13th airborne move still at 64.
		return Math.abs(dy) < 1e-4 || y > terra + SALTO || inAria > MOSSE_SALTO && y >= terra - 1e-3;
	}

	/**
	 * Riporta il giocatore a terra dal server, lasciandogli la rotazione; usa classi
	 * interne del server e può fallire.
	 */
	private static final class Interno {
		static void rimetti(Player p, double x, double y, double z) {
			((CraftPlayer) p).getHandle().connection.internalTeleport(
				new PositionMoveRotation(
					new Vec3(x, y, z), Vec3.ZERO, 0, 0),
				Relative.ROTATION);
		}
	}

	/**
	 * Vero se il blocco, alto {@code alto}, è abbastanza vicino ai piedi del giocatore
	 * da poterlo reggere.
	 */
	static boolean puoReggere(BoundingBox d, int bx, int by, int bz, double alto) {
		// A block without collision (height 0) can never hold anyone up.
		if (alto <= 0) return false;
		double su = d.getMinY();
		// The block's top must lie between 2 below the feet and 1.01 above them. With feet at
		// 64.0, a full block at y=64 (top 65) or at y=61 (top 62) qualifies.
		if (by + alto > su + 1.01 || by + alto < su - 2) return false;
		// Horizontally, the block may be at most one block away from the player's box on any side.
		return bx + 1 >= d.getMinX() - 1 && bx <= d.getMaxX() + 1
			&& bz + 1 >= d.getMinZ() - 1 && bz <= d.getMaxZ() + 1;
	}

	// -----------------------------------------------------------------------
	// Comandi
	// -----------------------------------------------------------------------

	/** Niente sethome dentro un'area sacra, tranne agli op. */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onComando(PlayerCommandPreprocessEvent event) {
		if (!plugin.protSethome) return;

		// Only the first word matters, lowercased. Arguments and extra spaces are ignored.
		String cmd = event.getMessage().trim().toLowerCase(Locale.ROOT).split("\\s+")[0];
		if (!cmd.equals("/sethome") && !cmd.equals("/esethome") && !cmd.equals("/essentials:sethome")
			&& !sethome(cmd)) return;

		Player p = event.getPlayer();
		if (plugin.op(p)) return;

		Divinita d = areaDi(p.getLocation());
		if (d == null) return;

		event.setCancelled(true);
		plugin.erroreT(p, "protection.no-sethome", "god", d.nome);
	}

	/** Vero se il comando registrato si chiama sethome o ha sethome tra gli alias. */
	private static boolean sethome(String cmd) {
		// A bare "/" or an empty command cannot name a command.
		if (cmd.length() < 2) return false;
		Command c = Bukkit.getCommandMap().getCommand(cmd.substring(1));
		return c != null && (c.getName().equalsIgnoreCase("sethome")
			|| c.getAliases().contains("sethome"));
	}
}
