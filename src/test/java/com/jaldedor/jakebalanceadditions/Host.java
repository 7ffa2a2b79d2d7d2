/*
 * Starts the mod once, in a static block, against a temporary game directory. That block builds
 * the mod, registers the client HUD, and posts common setup, server start and command
 * registration. Each instance owns its own ServerLevel on the shared server and adds players and
 * mobs there and ticks it. Static helpers reach player variables by reflection, bar data, hurt
 * events, commands through the shared dispatcher, and mixin handlers invoked the way Mixin would.
 * call() is the route the tests take into the mixins, and reset() undoes the global changes tests
 * make, so test classes run it after each test.
 */
package com.jaldedor.jakebalanceadditions;

import com.jaldedor.innatebalancecooldowns.config.CooldownConfigStore;
import com.jaldedor.jakebalanceadditions.client.ClientMaxMoveBarHud;
import com.jaldedor.jakebalanceadditions.config.JbaSettings;
import com.jaldedor.jakebalanceadditions.maxbar.CustomUltBars;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarData;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarType;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import cursedfate.network.CursedfateModVariables;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The host's part for the tests: the mod is loaded once, as Forge loads it on a client with its
 * integrated server; each Host is a fresh level of that server for one test.
 */
final class Host {
    /**
     * One server is shared by every Host; only the level is made fresh per instance.
     */
    static final MinecraftServer SERVER = new MinecraftServer();
    static final Path GAME_DIR;
    /**
     * Filled by the RegisterCommandsEvent posted below; run() executes commands against it.
     */
    static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    static final EntityType<LivingEntity> MOB = new EntityType<>("minecraft:zombie", LivingEntity::new, 0.6f, 1.8f);

    static {
        try {
            // A temporary game directory keeps files the mod writes, such as the config that
            // GatesTest reads, out of any real one.
            GAME_DIR = Files.createTempDirectory("jba-game");
        } catch (IOException e) {
            // A static initializer cannot throw checked exceptions, so the IOException is wrapped.
            throw new UncheckedIOException(e);
        }
        // Set before the mod is constructed, so anything resolved against the game directory from
        // then on lands in the temporary one.
        FMLPaths.setGameDir(GAME_DIR);
        new JakeBalanceAdditions();
        MinecraftForge.EVENT_BUS.register(ClientMaxMoveBarHud.class);
        // Common setup goes on the mod bus first; then server start and command registration go on
        // the game bus, filling DISPATCHER.
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(DISPATCHER));
    }

    /**
     * A new Host per test instance gives each test an empty level on the shared server.
     */
    final ServerLevel level = new ServerLevel(SERVER);

    /** A logged-in player in the Innate menu with the technique and the abilities in slots 1, 2, ... */
    ServerPlayer player(String technique, int... abilities) {
        ServerPlayer player = new ServerPlayer(level);
        player.m_7678_(0, 64, 0, 0, 0);
        SERVER.m_6846_().placeNewPlayer(player);
        CursedfateModVariables.PlayerVariables vars = vars(player);
        vars.Technique = technique;
        vars.Menu = "Innate";
        // Slots count from 1: player("Calamitous Shrine", 95, 97, 98) sets AbilityNum1 = 95,
        // AbilityNum2 = 97 and AbilityNum3 = 98, stored as doubles.
        for (int i = 0; i < abilities.length; i++) {
            setSlot(vars, "AbilityNum" + (i + 1), abilities[i]);
        }
        return player;
    }

    LivingEntity mob(double x, double y, double z) {
        LivingEntity mob = new LivingEntity(MOB, level);
        mob.m_7678_(x, y, z, 0, 0);
        level.addFreshEntity(mob);
        return mob;
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.tick();
        }
    }

    static CursedfateModVariables.PlayerVariables vars(Entity entity) {
        // Null when the entity lacks the capability; callers then fail on their first field
        // access.
        return entity.getCapability(CursedfateModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
    }

    static void setSlot(CursedfateModVariables.PlayerVariables vars, String field, double value) {
        try {
            // getField finds public fields only; a missing name comes back as an
            // IllegalArgumentException carrying the field name.
            CursedfateModVariables.PlayerVariables.class.getField(field).setDouble(vars, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(field, e);
        }
    }

    static double cooldown(Entity player, int slot) {
        try {
            // Slot n reads abilitycooldown followed by n, so cooldown(player, 1) reads
            // abilitycooldown1.
            return CursedfateModVariables.PlayerVariables.class.getField("abilitycooldown" + slot).getDouble(vars(player));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static MaxMoveBarData bars(ServerPlayer player) {
        return MaxMoveBarManager.getOrCreate(player);
    }

    static void hurt(Entity attacker, LivingEntity victim, float amount) {
        // The attacker is both the direct and the causing entity; LimitlessTest builds an arrow
        // source by hand when the two must differ.
        MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(victim, new DamageSource("player", attacker, attacker), amount));
    }

    /** Runs a command line as the entity (null: the console) at the permission level; returns the feedback. */
    static List<String> run(Entity source, int permission, String command) throws CommandSyntaxException {
        List<String> lines = new ArrayList<>();
        // Every feedback line sent to the source is collected as plain text.
        DISPATCHER.execute(command, new CommandSourceStack(line -> lines.add(line.getString()), source, permission));
        return lines;
    }

    static List<String> run(Entity source, String command) throws CommandSyntaxException {
        return run(source, 4, command);
    }

    /** Calls a mixin handler as Mixin does at its injection point; true if it cancelled the move. */
    static boolean call(Class<?> mixin, String handler, Object... args) {
        // Takes the first declared method named jakebalanceadditions$ plus the handler, so
        // "blueCone" finds jakebalanceadditions$blueCone.
        for (Method method : mixin.getDeclaredMethods()) {
            if (!method.getName().equals("jakebalanceadditions$" + handler)) continue;
            // Handlers may be private; setAccessible lets reflection call them.
            method.setAccessible(true);
            // For an injector the last parameter is a CallbackInfo; a fresh cancellable one is
            // appended so the handler can cancel as it would in game.
            boolean injected = method.getParameterTypes()[method.getParameterCount() - 1] == CallbackInfo.class;
            CallbackInfo ci = new CallbackInfo("execute", true);
            Object[] full = injected ? append(args, ci) : args;
            try {
                // The null receiver means the handler must be static.
                method.invoke(null, full);
            } catch (InvocationTargetException e) {
                // A RuntimeException from the handler is rethrown unwrapped so tests see the real
                // failure; other causes are wrapped.
                throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // Handlers without a CallbackInfo never see ci, so for them the result is always
            // false.
            return ci.isCancelled();
        }
        throw new IllegalArgumentException("No handler " + handler + " in " + mixin);
    }

    /** Calls a handler of the (world, x, y, z, entity) form for the entity at its position. */
    boolean cast(Class<?> mixin, String handler, Entity entity) {
        // The coordinates passed are always 0.0, whatever the entity's position.
        return call(mixin, handler, level, 0.0, 0.0, 0.0, entity);
    }

    private static Object[] append(Object[] args, Object last) {
        // copyOf grows the array by one empty slot, which the appended value then fills.
        Object[] full = Arrays.copyOf(args, args.length + 1);
        full[args.length] = last;
        return full;
    }

    static void asClient(Entity player) {
        // The cast needs a Player; any other entity throws ClassCastException.
        Minecraft.m_91087_().f_91074_ = (net.minecraft.world.entity.player.Player) player;
    }

    /** Puts every global setting back to its default after a test. */
    static void reset() {
        // Defaults: every feature enabled, multipliers at 1.0, and both debug flags off.
        JbaSettings.setModEnabled(true);
        JbaSettings.setUltBarsEnabled(true);
        JbaSettings.setDomainBarEnabled(true);
        JbaSettings.setHitStunEnabled(true);
        JbaSettings.setLevelHealthEnabled(true);
        JbaSettings.setUltMultiplier(1.0);
        JbaSettings.setDomainMultiplier(1.0);
        JbaSettings.setHitStunMultiplier(1.0);
        JbaSettings.setGateDebug(false);
        JbaSettings.setNukeDebug(false);
        // Clears custom assignments for every bar type, including the one requirementTable
        // assigns.
        for (MaxMoveBarType type : MaxMoveBarType.values()) {
            CustomUltBars.clear(type);
        }
        MaxMoveBarManager.clearLearnedDomains();
        CooldownConfigStore.clear();
        // Restores the game directory in case a test pointed it elsewhere.
        FMLPaths.setGameDir(GAME_DIR);
        Minecraft.m_91087_().f_91074_ = null;
        Minecraft.m_91087_().f_91066_.f_92062_ = false;
    }
}
