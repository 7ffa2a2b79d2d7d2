/*
 * Snapshots the per-bar charge, visibility and full threshold given by the server, plus each bar's
 * label and colours from CustomUltBars, and passes the result to ClientMaxMoveBarState.apply on
 * the client. The constructor writes an entry for every MaxMoveBarType, so each packet holds a
 * complete set. encode writes a count and then one fixed-order record per enum constant, and
 * decode matches records back to bars by position. The accessors fall back to the enum's own
 * defaults when a value is missing, empty or not positive.
 */
package com.jaldedor.jakebalanceadditions.network;

import com.jaldedor.jakebalanceadditions.client.ClientMaxMoveBarState;
import com.jaldedor.jakebalanceadditions.maxbar.CustomUltBars;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarType;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class MaxMoveBarSyncPacket {
    private final EnumMap<MaxMoveBarType, Double> charge;
    private final EnumMap<MaxMoveBarType, Boolean> show;
    private final EnumMap<MaxMoveBarType, Double> fullAt;
    /**
     * These are not constructor arguments. The constructor fills them from CustomUltBars, and
     * decode then overwrites them with the received values.
     */
    private final EnumMap<MaxMoveBarType, String> label = new EnumMap<>(MaxMoveBarType.class);
    private final EnumMap<MaxMoveBarType, Integer> fillColor = new EnumMap<>(MaxMoveBarType.class);
    private final EnumMap<MaxMoveBarType, Integer> outlineColor = new EnumMap<>(MaxMoveBarType.class);

    public MaxMoveBarSyncPacket(Map<MaxMoveBarType, Double> charge,
                                Map<MaxMoveBarType, Boolean> show,
                                Map<MaxMoveBarType, Double> fullAt) {
        this.charge = new EnumMap<>(MaxMoveBarType.class);
        this.show = new EnumMap<>(MaxMoveBarType.class);
        this.fullAt = new EnumMap<>(MaxMoveBarType.class);
        // Every constant gets an entry, so callers may pass partial maps: an empty charge map
        // gives 0.0 charge and show false for every bar.
        for (MaxMoveBarType bar : MaxMoveBarType.values()) {
            this.charge.put(bar, charge.getOrDefault(bar, 0.0D));
            this.show.put(bar, show.getOrDefault(bar, false));
            this.fullAt.put(bar, fullAt.getOrDefault(bar, bar.fullAt()));
            label.put(bar, CustomUltBars.labelOf(bar));
            fillColor.put(bar, CustomUltBars.fillColorOf(bar));
            outlineColor.put(bar, CustomUltBars.outlineColorOf(bar));
        }
    }

    public String label(MaxMoveBarType bar) {
        String value = label.get(bar);
        // An empty received label counts as absent, and the enum's built-in label is used instead.
        return value == null || value.isEmpty() ? bar.label() : value;
    }

    public int fillColor(MaxMoveBarType bar) {
        Integer value = fillColor.get(bar);
        return value == null ? bar.fillColor() : value;
    }

    public int outlineColor(MaxMoveBarType bar) {
        Integer value = outlineColor.get(bar);
        return value == null ? bar.outlineColor() : value;
    }

    public double fullAt(MaxMoveBarType bar) {
        double value = fullAt.getOrDefault(bar, bar.fullAt());
        // Zero or negative thresholds are replaced. For example, a received fullAt of 0.0 returns
        // bar.fullAt().
        return value > 0.0D ? value : bar.fullAt();
    }

    public double charge(MaxMoveBarType bar) {
        return charge.getOrDefault(bar, 0.0D);
    }

    public boolean show(MaxMoveBarType bar) {
        return show.getOrDefault(bar, false);
    }

    public static void encode(MaxMoveBarSyncPacket packet, FriendlyByteBuf buf) {
        MaxMoveBarType[] bars = MaxMoveBarType.values();
        // Records carry no bar id and are matched to bars by ordinal position. Because of this,
        // reordering the enum on only one side would attach values to the wrong bars.
        buf.m_130130_(bars.length);
        for (MaxMoveBarType bar : bars) {
            buf.writeDouble(packet.charge.getOrDefault(bar, 0.0D));
            buf.writeBoolean(packet.show.getOrDefault(bar, false));
            buf.writeDouble(packet.fullAt.getOrDefault(bar, bar.fullAt()));
            // decode passes the same 64 to m_130136_, and the field order here must match decode's
            // reads exactly.
            buf.m_130072_(packet.label.getOrDefault(bar, bar.label()), 64);
            buf.writeInt(packet.fillColor.getOrDefault(bar, bar.fillColor()));
            buf.writeInt(packet.outlineColor.getOrDefault(bar, bar.outlineColor()));
        }
    }

    public static MaxMoveBarSyncPacket decode(FriendlyByteBuf buf) {
        MaxMoveBarType[] bars = MaxMoveBarType.values();
        int size = buf.m_130242_();
        EnumMap<MaxMoveBarType, Double> charge = new EnumMap<>(MaxMoveBarType.class);
        EnumMap<MaxMoveBarType, Boolean> show = new EnumMap<>(MaxMoveBarType.class);
        EnumMap<MaxMoveBarType, Double> fullAt = new EnumMap<>(MaxMoveBarType.class);
        EnumMap<MaxMoveBarType, String> labels = new EnumMap<>(MaxMoveBarType.class);
        EnumMap<MaxMoveBarType, Integer> fillColors = new EnumMap<>(MaxMoveBarType.class);
        EnumMap<MaxMoveBarType, Integer> outlineColors = new EnumMap<>(MaxMoveBarType.class);
        // If the sender knows fewer bar types, the trailing bars are absent here and get the
        // constructor's defaults.
        for (int i = 0; i < size; i++) {
            double barCharge = buf.readDouble();
            boolean barShow = buf.readBoolean();
            double barFullAt = buf.readDouble();
            String barLabel = buf.m_130136_(64);
            int fill = buf.readInt();
            int outline = buf.readInt();
            // Entries for bar types unknown on this side are read but dropped
            if (i < bars.length) {
                charge.put(bars[i], barCharge);
                show.put(bars[i], barShow);
                fullAt.put(bars[i], barFullAt);
                labels.put(bars[i], barLabel);
                fillColors.put(bars[i], fill);
                outlineColors.put(bars[i], outline);
            }
        }
        // The constructor first loads this side's CustomUltBars labels and colours. The putAll
        // calls then overwrite them for every decoded bar, so the received values win.
        MaxMoveBarSyncPacket packet = new MaxMoveBarSyncPacket(charge, show, fullAt);
        packet.label.putAll(labels);
        packet.fillColor.putAll(fillColors);
        packet.outlineColor.putAll(outlineColors);
        return packet;
    }

    public static void handle(MaxMoveBarSyncPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // As with the denied packet, apply runs on the main thread and only on the client dist.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientMaxMoveBarState.apply(packet)));
        context.setPacketHandled(true);
    }
}
