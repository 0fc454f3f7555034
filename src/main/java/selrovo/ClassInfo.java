/*
 * Describes a type in one of three ways: by a parsed ClassBody for a class or interface, by a
 * component type for an array, or by neither for the primitive constants, which the ClassTypeRef
 * subclass supplies. The superclass and interfaces are looked up by name through the owning
 * ClassContext each time they are asked for, so the same name always yields the cached object.
 * Field lookup and the assignability test walk that hierarchy recursively using these lookups.
 * Array types have no body, and they report Object as their superclass and Cloneable and
 * Serializable as their interfaces.
 */
package selrovo;

/** A class, interface, array type or primitive type, known to a ClassContext. */
public class ClassInfo {
    public static final ClassTypeRef VOID = new ClassTypeRef("void", 'V', "java.lang.Void");
    public static final ClassTypeRef BOOLEAN = new ClassTypeRef("boolean", 'Z', "java.lang.Boolean");
    public static final ClassTypeRef BYTE = new ClassTypeRef("byte", 'B', "java.lang.Byte");
    public static final ClassTypeRef CHAR = new ClassTypeRef("char", 'C', "java.lang.Character");
    public static final ClassTypeRef SHORT = new ClassTypeRef("short", 'S', "java.lang.Short");
    public static final ClassTypeRef INT = new ClassTypeRef("int", 'I', "java.lang.Integer");
    public static final ClassTypeRef LONG = new ClassTypeRef("long", 'J', "java.lang.Long");
    public static final ClassTypeRef FLOAT = new ClassTypeRef("float", 'F', "java.lang.Float");
    public static final ClassTypeRef DOUBLE = new ClassTypeRef("double", 'D', "java.lang.Double");
    /**
     * ClassContext.load scans this table to resolve a primitive name such as "int" without reading
     * any class file.
     */
    static final ClassTypeRef[] PRIMITIVES = {VOID, BOOLEAN, BYTE, CHAR, SHORT, INT, LONG, FLOAT, DOUBLE};

    private final ClassContext context;
    private final String name;
    private final ClassBody body;
    private final ClassInfo component;

    /**
     * In the shown callers, at most one of body and component is non-null: a class has a body, an
     * array has a component, and a primitive has neither.
     */
    ClassInfo(ClassContext context, String name, ClassBody body, ClassInfo component) {
        this.context = context;
        this.name = name;
        this.body = body;
        this.component = component;
    }

    public String getName() {
        return name;
    }

    /** The class file's flags; array and primitive types are public, final and abstract. */
    public int getAccessFlags() {
        // 0x411 combines public (0x1), final (0x10) and abstract (0x400).
        return body != null ? body.getAccessFlags() : 0x411;
    }

    public ClassInfo getSuperclass() throws InvalidCodeException {
        // Every array type has Object as its superclass, whatever its component type.
        if (isArray()) {
            return context.getClassInfo("java.lang.Object");
        }
        // Primitive types have no body and so no superclass; a class whose file names no
        // superclass, that is Object, also gets null.
        String superName = body == null ? null : body.getSuperclassName();
        return superName == null ? null : context.getClassInfo(superName);
    }

    public ClassInfo[] getInterfaces() throws InvalidCodeException {
        // Arrays report Cloneable and Serializable, primitive types report none, and classes
        // resolve each interface name from their file through the context.
        String[] names = isArray() ? new String[] {"java.lang.Cloneable", "java.io.Serializable"}
                : body == null ? new String[0] : body.getInterfaceNames();
        ClassInfo[] result = new ClassInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = context.getClassInfo(names[i]);
        }
        return result;
    }

    public ClassBody getBody() {
        return body;
    }

    public ClassInfo getComponentType() throws InvalidCodeException {
        return component;
    }

    /** The field of that name, looked up as the JVM does: here, the superinterfaces, the superclass. */
    public ResolvedMember getMember(String fieldName) throws InvalidCodeException {
        // Unlike findField, a missing field here is an error whose message names the type and the
        // field, for example "java.lang.String.foo".
        ResolvedMember found = findField(fieldName);
        if (found == null) {
            throw new InvalidCodeException(name + "." + fieldName);
        }
        return found;
    }

    private ResolvedMember findField(String fieldName) throws InvalidCodeException {
        // Without a body there are no fields to search, so primitive and array types return null
        // here.
        if (body == null) {
            return null;
        }
        for (int i = 0; i < body.getFields().size(); i++) {
            MemberInfo field = (MemberInfo) body.getFields().get(i);
            if (field.getName().equals(fieldName)) {
                // The first field with a matching name wins; descriptors are not compared.
                return new ResolvedMember(this, field);
            }
        }
        // Superinterfaces are searched depth-first in declaration order, before the superclass, so
        // an interface field hides a superclass field of the same name.
        ClassInfo[] interfaces = getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            ResolvedMember found = interfaces[i].findField(fieldName);
            if (found != null) {
                return found;
            }
        }
        ClassInfo superclass = getSuperclass();
        return superclass == null ? null : superclass.findField(fieldName);
    }

    public boolean isArray() {
        return component != null;
    }

    public boolean isPrimitive() {
        // ClassTypeRef overrides this to return true; every other ClassInfo is a reference type.
        return false;
    }

    public boolean isInterface() {
        return body != null && AccessFlags.isInterface(body.getAccessFlags());
    }

    /** Whether a value of this type can be assigned to a variable of type other. */
    public boolean isSubclassOf(ClassInfo other) throws InvalidCodeException {
        // Comparing names as well as identity treats two different objects with the same name as
        // the same type.
        if (this == other || name.equals(other.name)) {
            return true;
        }
        // A primitive type matches only itself, with no widening, so int is not assignable to long
        // here.
        if (isPrimitive() || other.isPrimitive()) {
            return false;
        }
        // Every reference type, arrays included, is assignable to Object.
        if (other.name.equals("java.lang.Object")) {
            return true;
        }
        if (isArray()) {
            if (other.isArray()) {
                // Array compatibility follows the components: String[] to Object[] holds because
                // String reaches Object, while int[] to long[] fails because primitive types only
                // match themselves.
                return component.isSubclassOf(other.component);
            }
            return other.name.equals("java.lang.Cloneable") || other.name.equals("java.io.Serializable");
        }
        // A type that is not an array is never assignable to an array type.
        if (other.isArray()) {
            return false;
        }
        // Otherwise the superclass chain and then each superinterface are searched recursively
        // until other is reached.
        ClassInfo superclass = getSuperclass();
        if (superclass != null && superclass.isSubclassOf(other)) {
            return true;
        }
        ClassInfo[] interfaces = getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            if (interfaces[i].isSubclassOf(other)) {
                return true;
            }
        }
        return false;
    }

    public boolean isAssignableFrom(ClassInfo other) throws InvalidCodeException {
        // The same test with the roles swapped: true when a value of type other fits in a variable
        // of this type.
        return other.isSubclassOf(this);
    }

    public ClassContext getContext() {
        return context;
    }
}
