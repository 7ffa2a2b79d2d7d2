/*
 * Caches the bar values from the latest sync packet, per bar type, together with client-side deny
 * timestamps that the HUD reads each frame. The accessors fall back to the type's own defaults
 * when no packet has arrived or a synced value is unusable. Deny feedback is kept apart from
 * packet state, so a new packet does not cancel a running pulse.
 */
package com.jaldedor.jakebalanceadditions.client;

import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarType;
import com.jaldedor.jakebalanceadditions.network.MaxMoveBarSyncPacket;

import java.util.EnumMap;

public final class ClientMaxMoveBarState {
    private ClientMaxMoveBarState() {
    }

    /**
     * These maps start empty, so until the first packet every accessor returns its default.
     */
    private static final EnumMap<MaxMoveBarType, Double> CHARGE = new EnumMap<>(MaxMoveBarType.class);
    private static final EnumMap<MaxMoveBarType, Boolean> SHOW = new EnumMap<>(MaxMoveBarType.class);
    private static final EnumMap<MaxMoveBarType, Double> FULL_AT = new EnumMap<>(MaxMoveBarType.class);
    private static final EnumMap<MaxMoveBarType, String> LABEL = new EnumMap<>(MaxMoveBarType.class);
    private static final EnumMap<MaxMoveBarType, Integer> FILL = new EnumMap<>(MaxMoveBarType.class);
    private static final EnumMap<MaxMoveBarType, Integer> OUTLINE = new EnumMap<>(MaxMoveBarType.class);

    /**
     * Every type is overwritten on each packet, so the latest packet fully replaces all earlier
     * state.
     */
    public static void apply(MaxMoveBarSyncPacket packet) {
        for (MaxMoveBarType type : MaxMoveBarType.values()) {
            CHARGE.put(type, packet.charge(type));
            SHOW.put(type, packet.show(type));
            FULL_AT.put(type, packet.fullAt(type));
            LABEL.put(type, packet.label(type));
            FILL.put(type, packet.fillColor(type));
            OUTLINE.put(type, packet.outlineColor(type));
        }
    }

    private static final EnumMap<MaxMoveBarType, Long> DENIED_AT = new EnumMap<>(MaxMoveBarType.class);
    public static final long DENIED_FEEDBACK_MS = 600L;

    /**
     * Starts the "denied" feedback pulse on the given bar.
     */
    public static void markDenied(MaxMoveBarType type) {
        if (type == null) return;
        DENIED_AT.put(type, System.currentTimeMillis());
    }

    /**
     * Returns 1.0 at the start of a deny pulse, decaying to 0.0 after
     * {@link #DENIED_FEEDBACK_MS} ms. 0.0 once the pulse is over.
     */
    public static float deniedProgress(MaxMoveBarType type) {
        Long at = DENIED_AT.get(type);
        if (at == null) return 0.0F;
        long elapsed = System.currentTimeMillis() - at;
        // A negative elapsed time, such as after a clock change, or one past the window gives 0.
        // At 150 ms the result is 1 − 150/600 = 0.75.
        if (elapsed < 0L || elapsed > DENIED_FEEDBACK_MS) return 0.0F;
        return 1.0F - (elapsed / (float) DENIED_FEEDBACK_MS);
    }

    public static double fullAt(MaxMoveBarType type) {
        // Zero or negative synced values fall back to the type default, keeping them out of the
        // HUD's ratio division.
        double v = FULL_AT.getOrDefault(type, type.fullAt());
        return v > 0 ? v : type.fullAt();
    }

    public static String label(MaxMoveBarType type) {
        String v = LABEL.get(type);
        // Both a null and an empty synced label fall back to the type's own label.
        return v == null || v.isEmpty() ? type.label() : v;
    }

    public static int fillColor(MaxMoveBarType type) {
        Integer v = FILL.get(type);
        return v == null ? type.fillColor() : v;
    }

    public static int outlineColor(MaxMoveBarType type) {
        Integer v = OUTLINE.get(type);
        return v == null ? type.outlineColor() : v;
    }

    public static double charge(MaxMoveBarType type) {
        return CHARGE.getOrDefault(type, 0.0D);
    }

    public static boolean show(MaxMoveBarType type) {
        // Bars stay hidden until a packet marks them shown.
        return SHOW.getOrDefault(type, false);
    }
}
