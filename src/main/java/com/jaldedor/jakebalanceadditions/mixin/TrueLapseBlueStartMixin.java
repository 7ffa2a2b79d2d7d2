/*
 * Notifies MaxMoveBarManager at the start of each TrueLapseBlueStartProcedure.execute call. The
 * hook is not cancellable, so the procedure always runs afterwards.
 */
package com.jaldedor.jakebalanceadditions.mixin;

import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "cursedfate.procedures.TrueLapseBlueStartProcedure", remap = false)
public abstract class TrueLapseBlueStartMixin {

   @Inject(
      method = { "execute" },
      at = { @At("HEAD") },
      remap = false
   )
   private static void jakebalanceadditions$beforeTrueLapseBlueStart(
      LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci
   ) {
      // Called before the procedure's own logic, so the manager acts on the entity's state as it
      // was before the start.
      MaxMoveBarManager.beforeTrueLapseBlueStart(entity);
   }
}
