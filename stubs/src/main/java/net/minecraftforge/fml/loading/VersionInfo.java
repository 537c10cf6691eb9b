// Stand-in for Forge's VersionInfo (net.minecraftforge.fml.loading.VersionInfo): versions of the running game.
package net.minecraftforge.fml.loading;

public record VersionInfo(String mcVersion) {
}
