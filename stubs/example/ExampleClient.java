// The start: a short example that does a Forge client's part (host code, kept out of the mod's
// jar). It loads the mod from run/, joins a world and plays each job through the stand-ins,
// printing what Xaero's Minimap holds after each step and the saved waypoint files at the end.
package example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import com.alvano.compat.waystonesxaero.WaystonesXaeroCompatMod;
import com.mojang.logging.LogUtils;

import net.blay09.mods.balm.api.Balm;
import net.blay09.mods.waystones.api.KnownWaystonesEvent;
import net.blay09.mods.waystones.api.WaystoneUpdateReceivedEvent;
import net.blay09.mods.waystones.core.PlayerWaystoneManager;
import net.blay09.mods.waystones.core.Waystone;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

import xaero.common.XaeroMinimapSession;
import xaero.common.minimap.waypoints.WaypointWorld;
import xaero.common.minimap.waypoints.WaypointWorldContainer;

public class ExampleClient {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static void main(String[] args) throws Exception {
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.GAMEDIR.set(Path.of("run"));
        ModLoadingContext.get().constructMod(WaystonesXaeroCompatMod.class);

        Block waystoneBlock = new Block();
        Block sharestoneBlock = new Block();
        Block stone = new Block();
        ForgeRegistries.BLOCKS.register(new ResourceLocation("waystones", "waystone"), waystoneBlock);
        ForgeRegistries.BLOCKS.register(new ResourceLocation("waystones", "sharestone"), sharestoneBlock);
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", "stone"), stone);

        ClientLevel overworld = new ClientLevel(Level.f_46428_);
        ClientLevel nether = new ClientLevel(Level.f_46429_);
        LocalPlayer player = new LocalPlayer(overworld, UUID.randomUUID());
        Waystone home = placeWaystone(overworld, waystoneBlock, player, new BlockPos(10, 64, -5), "Home Base");
        placeWaystone(overworld, waystoneBlock, player, new BlockPos(30, 70, 12), "");
        Waystone spawn = placeWaystone(overworld, sharestoneBlock, player, new BlockPos(0, 65, 0), "spawn");
        placeWaystone(nether, waystoneBlock, player, new BlockPos(5, 40, 5), "Nether Hub");
        overworld.setBlock(new BlockPos(0, 64, 0), stone.m_49966_());

        LOGGER.info("== Joining the overworld");
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91073_ = overworld;
        minecraft.f_91074_ = player;
        // A real client's minimap session starts by itself when a world is joined; here the
        // session is started by hand after the level and player are set.
        XaeroMinimapSession.start();
        tick();

        LOGGER.info("== Waystones tells the client the {} waystones its player knows", PlayerWaystoneManager.getWaystones(player).size());
        Balm.getEvents().fireEvent(new KnownWaystonesEvent(PlayerWaystoneManager.getWaystones(player)));
        tick();
        printWaypoints();

        LOGGER.info("== The sharestone is renamed");
        spawn.setName("Spawn Point");
        Balm.getEvents().fireEvent(new WaystoneUpdateReceivedEvent(spawn));
        tick();
        printWaypoints();

        LOGGER.info("== The player breaks '{}'", home.getName());
        // The block is removed before the break event is posted, whereas Forge posts BreakEvent
        // before the block is broken.
        overworld.removeBlock(home.getPos());
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(home.getPos(), waystoneBlock.m_49966_(), player));
        tick();
        printWaypoints();

        LOGGER.info("== The player goes to the nether");
        minecraft.f_91073_ = nether;
        // The same player object is moved to the nether, whereas a vanilla client makes a new
        // player on a dimension change.
        player.setLevel(nether);
        tick();
        printWaypoints();

        LOGGER.info("== The player logs out");
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        XaeroMinimapSession.end();
        minecraft.f_91074_ = null;
        minecraft.f_91073_ = null;
        printSavedFiles();
    }

    private static Waystone placeWaystone(ClientLevel level, Block block, LocalPlayer player, BlockPos pos, String name) {
        level.setBlock(pos, block.m_49966_());
        Waystone waystone = new Waystone(UUID.randomUUID(), level.m_46472_(), pos, player.m_20148_());
        waystone.setName(name);
        PlayerWaystoneManager.activateWaystone(player, waystone);
        return waystone;
    }

    /**
     * Posts one start and end pair at a time, whereas a real client posts them about twenty times
     * a second without stopping.
     */
    private static void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private static void printWaypoints() {
        for (WaypointWorldContainer container : XaeroMinimapSession.getCurrentSession().getWaypointsManager().getWaypointMap().values()) {
            for (WaypointWorld world : container.getAllWorlds()) {
                ResourceKey<Level> dimension = world.getDimId();
                LOGGER.info("Xaero {}: {}", dimension.m_135782_(), world.getCurrentSet().getWaypoints());
            }
        }
    }

    private static void printSavedFiles() throws IOException {
        LOGGER.info("== Saved waypoint files");
        try (Stream<Path> files = Files.walk(FMLPaths.GAMEDIR.get().resolve("XaeroWaypoints"))) {
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                LOGGER.info("{}:\n{}", file, Files.readString(file));
            }
        }
    }
}
