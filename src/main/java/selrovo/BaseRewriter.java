/*
 * Simulates each bytecode instruction's effect on a frame of types. rewriteInstruction decodes the
 * instruction at pos, drops its operands' slots, pushes its result's type and updates locals on
 * stores, and returns the length so a caller can step through a block. Primitives are the shared
 * Result constants and references are Literals naming a class. A new object is a Group tagged with
 * its position until its constructor call re-types every copy. The copy constructor clones both
 * arrays, so one frame can be carried into several paths.
 */
package selrovo;

import java.util.List;

/**
 * Traces the types on the operand stack and in the locals through the
 * instructions of a method. Stack and locals hold a type per slot; a long
 * or double is followed by top.
 */
public class BaseRewriter {
    public static final Expr TOP = NullExpr.INSTANCE;

    /**
     * The first fifteen characters give the source type of conversion opcodes 133 to 147 and the
     * next fifteen their result type, read at op - 118. Opcode 136 reads 'J' at index 3 and 'I' at
     * index 18.
     */
    private static final String CONVERSIONS = "IIIJJJFFFDDDIII" + "JFDIFDIJDIJFIII";

    /**
     * Ordered by category (int, long, float, double), which the opcode arithmetic below indexes
     * directly.
     */
    private static final Expr[] KINDS = {Result.INT, Result.LONG, Result.FLOAT, Result.DOUBLE};

    protected ClassContext context;

    protected ConstantPool pool;

    protected Expr[] stack;

    protected int stackDepth;

    protected Expr[] locals;

    /**
     * The entry block's frame (BasicBlock.build, which adds the receiver)
     * replaces the locals before the first instruction is traced.
     */
    public BaseRewriter(ClassContext context, ConstantPool pool, int maxStack, int maxLocals,
            Expr[] initialLocals) {
        this.context = context;
        this.pool = pool;
        stack = Expr.newArray(maxStack);
        locals = Expr.newArray(maxLocals);
        System.arraycopy(initialLocals, 0, locals, 0, Math.min(maxLocals, initialLocals.length));
    }

    public BaseRewriter(BaseRewriter copyFrom) {
        context = copyFrom.context;
        pool = copyFrom.pool;
        stack = (Expr[]) copyFrom.stack.clone();
        stackDepth = copyFrom.stackDepth;
        locals = (Expr[]) copyFrom.locals.clone();
    }

    /** Applies the instruction at pos to the types and returns its length. */
    public int rewriteInstruction(int pos, byte[] code) throws RewriteException {
        int op = code[pos] & 0xff;
        int length = BasicBlock.lengthAt(code, pos);
        // Instructions of three bytes or more read an unsigned two-byte operand, two-byte ones an
        // unsigned byte, and others 0. After prefix 196, the real opcode is the next byte and its
        // index the two bytes after that.
        int index = length > 2 ? BasicBlock.u2(code, pos + 1) : length > 1 ? code[pos + 1] & 0xff : 0;
        if (op == 196) {
            op = code[pos + 1] & 0xff;
            index = BasicBlock.u2(code, pos + 2);
        }
        if (op >= 2 && op <= 17) {
            push(op <= 8 || op >= 16 ? Result.INT : op <= 10 ? Result.LONG : op <= 13 ? Result.FLOAT : Result.DOUBLE);
        } else if (op >= 21 && op <= 45) {
            // Opcodes 21 to 25 take a slot operand; 26 to 45 are four slot-fixed forms per kind,
            // so 30 gives kind (30 - 26) / 4 = 1 and slot 0. Only kind 4 copies the local's own
            // type.
            int kind = op <= 25 ? op - 21 : (op - 26) / 4;
            int slot = op <= 25 ? index : (op - 26) % 4;
            push(kind == 4 ? locals[slot] : KINDS[kind]);
        } else if (op >= 46 && op <= 53) {
            // The array reference lies under the index; 50 yields the array's element type, 51 to
            // 53 give int, and the rest give the kind's type in order.
            Expr array = stack[stackDepth - 2];
            stackDepth -= 2;
            push(op == 50 ? element(array) : op >= 51 ? Result.INT : KINDS[op - 46]);
        } else if (op >= 54 && op <= 78) {
            int kind = op <= 58 ? op - 54 : (op - 59) / 4;
            int slot = op <= 58 ? index : (op - 59) % 4;
            Expr value = pop(kind == 1 || kind == 3 ? 2 : 1);
            // A stored value is the lower of its slots, and a wide value also sets the next local
            // to top, so a long stored in slot 3 makes slot 4 top.
            locals[slot] = value;
            if (value.isWide()) {
                locals[slot + 1] = TOP;
            }
        } else if (op >= 79 && op <= 86) {
            // Array stores remove the array, the index and the value: four slots when the value is
            // two-slot (80, 82).
            drop(op == 80 || op == 82 ? 4 : 3);
        } else if (op == 87 || op == 88) {
            drop(op - 86);
        } else if (op >= 89 && op <= 94) {
            // Opcodes 89 to 91 copy one slot and 92 to 94 two, with 0, 1 or 2 slots skipped below;
            // 93 is dup(2, 1).
            dup(op <= 91 ? 1 : 2, (op - 89) % 3);
        } else if (op == 95) {
            Expr top = stack[stackDepth - 1];
            stack[stackDepth - 1] = stack[stackDepth - 2];
            stack[stackDepth - 2] = top;
        } else if (op >= 96 && op <= 131) {
            // Opcodes up to 119 run four per kind and 120 to 131 two per kind. Two-operand forms
            // up to 115 and from 126 drop two values, and 116 to 119 drop one. Shifts drop the
            // value plus an int count, so 121 drops 2 + 1 = 3.
            int kind = op <= 119 ? (op - 96) % 4 : (op - 120) % 2;
            int size = kind % 2 == 1 ? 2 : 1;
            drop(op <= 115 || op >= 126 ? 2 * size : op <= 119 ? size : size + 1);
            push(KINDS[kind]);
        } else if (op >= 133 && op <= 147) {
            drop(sizeOf(CONVERSIONS.charAt(op - 133)));
            push(Result.forDescriptor(CONVERSIONS.substring(op - 118, op - 117)));
        } else if (op >= 148 && op <= 152) {
            drop(op == 148 || op >= 151 ? 4 : 2);
            push(Result.INT);
        } else if ((op >= 153 && op <= 158) || op == 170 || op == 171 || op == 194 || op == 195
                || op == 198 || op == 199) {
            drop(1);
        } else if (op >= 159 && op <= 166) {
            drop(2);
        } else if (op == 18 || op == 19 || op == 20) {
            push(constant(index));
        } else if (op >= 178 && op <= 181) {
            String desc = pool.getFieldrefDescriptor(index);
            // Puts drop the value (two slots for J or D), and 180 and 181 also drop the object;
            // gets push the field's type.
            drop((op == 179 || op == 181 ? sizeOf(desc.charAt(0)) : 0) + (op >= 180 ? 1 : 0));
            if (op == 178 || op == 180) {
                push(Result.forDescriptor(desc));
            }
        } else if (op >= 182 && op <= 186) {
            invoke(op, index);
        } else if (op == 187) {
            // The position lets initialize find every copy of this object once its constructor
            // runs.
            push(new Group(pos, pool.getClassName(index)));
        } else if (op == 188) {
            drop(1);
            push(new Literal("[" + "ZCFDBSIJ".charAt(index - 4)));
        } else if (op == 189) {
            drop(1);
            push(derive(new Literal(pool.getClassName(index)), 1));
        } else if (op == 190 || op == 193) {
            drop(1);
            push(Result.INT);
        } else if (op == 192) {
            drop(1);
            push(new Literal(pool.getClassName(index)));
        } else if (op == 197) {
            drop(code[pos + 3] & 0xff);
            push(new Literal(pool.getClassName(index)));
        } else if (op == 1) {
            push(new Empty());
        } else if (op != 0 && op != 132 && op != 167 && op != 200 && !BasicBlock.endsFlow(op)) {
            throw new RewriteException(op);
        }
        return length;
    }

    private void invoke(int op, int index) throws RewriteException {
        String desc;
        String name = null;
        if (op == 186) {
            desc = pool.getInvokeDynamicDescriptor(index);
        } else {
            int nat = pool.getMemberNatIndex(index);
            desc = pool.getUtf8(pool.getNatDescriptorIndex(nat));
            name = pool.getUtf8(pool.getNatNameIndex(nat));
        }
        List params = DescriptorParser.parameters(desc);
        for (int i = 0; i < params.size(); i++) {
            drop(sizeOf(((String) params.get(i)).charAt(0)));
        }
        // Parameters come off the top first; every form except 184 and 186 then pops a receiver,
        // and only a 183 call named <init> re-types it.
        if (op != 184 && op != 186) {
            Expr receiver = pop(1);
            if (op == 183 && name.equals("<init>")) {
                initialize(receiver);
            }
        }
        String result = desc.substring(desc.indexOf(')') + 1);
        if (result.charAt(0) != 'V') {
            push(Result.forDescriptor(result));
        }
    }

    /** A constructor call makes every copy of the uninitialized object the class type. */
    private void initialize(Expr receiver) {
        Result res = receiver.getResult();
        Expr type;
        // A Group becomes its class, and a flagged result becomes the current class; anything else
        // is left alone. Every stack and local slot matching the receiver is replaced, since
        // duplicates of an uninitialized object may sit in several slots.
        if (res instanceof Group) {
            type = new Literal(((Group) res).className);
        } else if (res != null && res.isFlagged()) {
            type = new Literal(pool.getThisClassName());
        } else {
            return;
        }
        for (int i = 0; i < stackDepth; i++) {
            if (stack[i].matches(receiver)) {
                stack[i] = type;
            }
        }
        for (int i = 0; i < locals.length; i++) {
            if (locals[i].matches(receiver)) {
                locals[i] = type;
            }
        }
    }

    private Expr constant(int index) throws RewriteException {
        switch (pool.getTag(index)) {
            case ConstantPool.TAG_INTEGER:
                return Result.INT;
            case ConstantPool.TAG_FLOAT:
                return Result.FLOAT;
            case ConstantPool.TAG_LONG:
                return Result.LONG;
            case ConstantPool.TAG_DOUBLE:
                return Result.DOUBLE;
            case ConstantPool.TAG_STRING:
                return new Literal("java.lang.String");
            case ConstantPool.TAG_CLASS:
                return new Literal("java.lang.Class");
            case ConstantPool.TAG_METHOD_HANDLE:
                return new Literal("java.lang.invoke.MethodHandle");
            case ConstantPool.TAG_METHOD_TYPE:
                return new Literal("java.lang.invoke.MethodType");
            default:
                throw new RewriteException(18);
        }
    }

    /** The element type of an array: of a type variable, known once the variable is resolved. */
    private static Expr element(Expr array) throws RewriteException {
        return array instanceof SccNode ? new DerivedExpr((SccNode) array, -1) : derive(array, -1);
    }

    private static Expr derive(Expr type, int level) throws RewriteException {
        try {
            return type.derive(level);
        } catch (InvalidCodeException e) {
            throw new RewriteException("", e);
        }
    }

    /** Copies the top count slots below the count + under slots on top. */
    private void dup(int count, int under) {
        // With count 1 and under 1 on stack [a, b]: from is 0, top holds b, a and b shift up to
        // slots 1 and 2, and b goes into slot 0, giving [b, a, b].
        int from = stackDepth - count - under;
        Expr[] top = new Expr[count];
        System.arraycopy(stack, stackDepth - count, top, 0, count);
        System.arraycopy(stack, from, stack, from + count, count + under);
        System.arraycopy(top, 0, stack, from, count);
        stackDepth += count;
    }

    private static int sizeOf(char type) {
        return type == 'J' || type == 'D' ? 2 : 1;
    }

    private void push(Expr type) {
        stack[stackDepth++] = type;
        if (type.isWide()) {
            stack[stackDepth++] = TOP;
        }
    }

    private void drop(int slots) {
        stackDepth -= slots;
    }

    /** Pops that many slots and gives the value in the lowest of them. */
    private Expr pop(int slots) {
        stackDepth -= slots;
        return stack[stackDepth];
    }
}
