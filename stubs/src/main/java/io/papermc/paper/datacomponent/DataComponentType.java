// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package io.papermc.paper.datacomponent;

import org.bukkit.Keyed;

/** A kind of item data component. */
public interface DataComponentType extends Keyed {
	/** A component that holds a value of type T. */
	interface Valued<T> extends DataComponentType {
	}

	/** A component that is only present or absent. */
	interface NonValued extends DataComponentType {
	}
}
