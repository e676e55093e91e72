/*
 * Lets the host drive the device backlight through the DeviceControl class when that class exists.
 * isLightsSupported probes for it by name once and keeps the answer in a static flag shared by all
 * instances, and setLights checks that flag before each call.
 */
package app;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.midlet.MIDlet;

import unnamed.DisplayAdapter;

public final class DeviceLights
extends DisplayAdapter
{
    private static Boolean isNokiaSL;

    DeviceLights(final MIDlet midlet) {
        super(midlet);
    }

    public final boolean isLightsSupported() {
        if (isNokiaSL == null) {
            isNokiaSL = new Boolean(false);
            try {
                Class.forName("com.nokia.mid.ui.DeviceControl");
                isNokiaSL = new Boolean(true);
            } catch (Exception e) { }
        }
        return isNokiaSL.booleanValue();
    }

    /**
     * flashMode is not read, and any exception from the call is ignored.
     */
    public final void setLights(final int flashMode) {
        if (isLightsSupported()) {
            // The backlight is always switched fully on
            try {
                DeviceControl.setLights(0, 100);
            } catch (Exception ex) { }
        }
    }
}
