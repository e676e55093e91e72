/*
 * Turns an int[][] note list into a one-track MIDI file and plays it through AudioPlayer.
 * createPlayer calls buildMidi, which writes the MTHD and MTRK headers, one or more events per
 * note, note-offs for keys still held, and the end-of-track bytes. It then patches the track
 * length. The MidiBuffer is cached until setNotes, setLevelMode or a volume-driven level change
 * releases it. The level sets how many channels a note sent to 0x30000 sounds on; in modes -1 and
 * -2 it follows the volume, so applyVolume can ask for a rebuild. close sets cancelled, which
 * buildMidi checks before each note.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 *  Plays a list of notes by building a MIDI sequence from them.
 */
public final class NotePlayer extends AudioPlayer
    implements MidiConstants
{
    /**
     * Position of the 4-byte track length, 14 bytes of MTHD plus the 4 bytes "MTrk", so 18.
     */
    private int dataOffset;
    /**
     * 0 keeps the level fixed; -1 and -2 recompute it from the volume in computeLevel.
     */
    private int volumeMode;

    private MidiBuffer midiBuffer;
    private boolean cancelled;

    private int[][] notes;
    /**
     * Starts at 1, so until changed a 0x30000 note sounds on channel 0 only.
     */
    private int level = 1;

    /**
     * For each key, a bit per channel that has a note-on without a matching note-off; the
     * note-offs written at the end of buildMidi clear each bit they cover.
     */
    private int[] sustainMask = null;

    public NotePlayer(String name, int[][] notes)
    {
        super(name);
        setNotes(notes);

        // Enabled only when Manager reports at least one protocol for the "audio/midi" content
        // type.
        setEnabled(Manager.getSupportedProtocols("audio/midi").length > 0);

        return;
    }
    
    public final void setNotes(int[][] notes)
    {
        // Only the cached MIDI is dropped; a Player built earlier keeps playing the old notes
        // until it is closed.
        releaseBuffer();
        this.notes = notes;
        return;
    }
    
    public final int[][] getNotes()
    {
        return this.notes;
    }
    
    /**
     *  -1 or -2 select a volume mode and derive the level from
     *  the volume; any other value sets the level directly.
     */
    public final void setLevelMode(int levelMode)
    {
        // Any value other than -1 and -2, 0 included, is stored as a fixed level.
        switch (levelMode)
        {
        case -1:
        case -2:
            this.volumeMode = levelMode;
            // The level is derived at once from the current volume instead of waiting for the next
            // setVolume.
            this.level = computeLevel(this.volume);
            break;

        default:
            // set exact level, which a volume change then leaves alone
            this.volumeMode = 0;
            this.level = levelMode;
        }

        // The level decides how many channels a 0x30000 note uses, so the cached MIDI is rebuilt.
        releaseBuffer();
        return;
    }

    /**
     *  Compute a volume level given a volume between
     *  0-100. Return a value between 0-15.
     */
    private int computeLevel(int volume)
    {
        // Mode -2 scales straight down: volume 100 gives 15, 50 gives 7 and 0 gives 0.
        if (this.volumeMode == -2)
        {
            // basic algorithm is v*15/100
            return (volume * 15) / 100;
        }

        int level;
        
        // Mode -1 uses only the top quarter: (100-75)*4*15/100 gives 15, 80 gives 3, and anything
        // at or below 76 gives 1.
        if ((level = (((volume - 75) << 2) * 15 / 100)) <= 0)
        {
            level = 1;
        }
        
        return level;
    }
    
    protected final boolean applyVolume(byte bvolume)
    {
        // The base call adjusts the VolumeControl and returns false, so a rebuild is asked for
        // only when the level changes.
        boolean updated = super.applyVolume(bvolume);
        int newLevel;

        // In fixed mode the level is left alone whatever the volume.
        if (this.volumeMode != 0
                && (newLevel = computeLevel(bvolume)) != this.level)
        {
            updated = true;
            this.level = newLevel;
        }

        if (updated)
        {
            // Drops the cached MIDI so the rebuild that setVolume runs through prepare writes the
            // new channel spread.
            releaseBuffer();
        }

        return updated;
    }
    
    private MidiBuffer buildMidi() throws IOException
    {
        if (this.midiBuffer == null)
        {
            Runtime r = Runtime.getRuntime();
            // Collects garbage first so the free memory reading is nearer to what the build can
            // use.
            r.gc();
            long free = r.freeMemory();

            MidiBuffer buf = null;

            try
            {
                buf = new MidiBuffer(MTHD_HEADER.length + MTRK_HEADER.length);

                buf.write(MTHD_HEADER);
                // Taken after MTHD, plus 4 to step over "MTrk" to the length field.
                this.dataOffset = buf.size() + 4;
                buf.write(MTRK_HEADER);

                int trackLength = 0;

                // last program and volume per channel
                int[] lastProgram = new int[0x10];
                int[] lastVolume = new int[0x10];
                boolean[] usedFlags = new boolean[0x10];

                // set to 'undefined' to force instrumentation bytes
                for (int i = 0; i < 0x10; i++)
                {
                    lastProgram[i] = -1;
                    lastVolume[i] = -1;
                }

                // Fixed at 127, so each channel gets one volume controller, before its first note.
                int channelVolume = 127;
                int deltaTime = 0;
                int displacement = 0;

                this.cancelled = false;

                int[][] notes = this.notes;

                for (int i = 0, length = notes.length; i < length; i++)
                {
                    // check memory once, a twentieth of the way
                    // through sequences longer than 50 notes
                    if (i == length / 20
                           && length > 50)
                    {
                        buf.flush();

                        // the whole sequence will take about 20 times this
                        if ((buf.size() * 20) > free)
                        {
                            throw new OutOfMemoryError("Available memory likely to be exceeded");
                        }
                    }

                    // check cancelled state early to avoid waste
                    if (this.cancelled)
                    {
                        // close sets the flag, so the build stops with an IOException and no
                        // MidiBuffer is kept.
                        throw new IOException("Data changed, or cancelled");
                    }

                    // Only the first four values of each row are used; a shorter row throws
                    // ArrayIndexOutOfBoundsException.
                    int[] note = new int[4];

                    for (int j = 0; j < note.length; j++)
                    {
                        note[j] = notes[i][j];
                    }

                    // a note is: delta time, channel, program or command, key
                    deltaTime += note[0];

                    // adjust based on displacement
                    if (i == 0)
                    {
                        // The first event goes no earlier than tick 48; for a first delta of 10,
                        // displacement is 38.
                        if (deltaTime < 48)
                        {
                            // start at least 48 ticks in
                            displacement = 48 - deltaTime;
                            deltaTime = 48;
                        }
                    }
                    else if (i == length - 1)
                    {
                        // The shift is taken back from the last note; with displacement 38, a last
                        // delta of 100 becomes 62 and one below 38 becomes 0.
                        if (deltaTime >= displacement)
                        {
                            deltaTime -= displacement;
                        }
                        else
                        {
                            deltaTime = 0;
                        }
                    }

                    int channel = note[1];
                    int command = note[2];
                    int key = note[3];

                    // default case is just the current channel
                    int[] channels;

                    // Bit 16 marks the low 16 bits as a channel set; 0x10005, for example, means
                    // channels 0 and 2.
                    if ((channel & 0x10000) != 0)
                    {
                        // channels given as a bit set
                        if (channel == 0x30000)
                        {
                            // use the first 'level' channels,
                            // skipping channel 9
                            channel = 1;

                            // Channel 9 is skipped, so level 10 sets bits 0 to 8 plus 10; channel
                            // 0 is set even at level 0.
                            for (int n = 0; n < this.level; n++)
                            {
                                int channelNumber = n;

                                if (n >= 9)
                                {
                                    channelNumber++;
                                }

                                channel |= (1 << channelNumber);
                            }
                        }

                        // Each of the 16 slots holds its own channel number, or -2 when that
                        // channel is not in the set.
                        channels = new int[0x10];
                        int channelBit = 1;

                        for (int j = 0; j < 0x10; j++)
                        {
                            if ((channel & channelBit) != 0)
                            {
                                channels[j] = j;
                            }
                            else
                            {
                                // never check against this channel
                                channels[j] = -2;
                            }

                            channelBit <<= 1;
                        }
                    }
                    else
                    {
                        channels = new int[] { channel };
                    }

                    for (int j = 0; j < channels.length; j++)
                    {
                        channel = channels[j];

                        if (channel == -2)
                        {
                            // skip this channel
                            continue;
                        }

                        // Commands with bit 7 set are control codes; values 131 and above write
                        // nothing.
                        if ((command & 128) > 0)
                        {
                            if (command == 128)
                            {
                                // note off
                                writeNote(buf, deltaTime, false, channel,
                                                key, 127);
                                // Zeroed so only the first event of a note carries its delta, and
                                // the copies on other channels play at the same tick.
                                deltaTime = 0;
                            }
                            else if (command == 129)
                            {
                                // note on with zero velocity
                                writeNote(buf, deltaTime, true, channel,
                                                key, 0);
                                deltaTime = 0;
                            }
                            else if (command == 130)
                            {
                                // control change 1 (modulation)
                                writeVarLength(buf, deltaTime);
                                buf.write(0xb0 | channel);
                                buf.write(1);
                                buf.write(key);
                                deltaTime = 0;
                            }
                        }
                        else
                        {
                            if (!usedFlags[channel])
                            {
                                usedFlags[channel] = true;
                            }

                            // program change when the instrument differs
                            if (command != lastProgram[channel])
                            {
                                writeVarLength(buf, deltaTime);
                                buf.write(0xc0 | channel);
                                buf.write(command); // instrument
                                lastProgram[channel] = command;
                                deltaTime = 0;
                            }

                            // volume change
                            if (channelVolume != lastVolume[channel])
                            {
                                writeVarLength(buf, deltaTime);
                                buf.write(0xb0 | channel);
                                buf.write(7);
                                buf.write(channelVolume);
                                deltaTime = 0;
                                lastVolume[channel] = channelVolume;
                            }

                            // note on
                            writeNote(buf, deltaTime, true, channel,
                                            key, 0x7f);
                            // Note-on at velocity 127; writeNote records the key as held until a
                            // note-off clears it.
                            deltaTime = 0;
                        }
                    }
                }

                // force note off for all
                if (this.sustainMask != null)
                {
                    // Each key still marked gets a note-off on every held channel, all at the last
                    // pending delta.
                    for (int key = 0; key < this.sustainMask.length; key++)
                    {
                        int mask = this.sustainMask[key];

                        if (mask != 0)
                        {
                            for (int channel = 0; channel < 16; channel++)
                            {
                                if ((mask & (1 << channel)) != 0)
                                {
                                    writeNote(buf, deltaTime, false, channel, key,
                                                    127);
                                    deltaTime = 0;
                                }
                            }
                        }
                    }
                }

                // write end of track
                buf.write(END_OF_TRACK);
                buf.flush();

                // Assigned only after the whole track is written, so a failed or cancelled build
                // leaves no cached buffer.
                this.midiBuffer = buf;
            }
            finally
            {
                if (buf != null)
                {
                    // Closing a ByteArrayOutputStream doesn't affect its contents, so the buffer
                    // can still be read.
                    buf.close();
                }
            }

            // fix tracklength. there's no streaming facility so just
            // overwrite the bytes when they're put into the players
            long trackSize = this.midiBuffer.size()
                        - (this.dataOffset + 4);

            // 4 bytes
            for (int i = 3; i >= 0; i--)
            {
                // Written big-endian from the lowest byte up; a trackSize of 300 (0x12C) becomes
                // 00 00 01 2C.
                this.midiBuffer.setByteAt(this.dataOffset + i,
                                (byte)(trackSize & 0xff));
                trackSize >>= 8;
            }
        }

        return this.midiBuffer;
    }

    /**
     * MIDI variable-length numbers use 7 bits per byte, high bit set on every byte but the last.
     */
    private static void writeVarLength(ByteArrayOutputStream out, int value)
    {
        if (value == 0)
        {
            out.write(0);
            return;
        }

        byte[] vdata = new byte[5];
        int vc = 0;

        // For 200 the septets are 72 and 1, written as 0x81 0x48; a negative value writes no bytes
        // at all.
        while (value > 0)
        {
            int septet = value & 127;

            if (vc > 0)
            {
                septet |= 128;
            }

            vdata[vc++] = (byte)septet;

            value >>= 7;
        }

        while (vc > 0)
        {
            out.write(vdata[--vc]);
        }

        return;
    }

    private void writeNote(ByteArrayOutputStream buf, int deltaTime, boolean on,
                    int channel, int key, int velocity)
    {
        // held channels per key
        if (this.sustainMask == null)
        {
            // Indexed by key number, so keys must lie between 0 and 255.
            this.sustainMask = new int[256];
        }

        int keyChannels = this.sustainMask[key];

        int channelMask = (1 << channel);

        if (on)
        {
            // Sounding a key already held on this channel writes a note-off first, keeping ons and
            // offs paired, and the key stays marked.
            if ((keyChannels & channelMask) != 0)
            {
                // extra "off" command to cancel out
                writeVarLength(buf, deltaTime);
                buf.write(0x80 | channel);
                buf.write(key);
                buf.write(velocity);
                deltaTime = 0;
            }
            else
            {
                keyChannels |= channelMask;
            }
        }
        else
        {
            // A note-off clears the channel bit even when the key was not marked.
            keyChannels &= ~channelMask;
        }

        this.sustainMask[key] = keyChannels;

        writeVarLength(buf, deltaTime);
        buf.write((on ? 0x90 : 0x80) | channel);
        buf.write(key);
        buf.write(velocity);
        return;
    }

    protected final Player createPlayer()
    {
        Player p;
        
        try
        {
            // IOExceptions from buildMidi pass out unchecked through rethrow.
            p = Manager.createPlayer(buildMidi().toInputStream(), "audio/midi");
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }

        return p;
    }

    private void releaseBuffer()
    {
        if (this.midiBuffer != null)
        {
            try
            {
                // Closing a ByteArrayOutputStream doesn't throw, so the reference is cleared and
                // the next createPlayer rebuilds.
                this.midiBuffer.close();
                this.midiBuffer = null;
            }
            catch (IOException iox)
            {
                // ignore
            }
        }

        return;
    }

    public final void close()
    {
        // break out of this.notes processing
        this.cancelled = true;

        super.close();

        return;
    }

    /**
     *  Throw any exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // Throws the throwable as it is, checked or not, through the unchecked cast.
        throw (T)thrown;
    }
}
