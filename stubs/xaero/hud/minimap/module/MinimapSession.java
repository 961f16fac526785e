// Stand-in for Xaero's Minimap's session type, as its world saver sees it.
package xaero.hud.minimap.module;

import java.util.Map;

import xaero.common.minimap.waypoints.WaypointWorldContainer;

public interface MinimapSession {
    Map<String, WaypointWorldContainer> getWaypointMap();
}
