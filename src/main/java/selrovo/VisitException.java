/*
 * Checked exception thrown by visitors and by ClassResolver, carrying only a message.
 */
package selrovo;

public class VisitException extends Exception {
    public VisitException(String message) {
        super(message);
    }
}
