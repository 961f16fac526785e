/*
 * Declares a client-side Forge config spec with five settings under one "sync" section, built once
 * in the static initializer and exposed only through static getters. Each getter reads the current
 * config value on every call rather than caching it, so edits that Forge loads later are picked
 * up. The two second-based settings are returned as milliseconds. The spec must be registered with
 * Forge before the getters are read, which the mod constructor does.
 */
package com.alvano.compat.waystonesxaero;

import net.minecraftforge.common.ForgeConfigSpec;

public final class WaystonesXaeroCompatConfig {
    public static final ForgeConfigSpec CLIENT_SPEC;

    private static final ForgeConfigSpec.IntValue WAYPOINT_Y_OFFSET;
    private static final ForgeConfigSpec.IntValue FULL_SAVE_COOLDOWN_SECONDS;
    private static final ForgeConfigSpec.BooleanValue FULL_SAVE_ONLY_ON_DIM_SWITCH_AND_LOGOUT;
    private static final ForgeConfigSpec.IntValue CRASH_PROTECTION_AUTO_FLUSH_SECONDS;
    private static final ForgeConfigSpec.BooleanValue AUTO_DELETION_ENABLED;

    static {
        // Keys defined between push and pop are nested under "sync", so the setting paths become,
        // for example, sync.waypointYOffset.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.translation("config.waystones_xaero_compat.category.sync")
                .push("sync");

        // Default 2; allowed range is -128 to 320 inclusive.
        WAYPOINT_Y_OFFSET = builder
                .translation("config.waystones_xaero_compat.sync.waypoint_y_offset")
                .comment("Vertical offset applied to generated Xaero waypoints.")
                .defineInRange("waypointYOffset", 2, -128, 320);

        FULL_SAVE_COOLDOWN_SECONDS = builder
                .translation("config.waystones_xaero_compat.sync.full_save_cooldown_seconds")
                .comment("Minimum seconds between full Xaero saveAllWorlds flushes during normal sync.")
                .defineInRange("fullSaveCooldownSeconds", 15, 1, 300);

        FULL_SAVE_ONLY_ON_DIM_SWITCH_AND_LOGOUT = builder
                .translation("config.waystones_xaero_compat.sync.full_save_only_on_dimension_switch_and_logout")
                .comment("If true, full saveAllWorlds runs only when switching dimensions or leaving the world.")
                .define("fullSaveOnlyOnDimensionSwitchAndLogout", true);

        // Zero is both the default and the lower bound, so the periodic forced flush stays off
        // unless a positive value is set.
        CRASH_PROTECTION_AUTO_FLUSH_SECONDS = builder
                .translation("config.waystones_xaero_compat.sync.crash_protection_auto_flush_seconds")
                .comment("Crash-protection autosave interval in seconds. 0 disables periodic forced saveAllWorlds.")
                .defineInRange("crashProtectionAutoFlushSeconds", 0, 0, 300);

        AUTO_DELETION_ENABLED = builder
                .translation("config.waystones_xaero_compat.sync.auto_deletion_enabled")
                .comment("If true, remove Xaero waypoints after player break events confirm the linked waystone was destroyed.")
                .define("autoDeletionEnabled", true);

        builder.pop();
        // Built only after pop closes the section, and assigned last so the spec contains all five
        // settings.
        CLIENT_SPEC = builder.build();
    }

    private WaystonesXaeroCompatConfig() {
    }

    public static int getWaypointYOffset() {
        return WAYPOINT_Y_OFFSET.get();
    }

    public static long getFullSaveCooldownMillis() {
        // The 1000L literal makes the product a long; for example, the default 15 gives 15000 and
        // the maximum 300 gives 300000.
        return FULL_SAVE_COOLDOWN_SECONDS.get() * 1000L;
    }

    public static boolean isFullSaveOnlyOnDimensionSwitchAndLogout() {
        return FULL_SAVE_ONLY_ON_DIM_SWITCH_AND_LOGOUT.get();
    }

    public static long getCrashProtectionAutoFlushIntervalMillis() {
        // A setting of 0 gives 0 ms, which the option's comment defines as disabling the periodic
        // flush.
        return CRASH_PROTECTION_AUTO_FLUSH_SECONDS.get() * 1000L;
    }

    public static boolean isAutoDeletionEnabled() {
        return AUTO_DELETION_ENABLED.get();
    }
}
