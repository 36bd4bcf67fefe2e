// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

/** A villager. */
public interface Villager extends AbstractVillager {
	void setProfession(Profession profession);

	/** A villager's job. */
	enum Profession {
		NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER, LIBRARIAN,
		MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH
	}
}
