// Stand-in for Forge's NetworkEvent.Context: what a message handler gets on the receiving side.
package net.minecraftforge.network;

public final class NetworkEvent {
    private NetworkEvent() {
    }

    public static final class Context {
        private boolean handled;

        /** The receiving side's main thread is the caller here, so the work runs at once. */
        public void enqueueWork(Runnable work) {
            work.run();
        }

        public void setPacketHandled(boolean handled) {
            this.handled = handled;
        }
    }
}
