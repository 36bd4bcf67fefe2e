// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.boss;

/** Extra effects of a boss bar. */
public enum BarFlag {
	DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG
}
