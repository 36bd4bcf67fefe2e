// Stand-in runtime for the Paper server (the host is not served here): a map view, as a plain holder.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/** A map's id, world, centre, scale and renderers; nothing is drawn. */
public class Chart implements MapView {
	private final int id;
	private final World world;
	private int centerX;
	private int centerZ;
	private Scale scale = Scale.FAR;
	private boolean unlimited;
	private final List<MapRenderer> renderers = new ArrayList<>();

	public Chart(int id, World world) {
		this.id = id;
		this.world = world;
	}

	@Override
	public World getWorld() {
		return world;
	}

	public int getCenterX() {
		return centerX;
	}

	@Override
	public void setCenterX(int x) {
		centerX = x;
	}

	public int getCenterZ() {
		return centerZ;
	}

	@Override
	public void setCenterZ(int z) {
		centerZ = z;
	}

	@Override
	public void setScale(Scale scale) {
		this.scale = scale;
	}

	@Override
	public void setTrackingPosition(boolean trackingPosition) {
	}

	@Override
	public void setUnlimitedTracking(boolean unlimited) {
		this.unlimited = unlimited;
	}

	/** As on the server, the renderer is initialised with this view. */
	@Override
	public void addRenderer(MapRenderer renderer) {
		if (renderers.contains(renderer)) return;
		renderers.add(renderer);
		renderer.initialize(this);
	}
}
