package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 *  Plays short note sequences as generated MIDI data.
 */
public final class ToneSequencePlayer extends AudioPlayer
{
    private static boolean initialized = false;
    
    private int dataOffset;
    
    private byte[] midiData = null;
    private int[][] notes;
    
    /**
     * tone is ignored. The note plays on channel 9 (General MIDI percussion) with program 0.
     */
    public ToneSequencePlayer(String name, int tone, int note)
    {
        // channel 9, program 0
        this(name, new int[][]{{9, 0, note}});
    }
    
    /**
     * Each row is channel, program, key.
     */
    public ToneSequencePlayer(String name, int[][] notes)
    {
        super(name);
        
        this.notes = notes;
        
        setEnabled(Manager.getSupportedProtocols("audio/midi").length > 0);
        
        return;
    }
    
    public final int getNoteCount()
    {
        return this.notes.length;
    }
    
    protected final boolean applyVolume(byte bvolume)
    {
        //No internal data to invalidate for tone sequence
        return super.applyVolume(bvolume);
    }
    
    private byte[] getData() throws IOException
    {
        if (this.midiData == null)
        {
            ByteArrayOutputStream out = null;
            
            try
            {
                out = new ByteArrayOutputStream(MidiConstants.MTHD_HEADER.length + MidiConstants.MTRK_HEADER.length);
                
                out.write(MidiConstants.MTHD_HEADER);
                this.dataOffset = out.size() + 4;
                out.write(MidiConstants.MTRK_HEADER);
                
                // delay before the next note
                int displacement = 0;
                // total time written so far
                int elapsedTicks = 0;
                
                for (int i = 0; i < this.notes.length; i++)
                {
                    int[] note = this.notes[i];
                    
                    //selecting instrument
                    writeVarLength(out, displacement);
                    out.write(0xc0 | note[0]);
                    out.write(note[1]);    // instrument    
                    elapsedTicks += displacement;
                    
                    writeNoteEvent(out, 48, true, note, 127);
                    elapsedTicks += 48;
                    
                    // notes start 192 ticks apart
                    displacement = ((i + 1) * 96 << 1) - elapsedTicks;
                }
                
                // use this to calculate a closing length
                displacement += 48;
                writeNoteEvent(out, displacement, true, new int[] {0, 0, 0}, 1);
                
                out.write(MidiConstants.END_OF_TRACK);
                out.flush();
                this.midiData = out.toByteArray();
            }
            finally
            {
                if (out != null)
                {
                    out.close();
                }
            }
            
            // fix tracklength. there's no streaming facility so just
            // overwrite the bytes when they're put into the players
            long trackSize = this.midiData.length
            - (this.dataOffset + 4);
            
            // 4 bytes
            for (int i = 3; i >= 0; i--)
            {
                this.midiData[this.dataOffset + i] = (byte)(trackSize & 0xff);
                trackSize >>= 8;
            }
        }
        
        return this.midiData;
    }


    private static void writeVarLength(ByteArrayOutputStream out, int value)
    {
        if (value == 0)
        {
            out.write(0);
            return;
        }
        
        byte[] temp = new byte[5];
        int count = 0;
        
        while (value > 0)
        {
            int i = value & 127;
            
            if (count > 0)
            {
                i |= 128;
            }
            
            temp[count++] = (byte)i;
            value >>= 7;
        }
        
        while (count > 0)
        {
            out.write(temp[--count]);
        }
        
        return;
    }

    private void writeNoteEvent(ByteArrayOutputStream out, int delta, boolean on,
                  int[] note, int velocity)
    {
        writeVarLength(out, delta);
        
        // always a note on
        out.write(0x90 | note[0]);
        
        out.write(note[2]);
        
        out.write(velocity);
        
        return;
    }

    public final void prepare()
    {
        super.prepare();
    }

    protected final Player createPlayer()
    {
        Player p;
        
        try
        {
            p = Manager.createPlayer(new ByteArrayInputStream(getData()), "audio/midi");
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }

        return p;
    }

    /**
     * The argument is ignored.
     */
    public static int noteStart(int note)
    {
        // the second note, 192 ticks in: 400 ms at 96 ticks and 200,000 microseconds a quarter
        return 400;
    }

    /**
     *  Play the sequence for a time in ms at
     *  a specified position.
     *
     *  @param seek in milliseconds
     *  @param time in milliseconds, at most 200
     */
    public final void playFor(int seek, int time)
    {
        // limit this
        if (time > 200)
        {
            time = 200;
        }

        super.playFor(seek, time);
    }

    /**
     *  Throw any exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
