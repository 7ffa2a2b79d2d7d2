/*
 * Applies one gate to twelve key-press procedures. Just before each of them calls
 * AbilitysProcedure.execute, MaxMoveBarManager may block the dispatch. A true result cancels the
 * surrounding execute at that point.
 */
package com.jaldedor.jakebalanceadditions.mixin;

import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(
   targets = {
      "cursedfate.procedures.Ability1OnKeyPressedProcedure",
      "cursedfate.procedures.Ability2OnKeyPressedProcedure",
      "cursedfate.procedures.Ability3OnKeyPressedProcedure",
      "cursedfate.procedures.Ability4OnKeyPressedProcedure",
      "cursedfate.procedures.Ability5OnKeyPressedProcedure",
      "cursedfate.procedures.Ability6OnKeyPressedProcedure",
      "cursedfate.procedures.Ability7OnKeyPressedProcedure",
      "cursedfate.procedures.QuickUseAbility1OnKeyPressedProcedure",
      "cursedfate.procedures.QuickUseAbility2OnKeyPressedProcedure",
      "cursedfate.procedures.QuickUseAbility3OnKeyPressedProcedure",
      "cursedfate.procedures.QuickUseAbility4OnKeyPressedProcedure",
      "cursedfate.procedures.AbilityUseForCombatType2OnKeyPressedProcedure"
   },
   remap = false
)
public abstract class MaxMoveBarPrecastGateMixin {

   // An INVOKE injection runs immediately before the matched call. Cancelling here returns from
   // the key-press procedure's execute, so the dispatch and anything after it in that method are
   // skipped. Code before the call has already run. require = 0 lets targets without this call
   // load unchanged. The handler's parameters are those of each target's own execute, not of the
   // invoked AbilitysProcedure.execute, so every listed class must share that signature for the
   // injection to apply.
   @Inject(
      method = { "execute" },
      at = @At(
         value = "INVOKE",
         target = "Lcursedfate/procedures/AbilitysProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V"
      ),
      cancellable = true,
      remap = false,
      require = 0
   )
   private static void jakebalanceadditions$maxMovePrecastGate(
      LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci
   ) {
      // Every call into AbilitysProcedure inside a matched method is intercepted, so a method with
      // several such calls is checked at each one.
      if (MaxMoveBarManager.blockPendingMaxMoveBeforeAbilitys(entity)) {
         ci.cancel();
      }
   }
}
