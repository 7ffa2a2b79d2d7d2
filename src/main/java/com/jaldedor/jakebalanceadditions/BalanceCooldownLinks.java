/*
 * Keeps each player's Innate-menu ability casts in line with cooldowns configured in an external
 * CooldownConfigStore, and hands those cooldowns to PendingCooldownEnforcer.
 * beforeTechniqueExecute or beforeMaxBlueEnd captures the caster's state in a CastSnapshot stored
 * in a per-entity weak map. afterTechniqueExecute removes that snapshot and enforces its
 * configured cooldown. afterCooldownSet reads the snapshot without removing it, or falls back to
 * the live player variables when there is none. Config lookups go through reflection: first by
 * technique-name aliases, then by scanning all entries for the ability id and variant, with -1.0
 * meaning "not configured". Player-variable slot fields are also read and written reflectively by
 * name.
 */
package com.jaldedor.jakebalanceadditions;

import com.jaldedor.jakebalanceadditions.config.JbaSettings;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;

import cursedfate.network.CursedfateModVariables;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;

/**
 * Links Innate-menu technique casts to the cooldowns configured in the
 * cooldown config store and hands them to PendingCooldownEnforcer.
 */
public final class BalanceCooldownLinks {
    private static final String GOJO_TECHNIQUE = "LimitLess";
    private static final String CALAMITOUS_SHRINE_TECHNIQUE = "Calamitous Shrine";
    private static final String INNATE_MENU = "Innate";

    /**
     * Inclusive slot range; every slot scan reads the fields AbilityNumN and abilitycooldownN for
     * N from 1 to 22.
     */
    private static final int FIRST_ABILITY_SLOT = 1;
    private static final int LAST_ABILITY_SLOT = 22;

    /**
     * Ability ids within the Gojo technique; GOJO_MAXIMUM_BLUE has the same id as GOJO_BLUE, so
     * both name ability 1.
     */
    private static final int GOJO_BLUE = 1;
    private static final int GOJO_RED = 3;
    private static final int GOJO_PURPLE = 4;
    private static final int GOJO_MAXIMUM_OUTPUT_MODE = 5;
    private static final int GOJO_MAXIMUM_BLUE = 1;
    /**
     * Tried in this order when looking up a configured cooldown; the first alias that yields a
     * non-negative value wins.
     */
    private static final String[] GOJO_TECHNIQUE_ALIASES = {
            GOJO_TECHNIQUE,
            "Limitless",
            "Gojo"
    };
    private static final String[] CALAMITOUS_TECHNIQUE_ALIASES = {
            CALAMITOUS_SHRINE_TECHNIQUE,
            "CalamitousShrine"
    };
    /**
     * Calamitous Shrine ability ids; id 99 is treated as a mode toggle, not a cast.
     */
    private static final int CALAMITOUS_120_DISMANTLE = 95;
    private static final int CALAMITOUS_ENHANCED_SPIDERWEB = 97;
    private static final int CALAMITOUS_FUGA = 98;
    private static final int CALAMITOUS_MAXIMUM_OUTPUT_MODE = 99;

    /**
     * Weak keys let an entity's pending snapshot be collected with the entity. Single calls are
     * synchronized, but a put followed by a get is not atomic.
     */
    private static final Map<Entity, CastSnapshot> SNAPSHOTS = Collections.synchronizedMap(new WeakHashMap<>());

    private BalanceCooldownLinks() {
    }

    /**
     * Records the cast state before the technique runs. It returns without a snapshot when the mod
     * is off, the menu is not Innate, the rounded id is 0 or less, or the id is a mode toggle. In
     * those cases the matching afterTechniqueExecute finds nothing and does nothing.
     */
    public static void beforeTechniqueExecute(Entity entity) {
        if (!JbaSettings.modEnabled()) {
            return;
        }

        CursedfateModVariables.PlayerVariables vars = getVars(entity);
        if (vars == null || !INNATE_MENU.equals(vars.Menu)) {
            return;
        }

        // AbilityToCast is a double, so it is rounded: 3.0000001 becomes 3.
        int castId = (int) Math.round(vars.AbilityToCast);
        if (castId <= 0) {
            return;
        }

        if (isAnyModeToggle(castId)) {
            return;
        }

        // getBooleanField returns false for a field that does not exist, so both possible field
        // names are checked.
        boolean maxOutput = getBooleanField(vars, "MaximumOutput") || getBooleanField(vars, "MaximumOutputEnabled");

        SNAPSHOTS.put(entity, new CastSnapshot(
                vars.Menu == null ? "" : vars.Menu,
                vars.Technique == null ? "" : vars.Technique,
                castId,
                vars.Chant,
                vars.Flow,
                maxOutput,
                getDoubleField(vars, "ChantNumber", 0.0),
                getDoubleField(vars, "WorldSlashNum", 0.0),
                getMaxCooldownForAbilityId(vars, castId)));
        // Blue with max output marks Max Blue as fully chanted when the chant count meets the
        // requirement or a max chant was recent; otherwise the mark is cleared.
        CastSnapshot snapshot = SNAPSHOTS.get(entity);
        if (isGojo(vars.Technique) && snapshot != null && snapshot.castId() == GOJO_BLUE && snapshot.maxOutput()) {
            if (isFullyChanted(snapshot) || MaxMoveBarManager.hasRecentMaxChant(entity)) {
                MaxMoveBarManager.registerFullyChantedMaxBlue(entity);
            } else {
                MaxMoveBarManager.clearFullyChantedMaxBlue(entity);
            }
        }
        if (isGojo(vars.Technique) && snapshot != null && snapshot.castId() == GOJO_RED && snapshot.maxOutput()) {
            if (isFullyChanted(snapshot) || MaxMoveBarManager.hasRecentMaxChant(entity)) {
                MaxMoveBarManager.registerFullyChantedMaxRed(entity);
            } else {
                MaxMoveBarManager.clearFullyChantedMaxRed(entity);
            }
        } else if (isGojo(vars.Technique) && snapshot != null && snapshot.castId() == GOJO_RED
                && !MaxMoveBarManager.hasRecentMaxChant(entity)) {
            MaxMoveBarManager.clearFullyChantedMaxRed(entity);
        }
    }

    public static void beforeMaxBlueEnd(Entity entity) {
        if (!JbaSettings.modEnabled()) {
            return;
        }

        CursedfateModVariables.PlayerVariables vars = getVars(entity);
        if (vars == null || !INNATE_MENU.equals(vars.Menu)) {
            return;
        }

        // Overwrites any earlier snapshot with a Blue cast in max output. A blank technique
        // defaults to LimitLess so that name lookups still find Gojo entries.
        SNAPSHOTS.put(entity, new CastSnapshot(
                vars.Menu == null ? "" : vars.Menu,
                vars.Technique == null || vars.Technique.isBlank() ? GOJO_TECHNIQUE : vars.Technique,
                GOJO_BLUE,
                vars.Chant,
                vars.Flow,
                true,
                getDoubleField(vars, "ChantNumber", 0.0),
                getDoubleField(vars, "WorldSlashNum", 0.0),
                getMaxCooldownForAbilityId(vars, GOJO_BLUE)));
    }

    /**
     * Handles the end of Max Blue the same way as the end of a technique cast.
     */
    public static void afterMaxBlueEnd(Entity entity) {
        if (!JbaSettings.modEnabled()) {
            return;
        }
        afterTechniqueExecute(entity);
    }

    public static void afterTechniqueExecute(Entity entity) {
        if (!JbaSettings.modEnabled()) {
            return;
        }

        CursedfateModVariables.PlayerVariables vars = getVars(entity);
        // The snapshot is removed before any checks, so a stale snapshot is never reused even when
        // this call returns early.
        CastSnapshot snapshot = SNAPSHOTS.remove(entity);
        if (vars == null || snapshot == null || !snapshot.isInnate()) {
            return;
        }

        // Mode toggles are not ability casts: clear their cooldowns instead of
        // scheduling an enforcement pass.
        if (isAnyModeToggle(snapshot.castId())) {
            clearCooldownForAbilityId(entity, vars, snapshot.castId());
            PendingCooldownEnforcer.clearForAbility(entity, snapshot.castId());
            return;
        }

        // Returns -1.0 when no entry matches, which skips enforcement.
        double configuredCooldown = getInnateCooldownConfig(snapshot);
        // A Blue cast with max output never queues enforcement here.
        if (configuredCooldown >= 0.0 && !isActiveMaximumBlueStart(snapshot)) {
            PendingCooldownEnforcer.enforceSourceCooldown(entity, snapshot.castId(), configuredCooldown);
        }
    }

    /**
     * Runs after a cooldown was set, with the requested length. NaN or infinite requests are
     * ignored. Zero or a negative value cancels all pending enforcement for the entity.
     */
    public static void afterCooldownSet(Entity entity, double requestedCooldownSeconds) {
        if (!JbaSettings.modEnabled()) {
            return;
        }

        if (entity == null || Double.isNaN(requestedCooldownSeconds) || Double.isInfinite(requestedCooldownSeconds)) {
            return;
        }

        if (requestedCooldownSeconds <= 0.0) {
            // Stop only this player's waiting tasks.
            PendingCooldownEnforcer.clearFor(entity);
            return;
        }

        CursedfateModVariables.PlayerVariables vars = getVars(entity);
        if (vars == null) {
            return;
        }

        // Uses get, not remove, so the later afterTechniqueExecute can still consume this
        // snapshot.
        CastSnapshot snapshot = SNAPSHOTS.get(entity);
        String menu = snapshot != null ? snapshot.menu() : (vars.Menu == null ? "" : vars.Menu);
        if (!INNATE_MENU.equals(menu)) {
            return;
        }

        // Without a snapshot, the cast id is taken from the live AbilityToCast value.
        int castId = snapshot != null ? snapshot.castId() : (int) Math.round(vars.AbilityToCast);

        if (isAnyModeToggle(castId)) {
            clearCooldownForAbilityId(entity, vars, castId);
            PendingCooldownEnforcer.clearForAbility(entity, castId);
            return;
        }

        // The snapshot keeps the flags from cast time; the live-variable overload rebuilds them
        // from the current state.
        double configuredCooldown = snapshot != null
                ? getInnateCooldownConfig(snapshot)
                : getInnateCooldownConfig(vars, castId);

        double cooldownSeconds = configuredCooldown >= 0.0
                ? configuredCooldown
                : resolveUsedCooldown(vars, snapshot, requestedCooldownSeconds);

        // Enforce the configured cooldown for this ability.
        if (configuredCooldown >= 0.0 && castId > 0) {
            PendingCooldownEnforcer.enforceSourceCooldown(entity, castId, configuredCooldown);
        }

        if (cooldownSeconds < 0.0 || Double.isNaN(cooldownSeconds) || Double.isInfinite(cooldownSeconds)) {
            return;
        }
    }

    /**
     * Only 95 and 97 count here; Fuga (98) is checked on its own during lookup-name selection.
     */
    private static boolean isCalamitousAbility(int castId) {
        return castId == CALAMITOUS_120_DISMANTLE || castId == CALAMITOUS_ENHANCED_SPIDERWEB;
    }

    /**
     * Checks only the id and the max-output flag, not the technique name.
     */
    private static boolean isActiveMaximumBlueStart(CastSnapshot snapshot) {
        return snapshot != null
                && snapshot.castId() == GOJO_BLUE
                && snapshot.maxOutput();
    }

    private static boolean isFullyChanted(CastSnapshot snapshot) {
        return snapshot != null && snapshot.chantNumber() >= MaxMoveBarManager.NUKE_CHANT_REQUIREMENT;
    }

    /**
     * The technique is not checked, so id 5 counts as a toggle under any technique.
     */
    private static boolean isAnyModeToggle(int castId) {
        return castId == GOJO_MAXIMUM_OUTPUT_MODE || castId == CALAMITOUS_MAXIMUM_OUTPUT_MODE;
    }

    /**
     * Case-insensitive match, so "limitless" and "GOJO" both count as Gojo.
     */
    private static boolean isGojo(String technique) {
        if (technique == null) {
            return false;
        }
        for (String alias : GOJO_TECHNIQUE_ALIASES) {
            if (alias.equalsIgnoreCase(technique)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isCalamitousShrine(String technique) {
        if (technique == null) {
            return false;
        }
        for (String alias : CALAMITOUS_TECHNIQUE_ALIASES) {
            if (alias.equalsIgnoreCase(technique)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the largest of the requested cooldown, a slot cooldown that grew
     * since the cast, and the configured cooldown.
     */
    private static double resolveUsedCooldown(CursedfateModVariables.PlayerVariables vars, CastSnapshot snapshot,
            double requestedCooldownSeconds) {
        // Example: request 10, slot cooldown 5 at cast time and 12 now, nothing configured, so the
        // result is 12. If the slot was already 12 at cast time, the result is 10. A negative
        // request alone gives 0.
        int castId = snapshot != null ? snapshot.castId() : (int) Math.round(vars.AbilityToCast);
        double actualSlotCooldown = getMaxCooldownForAbilityId(vars, castId);
        double beforeSlotCooldown = snapshot != null ? snapshot.beforeCooldown() : 0.0;
        double configuredCooldown = snapshot != null ? getInnateCooldownConfig(snapshot) : -1.0;

        double resolved = 0.0;

        if (requestedCooldownSeconds > resolved) {
            resolved = requestedCooldownSeconds;
        }

        // Use the slot value only if the slot actually changed since the cast.
        if (actualSlotCooldown > beforeSlotCooldown && actualSlotCooldown > resolved) {
            resolved = actualSlotCooldown;
        }

        // A configured cooldown wins when it is larger.
        if (configuredCooldown >= 0.0 && configuredCooldown > resolved) {
            resolved = configuredCooldown;
        }

        return resolved;
    }

    /**
     * Builds an Innate Purple snapshot with max output on and chant and flow off. The technique
     * defaults to LimitLess when the player's is missing or blank. This also works when the entity
     * has no variables. Returns -1.0 when nothing is configured.
     */
    public static double getConfiguredMaxOutputPurpleCooldown(Entity entity) {
        CursedfateModVariables.PlayerVariables vars = getVars(entity);
        String technique = vars != null && vars.Technique != null && !vars.Technique.isBlank()
                ? vars.Technique
                : GOJO_TECHNIQUE;
        CastSnapshot snapshot = new CastSnapshot(INNATE_MENU, technique, GOJO_PURPLE,
                false, false, true,
                vars == null ? 0.0 : getDoubleField(vars, "ChantNumber", 0.0),
                vars == null ? 0.0 : getDoubleField(vars, "WorldSlashNum", 0.0),
                vars == null ? 0.0 : getMaxCooldownForAbilityId(vars, GOJO_PURPLE));

        return getInnateCooldownConfig(snapshot);
    }

    /**
     * Rebuilds a snapshot from the live variables so that both overloads share one lookup path.
     */
    private static double getInnateCooldownConfig(CursedfateModVariables.PlayerVariables vars, int castId) {
        if (vars == null || castId <= 0) {
            return -1.0;
        }

        boolean maxOutput = getBooleanField(vars, "MaximumOutput") || getBooleanField(vars, "MaximumOutputEnabled");
        return getInnateCooldownConfig(new CastSnapshot(vars.Menu == null ? "" : vars.Menu,
                vars.Technique == null ? "" : vars.Technique,
                castId,
                vars.Chant,
                vars.Flow,
                maxOutput,
                getDoubleField(vars, "ChantNumber", 0.0),
                getDoubleField(vars, "WorldSlashNum", 0.0),
                getMaxCooldownForAbilityId(vars, castId)));
    }

    /**
     * Tries each lookup name in order, then falls back to an id-only scan across all entries.
     */
    private static double getInnateCooldownConfig(CastSnapshot snapshot) {
        if (snapshot == null || snapshot.castId() <= 0) {
            return -1.0;
        }

        String[] techniqueNames = getTechniqueLookupNames(snapshot.technique(), snapshot.castId());
        for (String techniqueName : techniqueNames) {
            double value = readInnateCooldownConfig(techniqueName, snapshot.castId(), snapshot.chant(), snapshot.flow(),
                    snapshot.maxOutput());

            if (value >= 0.0) {
                return value;
            }
        }

        return readInnateCooldownConfigByAbilityId(snapshot.castId(), snapshot.chant(), snapshot.flow(),
                snapshot.maxOutput());
    }

    /**
     * Returns the technique names to try when looking up a configured cooldown.
     * Gojo and Calamitous Shrine abilities are looked up under every known alias.
     */
    private static String[] getTechniqueLookupNames(String technique, int castId) {
        // Ids 1, 3 and 4 use the Gojo aliases whatever the technique. For example, "Calamitous
        // Shrine" with id 3 still gets the Gojo aliases because this branch is checked first.
        // Toggle ids skip this branch but can still reach the Calamitous one.
        if (!isAnyModeToggle(castId)
                && (isGojo(technique)
                || castId == GOJO_BLUE
                || castId == GOJO_RED
                || castId == GOJO_PURPLE
                || castId == GOJO_MAXIMUM_BLUE)) {
            return GOJO_TECHNIQUE_ALIASES;
        }

        if (isCalamitousShrine(technique)
                || isCalamitousAbility(castId)
                || castId == CALAMITOUS_FUGA) {
            return CALAMITOUS_TECHNIQUE_ALIASES;
        }

        // Any other technique is looked up under its own name; null becomes an empty string, which
        // readInnateCooldownConfig rejects.
        return new String[]{technique == null ? "" : technique};
    }

    /**
     * Reflectively calls the static CooldownConfigStore.getBestCooldown(String, int, boolean,
     * boolean, boolean). Any failure, a non-Number result or a non-finite value gives -1.0. A
     * negative number is returned as is, and callers treat it as not configured.
     */
    private static double readInnateCooldownConfig(String technique, int abilityId, boolean chant, boolean flow,
            boolean maxOutput) {
        if (technique == null || technique.isBlank()) {
            return -1.0;
        }

        try {
            // Resolved by name on every call, so a missing store class ends up in the catch and
            // yields -1.0 instead of failing class loading here.
            Class<?> storeClass = Class.forName("com.jaldedor.innatebalancecooldowns.config.CooldownConfigStore");
            Method method = storeClass.getMethod("getBestCooldown", String.class, int.class, boolean.class,
                    boolean.class, boolean.class);
            Object value = method.invoke(null, technique, abilityId, chant, flow, maxOutput);

            if (!(value instanceof Number number)) {
                return -1.0;
            }

            double cooldown = number.doubleValue();
            if (!Double.isFinite(cooldown)) {
                return -1.0;
            }

            return cooldown;
        } catch (Throwable e) {
            return -1.0;
        }
    }

    /**
     * Fallback lookup: searches every configured entry for the ability ID and
     * the best matching variant, regardless of technique name.
     */
    private static double readInnateCooldownConfigByAbilityId(int abilityId, boolean chant, boolean flow,
            boolean maxOutput) {
        if (abilityId <= 0) {
            return -1.0;
        }

        try {
            Class<?> storeClass = Class.forName("com.jaldedor.innatebalancecooldowns.config.CooldownConfigStore");
            Method entriesMethod = storeClass.getMethod("entries");
            Object entriesObject = entriesMethod.invoke(null);

            // Expects the static entries() method to return a List.
            if (!(entriesObject instanceof List<?> entries)) {
                return -1.0;
            }

            // The outer loop runs over variants, so preference order beats list order. With max
            // output on and only "flow" and "base" entries for the id, "flow" wins.
            String[] desiredVariants = desiredVariantIds(chant, flow, maxOutput);

            for (String desiredVariant : desiredVariants) {
                for (Object entry : entries) {
                    if (entry == null) {
                        continue;
                    }

                    int entryAbilityId = invokeInt(entry, "abilityId", -1);
                    if (entryAbilityId != abilityId) {
                        continue;
                    }

                    String variantId = invokeVariantId(entry);
                    if (!desiredVariant.equalsIgnoreCase(variantId)) {
                        continue;
                    }

                    double cooldown = invokeDouble(entry, "cooldown", -1.0);
                    // Entries with a negative or non-finite cooldown are skipped and the scan
                    // continues.
                    if (Double.isFinite(cooldown) && cooldown >= 0.0) {
                        return cooldown;
                    }
                }
            }

            return -1.0;
        } catch (Throwable e) {
            return -1.0;
        }
    }

    /**
     * Variants in order of preference; matching ignores case, so the upper-case duplicates match
     * the same entries as the lower-case ones.
     */
    private static String[] desiredVariantIds(boolean chant, boolean flow, boolean maxOutput) {
        if (maxOutput) {
            return new String[]{"max", "max_output", "MAX_OUTPUT", "flow", "chant", "base"};
        }

        if (flow) {
            return new String[]{"flow", "FLOW", "chant", "base"};
        }

        if (chant) {
            return new String[]{"chant", "CHANT", "base"};
        }

        return new String[]{"base", "BASE"};
    }

    /**
     * A null variant means "base". Otherwise it tries id(), then name(), and accepts the first
     * non-blank string, falling back to toString(). If variant() itself fails, the result is also
     * "base".
     */
    private static String invokeVariantId(Object entry) {
        try {
            Method variantMethod = entry.getClass().getMethod("variant");
            Object variant = variantMethod.invoke(entry);

            if (variant == null) {
                return "base";
            }

            try {
                Method idMethod = variant.getClass().getMethod("id");
                Object id = idMethod.invoke(variant);
                if (id instanceof String text && !text.isBlank()) {
                    return text;
                }
            } catch (Throwable ignored) {
            }

            try {
                Method nameMethod = variant.getClass().getMethod("name");
                Object name = nameMethod.invoke(variant);
                if (name instanceof String text && !text.isBlank()) {
                    return text;
                }
            } catch (Throwable ignored) {
            }

            return variant.toString();
        } catch (Throwable ignored) {
            return "base";
        }
    }

    /**
     * Calls a public no-argument getter; any failure or a non-Number result gives the fallback.
     */
    private static int invokeInt(Object target, String methodName, int fallback) {
        try {
            Method method = target.getClass().getMethod(methodName);
            Object value = method.invoke(target);
            return value instanceof Number number ? number.intValue() : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static double invokeDouble(Object target, String methodName, double fallback) {
        try {
            Method method = target.getClass().getMethod(methodName);
            Object value = method.invoke(target);
            return value instanceof Number number ? number.doubleValue() : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Returns null when the entity lacks the player-variables capability.
     */
    private static CursedfateModVariables.PlayerVariables getVars(Entity entity) {
        if (entity == null) {
            return null;
        }

        return entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    /**
     * Returns the largest cooldown among slots holding the ability, or 0.0 if none do. Example:
     * slots 3 and 7 hold id 4 with cooldowns 2 and 6, so the result is 6.
     */
    private static double getMaxCooldownForAbilityId(CursedfateModVariables.PlayerVariables vars, int abilityId) {
        double max = 0.0;

        for (int slot = FIRST_ABILITY_SLOT; slot <= LAST_ABILITY_SLOT; slot++) {
            int abilityInSlot = (int) Math.round(getDoubleField(vars, "AbilityNum" + slot, 0.0));
            if (abilityInSlot == abilityId) {
                double cooldown = getDoubleField(vars, "abilitycooldown" + slot, 0.0);
                if (cooldown > max) {
                    max = cooldown;
                }
            }
        }

        return max;
    }

    /**
     * In exact mode it writes when the slot differs by more than 0.01; otherwise it only raises
     * shorter cooldowns. Negative, NaN or infinite values are ignored. It syncs once, and only if
     * some slot was written.
     */
    private static void setCooldownForAbilityId(Entity entity, CursedfateModVariables.PlayerVariables vars,
            int targetAbilityId, double cooldownSeconds, boolean exact) {
        if (cooldownSeconds < 0.0 || Double.isNaN(cooldownSeconds) || Double.isInfinite(cooldownSeconds)) {
            return;
        }

        boolean changed = false;

        for (int slot = FIRST_ABILITY_SLOT; slot <= LAST_ABILITY_SLOT; slot++) {
            int abilityInSlot = (int) Math.round(getDoubleField(vars, "AbilityNum" + slot, 0.0));
            if (abilityInSlot != targetAbilityId) {
                continue;
            }

            String cooldownFieldName = "abilitycooldown" + slot;
            double currentCooldown = getDoubleField(vars, cooldownFieldName, 0.0);

            boolean shouldWrite = exact
                    ? Math.abs(currentCooldown - cooldownSeconds) > 0.01
                    : cooldownSeconds > currentCooldown;

            if (shouldWrite) {
                setDoubleField(vars, cooldownFieldName, cooldownSeconds);
                changed = true;
            }
        }

        if (changed) {
            vars.syncPlayerVariables(entity);
        }
    }

    /**
     * Zeroes every slot holding the ability and syncs once if anything changed and the entity is
     * known.
     */
    private static void clearCooldownForAbilityId(Entity entity, CursedfateModVariables.PlayerVariables vars,
            int targetAbilityId) {
        if (vars == null || targetAbilityId <= 0) {
            return;
        }

        boolean changed = false;

        for (int slot = FIRST_ABILITY_SLOT; slot <= LAST_ABILITY_SLOT; slot++) {
            int abilityInSlot = (int) Math.round(getDoubleField(vars, "AbilityNum" + slot, 0.0));
            if (abilityInSlot != targetAbilityId) {
                continue;
            }

            String cooldownFieldName = "abilitycooldown" + slot;
            double currentCooldown = getDoubleField(vars, cooldownFieldName, 0.0);
            if (currentCooldown != 0.0) {
                setDoubleField(vars, cooldownFieldName, 0.0);
                changed = true;
            }
        }

        if (changed && entity != null) {
            vars.syncPlayerVariables(entity);
        }
    }

    /**
     * Reads a declared field of the variables class by name. A missing field or denied access
     * gives the fallback, and so does a non-Number value.
     */
    private static double getDoubleField(CursedfateModVariables.PlayerVariables vars, String fieldName,
            double fallback) {
        try {
            Field field = CursedfateModVariables.PlayerVariables.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(vars);
            return value instanceof Number number ? number.doubleValue() : fallback;
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }

    /**
     * A Boolean is returned as is, a Number counts as true when it is non-zero, and anything else
     * is false.
     */
    private static boolean getBooleanField(CursedfateModVariables.PlayerVariables vars, String fieldName) {
        try {
            Field field = CursedfateModVariables.PlayerVariables.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(vars);
            if (value instanceof Boolean bool) {
                return bool;
            }
            if (!(value instanceof Number number)) {
                return false;
            }
            return number.doubleValue() != 0.0;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /**
     * A field that is missing or not accessible is silently left unchanged.
     */
    private static void setDoubleField(CursedfateModVariables.PlayerVariables vars, String fieldName, double value) {
        try {
            Field field = CursedfateModVariables.PlayerVariables.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(vars, value);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * beforeCooldown is the largest slot cooldown for the ability at snapshot time;
     * resolveUsedCooldown compares it with the current value to tell whether the slot changed.
     */
    private record CastSnapshot(
            String menu,
            String technique,
            int castId,
            boolean chant,
            boolean flow,
            boolean maxOutput,
            double chantNumber,
            double worldSlashNum,
            double beforeCooldown) {
        boolean isInnate() {
            return INNATE_MENU.equals(menu);
        }
    }
}
