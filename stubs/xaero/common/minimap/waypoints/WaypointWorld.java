// Stand-in for Xaero's Minimap's waypoint world: a dimension's waypoints, in its current set.
package xaero.common.minimap.waypoints;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import xaero.hud.minimap.waypoint.set.WaypointSet;
import xaero.hud.minimap.world.MinimapWorld;

/**
 * Holds one fixed set, unlike Xaero's world, which keeps named sets and picks one.
 */
public class WaypointWorld implements MinimapWorld {
    private final WaypointWorldContainer container;
    private final String id;
    private final WaypointSet currentSet = new WaypointSet();

    public WaypointWorld(WaypointWorldContainer container, String id) {
        this.container = container;
        this.id = id;
    }

    @Override
    public WaypointWorldContainer getContainer() {
        return container;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public WaypointSet getCurrentSet() {
        return currentSet;
    }

    public ResourceKey<Level> getDimId() {
        return container.getDimId();
    }
}
