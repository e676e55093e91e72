package unnamed;

import javax.microedition.io.HttpConnection;

/**
 * Invoked to prepare an HTTP connection (request method, headers and body) before its response
 * is read.
 *
 * Do not close the connection or any streams, as it will be reused.
 */
public interface ConnectionPreparer {

    /**
     * Prepares the request, eg by calling HttpConnection.setRequestMethod().
     *
     * @param connection
     */
    public void prepare(HttpConnection connection) throws Exception;
}
