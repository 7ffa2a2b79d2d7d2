/*
 * Forge mod entry point. The constructor registers five handler instances on the Forge event bus:
 * cooldown enforcement, max bar, hit stun, commands and config lifecycle. It also adds a
 * common-setup listener on the mod bus.
 */
package com.jaldedor.jakebalanceadditions;

import com.jaldedor.jakebalanceadditions.combat.HitStun;
import com.jaldedor.jakebalanceadditions.config.JbaCommands;
import com.jaldedor.jakebalanceadditions.config.JbaConfigLifecycle;
import com.jaldedor.jakebalanceadditions.maxbar.MaxMoveBarManager;
import com.jaldedor.jakebalanceadditions.network.JakeBalanceNetwork;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("jakebalanceadditions")
public class JakeBalanceAdditions {
    public static final String MODID = "jakebalanceadditions";

    public JakeBalanceAdditions() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(this::commonSetup);

        MinecraftForge.EVENT_BUS.register(new PendingCooldownEnforcer());
        MinecraftForge.EVENT_BUS.register(new MaxMoveBarManager());
        MinecraftForge.EVENT_BUS.register(new HitStun());
        MinecraftForge.EVENT_BUS.register(new JbaCommands());
        MinecraftForge.EVENT_BUS.register(new JbaConfigLifecycle());
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers network registration to the main thread after parallel mod setup.
        event.enqueueWork(JakeBalanceNetwork::register);
    }
}
