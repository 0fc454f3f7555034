/*
 * Maps each local or parameter name to its declaring TextBlock; defining a name again replaces the
 * earlier declarator.
 */
package selrovo;

import java.util.HashMap;

/** The names of the locals and parameters of a body, each with its declarator. */
public class CodeSink {
    private final HashMap names = new HashMap();

    public void define(String name, TextBlock local) {
        names.put(name, local);
    }

    /** The declarator of the name, or null. */
    public TextBlock lookup(String name) {
        return (TextBlock) names.get(name);
    }
}
