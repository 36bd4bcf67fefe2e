// Stand-in for the WorldGuard/WorldEdit API (not served here): only what it.f66.dio and the runtime call.
package com.sk89q.worldguard.protection.flags;

/** A flag that is allow or deny. */
public class StateFlag extends Flag<StateFlag.State> {
	/** The value of a state flag. */
	public enum State {
		ALLOW,
		DENY
	}

	private final boolean def;

	public StateFlag(String name, boolean def) {
		super(name);
		this.def = def;
	}

	/** ALLOW if the flag allows by default, otherwise null. */
	@Override
	public State getDefault() {
		return def ? State.ALLOW : null;
	}
}
