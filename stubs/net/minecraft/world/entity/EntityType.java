// Stand-in for Minecraft's EntityType: a named kind of entity that can spawn its entities.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>("minecraft:player", null, 0.6f, 1.8f);

    private final String name;
    private final BiFunction<EntityType<T>, Level, T> factory;
    final float width;
    final float height;

    public EntityType(String name, BiFunction<EntityType<T>, Level, T> factory, float width, float height) {
        this.name = name;
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    /** Creates the entity at the block, lets the consumer set it up, then adds it to the level. */
    public T m_262455_(ServerLevel level, CompoundTag tag, Consumer<T> setup, BlockPos pos, MobSpawnType reason,
                       boolean alignPosition, boolean invertY) {
        T entity = factory.apply(this, level);
        entity.m_7678_(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0f, 0.0f);
        if (setup != null) {
            setup.accept(entity);
        }
        level.addFreshEntity(entity);
        return entity;
    }

    @Override
    public String toString() {
        return name;
    }
}
