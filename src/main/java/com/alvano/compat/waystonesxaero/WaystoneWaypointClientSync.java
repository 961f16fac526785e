/*
 * Mirrors the waystones that the client learns about from Waystones events into Xaero minimap
 * waypoints, and removes the waypoints of waystone blocks that the local player breaks. Balm event
 * consumers turn each valid waystone into a WaystoneSnapshot and queue it, keyed by uid or kept in
 * a list when the uid is null. The END phase of each client tick drains that queue, along with the
 * destroyed locations recorded by onBlockBreak, into Xaero waypoint sets. All Waystones and Xaero
 * access goes through two nested reflection helpers that look up their Method handles once and
 * cache them in static fields. Xaero writes made during a tick pass are batched and then saved per
 * dimension, with an optional full save limited by config and a cooldown; logout forces a full
 * save and clears every queue, cache and warn-once flag.
 */
package com.alvano.compat.waystonesxaero;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Instance state is touched by the tick, logout and block-break handlers and by the Balm
 * consumers; the three collections that those consumers and onBlockBreak fill are concurrent or
 * synchronized, while syncedSnapshots is only read and written from the tick and logout paths.
 */
public class WaystoneWaypointClientSync {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Holds the last snapshot written to Xaero for each uid. It lets an unchanged snapshot be
     * skipped, lets the old waypoint be removed when a waystone moves or is renamed, and is
     * matched against destroyed locations. Entries are added only on ADDED or UPDATED and only for
     * a non-null uid.
     */
    private final Map<UUID, WaystoneSnapshot> syncedSnapshots = new HashMap<>();
    /**
     * Latest not-yet-applied snapshot per uid; a newer event for the same uid overwrites the
     * queued one, so only the newest state is ever written.
     */
    private final Map<UUID, WaystoneSnapshot> pendingWaystoneUpserts = new ConcurrentHashMap<>();
    /**
     * Snapshots whose uid is null; nothing deduplicates them, so the same waystone can appear
     * several times and each copy is tried until it succeeds or is found already present.
     */
    private final List<WaystoneSnapshot> pendingUidlessWaystoneUpserts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Candidate waypoint positions (already shifted by the Y offset) of waystone blocks the local
     * player broke, kept until a removal pass resolves them.
     */
    private final Set<DestroyedWaypointLocation> playerDestroyedWaystones = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Null until the first tick with a loaded level after login or logout, so that first tick is
     * never treated as a dimension switch.
     */
    private ResourceKey<Level> lastKnownDimension;

    private boolean attemptedWaystonesEventHookRegistration;
    /**
     * Once true it stays true for this instance; logout does not reset it, so hooks are registered
     * at most once.
     */
    private boolean registeredWaystonesEventHooks;

    /**
     * Each warned flag limits its message to one per session; onLogout resets all four.
     */
    private boolean warnedMissingMod;
    private boolean warnedXaeroNotReady;
    private boolean warnedXaeroReflection;
    private boolean warnedUnexpectedSyncError;
    /**
     * Starts at 0, so with a positive interval the first eligible tick already performs a
     * crash-protection flush.
     */
    private long lastCrashProtectionFlushMs;

    public WaystoneWaypointClientSync() {
        LOGGER.info("Waystones-Xaero client sync bridge initialized");
    }

    /**
     * Handles END-phase ticks only, so the whole pass runs once per client tick after vanilla tick
     * work.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Runs before the player and level checks, so hook registration is retried on every END
        // tick, even without a world, until it succeeds.
        ensureWaystonesEventHooksRegistered();

        Minecraft minecraft = Minecraft.m_91087_();
        // Without the LocalPlayer in f_91074_ or the level in f_91073_ nothing is processed, but
        // the queues keep their entries for a later tick.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }

        ResourceKey<Level> currentDimension = minecraft.f_91073_.m_46472_();
        ResourceKey<Level> previousDimension = lastKnownDimension;
        // Example: previous null and current overworld gives false; previous overworld and current
        // nether gives true.
        boolean dimensionChanged = previousDimension != null && !Objects.equals(previousDimension, currentDimension);
        lastKnownDimension = currentDimension;

        try {
            if (dimensionChanged) {
                LOGGER.info("Waystones-Xaero dimension switch detected: {} -> {}", previousDimension.m_135782_(), currentDimension.m_135782_());
            }

            // Upserts run before removals in the same tick, so a snapshot synced this tick is
            // already in syncedSnapshots when destroyed locations are matched.
            processPendingWaystoneUpserts(minecraft.f_91074_, currentDimension);
            processDestroyedWaystones(minecraft.f_91074_, currentDimension);
            runCrashProtectionAutoFlushIfDue();

            // When minecraft.m_91104_() is true, this call neither marks a full save nor respects
            // the cooldown, so it writes only if a manager is already pending a full save.
            if (minecraft.m_91104_()) {
                XaeroReflection.flushAllWorldsNow(false, false);
            }

            // Runs with the session that is current after the switch and, like the call above,
            // writes only if a full save is already pending.
            if (dimensionChanged) {
                // Also save when the dimension changes.
                XaeroReflection.flushAllWorldsNow(false, false);
            }
        } catch (Throwable t) {
            // Missing classes point to an absent or incompatible mod and get their own one-time
            // warning; any other failure is logged once as unexpected.
            if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError) {
                warnMissingOnce(t);
            } else {
                warnUnexpectedSyncErrorOnce(t);
            }
        }
    }

    /**
     * The order matters: the forced full save runs first, while the pending-save state still
     * exists, and only then are the Xaero caches and this instance's queues wiped.
     */
    @SubscribeEvent
    public void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // unconditional=true marks the current manager as pending, and
        // respectCooldownWhenForced=false skips the cooldown, so a full save is attempted whatever
        // the timing.
        XaeroReflection.flushAllWorldsNow(true, false);
        XaeroReflection.clearSessionCaches();
        syncedSnapshots.clear();
        pendingWaystoneUpserts.clear();
        pendingUidlessWaystoneUpserts.clear();
        playerDestroyedWaystones.clear();
        // Reset so that the first tick in the next world is not mistaken for a dimension switch.
        lastKnownDimension = null;
        warnedMissingMod = false;
        warnedXaeroNotReady = false;
        warnedXaeroReflection = false;
        warnedUnexpectedSyncError = false;
        lastCrashProtectionFlushMs = 0L;
    }

    /**
     * Periodic forced full save for crash protection; a config interval of zero or less disables
     * it.
     */
    private void runCrashProtectionAutoFlushIfDue() {
        long intervalMs = WaystonesXaeroCompatConfig.getCrashProtectionAutoFlushIntervalMillis();
        if (intervalMs <= 0L) {
            return;
        }

        long now = System.currentTimeMillis();
        // Example: interval 60000 with the last flush at 100000 skips until now reaches 160000.
        if (now - lastCrashProtectionFlushMs < intervalMs) {
            return;
        }

        // Marks the manager pending but still honours the full-save cooldown; the timer below
        // restarts even when the cooldown made this call do nothing, so the next try waits a full
        // interval.
        XaeroReflection.flushAllWorldsNow(true, true);
        lastCrashProtectionFlushMs = now;
    }

    /**
     * Records destroyed waystone positions only; the actual Xaero removal waits for
     * processDestroyedWaystones on a later tick, and only if auto-deletion is enabled then.
     */
    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() == null)
            return;

        Minecraft minecraft = Minecraft.m_91087_();
        // Without the LocalPlayer in f_91074_ there is no UUID to compare against, so the break is
        // ignored.
        if (minecraft.f_91074_ == null)
            return;

        // Treat only self-broken waystone blocks as deliberate removals.
        if (!event.getPlayer().m_20148_().equals(minecraft.f_91074_.m_20148_()))
            return;

        // Check if this is a waystone or sharestone
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(event.getState().m_60734_());
        if (blockId == null)
            return;

        // Only the registry path is checked, not the namespace, so any block whose path contains
        // either word counts as a waystone.
        String path = blockId.m_135815_();
        if (!path.contains("waystone") && !path.contains("sharestone"))
            return;

        // Record the destroyed waystone location (coordinates + dimension)
        BlockPos pos = event.getPos();
        // The dimension comes from the breaking player's level, which matches the local player
        // after the UUID check above.
        ResourceKey<Level> dimension = event.getPlayer().m_9236_().m_46472_();

        // Uses the same offset as createSnapshot, so these entries compare equal to snapshot
        // positions. Example: block (10,64,-5) with offset 1 records (10,65,-5) and (10,64,-5);
        // the second matches a waystone reported one block lower, at y=63.
        int offset = WaystonesXaeroCompatConfig.getWaypointYOffset();
        playerDestroyedWaystones.add(new DestroyedWaypointLocation(pos.m_123341_(), pos.m_123342_() + offset, pos.m_123343_(), dimension));
        playerDestroyedWaystones.add(new DestroyedWaypointLocation(pos.m_123341_(), pos.m_123342_() - 1 + offset, pos.m_123343_(), dimension));
        LOGGER.debug("Recorded destroyed waystone at {} in dimension {}", pos, dimension.m_135782_());
    }

    /**
     * Registration happens through WaystonesReflection; failures are logged once per session, and
     * a later call tries again.
     */
    private void ensureWaystonesEventHooksRegistered() {
        if (registeredWaystonesEventHooks || attemptedWaystonesEventHookRegistration) {
            return;
        }

        try {
            WaystonesReflection.registerClientEventHooks(this);
            registeredWaystonesEventHooks = true;
            LOGGER.info("Waystones-Xaero registered Waystones event hooks");
        } catch (Throwable t) {
            if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError) {
                warnMissingOnce(t);
            } else {
                warnUnexpectedSyncErrorOnce(t);
            }
        }
    }

    /**
     * Called through the Balm consumer; every failure is caught here so it never propagates into
     * the caller that fires the event.
     */
    void onKnownWaystonesEvent(Object event) {
        try {
            enqueueWaystones(WaystonesReflection.getKnownWaystones(event));
        } catch (Throwable t) {
            warnUnexpectedSyncErrorOnce(t);
        }
    }

    /**
     * Same as onKnownWaystonesEvent but for a single updated waystone; the snapshot is only
     * queued, and the Xaero write happens on the next END tick.
     */
    void onWaystoneUpdateReceivedEvent(Object event) {
        try {
            enqueueWaystone(WaystonesReflection.getUpdatedWaystone(event));
        } catch (Throwable t) {
            warnUnexpectedSyncErrorOnce(t);
        }
    }

    /**
     * A null or empty collection queues nothing; otherwise each element goes through the same
     * validity filter as a single update.
     */
    private void enqueueWaystones(Collection<?> waystones) throws Exception {
        if (waystones == null || waystones.isEmpty()) {
            return;
        }

        for (Object waystone : waystones) {
            enqueueWaystone(waystone);
        }
    }

    /**
     * Null or invalid waystones are dropped. A snapshot with a uid replaces any queued one for
     * that uid; one without a uid is appended to the list.
     */
    private void enqueueWaystone(Object waystone) throws Exception {
        if (waystone == null || !WaystonesReflection.isValidWaystone(waystone)) {
            return;
        }

        WaystoneSnapshot snapshot = createSnapshot(waystone);
        UUID uid = WaystonesReflection.getWaystoneUid(waystone);
        if (uid != null) {
            pendingWaystoneUpserts.put(uid, snapshot);
        } else {
            pendingUidlessWaystoneUpserts.add(snapshot);
        }
    }

    /**
     * The fallback name is built from the raw block Y, while the stored y is the waypoint Y after
     * the config offset. Example: a nameless waystone at (10,64,-5) with offset 1 gives name
     * "Waystone 10,64,-5" and y 65.
     */
    private WaystoneSnapshot createSnapshot(Object waystone) throws Exception {
        int x = WaystonesReflection.getX(waystone);
        int y = WaystonesReflection.getY(waystone);
        int z = WaystonesReflection.getZ(waystone);

        String name = normalizeWaystoneName(WaystonesReflection.getName(waystone), x, y, z);

        ResourceKey<Level> dimension = WaystonesReflection.getDimension(waystone);
        int waypointY = y + WaystonesXaeroCompatConfig.getWaypointYOffset();
        return new WaystoneSnapshot(name, x, waypointY, z, dimension);
    }

    /**
     * Drains both queues into Xaero inside one batch. Entries that end DEFERRED or ERROR stay
     * queued and are retried every tick; each outcome warns at most once per session.
     */
    private void processPendingWaystoneUpserts(LocalPlayer player, ResourceKey<Level> activeDimension) throws Exception {
        // Returns early, before any batch is opened, so an idle tick touches no Xaero state.
        if ((pendingWaystoneUpserts.isEmpty() && pendingUidlessWaystoneUpserts.isEmpty()) || player == null) {
            return;
        }

        // From here until the finally block, Xaero updates and saves are only recorded, and
        // flushBatchUpdate performs them once at the end.
        XaeroReflection.beginBatchUpdate();
        try {
            int upserted = 0;
            // Iterates a copy so the map can be changed while looping, including by the consumers
            // adding newer snapshots.
            for (Map.Entry<UUID, WaystoneSnapshot> entry : new HashMap<>(pendingWaystoneUpserts).entrySet()) {
                UUID uid = entry.getKey();
                WaystoneSnapshot snapshot = entry.getValue();
                if (snapshot == null) {
                    continue;
                }

                SyncResult result = upsertPendingSnapshot(player, uid, snapshot, activeDimension);

                if (result == SyncResult.ADDED || result == SyncResult.UPDATED) {
                    upserted++;
                    // The two-argument remove deletes the entry only if it still maps to this
                    // snapshot, so a newer snapshot queued for the uid during this pass is kept
                    // for the next tick.
                    pendingWaystoneUpserts.remove(uid, snapshot);
                } else if (result == SyncResult.ALREADY_PRESENT) {
                    pendingWaystoneUpserts.remove(uid, snapshot);
                } else if (result == SyncResult.DEFERRED) {
                    warnXaeroNotReadyOnce();
                } else if (result == SyncResult.ERROR) {
                    warnXaeroReflectionOnce();
                }
            }

            // Holding the list's own lock for the whole pass keeps the copy and the removals
            // consistent with concurrent appends from the consumers.
            synchronized (pendingUidlessWaystoneUpserts) {
                for (WaystoneSnapshot snapshot : new ArrayList<>(pendingUidlessWaystoneUpserts)) {
                    SyncResult result = upsertPendingSnapshot(player, null, snapshot, activeDimension);
                    if (result == SyncResult.ADDED || result == SyncResult.UPDATED || result == SyncResult.ALREADY_PRESENT) {
                        // Removes the first equal record; since records compare by value, a
                        // duplicate queued copy stays and is handled on a later pass.
                        pendingUidlessWaystoneUpserts.remove(snapshot);
                        if (result != SyncResult.ALREADY_PRESENT) {
                            upserted++;
                        }
                    } else if (result == SyncResult.DEFERRED) {
                        warnXaeroNotReadyOnce();
                    } else if (result == SyncResult.ERROR) {
                        warnXaeroReflectionOnce();
                    }
                }
            }

            // Counts ADDED and UPDATED only; entries found already present are removed quietly.
            if (upserted > 0) {
                LOGGER.info("Synced Xaero waypoint(s) from Waystones events: {} upserted", upserted);
            }
        } finally {
            // The flush runs even if an upsert threw, so recorded updates are still applied and
            // the batching flag is cleared.
            XaeroReflection.flushBatchUpdate();
        }
    }

    /**
     * Decides whether a snapshot needs a Xaero write. A null uid means no previous snapshot is
     * looked up and nothing is recorded afterwards, so uidless waystones are never matched by the
     * snapshot path of processDestroyedWaystones.
     */
    private SyncResult upsertPendingSnapshot(LocalPlayer player, UUID uid, WaystoneSnapshot snapshot, ResourceKey<Level> activeDimension) {
        if (snapshot == null) {
            return SyncResult.ALREADY_PRESENT;
        }

        // Only in the active dimension, when the block at the un-offset position is seen and is
        // not a waystone, is the write deferred. Example: snapshot y 65, offset 1, checks y 64.
        // Other dimensions skip this check.
        if (Objects.equals(snapshot.dimension(), activeDimension)
                && !isLikelyWaystoneBlockPresent(player, snapshot.x(), snapshot.y() - WaystonesXaeroCompatConfig.getWaypointYOffset(), snapshot.z())) {
            return SyncResult.DEFERRED;
        }

        // The previous snapshot is passed on so that ensureWaypoint can remove the old waypoint
        // when the name, position or dimension changed.
        WaystoneSnapshot previous = uid != null ? syncedSnapshots.get(uid) : null;
        // An identical snapshot was already written, so Xaero is not touched at all.
        if (uid != null && Objects.equals(previous, snapshot)) {
            return SyncResult.ALREADY_PRESENT;
        }

        SyncResult result = XaeroReflection.ensureWaypoint(
                uid,
                previous,
                snapshot.name(),
                snapshot.x(),
                snapshot.y(),
                snapshot.z(),
                snapshot.dimension(),
                activeDimension
        );
        // An ALREADY_PRESENT answer from Xaero is not recorded, so such a waystone is later
        // removed only through the coordinate fallbacks.
        if ((result == SyncResult.ADDED || result == SyncResult.UPDATED) && uid != null) {
            syncedSnapshots.put(uid, snapshot);
        }
        return result;
    }

    /**
     * Removes waypoints for recorded destroyed locations in three stages: an exact snapshot match
     * by name and position, then a coordinate-only match, then the best Y at the same X and Z. A
     * location stays recorded only if none of the stages resolved it.
     */
    private void processDestroyedWaystones(LocalPlayer player, ResourceKey<Level> activeDimension) throws Exception {
        // Skip auto-deletion if disabled in config
        if (!WaystonesXaeroCompatConfig.isAutoDeletionEnabled()) {
            return;
        }

        if (playerDestroyedWaystones.isEmpty()) {
            return;
        }

        XaeroReflection.beginBatchUpdate();
        try {
            int removed = 0;
            // Collects every location that counts as resolved; only these are removed from the
            // recorded set at the end.
            Set<DestroyedWaypointLocation> processedDestroyedLocations = new HashSet<>();

            // Check all synced waystones to see if any were destroyed
            for (Map.Entry<UUID, WaystoneSnapshot> entry : new HashMap<>(syncedSnapshots).entrySet()) {
                // Iterates a copy of syncedSnapshots because matching entries are removed from it
                // inside the loop.
                UUID uid = entry.getKey();
                WaystoneSnapshot snapshot = entry.getValue();
                if (snapshot == null) {
                    continue;
                }

                // Check if this waystone's coordinates match a destroyed location
                DestroyedWaypointLocation location = DestroyedWaypointLocation.fromSnapshot(snapshot);
                // The record equality compares x, waypoint y, z and dimension, matching the two
                // positions that onBlockBreak stores per broken block.
                if (playerDestroyedWaystones.contains(location)) {
                    // Remove the waypoint
                    syncedSnapshots.remove(uid);
                    // The snapshot entry is dropped and the location is treated as handled even
                    // when Xaero reports no removal, so the fallbacks below are not tried for it.
                    if (XaeroReflection.removeWaypoint(snapshot, activeDimension) == SyncResult.REMOVED) {
                        removed++;
                        LOGGER.info("Removed waypoint for destroyed waystone at {}:{}:{}:{}",
                                location.x(), location.y(), location.z(), location.dimension().m_135782_());
                    }
                    processedDestroyedLocations.add(location);
                }
            }

            // Fallback removal for destroyed locations not matched to a synced snapshot.
            for (DestroyedWaypointLocation location : new HashSet<>(playerDestroyedWaystones)) {
                // Skips locations already handled by the snapshot match so that the same waypoint
                // is not searched twice.
                if (processedDestroyedLocations.contains(location)) {
                    continue;
                }

                // Removes the first waypoint at exactly these coordinates whatever its name, which
                // covers waystones that are not in syncedSnapshots, for example uidless or renamed
                // ones.
                SyncResult fallbackRemoval = XaeroReflection.removeWaypointByCoordinates(
                        location.x(),
                        location.y(),
                        location.z(),
                        location.dimension(),
                        activeDimension);
                if (fallbackRemoval == SyncResult.REMOVED) {
                    removed++;
                    processedDestroyedLocations.add(location);
                    LOGGER.info("Removed waypoint by destroyed-location fallback at {}:{}:{}:{}",
                            location.x(), location.y(), location.z(), location.dimension().m_135782_());
                } else {
                    // Last resort: any waypoint at the same X and Z whose inferred waystone block
                    // is gone, choosing the Y closest to the recorded one.
                    SyncResult bestYFallbackRemoval = XaeroReflection.removeWaypointByBestYAtXZ(
                            player,
                            location.x(),
                            location.y(),
                            location.z(),
                            location.dimension(),
                            activeDimension);
                    if (bestYFallbackRemoval == SyncResult.REMOVED) {
                        removed++;
                        processedDestroyedLocations.add(location);
                        LOGGER.info("Removed waypoint by destroyed-location safe XZ fallback at {}:{}:*:{}",
                                location.x(), location.z(), location.dimension().m_135782_());
                    } else if (bestYFallbackRemoval == SyncResult.ALREADY_PRESENT) {
                        // ALREADY_PRESENT here means the sets were searched and no candidate was
                        // found, so the location is dropped; DEFERRED and ERROR keep it for a
                        // retry.
                        processedDestroyedLocations.add(location);
                    }
                }
            }

            // Keep unresolved destroyed locations so we can retry once Xaero data is available.
            playerDestroyedWaystones.removeAll(processedDestroyedLocations);

            // The count includes removals from both the snapshot match and the fallbacks.
            if (removed > 0) {
                LOGGER.info("Synced Xaero waypoint removals from destroyed Waystones: {} removed", removed);
            }
        } finally {
            // Flushes in finally so that removals made before an exception are still refreshed and
            // saved.
            XaeroReflection.flushBatchUpdate();
        }
    }

    /**
     * Builds the two-letter label for a waypoint. Examples: "Old Mill" gives "OM", "Spawn" gives
     * "SP", "x" gives "X", and a blank name gives "WS".
     */
    private static String initials(String name) {
        String compact = name.trim();
        if (compact.isEmpty()) {
            return "WS";
        }

        // The name was trimmed first, so the first element is never empty and substring(0, 1) is
        // always valid on both parts.
        String[] parts = compact.split("\\s+");
        if (parts.length >= 2) {
            String a = parts[0].substring(0, 1).toUpperCase();
            String b = parts[1].substring(0, 1).toUpperCase();
            return a + b;
        }

        if (compact.length() == 1) {
            return compact.toUpperCase();
        }

        // At least two characters are guaranteed here because the empty and one-character cases
        // returned above.
        return compact.substring(0, 2).toUpperCase();
    }

    /**
     * A non-blank name is returned trimmed; a null or blank name becomes a label built from the
     * coordinates it is given.
     */
    private static String normalizeWaystoneName(String name, int x, int y, int z) {
        if (name != null) {
            String trimmed = name.trim();
            if (!trimmed.isEmpty()) {
                return trimmed;
            }
        }

        return "Waystone " + x + "," + y + "," + z;
    }

    /**
     * Answers true whenever the block cannot be checked, so callers lean toward keeping waypoints:
     * upserts are not deferred and best-Y removal skips the candidate.
     */
    private static boolean isLikelyWaystoneBlockPresent(LocalPlayer player, int x, int y, int z) {
        if (player == null || player.m_9236_() == null) {
            return true;
        }

        BlockPos pos = new BlockPos(x, y, z);
        // When the level's m_46805_ check fails for this position the block is not read, and the
        // answer is "present".
        if (!player.m_9236_().m_46805_(pos)) {
            return true;
        }

        // A null registry key counts as not a waystone, which defers upserts and allows best-Y
        // removal.
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(player.m_9236_().m_8055_(pos).m_60734_());
        if (blockId == null) {
            return false;
        }

        String path = blockId.m_135815_();
        // Uses the same path substring test as onBlockBreak.
        return path.contains("waystone") || path.contains("sharestone");
    }

    /**
     * Shared outcome codes for both the per-snapshot and per-set Xaero operations; DEFERRED and
     * ERROR are the results that keep queue entries for a retry.
     */
    private enum SyncResult {
        ADDED,
        UPDATED,
        REMOVED,
        ALREADY_PRESENT,
        DEFERRED,
        ERROR
    }

    /**
     * The name is already normalized and y is the waypoint Y with the offset applied. Value
     * equality is used for the unchanged-snapshot check, for map removal and for list removal.
     */
    private record WaystoneSnapshot(String name, int x, int y, int z, ResourceKey<Level> dimension) {
    }

    /**
     * Its value equality lets a location built from a snapshot be found in the recorded destroyed
     * set.
     */
    private record DestroyedWaypointLocation(int x, int y, int z, ResourceKey<Level> dimension) {
        private static DestroyedWaypointLocation fromSnapshot(WaystoneSnapshot snapshot) {
            return new DestroyedWaypointLocation(snapshot.x(), snapshot.y(), snapshot.z(), snapshot.dimension());
        }
    }

    /**
     * Resolves the Waystones and Balm API by class name at runtime, so this class loads even when
     * those classes are absent; missing classes only surface when a method is called.
     */
    private static final class WaystonesReflection {
        /**
         * Each flag is set only after every lookup in its init method succeeded, so a failed init
         * is redone in full on the next call.
         */
        private static boolean initialized;
        private static boolean eventHooksInitialized;
        /**
         * Static, so the consumers are registered once per JVM and stay bound to the first
         * instance passed in.
         */
        private static boolean eventHooksRegistered;

        private static Method getActivatedWaystones;
        private static Method getWaystoneUid;
        private static Method getName;
        private static Method getPos;
        private static Method getDimension;
        private static Method isValid;
        private static Method isGlobal;
        private static Method isOwner;
        private static Method getOwnerUid;

        private static Method balmGetEvents;
        private static Method balmEventsOnEvent;

        /**
         * Filled by ensureEventHookInit and needed by both the registration and the event
         * accessors.
         */
        private static Method updateReceivedEventGetWaystone;
        private static Method knownWaystonesEventGetWaystones;
        private static Class<?> waystoneUpdateReceivedEventClass;
        private static Class<?> knownWaystonesEventClass;

        // Matches the "x=1, y=2, z=3" part of a position's string form.
        private static final Pattern BLOCK_POS_PATTERN = Pattern.compile("x\\s*=\\s*(-?\\d+)\\s*,\\s*y\\s*=\\s*(-?\\d+)\\s*,\\s*z\\s*=\\s*(-?\\d+)");

        private static void ensureInit() throws Exception {
            if (initialized) {
                return;
            }

            // Tries the PlayerWaystoneManager lookup first; if that class or method is missing,
            // the WaystonesAPI lookup is used, and its own failure propagates.
            try {
                Class<?> playerWaystoneManagerClass = Class.forName("net.blay09.mods.waystones.core.PlayerWaystoneManager");
                getActivatedWaystones = playerWaystoneManagerClass.getMethod("getWaystones", Player.class);
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {
                // Fall back to the WaystonesAPI class.
                Class<?> waystonesApiClass = Class.forName("net.blay09.mods.waystones.api.WaystonesAPI");
                getActivatedWaystones = waystonesApiClass.getMethod("getActivatedWaystones", Player.class);
            }

            // These instance methods are later invoked on the raw waystone objects that the events
            // deliver.
            Class<?> iWaystoneClass = Class.forName("net.blay09.mods.waystones.api.IWaystone");
            getWaystoneUid = iWaystoneClass.getMethod("getWaystoneUid");
            getName = iWaystoneClass.getMethod("getName");
            getPos = iWaystoneClass.getMethod("getPos");
            getDimension = iWaystoneClass.getMethod("getDimension");
            isValid = iWaystoneClass.getMethod("isValid");
            isGlobal = iWaystoneClass.getMethod("isGlobal");
            isOwner = iWaystoneClass.getMethod("isOwner", Player.class);
            getOwnerUid = iWaystoneClass.getMethod("getOwnerUid");

            initialized = true;
        }

        /**
         * Independent of ensureInit, so the event accessors work even if only these lookups have
         * been done.
         */
        private static void ensureEventHookInit() throws Exception {
            if (eventHooksInitialized) {
                return;
            }

            Class<?> balmClass = Class.forName("net.blay09.mods.balm.api.Balm");
            Class<?> balmEventsClass = Class.forName("net.blay09.mods.balm.api.event.BalmEvents");
            waystoneUpdateReceivedEventClass = Class.forName("net.blay09.mods.waystones.api.WaystoneUpdateReceivedEvent");
            knownWaystonesEventClass = Class.forName("net.blay09.mods.waystones.api.KnownWaystonesEvent");

            balmGetEvents = balmClass.getMethod("getEvents");
            balmEventsOnEvent = balmEventsClass.getMethod("onEvent", Class.class, Consumer.class);
            updateReceivedEventGetWaystone = waystoneUpdateReceivedEventClass.getMethod("getWaystone");
            knownWaystonesEventGetWaystones = knownWaystonesEventClass.getMethod("getWaystones");

            eventHooksInitialized = true;
        }

        /**
         * Both init steps must succeed before anything is registered; a null event bus throws, so
         * the caller retries on a later tick.
         */
        private static void registerClientEventHooks(WaystoneWaypointClientSync sync) throws Exception {
            ensureInit();
            ensureEventHookInit();

            if (eventHooksRegistered) {
                return;
            }

            // getEvents is static, hence the null target.
            Object events = balmGetEvents.invoke(null);
            if (events == null) {
                throw new IllegalStateException("Waystones Balm event bus unavailable");
            }

            // The method references bind this specific instance, so events reach its queues.
            Consumer<Object> updateConsumer = sync::onWaystoneUpdateReceivedEvent;
            Consumer<Object> knownConsumer = sync::onKnownWaystonesEvent;

            balmEventsOnEvent.invoke(events, waystoneUpdateReceivedEventClass, updateConsumer);
            balmEventsOnEvent.invoke(events, knownWaystonesEventClass, knownConsumer);
            eventHooksRegistered = true;
        }

        private static boolean isVisibleToPlayer(Object waystone, UUID playerUuid) throws Exception {
            ensureInit();

            if (playerUuid == null) {
                return true;
            }

            Object globalValue = isGlobal.invoke(waystone);
            if (globalValue instanceof Boolean global && global) {
                return true;
            }

            Object ownerValue = getOwnerUid.invoke(waystone);
            if (ownerValue instanceof UUID ownerUid) {
                return ownerUid.equals(playerUuid);
            }

            // If we cannot read an owner UUID directly, fall back to `isOwner(Player)`.
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ != null) {
                Object ownerCheck = isOwner.invoke(waystone, minecraft.f_91074_);
                if (ownerCheck instanceof Boolean owner && owner) {
                    return true;
                }
            }

            return false;
        }

        private static Collection<?> getActivatedWaystones(Player player) throws Exception {
            ensureInit();
            return (Collection<?>) getActivatedWaystones.invoke(null, player);
        }

        /**
         * Requires only the event-hook lookups, not the waystone interface lookups.
         */
        private static Object getUpdatedWaystone(Object event) throws Exception {
            ensureEventHookInit();
            return updateReceivedEventGetWaystone.invoke(event);
        }

        private static Collection<?> getKnownWaystones(Object event) throws Exception {
            ensureEventHookInit();
            return (Collection<?>) knownWaystonesEventGetWaystones.invoke(event);
        }

        /**
         * The unchecked cast propagates as an exception if getWaystoneUid returns something other
         * than a UUID; a null result is passed through.
         */
        private static UUID getWaystoneUid(Object waystone) throws Exception {
            ensureInit();
            return (UUID) getWaystoneUid.invoke(waystone);
        }

        private static String getName(Object waystone) throws Exception {
            ensureInit();
            return (String) getName.invoke(waystone);
        }

        @SuppressWarnings("unchecked")
        private static ResourceKey<Level> getDimension(Object waystone) throws Exception {
            ensureInit();
            return (ResourceKey<Level>) getDimension.invoke(waystone);
        }

        /**
         * Any non-Boolean or false result counts as invalid.
         */
        private static boolean isValidWaystone(Object waystone) throws Exception {
            ensureInit();
            Object value = isValid.invoke(waystone);
            return value instanceof Boolean valid && valid;
        }

        /**
         * Each of getX, getY and getZ runs getCoordinates on its own, so building one snapshot
         * reads the position three times.
         */
        private static int getX(Object waystone) throws Exception {
            return getCoordinates(waystone)[0];
        }

        private static int getY(Object waystone) throws Exception {
            return getCoordinates(waystone)[1];
        }

        private static int getZ(Object waystone) throws Exception {
            return getCoordinates(waystone)[2];
        }

        /**
         * Returns {x, y, z}; a null position or an unparseable string throws, and the calling
         * event handler catches that and logs it once.
         */
        private static int[] getCoordinates(Object waystone) throws Exception {
            ensureInit();
            Object pos = getPos.invoke(waystone);
            if (pos == null) {
                throw new IllegalStateException("Waystone position is null");
            }

            // Use the BlockPos directly when available, otherwise parse its string form.
            if (pos instanceof BlockPos blockPos) {
                return new int[]{blockPos.m_123341_(), blockPos.m_123342_(), blockPos.m_123343_()};
            }

            // Parses the string form of any other position type. Example: "BlockPos{x=10, y=64,
            // z=-5}" gives {10, 64, -5}; find() allows text around the match.
            String text = String.valueOf(pos);
            Matcher matcher = BLOCK_POS_PATTERN.matcher(text);
            if (matcher.find()) {
                int x = Integer.parseInt(matcher.group(1));
                int y = Integer.parseInt(matcher.group(2));
                int z = Integer.parseInt(matcher.group(3));
                return new int[]{x, y, z};
            }

            throw new IllegalStateException("Unable to parse waystone position: " + text);
        }
    }

    /**
     * Resolves Xaero classes by name and holds static batching state keyed by manager identity, so
     * managers are compared by reference, not by equals.
     */
    private static final class XaeroReflection {
        private static boolean initialized;
        /**
         * True only between beginBatchUpdate and flushBatchUpdate; while true,
         * requestWaypointUpdate records work instead of doing it.
         */
        private static boolean batchingUpdates;
        private static final Set<Object> dirtyManagers = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * The dimensions changed per manager in the current batch, each saved once at flush.
         */
        private static final Map<Object, Set<ResourceKey<Level>>> dirtyDimensionsByManager = new IdentityHashMap<>();
        /**
         * Managers with a per-dimension save that still await a full saveAllWorlds.
         */
        private static final Set<Object> pendingFullSaveManagers = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Time of the last full save per manager, used for the cooldown; a missing entry counts as
         * 0, so the first full save is never blocked.
         */
        private static final Map<Object, Long> lastFullSaveMsByManager = new IdentityHashMap<>();

        private static Method getCurrentSession;
        private static Method getWaypointsManager;
        private static Method getWorldManagerIO;
        private static Method getWaypointMap;
        private static Method getWaypointsSetDirect;
        private static Method getDimensionDirectoryName;
        private static Method getCurrentContainerIDByDimension;
        private static Method getCurrentWorldIDByDimension;
        private static Method getCurrentWorld;
        private static Method addWorld;
        private static Method updateWaypoints;
        private static Method saveWorld;
        private static Method saveAllWorlds;
        private static Method getWorldFile;
        private static Method waypointWorldGetDimId;
        private static Method containerGetAllWorlds;
        private static Method getCurrentSet;

        private static Method setGetWaypoints;
        private static Method setAdd;
        private static Method setRemove;

        private static Constructor<?> waypointCtor;
        private static Method waypointGetX;
        private static Method waypointGetY;
        private static Method waypointGetZ;
        private static Method waypointGetName;
        private static Method waypointSetName;
        private static Method waypointSetInitials;

        /**
         * All Xaero handles are resolved together, and initialized is set only at the end, so any
         * missing class or method fails every caller until a later call succeeds.
         */
        private static void ensureInit() throws Exception {
            if (initialized) {
                return;
            }

            Class<?> sessionClass = Class.forName("xaero.common.XaeroMinimapSession");
            Class<?> waypointsManagerClass = Class.forName("xaero.common.minimap.waypoints.WaypointsManager");
            Class<?> waypointWorldClass = Class.forName("xaero.common.minimap.waypoints.WaypointWorld");
            Class<?> waypointSetClass = Class.forName("xaero.hud.minimap.waypoint.set.WaypointSet");
            Class<?> waypointClass = Class.forName("xaero.common.minimap.waypoints.Waypoint");
            Class<?> minimapWorldClass = Class.forName("xaero.hud.minimap.world.MinimapWorld");
            Class<?> minimapWorldManagerIOClass = Class.forName("xaero.hud.minimap.world.io.MinimapWorldManagerIO");

            getCurrentSession = sessionClass.getMethod("getCurrentSession");
            getWaypointsManager = sessionClass.getMethod("getWaypointsManager");
            getWorldManagerIO = waypointsManagerClass.getMethod("getWorldManagerIO");
            getWaypointMap = waypointsManagerClass.getMethod("getWaypointMap");
            getWaypointsSetDirect = waypointsManagerClass.getMethod("getWaypoints");
            getDimensionDirectoryName = waypointsManagerClass.getMethod("getDimensionDirectoryName", ResourceKey.class);
            getCurrentContainerIDByDimension = waypointsManagerClass.getMethod("getCurrentContainerID", String.class);
            getCurrentWorldIDByDimension = waypointsManagerClass.getMethod("getCurrentWorldID", String.class);
            getCurrentWorld = waypointsManagerClass.getMethod("getCurrentWorld", String.class, String.class);
            addWorld = waypointsManagerClass.getMethod("addWorld", String.class, String.class);
            updateWaypoints = waypointsManagerClass.getMethod("updateWaypoints");
            saveWorld = minimapWorldManagerIOClass.getMethod("saveWorld", minimapWorldClass);
            saveAllWorlds = minimapWorldManagerIOClass.getMethod("saveAllWorlds", Class.forName("xaero.hud.minimap.module.MinimapSession"));
            getWorldFile = minimapWorldManagerIOClass.getMethod("getWorldFile", minimapWorldClass);
            getCurrentSet = waypointWorldClass.getMethod("getCurrentSet");
            waypointWorldGetDimId = waypointWorldClass.getMethod("getDimId");
            Class<?> waypointWorldContainerClass = Class.forName("xaero.common.minimap.waypoints.WaypointWorldContainer");
            containerGetAllWorlds = waypointWorldContainerClass.getMethod("getAllWorlds");

            setGetWaypoints = waypointSetClass.getMethod("getWaypoints");
            setAdd = waypointSetClass.getMethod("add", waypointClass);
            setRemove = waypointSetClass.getMethod("remove", waypointClass);

            // Constructor taking x, y, z, name, initials and an int color, matching the arguments
            // built in upsertWaypointInSet.
            waypointCtor = waypointClass.getConstructor(int.class, int.class, int.class, String.class, String.class, int.class);
            waypointGetX = waypointClass.getMethod("getX");
            waypointGetY = waypointClass.getMethod("getY");
            waypointGetZ = waypointClass.getMethod("getZ");
            waypointGetName = waypointClass.getMethod("getName");
            waypointSetName = waypointClass.getMethod("setName", String.class);
            waypointSetInitials = waypointClass.getMethod("setInitials", String.class);

            initialized = true;
        }

        /**
         * Clears any leftovers so that only the changes of the coming pass are flushed.
         */
        private static void beginBatchUpdate() {
            batchingUpdates = true;
            dirtyManagers.clear();
            dirtyDimensionsByManager.clear();
        }

        /**
         * For each dirty manager, refreshes its waypoints, saves each dirty dimension and may do a
         * full save. It is a no-op if no batch is open, and the state is cleared in finally
         * whatever happens.
         */
        private static void flushBatchUpdate() {
            if (!batchingUpdates) {
                return;
            }

            try {
                // A throw for one manager stops the loop, and the rest of the managers of this
                // batch are not flushed.
                for (Object manager : dirtyManagers) {
                    updateWaypoints.invoke(manager);
                    saveDirtyWorlds(manager);
                    flushFullSaveIfNeeded(manager, false, true);
                }
            } catch (Throwable t) {
                LOGGER.debug("Waystones-Xaero batched waypoint update failed", t);
            } finally {
                dirtyManagers.clear();
                dirtyDimensionsByManager.clear();
                batchingUpdates = false;
            }
        }

        /**
         * Outside a batch, the refresh, dimension save and possible full save happen immediately
         * for each change.
         */
        private static void requestWaypointUpdate(Object manager, ResourceKey<Level> dimension) throws Exception {
            if (batchingUpdates) {
                dirtyManagers.add(manager);
                markDirtyDimension(manager, dimension);
                return;
            }

            updateWaypoints.invoke(manager);
            saveDimensionWorld(manager, dimension);
            flushFullSaveIfNeeded(manager, false, true);
        }

        /**
         * A null manager or dimension is ignored, so no dimension save is scheduled for it.
         */
        private static void markDirtyDimension(Object manager, ResourceKey<Level> dimension) {
            if (manager == null || dimension == null) {
                return;
            }

            Set<ResourceKey<Level>> dimensions = dirtyDimensionsByManager.computeIfAbsent(manager, ignored -> new HashSet<>());
            dimensions.add(dimension);
        }

        private static void saveDirtyWorlds(Object manager) {
            Set<ResourceKey<Level>> dimensions = dirtyDimensionsByManager.get(manager);
            if (dimensions == null || dimensions.isEmpty()) {
                return;
            }

            // Each dimension has its own try, so one failed save does not prevent the others.
            for (ResourceKey<Level> dimension : dimensions) {
                try {
                    saveDimensionWorld(manager, dimension);
                } catch (Throwable t) {
                    LOGGER.debug("Waystones-Xaero world save failed for dimension {}", dimension != null ? dimension.m_135782_() : "<null>", t);
                }
            }
        }

        /**
         * Saves the single Xaero world that holds the dimension's waypoints and marks the manager
         * for a later full save.
         */
        private static void saveDimensionWorld(Object manager, ResourceKey<Level> dimension) throws Exception {
            if (manager == null || dimension == null) {
                return;
            }

            // Looks up an existing world without creating one; only for the dimension the client
            // is in does it fall back to the auto world, which can create one.
            Object world = resolveWaypointWorld(manager, dimension, false);
            if (world == null && isActiveClientDimension(dimension)) {
                world = resolveAutoWaypointWorld(manager);
            }

            if (world == null) {
                LOGGER.info("Waystones-Xaero skipped save for {}: Xaero target world is not loaded", dimension.m_135782_());
                return;
            }
            Object worldManagerIO = getWorldManagerIO.invoke(manager);
            if (worldManagerIO != null) {
                Path worldFile = null;
                try {
                    // The file path is only used in the log message, so failing to resolve it does
                    // not stop the save.
                    Object worldFileObject = getWorldFile.invoke(worldManagerIO, world);
                    if (worldFileObject instanceof Path path) {
                        worldFile = path;
                    }
                } catch (Throwable t) {
                    LOGGER.info("Waystones-Xaero could not resolve world file path for {}", dimension.m_135782_());
                }

                saveWorld.invoke(worldManagerIO, world);
                LOGGER.info("Waystones-Xaero persisted waypoints for {}{}", dimension.m_135782_(), worldFile != null ? " -> " + worldFile : "");
                // Any successful per-dimension save makes the manager eligible for the next full
                // save.
                pendingFullSaveManagers.add(manager);
            } else {
                LOGGER.info("Waystones-Xaero skipped save for {}: worldManagerIO unavailable", dimension.m_135782_());
            }
        }

        /**
         * Runs saveAllWorlds for a manager pending a full save. force bypasses the config that
         * limits full saves to dimension switches and logout; respectCooldownWhenForced decides
         * whether a forced call still waits for the cooldown.
         */
        private static void flushFullSaveIfNeeded(Object manager, boolean force, boolean respectCooldownWhenForced) {
            if (manager == null || !pendingFullSaveManagers.contains(manager)) {
                return;
            }

            // Unforced calls, as from a batch flush, stop here when full saves are limited to
            // dimension switches and logout.
            if (!force && WaystonesXaeroCompatConfig.isFullSaveOnlyOnDimensionSwitchAndLogout()) {
                return;
            }

            long now = System.currentTimeMillis();
            long last = lastFullSaveMsByManager.getOrDefault(manager, 0L);
            // The cooldown never drops below one second; for example a configured 0 or 500 becomes
            // 1000 ms.
            long cooldownMs = Math.max(1000L, WaystonesXaeroCompatConfig.getFullSaveCooldownMillis());
            // Unforced calls always respect the cooldown; forced calls do so only if asked, as
            // with crash protection.
            if ((!force || respectCooldownWhenForced) && now - last < cooldownMs) {
                return;
            }

            try {
                Object worldManagerIO = getWorldManagerIO.invoke(manager);
                if (worldManagerIO == null) {
                    return;
                }
                saveAllWorlds.invoke(worldManagerIO, manager);
                // The manager leaves the pending set only on success, so a failed full save is
                // tried again by a later call.
                lastFullSaveMsByManager.put(manager, now);
                pendingFullSaveManagers.remove(manager);
                LOGGER.info("Waystones-Xaero forced saveAllWorlds");
            } catch (Throwable t) {
                LOGGER.debug("Waystones-Xaero saveAllWorlds failed", t);
            }
        }

        /**
         * unconditional=true marks the current manager pending, so a full save is attempted even
         * without earlier per-dimension saves; with false it only finishes a pending one.
         */
        private static void flushAllWorldsNow(boolean unconditional, boolean respectCooldownWhenForced) {
            try {
                ensureInit();
                Object session = getCurrentSession.invoke(null);
                if (session == null) {
                    return;
                }
                Object manager = getWaypointsManager.invoke(session);
                if (manager == null) {
                    return;
                }

                // Must come before flushFullSaveIfNeeded, which returns at once for managers that
                // are not pending.
                if (unconditional) {
                    pendingFullSaveManagers.add(manager);
                }
                flushFullSaveIfNeeded(manager, true, respectCooldownWhenForced);
            } catch (Throwable t) {
                LOGGER.debug("Waystones-Xaero final saveAllWorlds flush failed", t);
            }
        }

        /**
         * Drops every manager reference so the next session starts with no pending saves and no
         * cooldown history.
         */
        private static void clearSessionCaches() {
            dirtyManagers.clear();
            dirtyDimensionsByManager.clear();
            pendingFullSaveManagers.clear();
            lastFullSaveMsByManager.clear();
            batchingUpdates = false;
        }

        /**
         * False when there is no Minecraft instance, no level in f_91073_ or no dimension.
         */
        private static boolean isActiveClientDimension(ResourceKey<Level> dimension) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft == null || minecraft.f_91073_ == null || dimension == null) {
                return false;
            }
            return Objects.equals(minecraft.f_91073_.m_46472_(), dimension);
        }

        /**
         * Writes one waystone into every relevant Xaero set. UPDATED from a set is reported as
         * ADDED, an error counts only if no set changed, and DEFERRED means no set was available.
         */
        private static SyncResult ensureWaypoint(UUID uid, WaystoneSnapshot previous, String name, int x, int y, int z, ResourceKey<Level> dimension, ResourceKey<Level> currentDimension) {
            try {
                ensureInit();
                Object session = getCurrentSession.invoke(null);
                if (session == null) {
                    return SyncResult.DEFERRED;
                }

                Object manager = getWaypointsManager.invoke(session);
                if (manager == null) {
                    return SyncResult.DEFERRED;
                }

                boolean sameDimension = Objects.equals(dimension, currentDimension);
                // The direct set is used only for the dimension the player is in; other dimensions
                // rely on an already loaded world, which is never created here.
                Object directSet = sameDimension ? getWaypointsSetDirect.invoke(manager) : null;
                Object worldSet = resolveWaypointSetExisting(manager, dimension);
                if (!sameDimension && worldSet == null) {
                    LOGGER.info("Waystones-Xaero deferred cross-dimension update for {}: Xaero world not loaded", dimension.m_135782_());
                }
                // The identity set holds each set object once, so if the direct set and the world
                // set are the same object the waystone is written only once.
                Set<Object> targetSets = Collections.newSetFromMap(new IdentityHashMap<>());
                if (directSet != null) {
                    targetSets.add(directSet);
                }
                if (worldSet != null) {
                    targetSets.add(worldSet);
                }

                boolean attempted = false;
                boolean changed = false;
                boolean hadError = false;
                for (Object targetSet : targetSets) {
                    attempted = true;
                    // Removing the old waypoint first means a renamed or moved waystone does not
                    // leave its previous waypoint behind.
                    removePreviousSnapshotIfChanged(manager, targetSet, previous, name, x, y, z, dimension);
                    SyncResult setResult = upsertWaypointInSet(manager, targetSet, uid, name, x, y, z, dimension);
                    if (setResult == SyncResult.ADDED || setResult == SyncResult.UPDATED) {
                        changed = true;
                    } else if (setResult == SyncResult.ERROR) {
                        hadError = true;
                    }
                }

                if (changed) {
                    return SyncResult.ADDED;
                }

                if (hadError) {
                    return SyncResult.ERROR;
                }

                // Example: a cross-dimension waystone with no loaded world has no target sets and
                // gives DEFERRED, so it stays queued.
                return attempted ? SyncResult.ALREADY_PRESENT : SyncResult.DEFERRED;
            } catch (Throwable t) {
                LOGGER.debug("Waystones-Xaero waypoint reflection failed", t);
                return SyncResult.ERROR;
            }
        }

        /**
         * Removes the waypoint of the previous snapshot, matched by its name and coordinates, only
         * when name, position or dimension differ; a waypoint renamed inside Xaero is not matched
         * and stays.
         */
        private static void removePreviousSnapshotIfChanged(Object manager, Object waypointSet, WaystoneSnapshot previous, String name, int x, int y, int z, ResourceKey<Level> dimension)
                throws Exception {
            if (previous == null || waypointSet == null) {
                return;
            }

            boolean samePoint = previous.x() == x
                    && previous.y() == y
                    && previous.z() == z
                    && Objects.equals(previous.name(), name)
                    && Objects.equals(previous.dimension(), dimension);
            if (samePoint) {
                return;
            }

            removeWaypointInSet(manager, waypointSet, previous.name(), previous.x(), previous.y(), previous.z(), previous.dimension());
        }

        /**
         * Asks Xaero for the current container and world IDs, first with a null dimension argument
         * and then with an empty string, and creates the world through addWorld if it does not
         * exist yet.
         */
        private static Object resolveAutoWaypointWorld(Object manager) throws Exception {
            // Wrapping null in an array passes one null argument; a bare null would be taken as an
            // empty argument list.
            String containerId = (String) getCurrentContainerIDByDimension.invoke(manager, new Object[]{null});
            String worldId = (String) getCurrentWorldIDByDimension.invoke(manager, new Object[]{null});

            if (containerId == null || worldId == null) {
                containerId = (String) getCurrentContainerIDByDimension.invoke(manager, "");
                worldId = (String) getCurrentWorldIDByDimension.invoke(manager, "");
            }

            if (containerId == null || worldId == null) {
                return null;
            }

            // Either ID being null returned above, so both are set here.
            Object world = getCurrentWorld.invoke(manager, containerId, worldId);
            if (world == null) {
                world = addWorld.invoke(manager, containerId, worldId);
            }
            return world;
        }

        private static Object resolveAutoWaypointSet(Object manager) throws Exception {
            Object world = resolveAutoWaypointWorld(manager);
            if (world == null) {
                return null;
            }
            return getCurrentSet.invoke(world);
        }

        private static Object resolveWaypointWorld(Object manager, ResourceKey<Level> dimension) throws Exception {
            return resolveWaypointWorld(manager, dimension, true);
        }

        /**
         * A null dimension goes to the auto world, which may create a world even when allowCreate
         * is false.
         */
        private static Object resolveWaypointWorld(Object manager, ResourceKey<Level> dimension, boolean allowCreate) throws Exception {
            if (dimension == null) {
                return resolveAutoWaypointWorld(manager);
            }

            // An existing world with a matching dimension ID is preferred over the current
            // container and world IDs.
            Object existing = findExistingWaypointWorldByDimension(manager, dimension);
            if (existing != null) {
                return existing;
            }

            if (!allowCreate) {
                return null;
            }

            // Maps the dimension key to Xaero's directory name; a null or empty name means no
            // world can be resolved.
            String dimensionDirectory = (String) getDimensionDirectoryName.invoke(manager, dimension);
            if (dimensionDirectory == null || dimensionDirectory.isEmpty()) {
                return null;
            }

            String containerId = (String) getCurrentContainerIDByDimension.invoke(manager, dimensionDirectory);
            String worldId = (String) getCurrentWorldIDByDimension.invoke(manager, dimensionDirectory);
            if (containerId == null || worldId == null) {
                return null;
            }

            Object world = getCurrentWorld.invoke(manager, containerId, worldId);
            if (world == null) {
                world = addWorld.invoke(manager, containerId, worldId);
            }
            return world;
        }

        /**
         * Walks every container in the manager's waypoint map and returns the first world whose
         * getDimId equals the key; containers or world lists of an unexpected type are skipped.
         */
        private static Object findExistingWaypointWorldByDimension(Object manager, ResourceKey<Level> dimension) throws Exception {
            if (manager == null || dimension == null) {
                return null;
            }

            Object waypointMapObject = getWaypointMap.invoke(manager);
            if (!(waypointMapObject instanceof Map<?, ?> waypointMap) || waypointMap.isEmpty()) {
                return null;
            }

            for (Object container : waypointMap.values()) {
                if (container == null) {
                    continue;
                }

                Object worldsObject = containerGetAllWorlds.invoke(container);
                if (!(worldsObject instanceof Iterable<?> worlds)) {
                    continue;
                }

                for (Object world : worlds) {
                    if (world == null) {
                        continue;
                    }

                    Object worldDim = waypointWorldGetDimId.invoke(world);
                    if (Objects.equals(worldDim, dimension)) {
                        return world;
                    }
                }
            }

            return null;
        }

        private static Object resolveWaypointSet(Object manager, ResourceKey<Level> dimension) throws Exception {
            Object world = resolveWaypointWorld(manager, dimension);
            if (world == null) {
                return null;
            }
            return getCurrentSet.invoke(world);
        }

        /**
         * Never creates a world; returns the current set of an existing world, or null.
         */
        private static Object resolveWaypointSetExisting(Object manager, ResourceKey<Level> dimension) throws Exception {
            Object world = resolveWaypointWorld(manager, dimension, false);
            if (world == null) {
                return null;
            }
            return getCurrentSet.invoke(world);
        }

        /**
         * Keeps exactly one waypoint at these coordinates and removes other waypoints at the same
         * X and Z within one block of Y. Example with y 65: waypoints at 64 and 66 are removed,
         * and the one at 65 is kept and renamed if needed.
         */
        private static SyncResult upsertWaypointInSet(Object manager, Object waypointSet, UUID uid, String name, int x, int y, int z, ResourceKey<Level> dimension) throws Exception {
            if (waypointSet == null) {
                return SyncResult.DEFERRED;
            }

            Object existingWaypoint = findWaypointByCoordinates(waypointSet, x, y, z);
            // Both lookups run before any change, so the nearby list includes the exact match,
            // which the loop below skips by reference.
            List<Object> nearbyYOffsetWaypoints = findWaypointsByXZAndNearbyY(waypointSet, x, y, z);

            if (existingWaypoint != null) {
                String existingName = (String) waypointGetName.invoke(existingWaypoint);
                boolean changed = false;
                if (!Objects.equals(existingName, name)) {
                    waypointSetName.invoke(existingWaypoint, name);
                    waypointSetInitials.invoke(existingWaypoint, initials(name));
                    changed = true;
                }

                // Stray neighbours count as a change even when the name already matched.
                for (Object wp : nearbyYOffsetWaypoints) {
                    if (wp == existingWaypoint) {
                        continue;
                    }
                    setRemove.invoke(waypointSet, wp);
                    changed = true;
                }

                if (changed) {
                    requestWaypointUpdate(manager, dimension);
                    return SyncResult.UPDATED;
                }
                return SyncResult.ALREADY_PRESENT;
            }

            // No exact match: neighbours are removed and replaced by one new waypoint at the exact
            // position.
            if (!nearbyYOffsetWaypoints.isEmpty()) {
                for (Object wp : nearbyYOffsetWaypoints) {
                    setRemove.invoke(waypointSet, wp);
                }
            }

            // The color comes from the uid hash, or from the coordinates when the uid is null, so
            // the same waystone keeps the same color.
            Object waypoint = waypointCtor.newInstance(x, y, z, name, initials(name), chooseColor(uid, x, y, z));
            setAdd.invoke(waypointSet, waypoint);
            requestWaypointUpdate(manager, dimension);
            // Replacing neighbours is reported as UPDATED; only a waypoint added with no
            // neighbours is ADDED.
            return nearbyYOffsetWaypoints.isEmpty() ? SyncResult.ADDED : SyncResult.UPDATED;
        }

        /**
         * Removes the waypoint matching the snapshot's name and coordinates from the same sets
         * that ensureWaypoint writes to; ALREADY_PRESENT here means searched but not found.
         */
        private static SyncResult removeWaypoint(WaystoneSnapshot snapshot, ResourceKey<Level> currentDimension) {
            try {
                ensureInit();
                Object session = getCurrentSession.invoke(null);
                if (session == null) {
                    return SyncResult.DEFERRED;
                }

                Object manager = getWaypointsManager.invoke(session);
                if (manager == null) {
                    return SyncResult.DEFERRED;
                }

                boolean sameDimension = Objects.equals(snapshot.dimension(), currentDimension);
                Object directSet = sameDimension ? getWaypointsSetDirect.invoke(manager) : null;
                Object worldSet = resolveWaypointSetExisting(manager, snapshot.dimension());
                if (!sameDimension && worldSet == null) {
                    LOGGER.info("Waystones-Xaero deferred cross-dimension removal for {}: Xaero world not loaded", snapshot.dimension().m_135782_());
                }

                Set<Object> targetSets = Collections.newSetFromMap(new IdentityHashMap<>());
                if (directSet != null) {
                    targetSets.add(directSet);
                }
                if (worldSet != null) {
                    targetSets.add(worldSet);
                }

                boolean removed = false;
                boolean attempted = false;
                for (Object targetSet : targetSets) {
                    attempted = true;
                    // The removal call comes before the OR, so it runs on every set even after an
                    // earlier set succeeded.
                    removed = removeWaypointInSet(manager, targetSet, snapshot.name(), snapshot.x(), snapshot.y(), snapshot.z(), snapshot.dimension()) || removed;
                }

                if (removed) {
                    return SyncResult.REMOVED;
                }

                return attempted ? SyncResult.ALREADY_PRESENT : SyncResult.DEFERRED;
            } catch (Throwable t) {
                LOGGER.debug("Waystones-Xaero waypoint removal failed", t);
                return SyncResult.ERROR;
            }
        }

        /**
         * Same set selection as removeWaypoint, but the match ignores the name and takes the first
         * waypoint at the exact coordinates.
         */
        private static SyncResult removeWaypointByCoordinates(int x, int y, int z, ResourceKey<Level> dimension, ResourceKey<Level> currentDimension) {
            try {
                ensureInit();
                Object session = getCurrentSession.invoke(null);
                if (session == null) {
                    return SyncResult.DEFERRED;
                }

                Object manager = getWaypointsManager.invoke(session);
                if (manager == null) {
                    return SyncResult.DEFERRED;
                }

                boolean sameDimension = Objects.equals(dimension, currentDimension);
                Object directSet = sameDimension ? getWaypointsSetDirect.invoke(manager) : null;
                Object worldSet = resolveWaypointSetExisting(manager, dimension);
                if (!sameDimension && worldSet == null) {
                    LOGGER.info("Waystones-Xaero deferred cross-dimension removal for {}: Xaero world not loaded", dimension.m_135782_());
                }

                Set<Object> targetSets = Collections.newSetFromMap(new IdentityHashMap<>());
                if (directSet != null) {
                    targetSets.add(directSet);
                }
                if (worldSet != null) {
                    targetSets.add(worldSet);
                }

                boolean removed = false;
                boolean attempted = false;
                for (Object targetSet : targetSets) {
                    attempted = true;
                    removed = removeWaypointInSetByCoordinates(manager, targetSet, x, y, z, dimension) || removed;
                }

                if (removed) {
                    return SyncResult.REMOVED;
                }

                return attempted ? SyncResult.ALREADY_PRESENT : SyncResult.DEFERRED;
            } catch (Throwable t) {
                LOGGER.debug("Waystones-Xaero coordinate fallback removal failed", t);
                return SyncResult.ERROR;
            }
        }

        /**
         * Same set selection as the other removals; each set removes at most one candidate chosen
         * by removeWaypointInSetByBestYAtXZ.
         */
        private static SyncResult removeWaypointByBestYAtXZ(LocalPlayer player, int x, int expectedY, int z, ResourceKey<Level> dimension, ResourceKey<Level> currentDimension) {
            try {
                ensureInit();
                Object session = getCurrentSession.invoke(null);
                if (session == null) {
                    return SyncResult.DEFERRED;
                }

                Object manager = getWaypointsManager.invoke(session);
                if (manager == null) {
                    return SyncResult.DEFERRED;
                }

                boolean sameDimension = Objects.equals(dimension, currentDimension);
                Object directSet = sameDimension ? getWaypointsSetDirect.invoke(manager) : null;
                Object worldSet = resolveWaypointSetExisting(manager, dimension);
                if (!sameDimension && worldSet == null) {
                    LOGGER.info("Waystones-Xaero deferred cross-dimension removal for {}: Xaero world not loaded", dimension.m_135782_());
                }

                Set<Object> targetSets = Collections.newSetFromMap(new IdentityHashMap<>());
                if (directSet != null) {
                    targetSets.add(directSet);
                }
                if (worldSet != null) {
                    targetSets.add(worldSet);
                }

                boolean removed = false;
                boolean attempted = false;
                for (Object targetSet : targetSets) {
                    attempted = true;
                    removed = removeWaypointInSetByBestYAtXZ(manager, targetSet, player, x, expectedY, z, dimension) || removed;
                }

                if (removed) {
                    return SyncResult.REMOVED;
                }

                return attempted ? SyncResult.ALREADY_PRESENT : SyncResult.DEFERRED;
            } catch (Throwable t) {
                LOGGER.debug("Waystones-Xaero safe XZ fallback removal failed", t);
                return SyncResult.ERROR;
            }
        }

        /**
         * Removes the first waypoint whose name and coordinates both match, and requests a refresh
         * only when something was removed.
         */
        private static boolean removeWaypointInSet(Object manager, Object waypointSet, String name, int x, int y, int z, ResourceKey<Level> dimension) throws Exception {
            if (waypointSet == null) {
                return false;
            }

            Object waypoint = findWaypointByCoordinatesAndName(waypointSet, name, x, y, z);
            if (waypoint == null) {
                return false;
            }

            setRemove.invoke(waypointSet, waypoint);
            requestWaypointUpdate(manager, dimension);
            return true;
        }

        private static boolean removeWaypointInSetByCoordinates(Object manager, Object waypointSet, int x, int y, int z, ResourceKey<Level> dimension) throws Exception {
            if (waypointSet == null) {
                return false;
            }

            Object waypoint = findWaypointByCoordinates(waypointSet, x, y, z);
            if (waypoint == null) {
                return false;
            }

            setRemove.invoke(waypointSet, waypoint);
            requestWaypointUpdate(manager, dimension);
            return true;
        }

        /**
         * Among waypoints at this X and Z, removes the one whose Y is closest to expectedY,
         * skipping any whose inferred waystone block still looks present.
         */
        private static boolean removeWaypointInSetByBestYAtXZ(Object manager, Object waypointSet, LocalPlayer player, int x, int expectedY, int z, ResourceKey<Level> dimension) throws Exception {
            if (waypointSet == null) {
                return false;
            }

            Iterable<?> waypoints = (Iterable<?>) setGetWaypoints.invoke(waypointSet);
            if (waypoints == null) {
                return false;
            }

            int offset = WaystonesXaeroCompatConfig.getWaypointYOffset();
            Object bestCandidate = null;
            int bestDelta = Integer.MAX_VALUE;

            for (Object wp : waypoints) {
                int wx = (Integer) waypointGetX.invoke(wp);
                int wy = (Integer) waypointGetY.invoke(wp);
                int wz = (Integer) waypointGetZ.invoke(wp);

                if (wx != x || wz != z) {
                    continue;
                }

                // Undoes the config offset to find the block the waypoint was created for.
                // Example: waypoint y 65 with offset 1 checks the block at y 64.
                int inferredWaystoneY = wy - offset;
                if (isLikelyWaystoneBlockPresent(player, x, inferredWaystoneY, z)) {
                    continue;
                }

                // A strict less-than keeps the first candidate on a tie. Example: expectedY 65
                // with candidates at 63 and 66 picks 66, with delta 1.
                int delta = Math.abs(wy - expectedY);
                if (bestCandidate == null || delta < bestDelta) {
                    bestCandidate = wp;
                    bestDelta = delta;
                }
            }

            if (bestCandidate == null) {
                return false;
            }

            setRemove.invoke(waypointSet, bestCandidate);
            requestWaypointUpdate(manager, dimension);
            return true;
        }

        /**
         * Linear scan returning the first waypoint with equal coordinates and name, compared with
         * Objects.equals, so a null name matches only a null name.
         */
        private static Object findWaypointByCoordinatesAndName(Object waypointSet, String name, int x, int y, int z) throws Exception {
            Iterable<?> waypoints = (Iterable<?>) setGetWaypoints.invoke(waypointSet);
            if (waypoints == null) {
                return null;
            }

            for (Object wp : waypoints) {
                int wx = (Integer) waypointGetX.invoke(wp);
                int wy = (Integer) waypointGetY.invoke(wp);
                int wz = (Integer) waypointGetZ.invoke(wp);
                String wn = (String) waypointGetName.invoke(wp);

                if (wx == x && wy == y && wz == z && Objects.equals(wn, name)) {
                    return wp;
                }
            }

            return null;
        }

        /**
         * floorMod keeps the result in 0..15 even for negative hashes; for example a seed of -3
         * gives 13.
         */
        private static int chooseColor(UUID uid, int x, int y, int z) {
            int seed = uid != null ? uid.hashCode() : Objects.hash(x, y, z);
            return Math.floorMod(seed, 16);
        }

        /**
         * Linear scan returning the first waypoint at exactly these coordinates; any duplicates
         * after it are not seen.
         */
        private static Object findWaypointByCoordinates(Object waypointSet, int x, int y, int z) throws Exception {
            Iterable<?> waypoints = (Iterable<?>) setGetWaypoints.invoke(waypointSet);
            if (waypoints == null) {
                return null;
            }

            for (Object wp : waypoints) {
                int wx = (Integer) waypointGetX.invoke(wp);
                int wy = (Integer) waypointGetY.invoke(wp);
                int wz = (Integer) waypointGetZ.invoke(wp);

                if (wx == x && wy == y && wz == z) {
                    return wp;
                }
            }

            return null;
        }

        /**
         * Gathers every waypoint at the same X and Z whose Y is within one block, the exact Y
         * included; an empty list is returned when the set yields no waypoints.
         */
        private static List<Object> findWaypointsByXZAndNearbyY(Object waypointSet, int x, int y, int z) throws Exception {
            List<Object> matches = new ArrayList<>();
            Iterable<?> waypoints = (Iterable<?>) setGetWaypoints.invoke(waypointSet);
            if (waypoints == null) {
                return matches;
            }

            for (Object wp : waypoints) {
                int wx = (Integer) waypointGetX.invoke(wp);
                int wy = (Integer) waypointGetY.invoke(wp);
                int wz = (Integer) waypointGetZ.invoke(wp);

                if (wx == x && wz == z && Math.abs(wy - y) <= 1) {
                    matches.add(wp);
                }
            }

            return matches;
        }
    }

    /**
     * Logs the missing-class warning with its stack trace only once per session; the flag is reset
     * on logout.
     */
    private void warnMissingOnce(Throwable t) {
        if (warnedMissingMod) {
            return;
        }
        warnedMissingMod = true;
        LOGGER.warn("Waystones or Xaero classes missing, sync disabled for current session", t);
    }

    /**
     * Informational only; DEFERRED entries stay queued and are retried each tick without repeating
     * this message.
     */
    private void warnXaeroNotReadyOnce() {
        if (warnedXaeroNotReady) {
            return;
        }
        warnedXaeroNotReady = true;
        LOGGER.info("Xaero waypoint data not ready yet; will retry Waystones sync automatically.");
    }

    /**
     * The stack traces stay at debug level in XaeroReflection; this gives one visible warning per
     * session.
     */
    private void warnXaeroReflectionOnce() {
        if (warnedXaeroReflection) {
            return;
        }
        warnedXaeroReflection = true;
        LOGGER.warn("Waystones-Xaero sync hit a Xaero reflection error; enable debug logs for stack traces.");
    }

    /**
     * Logged once per session with the throwable; later unexpected errors, including those from
     * the event consumers, are suppressed until logout.
     */
    private void warnUnexpectedSyncErrorOnce(Throwable t) {
        if (warnedUnexpectedSyncError) {
            return;
        }
        warnedUnexpectedSyncError = true;
        LOGGER.warn("Waystones-Xaero sync tick failed with an unexpected error", t);
    }
}
