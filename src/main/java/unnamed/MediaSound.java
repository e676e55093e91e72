package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A representation of a sound file (MIDI, WAVE, MP3 etc.) within a MIDlet.
 */
public final class MediaSound extends AudioPlayer
{
    /**
     * This is the path to the sound file to load into memory.
     */
    private String url;

    /**
     * This is a copy of the media file data in memory.
     * It is set to null when the url changes, and is only
     * used if the size of the file is lower than the available memory.
     */
    private byte[] memoryCopy;

    /**
     * If this is true, then we were unable to hold the file in memory
     * so we have to open the stream to the file every time
     * we need to open the file.
     */
    private boolean memoryCopyFailed;

    /**
     * The MIME types to try, in order, for the current file.
     */
    private String[] mimeTypes;

    /**
     * The stream used in creating the player.  It is closed again
     * as soon as possible.
     */
    private InputStream inputStream;

    /**
     * All possible protocols that the file might come under
     */
    private String[] protocols;

    /**
     * The MIME type with which a player was last created successfully,
     * or null if none has been.
     */
    private String currentMimeType;

    /**
     * Extra information shown by toString().
     */
    private String info = "";

    /**
     * Construct a sound that is played from a Player that requires both a
     * MIME type and a URL which identifies the actual sound data.
     * @param initialName is the initial value of the Name property.
     * @param iUrl is the initial value of the URL property.
     */
    public MediaSound(final String initialName, final String iUrl)
    {
        // make base object
        super(initialName);

        this.setSource(iUrl);
    }

    /**
     * Try to play media from a particular source file.  Intended for
     * internal use only.
     * @param newUrl is the new value of the URL property.
     * @return true if the device appears to be capable of playing this
     * kind of file, or false if it is definitely not.
     */
    private boolean setSource(final String newUrl)
    {
        // Same file as before: nothing to do.
        if (newUrl != null && this.url != null && newUrl.equals(this.url))
        {
            // input value is same as existing value
            return this.getEnabled();
        }
        // Any player and stream for the old file are released before the cached data below is
        // cleared.
        this.close();

        // if we make it here, we have a new file => trigger reloading of it
        this.memoryCopy = null;
        this.memoryCopyFailed = false;
        this.mimeTypes = null;
        String toneSequenceType = null;
        this.currentMimeType = null;
        this.protocols = null;
        boolean canPlay = true;
        if (newUrl != null)
        {
            // pick preferred MIME types based on file extensions
            String filePath = newUrl.toLowerCase();

            // Extensions are tested in this order and the first match wins, so a name ending in
            // both "mp4" and containing ".m4" takes the ".m4" branch.
            if (filePath.endsWith("wav"))
                this.mimeTypes = new String[] { "audio/x-wav", "audio/wav", "audio/basic"};
            else if (filePath.endsWith("jts"))
                toneSequenceType = "audio/x-tone-seq";
            else if (filePath.endsWith("mid"))
                this.mimeTypes = new String[] { "audio/midi", "audio/sp-midi", "audio/basic"};
            else if (filePath.endsWith("mp3"))
                this.mimeTypes = new String[] { "audio/mpeg", "audio/basic"};
            else if (filePath.endsWith("au"))
                this.mimeTypes = new String[] { "audio/x-au", "audio/au", "audio/basic"};
            else if (filePath.endsWith("amr"))
                this.mimeTypes = new String[] { "audio/amr", "audio/basic"};
            else if (filePath.endsWith("aac"))
                this.mimeTypes = new String[] { "audio/mp4", "audio/mp3", "audio/basic"};
            else if (filePath.indexOf(".m4") >= 0)
                this.mimeTypes = new String[] { "audio/aac", "audio/basic"};
            else if (filePath.endsWith("mp4"))
                this.mimeTypes = new String[] { "audio/mp4", "audio/aac", "audio/basic"};
            else if (filePath.endsWith("wma"))
                this.mimeTypes = new String[] { "audio/x-ms-wma", "audio/basic"};
            else
            {
                // default mime type
                this.mimeTypes = new String[2];
                this.mimeTypes[0] = "audio/basic";
                // A null MIME type lets createPlayer ask the platform to guess the content type.
                this.mimeTypes[1] = null;
                // -- since we don't know the type of file, then try all --
            }


            // add protocols
            try
            {
                // With no ':' indexOf returns -1 and substring throws, which lands in the catch
                // below.
                String protocol = newUrl.substring(0, newUrl.indexOf(':'));
                if (protocol.toLowerCase().equals("file"))
                {
                    // also try null in case file: works
                    this.protocols = new String[2];
                    this.protocols[0] = "file";
                    // A null protocol means any protocol supporting the MIME type is accepted.
                    this.protocols[1] = null;
                }
                else
                {
                    this.protocols = new String[1];
                    this.protocols[0] = protocol;
                }
            }
            catch (Exception ignored)
            {
                // couldn't find protocol -> any supported protocol will do
                this.protocols = new String[1];
                this.protocols[0] = null;
            }

            // check if mime types supported
            if (this.mimeTypes == null)
                this.mimeTypes = new String[] { toneSequenceType }; // even if null

            // Support is assumed only if some protocol/MIME pair is reported by the platform; the
            // search stops at the first match.
            canPlay = false;
            for (int o = 0; o < this.protocols.length; o++)
            {
                String currentProtocol = this.protocols[o];
                for (int m = 0; m < this.mimeTypes.length; m++)
                {
                    if (currentProtocol == null)
                    {
                        // Manager.getSupportedProtocols with a null type reports protocols for all
                        // content types.
                        if (Manager.getSupportedProtocols(this.mimeTypes[m]).length > 0)
                        {
                            canPlay = true;
                            break;
                        }
                    }
                    else
                    {
                        String[] supported = Manager.getSupportedProtocols(this.mimeTypes[m]);
                        boolean foundProtocol = false;
                        for (int s = 0; s < supported.length; s++)
                        {
                            // Protocol names are compared case-insensitively.
                            if (supported[s].toLowerCase().equals(currentProtocol.toLowerCase()))
                            {
                                foundProtocol = true;
                                break;
                            }
                        }
                        if (foundProtocol)
                        {
                            canPlay = true;
                            break;
                        }
                    }
                }
                if (canPlay)
                {
                    break;
                }
            }
        }

        // validate sound
        this.setEnabled(canPlay);

        // actually remember the path to this file if we are good
        if (canPlay)
            this.url = newUrl;

        // On false the url is left unchanged, so it may still name the previous file although the
        // old data was discarded.
        return canPlay;
    }


    /**
     * Try to create a Player object from this sound data.  Intended for internal
     * use only.
     * @return a Player object from the current URL property.
     * @throws IOException if no player could be created.
     */
    protected final Player createPlayer() throws IOException
    {
        Player p = null;
        // The previous stream is consumed by a previous player, so a fresh one is needed each
        // time.
        this.closeStream();
        if (this.memoryCopy == null)
        {
            System.out.println("%%%% call openInputStream on m_memoryCopyData == null");
            this.openStream(null);
        }
        // When a memory copy exists it replaces the file stream opened above.
        if (this.memoryCopy != null)
            this.inputStream = new ByteArrayInputStream(this.memoryCopy);
        for (int i = 0; i < this.mimeTypes.length; i++)
        {
            String mime = this.mimeTypes[i];
            // Once a type has worked, only that type is tried; references are compared, which
            // works because currentMimeType is taken from this same array.
            if (this.currentMimeType != null && this.currentMimeType != mime)
                continue; // use the same MIME type as last time because it worked.
            try
            {
                p = Manager.createPlayer(this.inputStream, mime);
                this.currentMimeType = mime;
                break; // if no exception, we have a sound player
            }
            catch (Exception ex)
            {
                // failed
            }
        }
        if (p == null)
        {
            try
            {
                // Final attempt lets the platform detect the content type itself.
                p = Manager.createPlayer(this.inputStream, null);
                // works
            }
            catch (Exception ex)
            {
                // failed
            }
        }
        if (p == null)
        {
            throw new IOException("Audio sound not supported" + (this.url == null ? "" : " for " + this.url));
        }
        else
            return p;
    }

    /**
     * Close this sound (stop it and deallocate resources used by it)
     * without removing it from memory.
     */
    public final void close()
    {
        this.closeStream();
        super.close();
    }


    /**
     * Open the input stream for loading, and copy the file into memory
     * if it fits.  Intended for internal use only.
     * @param dummy is not used.
     */
    private void openStream(InputStream dummy) throws IOException
    {
        // Loops at most twice: once to try the memory copy and, if that failed and closed the
        // stream, once more to reopen it for direct streaming.
        while (true)
        {
            if (this.url == null)
                throw new IOException("No url specified yet");

            try
            {
                // Connector is tried first; if it throws, the URL is treated as a resource path in
                // the application JAR.
                this.inputStream = Connector.openInputStream(this.url); // always make a new one
            }
            catch (Exception e)
            {
                this.inputStream = AppHolder.instance.getResourceAsStream(this.url);
            }

            if (this.inputStream == null)
            {
                throw new IOException("Unable to open " + this.url);
            }

            // After a failed copy the open stream itself is handed to the player.
            if (this.memoryCopyFailed)
                break;

            // load a copy of the file in memory if it fits in half the free memory
            int fileSize = this.inputStream.available();
            final long heapDivisor = 2L;
            // Only half the currently free heap is allowed for the copy; the value is capped so
            // the int cast below cannot overflow.
            long halfHeap = Runtime.getRuntime().freeMemory() / heapDivisor;
            int maxFileSize;
            if (halfHeap > Integer.MAX_VALUE)
                halfHeap = Integer.MAX_VALUE;

            maxFileSize = (int)halfHeap;
            if (fileSize <= maxFileSize)
            {
                // attempt to copy file into memory
                try
                {
                    
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int numRead;
                    byte[] buffer = new byte[1024];
                    int totalRead = 0;
                    while ((numRead = this.inputStream.read(buffer, 0, buffer.length)) != -1)
                    {
                        totalRead += numRead;
                        // available() may under-report the size, so the actual bytes read are
                        // checked against the same limit; reaching it exactly also fails.
                        if (totalRead >= maxFileSize)
                        {
                            throw new Exception("Audio source too large for memory copy"); // intentional!
                        }
                        out.write(buffer, 0, numRead);
                    }
                    this.memoryCopy = out.toByteArray();
                }
                catch (Exception ex)
                {
                    // file too big to load, or read failed
                    this.memoryCopyFailed = true;
                }
                finally
                {

                    // The stream is closed whether or not the copy succeeded; on success the
                    // player reads from the byte array instead.
                    this.closeStream();
                }
            } // -- end of if file size within memory limits --

            if (!this.memoryCopyFailed)
                break;

            // the copy failed and closed the stream, so open it again
            System.out.println("%%%% call openInputStream after m_memoryCopyFailed");
        }
    }


    /**
     * Close the media InputStream if it is open.  It will be re-opened
     * if needed.
     */
    private void closeStream()
    {
        if (this.inputStream != null)
        {
            try
            {
                this.inputStream.close();
            }
            catch (Exception ignored)
            {
                // this includes input/output exceptions and null pointer exceptions
            }
            // Cleared even if close failed, so the next call opens a new stream.
            this.inputStream = null;
        }
    }


    /**
     * Get the string representation of this object.
     */
    public final String toString()
    {
        return super.toString() + " " + this.currentMimeType + " " + info;
    }
}
