/*
 * Drives the Waystones-to-Xaero waypoint sync end to end. Each test fires Waystones events on the
 * Balm bus or posts Forge break, tick and logout events, then reads the current Xaero waypoint set
 * and the waypoint files written under the temporary game directory. loadMod builds the mod twice:
 * first for a dedicated server, to record that only the config appears and that a tick syncs
 * nothing, then for the client. newSession resets the shared state before every test, and most
 * work shows up only after tick() posts an END client tick.
 */
package com.alvano.compat.waystonesxaero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.blay09.mods.balm.api.Balm;
import net.blay09.mods.waystones.api.IWaystone;
import net.blay09.mods.waystones.api.KnownWaystonesEvent;
import net.blay09.mods.waystones.api.WaystoneUpdateReceivedEvent;
import net.blay09.mods.waystones.core.Waystone;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xaero.common.XaeroMinimapSession;
import xaero.common.minimap.waypoints.Waypoint;
import xaero.common.minimap.waypoints.WaypointsManager;
import xaero.hud.minimap.waypoint.set.WaypointSet;

/**
 * The mod registers its Balm hooks once per JVM, so all cases share one loaded mod and each
 * starts from a clean session by logging out.
 */
class WaystoneWaypointClientSyncTest {
    /**
     * Registered in loadMod under waystones and minecraft ids; WAYSTONE's default state marks a
     * waystone block in the world, and STONE covers one or stands for an ordinary block.
     */
    private static final Block WAYSTONE = new Block();
    private static final Block SHARESTONE = new Block();
    private static final Block STONE = new Block();

    /**
     * Static, so one directory serves the whole class; FMLPaths.GAMEDIR points at it, which puts
     * the config file and the XaeroWaypoints tree inside it.
     */
    @TempDir
    static Path gameDir;

    private static boolean serverWroteConfig;
    private static int serverSideWaypoints;

    private ClientLevel overworld;
    private LocalPlayer player;

    @BeforeAll
    static void loadMod() throws Exception {
        // Set before the mod is built so the config it writes lands where configFile() looks.
        FMLPaths.GAMEDIR.set(gameDir);
        ForgeRegistries.BLOCKS.register(new ResourceLocation("waystones", "waystone"), WAYSTONE);
        ForgeRegistries.BLOCKS.register(new ResourceLocation("waystones", "sharestone"), SHARESTONE);
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", "stone"), STONE);

        // A dedicated server loads the config and nothing else, so its ticks sync nothing.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        ModLoadingContext.get().constructMod(WaystonesXaeroCompatMod.class);
        serverWroteConfig = Files.exists(configFile());
        WaystoneWaypointClientSyncTest server = new WaystoneWaypointClientSyncTest();
        server.joinWorld();
        tick();
        known(server.waystone(0, 64, 0, "Server"));
        tick();
        // Expected to stay zero: the waystone was made known and ticked, but nothing reached
        // Xaero.
        serverSideWaypoints = waypoints().size();

        FMLEnvironment.dist = Dist.CLIENT;
        ModLoadingContext.get().constructMod(WaystonesXaeroCompatMod.class);
        // The client's first tick subscribes the Waystones hooks.
        tick();
    }

    @BeforeEach
    void newSession() throws IOException {
        // Logout is posted while the previous Xaero session still exists, so the earlier test's
        // pending work is handled before the session ends and its files are deleted.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        XaeroMinimapSession.end();
        deleteTree(gameDir.resolve("XaeroWaypoints"));
        // An empty sync section leaves every setting at its default, undoing whatever the previous
        // test configured.
        configure("");
        joinWorld();
    }

    // Job 1
    @Test
    void loadingRegistersTheConfigAndOnlyTheClientListens() {
        assertTrue(serverWroteConfig);
        assertEquals(0, serverSideWaypoints);

        known(waystone(0, 64, 0, "Home"));
        tick();
        assertEquals(List.of("Home"), names());
    }

    // Job 2
    @Test
    void settingsAreReadAndInvalidOnesReplacedByDefaults() throws IOException {
        // 5 is kept, 0 is out of range and becomes the default cooldown of 15, and "yes" is not a
        // boolean so it becomes true; omitted settings are written with their defaults.
        configure("waypointYOffset = 5\nfullSaveCooldownSeconds = 0\nautoDeletionEnabled = \"yes\"\n");
        String written = Files.readString(configFile());
        assertTrue(written.contains("waypointYOffset = 5"), written);
        assertTrue(written.contains("fullSaveCooldownSeconds = 15"), written);
        assertTrue(written.contains("autoDeletionEnabled = true"), written);
        assertTrue(written.contains("fullSaveOnlyOnDimensionSwitchAndLogout = true"), written);
        assertTrue(written.contains("crashProtectionAutoFlushSeconds = 0"), written);

        known(waystone(0, 64, 0, "Home"));
        tick();
        // Y 64 plus the offset of 5 gives 69; the default offset gives 66, as the tick test below
        // shows.
        assertEquals(69, waypoints().get(0).getY());

        String lang = Files.readString(Path.of("src/main/resources/assets/waystones_xaero_compat/lang/en_us.json"));
        // Every key passed to translation("...") in the config source must appear as a "key":
        // entry in the English lang file, and there must be exactly six.
        Matcher keys = Pattern.compile("translation\\(\"([^\"]+)\"\\)")
                .matcher(Files.readString(Path.of("src/main/java/com/alvano/compat/waystonesxaero/WaystonesXaeroCompatConfig.java")));
        int count = 0;
        while (keys.find()) {
            assertTrue(lang.contains("\"" + keys.group(1) + "\":"), keys.group(1));
            count++;
        }
        assertEquals(6, count);
    }

    // Job 3
    @Test
    void waystoneUpdatesArriveThroughBalm() {
        Balm.getEvents().fireEvent(new WaystoneUpdateReceivedEvent(waystone(3, 64, 3, "Updated")));
        tick();
        assertEquals(List.of("Updated"), names());
    }

    // Job 4
    @Test
    void callbacksQueueAndTheTickAddsTheWaypoint() {
        known(waystone(10, 64, -5, "Home Base"));
        assertTrue(waypoints().isEmpty());
        // A START tick applies nothing; only the END phase that tick() posts drains the queue.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        assertTrue(waypoints().isEmpty());

        tick();
        Waypoint waypoint = waypoints().get(0);
        assertEquals("Home Base", waypoint.getName());
        // Initials take the first letter of each of the two words, in upper case.
        assertEquals("HB", waypoint.getInitials());
        assertEquals(List.of(10, 66, -5), List.of(waypoint.getX(), waypoint.getY(), waypoint.getZ()));
    }

    @Test
    void namesInitialsAndColours() {
        // UUID.hashCode xors the two 64-bit halves and folds the result, so this uid hashes to -5;
        // the test checks that a negative hash still yields colour 11.
        Waystone negativeHash = waystone(new UUID(0L, 0xFFFFFFFBL), 40, 64, 0, "q");
        known(waystone(10, 64, -5, "  "), waystone(20, 64, 0, "spawn"), negativeHash);
        tick();
        // A blank name becomes "Waystone x,y,z" with initials W1; a one-word name takes its first
        // two letters, and a one-letter name takes just that letter.
        assertEquals("W1", named("Waystone 10,64,-5").getInitials());
        assertEquals("SP", named("spawn").getInitials());
        assertEquals("Q", named("q").getInitials());
        assertEquals(11, named("q").getColor());
    }

    @Test
    void renameAndMoveLeaveNoOldWaypoint() {
        Waystone waystone = waystone(0, 64, 0, "Alpha");
        known(waystone);
        tick();
        waystone.setName("Beta");
        Balm.getEvents().fireEvent(new WaystoneUpdateReceivedEvent(waystone));
        tick();
        assertEquals(List.of("Beta"), names());

        // Same uid at a new position: a single waypoint at X 20 means the old one was replaced,
        // not kept beside it.
        Waystone moved = waystone(waystone.getWaystoneUid(), 20, 64, 0, "Beta");
        Balm.getEvents().fireEvent(new WaystoneUpdateReceivedEvent(moved));
        tick();
        assertEquals(1, waypoints().size());
        assertEquals(20, waypoints().get(0).getX());
    }

    @Test
    void waypointsWithinOneBlockOfYAreReplacedFartherOnesStay() {
        // The waystone at Y 64 gives a waypoint at 66; those at 65 and 67 are within one block and
        // are replaced, while 69 is three away and stays, with Home added after it.
        for (int y : new int[]{65, 67, 69}) {
            currentSet().add(new Waypoint(0, y, 0, "Mine " + y, "MI", 0));
        }
        known(waystone(0, 64, 0, "Home"));
        tick();
        assertEquals(List.of("Mine 69", "Home"), names());
    }

    @Test
    void uidlessWaystoneSyncsAndInvalidOneIsDropped() {
        Waystone invalid = waystone(5, 64, 5, "Invalid");
        invalid.setValid(false);
        // The uid-less waystone still syncs; the second tick shows the invalid one is dropped
        // rather than left waiting.
        known(waystone(null, 0, 64, 0, "No UID"), invalid);
        tick();
        tick();
        assertEquals(List.of("No UID"), names());
    }

    @Test
    void waystoneWaitsForXaeroSessionAndForItsBlock() {
        // With no Xaero session the first tick can add nothing, and the waystones stay queued
        // until a session starts.
        XaeroMinimapSession.end();
        Waystone covered = waystone(8, 64, 8, "Covered");
        overworld.setBlock(covered.getPos(), STONE.m_49966_());
        Waystone unloaded = new Waystone(UUID.randomUUID(), Level.f_46428_, new BlockPos(500, 64, 500), player.m_20148_());
        overworld.unloadChunk(unloaded.getPos());
        known(waystone(0, 64, 0, "Home"), covered, unloaded);
        tick();

        XaeroMinimapSession.start();
        tick();
        // Home and the waystone in the unloaded chunk sync, while the covered one waits because
        // stone stands at its position.
        assertEquals(2, waypoints().size());
        assertFalse(names().contains("Covered"));

        overworld.setBlock(covered.getPos(), WAYSTONE.m_49966_());
        tick();
        assertTrue(names().contains("Covered"));
    }

    @Test
    void otherDimensionWaystoneWaitsForItsWorld() {
        known(new Waystone(UUID.randomUUID(), Level.f_46429_, new BlockPos(5, 40, 5), player.m_20148_()));
        tick();
        assertTrue(waypoints().isEmpty());

        List<Waypoint> nether = loadNetherWorld();
        tick();
        assertEquals(1, nether.size());
        // Y 40 plus the default offset of 2; the overworld set stays empty.
        assertEquals(42, nether.get(0).getY());
        assertTrue(waypoints().isEmpty());
    }

    // Job 5
    @Test
    void breakingAWaystoneRemovesItsWaypoint() throws IOException {
        Waystone home = waystone(0, 64, 0, "Home");
        known(home, waystone(20, 64, 0, "Other"));
        tick();
        breakBlock(home.getPos(), WAYSTONE, player);
        tick();
        assertEquals(List.of("Other"), names());
        // The break also rewrites the overworld file, one line per waypoint as
        // name:initials:x:y:z:colour.
        assertEquals(List.of("Other:OT:20:66:0:" + waypoints().get(0).getColor()), savedLines("overworld"));
    }

    @Test
    void autoDeletionOffKeepsTheBreakForLater() {
        Waystone home = waystone(0, 64, 0, "Home");
        known(home);
        tick();
        // With deletion off, the break is kept rather than applied; the default config re-enables
        // it and the next tick removes the waypoint.
        configure("autoDeletionEnabled = false\n");
        breakBlock(home.getPos(), WAYSTONE, player);
        tick();
        assertEquals(List.of("Home"), names());

        configure("");
        tick();
        assertTrue(waypoints().isEmpty());
    }

    @Test
    void breaksByOthersOrOfOrdinaryBlocksDoNothing() {
        Waystone home = waystone(0, 64, 0, "Home");
        known(home);
        tick();
        // Breaking stone at the waystone's position is ignored, as is a waystone break by another
        // player, though the block is gone after both.
        breakBlock(new BlockPos(0, 64, 0), STONE, player);
        tick();
        breakBlock(home.getPos(), WAYSTONE, new Player(overworld, UUID.randomUUID()));
        tick();
        assertEquals(List.of("Home"), names());
    }

    @Test
    void unsyncedWaypointsGoByCoordinatesThenByNearestY() {
        // Left by an earlier session: one at the waystone's waypoint Y, one from an older offset.
        currentSet().add(new Waypoint(0, 66, 0, "Old", "OL", 0));
        currentSet().add(new Waypoint(5, 70, 5, "Older", "OL", 0));
        // Another waystone still stands below this one, so it stays.
        overworld.setBlock(new BlockPos(5, 78, 5), WAYSTONE.m_49966_());
        currentSet().add(new Waypoint(5, 80, 5, "Upper", "UP", 0));

        // Neither waystone synced this session, so the waypoints are matched by x and z: Old sits
        // at the default waypoint Y of 66, and at 5,5, Older at 70 is nearer than Upper at 80.
        breakBlock(new BlockPos(0, 64, 0), WAYSTONE, player);
        breakBlock(new BlockPos(5, 64, 5), WAYSTONE, player);
        tick();
        assertEquals(List.of("Upper"), names());
    }

    // Job 6
    @Test
    void changedDimensionIsSavedAndTheFullSaveWaitsForAPause() {
        // The nether world adds a second dimension, whose file only a full save writes.
        loadNetherWorld();
        known(waystone(0, 64, 0, "Home"));
        tick();
        // The changed overworld is saved at once, but the full save is held back while the game
        // runs.
        assertEquals(1, savedLines("overworld").size());
        assertFalse(Files.exists(savedFile("the_nether")));

        Minecraft.m_91087_().paused = true;
        tick();
        assertTrue(Files.exists(savedFile("the_nether")));
    }

    @Test
    void dimensionSwitchRunsThePendingFullSave() {
        loadNetherWorld();
        known(waystone(0, 64, 0, "Home"));
        tick();
        // Switching both the client's level and the player's level is what the next tick sees as a
        // dimension change.
        ClientLevel nether = new ClientLevel(Level.f_46429_);
        Minecraft.m_91087_().f_91073_ = nether;
        player.setLevel(nether);
        tick();
        assertTrue(Files.exists(savedFile("the_nether")));
    }

    @Test
    void noSecondFullSaveInsideTheCooldown() throws IOException {
        // With this option off, the first sync runs a full save at once; the second, inside the
        // default 15-second cooldown, saves only the overworld.
        configure("fullSaveOnlyOnDimensionSwitchAndLogout = false\n");
        loadNetherWorld();
        known(waystone(0, 64, 0, "Home"));
        tick();
        assertTrue(Files.exists(savedFile("the_nether")));

        Files.delete(savedFile("the_nether"));
        known(waystone(20, 64, 0, "Other"));
        tick();
        assertEquals(2, savedLines("overworld").size());
        assertFalse(Files.exists(savedFile("the_nether")));
    }

    @Test
    void crashProtectionForcesAFullSaveAtMostOncePerInterval() throws Exception {
        // A 300-second flush interval with a 1-second cooldown; the first tick forces a full save
        // even with no waystones known.
        configure("crashProtectionAutoFlushSeconds = 300\nfullSaveCooldownSeconds = 1\n");
        loadNetherWorld();
        tick();
        assertTrue(Files.exists(savedFile("the_nether")));

        // Past the full-save cooldown but inside the interval.
        Files.delete(savedFile("the_nether"));
        // 1.1 seconds clears the cooldown, so the missing file shows that the interval is what
        // holds the next full save back.
        Thread.sleep(1100);
        tick();
        assertFalse(Files.exists(savedFile("the_nether")));
    }

    // Job 7
    @Test
    void logoutSavesEverythingAndClearsTheSession() {
        loadNetherWorld();
        Waystone home = waystone(0, 64, 0, "Home");
        Waystone covered = waystone(8, 64, 8, "Covered");
        overworld.setBlock(covered.getPos(), STONE.m_49966_());
        known(home, covered);
        tick();
        // Logout alone, with no tick, writes every dimension's file.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertTrue(Files.exists(savedFile("the_nether")));

        // The next session syncs the same waystone again and has forgotten the queued one.
        XaeroMinimapSession.start();
        overworld.setBlock(covered.getPos(), WAYSTONE.m_49966_());
        known(home);
        tick();
        // Home appears once, and Covered, queued in the previous session, is not added even though
        // its block is back.
        assertEquals(List.of("Home"), names());
    }

    /**
     * A fresh level and player every time, so player UUIDs differ between tests; paused is reset
     * because a test may leave it set.
     */
    private void joinWorld() {
        overworld = new ClientLevel(Level.f_46428_);
        player = new LocalPlayer(overworld, UUID.randomUUID());
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91073_ = overworld;
        minecraft.f_91074_ = player;
        minecraft.paused = false;
        XaeroMinimapSession.start();
    }

    private Waystone waystone(int x, int y, int z, String name) {
        return waystone(UUID.randomUUID(), x, y, z, name);
    }

    /**
     * The block is placed first so the waystone passes the block check; it is always in the
     * overworld and owned by the current player.
     */
    private Waystone waystone(UUID uid, int x, int y, int z, String name) {
        BlockPos pos = new BlockPos(x, y, z);
        overworld.setBlock(pos, WAYSTONE.m_49966_());
        Waystone waystone = new Waystone(uid, Level.f_46428_, pos, player.m_20148_());
        waystone.setName(name);
        return waystone;
    }

    /**
     * The block is removed before the event, so the world already lacks it; the event carries the
     * broken state itself.
     */
    private void breakBlock(BlockPos pos, Block block, Player breaker) {
        overworld.removeBlock(pos);
        MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(pos, block.m_49966_(), breaker));
    }

    private static void known(IWaystone... waystones) {
        Balm.getEvents().fireEvent(new KnownWaystonesEvent(List.of(waystones)));
    }

    private static void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * Writes a [sync] header plus the given lines, then registers the spec again so the settings
     * are re-read and invalid values rewritten.
     */
    private static void configure(String syncSection) {
        try {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), "[sync]\n" + syncSection);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, WaystonesXaeroCompatConfig.CLIENT_SPEC);
    }

    private static Path configFile() {
        return gameDir.resolve("config/waystones_xaero_compat-client.toml");
    }

    private static WaypointsManager manager() {
        return XaeroMinimapSession.getCurrentSession().getWaypointsManager();
    }

    private static WaypointSet currentSet() {
        return manager().getWaypoints();
    }

    private static List<Waypoint> waypoints() {
        return currentSet().getWaypoints();
    }

    private static List<String> names() {
        return waypoints().stream().map(Waypoint::getName).toList();
    }

    private static Waypoint named(String name) {
        return waypoints().stream().filter(waypoint -> waypoint.getName().equals(name)).findFirst().orElseThrow();
    }

    private static List<Waypoint> loadNetherWorld() {
        // Adds a Xaero world for the nether under the current container and world ids; callers
        // read the returned list after a tick to see what was added.
        String directory = manager().getDimensionDirectoryName(Level.f_46429_);
        return manager().addWorld(manager().getCurrentContainerID(directory), manager().getCurrentWorldID(directory))
                .getCurrentSet().getWaypoints();
    }

    private static Path savedFile(String dimension) {
        return gameDir.resolve("XaeroWaypoints/dim%minecraft$" + dimension + "/waypoints.txt");
    }

    private static List<String> savedLines(String dimension) {
        try {
            return Files.readAllLines(savedFile(dimension));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse order puts children before their parent directories, so each directory is
            // empty when it is deleted.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }
}
