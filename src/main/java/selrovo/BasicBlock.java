/*
 * Splits a method's bytecode into basic blocks and links them into a flow graph. build marks block
 * starts at exception range bounds, handlers, branch targets and the instruction after any branch
 * or flow end. It then sizes each block, uses its last instruction to set splitsNext and
 * successors, counts entering paths in split, and chains the covering handlers into edges. Only
 * the first block receives a frame, built from the method descriptor; others have none until
 * setFrame is called. The static helpers read instruction lengths, branch targets and switch
 * tables from raw bytes.
 */
package selrovo;

import java.util.ArrayList;
import java.util.List;

/**
 * A run of code entered only at its start, with the frame the code has there.
 * split counts the paths that enter the block (a handler counts two, the
 * method's entry none); a block entered by one path needs a frame only when
 * that path is not the fall-through from the block before (splitsNext).
 */
public class BasicBlock {
    public int start;

    public int length;

    public Expr[] stack;

    public int stackSize;

    public Expr[] locals;

    public int localCount;

    public int split;

    /** Whether the block ends without falling through to the next one. */
    public boolean splitsNext;

    public BlockLink edges;

    public BasicBlock[] successors;

    BasicBlock(int start) {
        this.start = start;
    }

    public boolean hasFrame() {
        return locals != null;
    }

    public void setFrame(int stackSize, Expr[] stack, int localCount, Expr[] locals) {
        this.stackSize = stackSize;
        this.stack = stack;
        this.localCount = localCount;
        this.locals = locals;
    }

    /**
     * Records that a frame is written for the block, and drops the locals at
     * its end that turned out top (the count was taken before they resolved).
     */
    public void markSplit() {
        split = 2;
        // Trailing top locals are removed, but not one right after a wide value, since that top is
        // the value's second half: with [int, long, top] the count stays 3.
        while (localCount > 0 && locals[localCount - 1].getTag() == 0
                && (localCount < 2 || !locals[localCount - 2].isWide())) {
            localCount--;
        }
    }

    /**
     * The blocks of a method's code in code order, the first with the
     * method's entry frame. With nullIfNoFrames, null when the code is one
     * block that no jump enters (it needs no frame).
     */
    public static BasicBlock[] build(MemberInfo meth, CodeAttribute code, boolean nullIfNoFrames)
            throws ClassFormatException {
        byte[] bytes = code.getBytes();
        int len = bytes.length;
        // Sized len + 1 because an exception range end, or the instruction after a final branch,
        // may mark position len; no block is created there.
        boolean[] starts = new boolean[len + 1];
        starts[0] = true;
        List table = code.getExceptionTable();
        for (int i = 0; i < table.size(); i++) {
            int[] entry = (int[]) table.get(i);
            starts[entry[0]] = starts[entry[1]] = starts[entry[2]] = true;
        }
        for (int pc = 0; pc < len; ) {
            int size = lengthAt(bytes, pc);
            int[] targets = targetsAt(bytes, pc);
            for (int i = 0; i < targets.length; i++) {
                starts[targets[i]] = true;
            }
            if (targets.length > 0 || endsFlow(bytes[pc] & 0xff)) {
                // The next instruction starts a block even if only a jump reaches it, as after an
                // unconditional branch.
                starts[pc + size] = true;
            }
            pc += size;
        }

        ArrayList list = new ArrayList();
        BasicBlock[] at = new BasicBlock[len + 1];
        for (int pc = 0; pc < len; pc++) {
            if (starts[pc]) {
                at[pc] = new BasicBlock(pc);
                list.add(at[pc]);
            }
        }
        BasicBlock[] blocks = (BasicBlock[]) list.toArray(new BasicBlock[list.size()]);

        for (int b = 0; b < blocks.length; b++) {
            BasicBlock block = blocks[b];
            int end = b + 1 < blocks.length ? blocks[b + 1].start : len;
            block.length = end - block.start;
            int last = block.start;
            while (last + lengthAt(bytes, last) < end) {
                last += lengthAt(bytes, last);
            }
            int op = bytes[last] & 0xff;
            int[] targets = targetsAt(bytes, last);
            // A block ending in a flow end, or in 167 or 200, has only its targets as successors,
            // and the last block has no fall-through.
            block.splitsNext = endsFlow(op) || op == 167 || op == 200;
            int fall = block.splitsNext || end >= len ? 0 : 1;
            block.successors = new BasicBlock[targets.length + fall];
            for (int i = 0; i < targets.length; i++) {
                block.successors[i] = at[targets[i]];
            }
            if (fall > 0) {
                block.successors[targets.length] = at[end];
            }
            for (int i = 0; i < block.successors.length; i++) {
                // A conditional branch to the very next instruction lists that block twice, adding
                // two to its split.
                block.successors[i].split++;
            }
            for (int i = table.size() - 1; i >= 0; i--) {
                int[] entry = (int[]) table.get(i);
                // Only the block's start is tested against the range. Each covering handler adds
                // two to its split, and walking the table backward while prepending leaves edges
                // in table order.
                if (entry[0] <= block.start && block.start < entry[1]) {
                    block.edges = new BlockLink(at[entry[2]], entry[3], block.edges);
                    at[entry[2]].split += 2;
                }
            }
        }
        if (nullIfNoFrames && blocks.length == 1 && blocks[0].split == 0) {
            return null;
        }

        // The entry frame: the receiver and the parameters.
        Expr[] params = initialLocals(meth.getDescriptor());
        Expr[] locals = Expr.newArray(code.getMaxLocals());
        int count = 0;
        // Without flag 0x0008 the receiver takes slot 0: UNINITIALIZED_THIS inside a constructor
        // of any class but java.lang.Object, otherwise the class itself.
        if ((meth.getAccessFlags() & 0x0008) == 0) {
            String self = meth.getConstantPool().getThisClassName();
            locals[count++] = meth.getName().equals("<init>") && !self.equals("java.lang.Object")
                    ? Result.UNINITIALIZED_THIS : new Literal(self);
        }
        System.arraycopy(params, 0, locals, count, params.length);
        blocks[0].setFrame(0, Expr.newArray(code.getMaxStack()), count + params.length, locals);
        return blocks;
    }

    /** The types of a method's parameters, slot by slot (top after a long or double). */
    public static Expr[] initialLocals(String descriptor) {
        List params = DescriptorParser.parameters(descriptor);
        ArrayList list = new ArrayList();
        for (int i = 0; i < params.size(); i++) {
            Expr type = Result.forDescriptor((String) params.get(i));
            list.add(type);
            if (type.isWide()) {
                list.add(BaseRewriter.TOP);
            }
        }
        return (Expr[]) list.toArray(new Expr[list.size()]);
    }

    /** Whether the opcode ends the flow: a return, athrow or a switch. */
    static boolean endsFlow(int op) {
        return (op >= 170 && op <= 177) || op == 191;
    }

    /** The targets of the branch or switch at pc; throws for jsr and ret. */
    static int[] targetsAt(byte[] code, int pc) throws ClassFormatException {
        int op = code[pc] & 0xff;
        if (op == 168 || op == 169 || op == 201 || (op == 196 && (code[pc + 1] & 0xff) == 169)) {
            throw new ClassFormatException("jsr/ret at " + pc);
        }
        if ((op >= 153 && op <= 167) || op == 198 || op == 199) {
            // The two-byte offset is signed by the cast, so an offset of 0xFFFE at pc 10 targets
            // 8.
            return new int[] {pc + (short) u2(code, pc + 1)};
        }
        if (op == 200) {
            return new int[] {pc + s4(code, pc + 1)};
        }
        if (op == 170 || op == 171) {
            // Switch operands begin at the next multiple of four after the opcode: at pc 5 they
            // begin at 8.
            int at = (pc + 4) & ~3;
            int n = switchCount(code, pc);
            int[] targets = new int[n + 1];
            targets[0] = pc + s4(code, at);
            for (int i = 1; i <= n; i++) {
                // The default offset comes first. Table cases are four-byte offsets after default,
                // low and high; lookup cases are match-offset pairs after default and count, so
                // both first case offsets sit at at + 12.
                targets[i] = pc + s4(code, op == 170 ? at + 8 + 4 * i : at + 4 + 8 * i);
            }
            return targets;
        }
        return new int[0];
    }

    /** The length of the instruction at pc. */
    static int lengthAt(byte[] code, int pc) {
        int op = code[pc] & 0xff;
        switch (op) {
            case 16: case 18: case 21: case 22: case 23: case 24: case 25:
            case 54: case 55: case 56: case 57: case 58: case 169: case 188:
                return 2;
            case 17: case 19: case 20: case 132: case 187: case 189: case 192: case 193:
                return 3;
            case 197:
                return 4;
            case 185: case 186: case 200: case 201:
                return 5;
            case 196:
                return (code[pc + 1] & 0xff) == 132 ? 6 : 4;
            case 170:
                // The length runs from the opcode through the padding and header: at pc 5 the
                // padding part is 3, so a table with 2 cases is 3 + 12 + 8 = 23 bytes.
                return ((pc + 4) & ~3) - pc + 12 + 4 * switchCount(code, pc);
            case 171:
                return ((pc + 4) & ~3) - pc + 8 + 8 * switchCount(code, pc);
            default:
                return (op >= 153 && op <= 168) || (op >= 178 && op <= 184) || op == 198 || op == 199 ? 3 : 1;
        }
    }

    /** The number of cases, the default aside, of the tableswitch or lookupswitch at pc. */
    static int switchCount(byte[] code, int pc) {
        int at = (pc + 4) & ~3;
        // A table holds high - low + 1 cases, so low 3 and high 5 give 3; a lookup stores its pair
        // count directly.
        return code[pc] == (byte) 170 ? s4(code, at + 8) - s4(code, at + 4) + 1 : s4(code, at + 4);
    }

    static int u2(byte[] code, int at) {
        return ((code[at] & 0xff) << 8) | (code[at + 1] & 0xff);
    }

    static int s4(byte[] code, int at) {
        // Shifting the high half left by 16 puts its top bit into bit 31, so the result is the
        // signed 32-bit value.
        return (u2(code, at) << 16) | u2(code, at + 2);
    }
}
