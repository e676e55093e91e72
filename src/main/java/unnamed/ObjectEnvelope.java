package unnamed;

import java.io.IOException;

final public class ObjectEnvelope {
    private long id;
    private byte[] keyBytes;
    private int keyHigh;     // part of the key
    private int counter;     // part of the key
    private static boolean initialized = false;
    private Object payload;


    public ObjectEnvelope(long id, Object payload) {
        this.id = id;
        this.payload = payload;
    }
    
    public final Object getPayload() {
        return payload;
    }
    
    /** Reads an envelope from the streamer and unscrambles its payload */
    public ObjectEnvelope(ObjectStreamer stream) throws IOException, ErrorException {
        stream.readInt();
        id = stream.readLong();
        byte[] scrambled = (byte[]) stream.readObject();
        payload = stream.deserialize(xorWithKey(scrambled));
    }

    /** Returns true if both envelopes have the same id */
    public final boolean sameId(ObjectEnvelope other) {
        return id == other.id;
    }

    /**
     * The same call both scrambles and unscrambles, because the key and counter are rebuilt from
     * id on every call. Byte i is XORed with the low 8 bits of keyBytes[i % 8] + keyHigh * (i +
     * 1). The counter++ in the index runs before the multiply, so the multiplier is one ahead of
     * the index.
     */
    private byte[] xorWithKey(byte[] input) {
        byte[] bytes = null;
        {
            keyBytes = new byte[8];
            long y = id;
            for (int i = 0; i < 8; ++i) {
                keyBytes[i] = (byte) (y & 0xFF);
                y >>= 8;
            }

            keyHigh = (int)(id >> 32);  // part of the key
            counter = 0;                // part of the key

            bytes = new byte[input.length];
            for (int i = 0; i < input.length; ++i) {
                // xor each byte with a byte of the id plus a rising multiple of the id's high word
                bytes[i] = (byte) (input[i] & 0xFF ^ (
                keyBytes[counter++ % 8] + keyHigh * counter)& 0xFF);
            }
            
        }
        return bytes;
    }

    public final void writeTo(ObjectStreamer stream) throws IOException {
        
        // marker, id, then the scrambled serialised payload
        stream.writeLong(1);

        stream.writeLong(id);

        // The scrambled bytes go out as a byte array, so the serialised payload must stay within
        // 65535 bytes.
        stream.writeObject(xorWithKey(stream.serialize(payload)));
    }
}
