// Stand-in for Xaero's Minimap's world container: the waypoint worlds of one dimension directory.
package xaero.common.minimap.waypoints;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Flat here, with no sub-containers, unlike Xaero's containers, which nest.
 */
public class WaypointWorldContainer {
    private final String key;
    private final ResourceKey<Level> dimId;
    private final Map<String, WaypointWorld> worlds = new LinkedHashMap<>();

    public WaypointWorldContainer(String key, ResourceKey<Level> dimId) {
        this.key = key;
        this.dimId = dimId;
    }

    public String getKey() {
        return key;
    }

    public Collection<WaypointWorld> getAllWorlds() {
        return worlds.values();
    }

    ResourceKey<Level> getDimId() {
        return dimId;
    }

    WaypointWorld getWorld(String id) {
        return worlds.get(id);
    }

    WaypointWorld addWorld(String id) {
        return worlds.computeIfAbsent(id, ignored -> new WaypointWorld(this, id));
    }
}
