package it.f66.dio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Il misuratore della carica: quanto tempo del server entra nelle chiamate
 * misurate, per voce, e quanto ne finisce in ogni tick.
 *
 * Non e' acceso d'ufficio: {@link #imposta(boolean, double)} lo accende o lo
 * spegne e fissa la soglia d'avviso.
 *
 * Si misura per tick, non per chiamata: le chiamate annidate contano solo
 * nella loro voce, mentre al tick si somma solo la chiamata piu' esterna.
 * Un colpo singolo oltre soglia da' un avviso in console, al massimo uno al
 * minuto per voce.
 */
final class Tempi {

    // Intestazione scritta in cima a tempi.csv quando il file e' nuovo.
    static final String INTESTAZIONE_CSV =
            "ms_epoch;voce;chiamate;totale_ms;peggiore_ms;sopra_1ms;sopra_5ms;sopra_20ms\n";

    // Quante chiamate, quanto tempo in tutto, quanto nella peggiore;
    // i campi con la c sono quelli del periodo csv in corso.
    static final class Voce {
        long chiamate;
        long totale;
        long peggiore;
        long cChiamate;
        long cTotale;
        long cPeggiore;
        /**
         * Starts far enough in the past that the first over-threshold call warns at once, yet "now
         * minus this" cannot overflow as it would with Long.MIN_VALUE.
         */
        long ultimoAvviso = Long.MIN_VALUE / 2;
    }

    private final Logger log;
    private final String comando;
    private final LongSupplier tickAttuale;
    private final LongSupplier orologioMs;
    private boolean acceso;
    private long sogliaNanos = 20_000_000L; // 20ms
    private BukkitTask compitoCsv;

    final Map<String, Voce> voci = new LinkedHashMap<>();
    /**
     * The first real tick closes this sentinel, and chiudiTick skips it, so no empty tick is
     * counted.
     */
    private long tick = Long.MIN_VALUE; // il tick in corso; MIN = nessuno ancora
    private int profondita;         // annidamento: dentro la voce esterna non conta
    private long sommaTick;     // misurato nel tick in corso

    long tickContati;
    long somma;
    long tickPeggiore;
    long sopra1;
    long sopra5;
    long sopra20;

    private long cTickContati;
    private long cSomma;
    private long cTickPeggiore;
    private long cSopra1;
    private long cSopra5;
    private long cSopra20;

    Tempi(Logger log, String comando, LongSupplier tickAttuale, LongSupplier orologioMs) {
        this.log = log;
        this.comando = comando;
        this.tickAttuale = tickAttuale;
        this.orologioMs = orologioMs;
    }

    static Tempi di(Plugin dio, String comando) {
        return new Tempi(dio.getLogger(), comando,
                () -> Bukkit.getCurrentTick(), System::currentTimeMillis);
    }

    // Accende o spegne la misura; ogni soglia sotto 1ms vale 1ms.
    void imposta(boolean acceso, double sogliaMs) {
        this.acceso = acceso;
        // Any fraction is truncated to whole nanoseconds, e.g. 2.5 becomes 2_500_000 and 0.3
        // becomes 1_000_000.
        this.sogliaNanos = (long) (Math.max(1.0, sogliaMs) * 1_000_000);
    }

    boolean acceso() { return acceso; }

    /**
     * Truncates, so a 2.5 ms threshold reads back as 2.
     */
    long sogliaMs() { return sogliaNanos / 1_000_000; }

    int profondita() { return profondita; }

    /** Il cronometro parte (0 se spento: allora fine non registra nulla). Apre il tick nuovo. */
    long inizio() {
        if (!acceso) return 0;
        // The tick is aligned before the depth is raised, because a new tick resets the depth to
        // 0.
        allineaTick(tickAttuale.getAsLong());
        profondita++;
        return System.nanoTime();
    }

    /** Il cronometro si ferma: la durata va sempre alla voce, al tick solo se e' la chiamata esterna. */
    void fine(String nome, long inizio) {
        // A zero start means the measurement was off when the call began, so the depth was never
        // raised and must not be lowered.
        if (inizio == 0) return; // inizio() ha gia' detto di no
        long dt = System.nanoTime() - inizio;
        // Guards against going negative when a tick change reset the depth while this call was
        // still open.
        if (profondita > 0) profondita--;
        // Only the outermost call closes at depth 0; nested time already lies inside it and would
        // otherwise be counted twice.
        registra(nome, dt, profondita == 0);
    }

    /** Misura un giro e ne rimette la durata nel resoconto anche se si ferma a eccezione. */
    Runnable misura(String nome, Runnable giro) {
        return () -> {
            long t = inizio();
            // The finally block keeps the depth balanced even when the task throws.
            try { giro.run(); } finally { fine(nome, t); }
        };
    }

    /** Apre un tick se il tick del server e' cambiato, chiudendo prima quello vecchio. */
    void allineaTick(long adesso) {
        if (adesso == tick) return;
        chiudiTick();
        tick = adesso;
        // A start left without its end, for example by an exception, cannot leave later ticks
        // thinking they are nested.
        profondita = 0; // un cronometro spezzato a eccezione non avvelena i tick dopo
    }

    /** Registra una durata nella sua voce e, se radice, anche nel tick e nei totali. */
    void registra(String nome, long durata, boolean radice) {
        // Only root calls feed the tick, and the tick feeds the totals when it closes. Every call,
        // nested or not, feeds its own entry.
        if (radice) {
            sommaTick += durata;
        }
        Voce v = voci.computeIfAbsent(nome, k -> new Voce());
        v.chiamate++;
        v.totale += durata;
        if (durata > v.peggiore) v.peggiore = durata;
        v.cChiamate++;
        v.cTotale += durata;
        if (durata > v.cPeggiore) v.cPeggiore = durata;
        if (durata >= sogliaNanos) {
            long ora = orologioMs.getAsLong();
            // At most one warning every 60 s per entry; the clock is in milliseconds.
            if (ora - v.ultimoAvviso >= 60_000) {
                v.ultimoAvviso = ora;
                log.warning(String.format(Lang.locale(), Lang.di(
                                "%s: %.1f ms in un colpo solo (%s)",
                                "%s: %.1f ms in a single go (%s)"),
                        nome, durata / 1_000_000.0, comando));
            }
        }
    }

    // Chiude il tick: se c'era qualcosa di misurato lo conta, aggiorna il
    // peggiore e le soglie 1/5/20 ms.
    private void chiudiTick() {
        long misurato = sommaTick;
        sommaTick = 0;
        // The open tick is counted only once the next one starts. Ticks with nothing measured are
        // left out, so averages are over measured ticks only.
        if (tick == Long.MIN_VALUE || misurato == 0) return;
        tickContati++;
        cTickContati++;
        somma += misurato;
        cSomma += misurato;
        if (misurato > tickPeggiore) tickPeggiore = misurato;
        if (misurato > cTickPeggiore) cTickPeggiore = misurato;
        // The bands are cumulative: a 25 ms tick counts in all three.
        if (misurato >= 1_000_000) {  sopra1++;  cSopra1++;  }
        if (misurato >= 5_000_000) {  sopra5++;  cSopra5++;  }
        if (misurato >= 20_000_000) { sopra20++; cSopra20++; }
    }

    // Le righe del periodo in corso (una per voce misurata, poi la riga dei tick)
    // e i contatori del periodo azzerati.
    String righeCsv(long adesso) {
        StringBuilder sb = new StringBuilder();
        for (var e : voci.entrySet()) {
            Voce v = e.getValue();
            // Entries idle in this period write no row.
            if (v.cChiamate == 0) continue;
            sb.append(adesso).append(';').append(e.getKey()).append(';').append(v.cChiamate)
                    .append(';').append(ms(v.cTotale)).append(';').append(ms(v.cPeggiore)).append('\n');
            v.cChiamate = 0; v.cTotale = 0; v.cPeggiore = 0;
        }
        // The tick row is always written, even with all zeros. Entry rows have five fields, while
        // this one fills all eight columns of the header.
        sb.append(adesso).append(";_tick;").append(cTickContati)
                .append(';').append(ms(cSomma)).append(';').append(ms(cTickPeggiore))
                .append(';').append(cSopra1).append(';').append(cSopra5).append(';').append(cSopra20).append('\n');
        // Only the period counters restart; the totals used by riassunto keep growing.
        cTickContati = 0; cSomma = 0; cTickPeggiore = 0; cSopra1 = 0; cSopra5 = 0; cSopra20 = 0;
        return sb.toString();
    }

    // Attiva (o spegne, con 0) la scrittura periodica delle righe in tempi.csv,
    // ogni tanti secondi.
    void csv(Plugin dio, int secondi) {
        // Cancels the previous timer so repeated calls never stack writers.
        if (compitoCsv != null) { compitoCsv.cancel(); compitoCsv = null; }
        if (secondi <= 0) return;
        Path percorso = dio.getDataFolder().toPath().resolve("tempi.csv");
        // Seconds are converted to server ticks at 20 per second, e.g. 30 s gives 600 ticks.
        long periodo = secondi * 20L;
        compitoCsv = Bukkit.getScheduler().runTaskTimer(dio, () -> {
            if (!acceso) return; // spento: il file non cresce nel vuoto
            // The rows are built on the main thread, where registra also runs. Only the finished
            // string crosses to the async write.
            String righe = righeCsv(System.currentTimeMillis());
            Bukkit.getScheduler().runTaskAsynchronously(dio, () -> scrivi(log, percorso, righe));
        }, periodo, periodo);
    }

    /**
     * Static, so the warning is shared by every instance.
     */
    private static boolean avvisatoCsv; // l'errore di scrittura si avvisa una volta sola

    // Aggiunge le righe in fondo al file, con l'intestazione se il file e' nuovo.
    private static synchronized void scrivi(Logger log, Path percorso, String righe) {
        try {
            Files.createDirectories(percorso.getParent());
            boolean nuovo = !Files.exists(percorso);
            Files.writeString(percorso, (nuovo ? INTESTAZIONE_CSV : "") + righe,
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            if (!avvisatoCsv) {
                avvisatoCsv = true;
                log.warning(Lang.di("tempi.csv non scritto: ", "tempi.csv not written: ") + e);
            }
        }
    }

    String riassunto() {
        return String.format(Lang.locale(),
                Lang.di("Tick con misure: %d, media %.2f ms, peggiore %.1f ms, sopra 1/5/20 ms: %d/%d/%d",
                        "Measured ticks: %d, average %.2f ms, worst %.1f ms, over 1/5/20 ms: %d/%d/%d"),
                tickContati, tickContati == 0 ? 0 : somma / 1_000_000.0 / tickContati,
                tickPeggiore / 1_000_000.0, sopra1, sopra5, sopra20);
    }

    List<String> resoconto() {
        List<String> r = new ArrayList<>();
        r.add(riassunto());
        List<Map.Entry<String, Voce>> ordinate = new ArrayList<>(voci.entrySet());
        // Largest total time first.
        ordinate.sort((a, b) -> Long.compare(b.getValue().totale, a.getValue().totale));
        for (var e : ordinate) {
            Voce v = e.getValue();
            r.add(String.format(Lang.locale(),
                    Lang.di("%s: %d volte, media %.3f ms, peggiore %.1f ms, totale %.0f ms",
                            "%s: %d times, average %.3f ms, worst %.1f ms, total %.0f ms"),
                    e.getKey(), v.chiamate, v.totale / 1_000_000.0 / Math.max(1, v.chiamate),
                    v.peggiore / 1_000_000.0, v.totale / 1_000_000.0));
        }
        return r;
    }

    void azzera() {
        // Clearing the entries also resets each entry's warning timer. The current tick and the
        // depth are kept.
        voci.clear();
        tickContati = 0; somma = 0; tickPeggiore = 0;
        sopra1 = 0; sopra5 = 0; sopra20 = 0;
        cTickContati = 0; cSomma = 0; cTickPeggiore = 0;
        cSopra1 = 0; cSopra5 = 0; cSopra20 = 0;
        sommaTick = 0; // il tick a meta' riparte da zero
    }

    // Nanosecondi a millisecondi a tre cifre, con Locale.ROOT: sempre il punto decimale.
    private static String ms(long nanos) {
        // For example, 1_234_567 ns gives "1.235".
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0);
    }
}
