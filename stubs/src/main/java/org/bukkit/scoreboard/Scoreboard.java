// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.Component;

/** Objectives, scores and teams. */
public interface Scoreboard {
	Objective registerNewObjective(String name, Criteria criteria, Component displayName)
			throws IllegalArgumentException;

	Objective getObjective(String name);

	void resetScores(String entry);

	Team registerNewTeam(String name) throws IllegalArgumentException;

	Set<Team> getTeams();
}
