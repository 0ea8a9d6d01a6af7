// Stand-in for net.minecraft.client.resources.language.I18n (Minecraft 1.21.1): reads the loaded language table.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {
    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
