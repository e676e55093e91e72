/*
 * Fills in build information in a static initialiser and supplies the host and delegate factories:
 * createContext wraps this MIDlet in a DeviceLights, and createDelegate builds unnamed.Metronome
 * on that host.
 */
package app;

import unnamed.AppHost;
import unnamed.BuildInfo;
import unnamed.LicensedApp;
import unnamed.LockedMidlet;

public class Metronome
extends LockedMidlet
{
    static {
        BuildInfo.tag = "";
        BuildInfo.buildDate = Integer.parseInt("20121231");
        BuildInfo.buildNumber = Integer.parseInt("1608");
    }

    protected final AppHost createContext() {
        return new DeviceLights(this);
    }

    protected final LicensedApp createDelegate(final AppHost host) {
        return new unnamed.Metronome(host);
    }
}
