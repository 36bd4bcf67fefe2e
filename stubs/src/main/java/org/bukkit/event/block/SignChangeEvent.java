// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** The String accessors read and write the lines as legacy section-sign text, as Paper does. */
public class SignChangeEvent extends BlockEvent implements Cancellable {
	private static final HandlerList HANDLERS = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return HANDLERS;
	}

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}

	private boolean cancelled;

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}

	private final Player player;
	private final List<Component> lines;
	private final Side side;

	public SignChangeEvent(Block sign, Player player, List<Component> adventure$lines, Side side) {
		super(sign);
		this.player = player;
		this.lines = new ArrayList<>(adventure$lines);
		this.side = side;
	}

	public Player getPlayer() {
		return player;
	}

	public Component line(int index) {
		return lines.get(index);
	}

	public void line(int index, Component line) {
		lines.set(index, line);
	}

	@Deprecated
	public String getLine(int index) {
		Component c = lines.get(index);
		return c == null ? null : LegacyComponentSerializer.legacySection().serialize(c);
	}

	@Deprecated
	public void setLine(int index, String line) {
		lines.set(index, line == null ? null : LegacyComponentSerializer.legacySection().deserialize(line));
	}

	public Side getSide() {
		return side;
	}
}
