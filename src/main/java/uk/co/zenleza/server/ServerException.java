package uk.co.zenleza.server;

import java.util.Hashtable;

/**
 * Exception for reporting detectable network based application failures.
 * <p>This exception class allows wrapping of any kind of exception and allows
 * transmission of its detail to a terminal device.
 * <p>This class also defines a number of error code constants.
 *
 */
public class ServerException extends Exception {
    /**
     * Uses ERR_FAIL (3001) as the code.
     */
    public ServerException(Object detailInfo) {
        this(ERR_FAIL, detailInfo);
    }

    public ServerException(int errCode, Object detailInfo) {
        this.code = errCode;
        this.detail = detailInfo;
    }

    /**
     * Identify the error this exception encapsulates.
     */
    public final int getCode() {
        return code;
    }

    /**
     * Look up a custom error message that was configured for this code
     */
    private String lookupMessage() {
        // Returns an empty string, never null, when no message is configured; only ERR_SVC has
        // one.
        String msg = (String) messages.get(new Integer(code));
        return (msg != null ? msg : "");
    }

    /**
     * Retrieve a summary of the properties of this error. The message is
     * looked up from the messages Hashtable using the code associated
     * with the exception instance; a code with none gives the detail's text,
     * or the message of the underlying causal exception.
     */
    public String getMessage() {
        String errorMsg = lookupMessage();
        if (errorMsg.length() == 0) {
            errorMsg = (detail instanceof Throwable) ?
                    ((Throwable) detail).getMessage() :
                    detail.toString();
        }
        return errorMsg;
    }

    public final Object getDetail() {
        return detail;
    }

    /**
     * Get a contents summary for the error that occurred. This includes the
     * prefix, the code, the configured message and the 'detailInfo' supplied.
     */
    public String toString() {
        // Wrapped exceptions report only the cause's own text, without prefix or code.
        if (getCode() == ServerException.ERR_EXCEPTION) {
            return detail.toString();
        }
        // For example, code 3002 with detail "db" gives "ISL3002 Service unavailable, please try
        // later, db".
        StringBuffer oStr = new StringBuffer(getPrefix() + getCode());
        oStr.append(" " + lookupMessage());

        if (detail != null) {
            if (detail instanceof Throwable) {
                oStr.append(causeText());
            } else {
                oStr.append(", " + detail.toString());
            }
        }
        return oStr.toString();
    }

    public final String causeText() {
        // Only valid when detail is a Throwable; the cause's toString follows a newline.
        return ", (Cause:\n" + (Throwable) detail + ")";
    }

    /**
     * Return the prefix used to identify this type of ServerException. Service
     * specific exceptions should override this method and return a meaningful
     * name.
     */
    public String getPrefix() {
        return "ISL";
    }

    public static ServerException wrap(int errN, Throwable err) {
        // An existing ServerException passes through with its own code and errN is ignored; err
        // must not be null.
        if (err instanceof ServerException) {
            return (ServerException) err;
        } else {
            // Other throwables get their stack trace printed to standard error before wrapping.
            err.printStackTrace();
            return new ServerException(errN, err);
        }
    }

    /* ----------------------------------------------------------
     * Error values
     * ----------------------------------------------------------
     */
    public final static int ERR_FAIL = 3001;
    public final static int ERR_SVC = 3002;
    public final static int ERR_EXCEPTION = 3003;

    // tables of error strings
    private static Hashtable messages = new Hashtable();

    static {
        messages.put(new Integer(ServerException.ERR_SVC), "Service unavailable, please try later");
    }

    private int code = ServerException.ERR_FAIL;
    private Object detail = null;
}
