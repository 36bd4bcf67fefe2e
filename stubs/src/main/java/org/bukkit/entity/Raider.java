// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

/** A monster that can join a raid. */
public interface Raider extends Monster {
	void setPatrolLeader(boolean leader);

	void setCanJoinRaid(boolean join);
}
