/*
 * Wraps each sub-ability dispatch inside AbilitysProcedure.execute so that it runs through
 * AbilityErrorReporter.report instead of being called directly. Each redirect swaps one INVOKE of
 * a sub-procedure's static execute for a handler with the same parameter list. The handler hands
 * the reporter a label, the entity and a Runnable that performs the original call. Whether and how
 * that call then runs is decided by the reporter. All six handlers follow one pattern and differ
 * only in the target class and the label string.
 */
package com.jaldedor.jakebalanceadditions.mixin;

import com.jaldedor.jakebalanceadditions.combat.AbilityErrorReporter;

import cursedfate.procedures.Abilitys2Procedure;
import cursedfate.procedures.CEAbilitiesProcedure;
import cursedfate.procedures.LimitLessAbilitesProcedure;
import cursedfate.procedures.MeleeAbilitiesProcedure;
import cursedfate.procedures.ShirneAbilitesProcedure;
import cursedfate.procedures.WeaponAbilitiesProcedure;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * remap = false keeps the target and descriptor strings exactly as written, with no name mapping.
 */
@Mixin(targets = "cursedfate.procedures.AbilitysProcedure", remap = false)
public abstract class AbilityDispatchGuardMixin {

   /**
    * require = 0 lets this redirect match no call site without failing the mixin, so a dispatcher
    * lacking this call still loads. The handler is static because the method it is injected into
    * is static.
    */
   @Redirect(
      method = { "execute" },
      at = @At(
         value = "INVOKE",
         target = "Lcursedfate/procedures/Abilitys2Procedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V"
      ),
      remap = false,
      require = 0
   )
   private static void jakebalanceadditions$guard_abilitys2(
      LevelAccessor world, double x, double y, double z, Entity entity
   ) {
      // The lambda captures all five arguments unchanged, so the wrapped call sees the same world,
      // position and entity the dispatcher passed.
      AbilityErrorReporter.report("Abilitys2Procedure", entity, () -> Abilitys2Procedure.execute(world, x, y, z, entity));
   }

   @Redirect(
      method = { "execute" },
      at = @At(
         value = "INVOKE",
         target = "Lcursedfate/procedures/CEAbilitiesProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V"
      ),
      remap = false,
      require = 0
   )
   private static void jakebalanceadditions$guard_ce(
      LevelAccessor world, double x, double y, double z, Entity entity
   ) {
      // The label is the target class's simple name as spelled, so the reporter can tell which
      // sub-procedure a report came from.
      AbilityErrorReporter.report("CEAbilitiesProcedure", entity, () -> CEAbilitiesProcedure.execute(world, x, y, z, entity));
   }

   @Redirect(
      method = { "execute" },
      at = @At(
         value = "INVOKE",
         target = "Lcursedfate/procedures/LimitLessAbilitesProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V"
      ),
      remap = false,
      require = 0
   )
   private static void jakebalanceadditions$guard_limitless(
      LevelAccessor world, double x, double y, double z, Entity entity
   ) {
      // LimitLessAbilitiesMixin's HEAD and RETURN hooks on this procedure run inside the
      // reporter's Runnable, not directly under the dispatcher.
      AbilityErrorReporter.report("LimitLessAbilitesProcedure", entity, () -> LimitLessAbilitesProcedure.execute(world, x, y, z, entity));
   }

   @Redirect(
      method = { "execute" },
      at = @At(
         value = "INVOKE",
         target = "Lcursedfate/procedures/MeleeAbilitiesProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V"
      ),
      remap = false,
      require = 0
   )
   private static void jakebalanceadditions$guard_melee(
      LevelAccessor world, double x, double y, double z, Entity entity
   ) {
      AbilityErrorReporter.report("MeleeAbilitiesProcedure", entity, () -> MeleeAbilitiesProcedure.execute(world, x, y, z, entity));
   }

   @Redirect(
      method = { "execute" },
      at = @At(
         value = "INVOKE",
         target = "Lcursedfate/procedures/ShirneAbilitesProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V"
      ),
      remap = false,
      require = 0
   )
   private static void jakebalanceadditions$guard_shrine(
      LevelAccessor world, double x, double y, double z, Entity entity
   ) {
      // The label keeps the target's spelling "Shirne", although the handler name uses "shrine".
      AbilityErrorReporter.report("ShirneAbilitesProcedure", entity, () -> ShirneAbilitesProcedure.execute(world, x, y, z, entity));
   }

   @Redirect(
      method = { "execute" },
      at = @At(
         value = "INVOKE",
         target = "Lcursedfate/procedures/WeaponAbilitiesProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V"
      ),
      remap = false,
      require = 0
   )
   private static void jakebalanceadditions$guard_weapon(
      LevelAccessor world, double x, double y, double z, Entity entity
   ) {
      AbilityErrorReporter.report("WeaponAbilitiesProcedure", entity, () -> WeaponAbilitiesProcedure.execute(world, x, y, z, entity));
   }
}
