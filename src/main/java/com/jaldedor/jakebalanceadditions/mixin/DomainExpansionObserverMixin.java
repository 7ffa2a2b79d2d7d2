/*
 * Tells MaxMoveBarManager about each StartDomainExpansionProcedure.execute call before its body
 * runs. The hook only observes; it never cancels, so the domain start always proceeds.
 */
package com.jaldedor.jakebalanceadditions.mixin;

import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "cursedfate.procedures.StartDomainExpansionProcedure", remap = false)
public abstract class DomainExpansionObserverMixin {

   /**
    * Being at HEAD, the manager sees the cast before any state the procedure itself changes.
    */
   @Inject(
      method = { "execute" },
      at = { @At("HEAD") },
      remap = false
   )
   private static void jakebalanceadditions$observeDomain(
      LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci
   ) {
      MaxMoveBarManager.observeDomainCast(entity);
   }
}
