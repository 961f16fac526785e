// Stand-in for Minecraft's player (host program, not rebuilt): its UUID and the level it is in.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class Player {
    private final UUID uuid;
    private Level level;

    public Player(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Level m_9236_() {
        return level;
    }

    /** Called by the host when the player changes dimension. */
    public void setLevel(Level level) {
        this.level = level;
    }
}
