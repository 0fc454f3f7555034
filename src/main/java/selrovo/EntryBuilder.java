/*
 * Computes a Registry for each code offset with a worklist fixpoint. build seeds offset 0 with
 * this and the parameters. It then repeatedly pops a queued offset, runs step on a copy of that
 * offset's frame, and joins the result into each successor through reach, queuing any whose frame
 * changed. Handlers covered by the exception table get the frame's locals with the caught type on
 * the stack. The fields hold the state of one build and are reset when it starts.
 */
package selrovo;

import java.util.List;

/**
 * Type-flow analysis of a method: the types of the locals and the operand stack before each
 * instruction, joined (ValueType.intersect) where paths meet, exception handlers included.
 * An object is typed as its class from the new instruction on; jsr is taken to return to
 * the instruction after it with the frame it had.
 */
public class EntryBuilder {
    private static final ValueType INT = ValueType.of(ClassInfo.INT);
    private static final ValueType LONG = ValueType.of(ClassInfo.LONG);
    private static final ValueType FLOAT = ValueType.of(ClassInfo.FLOAT);
    private static final ValueType DOUBLE = ValueType.of(ClassInfo.DOUBLE);
    // for the plain instructions: slots popped, then the type pushed (- for none), by opcode
    private static final String EFFECTS =
            "0-**0I0I0I0I0I0I0I0J0J0F0F0F0D0D0I0I******0I0J0F0D**0I0I0I0I0J0J0J0J0F0F0F0F0D0D0D0D********"
            + "2I2J2F2D**2I2I2I**************************************************3-4-3-4-3-3-3-3-1-2-******"
            + "********2I4J2F4D2I4J2F4D2I4J2F4D2I4J2F4D2I4J2F4D1I2J1F2D2I3J2I3J2I3J2I4J2I4J2I4J0-1J1F1D2I2F"
            + "2D1I1J1D2I2J2F1I1I1I4I2I2I4I4I1-1-1-1-1-1-2-2-2-2-2-2-2-2-0-**0-1-1-1-2-1-2-1-0-************"
            + "************1I1-**1I1-1-****1-1-0-**";

    private ConstantPool pool;
    private ClassContext context;
    private byte[] code;
    private Registry[] frames;
    /**
     * work is used as a stack of offsets. queued keeps each offset in it at most once, so pending
     * never exceeds the code length it was sized to.
     */
    private int[] work;
    private int pending;

    /** A frame per code offset; null where no reachable instruction starts. */
    public Registry[] build(ClassInfo classInfo, MemberInfo member) throws RewriteException {
        CodeAttribute attribute = member.getCode();
        pool = member.getConstantPool();
        context = classInfo.getContext();
        code = attribute.getBytes();
        frames = new Registry[code.length];
        work = new int[code.length];
        pending = 0;
        try {
            ValueType[] locals = new ValueType[attribute.getMaxLocals()];
            // Slots not filled by this or a parameter start INVALID until something is stored
            // there.
            java.util.Arrays.fill(locals, ValueType.INVALID);
            Registry start = new Registry(locals, new ValueType[attribute.getMaxStack()], 0);
            int slot = 0;
            // Access flag 0x0008 is ACC_STATIC; any other method gets its own class in slot 0 as
            // this.
            if ((member.getAccessFlags() & 0x0008) == 0) {
                locals[slot++] = ValueType.of(classInfo);
            }
            List parameters = parameters(member.getDescriptor());
            for (int i = 0; i < parameters.size(); i++) {
                ValueType type = typeOf((String) parameters.get(i));
                store(start, slot, type);
                // A long or double parameter takes two slots, so the next parameter starts after
                // both.
                slot += type.rank();
            }
            reach(0, start);
            while (pending > 0) {
                int pc = work[--pending];
                // The stored frame is copied so that step's pushes and pops do not alter what
                // other paths join into.
                Registry frame = frames[pc].copy();
                step(pc, frame);
                List table = attribute.getExceptionTable();
                for (int i = 0; i < table.size(); i++) {
                    int[] entry = (int[]) table.get(i);
                    // A handler is reached from every offset in its range, start inclusive and end
                    // exclusive. Its frame keeps the locals from before the instruction and a
                    // stack holding only the caught exception.
                    if (entry[0] <= pc && pc < entry[1]) {
                        Registry handler = new Registry((ValueType[]) frames[pc].locals.clone(), new ValueType[frame.stack.length], 0);
                        // Catch type 0 catches everything and is typed as Throwable.
                        push(handler, entry[3] == 0 ? typeOf("Ljava/lang/Throwable;") : typeOf(pool.getClassDescriptor(entry[3])));
                        reach(entry[2], handler);
                    }
                }
            }
        } catch (InvalidCodeException | ClassFormatException | UnsupportedOperationException e) {
            // Decoding and lookup failures all surface as a RewriteException for the member.
            throw new RewriteException(member, e);
        }
        return frames;
    }

    // runs the instruction at pc on frame and passes the result to where control goes next
    private void step(int pc, Registry frame) throws RewriteException, InvalidCodeException, ClassFormatException {
        int op = code[pc] & 0xff;
        int next = pc + BasicBlock.lengthAt(code, pc);
        // index is the unsigned 16-bit operand after the opcode, read only when those bytes exist;
        // instructions without such an operand ignore it.
        int index = pc + 2 < code.length ? BasicBlock.u2(code, pc + 1) : 0;
        // EFFECTS holds two characters per opcode. The first is the number of slots popped. The
        // second is the pushed kind (I, J, F or D), '-' for nothing, or '*' when a branch below
        // handles the instruction. A J or D push takes its second slot through push.
        char push = EFFECTS.charAt(2 * op + 1);
        if (push != '*') {
            frame.depth -= EFFECTS.charAt(2 * op) - '0';
            if (push != '-') {
                push(frame, kind(push));
            }
        } else if (op == 1) {
            push(frame, ValueType.ANY);
        } else if (op >= 18 && op <= 20) {
            // ldc reads a 1-byte index, while ldc_w and ldc2_w read 2 bytes. Pool tags 3 to 8 give
            // int, float, long, double, Class and String, tag 15 gives MethodHandle, and any other
            // tag gives MethodType.
            int tag = pool.getTag(op == 18 ? code[pc + 1] & 0xff : index);
            push(frame, tag == 3 ? INT : tag == 4 ? FLOAT : tag == 5 ? LONG : tag == 6 ? DOUBLE
                    : typeOf(tag == 7 ? "Ljava/lang/Class;" : tag == 8 ? "Ljava/lang/String;"
                    : tag == 15 ? "Ljava/lang/invoke/MethodHandle;" : "Ljava/lang/invoke/MethodType;"));
        } else if (op == 25 || op >= 42 && op <= 45) {
            // aload copies the local's type, so a reference keeps its class when passed through
            // locals.
            push(frame, frame.locals[op == 25 ? code[pc + 1] & 0xff : op - 42]);
        } else if (op == 50) {
            pop(frame, 1);
            // aaload pops the index, then the array. tail gives the element type, and OBJECT is
            // used when tail gives none.
            ValueType element = pop(frame, 1).tail();
            push(frame, element != null ? element : ValueType.OBJECT);
        } else if (op >= 54 && op <= 78) {
            // Opcodes 54 to 58 take a slot byte, while 59 to 78 encode the slot as (op - 59) % 4.
            // lstore, dstore and their short forms pop two slots, so dstore_2 (73) stores a
            // two-slot value at slot 2.
            store(frame, op <= 58 ? code[pc + 1] & 0xff : (op - 59) % 4, pop(frame, op <= 58 ? (op == 55 || op == 57 ? 2 : 1)
                    : op >= 63 && op <= 66 || op >= 71 && op <= 74 ? 2 : 1));
        } else if (op >= 89 && op <= 95) {
            shuffle(frame, op);
        } else if (op == 168 || op == 201) {
            // The instruction after jsr is reached with the frame from before the return address
            // is pushed, as if the subroutine returned with everything unchanged.
            reach(next, frame.copy());
            push(frame, ValueType.INVALID);
            // jsr's target uses the signed 16-bit index and jsr_w's a 32-bit offset; the
            // fall-through reach at the end then enters the subroutine.
            next = pc + (op == 168 ? (short) index : BasicBlock.s4(code, pc + 1));
        } else if (op >= 178 && op <= 181) {
            ValueType type = typeOf(pool.getFieldrefDescriptor(index));
            // putstatic and putfield pop the value, opcodes 180 and 181 also pop the object, and
            // the get forms push the field type.
            if (op == 179 || op == 181) {
                use(type, pop(frame, type.rank()));
            }
            if (op >= 180) {
                pop(frame, 1);
            }
            if (op == 178 || op == 180) {
                push(frame, type);
            }
        } else if (op >= 182 && op <= 186) {
            String descriptor = op == 186 ? pool.getInvokeDynamicDescriptor(index) : pool.getMethodrefDescriptor(index);
            List parameters = parameters(descriptor);
            // Arguments are popped last first, since the last is on top. use lets an open value
            // take the declared parameter type.
            for (int i = parameters.size() - 1; i >= 0; i--) {
                ValueType type = typeOf((String) parameters.get(i));
                use(type, pop(frame, type.rank()));
            }
            // Every invoke except invokestatic and invokedynamic also pops the receiver, matched
            // against the class of the method reference.
            if (op != 184 && op != 186) {
                use(typeOf(pool.getClassDescriptor(pool.getMethodrefClassIndex(index))), pop(frame, 1));
            }
            String result = descriptor.substring(descriptor.indexOf(')') + 1);
            if (!result.equals("V")) {
                push(frame, typeOf(result));
            }
        } else if (op == 187 || op == 189 || op == 192) {
            // new, anewarray and checkcast all push the referenced class, with anewarray prefixing
            // '[' to it; only new pops nothing.
            if (op != 187) {
                pop(frame, 1);
            }
            push(frame, typeOf((op == 189 ? "[" : "") + pool.getClassDescriptor(index)));
        } else if (op == 188) {
            pop(frame, 1);
            // newarray's type byte runs from 4 to 11 and indexes the letters starting at 'Z', so
            // 10 gives "[I".
            push(frame, typeOf("[" + "ZCFDBSIJ".charAt(code[pc + 1] - 4)));
        } else if (op == 196) {
            int wideOp = code[pc + 1] & 0xff;
            // wide carries a 2-byte slot after the wrapped opcode; a wide ret ends the path with
            // no successors.
            int slot = BasicBlock.u2(code, pc + 2);
            if (wideOp >= 54 && wideOp <= 58) {
                store(frame, slot, pop(frame, wideOp == 55 || wideOp == 57 ? 2 : 1));
            } else if (wideOp >= 21 && wideOp <= 25) {
                push(frame, wideOp == 25 ? frame.locals[slot] : kind(EFFECTS.charAt(2 * wideOp + 1)));
            }
            if (wideOp == 169) {
                return;
            }
        } else if (op == 197) {
            // multianewarray pops as many counts as its dimensions byte gives.
            pop(frame, code[pc + 3] & 0xff);
            push(frame, typeOf(pool.getClassDescriptor(index)));
        }
        // jsr, ret and jsr_w skip the branch-target pass; a jsr's target is reached as next below.
        if (op != 168 && op != 169 && op != 201) {
            int[] targets = BasicBlock.targetsAt(code, pc);
            for (int i = 0; i < targets.length; i++) {
                reach(targets[i], frame);
            }
        }
        // Fall-through follows every instruction except goto, goto_w, ret, the switches, the
        // returns (170 to 177) and athrow. The stack top after this instruction is also recorded
        // on the successor's frame.
        if (op != 167 && op != 200 && op != 169 && (op < 170 || op > 177) && op != 191) {
            reach(next, frame);
            frames[next].value = frame.top();
        }
    }

    private static ValueType kind(char code) {
        return code == 'I' ? INT : code == 'J' ? LONG : code == 'F' ? FLOAT : DOUBLE;
    }

    // dup, dup_x1, dup_x2, dup2, dup2_x1, dup2_x2, swap, on stack slots
    private static void shuffle(Registry frame, int op) {
        // count is the number of slots copied and under the number they are slipped beneath. For
        // example, dup_x1 takes v2 v1 and pushes v1, then v2 v1, leaving v1 v2 v1; swap pushes its
        // two slots back reversed.
        int count = op == 95 ? 2 : op <= 91 ? 1 : 2;
        int under = op == 95 ? 0 : op == 89 || op == 92 ? 0 : op == 90 || op == 93 ? 1 : 2;
        ValueType[] top = new ValueType[count + under];
        for (int i = top.length - 1; i >= 0; i--) {
            top[i] = pop(frame, 1);
        }
        if (op == 95) {
            frame.stack[frame.depth++] = top[1];
            frame.stack[frame.depth++] = top[0];
            return;
        }
        for (int i = 0; i < count; i++) {
            frame.stack[frame.depth++] = top[under + i];
        }
        for (int i = 0; i < top.length; i++) {
            frame.stack[frame.depth++] = top[i];
        }
    }

    // merges frame into the frame at target and queues target when that changed
    private void reach(int target, Registry frame) {
        Registry old = frames[target];
        // A first visit stores a copy, so the caller may reuse its frame for the next target.
        if (old == null) {
            frames[target] = frame.copy();
            work[pending++] = target;
            return;
        }
        // Using | rather than || makes both joins run even when the locals changed; only stack
        // slots below the old frame's depth are joined.
        boolean changed = join(old.locals, frame.locals, old.locals.length) | join(old.stack, frame.stack, old.depth);
        if (changed && !queued(target)) {
            work[pending++] = target;
        }
    }

    private static boolean join(ValueType[] into, ValueType[] from, int count) {
        boolean changed = false;
        for (int i = 0; i < count; i++) {
            ValueType joined = into[i].intersect(from[i]);
            // | makes takeChanged run on every joined value, not only when equals finds no change.
            if (joined.takeChanged() | !joined.equals(into[i])) {
                into[i] = joined;
                changed = true;
            }
        }
        return changed;
    }

    private boolean queued(int target) {
        for (int i = 0; i < pending; i++) {
            if (work[i] == target) {
                return true;
            }
        }
        return false;
    }

    // a MergedType used where a type is expected is resolved by that use
    private static void use(ValueType expected, ValueType value) {
        // Only an open value is merged, letting the expected type resolve it; settled values are
        // left alone.
        if (value.isOpen()) {
            expected.merge(value);
        }
    }

    private static void store(Registry frame, int slot, ValueType value) {
        // Storing into the upper half of a two-slot value spoils that value, so the slot below
        // becomes INVALID; a two-slot store likewise clears its own upper slot.
        if (slot > 0 && frame.locals[slot - 1].rank() == 2) {
            frame.locals[slot - 1] = ValueType.INVALID;
        }
        frame.locals[slot] = value;
        if (value.rank() == 2) {
            frame.locals[slot + 1] = ValueType.INVALID;
        }
    }

    private static void push(Registry frame, ValueType value) {
        frame.stack[frame.depth++] = value;
        // A long or double fills two stack slots, the upper one INVALID, so depth counts slots
        // just as EFFECTS does.
        if (value.rank() == 2) {
            frame.stack[frame.depth++] = ValueType.INVALID;
        }
    }

    // pops a value of that many slots and gives it
    private static ValueType pop(Registry frame, int slots) {
        // Returns the lowest popped slot, so a two-slot pop yields the long or double itself
        // rather than its INVALID half.
        frame.depth -= slots;
        return frame.stack[frame.depth];
    }

    private ValueType typeOf(String descriptor) throws InvalidCodeException {
        // 'L' descriptors are looked up by the slash name between 'L' and ';', and arrays by the
        // whole descriptor. Every other letter, such as Z, B, C, S or I, is typed INT.
        switch (descriptor.charAt(0)) {
            case 'J':
                return LONG;
            case 'F':
                return FLOAT;
            case 'D':
                return DOUBLE;
            case 'L':
                return ValueType.of(context.getClassInfo(descriptor.substring(1, descriptor.length() - 1)));
            case '[':
                return ValueType.of(context.getClassInfo(descriptor));
            default:
                return INT;
        }
    }

    private static List parameters(String descriptor) throws RewriteException {
        // DescriptorParser starts reading at index 1 without checking for '(', so field
        // descriptors are rejected here instead.
        if (!descriptor.startsWith("(")) {
            throw new RewriteException("no method descriptor: \"" + descriptor + "\"");
        }
        return DescriptorParser.parameters(descriptor);
    }
}
