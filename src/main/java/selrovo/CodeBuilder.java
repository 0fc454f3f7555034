/*
 * Appends JVM instructions to a growing byte array, adding the constants they need to the pool as
 * it goes. It also tracks the operand stack depth after every instruction in order to find max
 * stack. Each emitting method writes the opcode and its operands, then applies the stack effect
 * through grow, and the push methods choose the shortest encoding for the value. A method call
 * takes two steps that share state: setMethod stores a name and descriptor, and invoke then uses
 * them with an owner and an opcode.
 */
package selrovo;

import java.util.Arrays;
import java.util.List;

/**
 * The instructions of one method body as they are written, with the constant pool they
 * refer to. The code is straight-line, so the operand stack depth after each instruction
 * is exact; its largest value is the body's max stack.
 */
public class CodeBuilder {
    private final ConstantPool pool;
    /**
     * Starts at 32 bytes and doubles whenever it is full.
     */
    private byte[] bytes = new byte[32];
    private int length;
    /**
     * The current depth in slots, where long and double values count as two.
     */
    private int stack;
    private int maxStack;
    // The method that invoke(op, owner) calls
    String methodName;
    String methodDesc;

    public CodeBuilder(ConstantPool pool) {
        this.pool = pool;
    }

    public ConstantPool getConstantPool() {
        return pool;
    }

    public byte[] getBytes() {
        // Returns a copy of exactly length bytes, so later writes do not change it.
        return Arrays.copyOf(bytes, length);
    }

    public int getMaxStack() {
        return maxStack;
    }

    /** An instruction without operands. */
    public void emit(int opcode) {
        put(opcode);
        grow(effect(opcode));
    }

    public void pushInt(int value) {
        // iconst_m1 through iconst_5 are opcodes 2 to 8, hence 3 + value; for example, 5 gives 8
        // and -1 gives 2.
        if (value >= -1 && value <= 5) {
            put(3 + value);
        } else if (value == (byte) value) {
            put(16);
            put(value);
        } else if (value == (short) value) {
            put(17);
            putShort(value);
        } else {
            // Any other value, for example 100000, goes through an Integer constant in the pool.
            ldc(pool.addInteger(value));
        }
        grow(1);
    }

    public void pushLong(long value) {
        // lconst_0 and lconst_1 are opcodes 9 and 10; every other value uses ldc2_w (20), which
        // always takes a two-byte index.
        if (value == 0 || value == 1) {
            put(9 + (int) value);
        } else {
            put(20);
            putShort(pool.addLong(value));
        }
        grow(2);
    }

    public void pushFloat(float value) {
        // Every float, even 0 and 1, is loaded from the pool rather than through fconst.
        ldc(pool.addFloat(value));
        grow(1);
    }

    public void pushDouble(double value) {
        // Comparing the raw bits admits only +0.0, not -0.0, for dconst_0 (14); 1.0 gives dconst_1
        // (15).
        if (Double.doubleToLongBits(value) == 0 || value == 1) {
            put(14 + (int) value);
        } else {
            put(20);
            putShort(pool.addDouble(value));
        }
        grow(2);
    }

    /** Pushes a string constant. */
    public void loadConstant(String value) {
        ldc(pool.addString(value));
        grow(1);
    }

    /** Pushes the local of the given type; returns the slots it takes. */
    public int loadLocal(int slot, ClassInfo type) {
        // 21 is the base load opcode; local picks the typed variant from the descriptor character.
        return local(21, slot, typeChar(type));
    }

    public void loadObject(int slot) {
        local(21, slot, 'L');
    }

    public void storeLocal(int slot, ClassInfo type) {
        local(54, slot, typeChar(type));
    }

    public void newObject(String className) {
        // new (187) pushes an uninitialised reference.
        classOp(187, className);
        grow(1);
    }

    /** anewarray: an array of the class from the count on the stack. */
    public void newArray(String className) {
        // anewarray pops the count and pushes the array, so the depth does not change and grow is
        // not called; checkcast below behaves the same way.
        classOp(189, className);
    }

    public void checkCast(String className) {
        classOp(192, className);
    }

    public void castTo(ClassInfo type) {
        checkCast(DescriptorUtil.getInternalName(type));
    }

    public void getStatic(String owner, String name, String desc) {
        put(178);
        // getstatic (178) pushes the field's size in slots, for example 2 for a "J" field.
        putShort(pool.addFieldref(pool.addClass(owner), name, desc));
        grow(size(desc));
    }

    /** Makes name and desc the method that invoke(op, owner) calls. */
    public void setMethod(String name, String desc) {
        methodName = name;
        methodDesc = desc;
    }

    /** Invokes the method set by setMethod on owner with opcode op (182 to 185). */
    public void invoke(int op, String owner) {
        // The class entry is added first so the method ref can point at it; the name and
        // descriptor come from the last setMethod call.
        int classIndex = pool.addClass(owner);
        int args = argSlots(methodDesc);
        put(op);
        // invokeinterface (185) also takes a count byte, equal to the argument slots plus one for
        // the receiver, followed by a zero byte.
        if (op == 185) {
            putShort(pool.addInterfaceMethodref(classIndex, methodName, methodDesc));
            put(args + 1);
            put(0);
        } else {
            putShort(pool.addMethodref(classIndex, methodName, methodDesc));
        }
        // The net effect is the return size, minus the argument slots, minus one for the receiver
        // on every opcode except invokestatic (184). For example, invokevirtual of "(IJ)D" pops 1
        // + 2 + 1 slots and pushes 2, a change of -2.
        grow(size(methodDesc.substring(methodDesc.indexOf(')') + 1)) - args - (op == 184 ? 0 : 1));
    }

    public void invokeStatic(String owner, String name, String desc) {
        setMethod(name, desc);
        invoke(184, owner);
    }

    public void invokeSpecial(String owner, String name, String desc) {
        setMethod(name, desc);
        invoke(183, owner);
    }

    public void invokeVirtual(String owner, String name, String desc) {
        setMethod(name, desc);
        invoke(182, owner);
    }

    private static char typeChar(ClassInfo type) {
        // Every reference type maps to 'L', the object kind.
        return type.isPrimitive() ? ((ClassTypeRef) type).getDescriptorChar() : 'L';
    }

    // base 21 loads, 54 stores; the kinds go I J F D A
    private int local(int base, int slot, char type) {
        // kind indexes I J F D L in that order; a character such as 'Z', 'B', 'C' or 'S' gives -1,
        // which is clamped to 0, the int kind.
        int kind = Math.max(0, "IJFDL".indexOf(type));
        int size = kind == 1 || kind == 3 ? 2 : 1;
        // Slots 0 to 3 use the one-byte forms; for example, aload_2 is 21 + 5 + 4 * 4 + 2 = 44,
        // and istore_0 is 54 + 5 + 0 + 0 = 59. Loads push size slots and stores pop them.
        if (slot < 4) {
            put(base + 5 + 4 * kind + slot);
        } else if (slot < 256) {
            put(base + kind);
            put(slot);
        } else {
            put(196);
            put(base + kind);
            putShort(slot);
        }
        grow(base == 21 ? size : -size);
        return size;
    }

    private void ldc(int index) {
        // ldc takes a one-byte index, so pool indices from 256 need ldc_w (19); this method leaves
        // the depth to its callers.
        if (index < 256) {
            put(18);
            put(index);
        } else {
            put(19);
            putShort(index);
        }
    }

    private void classOp(int op, String className) {
        put(op);
        putShort(pool.addClass(className));
    }

    // Slots a value of the type descriptor takes; "" (an unknown type) takes one
    private static int size(String type) {
        // Only the first character decides, so an object or array descriptor counts as one slot.
        return type.equals("V") ? 0 : type.startsWith("J") || type.startsWith("D") ? 2 : 1;
    }

    private static int argSlots(String desc) {
        List params = DescriptorParser.parameters(desc);
        int slots = 0;
        for (int i = 0; i < params.size(); i++) {
            slots += size((String) params.get(i));
        }
        return slots;
    }

    // Stack effect of the instructions written through emit
    private static int effect(int op) {
        // Opcodes 96 to 115 cycle through the int, long, float and double forms; in each group of
        // four, the odd offsets are long and double, which pop two slots. For example, iadd (96)
        // gives -1 and ladd (97) gives -2.
        if (op >= 96 && op <= 115) {
            return (op - 96) % 4 % 2 == 1 ? -2 : -1;
        } else if (op >= 126 && op <= 131) {
            return op % 2 == 1 ? -2 : -1;
        } else if (op >= 133 && op <= 147) {
            return "212001122010111".charAt(op - 133) - '1';
        } else if (op >= 172 && op <= 177) {
            return op == 177 ? 0 : (op - 172) % 2 == 1 ? -2 : -1;
        }
        // Any opcode not listed here counts as having no effect, so emitting it leaves the depth
        // unchanged.
        switch (op) {
            case 1: case 89: case 90: case 91:
                return 1;
            case 92: case 93: case 94:
                return 2;
            case 50: case 87: case 120: case 121: case 122: case 123: case 124: case 125:
                return -1;
            case 88:
                return -2;
            case 83:
                return -3;
            default:
                return 0;
        }
    }

    private void grow(int delta) {
        // maxStack holds the highest depth ever reached, so later pops never lower it.
        stack += delta;
        maxStack = Math.max(maxStack, stack);
    }

    private void put(int b) {
        // Doubling keeps appends amortised constant time; for example, the 33rd byte grows the
        // array to 64.
        if (length == bytes.length) {
            bytes = Arrays.copyOf(bytes, length * 2);
        }
        bytes[length++] = (byte) b;
    }

    private void putShort(int v) {
        // High byte first, and put keeps only the low 8 bits of each value, so 300 writes 1 and
        // then 44.
        put(v >> 8);
        put(v);
    }
}
