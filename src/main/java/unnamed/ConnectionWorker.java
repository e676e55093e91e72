/*
 * Runs a network exchange on its own thread. start stores the callback, event data, url and
 * records, then launches run, which subclasses supply. Subclasses open connection, input and
 * output. writeItems serializes the records to output through ObjectStreamer, readResponse buffers
 * the whole input before wrapping it, and close releases the streams and connection.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;

public abstract class ConnectionWorker implements Runnable {

	protected AsyncResult parent;
	protected Object data;

	private Vector items;
    protected String url;
	protected Connection connection = null;
	protected InputStream input = null;
	protected OutputStream output = null;
   
	private Thread thread;

	/**
	 * Stores the callback, event data, url and records before starting the thread, so run() sees
	 * them all.
	 */
	public final void start(AsyncResult callback, Object evtData, String url, Vector records) {
		this.parent = callback;
		this.data = evtData;
        this.items = records;
		this.url = url;
		(this.thread = new Thread(this)).start();
	}

	/**
	 * Requires start to have set items and a subclass to have set output; records are written in
	 * Vector order.
	 */
	protected final void writeItems() throws IOException {
        ObjectStreamer stream = new ObjectStreamer();
        stream.setOutput(new DataOutputStream(this.output));
        
        for (int i = 0; i < items.size(); i++) {
            stream.writeObject(items.elementAt(i));
        }
    }
    
    /**
     * Reads input in 100-byte chunks until it returns -1, so the streamer parses from an in-memory
     * array. Any failure is returned as the Exception itself instead of thrown, so callers must
     * check the result's type.
     */
    protected final Object readResponse() {
		ObjectStreamer streamer = null;
		try {
			streamer = new ObjectStreamer();
		 
	       ByteArrayOutputStream baos = new ByteArrayOutputStream();
           byte[] buffer = new byte[100];
		   int length;
		   while ((length = this.input.read(buffer)) != -1) {
		      baos.write(buffer,0,length);
		   }
		   baos.flush();
		   byte[] barr = baos.toByteArray();
		   ByteArrayInputStream bais = new ByteArrayInputStream(barr);
		   DataInputStream dis = new DataInputStream(bais);
		   streamer.setInput(dis);
		} catch (Exception e) {
			return e;
		}
      return streamer;
    }

    /**
     * Each close failure is swallowed so later resources still get closed; a field is set to null
     * only after its close succeeds.
     */
    protected final void close() {
        if (input != null) {
            try {
                input.close();
                input = null;
            } catch (Exception e) {}
        }
		if (output != null) {
            try {
                output.close();
                output = null;
            } catch (Exception e) {}
        }
        if (connection != null) {
            try {
                connection.close();
                connection = null;
            } catch (Exception e) {}
        }
    }
}
