// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import io.papermc.paper.datacomponent.DataComponentBuilder;
import io.papermc.paper.datacomponent.DataComponentType;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A stack of items: type, amount, its own copy of the meta (made by Bukkit.getItemFactory()) and the
 * data components set on it. Metas are compared with equals, so the runtime's metas compare by value.
 */
public class ItemStack implements Cloneable {
	private Material type;
	private int amount;
	private ItemMeta meta;
	private Map<DataComponentType, Object> dati = new HashMap<>();

	public ItemStack(Material type) {
		this(type, 1);
	}

	public ItemStack(Material type, int amount) {
		this.type = type;
		this.amount = amount;
	}

	public Material getType() {
		return type;
	}

	/** The meta is carried over as far as it fits the new type. */
	@Deprecated
	public void setType(Material type) {
		this.type = type;
		if (meta != null) meta = Bukkit.getItemFactory().asMetaFor(meta, type);
	}

	/** Paper: a copy of this stack with another type. */
	public ItemStack withType(Material type) {
		ItemStack copia = clone();
		copia.setType(type);
		return copia;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	/** A copy of the meta, or a new one from the item factory; null for air. */
	public ItemMeta getItemMeta() {
		return meta != null ? meta.clone() : Bukkit.getItemFactory().getItemMeta(type);
	}

	public boolean hasItemMeta() {
		return meta != null;
	}

	/** Stores a copy; null clears the meta. */
	public boolean setItemMeta(ItemMeta itemMeta) {
		meta = itemMeta == null ? null : itemMeta.clone();
		return true;
	}

	/** Paper: edits the meta in place; false if the type has none. */
	public boolean editMeta(Consumer<? super ItemMeta> consumer) {
		ItemMeta m = getItemMeta();
		if (m == null) return false;
		consumer.accept(m);
		return setItemMeta(m);
	}

	/** Paper: the stack's persistent data, read from its meta (air: an empty container). */
	public PersistentDataContainer getPersistentDataContainer() {
		ItemMeta m = meta != null ? meta : Bukkit.getItemFactory().getItemMeta(type);
		if (m == null) m = Bukkit.getItemFactory().getItemMeta(Material.STONE);
		return m.getPersistentDataContainer();
	}

	public boolean containsEnchantment(Enchantment ench) {
		return meta != null && meta.hasEnchant(ench);
	}

	public Map<Enchantment, Integer> getEnchantments() {
		return meta != null ? meta.getEnchants() : Map.of();
	}

	/** Like the real one: the level must be valid and the enchantment must fit the item. */
	public void addEnchantment(Enchantment ench, int level) {
		if (level < 1 || level > ench.getMaxLevel()) {
			throw new IllegalArgumentException("Enchantment level is either too low or too high");
		}
		if (!ench.canEnchantItem(this)) {
			throw new IllegalArgumentException("Specified enchantment cannot be applied to this itemstack");
		}
		addUnsafeEnchantment(ench, level);
	}

	public void addUnsafeEnchantment(Enchantment ench, int level) {
		ItemMeta m = getItemMeta();
		if (m == null) return;
		m.addEnchant(ench, level, true);
		setItemMeta(m);
	}

	/** Paper: sets a data component from its builder. */
	public <T> void setData(DataComponentType.Valued<T> type, DataComponentBuilder<T> valueBuilder) {
		setData(type, valueBuilder.build());
	}

	/** Paper: sets a data component. */
	public <T> void setData(DataComponentType.Valued<T> type, T value) {
		dati.put(type, value);
	}

	/** Same type, meta and data; the amount is not compared. */
	public boolean isSimilar(ItemStack stack) {
		if (stack == null) return false;
		if (stack == this) return true;
		if (type != stack.type || !dati.equals(stack.dati)) return false;
		if (meta == stack.meta) return true;
		ItemMeta a = meta != null ? meta : Bukkit.getItemFactory().getItemMeta(type);
		ItemMeta b = stack.meta != null ? stack.meta : Bukkit.getItemFactory().getItemMeta(type);
		return Objects.equals(a, b);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ItemStack s && amount == s.amount && isSimilar(s);
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hashCode(type) + amount;
	}

	@Override
	public ItemStack clone() {
		try {
			ItemStack copia = (ItemStack) super.clone();
			if (meta != null) copia.meta = meta.clone();
			copia.dati = new HashMap<>(dati);
			return copia;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/** For YAML: type, amount and the meta's name, lore and enchantments (not its other data). */
	public Map<String, Object> serialize() {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("type", type.name());
		if (amount != 1) m.put("amount", amount);
		if (meta == null) return m;
		Map<String, Object> mm = new LinkedHashMap<>();
		if (meta.displayName() != null) mm.put("display-name", LegacyComponentSerializer.legacySection().serialize(meta.displayName()));
		if (meta.lore() != null) {
			List<String> lore = new ArrayList<>();
			for (Component c : meta.lore()) lore.add(LegacyComponentSerializer.legacySection().serialize(c));
			mm.put("lore", lore);
		}
		Map<String, Object> enchants = new LinkedHashMap<>();
		meta.getEnchants().forEach((e, l) -> enchants.put(e.getKey().toString(), l));
		if (!enchants.isEmpty()) mm.put("enchants", enchants);
		if (!mm.isEmpty()) m.put("meta", mm);
		return m;
	}

	/** The stack serialize() wrote. */
	public static ItemStack deserialize(Map<String, Object> args) {
		ItemStack s = new ItemStack(Material.valueOf(String.valueOf(args.get("type"))),
				args.get("amount") instanceof Number n ? n.intValue() : 1);
		if (!(args.get("meta") instanceof Map<?, ?> mm)) return s;
		ItemMeta m = s.getItemMeta();
		if (mm.get("display-name") != null)
			m.displayName(LegacyComponentSerializer.legacySection().deserialize(String.valueOf(mm.get("display-name"))));
		if (mm.get("lore") instanceof List<?> righe) {
			List<Component> lore = new ArrayList<>();
			for (Object r : righe) lore.add(LegacyComponentSerializer.legacySection().deserialize(String.valueOf(r)));
			m.lore(lore);
		}
		if (mm.get("enchants") instanceof Map<?, ?> en) en.forEach((k, l) -> m.addEnchant(
				Registry.ENCHANTMENT.get(NamespacedKey.fromString(String.valueOf(k))), ((Number) l).intValue(), true));
		s.setItemMeta(m);
		return s;
	}

	@Override
	public String toString() {
		return "ItemStack{" + type + " x " + amount + (meta != null ? ", " + meta : "") + "}";
	}
}
