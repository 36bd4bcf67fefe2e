// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit;

/** The vanilla game rules (Paper 1.21.11 names). */
public final class GameRules {
	public static final GameRule<Boolean> PVP = new GameRule<>("pvp", Boolean.class);
	public static final GameRule<Integer> FIRE_SPREAD_RADIUS_AROUND_PLAYER =
			new GameRule<>("fire_spread_radius_around_player", Integer.class);

	private GameRules() {
	}
}
