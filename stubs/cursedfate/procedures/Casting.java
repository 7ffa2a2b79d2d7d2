// Stand-in for what Cursed Fate's technique procedures share: they read the caster's variables, and
// some touch the client player class, which Forge refuses to load on a dedicated server.
package cursedfate.procedures;

import cursedfate.network.CursedfateModVariables;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLLoader;

final class Casting {
    private Casting() {
    }

    static void cast(Entity entity, boolean touchesClientPlayer) {
        CursedfateModVariables.PlayerVariables vars = entity
                .getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new CursedfateModVariables.PlayerVariables());
        if (touchesClientPlayer && FMLLoader.getDist() == Dist.DEDICATED_SERVER) {
            throw new RuntimeException("Attempted to load class net/minecraft/client/player/AbstractClientPlayer"
                    + " for invalid dist DEDICATED_SERVER");
        }
        vars.syncPlayerVariables(entity);
    }
}
