/* Stand-in for the kd.bos platform (not the platform itself): a business error shown to the user. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code.getMessage());
    }
}
