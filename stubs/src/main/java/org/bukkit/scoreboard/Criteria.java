// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.scoreboard;

/** What an objective counts; DUMMY is only set by plug-ins. */
public interface Criteria {
	Criteria DUMMY = create("dummy");

	String getName();

	static Criteria create(String name) {
		return () -> name;
	}
}
