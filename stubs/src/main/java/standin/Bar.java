// Stand-in runtime for the Paper server (the host is not served here): a boss bar, as a plain holder.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** Title, colour, style, flags, progress and the players it is shown to; nothing is drawn. */
public class Bar implements BossBar {
	private String title;
	private BarColor color;
	private final BarStyle style;
	private final Set<BarFlag> flags = EnumSet.noneOf(BarFlag.class);
	private double progress = 1.0;
	private final List<Player> players = new ArrayList<>();

	public Bar(String title, BarColor color, BarStyle style, BarFlag... flags) {
		this.title = title;
		this.color = color;
		this.style = style;
		this.flags.addAll(List.of(flags));
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public BarColor getColor() {
		return color;
	}

	@Override
	public void setColor(BarColor color) {
		this.color = color;
	}

	@Override
	public void setProgress(double progress) {
		if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
		this.progress = progress;
	}

	@Override
	public double getProgress() {
		return progress;
	}

	@Override
	public void addPlayer(Player player) {
		if (!players.contains(player)) players.add(player);
	}

	@Override
	public void removePlayer(Player player) {
		players.remove(player);
	}

	@Override
	public void removeAll() {
		players.clear();
	}

	@Override
	public List<Player> getPlayers() {
		return new ArrayList<>(players);
	}
}
