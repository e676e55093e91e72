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
    
    private static final byte[] MTHD_HEADER
    =    {   77 //M
        ,   84 //T
        ,  104 //h
        ,  100 //d
        ,    0 //header data length (6)
        ,    0
        ,    0
        ,    6
        ,    0 //file type
        ,    0
        ,    0 //num tracks
        ,    1
        ,    0 //delta time division (ticks)
        ,   96      //0x60
        };
    
    private static final byte[] MTRK_HEADER
    =    {   77  //M
        ,   84  //T
        ,  114  //r
        ,  107  //k
        ,    0,0,0,0 //track length, filled in later
        ,    0 //delta time
        ,   -1 //meta event (0xff)
        ,   88 //time signature
        ,    4 //length
        ,    4 //time signature numerator
        ,    2 //time signature denominator
        ,   24 //MIDI clocks per metronome click
        ,    8  //32nd notes per quarter note
        ,    0 //delta time
        ,   -1  //meta event (0xff)
        ,   81 //tempo
        ,    3 //length
        ,    3
        ,   13
        ,   64
        };
    
    private int dataOffset;
    
    private static final byte[] END_OF_TRACK =               
        { 0
        , -1
        , 47
        ,  0
        };
   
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
                out = new ByteArrayOutputStream(MTHD_HEADER.length + MTRK_HEADER.length);
                
                out.write(MTHD_HEADER);
                this.dataOffset = out.size() + 4;
                out.write(MTRK_HEADER);
                
                // delay before the next note
                int displacement = 0;
                // total time written so far
                int deltaTime = 0;
                
                for (int i = 0; i < this.notes.length; i++)
                {
                    int[] note = this.notes[i];
                    
                    int start = out.size();
                    
                    //selecting instrument
                    writeVarLength(out, displacement);
                    out.write(0xc0 | note[0]);
                    out.write(note[1]);    // instrument    
                    deltaTime += displacement;
                    
                    writeNoteEvent(out, 48, true, note, 127);
                    deltaTime += 48;
                    
                    // notes start 192 ticks apart
                    displacement = ((i + 1) * 96 << 1) - deltaTime;
                }
                
                // use this to calculate a closing length
                displacement += 48;
                writeNoteEvent(out, displacement, true, new int[] {0, 0, 0}, 1);
                
                out.write(END_OF_TRACK);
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

    protected final javax.microedition.media.Player createPlayer()
    {
        javax.microedition.media.Player p;
        
        try
        {
            byte[] xdata = getData();
            p = Manager.createPlayer(new ByteArrayInputStream(xdata), "audio/midi");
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
    public static int stateFor(int sequenceLength)
    {
        // always reports the started state
        return Player.STARTED;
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
