// Stand-in for Forge's FMLLoader (net.minecraftforge.fml.loading.FMLLoader): the loader's version info.
package net.minecraftforge.fml.loading;

public class FMLLoader {
    /**
     * A fixed value in this stub; Forge fills it in from the game launch.
     */
    private static final VersionInfo VERSION_INFO = new VersionInfo("1.20.1");

    public static VersionInfo versionInfo() {
        return VERSION_INFO;
    }
}
