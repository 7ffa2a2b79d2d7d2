/*
 * Lets MaxMoveBarManager skip a whole tick of RedMaxProjectileOnTickProcedure. The manager gets
 * the world, the entity and the immediate source entity, and a true result cancels the tick before
 * its body runs.
 */
package com.jaldedor.jakebalanceadditions.mixin;

import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "cursedfate.procedures.RedMaxProjectileOnTickProcedure", remap = false)
public abstract class RedMaxProjectileOnTickMixin {

   @Inject(
      method   = "execute",
      at       = @At("HEAD"),
      cancellable = true,
      remap    = false
   )
   private static void jakebalanceadditions$beforeRedMaxProjectileTick(
      LevelAccessor world, double x, double y, double z, Entity entity, Entity immediatesourceentity, CallbackInfo ci
   ) {
      // When the manager returns true, no part of the original tick runs for this call. When it
      // returns false, the tick runs unchanged.
      if (MaxMoveBarManager.beforeRedMaxProjectileTick(world, entity, immediatesourceentity)) {
         ci.cancel();
      }
   }
}
