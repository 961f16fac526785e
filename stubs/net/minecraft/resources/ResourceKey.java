// Stand-in for Minecraft's typed registry key, such as a dimension (host program, not rebuilt);
// keys are equal when their locations are.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {
    public ResourceLocation m_135782_() {
        return location;
    }
}
