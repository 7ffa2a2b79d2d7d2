package com.jaldedor.jakebalanceadditions.config;

/**
 * The in-memory truth for the player-facing feature toggles and their numeric multipliers.
 * <p>
 * Initialised to "everything on, everything ×1.0" (debug flags off); {@link JbaConfig#load()}
 * overwrites these from {@code config/jakebalanceadditions.json}. Most setters mark the
 * config dirty so the change can be persisted by {@link JbaConfig#saveIfDirty()}.
 */
public final class JbaSettings {

    private JbaSettings() {
    }

    /**
     * Each field is volatile and read and written on its own. Nothing groups related fields into
     * one atomic update.
     */
    private static volatile boolean ultBarsEnabled = true;
    private static volatile boolean domainBarEnabled = true;
    private static volatile double ultMultiplier = 1.0;
    private static volatile double domainMultiplier = 1.0;
    private static volatile boolean hitStunEnabled = true;
    private static volatile double hitStunMultiplier = 1.0;
    private static volatile boolean nukeDebug = false;
    private static volatile boolean levelHealthEnabled = true;
    private static volatile boolean modEnabled = true;
    private static volatile boolean gateDebug = false;
    /**
     * Multipliers are held in the range 0.1 to 100. For example, 0 becomes 0.1, 250 becomes 100,
     * and 2.5 stays 2.5.
     */
    private static final double MIN_MULTIPLIER = 0.1;
    private static final double MAX_MULTIPLIER = 100.0;

    /** Master switch for the custom ult bars. */
    public static boolean ultBarsEnabled() {
        return ultBarsEnabled;
    }

    public static void setUltBarsEnabled(boolean enabled) {
        ultBarsEnabled = enabled;
        JbaConfig.markDirty();
    }

    /** Master switch for the domain-expansion bar. */
    public static boolean domainBarEnabled() {
        return domainBarEnabled;
    }

    public static void setDomainBarEnabled(boolean enabled) {
        domainBarEnabled = enabled;
        JbaConfig.markDirty();
    }

    /** Multiplier for the custom ult bars (1.0 = default). */
    public static double ultMultiplier() {
        return ultMultiplier;
    }

    public static void setUltMultiplier(double value) {
        ultMultiplier = clamp(value);
        JbaConfig.markDirty();
    }

    /** Multiplier for the learned domains (1.0 = default). */
    public static double domainMultiplier() {
        return domainMultiplier;
    }

    public static void setDomainMultiplier(double value) {
        domainMultiplier = clamp(value);
        JbaConfig.markDirty();
    }

    /** Master switch for the hit-stun freeze. */
    public static boolean hitStunEnabled() {
        return hitStunEnabled;
    }

    public static void setHitStunEnabled(boolean enabled) {
        hitStunEnabled = enabled;
        JbaConfig.markDirty();
    }

    /** Multiplier for hit-stun duration (1.0 = default). */
    public static double hitStunMultiplier() {
        return hitStunMultiplier;
    }

    public static void setHitStunMultiplier(double value) {
        hitStunMultiplier = clamp(value);
        JbaConfig.markDirty();
    }

    /**
     * Debug toggle for the nuke cast. Not written to the config file.
     */
    public static boolean nukeDebug() {
        return nukeDebug;
    }

    public static void setNukeDebug(boolean enabled) {
        nukeDebug = enabled;
        // Marks the config dirty even though this value is not saved, so toggling it triggers a
        // rewrite of the other settings.
        JbaConfig.markDirty();
    }

    /**
     * Show the level-based bonus health on the player's own health bar.
     */
    public static boolean levelHealthEnabled() {
        return levelHealthEnabled;
    }

    public static void setLevelHealthEnabled(boolean enabled) {
        levelHealthEnabled = enabled;
        JbaConfig.markDirty();
    }

    /**
     * Master switch for the mod's gameplay gates.
     */
    public static boolean modEnabled() {
        return modEnabled;
    }

    public static void setModEnabled(boolean enabled) {
        modEnabled = enabled;
        JbaConfig.markDirty();
    }

    /**
     * Debug toggle for the gate logic. Kept out of the persisted config.
     */
    public static boolean gateDebug() {
        return gateDebug;
    }

    public static void setGateDebug(boolean enabled) {
        // Does not mark the config dirty, because nothing about this flag is persisted.
        gateDebug = enabled;
    }

    private static double clamp(double value) {
        // NaN and infinities go back to 1.0. Math.max and Math.min would otherwise carry NaN
        // straight through.
        if (!Double.isFinite(value)) {
            return 1.0;
        }
        return Math.max(MIN_MULTIPLIER, Math.min(MAX_MULTIPLIER, value));
    }
}
