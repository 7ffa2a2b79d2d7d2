// Stand-in for Cursed Fate's CursedfateModEntities: the Hollow Nuke entity type.
package cursedfate.init;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.RegistryObject;

public class CursedfateModEntities {
    public static final RegistryObject<EntityType<Entity>> VFX_HOLLOW_NUKE =
            new RegistryObject<>(new EntityType<>("cursedfate:vfx_hollow_nuke", Entity::new, 2.0f, 2.0f));
}
