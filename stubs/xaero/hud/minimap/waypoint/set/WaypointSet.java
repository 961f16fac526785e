// Stand-in for Xaero's Minimap's waypoint set.
package xaero.hud.minimap.waypoint.set;

import java.util.ArrayList;
import java.util.List;

import xaero.common.minimap.waypoints.Waypoint;

/**
 * Nameless, unlike Xaero's sets, which each have a name.
 */
public class WaypointSet {
    private final List<Waypoint> waypoints = new ArrayList<>();

    public List<Waypoint> getWaypoints() {
        return waypoints;
    }

    public void add(Waypoint waypoint) {
        waypoints.add(waypoint);
    }

    public void remove(Waypoint waypoint) {
        waypoints.remove(waypoint);
    }
}
