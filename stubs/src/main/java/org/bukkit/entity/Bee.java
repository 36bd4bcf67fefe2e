// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

/** A bee. */
public interface Bee extends Animals {
	int getAnger();

	void setAnger(int anger);

	boolean hasStung();

	void setHasStung(boolean hasStung);
}
