/*
 * Brackets LimitLessAbilitesProcedure.execute. At HEAD, MaxMoveBarManager may cancel the cast;
 * otherwise BalanceCooldownLinks gets a before call. At RETURN, it gets an after call.
 */
package com.jaldedor.jakebalanceadditions.mixin;

import com.jaldedor.jakebalanceadditions.BalanceCooldownLinks;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "cursedfate.procedures.LimitLessAbilitesProcedure", remap = false)
public abstract class LimitLessAbilitiesMixin {

   @Inject(
      method   = "execute",
      at       = @At("HEAD"),
      cancellable = true,
      remap    = false
   )
   private static void jakebalanceadditions$beforeLimitless(
      LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci
   ) {
      // MaxMove gate first; a cancelled cast skips the cooldown link.
      if (MaxMoveBarManager.beforeLimitlessCast(entity)) {
         // Cancelling at HEAD returns from execute immediately, so the RETURN hook below is not
         // reached and the before/after pair stays unopened.
         ci.cancel();
         return;
      }
      // Runs only when the gate returned false, so each before call here is followed by the RETURN
      // hook unless the body throws.
      BalanceCooldownLinks.beforeTechniqueExecute(entity);
   }

   @Inject(method = "execute", at = @At("RETURN"), remap = false)
   private static void jakebalanceadditions$afterLimitless(
      LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci
   ) {
      // Not reached when the HEAD gate cancelled or when the original body throws.
      BalanceCooldownLinks.afterTechniqueExecute(entity);
   }
}
