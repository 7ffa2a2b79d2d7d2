// Stand-in for Cursed Fate's MeleeAbilitiesProcedure: casts for the entity it is given.
package cursedfate.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public class MeleeAbilitiesProcedure {
    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        Casting.cast(entity, true);
    }
}
