/*
 * Adapts an RMS RecordEnumeration into RecordId values relative to a base id, dropping raw ids at
 * or below the base and any whose id lookup throws.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.rms.RecordEnumeration;

public final class RecordIdEnumeration implements Enumeration {

	private RecordEnumeration _sub;
	private int _offset;
	private RecordId _current;

	// ------------------------------------------------------------
	// Accessors
	// ------------------------------------------------------------

	public RecordIdEnumeration(RecordEnumeration sub, int baseId) {
		_sub = sub;
		_offset = baseId;
	}

	// ------------------------------------------------------------
	// Enumeration interface
	// ------------------------------------------------------------

	public final boolean hasMoreElements() {
		// Skip the header records at or below the base id.
		_current = null;
		boolean hasNext;
		while (true) {
			if ((hasNext = _sub.hasNextElement()) == false) break;
			try {
				int recordId;
				// Example: with base 1, raw id 5 yields RecordId 4.
				if ((recordId = _sub.nextRecordId()) > _offset) {
					_current = new RecordId(recordId - _offset);
					break;
				}
			}
			catch (Exception ex) {
			}
		}
		// False only when the source runs out, and then _current stays null.
		return hasNext;
	}

	/**
	 * Only valid after hasMoreElements returned true; each hasMoreElements call consumes an
	 * element, so calling it twice skips one.
	 */
	public final Object nextElement() {
		return _current;
	}
}
