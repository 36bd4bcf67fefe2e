package it.f66.dio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

// Registra i metodi @EventHandler di un listener, ognuno col suo cronometro sotto la voce
// "ev:Classe.metodo".
final class Ascolto {

	private Ascolto() {}

	static void registra(final Plugin plugin, final Tempi tempi, final Listener ascoltatore) {
		for (final Method metodo : metodi(ascoltatore.getClass())) {
			final EventHandler etichetta = metodo.getAnnotation(EventHandler.class);
			if (etichetta == null) continue;
			// Bridge and synthetic copies are skipped so one handler is not registered twice;
			// exactly one parameter is required.
			if (metodo.isBridge() || metodo.isSynthetic() || metodo.getParameterCount() != 1) continue;

			final Class<?> tipo = metodo.getParameterTypes()[0];
			if (!Event.class.isAssignableFrom(tipo)) continue;

			final Class<? extends Event> evento = tipo.asSubclass(Event.class);
			// Simple name only: two listener classes with the same simple name and method name
			// share one timing entry.
			final String chiave = "ev:" + ascoltatore.getClass().getSimpleName() + "." + metodo.getName();
			final EventExecutor esecutore = EventExecutor.create(metodo, evento);

			// senza cronometro: resta solo il filtro sul tipo dell'evento.
			if (metodo.isAnnotationPresent(SenzaCronometro.class)) {
				Bukkit.getPluginManager().registerEvent(evento, ascoltatore, etichetta.priority(),
						(l, e) -> { if (evento.isInstance(e)) esecutore.execute(l, e); },
						plugin, etichetta.ignoreCancelled());
				continue;
			}

			// gli eventi asincroni non si cronometrano: l'inizio resta a zero.
			EventExecutor esecutoreTempi = (l, e) -> {
				if (!evento.isInstance(e)) return;

				final long inizio = e.isAsynchronous() ? 0L : tempi.inizio();

				// fine() runs even when the handler throws, so the time is recorded anyway.
				try {
					esecutore.execute(l, e);
				} finally {
					tempi.fine(chiave, inizio);
				}
			};

			Bukkit.getPluginManager().registerEvent(evento, ascoltatore, etichetta.priority(),
					esecutoreTempi, plugin, etichetta.ignoreCancelled());
		}
	}

	/**
	 * I metodi pubblici della classe, anche ereditati, piu' quelli dichiarati da lei, anche privati.
	 */
	static Set<Method> metodi(final Class<?> classe) {
		final Method[] pubblici = classe.getMethods();
		// Private methods inherited from a superclass are in neither array, so handlers declared
		// there are not found.
		final Method[] suoi = classe.getDeclaredMethods();
		// The set merges a public method declared here, which shows up in both arrays.
		final Set<Method> tutti = new HashSet<>(pubblici.length + suoi.length, 1f);
		Collections.addAll(tutti, pubblici);
		Collections.addAll(tutti, suoi);
		return tutti;
	}

	/** Il metodo si registra senza cronometro. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	@interface SenzaCronometro {}

}
