/*
 * Brackets TrueRedStartProcedure.execute with MaxMoveBarManager.beforeTrueRedStart at HEAD and
 * afterTrueRedStart at RETURN. Neither hook cancels, so each call gets both unless the body
 * throws.
 */
package com.jaldedor.jakebalanceadditions.mixin;

import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "cursedfate.procedures.TrueRedStartProcedure", remap = false)
public abstract class TrueRedStartMixin {

   @Inject(
      method = { "execute" },
      at = { @At("HEAD") },
      remap = false
   )
   private static void jakebalanceadditions$beforeTrueRedStart(
      LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci
   ) {
      // Runs before any original code, so the manager can record or adjust state that the start
      // procedure then reads.
      MaxMoveBarManager.beforeTrueRedStart(entity);
   }

   @Inject(
      method = { "execute" },
      at = { @At("RETURN") },
      remap = false
   )
   private static void jakebalanceadditions$afterTrueRedStart(
      LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci
   ) {
      // Fires at every normal return, including early exits, but not when the body throws, which
      // leaves a before call without its after.
      MaxMoveBarManager.afterTrueRedStart(entity);
   }
}
