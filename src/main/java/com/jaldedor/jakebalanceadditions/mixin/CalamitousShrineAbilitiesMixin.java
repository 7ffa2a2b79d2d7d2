/*
 * Hooks the shrine procedure's execute so a max-move-bar check can cancel the cast before it
 * starts. When that check lets the cast run, balance cooldown hooks bracket it, one called before
 * the body and one after.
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

@Mixin(targets = "cursedfate.procedures.CalamitousShrineAbilitesProcedure", remap = false)
public abstract class CalamitousShrineAbilitiesMixin {

	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jakebalanceadditions$beforeCalamitousShrine(LevelAccessor world, double x, double y, double z,
			Entity entity, CallbackInfo ci) {
		// A true result cancels execute before its body runs, so neither the cooldown before-hook
		// nor the RETURN hook fires for that call.
		if (MaxMoveBarManager.beforeCalamitousShrineCast(entity)) {
			ci.cancel();
		} else {
			BalanceCooldownLinks.beforeTechniqueExecute(entity);
		}
	}

	/**
	 * Runs at each return of an execute that was not cancelled, closing the pair opened by
	 * beforeTechniqueExecute.
	 */
	@Inject(method = "execute", at = @At("RETURN"), remap = false)
	private static void jakebalanceadditions$afterCalamitousShrine(LevelAccessor world, double x, double y, double z,
			Entity entity, CallbackInfo ci) {
		BalanceCooldownLinks.afterTechniqueExecute(entity);
	}
}
