/*
 * Orders records as raw byte arrays: null first, then byte by byte, then the shorter array first
 * when one is a prefix of the other.
 */
package unnamed;

import javax.microedition.rms.RecordComparator;

public final class BytesComparator implements RecordComparator {
	public final int compare(byte[] b0, byte[] b1) {
		if(b0 == null) {
			if(b1 == null)
				return EQUIVALENT;
			return PRECEDES;
		}
		else if(b1 == null)
			return FOLLOWS;
		int end = Math.min(b0.length, b1.length);
		for(int count = 0; count < end; count++) {
			// Masking with 0xff compares bytes as 0..255, so 0x80 follows 0x7f rather than
			// preceding it.
			int val0 = ((int) b0[count]) & 0xff;
			int val1 = ((int) b1[count]) & 0xff;
			if(val0 < val1)
				return PRECEDES;
			if(val0 > val1)
				return FOLLOWS;
		}
		//  All are equal, the shorter one comes first
		if(b0.length < b1.length)
			return PRECEDES;
		if(b0.length > b1.length)
			return FOLLOWS;
		return EQUIVALENT;
	}

}
