// Stand-in for Forge's FMLLoader: tells which side the game was started as.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLLoader {
    private static volatile Dist dist = Dist.CLIENT;

    private FMLLoader() {
    }

    public static Dist getDist() {
        return dist;
    }

    /** Host side: the launcher sets the side. */
    public static void setDist(Dist side) {
        dist = side;
    }
}
