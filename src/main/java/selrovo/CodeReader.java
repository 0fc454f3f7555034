/*
 * Walks a CodeAttribute's bytecode one instruction at a time and edits it in place. next advances
 * position by the length BasicBlock.lengthAt reports. insert replaces the attribute's byte array
 * and moves every offset in the code, the exception table and the line and local variable tables
 * by one delta. It also shifts the reader's own position and returns a CodeSpan describing the
 * gap.
 */
package selrovo;

import java.util.List;

/**
 * Walks the code of a CodeAttribute one instruction at a time and edits it in place.
 * insert opens a gap and keeps branch and switch offsets, the exception table, the
 * LineNumberTable and the local variable tables right; a StackMapTable is left as it was
 * (it can only be recomputed). Branches that no longer fit 16 bits are not widened.
 */
public class CodeReader {
    /**
     * All reads and writes go through attribute.getBytes() each time, because insert swaps in a
     * new array.
     */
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
        position += BasicBlock.lengthAt(attribute.getBytes(), offset);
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
        // Any tableswitch (170) or lookupswitch (171) at or after pos rounds the delta up, so
        // length 3 gives 4 and length 5 gives 8. This keeps the 0 to 3 padding bytes of each moved
        // switch valid.
        for (int pc = 0; pc < old.length; pc += BasicBlock.lengthAt(old, pc)) {
            if (pc >= pos && (old[pc] == (byte) 170 || old[pc] == (byte) 171)) {
                delta = (length + 3) & ~3;
            }
        }
        byte[] code = new byte[old.length + delta];
        System.arraycopy(old, 0, code, 0, pos);
        // The bytes between pos and pos + delta stay zero, which is the nop opcode.
        System.arraycopy(old, pos, code, pos + delta, old.length - pos);
        // limit decides where an offset equal to pos lands: with pos + 1 it stays at the gap's
        // start, and with pos it moves with the instruction.
        int limit = exclusive ? pos : pos + 1;
        for (int pc = 0; pc < old.length; pc += BasicBlock.lengthAt(old, pc)) {
            int op = old[pc] & 0xff;
            int moved = pc < pos ? pc : pc + delta;
            // Opcodes 153 to 168, 198 and 199 carry a signed 16-bit offset relative to their own
            // pc, so the new offset is the moved target minus the moved pc. For example, a goto at
            // 10 with offset 6 and an insert of 3 at 12 sends the target from 16 to 19 and gives
            // offset 9.
            if (op >= 153 && op <= 168 || op == 198 || op == 199) {
                int offset = moveTo(pc + (short) BasicBlock.u2(old, pc + 1), pos, limit, delta) - moved;
                // The exception is thrown before the attribute, its exception table or its tables
                // have been touched.
                if (offset != (short) offset) {
                    throw new RewriteException("branch at " + pc + " out of range after insert");
                }
                BytesUtil.putShort(offset, code, moved + 1);
            } else if (op == 200 || op == 201) {
                // goto_w and jsr_w hold a 32-bit offset, rewritten the same way with no range
                // check.
                writeInt(moveTo(pc + BasicBlock.s4(old, pc + 1), pos, limit, delta) - moved, code, moved + 1);
            } else if (op == 170 || op == 171) {
                // Switch operands start at the next multiple of 4 after the opcode. Because a
                // switch either stays put or moves by a multiple of 4, at + moved - pc finds the
                // same operand in the new code.
                int table = (pc + 4) & ~3;
                int count = BasicBlock.switchCount(old, pc);
                // i = -1 is the default offset. The jump offsets start 12 bytes into the table, 4
                // bytes apart for tableswitch and 8 apart for lookupswitch, where each offset
                // follows its match key.
                for (int i = -1; i < count; i++) {
                    int at = i < 0 ? table : table + 12 + (op == 170 ? 4 : 8) * i;
                    writeInt(moveTo(pc + BasicBlock.s4(old, at), pos, limit, delta) - moved, code, at + moved - pc);
                }
            }
        }
        List table = attribute.getExceptionTable();
        for (int i = 0; i < table.size(); i++) {
            int[] entry = (int[]) table.get(i);
            // The first three fields are the start, end and handler offsets. The fourth, the catch
            // type, is a pool index and is left as is.
            for (int j = 0; j < 3; j++) {
                entry[j] = moveTo(entry[j], pos, limit, delta);
            }
        }
        for (int i = 0; i < attribute.getAttributes().size(); i++) {
            Attribute attr = (Attribute) attribute.getAttributes().get(i);
            String name = attr.getName();
            // After a 2-byte count, entries are 4 bytes long in LineNumberTable and 10 bytes in
            // the local variable tables. Any other attribute gets size 0 and is skipped.
            int size = name.equals("LineNumberTable") ? 4
                    : name.equals("LocalVariableTable") || name.equals("LocalVariableTypeTable") ? 10 : 0;
            byte[] data = attr.getData();
            for (int at = 2; size > 0 && at < 2 + size * BasicBlock.u2(data, 0); at += size) {
                int start = BasicBlock.u2(data, at);
                BytesUtil.putShort(moveTo(start, pos, limit, delta), data, at);
                // Local variable entries store a length rather than an end, so the end is moved on
                // its own and the length recomputed. start still holds the old value here, as
                // moveTo needs.
                if (size == 10) {
                    int end = moveTo(start + BasicBlock.u2(data, at + 2), pos, limit, delta);
                    BytesUtil.putShort(end - moveTo(start, pos, limit, delta), data, at + 2);
                }
            }
        }
        attribute.setBytes(code);
        // A reader at pos or later keeps pointing at the same instruction, now delta bytes further
        // on.
        if (position >= pos) {
            position += delta;
        }
        return new CodeSpan(pos, delta);
    }

    // where an offset of the old code lies after the gap is opened
    private static int moveTo(int offset, int pos, int limit, int delta) {
        // Offsets below limit lie before the gap and stay; all others move by delta, including an
        // end offset equal to the old code length.
        return offset < limit ? offset : offset + delta;
    }

    private static void writeInt(int value, byte[] code, int at) {
        // The high half goes at at and the low half at at + 2, the big-endian order of class-file
        // operands.
        BytesUtil.putShort(value >>> 16, code, at);
        BytesUtil.putShort(value, code, at + 2);
    }
}
