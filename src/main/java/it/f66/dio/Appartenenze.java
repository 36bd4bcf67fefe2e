package it.f66.dio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

// La tabella inversa dell'appartenenza: dato un UUID, dice subito quali oggetti lo
// contengono, senza passarli in rassegna tutti.
//
// Le chiavi sono identita', non equals(): due oggetti uguali per contenuto coesistono,
// e nessuno dei due e' perso.
final class Appartenenze<T> {

	// come interrogo un oggetto sui suoi UUID.
	private final Function<T, Collection<UUID>> membri;

	// la mappa vera: UUID -> chi lo contiene.
	private final Map<UUID, List<T>> dentro = new HashMap<>();

	// chi c'e' dentro adesso, e sotto quali UUID l'ho messo.
	//
	// Lo tengo io perche' membri puo' rispondere diversamente la volta dopo: senza questa
	// memoria non saprei piu' da quali liste togliermi.
	private final Map<T, List<UUID>> iscritti = new IdentityHashMap<>();

	Appartenenze(Function<T, Collection<UUID>> membri) {
		this.membri = membri;
	}

	// Mi iscrivo sotto tutti gli UUID che mi dice membri.
	void aggiungi(final T o) {
		togli(o); // due volte non metto niente: prima mi tolgo, e' gratis se non c'ero.

		final Collection<UUID> dove = membri.apply(o);
		// An object with no UUIDs is not kept at all: quanti() does not count it and togli() finds
		// nothing to remove.
		if (dove == null || dove.isEmpty()) return;

		// ne tengo una copia mia: la collezione di membri puo' cambiare dopo.
		final List<UUID> ricordo = new ArrayList<>(dove);
		iscritti.put(o, ricordo);

		for (int i = 0; i < ricordo.size(); i++) {
			// A UUID repeated in the list puts the object twice in the same list; scarta() then
			// removes both copies at once.
			dentro.computeIfAbsent(ricordo.get(i), x -> new ArrayList<>(1)).add(o);
		}
	}

	// Mi tolgo da tutti gli UUID sotto cui mi sono iscritto, per identita'.
	void togli(final T o) {
		final List<UUID> ricordo = iscritti.remove(o);
		if (ricordo == null) return;

		for (int i = 0; i < ricordo.size(); i++) {
			final UUID id = ricordo.get(i);
			final List<T> lista = dentro.get(id);
			// Missing when a repeated UUID already emptied and dropped its list earlier in this
			// loop.
			if (lista == null) continue;

			scarta(lista, o);
			// Empty lists go, so quantiUuid() counts only UUIDs that someone holds.
			if (lista.isEmpty()) dentro.remove(id);
		}
	}

	void ricostruisci(final Collection<T> oggetti) {
		dentro.clear();
		iscritti.clear();
		// The same object twice in oggetti ends up listed once, since aggiungi() takes it out
		// first.
		for (T o : oggetti) aggiungi(o);
	}

	List<T> di(final UUID id) {
		final List<T> r = dentro.get(id);
		// This is the live list and changes with later aggiungi and togli; the empty one cannot be
		// changed.
		return r == null ? List.of() : r;
	}

	int quanti() {
		return iscritti.size();
	}

	int quantiUuid() {
		return dentro.size();
	}

	// via il posto per identita', non per equals.
	private void scarta(final List<T> lista, final T o) {
		final Iterator<T> it = lista.iterator();
		while (it.hasNext()) {
			if (it.next() == o) it.remove();
		}
	}

}
