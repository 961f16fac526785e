// Stand-in for Forge's loading environment (host program, not rebuilt): the physical side, set by
// the host before it constructs mods.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist;
}
