// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths: the game folder, set by the launcher.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private Path path;

    public static void loadAbsolutePaths(Path gameDir) {
        GAMEDIR.path = gameDir.toAbsolutePath().normalize();
    }

    public Path get() {
        return path;
    }
}
