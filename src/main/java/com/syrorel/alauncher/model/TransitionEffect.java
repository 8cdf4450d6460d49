/*
 * Maps transition effect ids 0 to 5 to display names and icon resources, and reads the chosen id
 * from preferences. Each id is the index into both arrays, so the constants, EFFECT_ICONS and
 * EFFECT_NAMES must stay in the same order. loadEffectNames replaces the built-in English names
 * with localized strings.
 */
package com.syrorel.alauncher.model;

import android.content.Context;

import com.syrorel.alauncher.app.LaucherApplication;
import com.syrorel.ilauncher.LauncherConfig;
import com.syrorel.ilauncherhd.R;

public class TransitionEffect {

    public static int EFFECT_DEFAULT = 0;
    public static int EFFECT_ROTATE = 1;
    public static int EFFECT_SCALE = 2;
    public static int EFFECT_WINDMILL = 3;
    public static int EFFECT_PUSH = 4;
    public static int EFFECT_CUBE = 5;
    /**
     * Id 6 has no name or icon, so getEffectName returns the default name for it.
     */
    public static int EFFECT_UNUSED = 6;

    public static String EFFECT_NAME_DEFAULT = "default";
    public static String EFFECT_NAME_ROTATE = "rotate";
    public static String EFFECT_NAME_SCALE = "scale";
    public static String EFFECT_NAME_WINDMILL = "windmill";
    public static String EFFECT_NAME_PUSH = "push";
    public static String EFFECT_NAME_CUBE = "cube";
    private static int[] EFFECT_ICONS = {R.drawable.ic_effect_default,R.drawable.ic_effect_rotate,
            R.drawable.ic_effect_scale,R.drawable.ic_effect_windmill,R.drawable.ic_effect_push,R.drawable.ic_effect_cube};

    private static String[] EFFECT_NAMES = {EFFECT_NAME_DEFAULT, EFFECT_NAME_ROTATE, EFFECT_NAME_SCALE,
            EFFECT_NAME_WINDMILL, EFFECT_NAME_PUSH, EFFECT_NAME_CUBE};

    /**
     * Reads the int stored under LauncherConfig.effects, or 0, the default effect, when nothing is
     * stored.
     */
    public static int getSavedEffect(Context context) {
       return PrefsHelper.getInt(context, LauncherConfig.effects, EFFECT_DEFAULT);
    }

    /**
     * Both getters return the arrays themselves, so any change a caller makes affects every later
     * lookup.
     */
    public static int[] getEffectIcons() {
        return EFFECT_ICONS;
    }

    public static String[] getEffectNames() {
        return EFFECT_NAMES;
    }

    /**
     * Ids of 6 or more fall back to the default name. A negative id is not checked here and throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getEffectName(int effect_id) {
        if (effect_id >= EFFECT_NAMES.length) {
            return EFFECT_NAME_DEFAULT;
        }
        return EFFECT_NAMES[effect_id];
    }

    /**
     * Reads resources through the application instance; before this call, names are the English
     * literals. Each array slot is written by its id constant, so every localized name lands at
     * its own id.
     */
    public static void loadEffectNames() {
        Context context = LaucherApplication.getInstance();
        EFFECT_NAME_DEFAULT = context.getString(R.string.effects_default);
        EFFECT_NAME_ROTATE = context.getString(R.string.effects_rotate);
        EFFECT_NAME_SCALE = context.getString(R.string.effects_scale);
        EFFECT_NAME_WINDMILL = context.getString(R.string.effects_windmill);
        EFFECT_NAME_PUSH = context.getString(R.string.effects_push);
        EFFECT_NAME_CUBE = context.getString(R.string.effects_cube);

        EFFECT_NAMES[EFFECT_DEFAULT] = EFFECT_NAME_DEFAULT;
        EFFECT_NAMES[EFFECT_ROTATE] = EFFECT_NAME_ROTATE;
        EFFECT_NAMES[EFFECT_SCALE] = EFFECT_NAME_SCALE;
        EFFECT_NAMES[EFFECT_WINDMILL] = EFFECT_NAME_WINDMILL;
        EFFECT_NAMES[EFFECT_PUSH] = EFFECT_NAME_PUSH;
        EFFECT_NAMES[EFFECT_CUBE] = EFFECT_NAME_CUBE;
    }
}
