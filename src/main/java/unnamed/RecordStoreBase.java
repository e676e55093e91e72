package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreBase {

	/**
	Record 1 of the store holds the header:
	
	4 bytes - signature
	1 byte - header version
	1 byte - base id, added to record ids to get the store's record ids
	1 byte - records per block (warned about when zero)
	further flag bytes up to the header size
	then the text of the store's properties
	*/

	// ------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------

	private static byte[] HEADER_TEMPLATE = {
		'\177', 'r', 's', 'm',
		5,         // version
		1,         // base id
		0, 0, 0, 0, 0, 0
	};

	private static final int HEADER_SIZE = HEADER_TEMPLATE.length;

	// ------------------------------------------------------------
	// Accessors
	// ------------------------------------------------------------
	
	private String _name;
	private RecordStore _recordStore;
	private AppHost _appHost;
	
	public RecordStoreBase(AppHost appHost, String name) {
		_name = name;
		_appHost = appHost;
		dirty = false;
	}
	
	// ------------------------------------------------------------
	// Data exchange
	// ------------------------------------------------------------

	protected byte[] data = null; // always at least header bytes
	protected int stateFlag, mode = 1;
	protected boolean dirty;
	protected int baseId;

	private int recordId;
	private PropertyMap text;
	private String textValue;
	protected Hashtable recordCache = null;
	private FormItemCodec form;
	private byte version = 5;

	protected void reset() {
		stateFlag = -1;
	}

	// ------------------------------------------------------------
	// Data management
	// ------------------------------------------------------------

	public final void open (FormItemCodec form) {
		reset();
		this.form = form;
		boolean createIfNecessary = true;
		_recordStore = _appHost.openRecordStore(_name, createIfNecessary); 
		// A next id of 1 means the store has never held a record, so the header is written as
		// record 1.
		if (getNextRecordID() == 1) {
			baseId = createHeader();
			stateFlag = 1;
		}
		else baseId = readHeader();
		recordCache = new Hashtable();
		
		// If we've got this far then the header's been created or read OK so we
		// might as well migrate it up if it has an old version.
		while (version < HEADER_TEMPLATE[4]) {
			++version;
			data[4] = version;
			dirty = true;
		}
	}

	public int getNumRecords() {
		// Leaves out the header records counted below the base id.
		try {
			return _recordStore.getNumRecords() - baseId;
		} catch (RecordStoreException ex) {
			throw rethrow(ex);
		}
	}

	protected int toRecordId(RecordId recordId) {
		return baseId + recordId.getId();
	}

	public byte[] readRecord(RecordId recordId) {
		byte[] rc;
		// Records are keyed by RecordId in the cache, so RecordId must give equal ids equal hash
		// codes.
		if ((rc = (byte[])recordCache.get(recordId)) == null) {
			rc = getRecord(toRecordId(recordId));
			cache(recordId, rc);
		}
		return rc;
	}

	public void writeRecord(RecordId recordId, byte[] bytes) {
		setRecord(toRecordId(recordId), bytes, 0, bytes.length);
		cache(recordId, bytes);
	}

	public int getNextRecordID() {
		try {
			return _recordStore.getNextRecordID();
		} catch (RecordStoreException ex) {
			throw rethrow(ex);
		}
	}

	public RecordId insertRecord(byte[] bytes) {
		int recordId = addRecord(bytes, 0, bytes.length);
		// Converts the store's id to one relative to the base id, the reverse of toRecordId.
		RecordId recId = new RecordId(recordId - baseId);
		cache(recId, bytes);
		return recId;
	}

	public void removeEntry(RecordId recordId) {
		deleteRecord(toRecordId(recordId));
		recordCache.remove(recordId);
	}

	/**
	 * Deletes the whole store and reopens it empty with a fresh header, using the same codec.
	 */
	public final void deleteAll() {
		try {
			try {
				close();
				_appHost.deleteRecordStore(_name);
				open(form);
			}
			catch (Exception ex) {
				throw new Exception("Failed deleteAll "+ex);
			}
		}
		catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	 * Writes the header before closing; failures during flush or close are ignored so the store is
	 * always released.
	 */
	public final void close() {
		if (_recordStore != null) {
			try {
				try {
					flush();
				}
				catch (Exception ex) {
				}
				_recordStore.closeRecordStore();
			}
			catch (Exception ex) {
			}
			_recordStore = null;
		}
		// The cache is dropped, so reading records before open is called again will fail.
		recordCache = null;
	}

	public void flush() {
		if (data != null) {

			// Update the info text in the header if needed
			String str = text.toString();
			if (!str.equals(textValue)) {
				dirty = true;
				byte[] bytes = str.getBytes();
				// Rebuilds the header record as the fixed header bytes followed by the current
				// property text.
				byte[] newData = new byte[HEADER_SIZE + bytes.length];
				System.arraycopy(data, 0, newData, 0, HEADER_SIZE);
				System.arraycopy(bytes, 0, newData, HEADER_SIZE, bytes.length);
				data = newData;
				textValue = str;
			}
			
			if (dirty) {
				// Byte 6 is the records-per-block byte; zero is only warned about, never rejected.
				if (data[6] == 0) {
					if (this instanceof BlockRecordStore) {
						System.out.println("**** WARNING recsPerBlockZero " + _name);
					}
				}
				byte[] bytes = data;
				int numBytes = data.length;
				// Pads to the existing record size so a shorter header never truncates the stored
				// record.
				int recordSize = getRecordSize(recordId);
				if (numBytes < recordSize) {
					bytes = new byte[recordSize];
					System.arraycopy(data, 0, bytes, 0, numBytes);
				}
				// Writes the whole header, so longer property text grows the record.
				setRecord(recordId, bytes, 0, bytes.length);
				dirty = false;
			}
		}
	}

	public final int getAvailableSize() {
		// If _recordStore is null then we haven't been opened yet.
		if (_recordStore != null) {
			int rc;
			try {
				rc = _recordStore.getSizeAvailable();
			} catch (RecordStoreException ex) {
				throw rethrow(ex);
			}
			// keep a few bytes spare unless the size is unlimited
			if (rc != Integer.MAX_VALUE) rc -= 50;
			return rc;
		}

		return -1;
	}

	public static Item createProgressItem(String label) {
		// a single shared gauge, relabelled and reset on each call
		if (__progressItem == null) {
			// Range 0 to 10 matches the progress values used by enumerate.
			__progressItem = new Gauge(label, false, 10, 0);
		} else {
			__progressItem.setLabel(label);
			__progressItem.setValue(0);
		}
		return __progressItem;
	}
	private static Gauge __progressItem;
	
	public final void updateProgress(int value) {
		if (__progressItem != null) {
			__progressItem.setValue(value);
		}
	}

	public Enumeration enumerate(RecordFilter recordFilter, RecordComparator recordComparator) {
		Enumeration rc;
		updateProgress(1);
		// An EmptyComparator means no ordering, so records are walked by id through the cache
		// instead of the store's enumeration.
		if (recordComparator instanceof EmptyComparator) {
			rc = new CachedRecordEnumeration(this);
			updateProgress(10);
		} else {
			updateProgress(6);
			RecordEnumeration enm;
			try {
				enm = _recordStore.enumerateRecords(recordFilter, recordComparator, false);
			} catch (RecordStoreException ex) {
				throw rethrow(ex);
			}
			rc = new RecordIdEnumeration(enm, baseId);
			updateProgress(8);
			updateProgress(10);
		}
		return rc;
	}

	// ------------------------------------------------------------
	// Implementation
	// ------------------------------------------------------------

	protected int readHeader() {
		int badSignature = 0;
		// A header whose signature does not match leaves the base id at 0 and data null, so flush
		// then writes nothing.
		byte base = 0;
		textValue = "";
		recordId = 1;
		byte[] bytes = getRecord(recordId);

		// check the signature
		try {
			for (int i = 0; i < 4; i++) {
				if (bytes[i] != HEADER_TEMPLATE[i]) {
					badSignature = 1;
					break;
				}
			}
		} catch (Exception ex) {
			// missing or short record
			badSignature = 1;
		}

		if (badSignature != 0) {
			data = null;
		} else {
			base = bytes[5];
			data = bytes;
			version = bytes[4];
			// A version 1 header has no property text, so it is only marked for saving as version
			// 2.
			if (bytes[4] == 1) {
				// version 1 header: upgrade to 2 and mark it for saving
				bytes[4] = 2;
				dirty = true;
			} else {
				// determine length up to trailing zeros
				int i, len = bytes.length;
				// Trailing zero padding, such as the 200 bytes written by createHeader, is not
				// part of the property text.
				for (i = len; bytes[i - 1] == 0 && i > HEADER_SIZE; i--);
				// the property text follows the header
				if (i > HEADER_SIZE) {
					textValue = new String(bytes, HEADER_SIZE, i - HEADER_SIZE);
				}
			}
		}
		text = new PropertyMap(textValue);
		return base;
	}

	
	protected int createHeader() {
		data = new byte[HEADER_SIZE];
		dirty = true;
		for (int i = 0; i < HEADER_SIZE; i++) {
			data[i] = HEADER_TEMPLATE[i];
		}
		textValue = "";
		text = new PropertyMap(textValue);
		// The record is at least 200 bytes so later flushes can store property text in place.
		byte[] buff = new byte[Math.max(200, data.length)];
		System.arraycopy(data, 0, buff, 0, data.length);
		int rc = addRecord(buff, 0, buff.length);
		recordId = rc;
		// The new header's id, normally 1, becomes the base id, so user records start at RecordId
		// 1.
		return rc;
	}

	protected final byte[] getRecord(int recordId) {
		byte[] rc;
		try {
			rc = _recordStore.getRecord(recordId);
		} catch (RecordStoreException ex) {
			throw rethrow(ex);
		}
		return rc;
	}

	protected final void setRecord(int recordId, byte[] bytes, int offset, int numBytes) {
		try {
			_recordStore.setRecord(recordId, bytes, offset, numBytes);
		} catch (RecordStoreException ex) {
			throw rethrow(ex);
		}
	}

	protected final int addRecord(byte[] bytes, int offset, int numBytes) {
		int rc;
		try {
			rc = _recordStore.addRecord(bytes, offset, numBytes);
		} catch (RecordStoreException ex) {
			throw rethrow(ex);
		}
		return rc;
	}

	protected final void deleteRecord(int recordId) {
		try {
			_recordStore.deleteRecord(recordId);
		} catch (RecordStoreException ex) {
			throw rethrow(ex);
		}
	}

	public final PropertyMap getText() { 
		return text;
	}
	
	public final void setMode(int mode) {
		// switching to mode 1 writes the header back first
		if (mode == 1) {
			flush();
		}
		this.mode = mode;
	}

	protected final int getRecordSize(int recordId) {
		int rc;
		try {
			rc = _recordStore.getRecordSize(recordId);
		} catch (RecordStoreException ex) {
			throw rethrow(ex);
		}
		return rc;
	}

	protected final void cache(RecordId recordId, byte[] bytes) {
		try {
			recordCache.put(recordId, bytes);
		}
		catch (OutOfMemoryError e) {
			// recover from out of memory by dropping the cached records
			recordCache = null;
			recordCache = new Hashtable();
			System.out.println("Cleared RSM cache on OutOfMemory");
			recordCache.put(recordId, bytes);
		}
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
