/*
 * Creates ClassInfo objects on demand and caches them by name. Array types are built from their
 * component type, primitive types come from ClassInfo's fixed table, and all other classes are
 * parsed from the .class resource that the loader finds. Each lookup is cached under both the
 * spelling asked for and its Java name, so every spelling of a type resolves to one shared
 * instance. The imported package names are only stored here and handed out through packageNames.
 */
package selrovo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** Where classes come from: class files read through a class loader's resources. */
public class ClassContext {
    private final ClassLoader loader;
    private final HashMap classes = new HashMap();
    private final ArrayList packages = new ArrayList();

    public ClassContext() {
        this(ClassLoader.getSystemClassLoader());
    }

    public ClassContext(ClassLoader loader) {
        this.loader = loader;
    }

    public void importPackage(String packageName) {
        packages.add(packageName);
    }

    public Iterator packageNames() {
        return packages.iterator();
    }

    /**
     * The class, primitive or array type of that name: Java names ("java.lang.String",
     * "java.util.Map$Entry", "int", "int[]"), slash names and JVM array names ("[I",
     * "[Ljava/lang/String;"). The same name gives the same object.
     */
    public ClassInfo getClassInfo(String name) throws InvalidCodeException {
        ClassInfo info = (ClassInfo) classes.get(name);
        if (info == null) {
            // A name is normalised only on a cache miss; a name that DescriptorUtil cannot convert
            // is rejected with the name as the message.
            String javaName = DescriptorUtil.toClassName(name);
            if (javaName == null) {
                throw new InvalidCodeException(name);
            }
            info = (ClassInfo) classes.get(javaName);
            // Another spelling, such as "java/lang/String" for "java.lang.String", may already
            // have loaded this type; reusing that object keeps one instance per type.
            if (info == null) {
                info = load(javaName);
                classes.put(javaName, info);
            }
            // The original spelling is cached as well, so the next lookup of it skips
            // normalisation.
            classes.put(name, info);
        }
        return info;
    }

    private ClassInfo load(String name) throws InvalidCodeException {
        // Arrays are resolved recursively, stripping one [] at a time; for example "int[][]" loads
        // "int[]", which in turn loads the primitive int. An array of void is refused.
        if (name.endsWith("[]")) {
            ClassInfo component = getClassInfo(name.substring(0, name.length() - 2));
            if (component == ClassInfo.VOID) {
                throw new InvalidCodeException(name);
            }
            return new ClassInfo(this, name, null, component);
        }
        for (int i = 0; i < ClassInfo.PRIMITIVES.length; i++) {
            if (ClassInfo.PRIMITIVES[i].getName().equals(name)) {
                return ClassInfo.PRIMITIVES[i];
            }
        }
        // Dots become slashes to form the resource path; for example java.util.Map$Entry becomes
        // java/util/Map$Entry.class.
        InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class");
        if (in == null) {
            throw new InvalidCodeException(name);
        }
        // The inner finally closes the stream whether parsing succeeds or fails, and read errors
        // are rethrown as InvalidCodeException carrying the class name.
        try {
            try {
                return new ClassInfo(this, name, new ClassBody(new DataInputStream(new BufferedInputStream(in))), null);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new InvalidCodeException(name + ": " + e.getMessage());
        }
    }
}
