/*
 * Checks the device maker against a fixed list of lower-case names.
 */
package com.syrorel.ilauncher;

import android.os.Build;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DeviceUtil {

    static List<String> CUSTOM_ROM_MAKERS = Arrays.asList("xiaomi", "huawei", "honor", "meizu", "oppo", "vivo");

    /**
     * True on makers whose own system UI replaces the stock home chooser.
     */
    public static boolean isCustomRom() {
        // Lower-casing with Locale.US makes the match ignore case and the device language, so e.g.
        // "Xiaomi" matches.
        return CUSTOM_ROM_MAKERS.contains(Build.MANUFACTURER.toLowerCase(Locale.US));
    }
}
