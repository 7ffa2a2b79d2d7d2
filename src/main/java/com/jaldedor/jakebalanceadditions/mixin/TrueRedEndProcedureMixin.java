/*
 * Notifies MaxMoveBarManager at the start of each TrueRedEndProcedure.execute call. The hook
 * cannot stop the procedure, so the end sequence always continues.
 */
package com.jaldedor.jakebalanceadditions.mixin;

import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "cursedfate.procedures.TrueRedEndProcedure", remap = false)
public abstract class TrueRedEndProcedureMixin {

   @Inject(
      method = { "execute" },
      at = { @At("HEAD") },
      remap = false
   )
   private static void jakebalanceadditions$beforeTrueRedEnd(
      LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci
   ) {
      // Runs at HEAD, so the manager sees the entity as it was before the end procedure changes
      // anything.
      MaxMoveBarManager.beforeTrueRedEnd(entity);
   }
}
