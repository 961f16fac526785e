/*
 * Mod entry point that registers the client config spec and, only on the physical client,
 * subscribes a WaystoneWaypointClientSync instance to the Forge event bus.
 */
package com.alvano.compat.waystonesxaero;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod(WaystonesXaeroCompatMod.MOD_ID)
public class WaystonesXaeroCompatMod {
    public static final String MOD_ID = "waystones_xaero_compat";

    public WaystonesXaeroCompatMod() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, WaystonesXaeroCompatConfig.CLIENT_SPEC);

        // Keeps the client-only sync handler from being registered on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            MinecraftForge.EVENT_BUS.register(new WaystoneWaypointClientSync());
        }
    }
}
