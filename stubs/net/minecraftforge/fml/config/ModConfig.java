// Stand-in for Forge's mod config (host program, not rebuilt): the config types.
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }
}
