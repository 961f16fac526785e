// Stand-in for Forge's mod loading context (host program, not rebuilt): it constructs a mod class
// as Forge does and loads the configs that the mod registers under <game dir>/config/.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private String activeModId;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /**
     * Runs the mod's constructor with its @Mod id active; the id stays active, so the host can
     * register a config again to reload it.
     */
    public <T> T constructMod(Class<T> modClass) throws ReflectiveOperationException {
        activeModId = modClass.getAnnotation(Mod.class).value();
        return modClass.getConstructor().newInstance();
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        Path file = FMLPaths.GAMEDIR.get().resolve("config")
                .resolve(activeModId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
        spec.load(file);
    }
}
