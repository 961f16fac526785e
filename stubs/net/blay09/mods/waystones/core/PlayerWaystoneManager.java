// Stand-in for the Waystones mod's record of the waystones each player has activated.
package net.blay09.mods.waystones.core;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.blay09.mods.waystones.api.IWaystone;
import net.minecraft.world.entity.player.Player;

public class PlayerWaystoneManager {
    private static final Map<UUID, List<IWaystone>> ACTIVATED = new ConcurrentHashMap<>();

    /**
     * Always appends, even repeats or invalid ones; Waystones skips those.
     */
    public static void activateWaystone(Player player, IWaystone waystone) {
        ACTIVATED.computeIfAbsent(player.m_20148_(), ignored -> new CopyOnWriteArrayList<>()).add(waystone);
    }

    public static List<IWaystone> getWaystones(Player player) {
        return ACTIVATED.getOrDefault(player.m_20148_(), List.of());
    }
}
