// Stand-in for the Waystones mod's waystone interface.
package net.blay09.mods.waystones.api;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface IWaystone {
    /** May be null for a waystone that has none. */
    UUID getWaystoneUid();

    String getName();

    BlockPos getPos();

    ResourceKey<Level> getDimension();

    boolean isValid();

    boolean isGlobal();

    boolean isOwner(Player player);

    UUID getOwnerUid();
}
