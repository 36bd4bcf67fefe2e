package it.f66.dio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/**
 * Indice spaziale di aree attorno a un punto, diviso per mondo in celle 16x16 (quelle dei chunk).
 *
 * <p>Ogni area si iscrive in tutte le celle toccate dal quadrato di lato {@code 2 * raggioPrudente}
 * attorno al suo centro; quelle con raggio oltre {@link #GRANDE} finiscono in una lista a parte e
 * sono sempre tra i candidati del loro mondo.
 */
final class Indice<T> {
    /** Raggio oltre il quale un'area non si spartisce in celle. */
    static final int GRANDE = 128;

    /**
     * These functions are read again on every add, so an area whose world, centre or radius
     * changes must be added again to move its cells.
     */
    private final Function<T, String> mondo;
    private final ToIntFunction<T> cx;
    private final ToIntFunction<T> cz;
    private final ToIntFunction<T> raggioPrudente;

    /** Dove è iscritta un'area, per poterla togliere. */
    private record Zona(String mondo, int cx0, int cz0, int cx1, int cz1, boolean grande) {}

    /** mondo -> cella 16x16 -> aree che la toccano. */
    private final Map<String, Map<Long, List<T>>> perMondo = new HashMap<>();
    /** mondo -> aree troppo grandi per le celle. */
    private final Map<String, List<T>> grandi = new HashMap<>();
    /**
     * Keyed by identity to match scarta, so two equal but distinct areas are tracked and removed
     * separately.
     */
    private final Map<T, Zona> iscritte = new IdentityHashMap<>();

    Indice(Function<T, String> mondo, ToIntFunction<T> cx, ToIntFunction<T> cz, ToIntFunction<T> raggioPrudente) {
        this.mondo = mondo;
        this.cx = cx;
        this.cz = cz;
        this.raggioPrudente = raggioPrudente;
    }

    /** Registra un'area, togliendo prima l'eventuale iscrizione precedente. */
    void aggiungi(T area) {
        // Removing first lets a moved or resized area be added again without staying in its old
        // cells.
        this.togli(area);
        String m = this.mondo.apply(area);
        // An area with no world ends up removed and not indexed.
        if (m == null) return;
        // A negative radius counts as 0, so the area covers only its own centre cell.
        int raggio = Math.max(0, this.raggioPrudente.applyAsInt(area));
        // At radius 128 an area still spans up to 17 cells per side. Anything wider goes to the
        // per-world list.
        if (raggio > GRANDE) {
            this.iscritte.put(area, new Zona(m, 0, 0, 0, 0, true));
            this.grandi.computeIfAbsent(m, k -> new ArrayList<>(1)).add(area);
            return;
        }
        int cx = this.cx.applyAsInt(area);
        int cz = this.cz.applyAsInt(area);

        // The arithmetic shift floors toward negative infinity, so negative coordinates land in
        // the right cell. For example, cx 20 and radius 10 give cells 0 to 1, and cx -1 with
        // radius 0 gives cell -1.
        var zona = new Zona(m, (cx - raggio) >> 4, (cz - raggio) >> 4, (cx + raggio) >> 4, (cz + raggio) >> 4, false);
        this.iscritte.put(area, zona);

        Map<Long, List<T>> mondoCelle = this.perMondo.computeIfAbsent(m, k -> new HashMap<>());
        for (int x = zona.cx0(); x <= zona.cx1(); x++) for (int z = zona.cz0(); z <= zona.cz1(); z++)
            mondoCelle.computeIfAbsent(chiave(x, z), k -> new ArrayList<>(1)).add(area);
    }

    /** Toglie un'area da tutte le celle in cui è iscritta, e le celle rimaste vuote. */
    void togli(T area) {
        Zona zona = this.iscritte.remove(area);
        if (zona == null) return;
        if (zona.grande()) {
            List<T> lista = this.grandi.get(zona.mondo());
            if (lista == null) return;
            scarta(lista, area);
            if (lista.isEmpty()) this.grandi.remove(zona.mondo());
            return;
        }
        Map<Long, List<T>> mondoCelle = this.perMondo.get(zona.mondo());
        if (mondoCelle == null) return;
        for (int x = zona.cx0(); x <= zona.cx1(); x++) for (int z = zona.cz0(); z <= zona.cz1(); z++) {
            long k = chiave(x, z);
            List<T> lista = mondoCelle.get(k);
            if (lista != null) {
                scarta(lista, area);
                if (lista.isEmpty()) mondoCelle.remove(k);
            }
        }
        // A world with no cells left is dropped, so perMondo holds only non-empty worlds.
        if (mondoCelle.isEmpty()) this.perMondo.remove(zona.mondo());
    }

    /** Svuota l'indice e lo rifà con le aree date. */
    void ricostruisci(Collection<T> aree) {
        this.perMondo.clear();
        this.grandi.clear();
        this.iscritte.clear();
        for (T area : aree) this.aggiungi(area);
    }

    /** Le aree possibili per un punto: quelle della sua cella più le grandi del mondo. */
    List<T> candidati(String mondo, int x, int z) {
        List<T> grandiMondo = this.grandi.get(mondo);
        Map<Long, List<T>> mondoCelle = this.perMondo.get(mondo);
        List<T> cella = mondoCelle == null ? null : mondoCelle.get(chiave(x >> 4, z >> 4));
        if (grandiMondo != null && !grandiMondo.isEmpty()) {
            if (cella != null && !cella.isEmpty()) {
                List<T> l = new ArrayList<>(cella.size() + grandiMondo.size());
                l.addAll(cella);
                l.addAll(grandiMondo);
                return l;
            }
            // When only one source has areas, its own list is returned, not a copy. Changing it
            // changes the index.
            return grandiMondo;
        }
        return cella == null ? List.of() : cella;
    }

    int aree() {return this.iscritte.size();}

    /** Toglie dalla lista l'area, confrontando per identità. */
    private void scarta(List<T> lista, T area) {
        Iterator<T> it = lista.iterator();
        while (it.hasNext()) {
            if (it.next() == area) it.remove();
        }
    }

    /** Cella x nei 32 bit alti, z nei bassi. */
    private static long chiave(int x, int z) {
        // Masking z stops a negative z from sign-extending over x. For example, x 1 and z -1 give
        // 0x00000001FFFFFFFF.
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }
}
