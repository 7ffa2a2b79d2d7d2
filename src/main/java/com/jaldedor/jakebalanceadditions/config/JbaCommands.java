/*
 * Builds the /jba command tree with Brigadier and hands it to the server's dispatcher when Forge
 * fires RegisterCommandsEvent, through onRegisterCommands and then register. Most leaves follow
 * one pattern: call a JbaSettings setter, then read the value back through its getter and report
 * it through feedback, so the reply shows what the setter stored. The domain subcommands forward
 * ability ids to MaxMoveBarManager, and the ultbar subcommands edit CustomUltBars and then call
 * JbaConfig.save. The toggle and multiplier leaves make no save call here. The small helpers
 * format numbers, parse and brighten colours, and map a slot number to a bar type.
 */
package com.jaldedor.jakebalanceadditions.config;

import com.jaldedor.jakebalanceadditions.maxbar.CustomUltBars;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * In-game admin commands for the runtime settings.
 *
 * Requires permission level 2.
 */
public final class JbaCommands {

    /**
     * Forge calls this instance method only if an instance of this class is registered on the
     * event bus; the work is done in the static register.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        register(event);
    }

    /**
     * Prefixes every reply with "[JBA] " and returns 1, so executes lambdas can return the call
     * directly as the command's result.
     */
    private static int feedback(CommandSourceStack src, String msg) {
        src.m_288197_(() -> Component.m_237113_("[JBA] " + msg), true);
        return 1;
    }

    /**
     * Drops the ".0" from whole numbers so fill thresholds read cleanly: 400 * 1.0 = 400.0 prints
     * "400", while 400 * 0.25 = 100.0 prints "100" and 0.15 prints "0.15".
     */
    private static String trim(double d) {
        if (d == Math.rint(d)) {
            return String.valueOf((long) d);
        }
        return String.valueOf(d);
    }

    /**
     * A null colour falls back to the caller's default. A leading '#' is stripped. Text that is
     * not hex, or too long to fit in a long, throws NumberFormatException and also falls back.
     */
    private static int parseColour(String text, int fallback) {
        if (text == null) {
            return fallback;
        }
        String hex = text.startsWith("#") ? text.substring(1) : text;
        try {
            // Only the low 24 bits are kept and alpha is forced to opaque: "FF8800" becomes
            // 0xFFFF8800, and "12FF8800" also becomes 0xFFFF8800.
            return 0xFF000000 | (int) (Long.parseLong(hex, 16) & 0xFFFFFF);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Adds 70 to each channel and caps it at 255, keeping alpha opaque. For the default fill
     * 0xFF44D3FF, red 68 becomes 138, green 211 caps at 255 and blue stays 255, giving 0xFF8AFFFF.
     */
    private static int lighten(int argb) {
        int r = Math.min(255, ((argb >> 16) & 0xFF) + 70);
        int g = Math.min(255, ((argb >> 8) & 0xFF) + 70);
        int b = Math.min(255, (argb & 0xFF) + 70);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int assignBar(CommandContext<CommandSourceStack> ctx, String label) {
        int slot = IntegerArgumentType.getInteger(ctx, "slot");
        int abilityId = IntegerArgumentType.getInteger(ctx, "abilityId");
        String colourText = StringArgumentType.getString(ctx, "colour");
        // When the colour text cannot be parsed, the fill falls back to 0xFF44D3FF. The lightened
        // copy of the fill is passed alongside it as a second colour.
        int fill = parseColour(colourText, 0xFF44D3FF);
        MaxMoveBarType type = customSlot(slot);
        CustomUltBars.assign(type, new CustomUltBars.Assignment(abilityId, label, fill, lighten(fill), false));
        // Writes the config right after the assignment table changes; the clear subcommand does
        // the same.
        JbaConfig.save();
        // The fill amount quoted here uses the same 400 * ultMultiplier formula as the status
        // command. At multiplier 1.5 it reports "600".
        return feedback(ctx.getSource(), "Ult bar " + slot + " assigned to ability " + abilityId
                + " (\"" + label + "\", #" + String.format("%06X", fill & 0xFFFFFF)
                + "). It needs " + trim(400 * JbaSettings.ultMultiplier())
                + " damage to fill.");
    }

    /** Bar type of the custom slot n (1..7); falls back to the first custom slot. */
    private static MaxMoveBarType customSlot(int slot) {
        // Looks for the custom bar type whose id is "custom_ult_" plus the slot, so slot 3 matches
        // "custom_ult_3". The argument range 1..7 normally ensures a match, and CUSTOM_ULT_1 is
        // returned only when no type has that id.
        for (MaxMoveBarType type : MaxMoveBarType.values()) {
            if (type.isCustom() && type.id().equals("custom_ult_" + slot)) {
                return type;
            }
        }
        return MaxMoveBarType.CUSTOM_ULT_1;
    }

    public static void register(RegisterCommandsEvent event) {
        // Brigadier hides the children of a node that a source fails requires on, so this single
        // check on the root covers every subcommand added below.
        var root = Commands.m_82127_("jba").requires(src -> src.m_6761_(2)); // permission level 2
        // The literals on, off and status sit beside the multiplier argument. A typed number takes
        // the multiplier branch, and values outside 0.1..100 are rejected before executes runs.
        root.then(Commands.m_82127_("ultbars")
            // Toggle the ult bars on/off.
            .then(Commands.m_82127_("on").executes(ctx -> {
                JbaSettings.setUltBarsEnabled(true);
                return feedback(ctx.getSource(), "Ult bars enabled.");
            }))
            .then(Commands.m_82127_("off").executes(ctx -> {
                JbaSettings.setUltBarsEnabled(false);
                return feedback(ctx.getSource(), "Ult bars disabled. Ult moves are no longer gated by a bar.");
            }))
            .then(Commands.m_82127_("status").executes(ctx -> feedback(ctx.getSource(),
                "Ult bars: " + (JbaSettings.ultBarsEnabled() ? "on" : "off")
                    + ", multiplier " + trim(JbaSettings.ultMultiplier())
                    + " (fill needed: " + trim(400 * JbaSettings.ultMultiplier()) + ")")))
            .then(Commands.m_82129_("multiplier", DoubleArgumentType.doubleArg(0.1, 100.0))
                .executes(ctx -> {
                    // The confirmation reads the multiplier back from JbaSettings instead of
                    // echoing the parsed argument.
                    JbaSettings.setUltMultiplier(DoubleArgumentType.getDouble(ctx, "multiplier"));
                    return feedback(ctx.getSource(), "Ult bar multiplier set to "
                        + trim(JbaSettings.ultMultiplier()) + " (fill needed: "
                        + trim(400 * JbaSettings.ultMultiplier()) + ").");
                })));
        // The domain bar uses a base fill of 600 instead of the ult bars' 400. At multiplier 2 the
        // status command reports a fill of 1200.
        root.then(Commands.m_82127_("domainbar")
            // Toggle the domain-expansion bar on/off (separate from the ult bars).
            .then(Commands.m_82127_("on").executes(ctx -> {
                JbaSettings.setDomainBarEnabled(true);
                return feedback(ctx.getSource(), "Domain bar enabled.");
            }))
            .then(Commands.m_82127_("off").executes(ctx -> {
                JbaSettings.setDomainBarEnabled(false);
                return feedback(ctx.getSource(), "Domain bar disabled. Domains are no longer gated by a bar.");
            }))
            .then(Commands.m_82127_("status").executes(ctx -> feedback(ctx.getSource(),
                "Domain bar: " + (JbaSettings.domainBarEnabled() ? "on" : "off")
                    + ", multiplier " + trim(JbaSettings.domainMultiplier())
                    + " (fill needed: " + trim(600 * JbaSettings.domainMultiplier()) + ")")))
            // Mark an ability as a Domain Expansion at runtime (for addon kits).
            .then(Commands.m_82127_("addability")
                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1, 100000))
                    .executes(ctx -> {
                        int id = IntegerArgumentType.getInteger(ctx, "id");
                        // Ids are limited to 1..100000 by the argument type before they reach
                        // MaxMoveBarManager.
                        MaxMoveBarManager.registerDomainAbility(id);
                        return feedback(ctx.getSource(),
                            "Registered ability " + id + " as a Domain Expansion (for addon kits).");
                    })))
            // Remove a domain-expansion registration by ability id.
            .then(Commands.m_82127_("removeability")
                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1, 100000))
                    .executes(ctx -> {
                        int id = IntegerArgumentType.getInteger(ctx, "id");
                        // The boolean returned by unregisterDomainAbility picks the reply, so
                        // removing an id that was never registered still succeeds as a command and
                        // only changes the message.
                        boolean removed = MaxMoveBarManager.unregisterDomainAbility(id);
                        return feedback(ctx.getSource(), removed
                            ? "Removed ability " + id + " from the learned domain list."
                            : "Ability " + id + " was not in the learned domain list.");
                    })))
            // Clear every learned domain-expansion registration.
            .then(Commands.m_82127_("clearlearned").executes(ctx -> {
                MaxMoveBarManager.clearLearnedDomains();
                return feedback(ctx.getSource(), "Cleared all learned domain abilities and techniques.");
            }))
            // List learned domain abilities.
            .then(Commands.m_82127_("abilities").executes(ctx -> feedback(ctx.getSource(),
                "Learned domain abilities: " + MaxMoveBarManager.learnedDomainAbilities())))
            .then(Commands.m_82129_("multiplier", DoubleArgumentType.doubleArg(0.1, 100.0))
                .executes(ctx -> {
                    JbaSettings.setDomainMultiplier(DoubleArgumentType.getDouble(ctx, "multiplier"));
                    return feedback(ctx.getSource(), "Domain bar multiplier set to "
                        + trim(JbaSettings.domainMultiplier()) + " (fill needed: "
                        + trim(600 * JbaSettings.domainMultiplier()) + ").");
                })));
        // Only the on/off switch and the duration multiplier are exposed here; the damage curve
        // itself is not configurable from this command.
        root.then(Commands.m_82127_("hitstun")
            // Toggle the hit-stun cooldown on damaged opponents on/off.
            .then(Commands.m_82127_("on").executes(ctx -> {
                JbaSettings.setHitStunEnabled(true);
                return feedback(ctx.getSource(), "Hit-stun enabled.");
            }))
            .then(Commands.m_82127_("off").executes(ctx -> {
                JbaSettings.setHitStunEnabled(false);
                return feedback(ctx.getSource(), "Hit-stun disabled.");
            }))
            .then(Commands.m_82127_("status").executes(ctx -> feedback(ctx.getSource(),
                "Hit-stun: " + (JbaSettings.hitStunEnabled() ? "on" : "off")
                    + ", duration multiplier " + trim(JbaSettings.hitStunMultiplier()))))
            // Scale how long a hit stuns a target. 1.0 = base duration; 2.0 = stun twice as long.
            .then(Commands.m_82129_("multiplier", DoubleArgumentType.doubleArg(0.1, 100.0))
                .executes(ctx -> {
                    JbaSettings.setHitStunMultiplier(DoubleArgumentType.getDouble(ctx, "multiplier"));
                    return feedback(ctx.getSource(), "Hit-stun duration multiplier set to "
                        + trim(JbaSettings.hitStunMultiplier()) + ".");
                })));

        // A bare /jba with no subcommand prints a summary. The header goes through feedback, and
        // the rows are sent directly with the flag set to false and without the prefix.
        root.executes(ctx -> {
            feedback(ctx.getSource(), "Settings:");
            // Upper case marks the state worth noticing in each row: OFF for the five features,
            // and ON for gate debug.
            for (String line : new String[] {
                "  gating (enabled): " + (JbaSettings.modEnabled() ? "on" : "OFF"),
                "  ult bars: " + (JbaSettings.ultBarsEnabled() ? "on" : "OFF") + "  x" + trim(JbaSettings.ultMultiplier()),
                "  domain bar: " + (JbaSettings.domainBarEnabled() ? "on" : "OFF") + "  x" + trim(JbaSettings.domainMultiplier()),
                "  hit-stun: " + (JbaSettings.hitStunEnabled() ? "on" : "OFF") + "  x" + trim(JbaSettings.hitStunMultiplier()),
                "  level health: " + (JbaSettings.levelHealthEnabled() ? "on" : "OFF"),
                "  gate debug: " + (JbaSettings.gateDebug() ? "ON" : "off")}) {
                // Each pass of the enhanced for loop declares a fresh line variable, so each
                // lambda captures its own row.
                ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
            }
            return 1;
        });

        // MASTER GATING SWITCH - controls ALL JBA gating at once.
        root.then(Commands.m_82127_("enabled")
            .then(Commands.m_82127_("on").executes(ctx -> {
                // This master switch is checked separately from the per-feature toggles, which
                // keep their own values while gating is off.
                JbaSettings.setModEnabled(true);
                return feedback(ctx.getSource(), "Jake Balance Additions gating ENABLED.");
            }))
            .then(Commands.m_82127_("off").executes(ctx -> {
                JbaSettings.setModEnabled(false);
                return feedback(ctx.getSource(), "Jake Balance Additions gating DISABLED. No move will be blocked by this mod.");
            }))
            .then(Commands.m_82127_("status").executes(ctx -> feedback(ctx.getSource(),
                "Gating: " + (JbaSettings.modEnabled() ? "enabled" : "DISABLED")))));

        // Level-up max health bonus, on/off.
        root.then(Commands.m_82127_("levelhealth")
            .then(Commands.m_82127_("on").executes(ctx -> {
                JbaSettings.setLevelHealthEnabled(true);
                return feedback(ctx.getSource(), "Level-up max health bonus enabled.");
            }))
            .then(Commands.m_82127_("off").executes(ctx -> {
                JbaSettings.setLevelHealthEnabled(false);
                return feedback(ctx.getSource(), "Level-up max health bonus disabled. Players are reset to 20 base health.");
            }))
            .then(Commands.m_82127_("status").executes(ctx -> feedback(ctx.getSource(),
                "Level-up max health: " + (JbaSettings.levelHealthEnabled() ? "on" : "off")))));

        // Gate debug and nuke debug have only on and off here, with no status leaf. Their state
        // shows in the bare /jba summary for gate debug only.
        root.then(Commands.m_82127_("gatedebug")
            .then(Commands.m_82127_("on").executes(ctx -> {
                JbaSettings.setGateDebug(true);
                return feedback(ctx.getSource(), "Gate debug on: refused casts will say which bar blocked them.");
            }))
            .then(Commands.m_82127_("off").executes(ctx -> {
                JbaSettings.setGateDebug(false);
                return feedback(ctx.getSource(), "Gate debug off.");
            })));

        root.then(Commands.m_82127_("nukedebug")
            .then(Commands.m_82127_("on").executes(ctx -> {
                JbaSettings.setNukeDebug(true);
                return feedback(ctx.getSource(), "Hollow Nuke debug on: chant and qualification state will be shown.");
            }))
            .then(Commands.m_82127_("off").executes(ctx -> {
                JbaSettings.setNukeDebug(false);
                return feedback(ctx.getSource(), "Hollow Nuke debug off.");
            })));

        // Lists every ability currently equipped by this player, one per line.
        root.then(Commands.m_82127_("equipped").executes(ctx -> {
            // This returns null when the source is not a player, for example the server console,
            // and the command then replies with a hint instead of failing.
            ServerPlayer player = ctx.getSource().m_230896_();
            if (player == null) return feedback(ctx.getSource(), "Run this as a player.");
            List<String> rows = MaxMoveBarManager.listEquippedAbilities(player);
            if (rows.isEmpty()) return feedback(ctx.getSource(), "No abilities equipped.");
            // The header carries the row count. Each row follows as its own message, indented by
            // two spaces.
            feedback(ctx.getSource(), "Equipped abilities (" + rows.size() + "):");
            for (String row : rows) {
                ctx.getSource().m_288197_(() -> Component.m_237113_("  " + row), false);
            }
            return 1;
        }));

        // Custom ult bars: assign an ability to one of the fixed slots with its own colour,
        // clear a slot, or list the current assignments.
        root.then(Commands.m_82127_("ultbar")
            .then(Commands.m_82127_("assign")
                .then(Commands.m_82129_("slot", IntegerArgumentType.integer(1, 7))
                    .then(Commands.m_82129_("abilityId", IntegerArgumentType.integer(1, 100000))
                        .then(Commands.m_82129_("colour", StringArgumentType.word())
                            .executes(ctx -> assignBar(ctx, "ULT"))
                            .then(Commands.m_82129_("label", StringArgumentType.greedyString())
                                .executes(ctx -> assignBar(ctx, StringArgumentType.getString(ctx, "label"))))))))
            .then(Commands.m_82127_("clear")
                .then(Commands.m_82129_("slot", IntegerArgumentType.integer(1, 7))
                    .executes(ctx -> {
                        // Clearing goes through the same customSlot lookup as assigning, so a
                        // given slot number always refers to the same bar type.
                        int slot = IntegerArgumentType.getInteger(ctx, "slot");
                        CustomUltBars.clear(customSlot(slot));
                        JbaConfig.save();
                        return feedback(ctx.getSource(), "Cleared custom ult bar " + slot + ".");
                    })))
            .then(Commands.m_82127_("list").executes(ctx -> {
                // The rows are printed in the map's own iteration order.
                Map<MaxMoveBarType, CustomUltBars.Assignment> all = CustomUltBars.all();
                if (all.isEmpty()) return feedback(ctx.getSource(), "No custom ult bars assigned.");
                feedback(ctx.getSource(), "Custom ult bars:");
                // Each row shows the bar id, the ability id, the label and the fill as six hex
                // digits without alpha, plus a marker when requiresMaxOutput is set.
                all.forEach((type, assignment) -> ctx.getSource().m_288197_(() -> Component.m_237113_(
                    "  " + type.id() + " -> ability " + assignment.abilityId + " \"" + assignment.label + "\" #"
                        + String.format("%06X", assignment.fillColor & 0xFFFFFF)
                        + (assignment.requiresMaxOutput ? " (max output only)" : "")), false));
                return 1;
            })));
        // Brigadier builds the node tree at registration time, so every then call on root must
        // come before this line, or that branch is left out of the command.
        event.getDispatcher().register(root);
    }
}
