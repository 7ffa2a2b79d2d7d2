/*
 * Holds target cooldowns per entity UUID and, at the end of each server-side player tick, writes
 * them into the player's ability cooldown fields, which it reads and writes by reflection. The two
 * public enforce methods queue entries through enqueue, which keeps at most one entry per ability
 * and flag. onPlayerTick ages every entry and calls applyCorrection, which scans ability slots 1
 * to 22 for a matching ability and rewrites that slot's cooldown when it drifts from the target.
 * It then syncs the variables once if anything changed and drops entries that are applied
 * (non-exact) or past their tick limit. The clear and forget methods remove entries early from the
 * same shared static map.
 */
package com.jaldedor.jakebalanceadditions;

import com.jaldedor.jakebalanceadditions.config.JbaSettings;

import cursedfate.network.CursedfateModVariables;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Queues cooldown targets per entity and, on each server player tick, writes them
 * into the matching ability slots of the player's variables until they are applied
 * or the entry expires.
 */
public final class PendingCooldownEnforcer {
    /**
     * Inclusive slot range; each slot N pairs the fields AbilityNumN and abilitycooldownN.
     */
    private static final int FIRST_ABILITY_SLOT = 1;
    private static final int LAST_ABILITY_SLOT = 22;
    /**
     * Abilities with either of these IDs count as mode toggles: they are never queued, and slots
     * holding them are skipped during correction.
     */
    private static final int GOJO_MAXIMUM_OUTPUT_MODE = 5;
    private static final int SHRINE_MAXIMUM_OUTPUT_MODE = 99;

    /**
     * Keyed by entity UUID. The copy-on-write lists let the tick loop iterate while enqueue or
     * clearForAbility change the same queue without a ConcurrentModificationException.
     */
    private static final Map<UUID, List<PendingCooldown>> PENDING = new ConcurrentHashMap<>();

    public static void enforceSourceCooldown(Entity source, int abilityId, double cooldownSeconds) {
        if (!JbaSettings.modEnabled()) return;
        enqueue(source, abilityId, cooldownSeconds, true);
    }

    public static void enforceExactLinkedCooldown(Entity source, int abilityId, double cooldownSeconds) {
        if (!JbaSettings.modEnabled()) return;
        enqueue(source, abilityId, cooldownSeconds, true);
    }

    /**
     * Rejects null sources, non-positive IDs, toggle abilities, and NaN, infinite or negative
     * seconds. A zero target is accepted, but applyCorrection never writes it.
     */
    private static void enqueue(Entity source, int abilityId, double cooldownSeconds, boolean exactSourceValue) {
        if (source == null) return;
        if (abilityId <= 0) return;
        if (isModeToggleAbility(abilityId)) return;
        if (!Double.isFinite(cooldownSeconds) || cooldownSeconds < 0.0) return;

        UUID id = source.m_20148_();
        List<PendingCooldown> queue = PENDING.computeIfAbsent(id, ignored -> new CopyOnWriteArrayList<>());
        // A new request replaces the old entry for the same ability and flag, so repeated calls
        // restart the window rather than stacking.
        queue.removeIf(existing -> existing.abilityId == abilityId && existing.exactSourceValue == exactSourceValue);
        // Age starts at 0 with a 100-tick limit, which is about five seconds at the 20 ticks per
        // second that remainingAfterElapsedTicks assumes.
        queue.add(new PendingCooldown(abilityId, cooldownSeconds, exactSourceValue, 0, 100));
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!JbaSettings.modEnabled()) return;
        // The END phase only, and only server players, so each player is corrected once per tick
        // on the side that owns the variables.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        UUID id = player.m_20148_();
        List<PendingCooldown> queue = PENDING.get(id);
        if (queue == null || queue.isEmpty()) return;

        CursedfateModVariables.PlayerVariables vars = player.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        // Without the capability no entry can ever apply, so the whole queue is discarded.
        if (vars == null) {
            PENDING.remove(id);
            return;
        }

        boolean anyChanged = false;
        List<PendingCooldown> remove = new ArrayList<>();
        for (PendingCooldown pending : queue) {
            // Age is incremented before the check, so the first correction sees 1 elapsed tick;
            // floor(1/20) = 0, so the full target is still expected.
            pending.ageTicks++;
            if (applyCorrection(vars, pending)) anyChanged = true;
            // Non-exact entries leave once applied. Exact entries stay until maxTicks, so they
            // keep pulling the slot back toward the countdown for the whole window.
            if ((!pending.exactSourceValue && pending.applied) || pending.ageTicks >= pending.maxTicks) {
                remove.add(pending);
            }
        }

        if (anyChanged) {
            // One sync per tick covers all entries changed in this pass.
            vars.syncPlayerVariables(player);
        }
        if (!remove.isEmpty()) {
            queue.removeAll(remove);
        }
        if (queue.isEmpty()) {
            PENDING.remove(id);
        }
    }

    /**
     * Every slot holding the ability is corrected, so an ability placed in two slots gets both
     * cooldowns rewritten. Returns true if any slot was written.
     */
    private static boolean applyCorrection(CursedfateModVariables.PlayerVariables vars, PendingCooldown pending) {
        boolean changed = false;
        for (int slot = FIRST_ABILITY_SLOT; slot <= LAST_ABILITY_SLOT; slot++) {
            // The slot's ability number is stored as a double and rounded to compare with the int
            // ID; a missing field reads as 0, which matches no queued ID.
            int ability = (int) Math.round(getDoubleField(vars, "AbilityNum" + slot, 0.0));
            if (isModeToggleAbility(ability)) continue;
            if (ability != pending.abilityId) continue;

            String cooldownField = "abilitycooldown" + slot;
            double current = getDoubleField(vars, cooldownField, 0.0);
            // Exact entries expect a countdown from the target. For example, a 30 s target at age
            // 45 ticks gives floor(45/20) = 2 s elapsed, so 28 s remains.
            double targetRemaining = pending.exactSourceValue
                    ? remainingAfterElapsedTicks(pending.targetCooldownSeconds, pending.ageTicks)
                    : pending.targetCooldownSeconds;
            boolean shouldChange = pending.exactSourceValue
                    ? shouldCorrectSourceCooldown(current, targetRemaining)
                    : (targetRemaining > 0.0 && current + 0.01 < targetRemaining);
            if (shouldChange) {
                setDoubleField(vars, cooldownField, targetRemaining);
                pending.applied = true;
                changed = true;
            }
        }
        return changed;
    }

    private static double remainingAfterElapsedTicks(double fullCooldownSeconds, int elapsedTicks) {
        if (!Double.isFinite(fullCooldownSeconds) || fullCooldownSeconds <= 0.0) return 0.0;
        // Elapsed time is counted in whole seconds, so ticks 0 to 19 subtract nothing and tick 20
        // subtracts 1.
        double elapsedSeconds = Math.floor(Math.max(0, elapsedTicks) / 20.0);
        return Math.max(0.0, fullCooldownSeconds - elapsedSeconds);
    }

    /**
     * Leaves a band from expected−1.05 to expected+0.05 alone. With 28 expected, 28.04 and 27.0
     * stay, while 28.1 and 26.9 are overwritten with 28. A non-positive expectation never writes.
     */
    private static boolean shouldCorrectSourceCooldown(double current, double expectedRemaining) {
        if (!Double.isFinite(current) || !Double.isFinite(expectedRemaining) || expectedRemaining <= 0.0) {
            return false;
        }

        // Fix upward jumps immediately.
        if (current > expectedRemaining + 0.05) {
            return true;
        }

        // Fix drops faster than the expected countdown, allowing a small variance.
        return current < expectedRemaining - 1.05;
    }

    private static boolean isModeToggleAbility(int ability) {
        return ability == GOJO_MAXIMUM_OUTPUT_MODE
                || ability == SHRINE_MAXIMUM_OUTPUT_MODE;
    }

    /**
     * Looks the field up on every call. Returns the fallback if the field is missing or does not
     * hold a Number.
     */
    private static double getDoubleField(CursedfateModVariables.PlayerVariables vars, String name, double fallback) {
        try {
            Field field = CursedfateModVariables.PlayerVariables.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(vars);
            return value instanceof Number number ? number.doubleValue() : fallback;
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }

    /**
     * A missing field is skipped silently, so the caller still marks the entry applied and reports
     * a change.
     */
    private static void setDoubleField(CursedfateModVariables.PlayerVariables vars, String name, double value) {
        try {
            Field field = CursedfateModVariables.PlayerVariables.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(vars, value);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Unlike clearFor, this removes entries even when the mod is disabled, and it takes the UUID
     * directly.
     */
    public static void forget(UUID source) {
        if (source != null) PENDING.remove(source);
    }
    
    public static void clearFor(Entity source) {
        if (!JbaSettings.modEnabled()) return;
        if (source == null) {
            return;
        }
        PENDING.remove(source.m_20148_());
    }
    
    /**
     * Drops entries for the ability under both flag values, and removes the map key once the queue
     * empties.
     */
    public static void clearForAbility(Entity source, int abilityId) {
        if (!JbaSettings.modEnabled()) return;
        if (source == null) return;
        if (abilityId <= 0) return;
        UUID id = source.m_20148_();
        List<PendingCooldown> queue = PENDING.get(id);
        if (queue == null) return;

        queue.removeIf(existing -> existing.abilityId == abilityId);
        if (queue.isEmpty()) {
            PENDING.remove(id);
        }
    }
    /**
     * A queued request. ageTicks and applied change on the tick thread, while the rest is fixed
     * when the entry is queued.
     */
    private static final class PendingCooldown {
        final int abilityId;
        final double targetCooldownSeconds;
        final boolean exactSourceValue;
        int ageTicks;
        final int maxTicks;
        boolean applied;

        PendingCooldown(int abilityId, double targetCooldownSeconds, boolean exactSourceValue, int ageTicks, int maxTicks) {
            this.abilityId = abilityId;
            this.targetCooldownSeconds = targetCooldownSeconds;
            this.exactSourceValue = exactSourceValue;
            this.ageTicks = ageTicks;
            this.maxTicks = maxTicks;
        }
    }
}
