// Stand-in for Xaero's Minimap's world type, as its world saver sees it.
package xaero.hud.minimap.world;

import xaero.common.minimap.waypoints.WaypointWorldContainer;
import xaero.hud.minimap.waypoint.set.WaypointSet;

public interface MinimapWorld {
    WaypointWorldContainer getContainer();

    String getId();

    WaypointSet getCurrentSet();
}
