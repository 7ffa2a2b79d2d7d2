// Stand-in for Minecraft's ServerLevel: a server-side level that can send particles.
package net.minecraft.server.level;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public ServerLevel(MinecraftServer server) {
        super(server, false);
    }

    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                  double dx, double dy, double dz, double speed) {
        played.add(new Played(particle + " x" + count, x, y, z));
        // Minecraft returns how many players received the particles instead.
        return count;
    }
}
