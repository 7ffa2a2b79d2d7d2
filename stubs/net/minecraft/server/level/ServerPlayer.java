// Stand-in for Minecraft's ServerPlayer: a connected player on the server.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl();
    /** Host side: every chat and action-bar line shown to this player. */
    public final List<String> shown = new CopyOnWriteArrayList<>();

    public ServerPlayer(ServerLevel level) {
        super(level);
    }

    public void m_5661_(Component message, boolean actionBar) {
        shown.add(message.getString());
    }
}
