/*
 * A checked exception that carries a message, declared by Expr.derive and Expr.collect.
 */
package selrovo;

public class InvalidCodeException extends Exception {
    public InvalidCodeException(String message) {
        super(message);
    }
}
