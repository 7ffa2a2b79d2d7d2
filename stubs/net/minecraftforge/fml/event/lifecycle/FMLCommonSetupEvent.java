// Stand-in for Forge's FMLCommonSetupEvent: posted on the mod bus during loading.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    /** The loader is single-threaded here, so queued work runs on the spot. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
