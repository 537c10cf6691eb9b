// Stand-in for Forge's FMLEnvironment (net.minecraftforge.fml.loading.FMLEnvironment): the side the game runs
// as; the host sets it before constructing the mod.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
}
