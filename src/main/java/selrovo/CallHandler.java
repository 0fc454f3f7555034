/*
 * A single-method callback that a MethodCallCompiler uses to generate the code for calls to its
 * handler name.
 */
package selrovo;

/**
 * Compiles a call of the compiler's handler name (see MethodCallCompiler.setHandler):
 * it writes the code for the arguments and the call and leaves the compiler's stack state
 * describing the value.
 */
public interface CallHandler {
    void handle(MethodCallCompiler compiler, CodeBuilder code, Composite args) throws VisitException;
}
