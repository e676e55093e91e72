package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStoreException;

/**
 * Branded application base which keeps its settings in a record store.
 */
public abstract class StoredBrandedBase extends BrandedBase
{

    /**
     * A command labelled "OK".
     */
    protected Command confirmCommand;

    /**
     * Settings data kept in record 1 of the record store.
     */
    protected byte[] settings;

    /**
     * Name of the record store: the application name plus the record suffix.
     */
    protected String recordName;

    public StoredBrandedBase(AppHost host)
    {
        super(host);
        this.confirmCommand = new Command("OK", Command.BACK, 1);
        // recordSuffix is appended to the application name so each application gets its own store.
        this.recordName = this.getAppName() + recordSuffix;
    }

    public void startApp(boolean resumed)
    {
        super.startApp(resumed);
        // open the store and load existing settings, if there are any
        boolean opened = (getStore(this.recordName) != null);
        if (!opened)
        {
            try
            {
                this.openRecordStore(this.recordName, true); // true creates the store if needed
                boolean fail = false;
                try
                {
                    this.onInit();
                    opened = true;
                }
                catch (RecordStoreException ex)
                {
                    // Only a RecordStoreException from reading triggers deleting and recreating
                    // the store; other exceptions go to the outer catch.
                    fail = true;
                }
                if (fail)
                {
                    // unreadable store: delete and recreate it
                    this.closeStore(this.recordName);
                    try
                    {
                        this.host.deleteRecordStore(this.recordName);
                    }
                    catch (Exception ignored) { }
                    this.openRecordStore(this.recordName, true); // true creates the store if needed
                }
            }
            catch (Exception ignored)
            {
                // ignored
            }
            // no valid settings were loaded
            if (!opened || this.settings == null || this.settings.length < 100)
            {
                this.resetSettings();
            }
        }
    }

    @Override
    protected void onInit() throws RecordStoreException
    {
        super.onInit();
        // load self-modifiable fields
        this.settings = this.readRecord(this.recordName,
                                1);
    }

    @Override
    protected void onSave()
    {
        super.onSave();
        // store self-modifiable fields
        this.writeRecord(this.recordName, 1, this.settings);
    }

    /**
     * Set a byte of the settings record.
     */
    public final void setByte(int index, int n)
    {
        // No bounds check: an index outside the record throws ArrayIndexOutOfBoundsException, and
        // a null record throws NullPointerException.
        settings[index] = (byte)n;
    }

    public final int getByte(int index)
    {
        // The byte is sign-extended, so stored values 128 to 255 come back negative.
        return settings[index];
    }

    /**
     * Write a 4-byte value into the settings record.
     * @param index is the index in the record to put the value.
     * @param dummy is not used.
     * @param value is the value to write.
     */
    public final void putLong(int index, int dummy, long value)
    {
        // Only the low 4 bytes are written, least significant first.
        StoredBrandedBase.writeLongLE(value, this.settings, index, 4);
    }

    /**
     * Read a 4-byte value from the settings record.
     * @param index is the first byte to load from.
     * @param dummy is not used.
     * @return the long value.
     */
    public final long getLong(int index, int dummy)
    {
        return readLongLE(settings, index, 4);
    }



}
