/*
 * Lists every charge bar with its string id, display label, fill and outline colors, the charge at
 * which it is full and an optional threshold. The id prefix marks the seven custom bars that
 * CustomUltBars may relabel and recolor, and fullAt serves MaxMoveBarData as its fallback ceiling.
 */
package com.jaldedor.jakebalanceadditions.maxbar;

public enum MaxMoveBarType {
    /**
     * The first three bars fill at 400 and carry a threshold at 200, the same value as
     * MaxMoveBarData.HALF_CHARGE.
     */
    PURPLE("purple", "PURPLE", 0xFF8A2BE2, 0xFFB000FF, 400.0, 200.0),
    WORLD_CUTTING("world_cutting", "WORLD CUTTING", 0xFFDDDDDD, 0xFFFFFFFF, 400.0, 200.0),
    FUGA("fuga", "FUGA", 0xFFFF8C00, 0xFFFF8C00, 400.0, 200.0),
    // Bars without a half-charge threshold.
    DOMAIN("domain", "DOMAIN", 0xFF4B2E9E, 0xFF7A5CFF, 600.0, -1.0),
    CURSED_PARTNERS_ULT("cursed_partners_ult", "TRUE LOVE",
            0xFFFF4FA3, 0xFFFF8AC7, 400.0, -1.0),
    DISASTER_ULT("disaster_ult", "METEOR", 0xFFFF7A18, 0xFFFFB300, 400.0, -1.0),
    STAR_RAGE_ULT("star_rage_ult", "BLACK HOLE", 0xFF0D0A14, 0xFF9B7BE0, 400.0, -1.0),
    // Custom bars; an assignment in CustomUltBars can override their label and colors.
    CUSTOM_ULT_1("custom_ult_1", "CUSTOM I", 0xFF44D3FF, 0xFF9BE8FF, 400.0, -1.0),
    CUSTOM_ULT_2("custom_ult_2", "CUSTOM II", 0xFF66DD55, 0xFFB6FFA8, 400.0, -1.0),
    CUSTOM_ULT_3("custom_ult_3", "CUSTOM III", 0xFFFFD84D, 0xFFFFF0A6, 400.0, -1.0),
    CUSTOM_ULT_4("custom_ult_4", "CUSTOM IV", 0xFFFF7ACD, 0xFFFFB8E4, 400.0, -1.0),
    CUSTOM_ULT_5("custom_ult_5", "CUSTOM V", 0xFFFF6B4A, 0xFFFFB09B, 400.0, -1.0),
    CUSTOM_ULT_6("custom_ult_6", "CUSTOM VI", 0xFF9C6BFF, 0xFFC9AEFF, 400.0, -1.0),
    CUSTOM_ULT_7("custom_ult_7", "CUSTOM VII", 0xFF3FE0C0, 0xFF9BF3E6, 400.0, -1.0);

    private final String id;
    private final String label;
    private final int fillColor;
    private final int outlineColor;
    private final double fullAt;

    /** Whether this is one of the runtime-assignable custom bars. */
    public boolean isCustom() {
        // Only the seven CUSTOM_ULT_ ids start with this prefix, so renaming an id changes whether
        // CustomUltBars.assign accepts the bar.
        return this.id.startsWith("custom_ult_");
    }

    /**
     * -1 marks a bar without a threshold; every bar except the first three uses it.
     */
    private final double thresholdAt;

    MaxMoveBarType(String id, String label, int fillColor, int outlineColor,
            double fullAt, double thresholdAt) {
        this.id = id;
        this.label = label;
        this.fillColor = fillColor;
        this.outlineColor = outlineColor;
        this.fullAt = fullAt;
        this.thresholdAt = thresholdAt;
    }

    public String id() {
        return this.id;
    }

    public String label() {
        return this.label;
    }

    public int fillColor() {
        return this.fillColor;
    }

    public int outlineColor() {
        return this.outlineColor;
    }

    /**
     * MaxMoveBarData.clamp uses this as the ceiling when the manager's effective value is not
     * positive, and MAX_CHARGE if this is not positive either.
     */
    public double fullAt() {
        return this.fullAt;
    }

    public double thresholdAt() {
        return this.thresholdAt;
    }
}
