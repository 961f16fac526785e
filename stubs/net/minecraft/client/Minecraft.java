// Stand-in for the Minecraft client (host program, not rebuilt): the one instance with the
// player, the level it is in and the paused state, all set by the host.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The player, or null while no world is joined. */
    public LocalPlayer f_91074_;
    /** The level the player is in, or null while no world is joined. */
    public ClientLevel f_91073_;
    public boolean paused;

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public boolean m_91104_() {
        return paused;
    }
}
