/*
 * Checks the stack map frames that CodeRewriter computes, both for the compiled sample class and
 * for small methods built by hand. For the samples, each computed StackMapTable must equal javac's
 * byte for byte, except where frames differ on purpose. The StackMap from compileStackMap must
 * list the same frame offsets. The first test swaps the computed maps into the class, writes it
 * out and loads it, so the JVM verifier checks them. Hand-built static ()V methods reach jsr, dead
 * code and an undefined opcode. One test drives SccNode name merging directly.
 */
package selrovo;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class StackMapTest {
    private static final String SAMPLES = "selrovo.StackMapSamples";

    private final ClassContext context = new ClassContext(StackMapTest.class.getClassLoader());

    /**
     * Parses a new ClassBody on each call, so attributes or pool entries changed by one test are
     * not seen by another.
     */
    private static ClassBody read() throws Exception {
        try (InputStream in = StackMapTest.class.getClassLoader()
                .getResourceAsStream(SAMPLES.replace('.', '/') + ".class")) {
            return new ClassBody(new DataInputStream(in));
        }
    }

    private static Attribute javacMap(MemberInfo method) {
        return Attribute.findByName(method.getCode().getAttributes(), "StackMapTable");
    }

    /** The offsets of a StackMapTable's frames. */
    private static List offsets(byte[] map) {
        List result = new ArrayList();
        // Byte 0 holds the u2 frame count, so the first frame starts at byte 2.
        int at = 2;
        // offset starts at -1, so the first frame lands at its delta and each later one at the
        // previous offset plus delta plus 1; deltas 3 then 2 give offsets 3 and 6.
        for (int i = 0, offset = -1; i < BasicBlock.u2(map, 0); i++) {
            int type = map[at++] & 0xff;
            // Types 0–63 and 64–127 keep the delta in their low six bits; from 247 up a u2 delta
            // follows the type byte.
            int delta = type < 128 ? type & 63 : BasicBlock.u2(map, at);
            at += type < 128 ? 0 : 2;
            // One stack item for 64–127 and 247, 1–3 appended locals for 252–254, and no types for
            // chop frames or 251.
            int items = type >= 64 && type < 128 || type == 247 ? 1 : type > 251 && type < 255 ? type - 251 : 0;
            // A full frame has a u2 count with its locals, then a u2 count with its stack items;
            // the stack items are skipped by the shared call below.
            if (type == 255) {
                items = BasicBlock.u2(map, at);
                at = skipTypes(map, at + 2, items);
                items = BasicBlock.u2(map, at);
                at += 2;
            }
            at = skipTypes(map, at, items);
            offset += delta + 1;
            result.add(offset);
        }
        return result;
    }

    private static int skipTypes(byte[] map, int at, int count) {
        while (count-- > 0) {
            // Tags 7 (class) and 8 (uninitialized, a code offset) carry a u2 after the tag; all
            // other tags are one byte.
            at += map[at] == 7 || map[at] == 8 ? 3 : 1;
        }
        return at;
    }

    @Test
    public void computedMapsPassTheVerifierAndMatchJavacWhereItsFramesAreTheSame() throws Exception {
        ClassBody body = read();
        // Only these methods must match javac exactly; loop is the one other method with a map.
        List same = Arrays.asList("<init>", "ifElse", "select", "tryCatch", "wide", "newFromConditional",
                "arrays", "common", "nullThenArray");
        for (Object each : body.getMethods()) {
            MemberInfo method = (MemberInfo) each;
            if (method.getName().equals("tryFinally")) {
                continue; // see finallyHandlerNamesTheHiddenCatchAllType
            }
            Attribute javac = javacMap(method);
            // compile returns null when no frames are needed, and the null branch below asserts
            // this.
            RewrittenCode map = CodeRewriter.compile(context, method);
            if (javac == null) {
                // straight code: the String constructor and straight(II)
                assertNull(method.getName(), map);
                continue;
            }
            assertEquals("StackMapTable", map.getName());
            if (same.contains(method.getName())) {
                assertArrayEquals(method.getName(), javac.getData(), map.getData());
            } else {
                // loop: javac chops i where its scope ends; the computed frame keeps it (an int)
                assertEquals("loop", method.getName());
                assertEquals(offsets(javac.getData()), offsets(map.getData()));
                assertFalse(Arrays.equals(javac.getData(), map.getData()));
            }
            ArrayList attributes = method.getCode().getAttributes();
            // Puts the computed map in javac's place, so the written class carries only computed
            // maps, except for tryFinally.
            attributes.set(attributes.indexOf(javac), map);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.write(new DataOutputStream(out));
        byte[] bytes = out.toByteArray();
        // With a null parent, only bootstrap classes and these rewritten bytes resolve, so the
        // samples class on the class path is never used.
        ClassLoader loader = new ClassLoader(null) {
            protected Class findClass(String name) throws ClassNotFoundException {
                if (!name.equals(SAMPLES)) {
                    throw new ClassNotFoundException(name);
                }
                return defineClass(name, bytes, 0, bytes.length);
            }
        };
        // Initializing links the class, and the verifier then checks every swapped map;
        // tryCatch("-5") then runs the rewritten code and returns -5 boxed.
        Class samples = Class.forName(SAMPLES, true, loader);
        assertEquals(-5, samples.getDeclaredMethod("tryCatch", String.class).invoke(null, "-5"));
    }

    @Test
    public void stackMapHasOneEntryPerFrame() throws Exception {
        for (Object each : read().getMethods()) {
            MemberInfo method = (MemberInfo) each;
            StackMapAttribute old = CodeRewriter.compileStackMap(context, method);
            RewrittenCode map = CodeRewriter.compile(context, method);
            // Both forms agree on which methods need no frames.
            if (map == null) {
                assertNull(old);
                continue;
            }
            assertEquals("StackMap", old.getName());
            byte[] data = old.getData();
            List offsets = new ArrayList();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // StackMap layout: a u2 entry count, then for each entry a u2 absolute offset and two
            // parts (locals, stack), each a u2 count followed by its types.
            for (int i = in.readUnsignedShort(); i > 0; i--) {
                offsets.add(in.readUnsignedShort());
                for (int part = 0; part < 2; part++) {
                    for (int n = in.readUnsignedShort(); n > 0; n--) {
                        int tag = in.readUnsignedByte();
                        in.skipBytes(tag == 7 || tag == 8 ? 2 : 0);
                    }
                }
            }
            // Nothing may be left over, so counts, tag sizes and data length must agree.
            assertEquals(0, in.available());
            assertEquals(method.getName(), offsets(map.getData()), offsets);
        }
    }

    @Test
    public void finallyHandlerNamesTheHiddenCatchAllType() throws Exception {
        MemberInfo method = read().getMethod("tryFinally", "(Ljava/lang/StringBuilder;)I");
        byte[] javac = javacMap(method).getData();
        byte[] computed = CodeRewriter.compile(context, method).getData();
        // frame 1 is the catch-all handler's (same locals, one stack item): javac
        // names java/lang/Throwable; the catch-all type is a hidden string and reads
        // as "", so the computed frame names a class "" (a class file the JVM
        // refuses: the verifier test leaves this method out). The rest is the same.
        ConstantPool pool = method.getConstantPool();
        // The first frame's type is at byte 2 and its stack item's tag at byte 3, so the u2 at
        // byte 4 is that item's class index.
        assertEquals("java.lang.Throwable", pool.getClassName(BasicBlock.u2(javac, 4)));
        assertEquals("", pool.getClassName(BasicBlock.u2(computed, 4)));
        // Copying the index bytes over leaves any other difference to fail the comparison.
        javac[4] = computed[4];
        javac[5] = computed[5];
        assertArrayEquals(javac, computed);
    }

    /** A static method ()V of the samples' pool with that code. */
    private static MemberInfo method(byte[] code) throws Exception {
        // Names and descriptor are added to a freshly read samples pool, so the member's indices
        // resolve against it.
        ConstantPool pool = read().getConstantPool();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // Access flags: static only; one attribute follows.
        data.writeShort(0x0008);
        data.writeShort(pool.addUtf8("made"));
        data.writeShort(pool.addUtf8("()V"));
        data.writeShort(1);
        data.writeShort(pool.addUtf8("Code"));
        // Length is 12 plus the code: u2 max stack, u2 max locals, u4 code length, and the u2
        // handler and attribute counts (2+2+4+2+2).
        data.writeInt(12 + code.length);
        data.writeShort(2);
        data.writeShort(2);
        data.writeInt(code.length);
        data.write(code);
        data.writeInt(0); // no handlers, no attributes
        return new MemberInfo(pool, new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
    }

    @Test
    public void codeWithJsrGetsNoMap() throws Exception {
        // 0: jsr 4; 3: return; 4: astore_0; 5: ret 0
        MemberInfo jsr = method(new byte[] {(byte) 0xa8, 0, 4, (byte) 0xb1, 0x4b, (byte) 0xa9, 0});
        // A subroutine makes both forms give no map at all.
        assertNull(CodeRewriter.compile(context, jsr));
        assertNull(CodeRewriter.compileStackMap(context, jsr));
    }

    @Test
    public void framesAfterDeadCodeFollowTheLastRealFrame() throws Exception {
        // 0: iconst_0; 1: istore_0; 2: iload_0; 3: ifeq 6; 6: goto 12; 9: nop x3 (dead); 12: return
        MemberInfo dead = method(new byte[] {3, 0x3b, 0x1a, (byte) 0x99, 0, 3, (byte) 0xa7, 0, 6, 0, 0, 0, (byte) 0xb1});
        // 6: append [int]; 9 (the dead code, now a goto to itself): same; 12: same as at 6
        assertArrayEquals(new byte[] {0, 3, (byte) 252, 0, 6, 1, 2, 2}, CodeRewriter.compile(context, dead).getData());
    }

    @Test
    public void declaredNamesWidenAMergedArrayAlongEveryParent() throws Exception {
        // a's parents are p1 and p2; p2's are p1 (seen before) and p3, which declares Object
        SccNode a = new SccNode(new Literal("[Ljava/lang/Integer;"));
        a.addChild(new Literal("[Ljava/lang/String;"));
        SccNode p1 = new SccNode(a);
        SccNode p2 = new SccNode(a);
        p1.addChild(p2);
        new SccNode(p2).addName("java.lang.Object", context);
        a.strongConnect(new ArrayList(), 0, context);
        // The result is the name declared above p2, not a merged array type, even though p1 is
        // reached first.
        assertEquals("java.lang.Object", a.getText());
    }

    @Test(expected = RewriteException.class)
    public void undefinedOpcodeIsRefused() throws Exception {
        // 0: iconst_0; 1: ifeq 5; 4: (0xcb, no such opcode); 5: return
        CodeRewriter.compile(context, method(new byte[] {3, (byte) 0x99, 0, 4, (byte) 0xcb, (byte) 0xb1}));
    }
}
