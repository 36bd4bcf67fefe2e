// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.attribute;

/** Something that has attributes. */
public interface Attributable {
	/** The instance, or null when the holder lacks this attribute. */
	AttributeInstance getAttribute(Attribute attribute);
}
