/*
 * Keeps a process-wide map from custom bar types to their current ability assignment, so label and
 * color lookups can prefer an assignment over the enum's built-in defaults. Every access to the
 * map goes through a static synchronized method and shares the class lock; the labelOf and color
 * helpers take that lock through get and fall back to the type's own values when nothing is
 * assigned.
 */
package com.jaldedor.jakebalanceadditions.maxbar;

import java.util.EnumMap;
import java.util.Map;

/**
 * Runtime assignments of abilities to the custom ult bars. Assignments are
 * kept only in memory.
 */
public final class CustomUltBars {
    private CustomUltBars() {
    }

    /** One ability-to-bar assignment. */
    public static final class Assignment {
        public final int abilityId;
        public final String label;
        public final int fillColor;
        public final int outlineColor;
        public final boolean requiresMaxOutput;

        public Assignment(int abilityId, String label, int fillColor, int outlineColor, boolean requiresMaxOutput) {
            this.abilityId = abilityId;
            this.label = label;
            this.fillColor = fillColor;
            this.outlineColor = outlineColor;
            this.requiresMaxOutput = requiresMaxOutput;
        }
    }

    /**
     * EnumMap iterates in the declaration order of MaxMoveBarType, which decides which bar barFor
     * finds first.
     */
    private static final Map<MaxMoveBarType, Assignment> ASSIGNMENTS =
            new EnumMap<>(MaxMoveBarType.class);

    public static synchronized void assign(MaxMoveBarType type, Assignment assignment) {
        // Non-custom types are rejected, so only the CUSTOM_ULT_ bars can ever hold an assignment;
        // a later assign to the same type replaces the earlier one.
        if (type == null || !type.isCustom() || assignment == null) {
            return;
        }
        ASSIGNMENTS.put(type, assignment);
    }

    public static synchronized void clear(MaxMoveBarType type) {
        ASSIGNMENTS.remove(type);
    }

    public static synchronized Assignment get(MaxMoveBarType type) {
        return ASSIGNMENTS.get(type);
    }

    public static synchronized Map<MaxMoveBarType, Assignment> all() {
        // Returns a copy, so callers can iterate without holding the lock and cannot change the
        // stored map.
        return new EnumMap<>(ASSIGNMENTS);
    }

    /** Reverse lookup: which custom bar is this ability assigned to, if any. */
    public static synchronized MaxMoveBarType barFor(int abilityId) {
        // assign does not check that an ability id is unique across bars, so if one id sits on
        // several bars the one declared earliest wins, e.g. CUSTOM_ULT_2 before CUSTOM_ULT_5.
        for (Map.Entry<MaxMoveBarType, Assignment> entry : ASSIGNMENTS.entrySet()) {
            if (entry.getValue().abilityId == abilityId) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Assigned label, falling back to the bar's default name. */
    public static String labelOf(MaxMoveBarType type) {
        Assignment assignment = get(type);
        // A null or empty label counts as unassigned here, whereas the color helpers below take
        // the assignment's colors as they are.
        if (assignment == null || assignment.label == null || assignment.label.isEmpty()) {
            return type.label();
        }
        return assignment.label;
    }

    public static int fillColorOf(MaxMoveBarType type) {
        Assignment assignment = get(type);
        return assignment == null ? type.fillColor() : assignment.fillColor;
    }

    public static int outlineColorOf(MaxMoveBarType type) {
        Assignment assignment = get(type);
        return assignment == null ? type.outlineColor() : assignment.outlineColor;
    }
}
