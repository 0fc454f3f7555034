package selrovo;

import java.util.List;

/**
 * Walks the code of a CodeAttribute one instruction at a time and edits it in place.
 * insert opens a gap and keeps branch and switch offsets, the exception table, the
 * LineNumberTable and the local variable tables right; a StackMapTable is left as it was
 * (it can only be recomputed). Branches that no longer fit 16 bits are not widened.
 */
public class CodeReader {
    // instruction lengths by opcode; 0 for tableswitch, lookupswitch and wide
    private static final String LENGTHS =
            "111111111111111123233222221111111111111111111111111111222221111111111111111111111111111111"
            + "111111111111111111111111111111111111111111311111111111111111111333333333333333320011111133"
            + "3333355323113311043355";

    private final CodeAttribute attribute;
    private int position;

    public CodeReader(CodeAttribute attribute) {
        this.attribute = attribute;
    }

    public boolean hasNext() {
        return position < attribute.getBytes().length;
    }

    /** The offset of the next instruction; the reader moves past it. */
    public int next() {
        int offset = position;
        position += length(attribute.getBytes(), offset);
        return offset;
    }

    /** The offset next() gives next. */
    public int currentIndex() {
        return position;
    }

    public int opcodeAt(int pos) {
        return attribute.getBytes()[pos] & 0xff;
    }

    public void writeByte(int value, int pos) {
        attribute.getBytes()[pos] = (byte) value;
    }

    public void writeShort(int value, int pos) {
        BytesUtil.putShort(value, attribute.getBytes(), pos);
    }

    /**
     * Opens a gap of nops, at least length bytes long, at pos: the instruction that was at
     * pos and all after it move by the gap's size. Where a switch follows pos the size is
     * rounded up to a multiple of 4, so that no switch padding changes and all code after the
     * gap moves by the same delta. Offsets that pointed at pos keep pointing at the start of
     * the gap, unless exclusive, when they follow the moved instruction. A reader that had not
     * yet passed pos goes on after the gap.
     */
    public CodeSpan insert(int pos, int length, boolean exclusive) throws RewriteException {
        byte[] old = attribute.getBytes();
        int delta = length;
        for (int pc = 0; pc < old.length; pc += length(old, pc)) {
            if (pc >= pos && (old[pc] == (byte) 170 || old[pc] == (byte) 171)) {
                delta = (length + 3) & ~3;
            }
        }
        byte[] code = new byte[old.length + delta];
        System.arraycopy(old, 0, code, 0, pos);
        System.arraycopy(old, pos, code, pos + delta, old.length - pos);
        int limit = exclusive ? pos : pos + 1;
        for (int pc = 0; pc < old.length; pc += length(old, pc)) {
            int op = old[pc] & 0xff;
            int moved = pc < pos ? pc : pc + delta;
            if (op >= 153 && op <= 168 || op == 198 || op == 199) {
                int offset = moveTo(pc + (short) readShort(old, pc + 1), pos, limit, delta) - moved;
                if (offset != (short) offset) {
                    throw new RewriteException("branch at " + pc + " out of range after insert");
                }
                BytesUtil.putShort(offset, code, moved + 1);
            } else if (op == 200 || op == 201) {
                writeInt(moveTo(pc + readInt(old, pc + 1), pos, limit, delta) - moved, code, moved + 1);
            } else if (op == 170 || op == 171) {
                int table = (pc + 4) & ~3;
                int count = op == 170 ? readInt(old, table + 8) - readInt(old, table + 4) + 1 : readInt(old, table + 4);
                for (int i = -1; i < count; i++) {
                    int at = i < 0 ? table : table + 12 + (op == 170 ? 4 : 8) * i;
                    writeInt(moveTo(pc + readInt(old, at), pos, limit, delta) - moved, code, at + moved - pc);
                }
            }
        }
        List table = attribute.getExceptionTable();
        for (int i = 0; i < table.size(); i++) {
            int[] entry = (int[]) table.get(i);
            for (int j = 0; j < 3; j++) {
                entry[j] = moveTo(entry[j], pos, limit, delta);
            }
        }
        for (int i = 0; i < attribute.getAttributes().size(); i++) {
            Attribute attr = (Attribute) attribute.getAttributes().get(i);
            String name = attr.getName();
            int size = name.equals("LineNumberTable") ? 4
                    : name.equals("LocalVariableTable") || name.equals("LocalVariableTypeTable") ? 10 : 0;
            byte[] data = attr.getData();
            for (int at = 2; size > 0 && at < 2 + size * readShort(data, 0); at += size) {
                int start = readShort(data, at);
                BytesUtil.putShort(moveTo(start, pos, limit, delta), data, at);
                if (size == 10) {
                    int end = moveTo(start + readShort(data, at + 2), pos, limit, delta);
                    BytesUtil.putShort(end - moveTo(start, pos, limit, delta), data, at + 2);
                }
            }
        }
        attribute.setBytes(code);
        if (position >= pos) {
            position += delta;
        }
        return new CodeSpan(pos, delta);
    }

    // where an offset of the old code lies after the gap is opened
    private static int moveTo(int offset, int pos, int limit, int delta) {
        return offset < limit ? offset : offset + delta;
    }

    /** The length of the instruction at pc. */
    static int length(byte[] code, int pc) {
        int op = code[pc] & 0xff;
        if (op == 196) {
            return code[pc + 1] == (byte) 132 ? 6 : 4;
        }
        if (op == 170 || op == 171) {
            int table = (pc + 4) & ~3;
            return (op == 170 ? table + 12 + 4 * (readInt(code, table + 8) - readInt(code, table + 4) + 1)
                    : table + 8 + 8 * readInt(code, table + 4)) - pc;
        }
        return LENGTHS.charAt(op) - '0';
    }

    static int readShort(byte[] code, int at) {
        return (code[at] & 0xff) << 8 | code[at + 1] & 0xff;
    }

    static int readInt(byte[] code, int at) {
        return readShort(code, at) << 16 | readShort(code, at + 2);
    }

    private static void writeInt(int value, byte[] code, int at) {
        BytesUtil.putShort(value >>> 16, code, at);
        BytesUtil.putShort(value, code, at + 2);
    }
}
