// Stand-in for Forge's physical side (host program, not rebuilt).
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
