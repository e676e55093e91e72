package unnamed;

import javax.microedition.rms.RecordComparator;

//  EmptyComparator is a RecordComparator that treats all records
//  as equal, leaving the order unchanged.
public final class EmptyComparator implements RecordComparator {
	/**
	 * Returning 0 for every pair leaves the enumeration in the order the store gives.
	 */
	public final int compare(byte[] rec0, byte[] rec1) {
		return EQUIVALENT;
	}
}
