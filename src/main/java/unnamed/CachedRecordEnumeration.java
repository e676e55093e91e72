/*
 * Enumerates RecordId objects by probing ids from 1 up to the store's next id, returning those
 * whose record reads without an exception and skipping the rest.
 */
package unnamed;

import java.util.Enumeration;


public final class CachedRecordEnumeration implements Enumeration {

	private RecordStoreBase _store;
	private int _nextIndex, _endIndex;
	private RecordId _current;

	// ------------------------------------------------------------
	// Accessors
	// ------------------------------------------------------------

	public CachedRecordEnumeration(RecordStoreBase store) {
		_store = store;
		_nextIndex = 1;
		// The end is fixed at construction, so records inserted later are not enumerated.
		_endIndex = store.getNextRecordID();
	}

	// ------------------------------------------------------------
	// Enumeration interface
	// ------------------------------------------------------------

	public final boolean hasMoreElements() {
		if (_current != null)
			return true;
		boolean rc = false;
		while (_nextIndex < _endIndex) {
			try {
				RecordId recId = new RecordId(_nextIndex++);
				_store.readRecord(recId);
				_current = recId;
				rc = true;
				break;
			}
			catch (Exception ex) {
			}
		}
		return rc;
	}

	public final Object nextElement() {
		// Calling without hasMoreElements first still advances; returns null once exhausted.
		hasMoreElements();
		Object rc = _current;
		_current = null;
		return rc;
	}
}
