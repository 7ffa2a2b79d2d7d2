/*
 * Drives the mod's lifecycle events in the order a real launch fires them, so each handler finds
 * the state that earlier steps set up. Construction and common setup come first, then server
 * start, then command registration, then the commands themselves, then server stop. The dispatcher
 * is created here and filled only by RegisterCommandsEvent handlers, so a command exists only if
 * some handler registered it. Input is read as UTF-8 until the stream ends, and reaching the end
 * is the only way out of the loop.
 */
package example;

import com.jaldedor.jakebalanceadditions.JakeBalanceAdditions;
import com.jaldedor.jakebalanceadditions.client.ClientMaxMoveBarHud;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Does the host's part with the stand-ins: loads the mod as Forge does on a client, starts a
 * server with one operator player, runs each command line read from standard input as that
 * player, and stops the server at the end of input.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws IOException {
        // Set first, before anything can resolve a path such as the config directory from the game
        // directory.
        FMLPaths.setGameDir(Path.of("run"));
        new JakeBalanceAdditions();
        if (FMLLoader.getDist() == Dist.CLIENT) {
            // The HUD handlers are registered only when the loader reports the client dist.
            MinecraftForge.EVENT_BUS.register(ClientMaxMoveBarHud.class);
        }
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());

        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new ServerPlayer(new ServerLevel(server));
        server.m_6846_().placeNewPlayer(player);
        Minecraft.m_91087_().f_91074_ = player;
        // Posted before the dispatcher is filled, so config loading on server start comes before
        // any command that reads or changes settings.
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        // Permission level 4 clears any level check, including the level 2 that jba needs. Each
        // feedback line the command sends is printed to standard output.
        CommandSourceStack operator = new CommandSourceStack(line -> System.out.println(line.getString()), player, 4);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Surrounding whitespace and one leading slash are dropped, so "/jba" and "jba" run
            // the same command. A blank line ends up empty and is skipped.
            String command = line.strip().startsWith("/") ? line.strip().substring(1) : line.strip();
            if (command.isEmpty()) {
                continue;
            }
            try {
                dispatcher.execute(command, operator);
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
        }
        // Posted once input ends, so stop handlers such as the config save still run.
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
    }
}
