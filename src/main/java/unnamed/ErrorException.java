/*
 * Pairs a numeric error code with a detail object, which may be a Throwable. getMessage turns the
 * code into text through MessageCatalog, and wrap turns any Throwable into one of these while
 * returning existing instances unchanged.
 */
package unnamed;

/**
 * ErrorException class wraps application exception with an error code.
 */
public final class ErrorException extends Exception {
    private int     errorCode;
    private Object  detail;

    public ErrorException(int errorCode, Object detail) {
        this.errorCode = errorCode;
        this.detail    = detail;
    }

    public final int getErrorCode() { return errorCode; }
    public final Object getDetail() { return detail; }

    public final String toString() {
        // Code 3003 is the code ObjectStreamer gives wrapped foreign exceptions, so only the
        // detail is shown; other codes print as "ISL" plus the number, with the detail on a new
        // line.
        if (errorCode == 3003)
            return detail.toString();
        StringBuffer result = new StringBuffer("ISL" + errorCode);
       
        String append = "\n- " + detail;
        if (detail instanceof Throwable)
            append = "\n- (Cause: " + detail + ")";
        if (detail != null)
            result.append(append);
        return result.toString();
    }


    public final String getMessage() {
        StringBuffer message = new StringBuffer("");
        String errText = "";

        // An unregistered code falls back to its hundreds group, so 3209 looks up 32 and 3901
        // looks up 39.
        if ((errText = MessageCatalog.describeCode(errorCode)) == null)
            errText = MessageCatalog.describeCode(errorCode / 100);
        message.append(errText).append(" ");
        if (detail instanceof Throwable) {
            String exceptionMessage = ((Throwable)detail).getMessage();
            if(exceptionMessage != null) {
                message.append("\n- ").append(exceptionMessage);
            }
        } else if (detail != null) {
            message.append("\n- ").append(detail.toString());
        }
        return message.toString();
    }

    // Wrap subtype exceptions in ErrorException, retain existing wrapping
    public static ErrorException wrap(int errorCode, Throwable e) {

        // An existing ErrorException keeps its own code; the errorCode argument, and the
        // stack-trace printout, apply only to newly wrapped throwables.
        if (e instanceof ErrorException)
            return (ErrorException)e;

        e.printStackTrace();

        return new ErrorException(errorCode, e);
    }

}
