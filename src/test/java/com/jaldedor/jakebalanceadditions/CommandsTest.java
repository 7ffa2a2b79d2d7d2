/*
 * Runs the jba command tree through Host.run, which returns the chat lines a command sends. Each
 * test checks a subcommand's replies and its effect on JbaSettings, the bar manager and the saved
 * config file, and on later gate and hit-stun behaviour. Several tests follow a command with a
 * cast through a mixin hook, where a true result means the move was refused. Bad arguments and a
 * source below permission level 2 surface as CommandSyntaxException.
 */
package com.jaldedor.jakebalanceadditions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldedor.jakebalanceadditions.config.JbaSettings;
import com.jaldedor.jakebalanceadditions.maxbar.CustomUltBars;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarType;
import com.jaldedor.jakebalanceadditions.mixin.MaxMoveBarPrecastGateMixin;
import com.jaldedor.jakebalanceadditions.mixin.TrueLapseBlueStartMixin;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CommandsTest {
    /**
     * The file the commands write to; tests read it back to see that a change was saved.
     */
    private static final Path CONFIG = Host.GAME_DIR.resolve("config/jakebalanceadditions.json");
    private final Host host = new Host();

    @AfterEach
    void reset() {
        Host.reset();
    }

    @Test
    void bareJbaListsEverySetting() throws Exception {
        JbaSettings.setHitStunMultiplier(2.5);
        // A multiplier of 1 prints with no decimal, while 2.5 prints as it is.
        assertEquals(List.of("[JBA] Settings:", "  gating (enabled): on", "  ult bars: on  x1", "  domain bar: on  x1",
                "  hit-stun: on  x2.5", "  level health: on", "  gate debug: off"), Host.run(host.player(""), "jba"));
    }

    @Test
    void enabledOffLetsEveryMoveThroughAndStopsHitStun() throws Exception {
        ServerPlayer player = host.player("Shrine", 98);
        Host.vars(player).holdability1 = true;
        ServerPlayer attacker = host.player("");

        assertEquals("[JBA] Jake Balance Additions gating DISABLED. No move will be blocked by this mod.",
                Host.run(player, "jba enabled off").get(0));
        assertEquals("[JBA] Gating: DISABLED", Host.run(player, "jba enabled status").get(0));
        // With gating off, the Shrine player holding ability 98 passes the gate, and an attacker's
        // hit sets no stun.
        assertFalse(host.cast(MaxMoveBarPrecastGateMixin.class, "maxMovePrecastGate", player));
        Host.hurt(attacker, player, 20f);
        assertEquals(0.0, Host.cooldown(player, 1));

        Host.run(player, "jba enabled on");
        // Turning gating back on makes the same held cast refused again.
        assertTrue(host.cast(MaxMoveBarPrecastGateMixin.class, "maxMovePrecastGate", player));
    }

    @Test
    void ultbarsTogglesAndSetsItsMultiplier() throws Exception {
        ServerPlayer admin = host.player("");
        Host.run(admin, "jba ultbars off");
        assertFalse(JbaSettings.ultBarsEnabled());
        // Turning the bar off keeps its multiplier. Fill needed is 400 x multiplier, so 1.5 gives
        // 600.
        assertEquals("[JBA] Ult bars: off, multiplier 1 (fill needed: 400)", Host.run(admin, "jba ultbars status").get(0));
        assertEquals("[JBA] Ult bar multiplier set to 1.5 (fill needed: 600).", Host.run(admin, "jba ultbars 1.5").get(0));
        assertEquals(1.5, JbaSettings.ultMultiplier());
    }

    @Test
    void domainbarManagesItsSettingAndTheLearnedDomains() throws Exception {
        ServerPlayer admin = host.player("");
        // An added ability is saved to the file at once, and removing it takes it back out.
        Host.run(admin, "jba domainbar addability 500");
        assertTrue(Files.readString(CONFIG).contains("500"));
        assertEquals("[JBA] Learned domain abilities: [500]", Host.run(admin, "jba domainbar abilities").get(0));
        assertEquals("[JBA] Removed ability 500 from the learned domain list.",
                Host.run(admin, "jba domainbar removeability 500").get(0));
        assertFalse(Files.readString(CONFIG).contains("500"));

        Host.run(admin, "jba domainbar addability 501");
        // clearlearned empties the list. A multiplier of 2 needs 600 x 2 = 1200, and the status
        // line keeps that value after the bar is turned off.
        Host.run(admin, "jba domainbar clearlearned");
        assertTrue(MaxMoveBarManager.learnedDomainAbilities().isEmpty());
        assertEquals("[JBA] Domain bar multiplier set to 2 (fill needed: 1200).", Host.run(admin, "jba domainbar 2").get(0));
        Host.run(admin, "jba domainbar off");
        assertEquals("[JBA] Domain bar: off, multiplier 2 (fill needed: 1200)", Host.run(admin, "jba domainbar status").get(0));
    }

    @Test
    void removingAnUnknownDomainAbilitySaysSo() throws Exception {
        assertEquals("[JBA] Ability 502 was not in the learned domain list.",
                Host.run(host.player(""), "jba domainbar removeability 502").get(0));
    }

    @Test
    void hitstunTogglesAndScales() throws Exception {
        ServerPlayer admin = host.player("");
        Host.run(admin, "jba hitstun off");
        assertFalse(JbaSettings.hitStunEnabled());
        assertEquals("[JBA] Hit-stun duration multiplier set to 3.", Host.run(admin, "jba hitstun 3").get(0));
        assertEquals("[JBA] Hit-stun: off, duration multiplier 3", Host.run(admin, "jba hitstun status").get(0));
    }

    @Test
    void levelhealthOffPutsMaxHealthBackTo20OnceASecond() throws Exception {
        ServerPlayer player = host.player("");
        // Max health is raised to 30 and health filled to it before levelhealth is turned off.
        player.m_21051_(Attributes.f_22276_).m_22100_(30.0);
        player.m_21153_(30f);
        Host.run(player, "jba levelhealth off");
        // The reset runs once every 20 ticks. After 19 ticks the max is still 30; the 20th tick
        // brings both max and current health to 20.
        host.tick(19);
        assertEquals(30f, player.m_21233_());
        host.tick(1);
        assertEquals(20f, player.m_21233_());
        assertEquals(20f, player.m_21223_());
        assertEquals("[JBA] Level-up max health: off", Host.run(player, "jba levelhealth status").get(0));
    }

    @Test
    void debugTogglesAddChatLines() throws Exception {
        ServerPlayer player = host.player("LimitLess", 4);
        Host.vars(player).holdability1 = true;
        Host.run(player, "jba gatedebug on");
        Host.run(player, "jba nukedebug on");
        // Each hook is tried once with both debug flags on, and each adds one chat line.
        host.cast(MaxMoveBarPrecastGateMixin.class, "maxMovePrecastGate", player);
        host.cast(TrueLapseBlueStartMixin.class, "beforeTrueLapseBlueStart", player);
        assertTrue(player.shown.get(0).startsWith("§c[gate] refused §fHollow Purple"));
        assertTrue(player.shown.get(1).startsWith("§d[nuke] MaxBlue start"));

        Host.run(player, "jba gatedebug off");
        Host.run(player, "jba nukedebug off");
        // With the flags off the same calls add no lines, so the count stays at 2.
        host.cast(MaxMoveBarPrecastGateMixin.class, "maxMovePrecastGate", player);
        host.cast(TrueLapseBlueStartMixin.class, "beforeTrueLapseBlueStart", player);
        assertEquals(2, player.shown.size());
    }

    @Test
    void equippedListsSlotsAndCooldowns() throws Exception {
        // Slot 2 holds id 0, which counts as empty, so the list shows two abilities. Only slot 1,
        // whose cooldown is nonzero, shows a cd.
        ServerPlayer player = host.player("LimitLess", 4, 0, 95);
        Host.vars(player).abilitycooldown1 = 3.5;
        assertEquals(List.of("[JBA] Equipped abilities (2):", "  slot 1 -> id 4 (cd 3.5s)", "  slot 3 -> id 95"),
                Host.run(player, "jba equipped"));
        assertEquals("[JBA] No abilities equipped.", Host.run(host.player(""), "jba equipped").get(0));
        // With no player behind the source, the command only answers with a refusal line.
        assertEquals("[JBA] Run this as a player.", Host.run(null, "jba equipped").get(0));
    }

    @Test
    void ultbarAssignSavesTheBarWhichThenGatesItsAbility() throws Exception {
        ServerPlayer player = host.player("", 77);
        Host.vars(player).holdability1 = true;
        // The label is the rest of the line after the colour. The colour is echoed in upper case
        // after a #. Fill needed is the plain 400 because the ult multiplier is 1.
        assertEquals("[JBA] Ult bar 2 assigned to ability 77 (\"BIG BEAM\", #FF0000). It needs 400 damage to fill.",
                Host.run(player, "jba ultbar assign 2 77 ff0000 BIG BEAM").get(0));
        assertTrue(Files.readString(CONFIG).contains("\"abilityId\": 77"));
        assertEquals(List.of("[JBA] Custom ult bars:", "  custom_ult_2 -> ability 77 \"BIG BEAM\" #FF0000"),
                Host.run(player, "jba ultbar list"));
        // The new bar starts empty, so the held ability 77 is refused.
        assertTrue(host.cast(MaxMoveBarPrecastGateMixin.class, "maxMovePrecastGate", player));

        // A full 400 lets the cast through and spends the bar to 0.
        Host.bars(player).set(MaxMoveBarType.CUSTOM_ULT_2, 400);
        assertFalse(host.cast(MaxMoveBarPrecastGateMixin.class, "maxMovePrecastGate", player));
        assertEquals(0.0, Host.bars(player).get(MaxMoveBarType.CUSTOM_ULT_2));

        // Clearing the slot removes the ability from the saved file and from the list.
        Host.run(player, "jba ultbar clear 2");
        assertFalse(Files.readString(CONFIG).contains("\"abilityId\": 77"));
        assertEquals("[JBA] No custom ult bars assigned.", Host.run(player, "jba ultbar list").get(0));
    }

    @Test
    void aColourThatIsNotHexFallsBackToTheDefault() throws Exception {
        // "red" is read as the colour, fails as hex and leaves the default fill. With no words
        // left after it, the label falls back to ULT.
        Host.run(host.player(""), "jba ultbar assign 1 60 red");
        assertEquals(0xFF44D3FF, CustomUltBars.get(MaxMoveBarType.CUSTOM_ULT_1).fillColor);
        assertEquals("ULT", CustomUltBars.get(MaxMoveBarType.CUSTOM_ULT_1).label);
    }

    @Test
    void argumentsOutOfRangeAreRefused() {
        ServerPlayer admin = host.player("");
        // Slot 8 is outside the accepted slots, and the error names the value it found.
        CommandSyntaxException slot = assertThrows(CommandSyntaxException.class,
                () -> Host.run(admin, "jba ultbar assign 8 7 red"));
        assertTrue(slot.getMessage().contains("found 8"));
        // Multipliers of 0.05 and 101 are outside their ranges. The refused hit-stun value leaves
        // the multiplier at 1.
        assertThrows(CommandSyntaxException.class, () -> Host.run(admin, "jba hitstun 0.05"));
        assertThrows(CommandSyntaxException.class, () -> Host.run(admin, "jba ultbars 101"));
        assertEquals(1.0, JbaSettings.hitStunMultiplier());
    }

    @Test
    void aSourceBelowLevel2DoesNotSeeJba() {
        ServerPlayer player = host.player("");
        // At permission level 1, both the bare command and a subcommand fail to parse, and gating
        // stays on.
        assertThrows(CommandSyntaxException.class, () -> Host.run(player, 1, "jba"));
        assertThrows(CommandSyntaxException.class, () -> Host.run(player, 1, "jba enabled off"));
        assertTrue(JbaSettings.modEnabled());
    }
}
