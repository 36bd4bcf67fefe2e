// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
	private static final HandlerList HANDLERS = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return HANDLERS;
	}

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}

	private final ClickType click;
	private final InventoryAction action;
	private final SlotType slotType;
	private final int whichSlot;
	private final int rawSlot;
	private ItemStack current;
	private int hotbarKey = -1;

	public InventoryClickEvent(InventoryView view, SlotType type, int slot, ClickType click, InventoryAction action) {
		super(view);
		this.slotType = type;
		this.rawSlot = slot;
		this.whichSlot = view.convertSlot(slot);
		this.click = click;
		this.action = action;
	}

	public InventoryClickEvent(InventoryView view, SlotType type, int slot, ClickType click, InventoryAction action, int key) {
		this(view, type, slot, click, action);
		this.hotbarKey = key;
	}

	public ItemStack getCursor() {
		return getView().getCursor();
	}

	/** The item in the clicked slot; null outside the window unless set. */
	public ItemStack getCurrentItem() {
		// Nothing in this stub ever assigns current, so a click outside the window always yields
		// null here, whereas in Bukkit, setCurrentItem can supply that item.
		if (slotType == SlotType.OUTSIDE) return current;
		return getView().getItem(rawSlot);
	}

	public Inventory getClickedInventory() {
		return rawSlot < 0 ? null : getView().getInventory(rawSlot);
	}

	public int getSlot() {
		return whichSlot;
	}

	/** The hotbar key pressed (0-8) for NUMBER_KEY clicks, -1 otherwise. */
	public int getHotbarButton() {
		return hotbarKey;
	}

	public InventoryAction getAction() {
		return action;
	}

	public ClickType getClick() {
		return click;
	}
}
