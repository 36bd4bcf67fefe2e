package it.f66.dio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Scrive oggetti in file YAML, un file per ogni chiave.
 *
 * Le chiavi sporche si segnano e il timer fa il resto: l'istantanea si prende nel thread
 * principale, la scrittura sul disco la fa un thread a parte.
 */
final class Archivio {

	/**
	 * Sorgente degli oggetti da scrivere.
	 */
	interface Sorgente {

		/** copia chiusa dell'oggetto con questa chiave, o {@code null} per buttare il file: nel thread del timer. */
		Object istantanea(String chiave);

		/** la forma cruda da scrivere. Nel thread a parte. Non tocca niente di bukkit. */
		String testo(Object istantanea);

	}

	/** quanto aspetto al massimo lo scrittore. */
	static final long TETTO_MS = 10_000L;

	/**
	 * Suffisso della voce dei tempi per le attese sullo scrittore, separato per vederlo in timings.
	 */
	static final String ATTESA = "-attesa";

	// un lavoro per lo scrittore: senza chiave e' una sveglia (fatto) o la FINE.
	private record Lavoro(String chiave, Object istantanea, CountDownLatch fatto) {}

	// un lavoro non riuscito non uccide il giro: si raccoglie e si riprova alla prossima passata.
	private record Fallito(String chiave, boolean cancellazione) {}

	// cifre esadecimali per gli escape nei nomi di file.
	private static final char[] ESA = "0123456789ABCDEF".toCharArray();

	/**
	 * The end marker: no key and no latch, so gira() returns when it takes this.
	 */
	private static final Lavoro FINE = new Lavoro(null, null, null);

	private final Logger log;
	private final File cartella;
	private final Sorgente sorgente;
	private final Tempi tempi;
	private final String voce;
	private final Thread scrittore;
	private final LinkedBlockingQueue<Lavoro> coda = new LinkedBlockingQueue<>();
	private final AtomicInteger inCoda = new AtomicInteger(); // lavori in mano allo scrittore, che dai Set sono gia' usciti
	private final ConcurrentLinkedQueue<Fallito> falliti = new ConcurrentLinkedQueue<>(); // riproposti ad ogni passata, cosi' non se ne perde nessuno
	private final Set<String> segnati = new LinkedHashSet<>(); // chiavi da scrivere
	private final Set<String> daCancellare = new LinkedHashSet<>();

	/**
	 * Half the minimum keeps adesso - ultimoAvviso in avvisa() positive without overflow, so the
	 * first warning always goes out.
	 */
	private volatile long ultimoAvviso = Long.MIN_VALUE / 2;

	private final AtomicInteger soppressi = new AtomicInteger();
	private Plugin plugin;

	private int secondi = 30;
	private BukkitTask compito;
	private boolean chiuso;
	private boolean dettoMorto;

	private static final long PEZZO_NS = 2_000_000L; // 2 ms al massimo per tick.
	private boolean continuaInCoda;

	Archivio(final Plugin plugin, final File cartella, final Sorgente sorgente, final int intervallo,
			final Tempi tempi, final String voce) {
		this(plugin.getLogger(), cartella, sorgente, tempi, voce);
		this.plugin = plugin;
		imposta(intervallo);
	}

	// Senza plugin: niente timer, le passate si chiamano a mano.
	Archivio(final Logger log, final File cartella, final Sorgente sorgente, final Tempi tempi, final String voce) {
		this.log = log;
		this.cartella = cartella;
		this.sorgente = sorgente;
		this.tempi = tempi;
		this.voce = voce;
		this.scrittore = new Thread(this::gira, "Archivio " + cartella.getPath());
		this.scrittore.setDaemon(true); // non deve impedirmi di spegnere se mi dimentico di chiudere.
		this.scrittore.start();
	}

	File cartella() {
		return cartella;
	}

	// Cambia l'intervallo in secondi e rifa' il timer.
	void imposta(final int intervallo) {
		// Clamped to at least 1 second, so the timer never gets a period of 0 ticks.
		this.secondi = Math.max(1, intervallo);
		if (compito != null) {
			compito.cancel();
			compito = null;
		}
		if (plugin == null || chiuso) return;
		// The first run comes after one full period, not right away.
		compito = Bukkit.getScheduler().runTaskTimer(plugin, this::passataAPezzi, periodo(), periodo());
	}

	// l'intervallo in tick, che e' l'unita' del timer.
	long periodo() {
		return secondi * 20L;
	}

	/**
	 * Questa chiave va riscritta alla prossima passata.
	 */
	void segna(final String chiave) {
		if (chiuso) return;
		// The two sets stay disjoint: between segna and rimuovi the last call wins.
		daCancellare.remove(chiave);
		segnati.add(chiave);
	}

	// Il file di questa chiave va cancellato alla prossima passata.
	void rimuovi(final String chiave) {
		if (chiuso) return;
		segnati.remove(chiave);
		daCancellare.add(chiave);
	}

	// quante chiavi non sono ancora su disco.
	int inAttesa() {
		return segnati.size() + daCancellare.size() + inCoda.get() + falliti.size();
	}

	// Mette in coda tutte le chiavi segnate e da cancellare, in un colpo solo.
	void passata() {
		if (chiuso) return;

		// Before the empty check, so keys that failed last time fill the sets again and go out
		// with this pass.
		riprova();

		if (segnati.isEmpty() && daCancellare.isEmpty()) return;

		long inizio = tempi.inizio();

		try {
			// Deletions are queued before writes; the sets are disjoint, so no key gets both in
			// one pass.
			final List<String> cancellati = new ArrayList<>(daCancellare);
			daCancellare.clear();
			for (final String c : cancellati) accoda(new Lavoro(c, null, null));

			final List<String> daScrivere = new ArrayList<>(segnati);
			segnati.clear();

			for (final String chiave : daScrivere) {
				final Object istantanea;

				try {
					// A null snapshot is queued as a deletion, since gira() deletes on a null
					// istantanea.
					istantanea = sorgente.istantanea(chiave);
				} catch (final Throwable e) {
					// mi ricordo di riprovarla invece di perderla col resto della passata.
					falliti.add(new Fallito(chiave, false));
					avvisa("archivio " + cartella.getName() + Lang.di(": istantanea di '" + chiave + "' saltata",
							": snapshot of '" + chiave + "' skipped"), e);
					continue;
				}

				accoda(new Lavoro(chiave, istantanea, null));
			}
		} finally {
			tempi.fine(voce, inizio);
		}
	}

	/**
	 * Per il timer: mette in coda quanto ci sta in {@link #PEZZO_NS} e, se resta qualcosa,
	 * ripassa al tick dopo.
	 */
	private void passataAPezzi() {
		continuaInCoda = false;

		if (chiuso) return;

		riprova();

		if (segnati.isEmpty() && daCancellare.isEmpty()) return;

		final long inizio = tempi.inizio();
		final long limite = System.nanoTime() + PEZZO_NS;

		try {
			// i cancellati vanno subito: non serve nessuna istantanea.
			List<String> cancellati = new ArrayList<>(daCancellare);
			daCancellare.clear();
			for (final String c : cancellati) accoda(new Lavoro(c, null, null));

			// una chiave alla volta, finche' non scade il tempo.
			final int giri = segnati.size();

			for (int i = 0; i < giri && !segnati.isEmpty(); i++) {
				// The set keeps insertion order, so the oldest marked key goes first.
				final String chiave = segnati.iterator().next();
				segnati.remove(chiave);

				final Object istantanea;

				try {
					istantanea = sorgente.istantanea(chiave);
				} catch (final Throwable e) {
					falliti.add(new Fallito(chiave, false));
					avvisa("archivio " + cartella.getName() + Lang.di(": istantanea di '" + chiave + "' saltata",
							": snapshot of '" + chiave + "' skipped"), e);
					continue;
				}

				accoda(new Lavoro(chiave, istantanea, null));

				// Checked after queueing, so every tick moves at least one key even past the 2 ms.
				if (System.nanoTime() > limite) break;
			}
		} finally {
			tempi.fine(voce, inizio);
		}

		// With the plugin disabled nothing is rescheduled; the rest waits for the next timer run
		// or for chiudi().
		if (!segnati.isEmpty() && plugin != null && plugin.isEnabled() && !continuaInCoda) {
			continuaInCoda = true;
			Bukkit.getScheduler().runTask(plugin, this::passataAPezzi);
		}
	}

	// rimette tra le segnate (o le da cancellare) quello che lo scrittore non e' riuscito a fare.
	private void riprova() {
		if (falliti.isEmpty()) return;

		int quanti = 0;
		String primo = null;

		// Drains the queue once; what fails again in this pass comes back at the next one.
		for (Fallito f = falliti.poll(); f != null; f = falliti.poll()) {
			if (primo == null) primo = f.chiave();
			quanti++;

			// A key marked for writing since the deletion failed keeps the newer write.
			if (f.cancellazione()) {
				if (!segnati.contains(f.chiave())) rimuovi(f.chiave());
			}
			else segna(f.chiave());
		}

		// Not throttled by avvisa(): every pass that retries logs once.
		log.warning("archivio " + cartella.getName() + ": " + quanti
				+ Lang.di((quanti == 1 ? " oggetto" : " oggetti") + " non scritto al giro prima, ci riprovo adesso (il primo e' '" + primo + "')",
				(quanti == 1 ? " object" : " objects") + " not written last round, retrying now (the first is '" + primo + "')"));
	}

	// Passata completa, poi aspetta che lo scrittore arrivi in fondo, al massimo TETTO_MS.
	void salvaOra() {
		if (chiuso) return;
		passata();
		// Checked after passata(): the jobs are queued anyway, only the wait is skipped.
		if (!vivo("salvaOra()")) return;

		long inizio = tempi.inizio();

		try {
			CountDownLatch latch = new CountDownLatch(1);
			// The queue is FIFO, so the latch drops only after every job queued before it has been
			// handled, failed ones included.
			coda.add(new Lavoro(null, null, latch));
			// On timeout the jobs stay queued and the writer goes on; only the wait ends.
			if (!latch.await(TETTO_MS, TimeUnit.MILLISECONDS)) {
				avvisa("archivio " + cartella.getName() + Lang.di(": scrittura non finita in 10 s, restano "
						+ inAttesa() + " oggetti",
						": write not finished in 10 s, " + inAttesa() + " objects left"), null);
			}
		} catch (final InterruptedException e) {
			// Restores the interrupt flag that await() cleared.
			Thread.currentThread().interrupt();
		} finally {
			tempi.fine(voce + ATTESA, inizio);
		}
	}

	/**
	 * Come {@link #salvaOra()} ma senza aspettare: il latch si abbassa quando lo scrittore
	 * e' arrivato in fondo.
	 *
	 * <p>Se l'archivio e' chiuso o lo scrittore e' gia' morto, il latch torna gia' abbassato,
	 * cosi' nessuno aspetta a vuoto.
	 */
	CountDownLatch passataSegnalata() {
		final CountDownLatch fatto = new CountDownLatch(1);
		if (chiuso || !scrittore.isAlive()) {
			fatto.countDown();
			return fatto;
		}
		passata();
		// Behind the jobs of this pass, as in salvaOra().
		coda.add(new Lavoro(null, null, fatto));
		return fatto;
	}

	/**
	 * Per un oggetto solo, e aspetta che sia su disco.
	 */
	void salvaOra(final String chiave) {
		if (chiuso) return;
		if (!vivo("salvaOra(" + chiave + ")")) return;

		long inizio = tempi.inizio();

		try {
			// Written now, so the next pass does not write it again.
			segnati.remove(chiave);

			final Object istantanea;

			try {
				istantanea = sorgente.istantanea(chiave);
			} catch (final Throwable e) {
				// la riprovo alla prossima passata.
				falliti.add(new Fallito(chiave, false));
				avvisa("archivio " + cartella.getName() + Lang.di(": istantanea di '" + chiave + "' saltata",
						": snapshot of '" + chiave + "' skipped"), e);
				return;
			}

			accoda(new Lavoro(chiave, istantanea, null));

			// The latch waits for everything queued before it, not only this key.
			final CountDownLatch latch = new CountDownLatch(1);
			coda.add(new Lavoro(null, null, latch));
			if (!latch.await(TETTO_MS, TimeUnit.MILLISECONDS)) {
				avvisa("archivio " + cartella.getName() + ": '" + chiave + Lang.di("' non scritta in 10 s, restano "
						+ inAttesa() + " oggetti", "' not written in 10 s, " + inAttesa() + " objects left"), null);
			}
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			tempi.fine(voce + ATTESA, inizio);
		}
	}

	/**
	 * Avvia la chiusura e la aspetta.
	 */
	void chiudi() {
		avviaChiusura();
		aspettaChiusura();
	}

	/**
	 * Butta dentro l'ultima passata e mette la fine in fila: dietro a tutto.
	 */
	void avviaChiusura() {
		if (chiuso) return;
		if (compito != null) {
			compito.cancel();
			compito = null;
		}

		// Before chiuso is set, since passata() does nothing once closed.
		passata();

		chiuso = true; // da ora segna, rimuovi e le passate non fanno piu' niente.

		if (!scrittore.isAlive()) {
			// lo scrittore e' gia' morto: quello che resta non si salva, e lo dico.
			log.severe("archivio " + cartella.getName() + Lang.di(": il thread scrittore era gia' morto, "
					+ inAttesa() + " oggetti non salvati",
					": the writer thread was already dead, " + inAttesa() + " objects not saved"));
			return;
		}

		// Behind every queued job; with chiuso set, nothing else can be queued after it.
		coda.add(FINE);
	}

	/**
	 * Aspetta che la coda sia stata digerita, al massimo {@link #TETTO_MS}.
	 */
	void aspettaChiusura() {
		if (!scrittore.isAlive()) return;

		final long inizio = tempi.inizio();
		try {
			// Waits for gira() to take FINE and return.
			scrittore.join(TETTO_MS);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			tempi.fine(voce + ATTESA, inizio);
		}

		if (scrittore.isAlive()) {
			log.warning("archivio " + cartella.getName() + Lang.di(": lo scrittore non ha finito in 10 s, "
					+ inAttesa() + " oggetti non salvati",
					": the writer did not finish in 10 s, " + inAttesa() + " objects not saved"));
		} else if (inAttesa() > 0) {
			// la FINE era dietro a tutto: se resta qualcosa, non e' stato scritto.
			log.severe("archivio " + cartella.getName() + ": " + inAttesa()
					+ Lang.di(" oggetti non salvati allo spegnimento", " objects not saved at shutdown"));
		}
	}

	boolean scrittoreVivo() {
		return scrittore.isAlive();
	}

	// Dice se lo scrittore e' vivo, PRIMA di mettersi ad aspettarlo.
	//
	// La prima volta che lo trova morto lo dice forte, poi passa per avvisa().
	private boolean vivo(final String cosa) {
		if (scrittore.isAlive()) return true;

		final String msg = "archivio " + cartella.getName() + Lang.di(": il thread scrittore non c'e' piu', " + cosa
				+ " non aspetta e restano " + inAttesa() + " oggetti da salvare",
				": the writer thread is gone, " + cosa + " does not wait and " + inAttesa() + " objects are left to save");
		// Only the first time goes out as severe; later ones are throttled like the other
		// warnings.
		if (dettoMorto) avvisa(msg, null);
		else {
			dettoMorto = true;
			log.severe(msg);
		}
		return false;
	}

	private void accoda(final Lavoro lavoro) {
		if (lavoro.chiave() != null) inCoda.incrementAndGet(); // la sveglia non ne ha
		coda.add(lavoro);
	}

	private void gira() {
		try {
			while (true) {
				final Lavoro lavoro;

				try {
					lavoro = coda.take();
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}

				if (lavoro.chiave() == null) {
					// No key and no latch is FINE: the thread ends here.
					if (lavoro.fatto() == null) return;
					lavoro.fatto().countDown();
					continue;
				}

				final File file = new File(cartella, nomeFile(lavoro.chiave()) + ".yml");

				try {
					// A null snapshot means deleting; a failure keeps that flag, so the retry
					// deletes again rather than writing.
					if (lavoro.istantanea() == null) cancella(file);
					else rinomina(prepara(file, sorgente.testo(lavoro.istantanea())), file);
				} catch (final Throwable e) {
					// un lavoro che fallisce non deve uccidere il giro: lo riprendo al prossimo.
					falliti.add(new Fallito(lavoro.chiave(), lavoro.istantanea() == null));
					avvisa("archivio " + cartella.getName() + ": '" + lavoro.chiave()
							+ Lang.di("' non scritto", "' not written"), e);
				} finally {
					// Decremented after the failure is added to falliti, so inAttesa() never loses
					// the job in between.
					inCoda.decrementAndGet();
				}
			}
		} catch (final Throwable e) {
			// Anything escaping the loop ends the thread; from then on scrittoreVivo() is false
			// and the waits are skipped.
			log.log(Level.SEVERE, "archivio " + cartella.getName() + Lang.di(": il thread scrittore e' morto, non si salva piu'",
					": the writer thread died, nothing is saved any more"), e);
		}
	}

	/**
	 * Scrive il testo accanto al file, in un {@code .nuovo}, e ne restituisce il percorso.
	 */
	static Path prepara(final File file, final String testo) throws IOException {
		final Path percorso = file.toPath();
		final Path dentro = percorso.getParent();
		if (dentro != null) Files.createDirectories(dentro);

		// Written beside the target and then moved, so the .yml is never left half-written; a
		// crash leaves only the .nuovo.
		final Path nuovo = percorso.resolveSibling(percorso.getFileName() + ".nuovo");
		Files.writeString(nuovo, testo, StandardCharsets.UTF_8);
		return nuovo;
	}

	/**
	 * Mette il {@code .nuovo} al posto del file, in modo atomico se il file system lo permette.
	 */
	static void rinomina(final Path nuovo, final File file) throws IOException {
		try {
			Files.move(nuovo, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (final AtomicMoveNotSupportedException e) {
			// Without atomic moves the old file is still replaced, but not in one step.
			Files.move(nuovo, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	// via il file e l'eventuale .nuovo rimasto a meta'.
	private static void cancella(final File file) throws IOException {
		final Path percorso = file.toPath();
		// A leftover .nuovo goes first, so a deleted key leaves nothing behind.
		Files.deleteIfExists(percorso.resolveSibling(percorso.getFileName() + ".nuovo"));
		Files.deleteIfExists(percorso);
	}

	/**
	 * Nome di file sicuro per la chiave: lettere, cifre, '-' e '_' restano, ogni altro byte
	 * UTF-8 diventa %XX.
	 */
	static String nomeFile(final String chiave) {
		final StringBuilder b = new StringBuilder(chiave.length() + 8);

		for (final byte raw : chiave.getBytes(StandardCharsets.UTF_8)) {
			// Masked to 0..255: bytes of non-ASCII characters fail the test below and get escaped,
			// e.g. 'é' (C3 A9) becomes %C3%A9.
			final char c = (char) (raw & 0xFF);

			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
				b.append(c);
			}
			else {
				// '%' is escaped too, as %25, so chiaveDelFile() never takes a plain percent for
				// an escape; a space gives %20.
				b.append('%').append(ESA[(raw >> 4) & 0x0F]).append(ESA[raw & 0x0F]);
			}
		}

		String nome = b.toString();

		// i nomi riservati di Windows (CON, COM1, ...) si evitano facendo l'escape del primo carattere.
		if (periferica(nome)) {
			final char primo = nome.charAt(0);
			// Only a letter can come first here, so one ASCII char is escaped: CON becomes %43ON.
			nome = "%" + ESA[(primo >> 4) & 0x0F] + ESA[primo & 0x0F] + nome.substring(1);
		}

		return nome;
	}

	// Il contrario di nomeFile(): gli %XX tornano byte, il resto e' un byte per carattere.
	static String chiaveDelFile(final String nome) {
		final byte[] fuori = new byte[nome.length()];
		int n = 0;

		for (int k = 0; k < nome.length(); k++) {
			final char c = nome.charAt(k);

			// Needs two more characters after '%'; otherwise the '%' is copied as it is.
			if (c == '%' && k + 2 < nome.length()) {
				final int alto = Character.digit(nome.charAt(k + 1), 16);
				final int basso = Character.digit(nome.charAt(k + 2), 16);
				if (alto >= 0 && basso >= 0) {
					fuori[n++] = (byte) ((alto << 4) | basso);
					k += 2;
					continue;
				}
			}

			// One byte per char is exact only for the ASCII names nomeFile() produces.
			fuori[n++] = (byte) c;
		}

		return new String(fuori, 0, n, StandardCharsets.UTF_8);
	}

	private static boolean periferica(final String nome) {
		final String m = nome.toUpperCase(Locale.ROOT);
		if (m.equals("CON") || m.equals("PRN") || m.equals("AUX") || m.equals("NUL")) return true;
		// COM1 to COM9 and LPT1 to LPT9 match; COM0 and COM10 do not.
		return m.length() == 4 && (m.startsWith("COM") || m.startsWith("LPT")) && m.charAt(3) >= '1' && m.charAt(3) <= '9';
	}

	/**
	 * Al massimo un avviso al minuto: gli altri si contano e si dicono col successivo.
	 */
	private void avvisa(final String messaggio, final Throwable e) {
		final long adesso = System.currentTimeMillis();

		// Within 60 s of the last logged warning, this one is only counted.
		if (adesso - ultimoAvviso < 60_000L) {
			soppressi.incrementAndGet();
			return;
		}

		ultimoAvviso = adesso;

		// Read and reset together, so each silenced warning is reported once.
		final int zitti = soppressi.getAndSet(0);

		final String m = zitti == 0 ? messaggio
				: messaggio + Lang.di(" (e altri " + zitti + " avvisi zittiti nel frattempo)",
						" (and " + zitti + " more warnings silenced meanwhile)");

		log.log(Level.WARNING, m, e);
	}

}
