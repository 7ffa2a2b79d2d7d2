/*
 * Clears PendingCooldownEnforcer state for the entity behind the command source, both at the start
 * and at the return of ResetCooldownProcedure.execute. Clearing on both sides empties the pending
 * state as the reset body starts. It also drops any entry added while the reset ran.
 */
package com.jaldedor.jakebalanceadditions.mixin;

import com.jaldedor.jakebalanceadditions.PendingCooldownEnforcer;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "cursedfate.procedures.ResetCooldownProcedure", remap = false)
public abstract class ResetCooldownProcedureMixin {

   @Inject(method = "execute", at = @At("HEAD"), remap = false)
   private static void jakebalanceadditions$beforeResetCooldown(
      CommandContext<CommandSourceStack> arguments, CallbackInfo ci
   ) {
      clearPendingForCommandSource(arguments);
   }

   @Inject(method = "execute", at = @At("RETURN"), remap = false)
   private static void jakebalanceadditions$afterResetCooldown(
      CommandContext<CommandSourceStack> arguments, CallbackInfo ci
   ) {
      clearPendingForCommandSource(arguments);
   }

   private static void clearPendingForCommandSource(CommandContext<CommandSourceStack> arguments) {
      // A null context or a null source ends the method with nothing cleared.
      if (arguments == null || arguments.getSource() == null) return;
      // Any exception from reading the source entity or clearing is swallowed, so the reset
      // command itself is never interrupted by this hook.
      try {
         Entity e = arguments.getSource().m_81373_();
         // A source with no entity yields null here and is skipped.
         if (e != null) PendingCooldownEnforcer.clearFor(e);
      } catch (Exception ignored) {}
   }
}
