/*
 * Sends one bar type to the client, where ClientMaxMoveBarState.markDenied receives it on the main
 * thread.
 */
package com.jaldedor.jakebalanceadditions.network;

import com.jaldedor.jakebalanceadditions.client.ClientMaxMoveBarState;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarType;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class MaxMoveBarDeniedPacket {
    /**
     * Carried as the enum ordinal, with -1 standing for a null bar.
     */
    private final int barOrdinal;

    public MaxMoveBarDeniedPacket(MaxMoveBarType bar) {
        this.barOrdinal = bar == null ? -1 : bar.ordinal();
    }

    private MaxMoveBarDeniedPacket(int barOrdinal) {
        this.barOrdinal = barOrdinal;
    }

    public MaxMoveBarType bar() {
        MaxMoveBarType[] types = MaxMoveBarType.values();
        // Any ordinal out of range, including -1 or one from a side with more bar types, becomes
        // null, so markDenied can receive null.
        return barOrdinal < 0 || barOrdinal >= types.length ? null : types[barOrdinal];
    }

    public static void encode(MaxMoveBarDeniedPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.barOrdinal);
    }

    public static MaxMoveBarDeniedPacket decode(FriendlyByteBuf buf) {
        return new MaxMoveBarDeniedPacket(buf.m_130242_());
    }

    public static void handle(MaxMoveBarDeniedPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // enqueueWork moves the call off the network thread, and DistExecutor runs it only on the
        // client dist.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientMaxMoveBarState.markDenied(packet.bar())));
        context.setPacketHandled(true);
    }
}
