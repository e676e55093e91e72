// Stand-in for the Nokia UI API backlight control, which no registry serves: it records the level.
package com.nokia.mid.ui;

/**
 * Backlight of the device. This stand-in only remembers the last level it was given.
 */
public final class DeviceControl {

    private static int lightsLevel = -1;

    /**
     * The light number is ignored and only the level is kept; the Nokia API sets the backlight.
     */
    public static void setLights(final int light, final int level) {
        lightsLevel = level;
    }

    /**
     * The last backlight level set, or -1 before the first call.
     */
    public static int getLightsLevel() {
        return lightsLevel;
    }
}
