// Stand-in for the Kingdee Cosmic platform class kd.bos.exception.KDBizException (written from this project's calls).
package kd.bos.exception;

/** A business error shown to the user: built from a message, or from an ErrorCode and its arguments. */
public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
