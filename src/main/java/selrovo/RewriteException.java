/*
 * A checked exception for code that cannot be rewritten, with constructors that build the message
 * from a method, a cause or an opcode.
 */
package selrovo;

/** Code that cannot be rewritten. */
public class RewriteException extends Exception {
    private static final String[] FLAGS = new String[0];

    public RewriteException(String message) {
        super(message);
    }

    public RewriteException(String message, Throwable cause) {
        super(message, cause);
    }

    public RewriteException(MemberInfo method, Throwable cause) {
        // The message joins the method name and descriptor with the cause's message, for example
        // "run()V: " followed by that message.
        super(method.getName() + method.getDescriptor() + ": " + cause.getMessage(), cause);
    }

    public RewriteException(int opcode) {
        super("opcode " + opcode);
    }

    public static String[] getFlags() {
        // The same empty array is returned on every call.
        return FLAGS;
    }
}
