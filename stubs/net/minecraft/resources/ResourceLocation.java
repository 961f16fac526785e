// Stand-in for Minecraft's namespaced id, such as minecraft:stone (host program, not rebuilt).
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    public String m_135815_() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
