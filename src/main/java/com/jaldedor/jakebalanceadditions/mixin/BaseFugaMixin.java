/*
 * Lets MaxMoveBarManager veto FugaProcedure.execute before any of its body runs. A true result
 * from beforeBaseFuga cancels the call, and false lets the procedure run unchanged.
 */
package com.jaldedor.jakebalanceadditions.mixin;

import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "cursedfate.procedures.FugaProcedure", remap = false)
public abstract class BaseFugaMixin {

   /**
    * Injecting at HEAD with cancellable = true means cancelling returns before the first original
    * instruction. require = 0 keeps a missing target from failing the load.
    */
   @Inject(
      method = { "execute" },
      at = { @At("HEAD") },
      cancellable = true,
      require = 0,
      remap = false
   )
   private static void jakebalanceadditions$baseFugaGate(
      LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci
   ) {
      if (MaxMoveBarManager.beforeBaseFuga(entity)) {
         ci.cancel();
      }
   }
}
