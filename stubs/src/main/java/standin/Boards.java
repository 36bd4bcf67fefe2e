// Stand-in runtime for the Paper server (the host is not served here): scoreboards, as plain holders.
package standin;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/** The main scoreboard and new ones; nothing is drawn, the values are only kept. */
public class Boards implements ScoreboardManager {
	private final Board main = new Board();

	public Boards() {
	}

	@Override
	public Board getMainScoreboard() {
		return main;
	}

	@Override
	public Board getNewScoreboard() {
		return new Board();
	}

	/** Objectives and teams by name. */
	public static class Board implements Scoreboard {
		final Map<String, Goal> objectives = new LinkedHashMap<>();
		final Map<String, Side> teams = new LinkedHashMap<>();

		@Override
		public Goal registerNewObjective(String name, Criteria criteria, Component displayName) {
			if (name.length() > 32767) throw new IllegalArgumentException("The name '" + name + "' is longer than the limit of 32767 characters");
			if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
			Goal g = new Goal(this, name, criteria, displayName);
			objectives.put(name, g);
			return g;
		}

		@Override
		public Goal getObjective(String name) {
			return objectives.get(name);
		}

		/** The objective shown in a slot, or null. */
		public Goal getObjective(DisplaySlot slot) {
			for (Goal g : objectives.values()) if (g.slot == slot) return g;
			return null;
		}

		@Override
		public void resetScores(String entry) {
			for (Goal g : objectives.values()) g.scores.remove(entry);
		}

		@Override
		public Side registerNewTeam(String name) {
			if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
			Side t = new Side(this, name);
			teams.put(name, t);
			return t;
		}

		@Override
		public Set<Team> getTeams() {
			return new HashSet<>(teams.values());
		}
	}

	/** An objective: scores by entry, display name and slot. */
	public static class Goal implements Objective {
		private final Board board;
		private final String name;
		private final Criteria criteria;
		private Component displayName;
		DisplaySlot slot;
		private NumberFormat format;
		final Map<String, Tally> scores = new LinkedHashMap<>();

		Goal(Board board, String name, Criteria criteria, Component displayName) {
			this.board = board;
			this.name = name;
			this.criteria = criteria;
			this.displayName = displayName;
		}

		private void check() {
			if (board.objectives.get(name) != this) throw new IllegalStateException("Unregistered scoreboard component");
		}

		/**
		 * Unlike Bukkit's objective, which throws IllegalStateException here once the objective is
		 * unregistered, this stub returns the name without checking registration.
		 */
		public String getName() {
			return name;
		}

		public Component displayName() {
			check();
			return displayName;
		}

		@Override
		public void displayName(Component displayName) {
			check();
			this.displayName = displayName;
		}

		@Override
		public void unregister() {
			check();
			board.objectives.remove(name);
		}

		@Override
		public void setDisplaySlot(DisplaySlot slot) {
			check();
			if (slot != null) for (Goal g : board.objectives.values()) if (g.slot == slot) g.slot = null;
			this.slot = slot;
		}

		@Override
		public Tally getScore(String entry) {
			check();
			Tally t = scores.get(entry);
			return t != null ? t : new Tally(this, entry);
		}

		/** The scores set, in the order they were first set. */
		public Collection<Tally> scores() {
			return scores.values();
		}

		@Override
		public void numberFormat(NumberFormat format) {
			check();
			this.format = format;
		}

		public NumberFormat numberFormat() {
			return format;
		}
	}

	/** One entry's score. */
	public static class Tally implements Score {
		private final Goal objective;
		private final String entry;
		private int score;
		private Component customName;

		Tally(Goal objective, String entry) {
			this.objective = objective;
			this.entry = entry;
		}

		/**
		 * In this stub the number lives in the Tally object itself. A Tally kept across
		 * resetScores, or a second Tally taken for the same unset entry, keeps its own value,
		 * whereas the server's Score reads the board each time and gives 0 once reset. The getter
		 * and the setters here also skip the server's check that the objective is still
		 * registered.
		 */
		public int getScore() {
			return score;
		}

		@Override
		public void setScore(int score) {
			this.score = score;
			objective.scores.put(entry, this);
		}

		public Component customName() {
			return customName;
		}

		@Override
		public void customName(Component customName) {
			this.customName = customName;
			objective.scores.put(entry, this);
		}
	}

	/** A team: names, colour, rules and entries. */
	public static class Side implements Team {
		private final Board board;
		private final String name;
		private Component displayName;
		private Component prefix = Component.empty();
		private Component suffix = Component.empty();
		private NamedTextColor color;
		private boolean friendlyFire = true;
		private boolean seeInvisibles = true;
		private final Set<String> entries = new LinkedHashSet<>();
		private final Map<Option, OptionStatus> options = new LinkedHashMap<>();

		Side(Board board, String name) {
			this.board = board;
			this.name = name;
			this.displayName = Component.text(name);
		}

		private void check() {
			if (board.teams.get(name) != this) throw new IllegalStateException("Unregistered scoreboard component");
		}

		@Override
		public String getName() {
			check();
			return name;
		}

		@Override
		public Component displayName() {
			check();
			return displayName;
		}

		@Override
		public void displayName(Component displayName) {
			check();
			this.displayName = displayName == null ? Component.empty() : displayName;
		}

		@Override
		public Component prefix() {
			check();
			return prefix;
		}

		@Override
		public void prefix(Component prefix) {
			check();
			this.prefix = prefix == null ? Component.empty() : prefix;
		}

		@Override
		public Component suffix() {
			check();
			return suffix;
		}

		@Override
		public void suffix(Component suffix) {
			check();
			this.suffix = suffix == null ? Component.empty() : suffix;
		}

		@Override
		public boolean hasColor() {
			check();
			return color != null;
		}

		@Override
		public TextColor color() {
			check();
			if (color == null) throw new IllegalStateException("Team colors must have hex values");
			return color;
		}

		@Override
		public void color(NamedTextColor color) {
			check();
			this.color = color;
		}

		@Override
		public boolean allowFriendlyFire() {
			check();
			return friendlyFire;
		}

		@Override
		public void setAllowFriendlyFire(boolean enabled) {
			check();
			friendlyFire = enabled;
		}

		@Override
		public boolean canSeeFriendlyInvisibles() {
			check();
			return seeInvisibles;
		}

		@Override
		public void setCanSeeFriendlyInvisibles(boolean enabled) {
			check();
			seeInvisibles = enabled;
		}

		@Override
		public Set<String> getEntries() {
			check();
			return new LinkedHashSet<>(entries);
		}

		/** An entry is in one team of a board at a time. */
		@Override
		public void addEntry(String entry) {
			check();
			for (Side t : board.teams.values()) t.entries.remove(entry);
			entries.add(entry);
		}

		@Override
		public OptionStatus getOption(Option option) {
			check();
			return options.getOrDefault(option, OptionStatus.ALWAYS);
		}

		@Override
		public void setOption(Option option, OptionStatus status) {
			check();
			options.put(option, status);
		}
	}
}
