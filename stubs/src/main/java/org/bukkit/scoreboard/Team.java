// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.scoreboard;

import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

/** A team on a scoreboard. */
public interface Team {
	String getName() throws IllegalStateException;

	Component displayName() throws IllegalStateException;

	void displayName(Component displayName) throws IllegalStateException;

	Component prefix() throws IllegalStateException;

	void prefix(Component prefix) throws IllegalStateException;

	Component suffix() throws IllegalStateException;

	void suffix(Component suffix) throws IllegalStateException;

	boolean hasColor();

	TextColor color() throws IllegalStateException;

	void color(NamedTextColor color);

	boolean allowFriendlyFire() throws IllegalStateException;

	void setAllowFriendlyFire(boolean enabled) throws IllegalStateException;

	boolean canSeeFriendlyInvisibles() throws IllegalStateException;

	void setCanSeeFriendlyInvisibles(boolean enabled) throws IllegalStateException;

	Set<String> getEntries() throws IllegalStateException;

	void addEntry(String entry) throws IllegalStateException;

	OptionStatus getOption(Option option) throws IllegalStateException;

	void setOption(Option option, OptionStatus status) throws IllegalStateException;

	/** A team rule. */
	enum Option {
		NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE
	}

	/** Whom a rule applies to. */
	enum OptionStatus {
		ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM
	}
}
