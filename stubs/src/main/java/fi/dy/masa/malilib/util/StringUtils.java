// Stand-in for MaLiLib's StringUtils (fi.dy.masa.malilib.util.StringUtils): translation through the game's
// I18n and string widths in the game's font.
package fi.dy.masa.malilib.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

public class StringUtils {
    public static String translate(String key, Object... args) {
        return I18n.m_118938_(key, args);
    }

    public static int getStringWidth(String text) {
        return Minecraft.m_91087_().f_91062_.m_92895_(text);
    }
}
