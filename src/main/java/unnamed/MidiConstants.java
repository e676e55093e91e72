package unnamed;

public interface MidiConstants
{
    /**
     * Standard MIDI file header: format 0, one track, 96 ticks per quarter note.
     */
    public static final byte[] MTHD_HEADER
        =    {   77 // M
                ,   84 // T
                ,  104 // h
                ,  100 // d

                ,    0 // header data length (6)
                ,    0
                ,    0
                ,    6

                ,    0 // file type
                ,    0

                ,    0 // num tracks
                ,    1

                ,    0 // delta time division (ticks)
                ,   96 // 0x60
                };

    /**
     * Track chunk start. The four length bytes are patched after writing, then come the 4/4 time
     * signature and a tempo meta event of 0x030D40 microseconds per quarter.
     */
    public static final byte[] MTRK_HEADER
        =    {   77  // M
                ,   84  // T
                ,  114  // r
                ,  107  // k

                ,    0, 0, 0, 0 // track length, filled in later

                ,    0 // delta time

                ,   -1 // meta event (0xff)
                ,   88 // time signature

                ,    4 // length
                ,    4 // time signature numerator
                ,    2 // time signature denominator

                ,   24 // MIDI clocks per metronome click

                ,    8 // 32nd notes per quarter note

                ,    0 // delta time

                ,   -1 // meta event (0xff)
                ,   81 // tempo

                ,    3 // length

                ,    3
                ,   13
                ,   64
                };

    /**
     * End-of-track meta event, which must be the last event in the track.
     */
    public static final byte[] END_OF_TRACK =
                         {   0 // delta time
                         ,  -1 // meta event (0xff)
                         ,  47 // end of track
                         ,   0 // 0 length
                         };
}
