/*
 * Drives MethodCallCompiler over hand-built syntax trees and checks the bytecode it writes into
 * one CodeBuilder. Each test first calls compiler(...) to create the compiler and declare the
 * arguments. It may then add calls, arguments or a handler before compiling a body with the shared
 * sink. ops() turns the emitted bytes back into mnemonic text through the OPS table and the
 * constant pool. run() wraps the same bytes and pool in a minimal class file, loads it and invokes
 * it, so each test checks both the instruction text and the runtime result; JUnit makes a new
 * instance per test, so context, builder and sink start empty each time.
 */
package selrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import org.junit.Test;

/**
 * Compiles bodies the way a caller of MethodCallCompiler does and checks the instructions.
 * Code without hidden strings (each reads "" in this build) also runs, as the static method
 * m of a class built here.
 */
public class CompilerTest {
    /**
     * Mnemonics in JVM opcode order, so the array index is the opcode value, from nop at 0 to
     * checkcast at 192.
     */
    private static final String[] OPS = ("nop aconst_null iconst_m1 iconst_0 iconst_1 iconst_2"
            + " iconst_3 iconst_4 iconst_5 lconst_0 lconst_1 fconst_0 fconst_1 fconst_2 dconst_0"
            + " dconst_1 bipush sipush ldc ldc_w ldc2_w iload lload fload dload aload iload_0 iload_1"
            + " iload_2 iload_3 lload_0 lload_1 lload_2 lload_3 fload_0 fload_1 fload_2 fload_3"
            + " dload_0 dload_1 dload_2 dload_3 aload_0 aload_1 aload_2 aload_3 iaload laload faload"
            + " daload aaload baload caload saload istore lstore fstore dstore astore istore_0"
            + " istore_1 istore_2 istore_3 lstore_0 lstore_1 lstore_2 lstore_3 fstore_0 fstore_1"
            + " fstore_2 fstore_3 dstore_0 dstore_1 dstore_2 dstore_3 astore_0 astore_1 astore_2"
            + " astore_3 iastore lastore fastore dastore aastore bastore castore sastore pop pop2 dup"
            + " dup_x1 dup_x2 dup2 dup2_x1 dup2_x2 swap iadd ladd fadd dadd isub lsub fsub dsub imul"
            + " lmul fmul dmul idiv ldiv fdiv ddiv irem lrem frem drem ineg lneg fneg dneg ishl lshl"
            + " ishr lshr iushr lushr iand land ior lor ixor lxor iinc i2l i2f i2d l2i l2f l2d f2i"
            + " f2l f2d d2i d2l d2f i2b i2c i2s lcmp fcmpl fcmpg dcmpl dcmpg ifeq ifne iflt ifge ifgt"
            + " ifle if_icmpeq if_icmpne if_icmplt if_icmpge if_icmpgt if_icmple if_acmpeq if_acmpne"
            + " goto jsr ret tableswitch lookupswitch ireturn lreturn freturn dreturn areturn return"
            + " getstatic putstatic getfield putfield invokevirtual invokespecial invokestatic"
            + " invokeinterface invokedynamic new newarray anewarray arraylength athrow checkcast")
            .split(" ");
    /**
     * Descriptor prefix for m(int, String); callers append the return type, e.g. J gives
     * (ILjava/lang/String;)J.
     */
    private static final String INT_STRING = "(ILjava/lang/String;)";

    private final ClassContext context = new ClassContext();
    /**
     * The pool is created for selrovo.Gen, the same class name run() defines, so its this-class
     * entry matches the class that is loaded.
     */
    private final CodeBuilder code = new CodeBuilder(new ConstantPool("selrovo.Gen"));
    private final CodeSink sink = new CodeSink();
    /**
     * Set by compiler(...) or directly by a test; error() and run() read it, so one of those must
     * happen first.
     */
    private MethodCallCompiler compiler;

    // A static method (int, String): arguments $1 and $2, array name $args, owner name $$
    private MethodCallCompiler compiler(ClassInfo returnType) throws Exception {
        // The new compiler is also stored in the field, so later defineCall, compile and
        // getMaxLocals calls reach the same instance.
        compiler = new MethodCallCompiler(code, returnType, context);
        // true declares a static method, so $1 sits in local 0 and $2 in local 1, as the expected
        // iload_0 and aload_1 show.
        compiler.defineMethods(new ClassInfo[] {ClassInfo.INT, type("java.lang.String")}, true,
                "$", "$args", "$$", sink);
        return compiler;
    }

    @Test
    public void returnsArgumentPlusConstant() throws Exception {
        // The long constant is too large for an int, and the expected text shows it loaded with
        // ldc2_w from the pool.
        compiler(ClassInfo.LONG).compile(ret(new BinaryNode('+', name("$1"), new LongValue(5000000000L, 403))), sink);
        // the int argument is widened before the long constant is pushed
        assertEquals("iload_0; i2l; ldc2_w 5000000000; ladd; lreturn", ops());
        // 35 widened to long plus 5000000000 gives 5000000035, which comes back boxed as a Long.
        assertEquals(5000000035L, run(INT_STRING + "J", 35, "x"));
    }

    @Test
    public void callsStaticAndVirtualMethods() throws Exception {
        // Math.max($1, $2.indexOf('c')): max(II) among the overloads, indexOf(I) takes the char
        Node indexOf = call(name("$2"), "indexOf", new LongValue('c', 401));
        compiler(ClassInfo.INT).compile(ret(call(classRef("java.lang.Math"), "max", name("$1"), indexOf)), sink);
        assertEquals("iload_0; aload_1; bipush 99; invokevirtual java/lang/String.indexOf(I)I; "
                + "invokestatic java/lang/Math.max(II)I; ireturn", ops());
        // With $1 = -1 and "abc".indexOf('c') = 2, max(-1, 2) is 2.
        assertEquals(2, run(INT_STRING + "I", -1, "abc"));
    }

    @Test
    public void receiverIsArgumentZero() throws Exception {
        compiler = new MethodCallCompiler(code, type("java.lang.Object"), context);
        // false declares an instance method, so local 0 holds the receiver, named $0, ahead of the
        // int argument.
        compiler.defineMethods(new ClassInfo[] {ClassInfo.INT}, false, "$", "$args", "$$", sink);
        compiler.compile(ret(name("$0")), sink);
        assertEquals("aload_0; areturn", ops());
    }

    @Test
    public void superCallIsConvertedToReturnType() throws Exception {
        // Registers proceed with a long result and a null fourth argument; the expected text shows
        // that such a call emits no invoke, only its argument loaded and widened.
        compiler(ClassInfo.LONG).defineCall(ClassInfo.LONG, "proceed", null, sink);
        compiler.compile(ret(call(null, "proceed", name("$1"))), sink);
        assertEquals("iload_0; i2l; lreturn", ops());
        // The int 7 passes through unchanged and returns as 7L.
        assertEquals(7L, run(INT_STRING + "J", 7, "x"));
    }

    @Test
    public void handlerCompilesItsCall() throws Exception {
        // The handler takes over code generation for calls to twice: collectStack pushes the
        // arguments, then the handler emits opcodes 89 and 96, which the OPS table names dup and
        // iadd.
        compiler(ClassInfo.INT).setHandler((c, b, args) -> {
            c.collectStack(args, new int[1], new int[1], new String[1]);
            b.emit(89);
            b.emit(96);
        }, "twice");
        compiler.compile(ret(new ExprNode(name("twice"), list(name("$1")))), sink);
        assertEquals("iload_0; dup; iadd; ireturn", ops());
        // 21 duplicated and added to itself gives 42.
        assertEquals(42, run(INT_STRING + "I", 21, "x"));
    }

    @Test
    public void assigningArrayNameUnpacksArguments() throws Exception {
        // Adds a third argument arr of type Object[], which takes local 2 after the two declared
        // ones, as the aload_2 below shows.
        compiler(ClassInfo.INT).defineArgument(type("java.lang.Object[]"), "arr", sink);
        // Assigning arr to $args copies each element back into its argument. Element 0 is cast to
        // Integer and unboxed into local 0. Element 1 is cast to String into local 1, and the
        // array reference left on the stack is popped.
        compiler.compile(list(new BinaryNode('=', name("$args"), name("arr")),
                ret(new BinaryNode('+', call(name("$2"), "length"), name("$1")))), sink);
        assertEquals("aload_2; dup; iconst_0; aaload; checkcast java/lang/Integer; "
                + "invokevirtual java/lang/Integer.intValue()I; istore_0; dup; iconst_1; aaload; "
                + "checkcast java/lang/String; astore_1; pop; aload_1; "
                + "invokevirtual java/lang/String.length()I; iload_0; iadd; ireturn", ops());
        // arr = {40, "ab"} overwrites the 0 and "" passed in, so the result is "ab".length() + 40
        // = 42.
        assertEquals(42, run("(ILjava/lang/String;[Ljava/lang/Object;)I",
                new Class<?>[] {int.class, String.class, Object[].class}, 0, "", new Object[] {40, "ab"}));
    }

    @Test
    public void namingArrayBoxesArguments() throws Exception {
        compiler(type("java.lang.Object[]")).compile(ret(name("$args")), sink);
        // the array's class and the wrapper constructor's name are hidden strings: not run
        assertEquals("iconst_2; anewarray ; dup; iconst_0; new java/lang/Integer; dup; iload_0; "
                + "invokespecial java/lang/Integer.(I)V; aastore; dup; iconst_1; aload_1; aastore; areturn",
                ops());
        // The peak is six slots while $1 is boxed: array, its dup, index 0, the new Integer, its
        // dup and the int.
        assertEquals(6, code.getMaxStack());
    }

    @Test
    public void ownerNameExpandsIntoArguments() throws Exception {
        // Collections.nCopies($$).toString(): the String argument fits the Object parameter
        Node copies = call(classRef("java.util.Collections"), "nCopies", name("$$"));
        // $$ expands to both arguments, an int count and a String that widens to Object, which
        // selects nCopies(int, Object). toString is then called through the List interface type,
        // hence invokeinterface.
        compiler(type("java.lang.String")).compile(ret(call(copies, "toString")), sink);
        assertEquals("iload_0; aload_1; invokestatic java/util/Collections.nCopies(ILjava/lang/Object;)Ljava/util/List;; "
                + "invokeinterface java/util/List.toString()Ljava/lang/String;; areturn", ops());
        // nCopies(2, "ab") prints as [ab, ab].
        assertEquals("[ab, ab]", run(INT_STRING + "Ljava/lang/String;", 2, "ab"));
    }

    @Test
    public void voidMethodDropsReturnValue() throws Exception {
        compiler(ClassInfo.VOID).defineCall(ClassInfo.VOID, "m", null, sink);
        // With a void return type the two-slot long sum is dropped with pop2 before a plain
        // return.
        compiler.compile(ret(new BinaryNode('+', name("$1"), new LongValue(1, 403))), sink);
        assertEquals("iload_0; i2l; lconst_1; ladd; pop2; return", ops());
        // Invoking a void method reflectively yields null.
        assertNull(run(INT_STRING + "V", 1, "x"));
    }

    @Test
    public void declaratorsDefineLocalsAndModifiersGiveNoCode() throws Exception {
        // final long x = $1; x += 2; return x;
        TextBlock x = new TextBlock(326, 0).splitAt(new IdentifierNode("x"), 0, name("$1"));
        // The leading IntValue emits nothing, so the code starts with the declarator: $1 widened
        // and stored in local 2, the first slot after the int and String arguments.
        compiler(ClassInfo.LONG).compile(list(new IntValue(315), x,
                new BinaryNode(AbstractCodeCompiler.ASSIGN | '+', name("x"), new LongValue(2, 402)),
                ret(name("x"))), sink);
        assertEquals("iload_0; i2l; lstore_2; lload_2; iconst_2; i2l; ladd; lstore_2; lload_2; lreturn", ops());
        // x is a long and fills locals 2 and 3, giving four locals in all.
        assertEquals(4, compiler.getMaxLocals());
        // 40 + 2 = 42.
        assertEquals(42L, run(INT_STRING + "J", 40, ""));
    }

    @Test
    public void registeredNameReadsItsField() throws Exception {
        // Maps the dotted name sys.out to the static field out of java.lang.System, which the body
        // below reads with getstatic.
        NativeRegistry.getInstance().register("sys.out", "java.lang.System", "out");
        compiler(ClassInfo.INT).compile(new ExprNode(name(""), list(new BinaryNode('.',
                new IdentifierNode("sys"), new IdentifierNode("out")))), sink);
        // the field's type and the method called on it are hidden strings: not run
        assertEquals("getstatic java/lang/System.out; invokevirtual .", ops());
    }

    @Test
    public void arrayNameTakesOnlyAssignmentOfArray() throws Exception {
        compiler(ClassInfo.INT).defineArgument(type("java.lang.Object[]"), "arr", sink);
        // the messages are hidden strings followed by the array name
        assertEquals("$args", error(new BinaryNode(AbstractCodeCompiler.ASSIGN | '+', name("$args"), name("arr"))));
        assertEquals("", ops());
        // A plain assignment from the int $1 is refused only after $1 has been loaded, as the
        // leftover iload_0 shows.
        assertEquals("$args", error(new BinaryNode('=', name("$args"), name("$1"))));
        assertEquals("iload_0", ops());
    }

    @Test
    public void voidValueWhereOneIsNeeded() throws Exception {
        // proceed now returns int, and Thread.dumpStack() returns void, so its result cannot be
        // passed as proceed's argument and compiling fails.
        compiler(ClassInfo.INT).defineCall(ClassInfo.INT, "proceed", null, sink);
        // a hidden string followed by the method name
        assertEquals("proceed", error(ret(call(null, "proceed", call(classRef("java.lang.Thread"), "dumpStack")))));
    }

    @Test
    public void unmatchedCallFails() throws Exception {
        // Math.max has no overload for (int, String), so resolution fails.
        CallNode max = call(classRef("java.lang.Math"), "max", name("$1"), name("$2"));
        try {
            compiler(ClassInfo.INT).compile(max, sink);
            fail();
        } catch (ResolutionException e) {
            // The exception must carry this very CallNode, checked by identity.
            assertSame(max, e.getNode());
        }
    }

    /**
     * Compiles a body that is expected to fail and returns the failure message. A body that
     * compiles throws AssertionError, so a test cannot pass when no error occurs.
     */
    private String error(Node body) {
        try {
            compiler.compile(body, sink);
        } catch (VisitException e) {
            return e.getMessage();
        }
        throw new AssertionError("compiled");
    }

    private ClassInfo type(String name) throws Exception {
        return context.getClassInfo(name);
    }

    private static NameNode name(String name) {
        return new NameNode(name);
    }

    private static ReturnNode ret(Node value) {
        return new ReturnNode(value);
    }

    /**
     * Links the nodes back to front so the first one ends at the head, each Composite holding one
     * node and the rest of the list; no nodes gives null.
     */
    private static Composite list(Node... nodes) {
        Composite list = null;
        for (int i = nodes.length - 1; i >= 0; i--) {
            list = new Composite(nodes[i], list);
        }
        return list;
    }

    // A type name as a call target: a TextBlock over the name's parts
    private static TextBlock classRef(String name) {
        // Each dotted part becomes its own IdentifierNode, e.g. java.lang.Math gives java, lang
        // and Math, linked by list() and wrapped in a TextBlock.
        Node[] parts = new Node[name.split("\\.").length];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new IdentifierNode(name.split("\\.")[i]);
        }
        return new TextBlock(list(parts), 0);
    }

    // receiver null: a method of the current class (or defineCall's name)
    private static CallNode call(Node receiver, String method, Node... args) {
        Composite target = new Composite(new IdentifierNode(method));
        // The method name alone is the target of a call on the current class; otherwise receiver
        // and name form a two-element chain with the receiver first.
        return new CallNode(receiver == null ? target : new Composite(receiver, target), list(args), 0);
    }

    /**
     * Walks the code one instruction at a time. It names each opcode and decodes only the operand
     * kinds these tests produce, advancing i past each operand so the next byte read is again an
     * opcode.
     */
    private String ops() {
        ConstantPool pool = code.getConstantPool();
        byte[] b = code.getBytes();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length;) {
            int op = b[i++] & 0xff;
            // Reads the next two bytes ahead of time as a big-endian unsigned index; it is 0 when
            // fewer than two bytes remain.
            int u2 = i + 1 < b.length ? (b[i] & 0xff) << 8 | (b[i + 1] & 0xff) : 0;
            sb.append(sb.length() > 0 ? "; " : "").append(OPS[op]);
            // bipush takes a signed byte operand, printed as a number, e.g. 99 for 'c'.
            if (op == 16) {
                sb.append(' ').append(b[i++]);
            } else if (op == 18) {
                sb.append(' ').append(pool.getValue(b[i++] & 0xff));
            } else if (op == 20) {
                sb.append(' ').append(pool.getValue(u2));
                i += 2;
            } else if (op == 178 || op >= 182 && op <= 185) {
                int nat = pool.getMemberNatIndex(u2);
                sb.append(' ').append(className(pool, pool.getMemberClassIndex(u2))).append('.')
                        .append(pool.getUtf8(pool.getNatNameIndex(nat)))
                        .append(pool.getUtf8(pool.getNatDescriptorIndex(nat)));
                i += op == 185 ? 4 : 2;
            } else if (op == 187 || op == 189 || op == 192) {
                sb.append(' ').append(className(pool, u2));
                i += 2;
            }
        }
        return sb.toString();
    }

    private static String className(ConstantPool pool, int index) {
        // A class entry holds the index of its Utf8 name, which is read in slash form.
        return pool.getUtf8(((ClassConstant) pool.get(index)).nameIndex);
    }

    private Object run(String desc, Object... args) throws Exception {
        // Invokes m with the (int, String) parameter types most tests declare.
        return run(desc, new Class<?>[] {int.class, String.class}, args);
    }

    // Builds class selrovo.Gen (version 49: no stack maps) with the code as static method m
    private Object run(String desc, Class<?>[] types, Object... args) throws Exception {
        ConstantPool pool = code.getConstantPool();
        // The class header after the pool, each value written as a u2. It holds access flags
        // public and super, this class, superclass Object, no interfaces or fields, and one public
        // static method with its name, descriptor, one attribute and that attribute's name Code.
        // These entries are added here, before writeTo, so that the pool written below contains
        // them.
        int[] header = {0x21, pool.getThisClass(), pool.addClass("java.lang.Object"), 0, 0, 1, 9,
            pool.addUtf8("m"), pool.addUtf8(desc), 1, pool.addUtf8("Code")};
        byte[] bytes = code.getBytes();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(0xCAFEBABE);
        // One int writes minor version 0, then major version 49.
        out.writeInt(49);
        pool.writeTo(out);
        for (int value : header) {
            out.writeShort(value);
        }
        // The Code attribute length: max_stack, max_locals, code_length, the exception table
        // length and the attribute count take 2+2+4+2+2 = 12 bytes, plus the code itself.
        out.writeInt(12 + bytes.length);
        out.writeShort(code.getMaxStack());
        out.writeShort(compiler.getMaxLocals());
        out.writeInt(bytes.length);
        out.write(bytes);
        // Two zero u2 values give an empty exception table and no attributes inside Code.
        out.writeInt(0);
        // The class itself has no attributes.
        out.writeShort(0);
        byte[] file = buffer.toByteArray();
        // The anonymous subclass can call the protected defineClass, and a new loader on each call
        // lets every run define selrovo.Gen again.
        Class<?> c = new ClassLoader(getClass().getClassLoader()) {
            Class<?> define() {
                return defineClass("selrovo.Gen", file, 0, file.length);
            }
        }.define();
        // m is static, so the receiver is null; a primitive result comes back boxed.
        return c.getMethod("m", types).invoke(null, args);
    }
}
