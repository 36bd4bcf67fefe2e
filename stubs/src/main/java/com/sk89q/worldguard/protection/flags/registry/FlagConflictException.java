// Stand-in for the WorldGuard/WorldEdit API (not served here): only what it.f66.dio and the runtime call.
package com.sk89q.worldguard.protection.flags.registry;

/** A flag of that name is already registered. */
public class FlagConflictException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FlagConflictException(String message) {
		super(message);
	}
}
