/*
 * Sets up a single Forge SimpleChannel and offers server-side helpers that send the two
 * max-move-bar packets to one player. register() must run before any send. Until it does, channel
 * is null and both send methods do nothing, and a null player is dropped the same way.
 */
package com.jaldedor.jakebalanceadditions.network;

import com.jaldedor.jakebalanceadditions.JakeBalanceAdditions;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarType;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class JakeBalanceNetwork {
    /**
     * The channel's accept predicates only take a peer that reports exactly this string.
     */
    private static final String PROTOCOL = "1";
    /**
     * Incremented once per registration, so the sync packet gets id 0 and the denied packet id 1.
     * Both sides must register in this same order for the ids to line up.
     */
    private static int packetId = 0;
    private static SimpleChannel channel;

    private JakeBalanceNetwork() {
    }

    public static void register() {
        channel = NetworkRegistry.newSimpleChannel(
                new ResourceLocation(JakeBalanceAdditions.MODID, "main"),
                () -> PROTOCOL,
                PROTOCOL::equals,
                PROTOCOL::equals
        );
        channel.registerMessage(
                packetId++,
                MaxMoveBarSyncPacket.class,
                MaxMoveBarSyncPacket::encode,
                MaxMoveBarSyncPacket::decode,
                MaxMoveBarSyncPacket::handle
        );
        channel.registerMessage(
                packetId++,
                MaxMoveBarDeniedPacket.class,
                MaxMoveBarDeniedPacket::encode,
                MaxMoveBarDeniedPacket::decode,
                MaxMoveBarDeniedPacket::handle
        );
    }

    /**
     * The maps may be partial, since the packet constructor fills in defaults for any bar they
     * leave out.
     */
    public static void sendMaxMoveBars(ServerPlayer player,
                                       Map<MaxMoveBarType, Double> charge,
                                       Map<MaxMoveBarType, Boolean> show,
                                       Map<MaxMoveBarType, Double> fullAt) {
        if (channel != null && player != null) {
            channel.send(PacketDistributor.PLAYER.with(() -> player),
                    new MaxMoveBarSyncPacket(charge, show, fullAt));
        }
    }

    public static void sendMaxMoveBarDenied(ServerPlayer player, MaxMoveBarType bar) {
        if (channel != null && player != null) {
            channel.send(PacketDistributor.PLAYER.with(() -> player),
                    new MaxMoveBarDeniedPacket(bar));
        }
    }
}
