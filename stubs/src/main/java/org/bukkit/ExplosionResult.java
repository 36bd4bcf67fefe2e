// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit;

/** What an explosion does to the blocks it breaks. */
public enum ExplosionResult {
	KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK
}
