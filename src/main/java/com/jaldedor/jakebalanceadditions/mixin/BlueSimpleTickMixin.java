/*
 * Runs BlueCone.apply after each VFXLapseBlueSimpleOnEntityTickUpdateProcedure.execute call,
 * tagged "simple" with the flag set to false.
 */
package com.jaldedor.jakebalanceadditions.mixin;

import com.jaldedor.jakebalanceadditions.limitless.BlueCone;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(
   targets = { "cursedfate.procedures.VFXLapseBlueSimpleOnEntityTickUpdateProcedure" },
   remap = false
)
public abstract class BlueSimpleTickMixin {
   // The handler takes only (LevelAccessor, Entity) because its parameters must mirror this
   // target's shorter execute signature.
   @Inject(
      method = { "execute" },
      at = { @At("RETURN") },
      remap = false
   )
   private static void jakebalanceadditions$blueCone(LevelAccessor world, Entity entity, CallbackInfo ci) {
      BlueCone.apply(world, entity, false, "simple");
   }
}
