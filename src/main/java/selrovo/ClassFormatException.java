/*
 * A checked exception that carries only a message describing a malformed class.
 */
package selrovo;

public class ClassFormatException extends Exception {
    public ClassFormatException(String message) {
        super(message);
    }
}
