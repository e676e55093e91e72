/*
 * Writes and reads a tagged binary format over data streams: integers are packed by writeLong into
 * one, two or four bytes whose first byte is below 128, and other kinds start with a tag byte of
 * 128 or more that readTyped dispatches on. Output goes to a supplied stream or an in-memory
 * buffer; serialize and deserialize temporarily swap in a byte array so ObjectEnvelope can encode
 * its payload separately and nest the result in the same stream. Exceptions are written as
 * code-and-detail records, and reading one throws an ErrorException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Compact tagged serialisation of numbers, strings, arrays, vectors,
 * exceptions and {@link ObjectEnvelope}s over data streams.
 * Small numbers are packed into one, two or four bytes.
 */
public final class ObjectStreamer {

    /**
     * Every tag has bit 0x80 set, which readObject uses to tell it from a packed integer; 134 is
     * not assigned and reads as an unsupported type.
     */
    private static final int TC_NULL = 128;
    private static final int TC_BYTE_ARRAY = 129;
    private static final int TC_VECTOR = 130;
    private static final int TC_EXCEPTION = 131;
    private static final int TC_STRING = 132;
    private static final int TC_LONG = 133;
    private static final int TC_INT_ARRAY = 135;
    private static final int TC_ENVELOPE = 136;
    private static final int TC_OBJECT_ARRAY = 137;

    private DataOutputStream output = null;
    private DataInputStream input = null;
    private ByteArrayOutputStream byteBuffer = null;
    
    public final void setOutput(DataOutputStream output) {
        // A replaced output stream is closed, including one the caller supplied earlier; close
        // failures are ignored.
        if (this.output != null) {
            try {
                this.output.close();
            } catch (Exception e) {}
            this.output = null;
        }
        if (output == null) {
            // A null argument means writing to a fresh in-memory buffer, whose bytes toByteArray
            // returns.
            byteBuffer = new ByteArrayOutputStream();
            this.output = new DataOutputStream(byteBuffer);
        } else {
            this.output = output;
        }
    }
        
    public final void setInput(DataInputStream input) {
        if (this.input != null) {
            try {
                this.input.close();
            } catch (Exception e) {}
            this.input = null;
        }
        this.input = input;
    }

    public final void setInputBytes(byte[]  buffer) {
        setInput(new DataInputStream(new ByteArrayInputStream(buffer)));
    }
    
    public final byte[]  toByteArray() { 
        if (byteBuffer != null) 
            return byteBuffer.toByteArray();
        return null;
    }
    
    public final byte[] serialize(Object object) throws IOException {
        DataOutputStream saveOutput = output;
        ByteArrayOutputStream saveByteBuffer = byteBuffer;
        try {
            // Clearing output first stops setOutput from closing the caller's stream; the finally
            // block restores both fields, so the nested call from ObjectEnvelope.writeTo leaves
            // the outer output intact.
            output = null;
            setOutput(null);                   // prepare byteBuffer
            writeObject(object);
            output.flush();                    // ensure writes gets through
            return byteBuffer.toByteArray();
        } finally {
            output = saveOutput;
            byteBuffer = saveByteBuffer;
        }
    }
    

    public final Object deserialize(byte[]  buffer) throws IOException, ErrorException {
        DataInputStream saveInput = input;
        try {
            input = null;          // prevents the saved stream from being closed
            setInputBytes(buffer); // set a temporary input stream
            // The buffer must hold one complete object; any bytes after it are ignored, and the
            // restored input is left at its earlier position.
            return readObject();
        } finally {
            input = saveInput;
        }
    }
    
    public final Object readObject() throws IOException, ErrorException {
        Object result;
        int tag = input.readUnsignedByte();
        if ((tag & 0x80) == 0) {
            int datum;
            // Top bits 00: one byte holding value + 32, range -32 to 31, so byte 37 reads as 5.
            if ((tag & 0x40) == 0) {
                datum = tag - 32;
                result = new Integer(datum);
            } else if ((tag & 0x60) == 0x40) {
                datum = ((tag & 0x1F) << 8) + input.readUnsignedByte();
                datum = datum - 0x1000;
                result = new Integer(datum);
            } else {
                datum = ((tag & 0x1F) << 24) + (input.readUnsignedByte() << 16) + (input.readUnsignedByte() << 8) + input.readUnsignedByte();
                datum = datum - 0x10000000;
                result = new Integer(datum);
            }
        } else {
            result = readTyped(tag);
        }
        return result;
    }

    private Object readTyped(int tag) throws IOException, ErrorException {
        switch(tag) {
            case TC_ENVELOPE: 
                // The envelope's constructor reads its marker, id and scrambled byte array from
                // this same streamer, then decodes the payload through deserialize.
                return new ObjectEnvelope(this);
            case TC_NULL: return null;
            case TC_STRING: return input.readUTF();
            case TC_OBJECT_ARRAY: {
                int count = readCount();
                Vector elements = new Vector();
                for (int i=0; i<count; ++i) {
                    elements.addElement(readObject()); 
                }
                Object[] objects = new Object[count];
                elements.copyInto(objects);
                return objects;
            }
            case TC_INT_ARRAY: {
                int count = readCount();
                Vector elements = new Vector();
                for (int i=0; i<count; ++i) { 
                    // Elements are packed integers; readLong also accepts a TC_LONG value, which
                    // is truncated to int here.
                    elements.addElement(new Integer((int)readLong())); 
                }
                int[] ints = new int[count];
                for (int i=0; i<count; ++i) {
                    ints[i] = ((Integer)elements.elementAt(i)).intValue();
                }
                return ints;
            }
            case TC_VECTOR: {
                // The count is one unsigned byte, matching the 255-element limit in writeObject.
                int size = input.readUnsignedByte();
                Vector vector = new Vector(size);
                for (int i=0; i<size; ++i)
                    vector.addElement(readObject()); 
                return vector;
            }
            case TC_LONG: return new Long(input.readLong());
            case TC_BYTE_ARRAY: {
                // The length is an unsigned short, matching the 65535-byte limit on writing.
                int size = input.readUnsignedShort();
                byte[] bytes = new byte[size];
                input.readFully(bytes);
                return bytes;
            }
            case TC_EXCEPTION: {
                // Reading an exception record always throws, so it is never returned as a value;
                // inside a vector or array it ends the whole read with that element's code and
                // detail.
                int code = (int)readLong();
                Object detail = readObject();
                throw new ErrorException(code, detail);
            }
            default: throw new IOException("Streamer unsupported object type: " + tag);
        }
    }

    public final int readInt() throws IOException, ErrorException {
        return (int)readLong(); 
    }

    private int readCount() throws IOException, ErrorException {
        long count = readLong();
        // A TC_LONG count can exceed int range, so it is checked before the cast.
        if (count < 0 || count > Integer.MAX_VALUE)
            throw new IOException("Stream corrupt");
        return (int)count;
    }
    
    public final long readLong() throws IOException, ErrorException {
        Object o = readObject();
        // Only packed or TC_LONG values count as numbers; a string, null or other tag here is
        // reported as a corrupt stream.
        if (o instanceof Integer)
            return ((Integer)o).intValue();
        else if (o instanceof Long)
            return ((Long)o).longValue();
        else
            throw new IOException("Stream corrupt");
    }
    
    /** Write an exception as its error code followed by its detail. */

    private void writeException(Throwable detail) throws IOException {
        writeByte(TC_EXCEPTION); 
        // Foreign throwables get code 3003, whose ErrorException.toString shows only the detail.
        ErrorException ee = ErrorException.wrap(3003, detail);
        writeLong(ee.getErrorCode());
        Object o = ee.getDetail();
        if (o == null)
            o = "";
        writeObject(o);
    }
    
    public final void writeObject(Object object) throws IOException {
        int size;
        if (object == null) {
            writeByte(TC_NULL);
        } else if (object instanceof Byte) {
            writeLong(((Byte)object).byteValue());
        } else if (object instanceof Short) {
            writeLong(((Short)object).shortValue());
        } else if (object instanceof Integer) {
            writeLong(((Integer)object).longValue());
        } else if (object instanceof Long) {
            writeLong(((Long)object).longValue());
        } else if (object instanceof Streamable) {
            // Streamable objects are left out: a null keeps the place of each one
            writeByte(TC_NULL);
        } else if (object instanceof byte[]) {
            byte[] bytes = (byte[])object;
            if (bytes.length > 65535)
                throw new IOException("Object too large to stream");
            writeByte(TC_BYTE_ARRAY);
            output.writeShort(bytes.length);
            output.write(bytes);
        } else if (object instanceof int[]) {
            writeIntArray((int[])object);
        } else if (object instanceof Object[]) {
            Object[] objects = (Object[]) object; 
            writeByte(TC_OBJECT_ARRAY);
            writeLong(objects.length);
            for (int i = 0; i < objects.length; i++) {
                try {
                    // A failing element is replaced by an exception record, or by the failure's
                    // text if even that fails, so the element count written above still matches.
                    writeObject(objects[i]);
                } catch (Exception e) {
                    try {
                        writeException(e);
                    } catch (Exception f) {
                        writeString(f.toString());
                    }
                }
            } 
        } else if (object instanceof Vector) {
            Vector vector = (Vector)object;
            // The size goes out as one byte, so vectors over 255 elements are refused before any
            // byte is written; a DelimitedList, being a Vector, goes through here and reads back
            // as a plain Vector.
            if ((size = vector.size()) > 255)
                throw new IOException("Too many objects to stream"); 
            writeByte(TC_VECTOR);
            writeByte(size);
            for (int i=0; i<size; ++i) {
                try {
                    writeObject(vector.elementAt(i)); 
                } catch (Exception e) {
                    try {
                        writeException(e);
                    } catch (Exception f) {
                        writeString(f.toString());
                    }
                }
            }
        } else if (object instanceof ObjectEnvelope) {
            writeByte(TC_ENVELOPE);
            ((ObjectEnvelope)object).writeTo(this);
        } else {
            // Any other object, including a Hashtable such as MessageCatalog, becomes its toString
            // text and reads back as a String.
            writeString(object.toString());
            if (!(object instanceof String))
                System.out.println("ObjectStreamer using String for class "+object.getClass().getName());
        } 
    }

    public final void writeLong(long value) throws IOException {
        // The band is chosen by range: 5 gives the single byte 37, 100 gives 0x50 0x64, values
        // within plus or minus 0x10000000 take four bytes, and anything larger takes TC_LONG plus
        // eight bytes.
        if (value >= -32 && value < 32) {
            writeByte(((int)value) + 32);
        }  else if (-0x1000 <= value && value < 0x1000) {
            value = value + 0x1000;
            writeByte((int)((value >> 8) + 0x40));
            writeByte((int)(value & 0xFF));
        } else if (-0x10000000 <= value && value < 0x10000000) {
            value = value + 0x10000000;
            writeByte((int)((value >> 24) + 0x60));
            writeByte((int)((value >> 16) & 0xFF));
            writeByte((int)((value >> 8) & 0xFF));
            writeByte((int)(value & 0xFF));
        } else {
            writeByte(TC_LONG);
            output.writeLong(value);
        }
    }
    
    private void writeString(String string) throws IOException {
        writeByte(TC_STRING);
        // writeUTF throws an IOException for strings whose modified UTF-8 form exceeds 65535
        // bytes.
        output.writeUTF(string);
    }

    private void writeIntArray(int[] values) throws IOException {
        writeByte(TC_INT_ARRAY);
        writeLong(values.length);
        for (int i=0; i<values.length; ++i) {
            writeLong(values[i]);
        }
    }

    private void writeByte(int data) throws IOException {
        output.writeByte(data); 
    }
    
}
