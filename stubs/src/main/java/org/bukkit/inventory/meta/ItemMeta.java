// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataHolder;

/** An item's name, lore, enchantments and persistent data. */
public interface ItemMeta extends Cloneable, PersistentDataHolder {
	void displayName(Component displayName);

	/** Paper: the name set, or null. */
	Component displayName();

	List<Component> lore();

	void lore(List<? extends Component> lore);

	boolean hasEnchant(Enchantment ench);

	Map<Enchantment, Integer> getEnchants();

	boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

	/** Forces the glint on or off; null for the default. */
	void setEnchantmentGlintOverride(Boolean override);

	ItemMeta clone();
}
