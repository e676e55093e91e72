package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpHelper {

    /**
     * A separate String instance, so no other code can lock on the same object through an interned
     * literal.
     */
    private static Object lock = new String("HCHLock");

    /**
     * Opens an HTTP connection, using the given prepare method to set commands and headers. This method
     * can handle redirected URLs.
     *
     * @param url
     * @param callback
     * @return Connection prepared by callback
     * @throws java.lang.Exception
     */
    public static HttpConnection openConnection(String url, ConnectionPreparer callback) throws Exception {

        // Initialise
        HttpConnection connection = null;

        // Do we have a URL?
        while (url != null) {

            // Only open one connection at a time
            synchronized (HttpHelper.lock) {

                // Open HTTP connection
                connection = (HttpConnection) Connector.open(url);
            }

            // Prepare method, if any
            if (callback != null)
                callback.prepare(connection);

            // Process response codes
            int responseCode = connection.getResponseCode();
            // Redirects loop with the new URL, and prepare runs again on each new connection. OK
            // and every other code end the loop.
            switch (responseCode) {

            // Handle redirects
            case HttpConnection.HTTP_TEMP_REDIRECT:
            case HttpConnection.HTTP_MOVED_TEMP:
            case HttpConnection.HTTP_MOVED_PERM:
            case HttpConnection.HTTP_SEE_OTHER:

                // Get URL header
                url = connection.getHeaderField("Location");

                // No Location header: wait for an OK response on this connection

                if (url == null) {

                    // With no Location header, the response code is polled every 100 ms for up to
                    // 1 second. If it never becomes OK, the call throws.
                    long start = System.currentTimeMillis();
                    int response = responseCode;

                    // We allow it 1 second to activate itself
                    while ((((System.currentTimeMillis() - start) < 1000L) && (response != HttpConnection.HTTP_OK))) {

                        Thread.currentThread().sleep(100L);
                        response = connection.getResponseCode();
                    }

                    if (response != HttpConnection.HTTP_OK) {
                        throw new ConnectionNotFoundException();
                    }

                } else {

                    // Make relative locations absolute
                    if (url.startsWith("/")) {
                        // Relative locations are rebuilt with the http scheme and the current host
                        // and port.
                        StringBuffer absolute = new StringBuffer();
                        absolute.append("http://");
                        absolute.append(connection.getHost());
                        absolute.append(':');
                        absolute.append(connection.getPort());
                        absolute.append(url);
                        url = absolute.toString();
                    }

                    // Kill old connection
                    connection.close();
                }
                // When Location was missing, url is null here, so the polled connection is
                // returned.
                break;

            case HttpConnection.HTTP_OK:

                // We have content to read - exit from loop
                url = null;
                break;

            default:
                // No redirect - exit from loop
                url = null;
            }
            // Don't close connection on OK or exit with exception

        }

        // The caller owns the returned connection and must close it. It may carry a non-OK code,
        // which openStream reports.
        return connection;
    }

    /**
     * Returns an input stream if the response was OK, otherwise throws an error carrying the response
     * code and message.
     *
     * @param connection
     * @return Non-null input stream
     * @throws java.lang.Exception
     */
    public static InputStream openStream(final HttpConnection connection) throws Exception {

        // Get response code
        int responseCode = connection.getResponseCode();

        // Create stream or error
        if (responseCode == HttpConnection.HTTP_OK)
            return connection.openInputStream();

        else {

            // Connection failed, return error
            Vector params = new Vector();
            params.addElement(new Integer(responseCode));
            String errorMessage = connection.getResponseMessage();
            params.addElement(errorMessage);
            // The parameters are the response code then the message, which may be null.
            throw new ErrorException(1051, params);
        }
    }
}
