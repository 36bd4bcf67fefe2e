// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit;

/** Something with a client translation key. */
public interface Translatable {
	String translationKey();
}
