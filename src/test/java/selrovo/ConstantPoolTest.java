/*
 * Checks ConstantPool as a class-file constant table. Adding an entry returns its index and reuses
 * the index of an equal entry, and typed getters read values back. The table writes and parses the
 * class-file pool format byte for byte, and entries can be copied into another pool or renamed.
 * read() and bytes() convert between a pool and its serialized form. sample() supplies one pool
 * holding each entry kind for the round-trip and dump tests.
 */
package selrovo;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import org.junit.Test;

public class ConstantPoolTest {

    private static byte[] bytes(ConstantPool pool) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pool.writeTo(new DataOutputStream(out));
        return out.toByteArray();
    }

    private static ConstantPool read(byte[] data) throws IOException {
        // Parses bytes that begin with the entry count, as a class file does after magic and
        // version.
        return new ConstantPool(new DataInputStream(new ByteArrayInputStream(data)));
    }

    /** A pool with one entry of each kind. */
    private static ConstantPool sample() {
        ConstantPool pool = new ConstantPool("a.Foo");
        int c = pool.addClass("java.lang.String");
        pool.addFieldref(c, "f", "I");
        int m = pool.addMethodref(c, "length", "()I");
        // Class names are accepted in slash form as well as dotted form.
        pool.addInterfaceMethodref(pool.addClass("java/util/List"), "size", "()I");
        pool.addString("text");
        pool.addInteger(-7);
        pool.addFloat(1.5f);
        pool.addLong(1L << 40);
        pool.addDouble(2.25);
        // The handle refers to the methodref above and the invokedynamic to bootstrap index 0, so
        // every kind of entry is present.
        pool.addMethodHandle(ConstantPool.REF_INVOKE_VIRTUAL, m);
        pool.addMethodType(pool.addUtf8("(I)V"));
        pool.addInvokeDynamic(0, pool.addNameAndType("run", "()Ljava/lang/Runnable;"));
        return pool;
    }

    @Test
    public void addsEachKindOnceAndReadsItBack() {
        ConstantPool pool = new ConstantPool("a.Foo");
        assertEquals("a.Foo", pool.getThisClassName());
        // Adding this class again, even in slash form, returns the index the constructor created.
        assertEquals(pool.getThisClass(), pool.addClass("a/Foo"));
        int c = pool.addClass("java.lang.String");
        int f = pool.addFieldref(c, "f", "I");
        int m = pool.addMethodref(c, "length", "()I");
        int im = pool.addInterfaceMethodref(pool.addClass("java.util.List"), "size", "()I");
        int s = pool.addString("text");
        int i = pool.addInteger(-7);
        int fl = pool.addFloat(1.5f);
        int l = pool.addLong(5L);
        int after = pool.getCount();
        int d = pool.addDouble(2.25);
        // One double fills two index slots, so the count grows by 2.
        assertEquals(after + 2, pool.getCount());
        int mh = pool.addMethodHandle(ConstantPool.REF_INVOKE_STATIC, m);
        int mt = pool.addMethodType(pool.addUtf8("(I)V"));
        int nat = pool.addNameAndType("run", "()V");
        int indy = pool.addInvokeDynamic(3, nat);

        // Adding an equal entry returns the earlier index instead of appending.
        assertEquals(f, pool.addFieldref(c, "f", "I"));
        assertEquals(m, pool.addMethodref(c, "length", "()I"));
        assertEquals(s, pool.addString("text"));
        assertEquals(l, pool.addLong(5L));
        assertEquals(d, pool.addDouble(2.25));
        assertEquals(indy, pool.addInvokeDynamic(3, nat));
        // Both the value and the tag are compared: -1.5f differs from 1.5f, and an interface
        // methodref with a methodref's class, name and descriptor is a separate entry.
        assertNotEquals(fl, pool.addFloat(-1.5f));
        assertNotEquals(m, pool.addInterfaceMethodref(c, "length", "()I"));

        // Class names are returned in dotted form.
        assertEquals("java.lang.String", pool.getFieldrefClassName(f));
        assertEquals("f", pool.getFieldrefName(f));
        assertEquals("()I", pool.getMethodrefDescriptor(m));
        assertEquals("java.util.List", pool.getInterfaceMethodClassName(im));
        assertEquals("size", pool.getInterfaceMethodName(im));
        assertEquals(ConstantPool.TAG_INTERFACE_METHODREF, pool.getTag(im));
        assertEquals("text", pool.getValue(s));
        assertEquals(Integer.valueOf(-7), pool.getValue(i));
        assertEquals(1.5f, pool.getFloat(fl), 0f);
        assertEquals(Long.valueOf(5L), pool.getValue(l));
        assertEquals(2.25, pool.getDouble(d), 0);
        assertEquals(ConstantPool.REF_INVOKE_STATIC, pool.getMethodHandleKind(mh));
        assertEquals(m, pool.getMethodHandleRef(mh));
        assertEquals("(I)V", pool.getUtf8(pool.getMethodTypeDescriptor(mt)));
        assertEquals(3, pool.getInvokeDynamicBootstrap(indy));
        assertEquals("()V", pool.getInvokeDynamicDescriptor(indy));
    }

    @Test
    public void readsAndRewritesARealClassFilePool() throws IOException {
        byte[] file;
        // The platform's own String.class supplies a pool of real entries.
        try (InputStream in = ClassLoader.getSystemResourceAsStream("java/lang/String.class")) {
            file = in.readAllBytes();
        }
        // Bytes 0 to 7 are the magic number and the version; the pool starts at offset 8.
        ConstantPool pool = read(Arrays.copyOfRange(file, 8, file.length));
        byte[] data = bytes(pool);
        // Rewriting reproduces the original pool bytes exactly, compared over the written length.
        assertArrayEquals(Arrays.copyOfRange(file, 8, 8 + data.length), data);
        assertTrue(pool.getClassNames().contains("java.lang.String"));
        // every kind of entry reads back, and adds find the entries read
        pool = sample();
        ConstantPool copy = read(bytes(pool));
        assertArrayEquals(bytes(pool), bytes(copy));
        // addLong on the original returns the index it already has, and the copy holds the same
        // value there, so parsing keeps indices.
        assertEquals(1L << 40, copy.getLong(pool.addLong(1L << 40)));
        // Parsing also rebuilds the lookup that adds use, so the copy finds the string it read
        // instead of appending a new one.
        assertEquals(pool.addString("text"), copy.addString("text"));
        assertEquals(pool.getCount(), copy.getCount());
    }

    @Test
    public void resolveCopiesEntryWithReferencesAndRenames() {
        ConstantPool src = new ConstantPool("a.Foo");
        int m = src.addMethodref(src.addClass("old.Name"), "make", "(Lold/Name;[Lold/Name;)Lold/Name;");
        int mh = src.addMethodHandle(ConstantPool.REF_INVOKE_STATIC, m);
        ConstantPool dest = new ConstantPool("b.Bar");
        HashMap map = new HashMap();
        map.put("old.Name", "fresh.Name");
        // resolve copies the handle and every entry it reaches into dest, renaming classes through
        // the map, also inside descriptors, e.g. [Lold/Name; becomes [Lfresh/Name;.
        int copied = src.resolve(mh, dest, map);
        int ref = dest.getMethodHandleRef(copied);
        assertEquals("fresh.Name", dest.getMethodrefClassName(ref));
        assertEquals("make", dest.getMethodrefName(ref));
        assertEquals("(Lfresh/Name;[Lfresh/Name;)Lfresh/Name;", dest.getMethodrefDescriptor(ref));
        // Resolving again returns the same dest index rather than a second copy.
        assertEquals(copied, src.resolve(mh, dest, map));
        // Index 0 refers to no entry and maps to 0.
        assertEquals(0, src.resolve(0, dest, map));
        // With a null map the class name is copied unchanged.
        assertEquals("old.Name", dest.getMethodrefClassName(src.resolve(m, dest, null)));
    }

    @Test
    public void replaceNameAndRemapRenameClassesArraysAndDescriptors() {
        ConstantPool pool = new ConstantPool("a.Foo");
        int c = pool.addClass("old.Name");
        int arr = pool.addClass("[[Lold/Name;");
        int nat = pool.addNameAndType("m", "(ILold/Name;)Lold/Name;");
        int mt = pool.addMethodType(pool.addUtf8("(Lold/Name;)V"));
        int plain = pool.addString("old/Name");
        // Takes the old name dotted and the new one slashed, then rewrites class entries, array
        // class descriptors, NameAndType descriptors and method types. String constants such as
        // plain are left as they are.
        pool.replaceName("old.Name", "new/Name");
        assertEquals("new.Name", pool.getClassName(c));
        assertEquals("[[Lnew/Name;", pool.getClassDescriptor(arr));
        assertEquals("(ILnew/Name;)Lnew/Name;", pool.getUtf8(pool.getNatDescriptorIndex(nat)));
        assertEquals("(Lnew/Name;)V", pool.getUtf8(pool.getMethodTypeDescriptor(mt)));
        assertEquals("old/Name", pool.getStringValue(plain));
        // The lookup follows the rename: new.Name finds c, while old.Name now gets a fresh entry.
        assertEquals(c, pool.addClass("new.Name"));
        assertNotEquals(c, pool.addClass("old.Name"));

        HashMap map = new HashMap();
        // The remap key is the slash form of the name and the value the dotted form.
        map.put("new/Name", "other.Name");
        pool.remap(map);
        assertEquals("other.Name", pool.getClassName(c));
        // getClassName reports an array class as the element name with one [] per dimension.
        assertEquals("other.Name[][]", pool.getClassName(arr));
        assertEquals("(Lother/Name;)V", pool.getUtf8(pool.getMethodTypeDescriptor(mt)));
        // The rewritten descriptor is found under its new text, so no new entry is added.
        assertEquals(nat, pool.addNameAndType("m", "(ILother/Name;)Lother/Name;"));
        Set names = pool.getClassNames();
        assertTrue(names.containsAll(Arrays.asList("a.Foo", "other.Name", "other.Name[][]", "old.Name")));
        // Exactly four names: this class, the renamed class, its array class and the old.Name
        // entry added after the rename.
        assertEquals(4, names.size());
    }

    @Test
    public void dumpPrintsALinePerEntry() {
        ConstantPool pool = sample();
        StringWriter out = new StringWriter();
        pool.dump(new PrintWriter(out));
        String[] lines = out.toString().split("\\R");
        // One line for each index from 1 to count - 1.
        assertEquals(pool.getCount() - 1, lines.length);
        // The constructor's own entries come first: the Utf8 name at 1, then the Class that points
        // to it at 2.
        assertEquals("1 Utf8 \"a/Foo\"", lines[0]);
        assertEquals("2 Class #1", lines[1]);
    }

    @Test(expected = IOException.class)
    public void unknownTagIsRefused() throws IOException {
        // Count 3, an Integer entry (tag 3, value 1), then tag 2, which the class-file format
        // leaves unassigned, so reading fails.
        read(new byte[] {0, 3, 3, 0, 0, 0, 1, 2, 0, 0});
    }
}
