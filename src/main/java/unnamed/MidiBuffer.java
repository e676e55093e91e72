/*
 * A ByteArrayOutputStream whose written bytes can be patched in place and read back through an
 * input stream over the same array without copying.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

final class MidiBuffer extends ByteArrayOutputStream
{
    MidiBuffer(int initialSize)
    {
        super(initialSize);

        return;
    }

   public final void setByteAt(int offset, byte b)
   {
      // Writes straight into the backing array; only offsets below the current size show up in
      // toInputStream.
      this.buf[offset] = b;
      return;
   }

    public final ByteArrayInputStream toInputStream()
    {
        // The stream reads the live array, so a later setByteAt or write is seen by readers that
        // haven't reached those bytes.
        return new ByteArrayInputStream(this.buf, 0, this.count);
    }
}
