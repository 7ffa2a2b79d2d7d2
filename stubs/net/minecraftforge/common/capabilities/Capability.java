// Stand-in for Forge's Capability: data another mod attaches to the entities it chooses.
package net.minecraftforge.common.capabilities;

import java.util.function.Function;

import net.minecraft.world.entity.Entity;

public final class Capability<T> {
    private final Function<Entity, T> attacher;

    /** Host side: the attacher returns the data for an entity, or null for entities that get none. */
    public Capability(Function<Entity, T> attacher) {
        this.attacher = attacher;
    }

    public T attach(Entity entity) {
        return attacher.apply(entity);
    }
}
