/*
 * Holds one owner's charge for every bar type, clamped between zero and each bar's ceiling, plus
 * the timing state for out-of-combat decay and for throttling sync. Callers feed charge through
 * add and spend, record hits with markDamageTime, call decayIfNeeded with the current game time,
 * and ask shouldSync whether values and visibility flags differ enough from the last snapshot to
 * send.
 */
package com.jaldedor.jakebalanceadditions.maxbar;

import java.util.EnumMap;
import java.util.Map;

public final class MaxMoveBarData {
    public static final double MAX_CHARGE = 400.0;
    public static final double HALF_CHARGE = 200.0;
    /**
     * 30 seconds at 20 game ticks per second, i.e. 600 ticks.
     */
    public static final int NO_COMBAT_DECAY_DELAY_TICKS = 30 * 20;
    public static final double DECAY_PER_TICK = 0.25;

    private final EnumMap<MaxMoveBarType, Double> charge = new EnumMap<>(MaxMoveBarType.class);
    /**
     * Long.MIN_VALUE means no damage recorded yet, and decay stays off until the first
     * markDamageTime.
     */
    private long lastDamageGameTime = Long.MIN_VALUE;
    private final EnumMap<MaxMoveBarType, Boolean> lastShow = new EnumMap<>(MaxMoveBarType.class);
    private final EnumMap<MaxMoveBarType, Double> lastSynced = new EnumMap<>(MaxMoveBarType.class);
    private int syncTicker;

    public MaxMoveBarData() {
        for (MaxMoveBarType type : MaxMoveBarType.values()) {
            charge.put(type, 0.0);
            lastShow.put(type, false);
            // -999 is far from any clamped charge, so the first shouldSync call always reports a
            // change.
            lastSynced.put(type, -999.0);
        }
    }

    public double get(MaxMoveBarType type) {
        return charge.getOrDefault(type, 0.0);
    }

    public void set(MaxMoveBarType type, double value) {
        charge.put(type, clamp(type, value));
    }

    public void add(MaxMoveBarType type, double amount) {
        if (!Double.isFinite(amount) || amount <= 0.0) {
            return;
        }
        set(type, get(type) + amount);
    }

    public boolean spend(MaxMoveBarType type, double amount) {
        if (!Double.isFinite(amount) || amount < 0.0) {
            return false;
        }
        double current = get(type);
        // The small tolerance lets a spend that matches the charge up to rounding succeed, e.g.
        // 199.99995 against 200; the slightly negative result is turned into 0 by clamp.
        if (current + 0.0001 < amount) {
            return false;
        }
        set(type, current - amount);
        return true;
    }

    public void markDamageTime(long gameTime) {
        lastDamageGameTime = gameTime;
    }

    public boolean decayIfNeeded(long gameTime) {
        if (lastDamageGameTime == Long.MIN_VALUE) {
            return false;
        }
        // With a hit at tick 1000, decay starts on the call at tick 1601; each call then drops
        // every non-empty bar by 0.25, so a full 400 bar empties over 1600 calls.
        if (gameTime - lastDamageGameTime <= NO_COMBAT_DECAY_DELAY_TICKS) {
            return false;
        }
        boolean changed = false;
        for (MaxMoveBarType type : MaxMoveBarType.values()) {
            changed |= decayOne(type);
        }
        return changed;
    }

    private boolean decayOne(MaxMoveBarType type) {
        double current = get(type);
        if (current <= 0.0) {
            return false;
        }
        set(type, current - DECAY_PER_TICK);
        return true;
    }

    public boolean shouldSync(Map<MaxMoveBarType, Boolean> show) {
        syncTicker++;
        // Every tenth call reports a change regardless, so the values are resent periodically even
        // when nothing moved.
        boolean forced = syncTicker >= 10;
        if (forced) {
            syncTicker = 0;
        }
        boolean changed = forced;
        for (MaxMoveBarType type : MaxMoveBarType.values()) {
            boolean showNow = show.getOrDefault(type, false);
            if (showNow != lastShow.getOrDefault(type, false)
                    || Math.abs(get(type) - lastSynced.getOrDefault(type, -999.0)) >= 0.25) {
                changed = true;
                break;
            }
        }
        // The snapshot is only refreshed on a reported change, so drift under 0.25 accumulates
        // against the old snapshot until it crosses the step.
        if (changed) {
            for (MaxMoveBarType type : MaxMoveBarType.values()) {
                lastShow.put(type, show.getOrDefault(type, false));
                lastSynced.put(type, get(type));
            }
        }
        return changed;
    }

    private static double clamp(MaxMoveBarType type, double value) {
        if (!Double.isFinite(value) || value < 0.0) {
            return 0.0;
        }
        double ceiling = MaxMoveBarManager.effectiveFullAt(type);
        // The negated comparison also catches NaN; e.g. DOMAIN with a non-positive effective
        // ceiling falls back to its own 600.
        if (!(ceiling > 0)) {
            ceiling = type.fullAt() > 0 ? type.fullAt() : MAX_CHARGE;
        }
        return Math.min(ceiling, value);
    }
}
