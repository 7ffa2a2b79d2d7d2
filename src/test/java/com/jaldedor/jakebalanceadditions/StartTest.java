/*
 * Runs the mod through a test host and Forge's server events. A hit must charge the attacker's
 * PURPLE bar on server and client, set the victim's cooldown and let a command answer. The config
 * must be written on first start, saved on stop, read on the next start, and kept as is when
 * broken. The static Host is reset after each test.
 */
package com.jaldedor.jakebalanceadditions;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaldedor.jakebalanceadditions.client.ClientMaxMoveBarState;
import com.jaldedor.jakebalanceadditions.config.JbaSettings;
import com.jaldedor.jakebalanceadditions.maxbar.CustomUltBars;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarType;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    private final Host host = new Host();

    @AfterEach
    void reset() {
        Host.reset();
    }

    @Test
    void modStartWiresEveryHandlerAndTheClientChannel() throws Exception {
        ServerPlayer attacker = host.player("LimitLess", 4);
        ServerPlayer victim = host.player("Shrine", 20);
        Host.asClient(attacker);

        Host.hurt(attacker, victim, 10f);

        // Both readings equal the 10f of damage dealt.
        assertEquals(10.0, Host.bars(attacker).get(MaxMoveBarType.PURPLE));
        assertEquals(10.0, ClientMaxMoveBarState.charge(MaxMoveBarType.PURPLE));
        assertTrue(ClientMaxMoveBarState.show(MaxMoveBarType.PURPLE));
        // Compared within 1e-9, as a computed double may not come out exact.
        assertEquals(0.9, Host.cooldown(victim, 1), 1e-9);
        assertEquals("[JBA] Gating: enabled", Host.run(attacker, "jba enabled status").get(0));
        assertTrue(Files.exists(Host.GAME_DIR.resolve("config/jakebalanceadditions.json")));
    }

    @Test
    void configIsWrittenOnFirstStartReadOnTheNextAndSavedOnStop(@TempDir Path game) throws Exception {
        // With the game folder set to an empty temp folder before the start event, the first start
        // finds no config and must write one.
        FMLPaths.setGameDir(game);
        Path file = game.resolve("config/jakebalanceadditions.json");
        ServerPlayer admin = host.player("");

        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
        assertEquals(1.0, json(file).get("ultMultiplier").getAsDouble());
        assertTrue(json(file).get("modEnabled").getAsBoolean());

        Host.run(admin, "jba ultbars 2.5");
        // Slot 3, ability 77 and label BEAM are read back after the restart below, so the stop
        // event must save them too.
        Host.run(admin, "jba ultbar assign 3 77 FF0000 BEAM");
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        assertEquals(2.5, json(file).get("ultMultiplier").getAsDouble());

        // Resetting the in-memory values shows that the next start reads them back from the file
        // rather than keeping them.
        JbaSettings.setUltMultiplier(1.0);
        CustomUltBars.clear(MaxMoveBarType.CUSTOM_ULT_3);
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
        assertEquals(2.5, JbaSettings.ultMultiplier());
        assertEquals(77, CustomUltBars.get(MaxMoveBarType.CUSTOM_ULT_3).abilityId);
        assertEquals("BEAM", CustomUltBars.get(MaxMoveBarType.CUSTOM_ULT_3).label);
    }

    @Test
    void aBrokenConfigKeepsTheDefaultsAndIsLeftAsItIsOnStop(@TempDir Path game) throws Exception {
        FMLPaths.setGameDir(game);
        Path file = game.resolve("config/jakebalanceadditions.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "this is { not json");

        // A parse failure must not escape the start event.
        assertDoesNotThrow(() -> MinecraftForge.EVENT_BUS.post(new ServerStartingEvent()));
        assertEquals(1.0, JbaSettings.ultMultiplier());
        assertTrue(JbaSettings.modEnabled());

        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        // The exact text shows the stop did not rewrite the broken file with defaults.
        assertEquals("this is { not json", Files.readString(file));
    }

    /**
     * Reads the file again on each call, so each assertion sees its content at that moment.
     */
    private static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
