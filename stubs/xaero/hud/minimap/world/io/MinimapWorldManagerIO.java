// Stand-in for Xaero's Minimap's world saver: each world's waypoints go to a text file under
// <game dir>/XaeroWaypoints/, one line a waypoint.
package xaero.hud.minimap.world.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;
import xaero.common.minimap.waypoints.Waypoint;
import xaero.common.minimap.waypoints.WaypointWorld;
import xaero.common.minimap.waypoints.WaypointWorldContainer;
import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.minimap.world.MinimapWorld;

public class MinimapWorldManagerIO {
    public Path getWorldFile(MinimapWorld world) {
        return FMLPaths.GAMEDIR.get().resolve("XaeroWaypoints").resolve(world.getContainer().getKey()).resolve(world.getId() + ".txt");
    }

    /** Writes name, initials, x, y, z and colour of each waypoint, one line each. */
    public void saveWorld(MinimapWorld world) throws IOException {
        Path file = getWorldFile(world);
        Files.createDirectories(file.getParent());
        List<String> lines = new ArrayList<>();
        for (Waypoint waypoint : world.getCurrentSet().getWaypoints()) {
            lines.add(String.join(":", waypoint.getName(), waypoint.getInitials(), String.valueOf(waypoint.getX()),
                    String.valueOf(waypoint.getY()), String.valueOf(waypoint.getZ()), String.valueOf(waypoint.getColor())));
        }
        Files.write(file, lines);
    }

    public void saveAllWorlds(MinimapSession session) throws IOException {
        for (WaypointWorldContainer container : session.getWaypointMap().values()) {
            for (WaypointWorld world : container.getAllWorlds()) {
                saveWorld(world);
            }
        }
    }
}
