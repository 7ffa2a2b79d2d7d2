/*
 * Hooks the start of the Heian era Fuga procedure so the max move bar manager can veto it; unlike
 * the shrine hook, it adds no cooldown links.
 */
package com.jaldedor.jakebalanceadditions.mixin;

import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "cursedfate.procedures.HeianEraFugaStartProcedure", remap = false)
public abstract class HeianEraFugaStartMixin {

	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
	private static void jakebalanceadditions$gateCalamitousFugaStart(LevelAccessor world, double x, double y, double z,
			Entity entity, CallbackInfo ci) {
		// A true result cancels execute at its head, so none of the procedure's body runs for this
		// entity.
		if (MaxMoveBarManager.beforeHeianFugaStart(entity)) {
			ci.cancel();
		}
	}
}
