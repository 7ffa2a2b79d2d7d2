package com.jaldedor.jakebalanceadditions.config;

import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Reads {@code config/jakebalanceadditions.json} when the server starts and writes back any
 * unsaved change when it stops. Non-static, so an instance must be registered on the event bus.
 */
public final class JbaConfigLifecycle {

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Runs before any saveIfDirty, as JbaConfig requires.
        JbaConfig.load();
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        JbaConfig.saveIfDirty();
    }
}
