/*
 * Checked exception that only wraps another throwable as its cause.
 */
package selrovo;

public class ConversionException extends Exception {
    public ConversionException(Throwable cause) {
        super(cause);
    }
}
