// Stand-in for Forge's SimpleChannel: a loopback that takes each message through its bytes to the
// local player's client.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class SimpleChannel {
    private final List<Registration<?>> messages = new ArrayList<>();

    private record Registration<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                   Function<FriendlyByteBuf, M> decoder,
                                   BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        messages.add(new Registration<>(id, type, encoder, decoder, handler));
    }

    /** Encodes the message behind its id; only the client of the local player receives it. */
    @SuppressWarnings("unchecked")
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Registration<M> sending = (Registration<M>) messages.stream()
                .filter(r -> r.type() == message.getClass()).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unregistered message " + message.getClass()));
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(sending.id());
        sending.encoder().accept(message, buf);

        Entity local = Minecraft.m_91087_().f_91074_;
        // A message for any player other than the local one is dropped, where Forge's channel
        // sends it over the network.
        if (local == null || !local.m_20148_().equals(target.player.m_20148_())) {
            return;
        }
        int id = buf.m_130242_();
        for (Registration<?> receiving : messages) {
            if (receiving.id() == id) {
                // Decoding and handling run at once on the sending thread, unlike Forge, which
                // receives on the network thread.
                deliver(receiving, buf);
            }
        }
    }

    private static <M> void deliver(Registration<M> receiving, FriendlyByteBuf buf) {
        M decoded = receiving.decoder().apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context();
        receiving.handler().accept(decoded, () -> context);
    }
}
