/*
 * Drives the bar-cost gates directly through Host. Each test builds a player with a technique and
 * slotted abilities, fills a bar, calls a mixin handler, and then checks whether the move was
 * cancelled and what the bar holds. press() reaches the precast gate for the held slot, while
 * host.cast reaches handlers for techniques, domains and Fuga starts. Together they show that a
 * cost paid at the press is not taken again later in the same cast. The parameterized table checks
 * which presses are priced and what the refusal message names, and reset() restores the global
 * settings after each test.
 */
package com.jaldedor.jakebalanceadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jakebalanceadditions.client.ClientMaxMoveBarState;
import com.jaldedor.jakebalanceadditions.config.JbaSettings;
import com.jaldedor.jakebalanceadditions.maxbar.CustomUltBars;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarType;
import com.jaldedor.jakebalanceadditions.mixin.BaseFugaMixin;
import com.jaldedor.jakebalanceadditions.mixin.CalamitousShrineAbilitiesMixin;
import com.jaldedor.jakebalanceadditions.mixin.DomainExpansionObserverMixin;
import com.jaldedor.jakebalanceadditions.mixin.HeianEraFugaStartMixin;
import com.jaldedor.jakebalanceadditions.mixin.LimitLessAbilitiesMixin;
import com.jaldedor.jakebalanceadditions.mixin.MaxMoveBarPrecastGateMixin;

import cursedfate.network.CursedfateModVariables;

import java.nio.file.Files;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class GatesTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own Host and therefore its
     * own level.
     */
    private final Host host = new Host();

    @AfterEach
    void reset() {
        Host.reset();
    }

    private boolean press(ServerPlayer player) {
        // True when the precast gate cancelled the press, that is, refused it.
        return host.cast(MaxMoveBarPrecastGateMixin.class, "maxMovePrecastGate", player);
    }

    private static ServerPlayer holding(ServerPlayer player) {
        // Marks slot 1 as the held one, so the precast gate prices the first slotted ability;
        // tests switch to holdability2 or holdability3 to press other slots.
        Host.vars(player).holdability1 = true;
        return player;
    }

    @Test
    void aPricedPressWithoutChargeIsRefusedAndItsCooldownCleared() {
        ServerPlayer player = holding(host.player("Calamitous Shrine", 98, 99));
        // Making the player the client player lets the test read the client bar state, whose
        // denied progress for FUGA is above half right after the refusal.
        Host.asClient(player);
        assertTrue(press(player));
        assertTrue(ClientMaxMoveBarState.deniedProgress(MaxMoveBarType.FUGA) > 0.5f);
        // A cooldown the cast sets in the tick after a refusal is wiped back to 0, so a refused
        // press leaves no cooldown behind.
        Host.vars(player).abilitycooldown1 = 10;
        host.tick(1);
        assertEquals(0.0, Host.cooldown(player, 1));
        // Eleven ticks after the refusal the same cooldown of 10 is kept, so the clearing only
        // covers a short window.
        host.tick(10);
        Host.vars(player).abilitycooldown1 = 10;
        host.tick(1);
        assertEquals(10.0, Host.cooldown(player, 1));

        Host.vars(player).holdability1 = false;
        Host.vars(player).holdability2 = true;
        // Slot 2 holds 99, which the table below lists as free, so this press goes through.
        assertFalse(press(player));
    }

    @Test
    void ultsWorldCuttingAndFugaArePaidAtThePressUnlessOnCooldown() {
        ServerPlayer player = holding(host.player("Calamitous Shrine", 98));
        Host.bars(player).set(MaxMoveBarType.FUGA, 250);
        Host.vars(player).abilitycooldown1 = 5;
        // On cooldown the press is neither refused nor charged: the bar stays at 250.
        assertFalse(press(player));
        assertEquals(250.0, Host.bars(player).get(MaxMoveBarType.FUGA));

        Host.vars(player).abilitycooldown1 = 0;
        assertFalse(press(player));
        // Off cooldown the 200 Fuga cost is taken at the press: 250 - 200 = 50.
        assertEquals(50.0, Host.bars(player).get(MaxMoveBarType.FUGA));

        ServerPlayer ult = holding(host.player("Star Rage", 72));
        Host.vars(ult).MaximumOutput = true;
        Host.bars(ult).set(MaxMoveBarType.STAR_RAGE_ULT, 400);
        assertFalse(press(ult));
        assertEquals(0.0, Host.bars(ult).get(MaxMoveBarType.STAR_RAGE_ULT));
        // The full 400 was taken at the first press, so the second press finds the bar empty and
        // is refused.
        assertTrue(press(ult));
    }

    @Test
    void hollowPurpleCostsMoreInFlowAndMaximumOutput() {
        ServerPlayer player = host.player("LimitLess", 4);
        CursedfateModVariables.PlayerVariables vars = Host.vars(player);
        vars.AbilityToCast = 4;
        Host.bars(player).set(MaxMoveBarType.PURPLE, 350);
        assertFalse(host.cast(LimitLessAbilitiesMixin.class, "beforeLimitless", player));
        // Plain Hollow Purple costs 100 (350 - 100 = 250); in Flow it costs 200 (250 - 200 = 50).
        assertEquals(250.0, Host.bars(player).get(MaxMoveBarType.PURPLE));
        vars.Flow = true;
        assertFalse(host.cast(LimitLessAbilitiesMixin.class, "beforeLimitless", player));
        assertEquals(50.0, Host.bars(player).get(MaxMoveBarType.PURPLE));

        vars.Flow = false;
        vars.MaximumOutput = true;
        Host.bars(player).set(MaxMoveBarType.PURPLE, 399);
        // Maximum output costs 400: 399 is refused without touching the bar, and exactly 400 is
        // paid down to 0.
        assertTrue(host.cast(LimitLessAbilitiesMixin.class, "beforeLimitless", player));
        assertEquals(399.0, Host.bars(player).get(MaxMoveBarType.PURPLE));
        Host.bars(player).set(MaxMoveBarType.PURPLE, 400);
        assertFalse(host.cast(LimitLessAbilitiesMixin.class, "beforeLimitless", player));
        assertEquals(0.0, Host.bars(player).get(MaxMoveBarType.PURPLE));
    }

    @Test
    void calamitousShrineWorldCuttingAndFugaStartsArePaid() {
        ServerPlayer player = host.player("Calamitous Shrine", 95, 97, 98);
        CursedfateModVariables.PlayerVariables vars = Host.vars(player);
        vars.MaximumOutput = true;
        vars.AbilityToCast = 95;
        Host.bars(player).set(MaxMoveBarType.WORLD_CUTTING, 300);
        assertFalse(host.cast(CalamitousShrineAbilitiesMixin.class, "beforeCalamitousShrine", player));
        // Ability 95 under maximum output costs 200 from WORLD_CUTTING (300 - 200 = 100); ability
        // 97 costs 400, so 399 is refused.
        assertEquals(100.0, Host.bars(player).get(MaxMoveBarType.WORLD_CUTTING));
        vars.AbilityToCast = 97;
        Host.bars(player).set(MaxMoveBarType.WORLD_CUTTING, 399);
        assertTrue(host.cast(CalamitousShrineAbilitiesMixin.class, "beforeCalamitousShrine", player));
        vars.AbilityToCast = 98;
        Host.bars(player).set(MaxMoveBarType.FUGA, 400);
        // Ability 98 under maximum output takes the full 400 from FUGA.
        assertFalse(host.cast(CalamitousShrineAbilitiesMixin.class, "beforeCalamitousShrine", player));
        assertEquals(0.0, Host.bars(player).get(MaxMoveBarType.FUGA));

        vars.MaximumOutput = false;
        vars.holdability3 = true;
        Host.bars(player).set(MaxMoveBarType.FUGA, 200);
        // Without maximum output, slot 3's Fuga costs 200 and is paid at the press, leaving 0. The
        // cast hook then charges nothing, and the first Fuga start is let through on that payment.
        assertFalse(press(player));
        assertFalse(host.cast(CalamitousShrineAbilitiesMixin.class, "beforeCalamitousShrine", player));
        assertFalse(host.cast(HeianEraFugaStartMixin.class, "gateCalamitousFugaStart", player));
        assertEquals(0.0, Host.bars(player).get(MaxMoveBarType.FUGA));
        // A second start with the bar still empty is refused.
        assertTrue(host.cast(HeianEraFugaStartMixin.class, "gateCalamitousFugaStart", player));
    }

    @Test
    void baseShrineFugaCosts200() {
        ServerPlayer player = host.player("Shrine");
        Host.bars(player).set(MaxMoveBarType.FUGA, 300);
        assertFalse(host.cast(BaseFugaMixin.class, "baseFugaGate", player));
        // Base Shrine Fuga costs 200 (300 - 200 = 100); the next call is 100 short, is refused and
        // leaves the bar as it was.
        assertEquals(100.0, Host.bars(player).get(MaxMoveBarType.FUGA));
        assertTrue(host.cast(BaseFugaMixin.class, "baseFugaGate", player));
        assertEquals(100.0, Host.bars(player).get(MaxMoveBarType.FUGA));
    }

    @Test
    void aDomainCastLearnsItsIdAndTechniqueAndPaysOnce() throws Exception {
        ServerPlayer player = holding(host.player("Star Rage", 500));
        // Before any domain is observed, ability 500 carries no price, so a press with an empty
        // bar goes through.
        assertFalse(press(player));
        Host.bars(player).set(MaxMoveBarType.DOMAIN, 600);
        // Observing the domain records ability 500 and the technique in lower case, saves them to
        // the mod's config file under the game directory, and takes the 600 fill.
        host.cast(DomainExpansionObserverMixin.class, "observeDomain", player);

        assertTrue(MaxMoveBarManager.learnedDomainAbilities().contains(500));
        assertTrue(MaxMoveBarManager.learnedDomainTechniques().contains("star rage"));
        assertTrue(Files.readString(Host.GAME_DIR.resolve("config/jakebalanceadditions.json")).contains("star rage"));
        assertEquals(0.0, Host.bars(player).get(MaxMoveBarType.DOMAIN));

        Host.bars(player).set(MaxMoveBarType.DOMAIN, 600);
        host.cast(DomainExpansionObserverMixin.class, "observeDomain", player);
        // A second observation for the same player charges nothing.
        assertEquals(600.0, Host.bars(player).get(MaxMoveBarType.DOMAIN));

        ServerPlayer caught = host.player("Star Rage", 500);
        Host.vars(caught).ReturnPlayerInDomain = true;
        Host.bars(caught).set(MaxMoveBarType.DOMAIN, 600);
        // A player with ReturnPlayerInDomain set is not charged.
        host.cast(DomainExpansionObserverMixin.class, "observeDomain", caught);
        assertEquals(600.0, Host.bars(caught).get(MaxMoveBarType.DOMAIN));
    }

    @Test
    void aDomainPaysTheMultipliedFill() {
        JbaSettings.setDomainMultiplier(0.5);
        ServerPlayer player = host.player("Star Rage", 6);
        Host.bars(player).set(MaxMoveBarType.DOMAIN, 300);
        // With the multiplier at 0.5 the domain's 600 scales to 300, exactly what the bar holds,
        // so the bar empties to 0.
        host.cast(DomainExpansionObserverMixin.class, "observeDomain", player);
        assertEquals(0.0, Host.bars(player).get(MaxMoveBarType.DOMAIN));
    }

    /** What a press costs: technique, held ability, flow, maximum output, then the cost and bar, or "free". */
    @ParameterizedTest
    @CsvSource({
            "LimitLess, 4, false, false, 100 PURPLE",
            "LimitLess, 4, true, false, 200 PURPLE",
            "LimitLess, 4, true, true, 400 PURPLE",
            "Shrine, 98, false, false, 200 FUGA",
            "Calamitous Shrine, 98, false, true, 400 FUGA",
            "Calamitous Shrine, 95, false, true, 200 WORLD CUTTING",
            "Calamitous Shrine, 97, false, true, 400 WORLD CUTTING",
            "Calamitous Shrine, 95, false, false, free",
            "Disaster Flames, 80, false, false, 600 DOMAIN",
            "Disaster Flames, 80, false, true, 400 METEOR",
            "Cursed Partners, 54, false, true, 400 TRUE LOVE",
            "Cursed Partners, 54, false, false, free",
            "Star Rage, 72, false, true, 400 BLACK HOLE",
            "Star Rage, 31, false, true, free",
            "LimitLess, 5, false, false, free",
            "Calamitous Shrine, 99, false, true, free",
            "Custom, 77, false, false, 400 CUSTOM I"})
    void requirementTable(String technique, int ability, boolean flow, boolean maxOutput, String cost) {
        CustomUltBars.assign(MaxMoveBarType.CUSTOM_ULT_1, new CustomUltBars.Assignment(77, "", 0xFF112233, 0xFF445566, false));
        // Gate debug makes a refusal send the player a message naming the cost, which the check
        // below reads.
        JbaSettings.setGateDebug(true);
        ServerPlayer player = holding(host.player(technique, ability));
        Host.vars(player).Flow = flow;
        Host.vars(player).MaximumOutput = maxOutput;
        boolean refused = press(player);
        // Each bar starts empty, so any priced press is refused and only free ones pass.
        assertEquals(!cost.equals("free"), refused);
        if (refused) {
            // The cost text sits between the §f and §c colour codes of the first message shown.
            assertTrue(player.shown.get(0).contains("needs §f" + cost + "§c"), player.shown.get(0));
        }
    }
}
