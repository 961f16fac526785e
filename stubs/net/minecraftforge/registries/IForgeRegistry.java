// Stand-in for Forge's registry interface (host program, not rebuilt).
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    void register(ResourceLocation key, V value);

    /** The id the value was registered under, or null. */
    ResourceLocation getKey(V value);
}
