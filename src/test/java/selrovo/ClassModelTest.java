/*
 * Exercises the class model on real class files: Sample and Base are compiled here and read back
 * through a ClassContext on this test's class loader. Tests cover attribute lists, byte-exact
 * writing of a parsed class, class lookup by several name forms, subtype tests, and
 * ClassResolver's loading, method and field resolution and static helpers. classBytes reads the
 * raw class file, so written output can be compared byte for byte.
 */
package selrovo;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ClassModelTest {
    /**
     * Base supplies a static field that getMember finds through Sample.
     */
    public static class Base {
        public static int shared;
    }

    /**
     * The overloads give resolveMethod its choices: take(int) and take(long) for widening, pair
     * for two candidates accepting the same arguments, and one for an array argument. Implementing
     * Comparable<Sample> makes the compiler add a bridge compareTo(Object).
     */
    public static class Sample extends Base implements Comparable<Sample> {
        public static final int LIMIT = 3;
        public int count;

        public void take(int x) {
        }

        public void take(long x) {
        }

        public void pair(Object a, Object b) {
        }

        public void pair(String a, Object b) {
        }

        public void one(String s) {
        }

        public int compareTo(Sample o) {
            return count - o.count;
        }
    }

    private static final String SAMPLE = "selrovo.ClassModelTest$Sample";

    /**
     * JUnit creates a new instance per test, so these caches never carry over between tests.
     */
    private final ClassContext context = new ClassContext(ClassModelTest.class.getClassLoader());
    private final ClassResolver resolver = new ClassResolver(context);

    private static byte[] classBytes(String name) throws Exception {
        // Maps the dotted name to its resource path, keeping the $ of nested classes:
        // selrovo/ClassModelTest$Sample.class.
        try (InputStream in = ClassModelTest.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }

    /**
     * Returns the last length bytes; class attributes end the class file.
     */
    private static byte[] tail(byte[] bytes, int length) {
        return Arrays.copyOfRange(bytes, bytes.length - length, bytes.length);
    }

    @Test
    public void readsAttributesOfAClassFile() throws Exception {
        ClassBody body = context.getClassInfo(SAMPLE).getBody();
        ArrayList attrs = body.getAttributes();
        for (Object attr : attrs) {
            // the attribute names readAttribute compares with are hidden (""), so none gets a kind
            assertSame(Attribute.class, attr.getClass());
        }
        Attribute source = Attribute.findByName(attrs, "SourceFile");
        assertEquals("SourceFile", source.getName());
        // 8 is the whole attribute size: 6 bytes of name index and length plus the 2-byte index of
        // the file name, read big-endian below.
        assertEquals(8, source.getLength());
        byte[] data = source.getData();
        assertEquals("ClassModelTest.java", body.getConstantPool().getUtf8((data[0] & 255) << 8 | data[1] & 255));

        ConstantPool other = new ConstantPool("Other");
        // Copying into another pool keeps name and bytes but gives the copy its own array.
        Attribute copy = source.copyTo(other, null);
        assertSame(other, copy.getConstantPool());
        assertEquals("SourceFile", copy.getName());
        assertArrayEquals(data, copy.getData());
        assertNotSame(data, copy.getData());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeAll output must match the tail of the original file, sumSizes bytes long.
        Attribute.writeAll(attrs, new DataOutputStream(out));
        assertArrayEquals(tail(classBytes(SAMPLE), Attribute.sumSizes(attrs)), out.toByteArray());

        int size = attrs.size();
        // removeByName returns the removed attribute, and null once none remains; findByName on a
        // null list also returns null.
        assertSame(source, Attribute.removeByName(attrs, "SourceFile"));
        assertEquals(size - 1, attrs.size());
        assertNull(Attribute.findByName(attrs, "SourceFile"));
        assertNull(Attribute.removeByName(attrs, "SourceFile"));
        assertNull(Attribute.findByName(null, "SourceFile"));
    }

    @Test
    public void writesAClassBackWithItsCode() throws Exception {
        ClassBody body = context.getClassInfo(SAMPLE).getBody();
        // compareTo needs two stack slots for the subtraction operands and two locals, this and o.
        MemberInfo compare = body.getMethod("compareTo", "(Lselrovo/ClassModelTest$Sample;)I");
        CodeAttribute code = compare.getCode();
        // getCode parses once and returns the same CodeAttribute, which stays in the method's
        // attribute list.
        assertSame(code, compare.getCode());
        assertTrue(compare.getAttributes().contains(code));
        assertEquals(2, code.getMaxStack());
        assertEquals(2, code.getMaxLocals());
        assertEquals(0xac, code.getBytes()[code.getBytes().length - 1] & 255); // ireturn
        assertNotNull(Attribute.findByName(code.getAttributes(), "LineNumberTable"));
        // A field has no Code attribute, so getCode returns null.
        assertNull(((MemberInfo) body.getFields().get(0)).getCode());
        // Parses every method's code before writing, so each parsed CodeAttribute is written out;
        // the output must still equal the original class file exactly.
        for (Object m : body.getMethods()) {
            ((MemberInfo) m).getCode();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.write(new DataOutputStream(out));
        assertArrayEquals(classBytes(SAMPLE), out.toByteArray());
    }

    @Test
    public void looksUpClasses() throws Exception {
        ClassInfo string = context.getClassInfo("java.lang.String");
        // Dotted and slash names give the same cached ClassInfo.
        assertSame(string, context.getClassInfo("java/lang/String"));
        assertEquals("java.lang.Object", string.getSuperclass().getName());
        List names = new ArrayList();
        for (ClassInfo i : string.getInterfaces()) {
            names.add(i.getName());
        }
        assertTrue(names.contains("java.lang.CharSequence"));
        assertNotNull(string.getBody().getMethod("length", "()I"));
        assertTrue(string.getMember("CASE_INSENSITIVE_ORDER").isStatic());
        // Object alone has no superclass.
        assertNull(context.getClassInfo("java.lang.Object").getSuperclass());

        ClassInfo sample = context.getClassInfo(SAMPLE);
        assertEquals("selrovo.ClassModelTest$Base", sample.getSuperclass().getName());
        // getMember searches superclasses and reports Base as the declaring class of shared.
        ResolvedMember shared = sample.getMember("shared");
        assertEquals("selrovo.ClassModelTest$Base", shared.getDeclaringClass().getName());
        assertTrue(context.getClassInfo("java.util.Map$Entry").isInterface());

        // Array classes are found by source name or by descriptor, both giving the same instance,
        // and int's component is the shared ClassInfo.INT.
        ClassInfo ints = context.getClassInfo("int[]");
        assertSame(ints, context.getClassInfo("[I"));
        assertSame(ClassInfo.INT, ints.getComponentType());
        // Primitives have neither superclass nor body.
        assertNull(ClassInfo.INT.getSuperclass());
        assertNull(ClassInfo.INT.getBody());
        ClassInfo strings = context.getClassInfo("[[Ljava/lang/String;");
        assertEquals("java.lang.String[][]", strings.getName());
        assertSame(context.getClassInfo("java.lang.String[]"), strings.getComponentType());
        // An array's superclass is Object and its first interface is Cloneable.
        assertEquals("java.lang.Object", strings.getSuperclass().getName());
        assertEquals("java.lang.Cloneable", strings.getInterfaces()[0].getName());

        // An unknown class, a bad array descriptor and a missing member all throw
        // InvalidCodeException.
        try {
            context.getClassInfo("no.such.Clazz");
            fail();
        } catch (InvalidCodeException expected) {
        }
        try {
            context.getClassInfo("[X");
            fail();
        } catch (InvalidCodeException expected) {
        }
        try {
            string.getMember("noSuchField");
            fail();
        } catch (InvalidCodeException expected) {
        }
    }

    @Test
    public void comparesTypes() throws Exception {
        ClassInfo object = context.getClassInfo("java.lang.Object");
        ClassInfo string = context.getClassInfo("java.lang.String");
        // isSubclassOf counts interfaces and array covariance; int[] is below Object but not below
        // Object[], and isAssignableFrom tests the reverse direction.
        assertTrue(string.isSubclassOf(object));
        assertTrue(string.isSubclassOf(context.getClassInfo("java.lang.CharSequence")));
        assertFalse(object.isSubclassOf(string));
        assertTrue(object.isAssignableFrom(string));
        assertFalse(string.isAssignableFrom(object));
        assertTrue(context.getClassInfo(SAMPLE).isSubclassOf(context.getClassInfo("java.lang.Comparable")));
        assertTrue(context.getClassInfo("java.lang.String[]").isSubclassOf(context.getClassInfo("java.lang.CharSequence[]")));
        assertTrue(context.getClassInfo("java.lang.String[]").isSubclassOf(context.getClassInfo("java.io.Serializable")));
        assertTrue(context.getClassInfo("int[]").isSubclassOf(object));
        assertFalse(context.getClassInfo("int[]").isSubclassOf(context.getClassInfo("long[]")));
        assertFalse(context.getClassInfo("int[]").isSubclassOf(context.getClassInfo("java.lang.Object[]")));
        assertFalse(string.isSubclassOf(context.getClassInfo("java.lang.String[]")));
        assertFalse(ClassInfo.INT.isSubclassOf(ClassInfo.LONG));
    }

    @Test
    public void loadsClassesWithFallbacks() throws Exception {
        // A dotted nested name is found as Map$Entry.
        assertEquals("java.util.Map$Entry", resolver.loadClass("java.util.Map.Entry", false).getName());
        TypeLookup lookup = resolver;
        // Through TypeLookup, a slash name gives the same ClassInfo the context holds.
        assertSame(context.getClassInfo("java.lang.String"), lookup.findClass("java/lang/String"));
        try {
            // A bare name fails while its package is not imported.
            resolver.loadClass("ArrayList", false);
            fail();
        } catch (VisitException expected) {
        }
        context.importPackage("java.util");
        // the failure is cached: the name fails again although the package is now imported
        try {
            resolver.loadClass("ArrayList", false);
            fail();
        } catch (VisitException expected) {
        }
        // HashMap, first tried after the import, resolves through it, and a second call yields the
        // context's instance.
        assertEquals("java.util.HashMap", resolver.loadClass("HashMap", false).getName());
        assertSame(context.getClassInfo("java.util.HashMap"), resolver.loadClass("HashMap", false));
        // findClassByChain reads a chain of identifiers as a dotted name and also reaches the
        // nested Map$Entry.
        Composite chain = new Composite(new IdentifierNode("java"), new Composite(new IdentifierNode("util"),
                new Composite(new IdentifierNode("Map"), new Composite(new IdentifierNode("Entry")))));
        assertEquals("java.util.Map$Entry", resolver.findClassByChain(chain).getName());
    }

    /**
     * Passes null for the two arguments that the last call in resolvesMethods fills with a class
     * and a known member.
     */
    private MemberMatch resolve(String name, int[] kinds, int[] dims, String[] classes) throws Exception {
        return resolver.resolveMethod(context.getClassInfo(SAMPLE), null, null, name, kinds, dims, classes);
    }

    @Test
    public void resolvesMethods() throws Exception {
        // 324 is the code descriptorCode gives for 'I'; an argument of that kind matches take(int)
        // with score 0.
        MemberMatch exact = resolve("take", new int[] {324}, new int[] {0}, new String[1]);
        assertEquals("(I)V", exact.member.getDescriptor());
        assertEquals(0, exact.score);
        // Kind 334 still selects take(int), at score 1.
        MemberMatch widened = resolve("take", new int[] {334}, new int[] {0}, new String[1]);
        assertEquals("(I)V", widened.member.getDescriptor());
        assertEquals(1, widened.score);
        // 307 is the code descriptorCode gives for '['; here it is paired with class names, and
        // two Strings select pair(String, Object) at score 1.
        MemberMatch lowest = resolve("pair", new int[] {307, 307}, new int[2], new String[] {"java/lang/String", "java/lang/String"});
        assertEquals("(Ljava/lang/String;Ljava/lang/Object;)V", lowest.member.getDescriptor());
        assertEquals(1, lowest.score);
        // Sample's bridge compareTo(Object) is skipped: Comparable's own method is found
        MemberMatch bridge = resolve("compareTo", new int[] {307}, new int[1], new String[] {"java/lang/Object"});
        assertEquals("java.lang.Comparable", bridge.classInfo.getName());
        // the class name an array argument may stand for is hidden (""), so an array fits any class parameter
        assertEquals(1, resolve("one", new int[] {324}, new int[] {1}, new String[1]).score);
        // A wrong argument count, or kind 301, finds nothing and returns null.
        assertNull(resolve("take", new int[] {324, 324}, new int[2], new String[2]));
        assertNull(resolve("take", new int[] {301}, new int[1], new String[1]));

        MemberInfo known = widened.member;
        // Given the class and member already found, resolution returns that same member.
        MemberMatch kept = resolver.resolveMethod(widened.classInfo, widened.classInfo, known, "take", new int[] {334}, new int[1], new String[1]);
        assertSame(known, kept.member);
    }

    @Test
    public void resolvesFields() throws Exception {
        Node node = new IdentifierNode("here");
        // A slash name with $ finds the static field LIMIT.
        assertEquals("LIMIT", resolver.resolveMember("selrovo/ClassModelTest$Sample", new IdentifierNode("LIMIT"), node).getName());
        try {
            // A dotted nested name fails here, and the exception carries the node passed in.
            resolver.resolveMember("selrovo.ClassModelTest.Sample", new IdentifierNode("LIMIT"), node);
            fail();
        } catch (ResolutionException e) {
            assertSame(node, e.getNode());
            // no nested-class fallback here; the separator between class and field is hidden ("")
            assertEquals("selrovo.ClassModelTest.SampleLIMIT", e.getMessage());
        }
        try {
            // The message joins the class name and the field name.
            resolver.resolveMember(SAMPLE, new IdentifierNode("missing"), node);
            fail();
        } catch (ResolutionException e) {
            assertEquals("selrovo/ClassModelTest$Samplemissing", e.getMessage());
        }
        // findMember returns the instance field count, which is not static.
        assertFalse(resolver.findMember("selrovo/ClassModelTest$Sample", new IdentifierNode("count")).isStatic());
        try {
            // findMemberStrict throws VisitException both for a missing field and for an unknown
            // class.
            resolver.findMemberStrict(SAMPLE, new IdentifierNode("missing"));
            fail();
        } catch (VisitException e) {
            assertEquals("missing", e.getMessage()); // the message's prefix is hidden ("")
        }
        try {
            resolver.findMemberStrict("no.such.Clazz", new IdentifierNode("count"));
            fail();
        } catch (VisitException expected) {
        }
    }

    @Test
    public void answersStaticQueries() throws Exception {
        ClassInfo string = context.getClassInfo("java.lang.String");
        // ClassResolver.getSuperclass throws for Object rather than returning null, with the class
        // name as message.
        assertEquals("java.lang.Object", ClassResolver.getSuperclass(string).getName());
        try {
            ClassResolver.getSuperclass(context.getClassInfo("java.lang.Object"));
            fail();
        } catch (VisitException e) {
            assertEquals("java.lang.Object", e.getMessage()); // hidden prefix reads ""
        }
        // The lookup succeeds for Comparable and fails for Runnable, with a message joining both
        // names.
        assertEquals("java.lang.Comparable", ClassResolver.findInnerClass(string, "java.lang.Comparable").getName());
        try {
            ClassResolver.findInnerClass(string, "java.lang.Runnable");
            fail();
        } catch (VisitException e) {
            assertEquals("java.lang.Runnablejava.lang.String", e.getMessage()); // hidden texts read ""
        }
        // modifierFlags reads a Composite chain of IntValue nodes; the test expects 0x9 from these
        // three values.
        Composite mods = new Composite(new IntValue(332), new Composite(new IntValue(335), new Composite(new IntValue(999))));
        assertEquals(0x9, ClassResolver.modifierFlags(mods));
        // descriptorCode maps 'I' to 324 and '[' to 307, and throws for an unknown character.
        assertEquals(324, ClassResolver.descriptorCode('I'));
        assertEquals(307, ClassResolver.descriptorCode('['));
        try {
            ClassResolver.descriptorCode('X');
            fail();
        } catch (VisitException expected) {
        }
    }

    @Test
    public void resolvesArrayNamesWithHiddenSuffix() throws Exception {
        // the array suffix is hidden (""), so a class name stays the class itself
        assertEquals("java.lang.String", resolver.resolveArrayClass(307, 1, "java.lang.String").getName());
        // and primitive names are hidden too: the name looked up is "", which is unknown
        try {
            resolver.resolveArrayClass(324, 1, null);
            fail();
        } catch (VisitException expected) {
        }
    }
}
