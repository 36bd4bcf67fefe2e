// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

/** One attribute of one holder: base value plus modifiers. */
public interface AttributeInstance {
	double getBaseValue();

	void setBaseValue(double value);

	void addTransientModifier(AttributeModifier modifier);

	void removeModifier(NamespacedKey key);

	/** The base value with all modifiers applied. */
	double getValue();
}
