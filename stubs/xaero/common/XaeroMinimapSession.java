// Stand-in for Xaero's Minimap's client session: it exists from when the host starts it, as the
// player joins a world, until the host ends it.
package xaero.common;

import xaero.common.minimap.waypoints.WaypointsManager;

public class XaeroMinimapSession {
    private static XaeroMinimapSession currentSession;

    private final WaypointsManager waypointsManager = new WaypointsManager();

    public static XaeroMinimapSession getCurrentSession() {
        return currentSession;
    }

    public WaypointsManager getWaypointsManager() {
        return waypointsManager;
    }

    public static XaeroMinimapSession start() {
        currentSession = new XaeroMinimapSession();
        return currentSession;
    }

    public static void end() {
        currentSession = null;
    }
}
