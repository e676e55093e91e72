/*
 * Passes record operations through to a RecordStoreBase, encoding Item arrays to bytes with a
 * FormItemCodec on write and decoding them on read; record ids are taken as Object but cast to
 * RecordId. Its one rule of its own is that addRecord refuses new records once maxRecords is
 * reached.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;

/**
 * Adapter over a {@link RecordStoreBase} whose records are
 * encoded from and decoded to {@link Item}s by a {@link FormItemCodec}.
 */
public class RecordStoreAdapter {
    private RecordStoreBase store;
    private FormItemCodec format;
    private int maxRecords;

    public RecordStoreAdapter() {}
    
    public int ensureOpen() {
        // Opens the store with the stored format codec; the returned 3 is a constant and reflects
        // nothing about the open.
        store.open(format);
        return 3;
    }

    public void close() {
        store.close();
    }

    /** 
     * Enumerates the records of the store.
     */
    public Enumeration enumerate(RecordFilter filter, RecordComparator comparator) {
        return store.enumerate(filter, comparator);
    }

    public FormItemCodec getFormat() {
        return format;
    }

    /** 
     * Retrieve the specified record as an array of {@link Item}s.
     */
    public Item[] readItems(Object id, FormItemCodec template) {
        // Decodes with the template argument, whereas readItem always uses the adapter's own
        // format.
        byte[] bytes = store.readRecord((RecordId)id);
        return template.decodeItems(bytes);
    }

    public Item readItem(Object id, int itemId) {
        // -1 is read as the first item, index 0.
        if (itemId == -1) itemId=0;
        byte[] bytes = store.readRecord((RecordId)id);
        return format.decodeItem(bytes,itemId);
    }

    public int getAvailableSize() {
        return store.getAvailableSize();
    }

    /** 
     * Create a record from the given {@link Item}s.
     */
    public Object addRecord(FormItemCodec codec, Item[] items) 
        throws Exception {
        // With maxRecords 10, adds succeed while the store holds 0 to 9 records and the eleventh
        // attempt throws before anything is encoded; maxRecords 0 refuses every add.
        if (store.getNumRecords() >= maxRecords) {
            throw new Exception("A maximum of "+maxRecords+" records is allowed.");
        }
        byte[] bytes = codec.encode(items);
        return store.insertRecord(bytes);
    }
    
    public void updateRecord(Object id, FormItemCodec codec, Item[] items) {
        // Unlike addRecord, no record-count check runs here.
        byte[] bytes = codec.encode(items);
        store.writeRecord((RecordId)id,bytes);
    }

    public void deleteRecord(Object id) {
        store.removeEntry((RecordId)id);
    }

    public void deleteAll() {
        store.deleteAll();
    }

    public Item createItem(String text) {
        return RecordStoreBase.createProgressItem(text);
    }

    public PropertyMap getInfo() {
        return store.getText();
    }

    public void setOption(int option) {
        store.setMode(option);
    }
    
    public RecordStoreAdapter(RecordStoreBase store, FormItemCodec format, int maxRecords) {
        this.store = store;
        this.format = format;
        this.maxRecords = maxRecords;
    }
    
    public int getNumRecords() {
        return store.getNumRecords();
    }

    
}
