// Stand-in runtime for the Paper server (the host is not served here): an inventory.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Numbered slots. Like the server, it stores copies of what is put in and hands out the stacks it
 * holds (changing one changes the inventory); a stack of air or of no items is an empty slot (null).
 */
public class Bag implements Inventory {
	private final InventoryHolder holder;
	private final ItemStack[] slots;
	private final InventoryType type;
	private final Component title;
	private final List<HumanEntity> viewers = new ArrayList<>();

	public Bag(InventoryHolder holder, int size, InventoryType type, Component title) {
		if (size < 0) throw new IllegalArgumentException("Negative size");
		this.holder = holder;
		this.slots = new ItemStack[size];
		this.type = type;
		this.title = title;
	}

	public Component title() {
		return title;
	}

	/** The slots addItem and firstEmpty use. */
	int storage() {
		// Always the full size here, so getStorageContents gives the same slots as getContents,
		// while a server player inventory keeps its armour and off-hand slots outside its storage.
		return slots.length;
	}

	@Override
	public int getSize() {
		return slots.length;
	}

	@Override
	public ItemStack getItem(int index) {
		ItemStack s = slots[index];
		if (s != null && (s.getType().isAir() || s.getAmount() <= 0)) s = slots[index] = null;
		return s;
	}

	@Override
	public void setItem(int index, ItemStack item) {
		slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
	}

	@Override
	public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
		HashMap<Integer, ItemStack> left = new HashMap<>();
		for (int i = 0; i < items.length; i++) {
			ItemStack it = items[i];
			if (it == null) throw new IllegalArgumentException("Item cannot be null");
			int n = it.getAmount();
			int max = Math.min(64, it.getType().getMaxStackSize());
			for (int s = 0; s < storage() && n > 0; s++) {
				ItemStack here = getItem(s);
				if (here == null || !here.isSimilar(it) || here.getAmount() >= max) continue;
				int put = Math.min(n, max - here.getAmount());
				here.setAmount(here.getAmount() + put);
				n -= put;
			}
			for (int s = 0; s < storage() && n > 0; s++) {
				if (getItem(s) != null) continue;
				int put = Math.min(n, max);
				ItemStack copy = it.clone();
				copy.setAmount(put);
				slots[s] = copy;
				n -= put;
			}
			if (n > 0) {
				ItemStack rest = it.clone();
				rest.setAmount(n);
				left.put(i, rest);
			}
		}
		return left;
	}

	@Override
	public ItemStack[] getContents() {
		ItemStack[] c = new ItemStack[slots.length];
		for (int i = 0; i < c.length; i++) c[i] = getItem(i);
		return c;
	}

	@Override
	public ItemStack[] getStorageContents() {
		ItemStack[] c = new ItemStack[storage()];
		for (int i = 0; i < c.length; i++) c[i] = getItem(i);
		return c;
	}

	@Override
	public int firstEmpty() {
		for (int i = 0; i < storage(); i++) if (getItem(i) == null) return i;
		return -1;
	}

	@Override
	public void clear() {
		java.util.Arrays.fill(slots, null);
	}

	@Override
	public List<HumanEntity> getViewers() {
		return new ArrayList<>(viewers);
	}

	/** Who has it open now: Person and the view keep this up to date. */
	void viewer(HumanEntity who, boolean open) {
		if (open && !viewers.contains(who)) viewers.add(who);
		else if (!open) viewers.remove(who);
	}

	@Override
	public InventoryType getType() {
		return type;
	}

	@Override
	public InventoryHolder getHolder(boolean useSnapshot) {
		// Ignores useSnapshot and gives the constructor's holder either way, unlike Paper, where
		// false avoids making a snapshot of a block holder's state.
		return holder;
	}

	@Override
	public Location getLocation() {
		if (holder instanceof BlockState s) return s.getBlock().getLocation();
		if (holder instanceof Entity e) return e.getLocation();
		return null;
	}

	@Override
	public String toString() {
		return "Bag{" + type + ", " + Metas.plain(title) + ", " + slots.length + " slots}";
	}
}
