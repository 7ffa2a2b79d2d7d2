/*
 * Brackets MaxBlueEndProcedure.execute(world, entity) with BalanceCooldownLinks.beforeMaxBlueEnd
 * at HEAD and afterMaxBlueEnd at RETURN. Neither hook cancels, so every call gets the before step.
 */
package com.jaldedor.jakebalanceadditions.mixin;

import com.jaldedor.jakebalanceadditions.BalanceCooldownLinks;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "cursedfate.procedures.MaxBlueEndProcedure", remap = false)
public abstract class MaxBlueEndProcedureMixin {

   @Inject(method = "execute", at = @At("HEAD"), remap = false)
   private static void jakebalanceadditions$beforeMaxBlueEnd(
      LevelAccessor world, Entity entity, CallbackInfo ci
   ) {
      // Runs before the procedure's body, so the cooldown link sees the state as it was before Max
      // Blue ends.
      BalanceCooldownLinks.beforeMaxBlueEnd(entity);
   }

   @Inject(method = "execute", at = @At("RETURN"), remap = false)
   private static void jakebalanceadditions$afterMaxBlueEnd(
      LevelAccessor world, Entity entity, CallbackInfo ci
   ) {
      // Skipped if the original body throws, since RETURN hooks run only on normal returns.
      BalanceCooldownLinks.afterMaxBlueEnd(entity);
   }
}
