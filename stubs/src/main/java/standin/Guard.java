// Stand-in runtime for the Paper server (the host is not served here): WorldGuard, with cuboid regions.
package standin;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import com.sk89q.worldedit.bukkit.BukkitWorld;
import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.protection.regions.RegionQuery;
import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginBase;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * The plug-in "WorldGuard": sets WorldGuard's platform to cuboid regions per world, which a run or a
 * test defines with region(...) and flag(...). A query gives the regions holding the block; a state
 * is DENY if any of them denies, else ALLOW if any allows, else the flag's default.
 */
public final class Guard extends PluginBase implements WorldGuardPlatform {
	private final Host host;
	private final PluginDescriptionFile description = new PluginDescriptionFile("WorldGuard", "7-standin", Guard.class.getName());
	private final Logger logger = Logger.getLogger("WorldGuard");
	private final FileConfiguration config = new YamlConfiguration();
	/** Regions by world name, then by id. */
	private final Map<String, Map<String, Box>> regions = new LinkedHashMap<>();

	private Guard(Host host) {
		this.host = host;
	}

	/** Makes the stand-in and sets WorldGuard's platform; the host adds it as a plug-in. */
	public static Guard install(Host host) {
		Guard g = new Guard(host);
		WorldGuard.getInstance().setPlatform(g);
		return g;
	}

	/** Defines (or redefines) a cuboid region, corners included. */
	public synchronized Guard region(String id, World w, int x1, int y1, int z1, int x2, int y2, int z2) {
		Box b = new Box(id, Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2), Math.max(x1, x2), Math.max(y1, y2),
				Math.max(z1, z2));
		regions.computeIfAbsent(w.getName(), k -> new LinkedHashMap<>()).put(b.getId(), b);
		return this;
	}

	/** Sets a state flag on a region (null unsets it); a flag not yet registered is registered, default off. */
	public synchronized Guard flag(String id, String flag, StateFlag.State state) {
		Flag<?> f = WorldGuard.getInstance().getFlagRegistry().get(flag);
		if (f == null) {
			f = new StateFlag(flag, false);
			WorldGuard.getInstance().getFlagRegistry().register(f);
		}
		if (!(f instanceof StateFlag sf)) throw new IllegalArgumentException(flag + " is not a state flag");
		String key = id.toLowerCase(Locale.ROOT);
		for (Map<String, Box> m : regions.values()) {
			Box b = m.get(key);
			if (b != null) {
				b.setFlag(sf, state);
				return this;
			}
		}
		throw new IllegalArgumentException("No region " + id);
	}

	@Override
	public RegionContainer getRegionContainer() {
		return new RegionContainer() {
			@Override
			public RegionQuery createQuery() {
				return new RegionQuery() {
					@Override
					public ApplicableRegionSet getApplicableRegions(Location location) {
						return applicable(location);
					}
				};
			}
		};
	}

	synchronized Regions applicable(Location at) {
		List<ProtectedRegion> in = new ArrayList<>();
		if (at.getExtent() instanceof BukkitWorld w) {
			int x = (int) Math.floor(at.getX()), y = (int) Math.floor(at.getY()), z = (int) Math.floor(at.getZ());
			for (Box b : regions.getOrDefault(w.getWorld().getName(), Map.of()).values())
				if (b.contains(x, y, z)) in.add(b);
		}
		return new Regions(in);
	}

	/** A cuboid region. */
	static final class Box extends ProtectedRegion {
		final int minX, minY, minZ, maxX, maxY, maxZ;

		Box(String id, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
			super(id);
			this.minX = minX;
			this.minY = minY;
			this.minZ = minZ;
			this.maxX = maxX;
			this.maxY = maxY;
			this.maxZ = maxZ;
		}

		boolean contains(int x, int y, int z) {
			return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
		}
	}

	/** The regions at one place. */
	static final class Regions implements ApplicableRegionSet {
		private final List<ProtectedRegion> list;

		Regions(List<ProtectedRegion> list) {
			this.list = list;
		}

		/**
		 * The subject is ignored, and region priorities, parents and the global region are not
		 * weighed, where WorldGuard lets a higher-priority region override and checks membership.
		 */
		@Override
		public StateFlag.State queryState(RegionAssociable subject, StateFlag... flags) {
			StateFlag.State result = null;
			for (StateFlag f : flags) {
				StateFlag.State v = null;
				for (ProtectedRegion r : list) v = combine(v, r.getFlag(f));
				if (v == null) v = f.getDefault();
				result = combine(result, v);
			}
			return result;
		}

		private static StateFlag.State combine(StateFlag.State a, StateFlag.State b) {
			if (a == StateFlag.State.DENY || b == StateFlag.State.DENY) return StateFlag.State.DENY;
			return a == StateFlag.State.ALLOW || b == StateFlag.State.ALLOW ? StateFlag.State.ALLOW : null;
		}

		@Override
		public int size() {
			return list.size();
		}

		@Override
		public Iterator<ProtectedRegion> iterator() {
			return List.copyOf(list).iterator();
		}
	}

	@Override
	public File getDataFolder() {
		return new File(host.folder(), "plugins/WorldGuard");
	}

	@Override
	public PluginDescriptionFile getDescription() {
		return description;
	}

	@Override
	public PluginMeta getPluginMeta() {
		return description;
	}

	@Override
	public FileConfiguration getConfig() {
		return config;
	}

	/**
	 * No resources here, and saving or reloading the configuration does nothing, so it holds only
	 * what is set in memory.
	 */
	@Override
	public InputStream getResource(String filename) {
		return null;
	}

	@Override
	public void saveDefaultConfig() {
	}

	@Override
	public void saveResource(String resourcePath, boolean replace) {
	}

	@Override
	public void reloadConfig() {
	}

	@Override
	public Server getServer() {
		return host;
	}

	/**
	 * Always enabled, and the lifecycle methods below do nothing.
	 */
	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void onDisable() {
	}

	@Override
	public void onLoad() {
	}

	@Override
	public void onEnable() {
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	/**
	 * No commands are handled, so WorldGuard's own commands do not exist here.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		return List.of();
	}
}
