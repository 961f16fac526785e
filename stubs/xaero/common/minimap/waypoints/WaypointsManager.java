// Stand-in for Xaero's Minimap's waypoint manager: one container a dimension directory, each
// holding that dimension's waypoint world.
package xaero.common.minimap.waypoints;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.minimap.waypoint.set.WaypointSet;
import xaero.hud.minimap.world.io.MinimapWorldManagerIO;

public class WaypointsManager implements MinimapSession {
    private static final String WORLD_ID = "waypoints";

    private final Map<String, WaypointWorldContainer> waypointMap = new LinkedHashMap<>();
    private final Map<String, ResourceKey<Level>> dimensionsByDirectory = new HashMap<>();
    private final MinimapWorldManagerIO worldManagerIO = new MinimapWorldManagerIO();

    public MinimapWorldManagerIO getWorldManagerIO() {
        return worldManagerIO;
    }

    @Override
    public Map<String, WaypointWorldContainer> getWaypointMap() {
        currentWorld();
        return waypointMap;
    }

    /** The current set of the player's dimension, or null while no world is joined. */
    public WaypointSet getWaypoints() {
        WaypointWorld world = currentWorld();
        return world != null ? world.getCurrentSet() : null;
    }

    public String getDimensionDirectoryName(ResourceKey<Level> dimension) {
        String directory = "dim%" + dimension.m_135782_().toString().replace(':', '$');
        dimensionsByDirectory.put(directory, dimension);
        return directory;
    }

    /** Answers for a known dimension directory, or for the player's dimension when given null. */
    public String getCurrentContainerID(String dimensionDirectory) {
        String directory = dimensionDirectory != null ? dimensionDirectory : currentDirectory();
        return dimensionsByDirectory.containsKey(directory) ? directory : null;
    }

    public String getCurrentWorldID(String dimensionDirectory) {
        return getCurrentContainerID(dimensionDirectory) != null ? WORLD_ID : null;
    }

    /** Null for a world that is not loaded. */
    public WaypointWorld getCurrentWorld(String containerId, String worldId) {
        WaypointWorldContainer container = waypointMap.get(containerId);
        return container != null ? container.getWorld(worldId) : null;
    }

    /** Loads the world, whose dimension is its container's; a loaded one is answered as it is. */
    public WaypointWorld addWorld(String containerId, String worldId) {
        return waypointMap.computeIfAbsent(containerId, id -> new WaypointWorldContainer(id, dimensionsByDirectory.get(id)))
                .addWorld(worldId);
    }

    /** Would redraw the minimap, a renderer that this stand-in leaves out; the sets are read as they are. */
    public void updateWaypoints() {
    }

    private String currentDirectory() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level != null ? getDimensionDirectoryName(level.m_46472_()) : null;
    }

    // The player's dimension has its world from the moment the player is in it.
    private WaypointWorld currentWorld() {
        String directory = currentDirectory();
        return directory != null ? addWorld(directory, WORLD_ID) : null;
    }
}
