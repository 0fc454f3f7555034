/*
 * Checks InstructionRewriter on ArraySamples' compiled methods. Every array load and store with a
 * non-empty name becomes an invokestatic on OWNER, aaload gains a checkcast, branch targets and
 * exception ranges move with the code, and the class still writes and reads back. A second test
 * shows the rewriter failing on late, and a third drives ValueType joins that yield a MergedType.
 * Class files come through ClassContext, and method picks members by name.
 */
package selrovo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ArrayRewriteTest {
    private static final String OWNER = "selrovo.ArraySamples";
    // the replacement names by opcode; saload's is "" so saload stays
    private static final String[] LOADS = {"iaload", "laload", "faload", "daload", "aaload", "baload", "caload", ""};
    private static final String[] STORES = {"iastore", "lastore", "fastore", "dastore", "aastore", "bastore", "castore", "sastore"};
    /**
     * Returns the two arrays' entries in opcode order, so LOADS[op - 46] and STORES[op - 79] name
     * the replacement for each opcode.
     */
    private static final Signatures NAMES = new Signatures() {
        public String iaload() { return LOADS[0]; }
        public String laload() { return LOADS[1]; }
        public String faload() { return LOADS[2]; }
        public String daload() { return LOADS[3]; }
        public String aaload() { return LOADS[4]; }
        public String baload() { return LOADS[5]; }
        public String caload() { return LOADS[6]; }
        public String saload() { return LOADS[7]; }
        public String iastore() { return STORES[0]; }
        public String lastore() { return STORES[1]; }
        public String fastore() { return STORES[2]; }
        public String dastore() { return STORES[3]; }
        public String aastore() { return STORES[4]; }
        public String bastore() { return STORES[5]; }
        public String castore() { return STORES[6]; }
        public String sastore() { return STORES[7]; }
    };

    @Test
    public void arrayAccessesBecomeStaticCallsWithCastsAndTargetsStay() throws Exception {
        ClassInfo info = new ClassContext().getClassInfo(OWNER);
        ClassBody body = info.getBody();
        ConstantPool pool = body.getConstantPool();
        CodeAttribute code = method(body, "mix").getCode();
        // Old bytes and exception entries are copied because the same CodeAttribute is inspected
        // again after transform.
        byte[] before = code.getBytes().clone();
        List oldTable = new ArrayList();
        for (int i = 0; i < code.getExceptionTable().size(); i++) {
            oldTable.add(((int[]) code.getExceptionTable().get(i)).clone());
        }
        InstructionRewriter rewriter = new InstructionRewriter(null, OWNER, NAMES);
        rewriter.reset();
        rewriter.transform(pool, info, method(body, "mix"));

        byte[] after = code.getBytes();
        // Maps each old instruction offset to its new one; the extra last slot holds the code end,
        // which an exception range may reference.
        int[] moved = new int[before.length + 1];
        List casts = new ArrayList();
        int at = 0;
        // Walks old and new code in step, matching each old instruction to the one at the same
        // position in the new code.
        for (int pc = 0; pc < before.length; pc += BasicBlock.lengthAt(before, pc)) {
            moved[pc] = at;
            int op = before[pc] & 0xff;
            // Opcodes 46 to 53 are the loads iaload to saload and 79 to 86 the matching stores;
            // anything else, and saload with its empty name, must appear unchanged.
            String name = op >= 46 && op <= 53 ? LOADS[op - 46] : op >= 79 && op <= 86 ? STORES[op - 79] : "";
            if (name.equals("")) {
                assertEquals(op, after[at] & 0xff);
                at += BasicBlock.lengthAt(after, at);
                continue;
            }
            // 184 is invokestatic; its u2 operand must name OWNER, the expected method name and an
            // empty descriptor.
            assertEquals(184, after[at] & 0xff);
            int ref = BasicBlock.u2(after, at + 1);
            assertEquals(OWNER, pool.getMethodrefClassName(ref));
            assertEquals(name, pool.getMethodrefName(ref));
            assertEquals("", pool.getMethodrefDescriptor(ref));
            at += 3;
            // Opcode 50, aaload, must be followed by a checkcast (192), whose class is recorded
            // for the order check below.
            if (op == 50) {
                assertEquals(192, after[at] & 0xff);
                casts.add(pool.getClassName(BasicBlock.u2(after, at + 1)));
                at += 3;
            }
            // Zero bytes after a replacement are skipped as nop padding before the next
            // instruction.
            while (after[at] == 0) {
                at++;
            }
        }
        // The walk must end exactly at the new code length.
        moved[before.length] = at;
        assertEquals(after.length, at);
        // These are mix's aaloads in bytecode order: names[0], named[0], shapes[0] and names[0]
        // again.
        assertEquals(Arrays.asList("java.lang.String", "selrovo.ArraySamples$Named",
                "selrovo.ArraySamples$Shape", "java.lang.String"), casts);
        // Each branch or switch target must now point at the moved copy of its old target.
        for (int pc = 0; pc < before.length; pc += BasicBlock.lengthAt(before, pc)) {
            int[] was = BasicBlock.targetsAt(before, pc);
            int[] now = BasicBlock.targetsAt(after, moved[pc]);
            for (int i = 0; i < was.length; i++) {
                assertEquals(moved[was[i]], now[i]);
            }
        }
        // Start, end and handler are remapped, while the fourth entry, the catch type, stays
        // unchanged.
        for (int i = 0; i < oldTable.size(); i++) {
            int[] was = (int[]) oldTable.get(i);
            int[] now = (int[]) code.getExceptionTable().get(i);
            assertArrayEquals(new int[] {moved[was[0]], moved[was[1]], moved[was[2]], was[3]}, now);
        }
        // Writing the class and parsing it again must give back the rewritten code.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.write(new DataOutputStream(out));
        ClassBody back = new ClassBody(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
        assertArrayEquals(after, method(back, "mix").getCode().getBytes());
    }

    @Test
    public void aaloadAfterARewrittenAccessCannotBeTyped() throws Exception {
        // the replacement's descriptor is hidden (""), so the analysis cannot step over the call
        ClassInfo info = new ClassContext().getClassInfo(OWNER);
        try {
            new InstructionRewriter(null, OWNER, NAMES).transform(info.getBody().getConstantPool(), info,
                    method(info.getBody(), "late"));
            fail();
        } catch (ConversionException e) {
            assertTrue(e.getCause() instanceof RewriteException);
        }
    }

    @Test
    public void mergedTypeOfClassesSharingTwoInterfaces() throws Exception {
        ClassContext context = new ClassContext();
        ValueType red = ValueType.of(context.getClassInfo(OWNER + "$Red"));
        ValueType blue = ValueType.of(context.getClassInfo(OWNER + "$Blue"));
        ValueType merged = red.intersect(blue);
        assertTrue(merged instanceof MergedType);
        assertEquals(blue.intersect(red), merged);
        // Until it is resolved, the merged type's head is Object.
        assertEquals("java.lang.Object", merged.head().getName());
        // the separator is a hidden string (""), and the last two characters are cut
        assertEquals(OWNER + "$Named" + OWNER + "$Siz", merged.toString());
        // The test expects this merge to throw, with an empty message.
        try {
            merged.merge(red);
            fail();
        } catch (UnsupportedOperationException e) {
            assertEquals("", e.getMessage());
        }
        // Using the merged value where Named is expected succeeds and resolves it to Named, which
        // changes its head and its text.
        assertTrue(ValueType.of(context.getClassInfo(OWNER + "$Named")).merge(merged));
        assertEquals(OWNER + "$Named", merged.head().getName());
        assertEquals(OWNER + "$Named", merged.toString());
        // Once resolved, it no longer equals a fresh join of the two classes.
        assertFalse(merged.equals(blue.intersect(red)));
    }

    /**
     * Linear search by name only: the first method with that name is taken, and a missing one
     * fails the test.
     */
    private static MemberInfo method(ClassBody body, String name) {
        for (int i = 0; i < body.getMethods().size(); i++) {
            MemberInfo member = (MemberInfo) body.getMethods().get(i);
            if (member.getName().equals(name)) {
                return member;
            }
        }
        throw new AssertionError(name);
    }
}
