// Stand-in for the Waystones mod's waystone: a plain one that the host creates.
package net.blay09.mods.waystones.core;

import java.util.UUID;

import net.blay09.mods.waystones.api.IWaystone;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Waystone implements IWaystone {
    private final UUID waystoneUid;
    private final ResourceKey<Level> dimension;
    private final BlockPos pos;
    private final UUID ownerUid;
    private String name = "";
    private boolean valid = true;
    private boolean global;

    /**
     * Takes no waystone type or generated flag, which Waystones' own constructor also requires.
     */
    public Waystone(UUID waystoneUid, ResourceKey<Level> dimension, BlockPos pos, UUID ownerUid) {
        this.waystoneUid = waystoneUid;
        this.dimension = dimension;
        this.pos = pos;
        this.ownerUid = ownerUid;
    }

    @Override
    public UUID getWaystoneUid() {
        return waystoneUid;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public BlockPos getPos() {
        return pos;
    }

    @Override
    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public boolean isGlobal() {
        return global;
    }

    public void setGlobal(boolean global) {
        this.global = global;
    }

    @Override
    public boolean isOwner(Player player) {
        return player.m_20148_().equals(ownerUid);
    }

    @Override
    public UUID getOwnerUid() {
        return ownerUid;
    }
}
