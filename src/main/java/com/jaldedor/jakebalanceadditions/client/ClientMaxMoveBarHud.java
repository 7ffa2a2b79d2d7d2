/*
 * Draws a stack of charge bars in the bottom-right corner after each GUI overlay renders, one for
 * each bar type that ClientMaxMoveBarState marks visible, in enum order from top to bottom. The
 * stack is anchored at the bottom, so its height depends on how many bars show. Each bar is built
 * from layered filled rectangles: shadow, panel, track, fill with highlights, threshold tick, dark
 * frame, accent outline, then a centered label. Deny feedback shakes the bar sideways and tints it
 * red, and a full bar pulses its outline alpha.
 */
package com.jaldedor.jakebalanceadditions.client;

import com.jaldedor.jakebalanceadditions.JakeBalanceAdditions;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus for the client only, so the static handler runs without manual
 * registration.
 */
@Mod.EventBusSubscriber(modid = JakeBalanceAdditions.MODID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientMaxMoveBarHud {
    /**
     * Sizes are in GUI-scaled pixels. BOTTOM_PADDING is the gap between the screen bottom and the
     * lowest bar's bottom edge.
     */
    private static final int BAR_WIDTH = 114;
    private static final int BAR_HEIGHT = 13;
    private static final int BAR_GAP = 5;
    private static final int RIGHT_PADDING = 8;
    private static final int BOTTOM_PADDING = 58;

    // Dark panel materials: translucent panel fill, drop shadow, and a thin
    // accent outline so the bar reads as one free-floating widget.
    private static final int PANEL_COLOR = 0xCC08060C;
    private static final int PANEL_SHADOW_COLOR = 0x66000000;
    private static final int FRAME_DARK_COLOR = 0xFF05040A;
    private static final int TRACK_COLOR = 0xB0140F1C;
    private static final int TRACK_TOP_SHADE = 0x40000000;
    private static final int THRESHOLD_TICK_COLOR = 0x55FFFFFF;
    private static final int TEXT_COLOR = 0xFFF2ECFF;
    private static final int TEXT_READY_COLOR = 0xFFFFFFFF;

    private ClientMaxMoveBarHud() {
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiOverlayEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is drawn without a local player or while that options flag is set.
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }

        // Visible bars are counted first because the top of the stack is computed from the count.
        int visible = 0;
        for (MaxMoveBarType type : MaxMoveBarType.values()) {
            if (ClientMaxMoveBarState.show(type)) {
                visible++;
            }
        }
        if (visible <= 0) {
            return;
        }

        int screenWidth = minecraft.m_91268_().m_85445_();
        int screenHeight = minecraft.m_91268_().m_85446_();
        int x = screenWidth - BAR_WIDTH - RIGHT_PADDING;
        // For example, with a height of 240 and 2 bars: 240 − 58 − 26 − 5 = 151, so the bars sit
        // at 151 and 169, and the lower one ends at 182 = 240 − 58.
        int y = screenHeight - BOTTOM_PADDING - (visible * BAR_HEIGHT) - ((visible - 1) * BAR_GAP);

        GuiGraphics graphics = event.getGuiGraphics();
        for (MaxMoveBarType type : MaxMoveBarType.values()) {
            if (!ClientMaxMoveBarState.show(type)) {
                continue;
            }
            float denied = ClientMaxMoveBarState.deniedProgress(type);
            int shakeX = 0;
            if (denied > 0.0F) {
                // The sine advances one radian every 28 ms. The ±3 px amplitude scales with the
                // decaying deny progress, so the shake fades out with the pulse.
                double phase = System.currentTimeMillis() / 28.0D;
                shakeX = (int) Math.round(Math.sin(phase) * 3.0D * denied);
            }
            drawBar(graphics, minecraft.f_91062_, x + shakeX, y, type, ClientMaxMoveBarState.charge(type), denied);
            y += BAR_HEIGHT + BAR_GAP;
        }
    }

    private static void drawBar(GuiGraphics graphics, Font font, int x, int y, MaxMoveBarType type, double charge, float denied) {
        double fullAt = ClientMaxMoveBarState.fullAt(type);
        // Charge is clamped into [0, fullAt], so overflow shows as a full bar and negative charge
        // as empty.
        double clamped = Math.max(0.0D, Math.min(fullAt, charge));
        double ratio = clamped / fullAt;
        // A small epsilon lets floating-point charge that is slightly under fullAt still count as
        // ready.
        boolean ready = clamped >= fullAt - 0.0001D;
        int accent = ClientMaxMoveBarState.outlineColor(type);
        int fill = ClientMaxMoveBarState.fillColor(type);

        if (denied > 0.0F) {
            // Both colors blend toward red in proportion to the deny progress; the fill blends at
            // 85% strength so it stays a little darker.
            accent = blend(accent, 0xFFFF2020, denied);
            fill = blend(fill, 0xFFB00000, denied * 0.85F);
        }

        // Soft drop shadow so the widget floats over the 3D scene.
        graphics.m_280509_(x, y + 1, x + BAR_WIDTH + 1, y + BAR_HEIGHT + 1, PANEL_SHADOW_COLOR);
        // Translucent panel body.
        graphics.m_280509_(x - 1, y - 1, x + BAR_WIDTH + 1, y + BAR_HEIGHT + 1, PANEL_COLOR);

        // The inner area is inset one pixel, so innerWidth is 112.
        int innerLeft = x + 1;
        int innerTop = y + 1;
        int innerRight = x + BAR_WIDTH - 1;
        int innerBottom = y + BAR_HEIGHT - 1;

        // Track: dark recessed interior with a subtle top shade.
        graphics.m_280509_(innerLeft, innerTop, innerRight, innerBottom, TRACK_COLOR);
        graphics.m_280509_(innerLeft, innerTop, innerRight, innerTop + 1, TRACK_TOP_SHADE);

        int innerWidth = innerRight - innerLeft;
        // A ratio of 0.5, for example, fills round(112 × 0.5) = 56 px.
        int fillWidth = (int) Math.round(innerWidth * ratio);
        if (fillWidth > 0) {
            graphics.m_280509_(innerLeft, innerTop, innerLeft + fillWidth, innerBottom, fill);
            // Bright leading edge + glossy top sliver for a liquid feel.
            int edgeColor = withAlpha(lighten(fill, 0.45F), 0xFF);
            int edgeX = innerLeft + fillWidth;
            // The highlight is 2 px wide at the fill's right end, clamped so it never starts left
            // of the track when the fill is narrower.
            graphics.m_280509_(Math.max(innerLeft, edgeX - 2), innerTop, edgeX, innerBottom, edgeColor);
            graphics.m_280509_(innerLeft, innerTop, innerLeft + fillWidth, innerTop + 1, withAlpha(lighten(fill, 0.6F), 0x88));
        }

        double thresholdAt = type.thresholdAt();
        // The tick is drawn only when the threshold lies strictly inside the bar. A threshold of
        // 50 with fullAt 100 lands at innerLeft + 56.
        if (thresholdAt > 0.0D && thresholdAt < fullAt) {
            int tickX = innerLeft + (int) Math.round(innerWidth * (thresholdAt / fullAt));
            graphics.m_280509_(tickX, innerTop, tickX + 1, innerBottom, THRESHOLD_TICK_COLOR);
        }

        // Frame and inner accent outline are drawn after the fills. The
        // outline pulses when the bar is full.
        int frameAccent;
        if (ready) {
            frameAccent = withAlpha(accent, pulseAlpha());
        } else {
            frameAccent = withAlpha(accent, 0xCC);
        }

        // Frame: dark outer ring so the bar reads as an inset hole.
        graphics.m_280509_(x, y, x + BAR_WIDTH, y + 1, FRAME_DARK_COLOR);
        graphics.m_280509_(x, y + BAR_HEIGHT - 1, x + BAR_WIDTH, y + BAR_HEIGHT, FRAME_DARK_COLOR);
        graphics.m_280509_(x, y, x + 1, y + BAR_HEIGHT, FRAME_DARK_COLOR);
        graphics.m_280509_(x + BAR_WIDTH - 1, y, x + BAR_WIDTH, y + BAR_HEIGHT, FRAME_DARK_COLOR);
        // Accent inner outline (top, bottom, left, right).
        graphics.m_280509_(innerLeft, innerTop, innerRight, innerTop + 1, frameAccent);
        graphics.m_280509_(innerLeft, innerBottom - 1, innerRight, innerBottom, frameAccent);
        graphics.m_280509_(innerLeft, innerTop, innerLeft + 1, innerBottom, frameAccent);
        graphics.m_280509_(innerRight - 1, innerTop, innerRight, innerBottom, frameAccent);

        String label = ClientMaxMoveBarState.label(type);
        // The label is centered horizontally. The vertical offset assumes 9 px tall text: (13 − 9)
        // / 2 + 1 = 3.
        int labelX = x + (BAR_WIDTH - font.m_92895_(label)) / 2;
        int labelY = y + ((BAR_HEIGHT - 9) / 2) + 1;
        graphics.m_280056_(font, label, labelX, labelY, ready ? TEXT_READY_COLOR : TEXT_COLOR, true);
    }

    /**
     * Repeats every 1600 ms. Alpha is 0x99 at the start of the cycle and rises to 0xFF at 800 ms,
     * using a raised cosine.
     */
    private static int pulseAlpha() {
        // Smooth breathing alpha on the accent outline.
        double t = (System.currentTimeMillis() % 1600L) / 1600.0D;
        double wave = 0.5D - 0.5D * Math.cos(t * Math.PI * 2.0D);
        int a = (int) Math.round(0x99 + wave * 0x66);
        return Math.max(0, Math.min(0xFF, a));
    }

    /**
     * Interpolates the red, green and blue channels separately and keeps the alpha of from. An
     * amount of 0 returns from, and 1 takes the RGB of to.
     */
    private static int blend(int from, int to, float amount) {
        float a = Math.max(0.0F, Math.min(1.0F, amount));
        int r = (int) (((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * a);
        int g = (int) (((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * a);
        int b = (int) ((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * a);
        return (from & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /**
     * Replaces only the top byte, so any alpha already in argb is dropped.
     */
    private static int withAlpha(int argb, int alpha) {
        return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /**
     * Moves each color channel toward 255 by the given fraction and keeps alpha. For example, red
     * 100 at 0.45 gives 100 + 155 × 0.45 = 169.75, which truncates to 169.
     */
    private static int lighten(int argb, float amount) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        r = (int) (r + (255 - r) * amount);
        g = (int) (g + (255 - g) * amount);
        b = (int) (b + (255 - b) * amount);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
