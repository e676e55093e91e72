package unnamed;

/**
 * Receives the object, or the exception, that a ConnectionWorker's thread ends with.
 */
public interface AsyncResult {
    /**
     * Takes either the object the thread ended with or the exception that ended it.
     */
    public void setResult(Object result);
}
