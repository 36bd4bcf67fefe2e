// Stand-in runtime for the Paper server (the host is not served here): makes the entities of every kind.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.entity.Pathfinder;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;

/**
 * Every kind of entity (Zombie, Villager, Item, TextDisplay, ...) is a proxy of its interface over a
 * Being, or a Creature when it lives: the Entity and LivingEntity methods go to it, the kind's own
 * set/get pairs (setAngry/isAngry, text(c), setItemStack/getItemStack, setTarget/getTarget) live in a
 * map, and a getter never set gives null, 0, false or an empty collection.
 */
public final class Beings {
	private Beings() {
	}

	/** A new entity of that interface at the place, added to the world. */
	public static <T extends Entity> T create(Realm world, Location at, Class<T> type) {
		EntityType kind = EntityType.UNKNOWN;
		for (EntityType t : EntityType.values()) {
			if (t.getEntityClass() == type) {
				kind = t;
				break;
			}
		}
		return create(world, at, type, kind);
	}

	/** A new entity of that type at the place, added to the world. */
	public static Entity create(Realm world, Location at, EntityType type) {
		if (type.getEntityClass() == null) throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
		return create(world, at, type.getEntityClass(), type);
	}

	private static <T extends Entity> T create(Realm world, Location at, Class<T> type, EntityType kind) {
		if (!type.isInterface() || Player.class.isAssignableFrom(type))
			throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
		Location where = at.clone();
		where.setWorld(world);
		Being b = LivingEntity.class.isAssignableFrom(type) ? new Creature(UUID.randomUUID(), kind, where)
				: new Being(UUID.randomUUID(), kind, where);
		T face = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new Kind(b)));
		b.self = face;
		world.add(face);
		return face;
	}

	/** The Being behind an entity, or null. */
	static Being of(Entity e) {
		if (e instanceof Being b) return b;
		if (e != null && Proxy.isProxyClass(e.getClass()) && Proxy.getInvocationHandler(e) instanceof Kind k) return k.being;
		return null;
	}

	/** Sends calls to the Being or to the map of the kind's values. */
	private static final class Kind implements InvocationHandler {
		final Being being;
		final Map<String, Object> values = new HashMap<>();

		Kind(Being being) {
			this.being = being;
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			String name = m.getName();
			int n = args == null ? 0 : args.length;
			Class<?> r = m.getReturnType();
			if (m.getDeclaringClass() == Object.class) {
				if (name.equals("equals")) return proxy == args[0];
				if (name.equals("hashCode")) return being.hashCode();
				return being.toString();
			}
			if (m.getDeclaringClass().isInstance(being)) {
				try {
					return m.invoke(being, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
			if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, args);
			if (name.equals("getPathfinder") && n == 0) return values.computeIfAbsent("Pathfinder", k -> new Walk((Mob) proxy));
			boolean set = name.startsWith("set") && name.length() > 3;
			if (n == 1 && (set || r == void.class || r.isInstance(proxy))) {
				values.put(set ? name.substring(3) : key(name), args[0]);
				return r == void.class ? null : r == boolean.class ? Boolean.TRUE : r.isInstance(proxy) ? proxy : none(r);
			}
			if (n == 0 && set && r == void.class) {
				values.put(name.substring(3), true);
				return null;
			}
			if (n == 0) {
				Object v = values.get(name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : key(name));
				return v != null ? v : none(r);
			}
			return none(r);
		}

		private static String key(String name) {
			return Character.toUpperCase(name.charAt(0)) + name.substring(1);
		}

		/** What a getter never set gives. */
		private static Object none(Class<?> r) {
			if (r == boolean.class) return false;
			if (r == int.class) return 0;
			if (r == long.class) return 0L;
			if (r == double.class) return 0.0;
			if (r == float.class) return 0f;
			if (r == short.class) return (short) 0;
			if (r == byte.class) return (byte) 0;
			if (r == char.class) return (char) 0;
			if (Set.class.isAssignableFrom(r)) return new HashSet<>();
			if (Collection.class.isAssignableFrom(r)) return new ArrayList<>();
			return null;
		}
	}

	/** A mob's pathfinder: there is no walking here, so a mob sent somewhere in its world is there at once. */
	private static final class Walk implements Pathfinder {
		private final Mob mob;

		Walk(Mob mob) {
			this.mob = mob;
		}

		@Override
		public boolean hasPath() {
			return false;
		}

		@Override
		public PathResult findPath(Location loc) {
			return loc == null || loc.getWorld() != mob.getWorld() ? null : new Path(loc.clone());
		}

		@Override
		public PathResult findPath(LivingEntity target) {
			return findPath(target.getLocation());
		}

		@Override
		public boolean moveTo(PathResult path, double speed) {
			return path != null && path.canReachFinalPoint() && mob.teleport(path.getFinalPoint());
		}
	}

	/** A straight path to a place. */
	private record Path(Location end) implements Pathfinder.PathResult {
		@Override
		public Location getFinalPoint() {
			return end.clone();
		}

		@Override
		public boolean canReachFinalPoint() {
			return true;
		}
	}
}
