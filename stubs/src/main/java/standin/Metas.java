// Stand-in runtime for the Paper server (the host is not served here): the item factory and the item metas.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.banner.Pattern;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.meta.ShieldMeta;
import org.bukkit.map.MapView;

/** Makes the meta that fits a material: books, banners, shields, compasses, maps, or the plain one. */
public final class Metas implements ItemFactory {
	public static final Metas FACTORY = new Metas();

	private Metas() {
	}

	@Override
	public ItemMeta getItemMeta(Material material) {
		if (material == null || material.isAir()) return null;
		String n = material.name();
		// Only books, shields, compasses, filled maps and standing banners get their own meta
		// here; potions, skulls, leather armour and the rest get the plain Meta, whereas Paper
		// gives each of those its own meta type.
		switch (n) {
			case "WRITTEN_BOOK", "WRITABLE_BOOK": return new Book();
			case "SHIELD": return new Shield();
			case "COMPASS": return new Compass();
			case "FILLED_MAP": return new Filled();
			default: return n.endsWith("_BANNER") && !n.endsWith("_WALL_BANNER") ? new Banner() : new Meta();
		}
	}

	@Override
	public ItemMeta asMetaFor(ItemMeta meta, Material material) {
		if (!(meta instanceof Meta from)) throw new IllegalArgumentException("Unknown meta " + meta);
		ItemMeta to = getItemMeta(material);
		if (to == null || to.getClass() == meta.getClass()) return to == null ? null : meta.clone();
		((Meta) to).base(from);
		return to;
	}

	/** Name, lore, enchantments, glint, damage and persistent data: what every item has. */
	public static class Meta implements Damageable {
		private Component name;
		private List<Component> lore;
		private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
		private Boolean glint;
		private int damage;
		private Data data = new Data();

		/** Takes over the common part of another meta. */
		void base(Meta o) {
			name = o.name;
			lore = o.lore == null ? null : new ArrayList<>(o.lore);
			enchants = new LinkedHashMap<>(o.enchants);
			glint = o.glint;
			damage = o.damage;
			data = o.data.copy();
		}

		/** The fields of the kind, for equals and hashCode. */
		Object[] own() {
			return new Object[0];
		}

		@Override
		public void displayName(Component displayName) {
			name = displayName;
		}

		/** The name set, or null (the real API's getter; the runtime prints it). */
		public Component displayName() {
			return name;
		}

		@Override
		public List<Component> lore() {
			return lore == null ? null : new ArrayList<>(lore);
		}

		@Override
		public void lore(List<? extends Component> lore) {
			this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
		}

		@Override
		public boolean hasEnchant(Enchantment ench) {
			return enchants.containsKey(ench);
		}

		@Override
		public Map<Enchantment, Integer> getEnchants() {
			return Map.copyOf(enchants);
		}

		@Override
		public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
			if (!ignoreLevelRestriction && (level < ench.getStartLevel() || level > ench.getMaxLevel())) return false;
			Integer old = enchants.put(ench, level);
			return old == null || old != level;
		}

		@Override
		public void setEnchantmentGlintOverride(Boolean override) {
			glint = override;
		}

		@Override
		public int getDamage() {
			return damage;
		}

		@Override
		public Data getPersistentDataContainer() {
			return data;
		}

		@Override
		public Meta clone() {
			try {
				Meta m = (Meta) super.clone();
				m.base(this);
				return m;
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || o.getClass() != getClass()) return false;
			Meta m = (Meta) o;
			return Objects.equals(name, m.name) && Objects.equals(lore, m.lore) && enchants.equals(m.enchants)
					&& Objects.equals(glint, m.glint) && damage == m.damage && data.equals(m.data)
					&& Arrays.equals(own(), m.own());
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, lore, enchants, glint, damage, data, Arrays.hashCode(own()));
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "{" + (name == null ? "" : "name=" + plain(name) + ", ")
					+ (enchants.isEmpty() ? "" : "enchants=" + enchants + ", ") + "data=" + data + "}";
		}
	}

	/** A written or writable book. */
	public static class Book extends Meta implements BookMeta {
		private Component title;
		private Component author;
		private List<Component> pages = new ArrayList<>();
		private Generation generation;

		@Override
		Object[] own() {
			return new Object[] { title, author, pages, generation };
		}

		@Override
		public Component title() {
			return title;
		}

		@Override
		public Book title(Component title) {
			this.title = title;
			return this;
		}

		@Override
		public Component author() {
			return author;
		}

		@Override
		public Book author(Component author) {
			this.author = author;
			return this;
		}

		@Override
		public List<Component> pages() {
			return List.copyOf(pages);
		}

		@Override
		public Book pages(List<Component> pages) {
			this.pages = new ArrayList<>(pages);
			return this;
		}

		@Override
		public void setGeneration(Generation generation) {
			this.generation = generation;
		}

		@Override
		public Book clone() {
			Book b = (Book) super.clone();
			b.pages = new ArrayList<>(pages);
			return b;
		}
	}

	/** A banner: its patterns. */
	public static class Banner extends Meta implements BannerMeta {
		private List<Pattern> patterns = new ArrayList<>();

		@Override
		Object[] own() {
			return new Object[] { patterns };
		}

		@Override
		public void addPattern(Pattern pattern) {
			patterns.add(pattern);
		}

		@Override
		public Banner clone() {
			Banner b = (Banner) super.clone();
			b.patterns = new ArrayList<>(patterns);
			return b;
		}
	}

	/** A shield: base colour and patterns. */
	public static class Shield extends Meta implements ShieldMeta {
		private DyeColor color;
		private List<Pattern> patterns = new ArrayList<>();

		@Override
		Object[] own() {
			return new Object[] { color, patterns };
		}

		@Override
		public void setBaseColor(DyeColor color) {
			this.color = color;
		}

		@Override
		public void addPattern(Pattern pattern) {
			patterns.add(pattern);
		}

		@Override
		public Shield clone() {
			Shield s = (Shield) super.clone();
			s.patterns = new ArrayList<>(patterns);
			return s;
		}
	}

	/** A compass: its lodestone. */
	public static class Compass extends Meta implements CompassMeta {
		private Location lodestone;
		private boolean tracked;

		@Override
		Object[] own() {
			return new Object[] { lodestone, tracked };
		}

		@Override
		public void setLodestone(Location lodestone) {
			this.lodestone = lodestone == null ? null : lodestone.clone();
		}

		@Override
		public void setLodestoneTracked(boolean tracked) {
			this.tracked = tracked;
		}
	}

	/** A filled map: its view. */
	public static class Filled extends Meta implements MapMeta {
		private MapView view;

		@Override
		Object[] own() {
			return new Object[] { view };
		}

		@Override
		public void setMapView(MapView map) {
			view = map;
		}
	}

	static String plain(Component c) {
		return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
	}
}
