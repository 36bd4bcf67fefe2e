package it.f66.dio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * il gestore di pronti: mette in coda i lavori che aspettano i propri chunk, li tiene
 * caricati coi ticket del plugin e, quando i chunk arrivano, li esegue sul thread primario.
 */
final class Pronti {

    private final Dio plugin;
    /** lavoro in attesa dei propri chunk; {@code allaChiusura} dice se va eseguito anche allo spegnimento. */
    private record Lavoro(Runnable corpo, boolean allaChiusura) {}

    private final Map<Long, Lavoro> inAttesa = new LinkedHashMap<>();
    private long prossimo;

    Pronti(Dio plugin) {
        this.plugin = plugin;
    }

    /** chiave dei chunk: x nei 32 bit bassi, z negli alti. */
    static long chiave(int x, int z) {
        // the masks keep a negative x from sign-extending into the z half. For example, x=-1 and
        // z=2 give 0x00000002FFFFFFFF.
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    static int cx(long chiave) {
        // the cast keeps only the low 32 bits, so x=-1 comes back as -1.
        return (int) chiave;
    }

    static int cz(long chiave) {
        // the unsigned shift and then the cast return z with its sign intact.
        return (int) (chiave >>> 32);
    }

    /** i chunk che coprono un riquadro centrato su (x,z) di raggio dato. */
    static Set<Long> riquadro(int x, int z, int raggio) {
        Set<Long> c = new HashSet<>();
        aggiungi(c, x, z, raggio);
        return c;
    }

    /** aggiunge al set esistente i chunk che coprono il riquadro dato. */
    static void aggiungi(Set<Long> c, int x, int z, int raggio) {
        // >> 4 is a floor division by 16, so negative blocks land in the right chunk. For example,
        // x=5 with raggio=20 covers chunks -1 (from -15) to 1 (from 25).
        int x0 = (x - raggio) >> 4;
        int x1 = (x + raggio) >> 4;
        int z0 = (z - raggio) >> 4;
        int z1 = (z + raggio) >> 4;
        for (int a = x0; a <= x1; a++) {
            for (int b = z0; b <= z1; b++) {
                c.add(chiave(a, b));
            }
        }
    }

    /** i chunk chiesti sono tutti caricati: il lavoro si puo' fare subito. */
    static boolean caricati(World w, Set<Long> chunk) {
        for (long c : chunk) {
            if (!w.isChunkLoaded(cx(c), cz(c))) {
                return false;
            }
        }
        return true;
    }

    /** ticket di chunk presi dal plugin, per mondo, con quanti lavori li stanno usando. */
    private final Map<String, Map<Long, Integer>> biglietti = new HashMap<>();

    /** conta un uso del chunk; il ticket del plugin si aggiunge solo al primo. */
    void prendi(World w, int cx, int cz) {
        // with the plugin off, nothing is counted and no ticket is added.
        if (!plugin.isEnabled()) {
            return;
        }
        Map<Long, Integer> conteggi = biglietti.computeIfAbsent(w.getName(), k -> new HashMap<>());
        // merge returns the new count, so the ticket is added only when the count goes from 0 to
        // 1.
        if (conteggi.merge(chiave(cx, cz), 1, Integer::sum) == 1) {
            w.addPluginChunkTicket(cx, cz, plugin);
        }
    }

    /** tiene piu' lavori sullo stesso chunk: il ticket si toglie solo all'ultimo che lo lascia. */
    void lascia(World w, int cx, int cz) {
        Map<Long, Integer> conteggi = biglietti.get(w.getName());
        long k = chiave(cx, cz);
        Integer n = conteggi == null ? null : conteggi.get(k);
        // each call drops one use. When the count is 1 or there is no entry, the entry is removed
        // and the ticket is taken off.
        if (n != null && n > 1) {
            conteggi.put(k, n - 1);
            return;
        }
        if (conteggi != null) {
            conteggi.remove(k);
        }
        w.removePluginChunkTicket(cx, cz, plugin);
    }

    /** il lavoro parte subito se i chunk ci sono, altrimenti quando arrivano. se il plugin e' spento,
     *  o i chunk non arrivano, viene eseguito solo con {@code allaChiusura}, altrimenti viene saltato. */
    void quando(World w, Set<Long> chunk, boolean allaChiusura, Runnable corpo) {
        // an empty set counts as loaded, so the job runs at once without taking any tickets.
        if (caricati(w, chunk)) {
            corpo.run();
            return;
        }
        if (!plugin.isEnabled()) {
            if (allaChiusura) {
                corpo.run();
            }
            return;
        }
        // ids only grow and inAttesa keeps insertion order, so spegnimento runs jobs in the order
        // they were queued.
        long id = prossimo++;
        List<Long> chiavi = new ArrayList<>(chunk);
        List<Long> rilasciate = new ArrayList<>();
        // clearing the list makes a second call release nothing, because both the failure path and
        // the finally block can reach it.
        Runnable rilascia = () -> {
            for (long c : rilasciate) {
                lascia(w, cx(c), cz(c));
            }
            rilasciate.clear();
        };
        inAttesa.put(id, new Lavoro(() -> {
            try {
                corpo.run();
            } finally {
                rilascia.run();
            }
        }, allaChiusura));
        CompletableFuture<?>[] arrivi = new CompletableFuture<?>[chiavi.size()];
        for (int i = 0; i < chiavi.size(); i++) {
            long k = chiavi.get(i);
            arrivi[i] = w.getChunkAtAsync(cx(k), cz(k), true).thenAccept(ch -> {
                // a job that was already removed (run, skipped or shut down) takes no ticket, so a
                // late chunk can't leave one held.
                if (!plugin.isEnabled() || !inAttesa.containsKey(id)) {
                    return;
                }
                prendi(w, cx(k), cz(k));
                rilasciate.add(k);
            });
        }
        // allOf fails if any chunk fails, and then l is not null. Chunks that did arrive still
        // hold tickets until rilascia runs.
        CompletableFuture.allOf(arrivi).whenComplete((v, l) -> {
            if (!plugin.isEnabled()) {
                // a plugin spento i lavori rimasti li esegue spegnimento()
                return;
            }
            Runnable esegui = () -> {
                // removal makes sure the job runs at most once, against spegnimento and against a
                // repeated completion.
                Lavoro lavoro = inAttesa.remove(id);
                if (lavoro == null) {
                    return;
                }
                if (l != null) {
                    plugin.getLogger().warning("chunk non arrivati (" + l + ")"
                            + (lavoro.allaChiusura() ? "" : ": lavoro saltato"));
                    if (!lavoro.allaChiusura()) {
                        rilascia.run();
                        return;
                    }
                }
                try {
                    lavoro.corpo().run();
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.WARNING, "pronti: lavoro interrotto da un errore", e);
                }
            };
            if (Bukkit.isPrimaryThread()) {
                esegui.run();
            } else {
                Bukkit.getScheduler().runTask(plugin, esegui);
            }
        });
    }

    /** alla chiusura: i lavori in attesa con {@code allaChiusura} vengono eseguiti coi chunk che si hanno. */
    void spegnimento() {
        // the map is copied and cleared before any job runs, so arrivals still pending find their
        // id gone and take no tickets.
        List<Lavoro> tutti = new ArrayList<>(inAttesa.values());
        inAttesa.clear();
        for (Lavoro lavoro : tutti) {
            if (!lavoro.allaChiusura()) {
                continue;
            }
            try {
                lavoro.corpo().run();
            } catch (RuntimeException e) {
                plugin.getLogger().warning("lavoro in attesa allo spegnimento: " + e);
            }
        }
    }
}
