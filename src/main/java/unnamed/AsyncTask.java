package unnamed;

import javax.microedition.io.HttpConnection;

/**
 * Carries out an HTTP request on a worker thread, then posts the returned object (or the exception)
 * back to the parent.
 **/
public final class AsyncTask
        extends ConnectionWorker
        implements ConnectionPreparer {

    /**
     * Sends the request as a POST with a binary body.
     *
     * @param connection
     */
    public final void prepare(final HttpConnection connection) throws Exception {

        // Set connection
        this.connection = connection;

        // Set POST method
        connection.setRequestMethod(HttpConnection.POST);

        // Send as binary data
        connection.setRequestProperty("content-type", "application/octet-stream");

        // Open output stream
        output = connection.openOutputStream();
        // The body is written here before the response is read. Per ConnectionPreparer, the output
        // stream must stay open.
        writeItems();
    }

    /**
     * Worker method to perform a connection
     */
    public final void run() {

        // Run connection
        Object result = null;
        try {

            // Connect to server
            connection = HttpHelper.openConnection(url, this);

            // Throw exception on failure
            input = HttpHelper.openStream((HttpConnection) connection);
            // result ends up as either the response object or the exception, and the parent gets
            // exactly one of them.
            result = readResponse();

        } catch (Exception ex) {
            result = ex;
        } catch (Throwable ee) {
            // If throwUnchecked returns, the error is passed on like any other result.
            LicensedApp.throwUnchecked(ee);
            result = ee;
        } finally {

            // Clean up always
            close();
        }

        // Pass back outputs
        parent.setResult(result);
    }

}
