package it.f66.dio;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Esegue a ogni tick i lavori in coda entro un tetto di tempo e di numero,
 * e avvisa in console dei lavori lenti o falliti.
 */
final class Budget {

  private final Logger log;
  private final Tempi tempi;
  private final String voce;
  private final LongSupplier nanoOrologio;

  private long nanosPerTick;
  private int elementiPerTick;

  /** Un lavoro per chiave, l'ultimo vince, e l'ordine per la coda. */
  private final Map<String, Runnable> lavori = new HashMap<>();
  final ArrayDeque<String> ordine = new ArrayDeque<>();

  private long smaltiti;
  /** Al piu' un avviso al minuto per tipo. */
  private long ultimoAvviso = Long.MIN_VALUE / 2;
  private long ultimoAvvisoLento = Long.MIN_VALUE / 2;
  private BukkitTask compito;

  Budget(Plugin plugin, double ms, int elementi, Tempi tempi, String voce) {
    // This constructor schedules giro every tick; the other one schedules nothing, so ferma does
    // nothing there.
    this(plugin.getLogger(), ms, elementi, tempi, voce, System::nanoTime);
    this.compito = Bukkit.getScheduler()
        .runTaskTimer(plugin, this::giro, 1L, 1L);
  }

  Budget(Logger log, double ms, int elementi, Tempi tempi, String voce,
      LongSupplier nano) {
    this.log = log;
    this.tempi = tempi;
    this.voce = voce;
    this.nanoOrologio = nano;
    imposta(ms, elementi);
  }

  void imposta(double ms, int elementi) {
    /* almeno 0,1 ms e un elemento per tick */
    this.nanosPerTick = (long) (Math.max(0.1, ms) * 1_000_000);
    this.elementiPerTick = Math.max(1, elementi);
  }

  void accoda(String chiave, Runnable lavoro) {
    // Replacing a queued job keeps its original place in the queue instead of moving it to the
    // end.
    if (lavori.put(chiave, lavoro) == null) ordine.add(chiave);
  }

  int inAttesa() {
    return lavori.size();
  }

  long smaltiti() {
    return smaltiti;
  }

  void giro() {
    if (ordine.isEmpty()) return;
    long inizio = tempi.inizio();
    try {
      long ora = nanoOrologio.getAsLong();
      long scadenza = ora + nanosPerTick;
      int pezzi = 0;
      /* al piu' i lavori gia' in coda all'inizio del giro */
      int quanti = ordine.size();
      while (pezzi < elementiPerTick && quanti > 0) {
        quanti--;
        String chiave = ordine.poll();
        if (chiave == null) break;
        Runnable lavoro = lavori.remove(chiave);
        // A key whose job is already gone is skipped and not counted toward the per-tick limit.
        if (lavoro == null) continue;
        pezzi++;
        esegui(chiave, lavoro);
        long ora2 = nanoOrologio.getAsLong();
        segnalaLento(chiave, ora2 - ora);
        ora = ora2;
        // Compared by subtraction so the check holds even if nanoTime wraps; at least one job
        // always runs.
        if (ora - scadenza >= 0) break;
      }
      smaltiti += pezzi;
    } finally {
      tempi.fine(voce, inizio);
    }
  }

  /** Esegue subito, in ordine, tutti i lavori in coda. */
  void svuota() {
    /* snapshot del deque: il lavoro puo' accodarne altri mentre svuotiamo. */
    ArrayDeque<String> coda = new ArrayDeque<>(ordine);
    ordine.clear();
    for (String chiave : coda) {
      Runnable lavoro = lavori.remove(chiave);
      if (lavoro == null) continue;
      smaltiti++;
      esegui(chiave, lavoro);
    }
  }

  void ferma() {
    if (compito != null) {
      compito.cancel();
      compito = null;
    }
  }

  private void segnalaLento(String chiave, long nanos) {
    if (!tempi.acceso()) return;
    long soglia = tempi.sogliaMs();
    // A threshold of zero or less turns slow-job warnings off.
    if (soglia <= 0 || nanos < soglia * 1_000_000L) return;
    long ora = System.currentTimeMillis();
    if (ora - ultimoAvvisoLento < 60_000L) return;
    ultimoAvvisoLento = ora;
    log.warning(voce + Lang.di(
        ": il lavoro '" + chiave + "' ha preso " + (nanos / 1_000_000) + " ms da solo (soglia " + soglia + ")",
        ": the job '" + chiave + "' took " + (nanos / 1_000_000) + " ms by itself (threshold " + soglia + ")"));
  }

  private void esegui(String chiave, Runnable lavoro) {
    try {
      // A failing job is dropped and not retried; further failures within a minute are not logged
      // at all.
      lavoro.run();
    } catch (Throwable t) {
      long ora = System.currentTimeMillis();
      if (ora - ultimoAvviso < 60_000L) return;
      ultimoAvviso = ora;
      log.log(Level.WARNING,
          voce + Lang.di(": il lavoro '" + chiave + "' e' saltato", ": the job '" + chiave + "' failed"), t);
    }
  }
}
