/*
 * Keeps records in memory as a Vector of byte arrays indexed from 0, serialised as a whole through
 * ObjectStreamer. Reads, adds, sets and deletes share checkRecordId, which rejects indices past
 * the end and slots holding the deleted marker; deleted slots stay in place, so the indices of
 * later records never shift.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

public final class RecordVector {
	
		// ------------------------------------------------------------
		// Constants
		// ------------------------------------------------------------
		
		private static final Object DELETED_MARKER = new Integer(-2);
		
		// ------------------------------------------------------------
		// Fields
		// ------------------------------------------------------------
		
		private Vector _records;
		
		// ------------------------------------------------------------
		// Accessors
		// ------------------------------------------------------------
		
		public RecordVector(int initialSize) {
			_records = new Vector(initialSize);
		}

		/**
		 * Any failure while reading, including a stream that is not a Vector, surfaces as a
		 * RecordStoreException thrown unchecked.
		 */
		public RecordVector(byte[] bytes) {
			try {
				ObjectStreamer s = new ObjectStreamer();
				s.setInputBytes(bytes);
				_records = (Vector)s.readObject();
			} catch (Exception ex) {
				throw rethrow(new RecordStoreException(ex.getMessage()));
			}
		}
		
		final byte[] toByteArray() {
			try {
				ObjectStreamer s = new ObjectStreamer();
				s.setOutput((DataOutputStream)null);
				s.writeObject(_records);
				return s.toByteArray();
			} catch (Exception ex) {
				throw rethrow(new RecordStoreException(ex.getMessage()));
			}
		}
		
		/**
		 * Counts deleted slots too, since deletion only marks them.
		 */
		final int getCount() {
			return _records.size();
		}
		
		final byte[] getRecord(int recordId) {
			checkRecordId(recordId);
			// A deleted slot fails checkRecordId, so the cast only meets byte arrays or a null
			// slot.
			return (byte[])_records.elementAt(recordId); 
		}
		
		final int addRecord(byte[] rec, int offset, int numBytes) {
			// Reserves the slot first so setRecord's id check passes on a null element.
			_records.addElement(null);
			int recordId = _records.size() - 1;
			setRecord(recordId, rec, offset, numBytes);
			return recordId;
		}
		
		final void setRecord(int recordId, byte[] rec, int offset, int numBytes) {
			checkRecordId(recordId);
			byte[] newRecord = new byte[numBytes];
			// Copies numBytes from offset, so the stored record never aliases the caller's array.
			for (int i = 0; i < numBytes; i++) newRecord[i] = rec[offset++];
			_records.setElementAt(newRecord, recordId);
		}

		final void delete(int recordId) {
			checkRecordId(recordId);
			_records.setElementAt(DELETED_MARKER, recordId);
		}
		
		// ------------------------------------------------------------
		// Implementation
		// ------------------------------------------------------------
		
		private void checkRecordId(int recordId) {
			// A null slot is a freshly added record and still valid
			boolean unassigned = recordId >= _records.size();
			if (!unassigned) {
				Object rec = _records.elementAt(recordId);
				// Example: with three slots, id 3 fails as past the end, and a slot set by delete
				// fails here.
				unassigned = rec != null && rec.equals(DELETED_MARKER);
			}
			if (unassigned) {
				throw rethrow(new InvalidRecordIDException("Bad record "+recordId));
			}
		}

		// Throws a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
}
