/*
 * Static conversions among three spellings of a type: Java names like "int[]" or "a.B",
 * class-constant names in slash form, and JVM descriptors. Primitive names and letters come from
 * ClassInfo.PRIMITIVES. The ClassInfo helpers apply the string forms to info.getName().
 */
package selrovo;

/** Conversions between Java class names, class-constant names and descriptors. */
public final class DescriptorUtil {
    /**
     * "java/lang/String" gives "java.lang.String"; "[Ljava/lang/String;" gives "java.lang.String[]";
     * null for an array name that is not one (void has no arrays).
     */
    public static String toClassName(String internal) {
        int dims = 0;
        while (dims < internal.length() && internal.charAt(dims) == '[') {
            dims++;
        }
        // A name without a leading '[' is a plain class name and only needs dots for slashes.
        if (dims == 0) {
            return internal.replace('/', '.');
        }
        char c = dims < internal.length() ? internal.charAt(dims) : 0;
        String name = "";
        // Only an "L...;" element or a single primitive letter is accepted; anything else leaves
        // name empty and yields null.
        if (c == 'L' && internal.endsWith(";")) {
            name = internal.substring(dims + 1, internal.length() - 1).replace('/', '.');
        } else if (internal.length() == dims + 1) {
            // The scan starts at index 1, so the first entry of PRIMITIVES never matches here.
            for (int i = 1; i < ClassInfo.PRIMITIVES.length; i++) {
                if (ClassInfo.PRIMITIVES[i].getDescriptorChar() == c) {
                    name = ClassInfo.PRIMITIVES[i].getName();
                }
            }
        }
        if (name.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name);
        // One "[]" is added per leading '[', so "[[I" gives "int[][]".
        while (dims-- > 0) {
            sb.append("[]");
        }
        return sb.toString();
    }

    /** "java.lang.String" gives "Ljava/lang/String;", "int" gives "I", "int[]" gives "[I". */
    public static String toDescriptor(String name) {
        // A name already starting with '[' is taken as a descriptor and returned unchanged.
        if (name.startsWith("[")) {
            return name;
        }
        StringBuilder sb = new StringBuilder();
        // Each trailing "[]" becomes a leading '[', so "java.lang.String[]" gives
        // "[Ljava/lang/String;".
        while (name.endsWith("[]")) {
            sb.append('[');
            name = name.substring(0, name.length() - 2);
        }
        char code = primitiveCode(name);
        if (code != 0) {
            return sb.append(code).toString();
        }
        return sb.append('L').append(name.replace('.', '/')).append(';').toString();
    }

    /** The name a class constant holds: "java/lang/String", or a descriptor for an array. */
    public static String toInternalName(String name) {
        // Array class constants hold descriptors, so "int[]" gives "[I"; other names only swap
        // dots for slashes.
        if (name.endsWith("[]")) {
            return toDescriptor(name);
        }
        return name.replace('.', '/');
    }

    public static String getInternalName(ClassInfo info) {
        return toInternalName(info.getName());
    }

    public static String internalName(ClassInfo info) {
        return getInternalName(info);
    }

    public static String getDescriptor(ClassInfo info) {
        return toDescriptor(info.getName());
    }

    public static String typeDescriptor(ClassInfo info) {
        return getDescriptor(info);
    }

    public static String methodDescriptor(ClassInfo returnType, ClassInfo[] params) {
        StringBuilder sb = new StringBuilder("(");
        // A null params array gives an empty parameter list "()".
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                sb.append(getDescriptor(params[i]));
            }
        }
        return sb.append(')').append(getDescriptor(returnType)).toString();
    }

    private static char primitiveCode(String name) {
        for (int i = 0; i < ClassInfo.PRIMITIVES.length; i++) {
            if (ClassInfo.PRIMITIVES[i].getName().equals(name)) {
                return ClassInfo.PRIMITIVES[i].getDescriptorChar();
            }
        }
        // Returning 0 tells toDescriptor that the name is no primitive.
        return 0;
    }
}
