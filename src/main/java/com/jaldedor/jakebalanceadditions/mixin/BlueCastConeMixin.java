/*
 * Runs BlueCone.apply once LapseBlueProcedure.execute has finished, tagged "cast" with the flag
 * set to false.
 */
package com.jaldedor.jakebalanceadditions.mixin;

import com.jaldedor.jakebalanceadditions.limitless.BlueCone;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "cursedfate.procedures.LapseBlueProcedure", remap = false)
public abstract class BlueCastConeMixin {

   /**
    * RETURN fires at every return instruction, so early-exit paths also trigger the cone. The hook
    * cannot cancel.
    */
   @Inject(
      method   = "execute",
      at       = @At("RETURN"),
      remap    = false
   )
   private static void jakebalanceadditions$blueCone(
      LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci
   ) {
      BlueCone.apply(world, entity, false, "cast");
   }
}
