// Stand-in for the JSR-135 pitch control interface, which the emulator's media API does not hold.
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Raises or lowers the pitch of a player, in milli-semitones.
 */
public interface PitchControl extends Control {

    public int getPitch();

    /**
     * Returns void here, unlike JSR-135, whose setPitch returns the pitch actually set.
     */
    public void setPitch(int millisemitones);
}
