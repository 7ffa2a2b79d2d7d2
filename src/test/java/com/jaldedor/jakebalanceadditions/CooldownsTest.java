/*
 * Checks configured cooldown enforcement. CooldownConfigStore entries, keyed by kit, ability id
 * and variant, give the cooldown a cast should leave. For a window after the cast, the slot values
 * are corrected to it on each tick. A cast arrives through a technique mixin's before and after
 * hooks or through BalanceCooldownLinks.afterCooldownSet, and a tick must pass before any
 * correction shows. The tests also cover moves left alone, the block after a gate refusal, the
 * reset command and how an entry is looked up.
 */
package com.jaldedor.jakebalanceadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.innatebalancecooldowns.config.CooldownConfigStore;
import com.jaldedor.innatebalancecooldowns.config.CooldownConfigStore.Entry;
import com.jaldedor.innatebalancecooldowns.config.CooldownConfigStore.Variant;
import com.jaldedor.jakebalanceadditions.config.JbaSettings;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;
import com.jaldedor.jakebalanceadditions.mixin.CalamitousShrineAbilitiesMixin;
import com.jaldedor.jakebalanceadditions.mixin.LimitLessAbilitiesMixin;
import com.jaldedor.jakebalanceadditions.mixin.MaxBlueEndProcedureMixin;
import com.jaldedor.jakebalanceadditions.mixin.MaxMoveBarPrecastGateMixin;
import com.jaldedor.jakebalanceadditions.mixin.ResetCooldownProcedureMixin;
import com.mojang.brigadier.context.CommandContext;

import cursedfate.network.CursedfateModVariables;

import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CooldownsTest {
    private final Host host = new Host();

    @AfterEach
    void reset() {
        Host.reset();
    }

    /**
     * Puts the cast ability in slot 1 ahead of the other slots and marks it as the ability being
     * cast, so each test reads its result from slot 1.
     */
    private ServerPlayer casting(String technique, int ability, int... otherSlots) {
        int[] slots = new int[otherSlots.length + 1];
        slots[0] = ability;
        System.arraycopy(otherSlots, 0, slots, 1, otherSlots.length);
        ServerPlayer player = host.player(technique, slots);
        Host.vars(player).AbilityToCast = ability;
        return player;
    }

    private void limitlessCast(ServerPlayer player) {
        // The before hook must not cancel the cast; the after hook then starts enforcement.
        assertFalse(host.cast(LimitLessAbilitiesMixin.class, "beforeLimitless", player));
        host.cast(LimitLessAbilitiesMixin.class, "afterLimitless", player);
    }

    @Test
    void aCastHoldsTheConfiguredCooldownOnEverySlotOfTheAbilityFor5Seconds() {
        CooldownConfigStore.put(new Entry("LimitLess", 3, Variant.BASE, 10));
        ServerPlayer player = casting("LimitLess", 3, 20, 3);
        limitlessCast(player);
        // A lower value written after the cast is overwritten on the next tick. Slot 3 holds the
        // same ability and is set too, while slot 2 is left at 0.
        Host.vars(player).abilitycooldown1 = 2;
        host.tick(1);
        assertEquals(10.0, Host.cooldown(player, 1));
        assertEquals(0.0, Host.cooldown(player, 2));
        assertEquals(10.0, Host.cooldown(player, 3));
        // After 100 ticks, or 5 seconds, the value has counted down from 10 to 5 and the window is
        // over, so a later 50 is no longer corrected.
        host.tick(99);
        assertEquals(5.0, Host.cooldown(player, 1));
        Host.vars(player).abilitycooldown1 = 50;
        host.tick(1);
        assertEquals(50.0, Host.cooldown(player, 1));
    }

    @Test
    void aCalamitousShrineCastIsEnforcedToo() {
        CooldownConfigStore.put(new Entry("Calamitous Shrine", 90, Variant.BASE, 12));
        ServerPlayer player = casting("Calamitous Shrine", 90);
        assertFalse(host.cast(CalamitousShrineAbilitiesMixin.class, "beforeCalamitousShrine", player));
        host.cast(CalamitousShrineAbilitiesMixin.class, "afterCalamitousShrine", player);
        host.tick(1);
        assertEquals(12.0, Host.cooldown(player, 1));
    }

    @Test
    void maximumBlueUnconfiguredMovesAndTheSwitchLeaveCooldownsAlone() {
        // Three casts must each leave slot 1 at 0. Ability 1 is cast under maximum output, where
        // it has only a MAX entry, and then passes through the MaxBlue end hooks. Ability 2 has no
        // entry, and ability 3 is cast with the mod switched off.
        CooldownConfigStore.put(new Entry("LimitLess", 1, Variant.MAX, 30));
        CooldownConfigStore.put(new Entry("LimitLess", 3, Variant.BASE, 10));
        ServerPlayer blue = casting("LimitLess", 1);
        Host.vars(blue).MaximumOutput = true;
        limitlessCast(blue);
        Host.call(MaxBlueEndProcedureMixin.class, "beforeMaxBlueEnd", host.level, blue);
        Host.call(MaxBlueEndProcedureMixin.class, "afterMaxBlueEnd", host.level, blue);
        ServerPlayer unconfigured = casting("LimitLess", 2);
        limitlessCast(unconfigured);
        ServerPlayer switchedOff = casting("LimitLess", 3);
        JbaSettings.setModEnabled(false);
        limitlessCast(switchedOff);
        JbaSettings.setModEnabled(true);
        host.tick(1);
        assertEquals(0.0, Host.cooldown(blue, 1));
        assertEquals(0.0, Host.cooldown(unconfigured, 1));
        assertEquals(0.0, Host.cooldown(switchedOff, 1));
    }

    @Test
    void afterCooldownSetEnforcesClearsModeTogglesAndDropsWorkOnAReset() {
        CooldownConfigStore.put(new Entry("LimitLess", 3, Variant.BASE, 10));
        ServerPlayer player = casting("LimitLess", 3, 5);
        // A nonzero value passed here enforces the configured 10, just as a cast does.
        BalanceCooldownLinks.afterCooldownSet(player, 4);
        host.tick(1);
        assertEquals(10.0, Host.cooldown(player, 1));

        ServerPlayer reset = casting("LimitLess", 3);
        BalanceCooldownLinks.afterCooldownSet(reset, 4);
        // A following call with 0 drops the pending enforcement, so nothing is corrected.
        BalanceCooldownLinks.afterCooldownSet(reset, 0);
        host.tick(1);
        assertEquals(0.0, Host.cooldown(reset, 1));

        // Casting ability 5, which has no entry, through this call sets its slot-2 cooldown from 3
        // to 0.
        Host.vars(player).AbilityToCast = 5;
        Host.vars(player).abilitycooldown2 = 3;
        BalanceCooldownLinks.afterCooldownSet(player, 3);
        assertEquals(0.0, Host.cooldown(player, 2));
    }

    @Test
    void cooldownsAreBlockedFor10TicksAfterARefusal() {
        ServerPlayer player = host.player("Shrine", 98);
        Host.vars(player).holdability1 = true;
        // Before any refusal nothing is blocked. Once the gate refuses the held ability 98,
        // cooldowns stay blocked through tick 10 and are free again at tick 11.
        assertFalse(MaxMoveBarManager.shouldBlockCooldown(player));
        assertTrue(host.cast(MaxMoveBarPrecastGateMixin.class, "maxMovePrecastGate", player));
        host.tick(10);
        assertTrue(MaxMoveBarManager.shouldBlockCooldown(player));
        host.tick(1);
        assertFalse(MaxMoveBarManager.shouldBlockCooldown(player));
    }

    @Test
    void theResetCooldownCommandClearsPendingEnforcement() {
        CooldownConfigStore.put(new Entry("LimitLess", 3, Variant.BASE, 10));
        ServerPlayer player = casting("LimitLess", 3);
        limitlessCast(player);
        // The reset hook reads a command context whose source is the player at permission level 2,
        // with no arguments.
        CommandContext<CommandSourceStack> command = new CommandContext<>(new CommandSourceStack(line -> { }, player, 2), Map.of());
        Host.call(ResetCooldownProcedureMixin.class, "beforeResetCooldown", command);
        host.tick(1);
        assertEquals(0.0, Host.cooldown(player, 1));
    }

    @Test
    void theEnforcedCooldownCountsDownInWholeSecondsAndCorrectsOnlyOutsideItsWindow() {
        CooldownConfigStore.put(new Entry("LimitLess", 3, Variant.BASE, 10));
        ServerPlayer player = casting("LimitLess", 3);
        limitlessCast(player);
        // 45 ticks is 2.25 seconds, and counting in whole seconds gives 10 - 2 = 8.
        host.tick(45);
        assertEquals(8.0, Host.cooldown(player, 1));
        // 6.96 is left alone, but 6.9 and 8.1 are put back to 8. A value a little under the
        // enforced one is accepted; one above it, or further below, is not.
        Host.vars(player).abilitycooldown1 = 6.96;
        host.tick(1);
        assertEquals(6.96, Host.cooldown(player, 1));
        Host.vars(player).abilitycooldown1 = 6.9;
        host.tick(1);
        assertEquals(8.0, Host.cooldown(player, 1));
        Host.vars(player).abilitycooldown1 = 8.1;
        host.tick(1);
        assertEquals(8.0, Host.cooldown(player, 1));
    }

    @Test
    void configuredCooldownsAreFoundByAliasThenByIdWithTheMostSpecificVariant() {
        // Lookup goes by alias first: a Limitless kit finds the Gojo entry for id 3. Other Kit has
        // no entries, so id 61 finds Some Kit's entries by id, taking MAX over FLOW over CHANT
        // over BASE. Id 62 with only maximum output set has no MAX entry, so it gets FLOW rather
        // than BASE.
        CooldownConfigStore.put(new Entry("Gojo", 3, Variant.BASE, 14));
        CooldownConfigStore.put(new Entry("Some Kit", 61, Variant.BASE, 7));
        CooldownConfigStore.put(new Entry("Some Kit", 61, Variant.CHANT, 8));
        CooldownConfigStore.put(new Entry("Some Kit", 61, Variant.FLOW, 9));
        CooldownConfigStore.put(new Entry("Some Kit", 61, Variant.MAX, 11));
        CooldownConfigStore.put(new Entry("Some Kit", 62, Variant.BASE, 7));
        CooldownConfigStore.put(new Entry("Some Kit", 62, Variant.FLOW, 9));
        assertEquals(14.0, enforced("Limitless", 3, false, false, false));
        assertEquals(11.0, enforced("Other Kit", 61, true, true, true));
        assertEquals(9.0, enforced("Other Kit", 61, true, true, false));
        assertEquals(8.0, enforced("Other Kit", 61, true, false, false));
        assertEquals(7.0, enforced("Other Kit", 61, false, false, false));
        assertEquals(9.0, enforced("Other Kit", 62, false, false, true));
    }

    /**
     * Sets the three mode flags, starts enforcement with a nonzero value and returns slot 1 after
     * one tick.
     */
    private double enforced(String technique, int ability, boolean chant, boolean flow, boolean maxOutput) {
        ServerPlayer player = casting(technique, ability);
        CursedfateModVariables.PlayerVariables vars = Host.vars(player);
        vars.Chant = chant;
        vars.Flow = flow;
        vars.MaximumOutput = maxOutput;
        BalanceCooldownLinks.afterCooldownSet(player, 1);
        host.tick(1);
        return Host.cooldown(player, 1);
    }
}
