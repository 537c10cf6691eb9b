// Stand-in for Forge's FMLPaths (net.minecraftforge.fml.loading.FMLPaths): the game dir and the folders in it.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    /**
     * Forge lists more folders, such as the mods dir; this stub has two.
     */
    GAMEDIR(""), CONFIGDIR("config");

    private static Path gameDir = Path.of("");
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return gameDir.resolve(relative).toAbsolutePath().normalize();
    }

    /** Stand-in only: the game dir the launcher would give (default: the current dir); creates mods/ and config/ as the loader does. */
    public static void setGameDir(Path dir) {
        gameDir = dir;
        try {
            Files.createDirectories(GAMEDIR.get().resolve("mods"));
            Files.createDirectories(CONFIGDIR.get());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
