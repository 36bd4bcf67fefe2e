// Stand-in runtime for the Paper server (the host is not served here): block data as a material with its properties.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Scaffolding;
import org.bukkit.block.data.type.Sign;

/** BlockData objects: a proxy over a property map, instanceof the data interfaces of their material. */
public final class Shapes {
	/** A family of blocks: the data interfaces it has and its default properties, as Minecraft writes them. */
	private record Kind(Predicate<String> names, String defaults, Class<?>... types) {
	}

	private static final List<Kind> KINDS = List.of(
			new Kind(n -> n.endsWith("_DOOR"), "facing=north,half=lower,hinge=left,open=false,powered=false", Door.class),
			new Kind(n -> n.endsWith("_TRAPDOOR"), "facing=north,half=bottom,open=false,powered=false,waterlogged=false",
					Bisected.class, Directional.class, Openable.class),
			new Kind(n -> n.endsWith("_FENCE_GATE"), "facing=north,in_wall=false,open=false,powered=false",
					Directional.class, Openable.class),
			new Kind(States::chest, "facing=north,type=single,waterlogged=false", Chest.class),
			new Kind(n -> n.endsWith("_WALL_SIGN") || n.endsWith("_WALL_HANGING_SIGN"), "facing=north,waterlogged=false",
					Directional.class),
			new Kind(n -> n.endsWith("_HANGING_SIGN"), "attached=false,rotation=0,waterlogged=false", Rotatable.class),
			new Kind(n -> n.endsWith("_SIGN"), "rotation=0,waterlogged=false", Sign.class),
			new Kind(n -> n.equals("SCAFFOLDING"), "bottom=false,distance=7,waterlogged=false", Scaffolding.class),
			new Kind(n -> n.endsWith("_STAIRS"), "facing=north,half=bottom,shape=straight,waterlogged=false",
					Bisected.class, Directional.class),
			new Kind(n -> n.endsWith("_SLAB"), "type=bottom,waterlogged=false"),
			new Kind(n -> n.equals("BARREL"), "facing=north,open=false", Directional.class, Openable.class),
			new Kind(n -> n.endsWith("FURNACE") || n.equals("SMOKER"), "facing=north,lit=false", Directional.class),
			new Kind(n -> n.equals("DISPENSER") || n.equals("DROPPER"), "facing=north,triggered=false", Directional.class),
			new Kind(n -> n.equals("HOPPER"), "enabled=true,facing=down", Directional.class),
			new Kind(n -> n.endsWith("_BED"), "facing=north,occupied=false,part=foot", Directional.class),
			new Kind(n -> n.endsWith("SHULKER_BOX"), "facing=up", Directional.class),
			new Kind(n -> n.equals("ENDER_CHEST") || n.equals("LADDER"), "facing=north,waterlogged=false", Directional.class),
			new Kind(n -> n.endsWith("WALL_TORCH") || n.endsWith("_WALL_BANNER") || n.endsWith("GLAZED_TERRACOTTA")
					|| n.endsWith("ANVIL") || n.equals("CARVED_PUMPKIN") || n.equals("JACK_O_LANTERN") || n.equals("LOOM")
					|| n.equals("STONECUTTER"), "facing=north", Directional.class),
			new Kind(n -> n.equals("GRASS_BLOCK") || n.equals("PODZOL") || n.equals("MYCELIUM"), "snowy=false"),
			new Kind(n -> n.equals("WATER") || n.equals("LAVA"), "level=0"));

	private static final BlockFace[] ROTATIONS = {BlockFace.SOUTH, BlockFace.SOUTH_SOUTH_WEST, BlockFace.SOUTH_WEST,
			BlockFace.WEST_SOUTH_WEST, BlockFace.WEST, BlockFace.WEST_NORTH_WEST, BlockFace.NORTH_WEST,
			BlockFace.NORTH_NORTH_WEST, BlockFace.NORTH, BlockFace.NORTH_NORTH_EAST, BlockFace.NORTH_EAST,
			BlockFace.EAST_NORTH_EAST, BlockFace.EAST, BlockFace.EAST_SOUTH_EAST, BlockFace.SOUTH_EAST,
			BlockFace.SOUTH_SOUTH_EAST};

	private Shapes() {
	}

	/** The material's default data. */
	public static BlockData of(Material m) {
		if (m == null || !m.isBlock()) throw new IllegalArgumentException("Not a block: " + m);
		Kind kind = kind(m);
		Map<String, String> props = new TreeMap<>();
		if (kind != null) put(props, kind.defaults());
		return make(m, kind, props);
	}

	/** Data from its text form, e.g. minecraft:oak_door[facing=east,half=upper]; properties not given keep their default. */
	public static BlockData parse(String s) {
		if (s == null) throw new IllegalArgumentException("Could not parse data: null");
		String t = s.trim();
		int open = t.indexOf('[');
		Material m = Material.matchMaterial(open < 0 ? t : t.substring(0, open));
		if (m == null || !m.isBlock() || open >= 0 && !t.endsWith("]"))
			throw new IllegalArgumentException("Could not parse data: " + s);
		BlockData d = of(m);
		// Any key and value are stored as given, with no check against the block's real
		// properties. Paper instead rejects a property the block lacks, or a value the property
		// does not allow.
		if (open >= 0) put(((Shape) Proxy.getInvocationHandler(d)).props, t.substring(open + 1, t.length() - 1));
		return d;
	}

	/** A property's text value, or null (for the world's own checks: slab type, liquid level). */
	static String property(BlockData d, String key) {
		return Proxy.isProxyClass(d.getClass()) && Proxy.getInvocationHandler(d) instanceof Shape s ? s.props.get(key) : null;
	}

	private static Kind kind(Material m) {
		for (Kind k : KINDS) if (k.names().test(m.name())) return k;
		return null;
	}

	private static void put(Map<String, String> props, String list) {
		for (String p : list.split(",")) {
			if (p.isBlank()) continue;
			int eq = p.indexOf('=');
			if (eq <= 0 || eq == p.length() - 1) throw new IllegalArgumentException("Could not parse property: " + p);
			props.put(p.substring(0, eq).trim().toLowerCase(Locale.ROOT), p.substring(eq + 1).trim().toLowerCase(Locale.ROOT));
		}
	}

	private static BlockData make(Material m, Kind kind, Map<String, String> props) {
		// The proxy implements only the interfaces named in KINDS. A slab, stair or grass block
		// here is not instanceof Slab, Stairs or Snowable, as it is in Paper. A material with no
		// kind, such as a fence, gets no properties at all.
		Class<?>[] types = kind == null || kind.types().length == 0 ? new Class<?>[] {BlockData.class} : kind.types();
		return (BlockData) Proxy.newProxyInstance(Shapes.class.getClassLoader(), types, new Shape(m, kind, props));
	}

	/** The proxy's state: material and properties; getters and setters map to properties by name. */
	private static final class Shape implements InvocationHandler {
		final Material type;
		final Kind kind;
		final Map<String, String> props;

		Shape(Material type, Kind kind, Map<String, String> props) {
			this.type = type;
			this.kind = kind;
			this.props = props;
		}

		@Override
		public Object invoke(Object self, Method method, Object[] args) {
			String name = method.getName();
			switch (name) {
				case "getMaterial":
					return type;
				case "getAsString":
					return text();
				case "clone":
					return make(type, kind, new TreeMap<>(props));
				case "equals":
					return args[0] != null && Proxy.isProxyClass(args[0].getClass())
							&& Proxy.getInvocationHandler(args[0]) instanceof Shape o && o.type == type && o.props.equals(props);
				case "hashCode":
					return type.hashCode() * 31 + props.hashCode();
				case "toString":
					return "BlockData{" + text() + "}";
				default:
			}
			// Every other BlockData method, such as matches, rotate or getPlacementMaterial, is
			// read as a property getter or setter by name. It throws UnsupportedOperationException
			// unless a property of that name exists, whereas Paper implements these methods.
			boolean set = name.startsWith("set") && args != null && args.length == 1;
			String key = key(name.substring(name.startsWith("is") ? 2 : 3));
			String value = props.get(key);
			if (value == null) throw new UnsupportedOperationException(type + " has no " + key);
			if (!set) return read(method.getReturnType(), value);
			props.put(key, write(key, args[0]));
			return null;
		}

		private String text() {
			StringBuilder b = new StringBuilder(type.getKey().toString());
			if (!props.isEmpty()) {
				b.append('[');
				props.forEach((k, v) -> b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
				b.append(']');
			}
			return b.toString();
		}

		private static Object read(Class<?> r, String v) {
			if (r == boolean.class) return Boolean.parseBoolean(v);
			if (r == int.class) return Integer.parseInt(v);
			if (r == Bisected.Half.class) return v.equals("upper") || v.equals("top") ? Bisected.Half.TOP : Bisected.Half.BOTTOM;
			if (r.isEnum()) return enumOf(r, v);
			return v;
		}

		private String write(String key, Object v) {
			if (v == null) throw new IllegalArgumentException(key + " cannot be null");
			if (key.equals("rotation")) {
				for (int i = 0; i < ROTATIONS.length; i++) if (ROTATIONS[i] == v) return String.valueOf(i);
				throw new IllegalArgumentException("Illegal rotation " + v);
			}
			if (v instanceof Bisected.Half h) // doors say upper/lower, the rest top/bottom
				return type.name().endsWith("_DOOR") ? (h == Bisected.Half.TOP ? "upper" : "lower") : h.name().toLowerCase(Locale.ROOT);
			return v instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(v);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		private static Object enumOf(Class<?> r, String v) {
			return Enum.valueOf((Class) r, v.toUpperCase(Locale.ROOT));
		}

		/** getInWall -> in_wall. */
		private static String key(String camel) {
			return camel.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
		}
	}
}
