// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package io.papermc.paper.datacomponent;

/** Builds a data component value. */
public interface DataComponentBuilder<C> {
	C build();
}
