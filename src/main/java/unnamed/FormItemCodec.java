package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Turns a row of form items into pipe-separated bytes and back, with the template items giving
 * each field's type.
 */
public final class FormItemCodec {

	private static byte[] EMPTY = new byte[0];
	
	private Item[] items;
	private int itemCount;

	public FormItemCodec(Item[] items) {
		this.items = items;
		itemCount = items.length;
	}

	public FormItemCodec() {
	}

	/**
	 * Convenience accessor for text elements for reuse of item types
	 */
	public static String itemToString(Item item) {
		Object text = null;
		if (item instanceof TextField) {
			TextField tf = (TextField)item;
			text = tf.getString();
		}
		else if (item instanceof TextFieldItem) {
			TextFieldItem tf = (TextFieldItem)item;
			text = tf.getString();
		}
		else if (item instanceof StringItem) {
			StringItem si = (StringItem)item;
			text = si.getText();
		}
		else if (item instanceof DateField) {
			DateField df = (DateField)item;
			Date dt = df.getDate();
			String dts = null;
			if (dt != null) {
				try {
					boolean withTime = (df.getInputMode() != DateField.DATE);
					dts = LicensedApp.formatDate(dt, withTime);
				} catch (Exception ex) {
				}
			}
			text = dts != null ? dts : "";
		} else if (item instanceof ChoiceGroup) {
			ChoiceGroup cg = (ChoiceGroup)item;
			int idx = cg.getSelectedIndex();
			text = idx >= 0 ? cg.getString(idx) : "";
		} else {
			text = item.toString();
		}
		// Any item, even with no text, gives a string, never null.
		return text == null ? "" : text.toString();
	}

	/**
	 * Convenience to turn items into string items showing their text
	 */
	public static Item[] createStringItems(Item[] items) {
		StringItem[] si = new StringItem[items.length];
		for (int e = 0; e < items.length; e++) {
			Item labelItem = items[e];
			si[e] = new StringItem(labelItem.getLabel(), itemToString(labelItem));
		}
		return si;
	}

	public final Item[] decodeItems(byte[] bytes) {

		// tolerate null records
		if (bytes == null) {
			bytes = EMPTY;
		}

		// Always one item per template field; a missing field decodes from empty bytes.
		Item[] result = new Item[itemCount];

		for (int i = 0; i < itemCount; i++) {
			result[i] = decodeItem(bytes, i);
		}

		return result;
	}

	public final Item decodeItem(byte[] bytes, int field) {
		return applyValue(sliceField(bytes, field), field, null);
	}

	public final Item createCopy(int field) {
		Item item = items[field];
		Item rc = null;
		if (item instanceof KeyTextField) {
			KeyTextField tf = (KeyTextField)item;
			rc = new KeyTextField(tf.getLabel(), tf.getString());
		}
		else if (item instanceof TextField) {
			TextField tf = (TextField)item;
			rc = new TextField(tf.getLabel(), tf.getString(), tf.getMaxSize(), tf.getConstraints());
		}
		else if (item instanceof TextFieldItem) {
			TextFieldItem tf = (TextFieldItem)item;
			rc = new TextFieldItem(tf.getLabel(), tf.getString(), tf.getMaxSize(), tf.getConstraints());
		}
		else if (item instanceof StringItem) {
			StringItem si = (StringItem)item;
			rc = new StringItem(si.getLabel(), si.getText());
		}
		else if (item instanceof DateField) {
			DateField df = (DateField)item;
			rc = new DateField(df.getLabel(), df.getInputMode());
		}
		else if (item instanceof ChoiceGroup) {
			ChoiceGroup cg = (ChoiceGroup)item;
			// The choice type comes from LicensedApp, not from the template group.
			rc = new ChoiceGroup(cg.getLabel(), LicensedApp.choiceType);
			for (int n = 0; n < cg.size(); n++) {
				String str = cg.getString(n);
				Image img = cg.getImage(n);
				((ChoiceGroup)rc).append(str, img);
			}
		} else if (item instanceof Gauge) {
			Gauge g = (Gauge)item;
			rc = new Gauge(g.getLabel(), g.isInteractive(), g.getMaxValue(), g.getValue());
		}
		return rc;
	}

	/**
	 * Returns null for unknown item types or when decoding throws; the item argument is not used.
	 */
	private Item applyValue(Object value, int field, Item item) {
		Item result = null;
		Item sample = items[field];
		byte[] bytes = null;
		String text = null;
		// nb. this can throw exceptions
		try {

			// Convert value
			if (value instanceof byte[]) bytes = (byte[])value;
			else text = value.toString();

			// Copy the prototype from the template
			if (sample instanceof TextField) {
				TextField tf = (TextField)sample;
				if (bytes != null) text = fromUtf8(bytes);
				// Text longer than the field's max size is cut to fit, since setString would
				// reject it.
				if (text.length() > tf.getMaxSize()) {
					text = text.substring(0, tf.getMaxSize());
				}
				if (sample instanceof KeyTextField) {
					KeyTextField kf = (KeyTextField)createCopy(field);
					kf.setString(text);
					result = kf;
				}
				else {
					TextField nf = (TextField)createCopy(field);
					nf.setString(text);
					result = nf;
				}
			}
			else if (sample instanceof TextFieldItem) {
				TextFieldItem tf = (TextFieldItem)sample;
				if (bytes != null) text = fromUtf8(bytes);
				if (text.length() > tf.getMaxSize()) {
					text = text.substring(0, tf.getMaxSize());
				}
				TextFieldItem nf = (TextFieldItem)createCopy(field);
				nf.setString(text);
				result = nf;
			}
			else if (sample instanceof StringItem) {
				StringItem si = (StringItem)createCopy(field);
				if (bytes != null) text = fromUtf8(bytes);
				si.setText(text);
				result = si;
			}
			else if (sample instanceof DateField) {
				DateField df = (DateField)createCopy(field);
				if ((bytes != null && bytes.length > 0) || (text != null && text.length() > 0)) {
					Date dt;
					if (text != null) dt = LicensedApp.parseDate(text);
					else {
						// Dates are stored with the byte order reversed after a little-endian
						// write, so they are reversed back before reading.
						LicensedApp.swapEnds(bytes);
						dt = new Date(LicensedApp.readLongLE(bytes, 0, bytes.length));
					}
					df.setDate(dt);
				}
				result = df;
			}
			else if (sample instanceof ChoiceGroup) {
				ChoiceGroup sampleGroup = (ChoiceGroup)sample; 
				boolean[] flags = new boolean[sampleGroup.size()];

				boolean applied = applySelection(text, bytes, sampleGroup, flags);

				ChoiceGroup cg = (ChoiceGroup)createCopy(field);
				// With no stored selection the template's current selection is used.
				if (!applied) sampleGroup.getSelectedFlags(flags);
				cg.setSelectedFlags(flags);
				
				result = cg;
			}

		} catch (Exception ex) {
		}

		return result;
	}

	/**
	 * Sets the flags of the choices selected by text or by an encoded bitmask
	 * and returns whether any were set.
	 */
	private static boolean applySelection(String text, byte[] bytes, ChoiceGroup sampleGroup, boolean[] flags) {
		int size = sampleGroup.size();
		boolean applied = false;

		// Match a choice by its text, ignoring case
		if (text != null && text.length() > 0) {
			String lowerText = text.toLowerCase();
			for (int e = 0; e < size; e++) {
				String other = sampleGroup.getString(e).toLowerCase();
				if (lowerText.equals(other)) {
					applied = true;
					flags[e] = true;
					break;
				}
			}
		}

		// A bitmask of one byte, or of four bytes when the first byte has both
		// top bits set
		if (bytes != null && bytes.length > 0) {
			// The first byte is sign-extended, but with the top bits set subtracting 0xC0 leaves
			// only the low six bits before the next three bytes are shifted in.
			int bitmask = bytes[0];
			// This follows writeItem: a one-byte mask with both top bits set would be read as the
			// four-byte form, so those bits are clear for groups of seven or fewer.
			if ((bitmask & 0xC0) == 0xC0) {
				bitmask -= 0xC0;
				for (int i = 1; i < 4; i++) {
					bitmask <<= 8;
					bitmask += bytes[i] & 0xFF;
				}
			}
			for (int i = 0; i < size; i++) {
				if ((bitmask & (1 << i)) != 0) {
					applied = true;
					flags[i] = true;
				}
			}
		}
		return applied;
	}

	private byte[] sliceField(byte[] bytes, int field) {

		// Create an independant array for the field (safe from changes)
		int offsets = fieldOffsets(bytes, field);
		// fieldOffsets packs the start in the low 16 bits and the end in the high 16 bits, so
		// records must stay under 64 KB.
		int fstart = offsets & 65535;
		int fend = offsets >>> 16;
		byte[] slice = new byte[fend - fstart];

		// Copy the data into the allocated buffer
		if (slice.length > 0) {
			System.arraycopy(bytes, fstart, slice, 0, slice.length);
		}

		return slice;
	}

	/**
	 * Returns (end << 16) + start of the field; e.g. start 5 and end 9 give 589829.
	 */
	public final int fieldOffsets(byte[] bytes, int field) {
		int fstart = 0;

		if (bytes == null) bytes = EMPTY;

		int past = -1;

		// Scan forwards past the specified fields
		for (int f = 0; f <= field; f++) {
			fstart = past + 1;
			past = fstart;
			Item item = items[f];
			// A date is stored as eight binary bytes unless it is empty
			if (item instanceof DateField) {
				// Binary date bytes may contain the '|' byte, so eight bytes are skipped before
				// looking for the separator.
				if (past < bytes.length && bytes[past] != '|') {
					past += 8;
				}
			}
			else if (item instanceof ChoiceGroup) {
				// A 0xC0 top-bit marker means a four-byte mask; otherwise the mask is one byte,
				// either of which may hold a '|' byte.
				if (past < bytes.length && (bytes[fstart] & 0xC0) == 0xC0) {
					past += 4; // 32 flags
				} else {
					past++; // 8 flags
				}
			}

			// Look for the trailing pipe obviously wont necessarily be there
			// if the file was cut short
			while (past < bytes.length && bytes[past] != '|') {
				past++;
			}

			// In case the file is mangled...
			if (past > bytes.length) {
				// Setting past back to the start gives the field an empty slice when skipping runs
				// past the end of the data.
				past = fstart;
			}
		}

		return (past << 16) + fstart;
	}

	/**
	 * Encode items into a byte representation for file storage.
	 */
	public final byte[] encode(Item[] items) {
		try {
			byte[] bytes;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			for (int e = 0; e < items.length; e++) {
				try {
					if (e > 0) bos.write('|');
					writeItem(items[e], bos);
				} catch (Exception ex) {
					throw new Exception("failed to process item "+e+", exception: "+ex);
				}
			}
			bytes = bos.toByteArray();
			try { bos.close(); } catch (IOException ex) {}
			return bytes;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	private static void writeItem(Item item, ByteArrayOutputStream bos) {
		try {
			if (item instanceof DateField) {
				DateField df = (DateField)item;
				Date dt = df.getDate();
				// A null date writes nothing, leaving an empty field that decodes as no date.
				if (dt != null) {
					long date = dt.getTime();
					byte[] dateb = new byte[8];
					LicensedApp.writeLongLE(date, dateb, 0, dateb.length);
					LicensedApp.swapEnds(dateb);
					bos.write(dateb, 0, 8);
				}
			}
			else if (item instanceof ChoiceGroup) {
				ChoiceGroup cg = (ChoiceGroup)item;
				boolean[] flags = new boolean[cg.size()];
				cg.getSelectedFlags(flags);
				int number = 0;
				for (int e = 0; e < flags.length; e++) {
				 	if (flags[e]) {
						// bit e marks choice e
						number |= 1 << e;
					}
				}

				// Eight or more choices need four bytes, the first one marked by its
				// two top bits; otherwise a single byte is written
				if (flags.length >= 8) {
					// most significant byte first
				 	for (int x = 24; x >= 0; x -= 8) {
						byte octet = (byte)(number >>> x);
						if (x == 24) octet |= 0xC0;
						bos.write(octet & 0xFF);
					}
				}
				else {
					// Only the low byte is written, since write takes a single byte; groups of
					// seven or fewer choices fit and never set both top bits.
					bos.write(number & 65535);
				}
			}
			else {
				bos.write(toUtf8(itemToString(item)));
			}
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	/**
	* Test whether a field is numeric type
	*/
	public final boolean isNumeric(int field) {
	    Item t = items[field];
	    boolean rc = false;
	    if (t instanceof TextField) {
	      rc = ((TextField)t).getConstraints() == TextField.NUMERIC;
	    }
	    return rc;
	}

	/**
	* Extracts a field as an Integer for a numeric text field, otherwise as
	* its raw bytes.
  */
	public final Object decodeValue(byte[] bytes, int field) {
	    Object value = null;
	    byte[] arr = sliceField(bytes, field);
	    try {
	        Item item = items[field];
	        if (item instanceof TextField) {
            TextField tf = (TextField)item;
	        	if (tf.getConstraints() == TextField.NUMERIC) {
                String str = (String)extractValue(arr, field);
	            // A numeric text field that does not parse falls back to its raw bytes.
	            value = new Integer(Integer.parseInt(str));
	        	}
          }
	    } catch (Exception ex) {
	    }
	    if (value == null) value = arr;
      return value;
	}

  private Object extractValue(Object value, int field) {
    Item sample = items[field];
    byte[] bytes = null;
    String text = null;
    Object result = null;
    // nb. this can throw exceptions
    try {
      // Convert value
      if (value instanceof byte[]) bytes = (byte[])value;
      else text = value.toString();

      // Convert to the template's type
      if (sample instanceof TextField) {
        TextField tf = (TextField)sample;
        if (bytes != null) text = fromUtf8(bytes);
        if (text.length() > tf.getMaxSize()) {
          text = text.substring(0, tf.getMaxSize());
        }
        result = text;
      }
      else if (sample instanceof TextFieldItem) {
        TextFieldItem tf = (TextFieldItem)sample;
        if (bytes != null) text = fromUtf8(bytes);
        if (text.length() > tf.getMaxSize()) {
          text = text.substring(0, tf.getMaxSize());
        }
        result = text;
      }
      else if (sample instanceof StringItem) {
        if (bytes != null) text = fromUtf8(bytes);
        result = text;
      }
      else if (sample instanceof DateField) {
        // An empty date decodes as the epoch
    	java.util.Date dt = new java.util.Date(0L);
    	if ((bytes != null && bytes.length > 0) || (text != null && text.length() > 0)) {
          if (text != null) dt = LicensedApp.parseDate(text);
          else {
            LicensedApp.swapEnds(bytes);
            dt = new Date(LicensedApp.readLongLE(bytes, 0, bytes.length));
          }
    	}
        result = dt;
      }
      else if (sample instanceof ChoiceGroup) {
        ChoiceGroup cg = (ChoiceGroup)sample; 
        boolean[] flags = new boolean[cg.size()];

        // Look for defined selections on the line first
        boolean applied = applySelection(text, bytes, cg, flags);

        // Otherwise fall back on the template's selection
        if (!applied) {
          // If the template also has no selection this index is -1 and the exception leaves the
          // result null.
          int selected = cg.getSelectedIndex();
          flags[selected] = true;
        }
        result = flags;
      }
    } catch (Exception ex) {
    }
    return result;
  }

	private static byte[] toUtf8(String s) {
		byte[] result = null;
		try {
			// UTF-8 is used when available, otherwise the platform encoding, which fromUtf8 must
			// match.
			result = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			result = s.getBytes();
		}
		return result;
    }

	private static String fromUtf8(byte buffer[]) {
		String result = null;
		try {
			result = new String(buffer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			result = new String(buffer);
		}
		return result;
    }

	/**
	* Find the index of the key text item, or -1 if there is none.
  */
	public final int findKeyItemIndex() {
	    int rc = -1;
	    for (int i = 0; i < items.length; i++) {
	        if (items[i] instanceof KeyTextField) {
		    rc = i;
		    break;
		}
	    }
  	    return rc;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
