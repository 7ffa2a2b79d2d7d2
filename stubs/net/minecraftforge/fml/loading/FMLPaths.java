// Stand-in for Forge's FMLPaths: folders under the game directory that the host chooses.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private static volatile Path gameDir = Path.of(".");
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return gameDir.resolve(relative);
    }

    /** Host side: the launcher sets the game directory. */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }
}
