/*
 * A single shared instance holds a map from registered names to {className, fieldName} pairs;
 * register fills it and lookup reads it. typeOf is a separate, stateless mapping from numeric type
 * codes to primitive ClassInfo constants.
 */
package selrovo;

import java.util.HashMap;

/** The static fields that stand for registered names, and the types of type codes. */
public class NativeRegistry {
    private static final NativeRegistry INSTANCE = new NativeRegistry();
    private final HashMap fields = new HashMap();

    public static NativeRegistry getInstance() {
        return INSTANCE;
    }

    public void register(String name, String className, String fieldName) {
        // Registering a name again replaces its earlier pair.
        fields.put(name, new Object[] {className, fieldName});
    }

    /** {className, fieldName} of the name, or null when it is not registered. */
    public Object[] lookup(String name) {
        // The array comes back as it was stored, so index 0 is the class name and index 1 is the
        // field name.
        return (Object[]) fields.get(name);
    }

    /** The primitive type (or void) of a type code at array depth 0; null for other types. */
    public static ClassInfo typeOf(int kind, int depth, String className) {
        // Any array depth returns null. For example, code 324 gives ClassInfo.INT at depth 0 but
        // null at depth 1.
        if (depth > 0) {
            return null;
        }
        switch (kind) {
            case 301: return ClassInfo.BOOLEAN;
            case 303: return ClassInfo.BYTE;
            case 306: return ClassInfo.CHAR;
            case 312: return ClassInfo.DOUBLE;
            case 317: return ClassInfo.FLOAT;
            case 324: return ClassInfo.INT;
            case 326: return ClassInfo.LONG;
            case 334: return ClassInfo.SHORT;
            case 344: return ClassInfo.VOID;
            default: return null;
        }
    }
}
