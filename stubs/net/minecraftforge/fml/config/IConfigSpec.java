// Stand-in for Forge's config spec interface (host program, not rebuilt).
package net.minecraftforge.fml.config;

import java.nio.file.Path;

public interface IConfigSpec<T extends IConfigSpec<T>> {
    /** Reads the file, writing back the defaults of values that are missing or invalid. */
    void load(Path file);
}
