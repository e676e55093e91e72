/*
 * Declares what application code needs from its hosting environment: display and current-screen
 * control, lifecycle and platform requests, record stores, resources, settings, device identity,
 * history, garbage collection and backlight control.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public interface AppHost {

    public String getVersion();

    public String getAppName();

    public void startUp();

    public Display getDisplay();

    public boolean isActive();

    public void setCurrent(Displayable d);

    public Displayable getCurrent();

    public void notifyDestroyed();

    public String getAppId();

    public boolean platformRequest(final String url);

    public void showList(final List list);

    public RecordStore openRecordStore(final String name, final boolean canCreate);
    
    /**
     * Unlike openRecordStore, this reports failure by throwing RecordStoreException.
     */
    public void deleteRecordStore(final String database) throws RecordStoreException;

    public String getDisplayableTitle(final Displayable displayable);

    public void setListSelectCommand(List source, Command command);

    String getBluetoothAddress();

    String getDeviceName();

    public Vector getHistory();

    public void setState(final int code);

    public SettingsRecord getSettingsRecord();
    
    public InputStream getResourceAsStream(final String name);

    public void gc(final int interval);

    /**
     * DeviceLights implements this by switching the backlight fully on, whatever flashMode holds.
     */
    public void setLights(final int flashMode);

}
