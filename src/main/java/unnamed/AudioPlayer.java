/*
 * Wraps a lazily created MIDP media Player in a prepare, start, stop and close lifecycle, and
 * subclasses supply the Player through createPlayer. prepare builds a Player when none exists,
 * attaches the listener and loop count, then realizes it, looks for a VolumeControl and prefetches
 * it. start, seekTo, getControls and playFor each call prepare first when there is no Player.
 * playFor polls every 10 ms and stops at its deadline, when the Player leaves STARTED, or by
 * throwing once markFailed has raised the failed flag. setVolume passes the level to applyVolume
 * and closes and rebuilds the Player only if that returns true.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public abstract class AudioPlayer
{
    /**
     * Returned by getName and shown first by toString.
     */
    private String name;
    /**
     * Null until prepare gets one from createPlayer, and null again after close; currentPlayer and
     * getState read it under the object lock, while most other methods read it directly.
     */
    private Player player;
    private VolumeControl volumeControl;
    /**
     * Starts at 1 and is copied onto each new Player in prepare; setLoopCount replaces it with -1.
     */
    private int loopCount;
    private PlayerListener listener;
    /**
     * Raised by markFailed and cleared by prepare, and by playFor just before it throws its error.
     */
    private boolean failed;
    
    /**
     * Treated as 0-100 and handed to VolumeControl.setLevel after each prefetch.
     */
    protected byte volume = 100;
    private boolean enabled = true;
    
    /**
     * Once setMediaTime throws, seekTo does nothing more until prepare creates a new Player and
     * clears this.
     */
    private boolean seekFailed;
    
    protected AudioPlayer(String name)
    {
        this.name = name;
        this.loopCount = 1;
        return;
    }
    
    public final void setListener(PlayerListener listener)
    {
        this.listener = listener;
        return;
    }

   public final String getName()
   {
      return this.name;
   }
    
    private Player currentPlayer()
    {
        Player p;
        
        synchronized (this)
        {
            p = this.player;
        }
        
        return p;
    }
    
    /**
     * The base version returns null, so prepare leaves no Player and start, seekTo and playFor
     * return without playing.
     */
    protected Player createPlayer() throws IOException
    {
        return null;
    }
    
    public final boolean getEnabled()
    {
        return this.enabled;
    }
    
    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        return;
    }

   public void prepare()
   {
      // Names the step in progress, so a failure reads for example "AudioSound prefetch got ..."
      // instead of only the cause.
      String stage = "";
      
      if (this.player == null)
      {
         // A fresh Player gets a fresh chance to seek.
         this.seekFailed = false;
         stage = "createPlayer";
         try
         {
            this.player = createPlayer();
         }
         catch (IOException e)
         {
            // The IOException leaves unchanged through rethrow, even though prepare declares no
            // checked exceptions.
            throw rethrow(e);
         }

         if (this.player != null)
         {
            if (this.listener != null)
            {
               this.player.addPlayerListener(this.listener);
            }

            // Set here while the new Player is still unrealized, before it can be started.
            this.player.setLoopCount(this.loopCount);
         }
      }
      
      if (this.player != null)
      {
         this.failed = false;

         try
         {
            try
            {
               // Only a Player not in REALIZED is realized and searched for controls; one already
               // REALIZED keeps the VolumeControl found earlier.
               if (this.player.getState() != Player.REALIZED)
               {
                  stage = "realize";

                  if (this.player != null)
                  {
                     this.player.realize();
                     // Cleared before the search so a Player without a VolumeControl leaves this
                     // null; if several controls match, the last one found is kept.
                     this.volumeControl = null;

                     Control[] controls = this.player.getControls();

                     if (controls != null)
                     {
                        // look for volume
                        for (int i = 0; i < controls.length; i++)
                        {
                           Control control = controls[i];

                           if (control instanceof VolumeControl)
                           {
                              this.volumeControl = (VolumeControl)control;
                           }
                        }
                     }
                  }
               }

               stage = "prefetch";
               this.player.prefetch();

               if (this.volumeControl != null)
               {
                  // The stored volume is applied after each prefetch, so a new Player starts at
                  // the current level.
                  this.volumeControl.setLevel(this.volume);
               }
            }
            catch (Exception x)
            {
               // Exceptions are wrapped with the stage name; Errors skip this catch and reach the
               // outer one unchanged.
               throw new Exception("AudioSound " + stage + " got " + x);
            }
         }
         catch (Throwable t)
         {
            // Any failure closes the Player, so the next call begins again with createPlayer.
            close();
            throw rethrow(t);
         }
      }
      
      return;
   }
    
   /**
    *  Set the player to a certain time, play, check state and
    *  stop after the specified number of milliseconds.
    */
   public void playFor(final int startTime, final int milliseconds)
   {
      try
      {
         if (this.player == null)
         {
            prepare();
         }

         if (this.player == null)
         {
            return;
         }

         // Prefetched again even when prepare just did so.
         player.prefetch();

         // A time of zero or less leaves this at Long.MAX_VALUE, so the loop ends only when the
         // Player stops or fails.
         long endTime = Long.MAX_VALUE;

         if (milliseconds > 0)
         {
            endTime = System.currentTimeMillis() + milliseconds;
         }

         // The seek comes before start; if seeking failed before, play begins wherever the Player
         // already is.
         seekTo(startTime);
         start();

         for (;;)
         {
            if (System.currentTimeMillis() >= endTime)
            {
               // clean up and break
               if (this.player != null)
               {
                  try
                  {
                     // A failing stop is ignored so the loop still ends at the deadline.
                     stop();
                  }
                  catch (Exception x)
                  {
                     // ignore
                  }
               }

               break;
            }

            synchronized (this)
            {
               try
               {
                  // Waits up to 10 ms per pass, which sets how often the deadline, failed flag and
                  // state are checked.
                  this.wait(10);
               }
               catch (Exception x)
               {
                  // ignore
               }
            }

            // Raised by markFailed; the Exception thrown here reaches the outer catch and goes on
            // to the caller unchanged.
            if (this.failed)
            {
               // clear this flag so it can be used again
               this.failed = false;
               throw new Exception("Audio Player Error");
            }

            // Read once into a local so the null check and getState see the same Player even if
            // close runs meanwhile.
            Player current = this.player;

            // stop waiting once the player is no longer playing
            if (current == null || current.getState() != Player.STARTED)
            {
               break;
            }
         }
      }
      catch (Throwable t)
      {
         throw rethrow(t);
      }

      return;
   }
    
   public final Control[] getControls()
   {
      // Prepares on demand; the result is null when no Player could be created.
      if (this.player == null)
      {
         prepare();
      }

      if (this.player == null)
      {
         return null;
      }

      return this.player.getControls();
   }
    
   public final void seekTo(int milliseconds)
   {
      try
      {
         if (this.player == null)
         {
            prepare();
         }

         if (this.player == null || this.seekFailed)
         {
            return;
         }

         try
         {
            // Converted to microseconds with an int product, so values above 2,147,483 ms wrap
            // before being widened to long.
            this.player.setMediaTime(milliseconds * 1000);
         }
         catch (Exception x)
         {
            // Remembered so later seeks on this Player are skipped.
            this.seekFailed = true;
         }
      }
      catch (Exception x)
      {
         // ignore
      }

      return;
   }
    
   /**
    *  Always loops infinitely; the argument is ignored.
    */
   public final void setLoopCount(int loopCount)
   {
      // always loop
      this.loopCount = -1;
      // currentPlayer reads the field under the lock, so a concurrent rebuild gives either the old
      // or the new Player.
      Player p;

      if ((p = currentPlayer()) != null)
      {
         p.setLoopCount(-1);
      }

      return;
   }
    
   /**
    * Start it if the sequence is loaded
    */
   public void start()
   {
      // Prepares on demand; with no Player after that, nothing starts.
      if (this.player == null)
      {
         prepare();
      }

      try
      {
         if (this.player != null)
         {
            this.player.start();
         }
      }
      catch (Throwable t)
      {
         throw rethrow(t);
      }

      return;
   }
    
   public final void stop()
   {
      // With no Player there is nothing to stop.
      if (this.player != null)
      {
         try
         {
            this.player.stop();
         }
         catch (Throwable t)
         {
            throw rethrow(t);
         }
      }

      return;
   }
    
   public void close()
   {
      if (this.player != null)
      {
         // After closing, the field is nulled so the next call that needs a Player rebuilds it
         // through prepare.
         this.player.close();
      }
      
      this.player = null;
      return;
   }
    
    /**
     * Raises the flag that makes a running playFor throw at its next check, within about 10 ms.
     */
    public final void markFailed()
    {
        this.failed = true;
        return;
    }
    
    /**
     *  Set the volume (0-100).
     */
    public final void setVolume(byte bvalue)
    {
        // Setting the same value does nothing, including no call to applyVolume.
        if (bvalue != this.volume)
        {
            this.volume = bvalue;

            // applyVolume runs even with no Player; the rebuild happens only when it returns true
            // and a Player exists.
            if (applyVolume(bvalue) && this.player != null)
            {
                // rebuild the player from scratch
                // and run through prepare states again
                boolean wasPlaying = false;

                // The state is read before close, because the rebuilt Player starts out stopped.
                if (this.player.getState() == Player.STARTED)
                {
                    wasPlaying = true;
                }

                synchronized (this)
                {
                    // Close and prepare run under the lock that currentPlayer and getState use.
                    close();

                    try
                    {
                        prepare();

                        if (wasPlaying)
                        {
                            // A Player that was playing restarts from time zero, not from where it
                            // had reached.
                            this.player.setMediaTime(0);
                            start();
                        }
                    }
                    catch (Throwable ignore)
                    {
                        // A failed rebuild is swallowed and leaves no Player; the next start or
                        // seek tries prepare again.
                        close();
                    }
                }
            }
        }

        return;
    }
    
    /**
     *  Apply a new volume value to the player.
     *
     *  @return false if the player does not need to be re-prepared
     *  (e.g. if the internal volume control adjusts things)
     */
    protected boolean applyVolume(byte bvolume)
    {
        // Adjusts the live VolumeControl in place; the base version returns false, so setVolume
        // never rebuilds a Player on its account.
        if (this.player != null && this.volumeControl != null)
        {
            this.volumeControl.setLevel(bvolume);
        }

        return false;
    }
    
    public final void setMute(boolean mute)
    {
        // Without a VolumeControl, muting does nothing.
        if (this.volumeControl != null)
        {
            this.volumeControl.setMute(mute);
        }

        return;
    }
    
   public int getState()
   {
      // Reported as UNREALIZED when there is no Player.
      int state = Player.UNREALIZED;

      synchronized (this)
      {
         if (this.player != null)
         {
            state = this.player.getState();
         }
      }

      return state;
   }

   public String toString()
   {
      StringBuffer buf = new StringBuffer();
      // For example a player named "beep" at volume 100 gives "beep v:100".
      buf.append(this.name).append(" v:").append(this.volume);
      return buf.toString();
   }

   /**
    *  Throw any exception without declaring it.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      // The cast to T is unchecked, so the original throwable is thrown as it is; the
      // RuntimeException return type only lets callers write "throw rethrow(t)".
      throw (T)thrown;
   }
}
