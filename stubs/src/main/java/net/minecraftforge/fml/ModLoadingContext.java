// Stand-in for Forge's ModLoadingContext (net.minecraftforge.fml.ModLoadingContext): takes the extension points (e.g.
// the config screen factory) that the mod registers; nothing in the stand-in asks for them back, so none are kept.
package net.minecraftforge.fml;

import java.util.function.Supplier;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
    }
}
