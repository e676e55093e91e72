package unnamed;

import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordComparator;

//  ColumnComparator orders records by one column of the schema,
//  or by their raw bytes when no column is set.

public final class ColumnComparator implements RecordComparator {
	//  Fields:
	private FormItemCodec schema;
	private int column;
	private int sortMode = 0;
	private Item columnItem;

	//  Constructors:
	public ColumnComparator(FormItemCodec schema) {
		this.schema = schema;
	}

	//  Methods:
	public final void setColumn(int column) {
		this.column = column;
		this.columnItem = null;
		// Only numeric columns compare by decoded value; other columns, and -1, compare raw bytes.
		if(column != -1 && schema.isNumeric(column)) {
			columnItem = schema.createCopy(column);
		}
	}

	public final int compare(byte[] b1, byte[] b2) {
		if(b1 == null) {
			if(b2 == null)
				return EQUIVALENT;
			else
				return PRECEDES;
		}
		else if(b2 == null) {
			return FOLLOWS;
		}
		else if(columnItem != null) {
			Object obj1 = schema.decodeValue(b1, column);
			Object obj2 = schema.decodeValue(b2, column);
			int result = 0;
			if(obj1 instanceof Integer
					&& obj2 instanceof Integer) {
				int val1 = ((Integer) obj1).intValue();
				int val2 = ((Integer) obj2).intValue();
				if(val1 < val2)
					result = -1;
				if(val1 > val2)
					result = 1;
			} else {
				// Mixed or non-integer values compare by their string form; a null decoded value
				// would throw here.
				result = obj1.toString().compareTo(obj2.toString());
			}
			if(result<0)
				return PRECEDES;
			else if(result>0)
				return FOLLOWS;
		} else {
			int off1 = 0;
			int off2 = 0;
			int size1 = b1.length;
			int size2 = b2.length;
			if(column != -1) {
				//  Start offset in the low 16 bits, end in the high 16 bits
				int info1 = schema.fieldOffsets(b1, column);
				int info2 = schema.fieldOffsets(b2, column);

				off1 = info1 & 0x0000ffff;
				off2 = info2 & 0x0000ffff;
				// Example: info 0x00120005 gives offset 5 and size 0x12 - 5 = 13 bytes.
				size1 = (info1 >>> 16) - off1;
				size2 = (info2 >>> 16) - off2;
			}

			int end = Math.min(size1, size2);
			for(int count = 0; count < end; count++) {
				// The offsets move the scan into each record's field; with column -1 the whole
				// arrays are compared.
				int val1 = ((int) b1[count+ off1]) & 0xff;
				int val2 = ((int) b2[count+ off2]) & 0xff;
				if(val1 < val2)
					return PRECEDES;
				if(val1 > val2)
					return FOLLOWS;
			}
			//  If they match, the shorter one precedes the other:
			if(size1 < size2)
				return PRECEDES;
			if(size1 > size2)
				return FOLLOWS;
		}

		//  All are equal
		return EQUIVALENT;
	}
}
