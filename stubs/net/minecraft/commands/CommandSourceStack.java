// Stand-in for Minecraft's CommandSourceStack: who runs a command, at which permission level, and
// where its feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final Consumer<Component> output;
    private final Entity entity;
    private final int permissionLevel;

    /** Host side: the entity is null for the server console. */
    public CommandSourceStack(Consumer<Component> output, Entity entity, int permissionLevel) {
        this.output = output;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get());
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public Entity m_81373_() {
        return entity;
    }
}
