/*
 * Rewrites a method's bytecode in place and derives verifier frame data for it, returning it
 * either as compact frames from a CodeBuilder2 or as a table with absolute offsets from a
 * TableBuilder. compile and compileStackMap build the block graph, then call applyRewrites. That
 * pass spreads a frame (stack and locals) depth-first from the entry block through successors and
 * handler edges, merging into blocks already visited. It then pads blocks that got no frame and
 * calls collect on the stored entries. buildCode or buildStackMap then walks the blocks in order
 * and emits a frame wherever a block is marked as a split point.
 */
package selrovo;

import java.util.ArrayList;

/**
 * The current frame lives in the inherited stack, stackDepth and locals fields. Each block's frame
 * is loaded into them, then rewritten instruction by instruction.
 */
public class CodeRewriter
extends BaseRewriter {

  /**
   * rewriteBlock and rewriteEdges use this to descend into a block not yet visited on a separate
   * instance, not on this one.
   */
  protected CodeRewriter(CodeRewriter copyFrom) {
    super(copyFrom);
  }

  /**
   * The starting locals come from the method descriptor, and the frame arrays are sized by the
   * code attribute's max stack and max locals.
   */
  public CodeRewriter(ClassContext ctx, MemberInfo meth, CodeAttribute code) {
    super(ctx, meth.getConstantPool(), code.getMaxStack(), code.getMaxLocals(), BasicBlock.initialLocals(meth.getDescriptor()));
  }

  /**
   * Order matters: frames must be spread before fixupBlocks, which treats any block still without
   * a frame as unreached, and collectConstants reads the frames that both earlier steps set.
   * blocks[0] is taken as the entry block, and bytes is changed in place.
   */
  void applyRewrites(BasicBlock[] blocks, byte[] bytes)
    throws RewriteException {
    rewriteBlock(bytes, blocks[0]);
    fixupBlocks(bytes, blocks);
    try {
      collectConstants(bytes, blocks);
    } catch (InvalidCodeException ice) {
      // Failures from collect are rethrown as RewriteException, with the cause kept.
      throw new RewriteException(decodeString(9805, -15242), ice);
    }
  }

  /**
   * Loads the block's stored frame, rewrites its instructions, then hands the resulting frame to
   * each successor. A successor that already has a frame gets merged into; one without gets this
   * frame and is rewritten next, depth-first.
   */
  private void rewriteBlock(byte[] bytes, BasicBlock block) throws RewriteException {
    // Load the frame of this block.
    copyOperands(block.stackSize, block.stack, stack);
    // Only stackSize entries are copied in, so entries above stackDepth in stack keep older values
    // and are not part of the frame.
    stackDepth = block.stackSize;
    copyOperands(block.locals.length, block.locals, locals);
    // Handler edges are processed before the first instruction, because a handler must accept the
    // locals as they are when the block is entered.
    rewriteEdges(bytes, block.edges);

    // Rewrite the instructions for this block.
    for (int off = block.start, lim = off+block.length; off < lim;) {
      // rewriteInstruction returns the instruction's byte length, which moves off forward. Edges
      // are merged again after each instruction, since each one may change locals that the
      // handlers must also accept.
      off += rewriteInstruction(off, bytes);
      rewriteEdges(bytes, block.edges);
    }

    // Do all the children next
    if (block.successors != null) {
      for (int ii = 0; ii < block.successors.length; ++ii) {
        BasicBlock succ = block.successors[ii];
        // A visited successor keeps its stored frame and absorbs the current one, stack included.
        if (succ.hasFrame()) {
          // The block already has a frame, so merge into it.
          mergeFrameInto(succ, true);
        } else {
          // giveCurrentFrame must run before the copy is made, so that succ holds a frame; the
          // copy's rewriteBlock then loads that frame.
          giveCurrentFrame(succ);
          CodeRewriter copy = new CodeRewriter(this);
          copy.rewriteBlock(bytes, succ);
        }
      }
    }

  }

  /**
   * Walks the linked list of handler edges. Each target either merges the current locals plus the
   * caught-type label into its stack slot 0, or receives a fresh one-item stack frame and is
   * rewritten at once.
   */
  private void rewriteEdges(byte[] bytes, BlockLink elist)
    throws RewriteException {
    while (elist != null) {
      BasicBlock child = elist.target;
      if (child.hasFrame()) {
        // The block already has a frame, so merge into it.
        mergeFrameInto(child, false);
        // A handler frame needs slot 0 for the caught value, so a stored frame with an empty stack
        // is rejected, and the label goes into the message.
        if (child.stackSize < 1) {
          throw new RewriteException(
            decodeString(9806, -8368)+elist.label);
        }
        Expr edgeOp = makeLabel(elist.label);
        // The label Literal is passed as the existing operand, so the handler's stored stack[0] is
        // what absorbs it.
        child.stack[0] = mergeOperands(edgeOp, child.stack[0]);
      } else {
        // We haven't visited the block before, so give it a frame
        // and rewrite it next
        giveHandlerFrame(child, elist.label);
        CodeRewriter copy = new CodeRewriter(this);
        copy.rewriteBlock(bytes, child);
      }
      elist = elist.next;
    }
  }
  
  /**
   * Merges the current frame into the block's stored frame. Locals are always merged. The stack is
   * merged only for normal successors (fromStack true), because a handler's stack is just the
   * caught value.
   */
  private void mergeFrameInto(BasicBlock block, boolean fromStack)
    throws RewriteException {
    // Merge the current locals into the block
    for (int ii = 0, end = locals.length;
         ii < end; ++ii) {
      // pickOperand turns a wide local whose second slot was overwritten into TOP before merging,
      // so the stored slot sees it as unusable.
      block.locals[ii]
        = mergeOperands(pickOperand(locals, end, ii),
                        block.locals[ii]);
    }
    if (fromStack) {
      for (int ii = 0; ii < stackDepth; ++ii) {
        block.stack[ii] = mergeOperands(stack[ii],
                                                  block.stack[ii]);
      }
    }
  }

  /**
   * The stored operand (update) is the one kept and returned. When both are the same object
   * nothing happens. A Literal or Result is returned untouched, ignoring existing. A BaseExpr
   * absorbs existing through mergeFrom. Any other kind throws an unchecked exception.
   */
  private Expr mergeOperands(Expr existing, Expr update)
    throws RewriteException {
    if (existing==update) {
      return update;
    }
    if (update instanceof Literal || update instanceof Result) {
      return update;
    }
    if (update instanceof BaseExpr) {
      ((BaseExpr) update).mergeFrom(existing);
    } else {
      throw new RuntimeException(
        decodeString(9804, -2691));
    }
    return update;
  }

  /**
   * Hands the current frame to a block not yet visited. Each stack entry is stored as copy(), so
   * later rewriting of the current frame works on separate objects; the count countRequired
   * returns is not used, and stackDepth is stored instead.
   */
  private void giveCurrentFrame(BasicBlock block)
    throws RewriteException {
    Expr[] stackCopy = Expr.newArray(stack.length);
    countRequired(stackDepth, stack, stackCopy);
    giveFrame(block, stackDepth, stackCopy);
  }

  /**
   * A handler's entry stack has exactly one item: a copy of the literal built from the catch type.
   */
  private void giveHandlerFrame(BasicBlock block, int catchType)
    throws RewriteException {
    Expr[] single = Expr.newArray(stack.length);
    single[0] = makeLabel(catchType).copy();
    giveFrame(block, 1, single);
  }

  /**
   * Label 0 takes a fixed text from decodeString. Any other value is read as a constant-pool class
   * index and resolved through pool.getClassName.
   */
  private Literal makeLabel(int label) {
    String text;
    if (label==0) {
      text = decodeString(9807, -11463);
    } else {
      text = pool.getClassName(label);
    }
    return new Literal(text);
  }

  /**
   * Locals are stored as copies, with trailing TOP slots trimmed from the count (see
   * countRequired). The stack count and entries come from the caller.
   */
  private void giveFrame(BasicBlock block, int stackCount, Expr[] stackTypes)
    throws RewriteException {
    int localSlots = locals.length;
    Expr[] localTypes = Expr.newArray(localSlots);
    int localCount = countRequired(localSlots, locals, localTypes);
    block.setFrame(stackCount, stackTypes, localCount, localTypes);
  }

  /**
   * Copies count entries (filtered by pickOperand) and returns how many slots are needed to reach
   * the last non-TOP entry, including a wide entry's second slot. Example: [int, TOP, long, TOP]
   * gives limit 2+2-1=3 and returns 4. [int, TOP, TOP] returns 1. An all-TOP array returns 0.
   */
  protected static int countRequired(int count, Expr[] from, Expr[] to) {
    int limit = -1;
    for (int ii = 0; ii < count; ++ii) {
      Expr op = pickOperand(from, count, ii);
      to[ii] = op.copy();
      if (op != TOP) {
        limit = ii+op.getSize()-1;
      }
    }
    return limit+1;
  }

  /**
   * Copies references only; it makes no copy() of the entries.
   */
  protected static void copyOperands(int count, Expr[] from, Expr[] to) {
    for (int ii = 0; ii < count; ++ii) {
      to[ii] = from[ii];
    }
  }

  /**
   * A wide entry stays valid only if the slot after it is TOP, meaning its second half is still
   * free, or if it sits in the last slot counted. Example: [long, int] gives TOP at offset 0,
   * because the int overwrote the long's second half.
   */
  private static Expr pickOperand(Expr[] operands, int count, int off) {
    Expr op = operands[off];
    if (!op.isWide()
        || off+1 >= count) {
      return op;
    }
    if (operands[off+1]==TOP) {
      return op;
    }
    return TOP;
  }

  /**
   * Blocks with no frame after spreading were never reached. Each one is padded so it still passes
   * verification. Only the first handler edge of such a block is checked; its target gets a
   * handler frame and padding if it has none, and is flagged split = 1.
   */
  private void fixupBlocks(byte[] bytes, BasicBlock[] blocks)
    throws RewriteException {
    for (BasicBlock block : blocks) {
      if (block.hasFrame()) {
        continue;
      }
      // Pad out blocks that have no frame
      padBlock(bytes, block);
      if (block.edges == null) {
        continue;
      }
      BasicBlock dest
        = block.edges.target;
      if (!dest.hasFrame()) {
        giveHandlerFrame(dest, block.edges.label);
        padBlock(bytes, dest);
        dest.split = 1;
      }
    }
  }

  /**
   * A block of 3 or more bytes becomes nops followed by a goto back to the block start. Example:
   * length 5 gives padLen 2, so nop, nop, goto -2, and the goto offset is relative to the goto
   * opcode itself. Length 3 gives goto 0, a jump to itself.
   */
  private void padBlock(byte[] bytes, BasicBlock block)
    throws RewriteException {
    int off = block.start;
    int padLen = (block.length-3);
    if (padLen < 0) {
      // Length 2 makes padLen -1, so the first byte becomes a nop. Length 1 skips this, and its
      // only byte becomes the athrow.
      if (padLen == -1) {
        // Two byte block: the first byte becomes a nop
        bytes[off] = 0;
      }
      // Too short for a goto, so end the block with athrow
      // and flag it as split
      bytes[off+block.length-1] = (byte) 0xbf;
      block.split = 1;
      // athrow pops a reference, so the block is given a one-item stack frame using label 0.
      giveHandlerFrame(block, 0);
    } else {
      // A padded goto block is marked split = 0, so buildCode and buildStackMap emit no frame for
      // it.
      block.split = 0;
      // Fill with nops followed by a goto back to the block start
      for (int ii = 0; ii < padLen; ++ii) {
        bytes[off+ii] = 0;
      }
      // 0xa7 is the goto opcode; the two-byte signed branch offset follows it.
      bytes[off+padLen] = (byte) 0xa7;
      BytesUtil.putShort(-padLen, bytes, off+padLen+1);
    }
  }

  /**
   * Runs collect over every locals slot (the full array, not only localCount) and every stack
   * entry of each block that has a frame, passing a running count and the shared list through each
   * call. A failing collect throws InvalidCodeException.
   */
  private void collectConstants(byte[] bytes, BasicBlock[] blocks)
    throws InvalidCodeException, RewriteException {
    ArrayList alist = new ArrayList();
    int count = 0;
    for (BasicBlock block : blocks) {
      if (!block.hasFrame()) {
        continue;
      }
      for (int ii = 0, end = block.locals.length;
           ii < end; ++ii) {
        count = block.locals[ii].collect(alist, count, context);
      }
      for (int ii = 0, end = block.stackSize; ii < end; ++ii) {
        count = block.stack[ii].collect(alist, count, context);
      }
    }
  }

  /**
   * Emits frames with the offset_delta encoding: the first explicit frame gives its absolute
   * offset, and each later one gives the distance from the previous frame minus one. blockOff
   * holds the delta built up so far. Example: blocks of length 4 and 6 with only the second split
   * give delta 4; a following block then starts at 6-1=5.
   */
  public RewrittenCode buildCode(BasicBlock[] blocks) {
    CodeBuilder2 builder
      = new CodeBuilder2(32);
    int blocksLen = blocks.length;

    BasicBlock block = blocks[0];
    int blockOff = block.length;
    // A split entry block needs a frame at offset 0, so the next delta is length-1 instead of
    // length.
    if (block.split > 0) {
      blockOff -= 1;
      builder.sameFrame(0);
    }
    for (int ii = 1; ii < blocksLen; ++ii) {
      BasicBlock next = blocks[ii];
      // needsSplit can depend on the previous block in array order, not on the last block that had
      // a frame.
      if (needsSplit(next, blocks[ii-1])) {
        // The locals delta is measured against block, the last block that got a full or compact
        // frame, not against blocks[ii-1].
        next.markSplit();
        emitEdge(builder, next,
                 compareOperands(block.localCount, block.locals,
                                             next.localCount, next.locals),
                 blockOff, block);
        block = next;
        blockOff = block.length-1;
      } else if (next.split==0) {
        // split 0 blocks (for example padded goto blocks) get a same-locals, empty-stack frame,
        // but block is not moved forward, so later locals deltas still compare against the earlier
        // frame block.
        builder.sameFrame(blockOff);
        blockOff = next.length-1;
      } else {
        // A split-1 block that does not need a split adds its whole length to the pending delta.
        blockOff += next.length;
      }
    }
    return builder.build(pool);
  }

  /**
   * split above 1 always forces a frame, and split below 1 never does. A value of exactly 1 forces
   * one only when the previous block has splitsNext set.
   */
  private boolean needsSplit(BasicBlock currBlock, BasicBlock prevBlock) {
    if (currBlock.split > 1) {
      return true;
    }
    if (currBlock.split < 1) {
      return false;
    }
    // A split state of 1 depends on the previous block
    return prevBlock.splitsNext;
  }

  /**
   * Picks the most compact frame kind that fits, checked in order: same frame, chop, append, one
   * stack item, else a full frame. localsDelta is the value from compareOperands, so -100 (shared
   * locals differ) misses every compact case and reaches the full frame.
   */
  private void emitEdge(CodeBuilder2 builder,
                        BasicBlock block,
                        int localsDelta,
                        int blockOff,
                        BasicBlock prevBlock) {
    int currReq = block.stackSize;
    if (currReq == 0) {
      if (localsDelta == 0) {
        // Same locals, empty stack
        builder.sameFrame(blockOff);
        return;
      }
      // Example: a previous frame with entries [int, int, long] and a new one with [int] gives a
      // delta of -2, so chopFrame(off, 2).
      if (localsDelta < 0 && localsDelta >= -3) {
        // Up to three locals were dropped
        builder.chopFrame(blockOff, -localsDelta);
        return;
      }
      if (localsDelta > 0 && localsDelta <= 3) {
        // Up to three locals were added
        int[] addedIds = new int[localsDelta];
        // Only the slots past the previous frame's localCount are encoded. Example: previous
        // localCount 2, new locals adding a long and an int give a slot difference of 3 but
        // localsDelta 2, matching the length of addedIds.
        builder.appendFrame(blockOff,
                            matchOperands(block.localCount - prevBlock.localCount,
                                          prevBlock.localCount, addedIds,
                                          block.locals),
                            addedIds);
        return;
      }
    } else if (localsDelta == 0
               && (currReq == 1
                   || (currReq == 2 && block.stack[0].isWide()))) {
      // Same locals, a single item on the stack
      Expr top = block.stack[0];
      // A single wide value fills two stack slots but is one frame entry, hence the currReq == 2
      // case with a wide stack[0].
      builder.sameLocalsOneStackItem(blockOff, top.getTag(),
                                 top.getIndex(pool));
      return;
    }
    // Otherwise write out the full frame
    int[] stackData = new int[currReq];
    // Used when the stack is not empty and the locals changed, when the stack holds more than one
    // entry, or when the locals delta is out of range. Both arrays are written from slot 0.
    int[] stackTags = matchOperands(currReq, 0, stackData,
                                                  block.stack);
    int[] localData = new int[block.localCount];
    int[] localTags = matchOperands(block.localCount, 0, localData,
                                                block.locals);
    builder.fullFrame(blockOff, localTags, localData, stackTags,
                       stackData);
  }

  /**
   * Fills data with the pool indices of the operands and
   * returns their tags.
   */
  private int[] matchOperands
    (int opCount, int arrOff, int[] data, Expr[] operands) {
    // Compute the size of the output information
    int count
      = countSlots(operands, arrOff, arrOff+opCount);

    // Fill in the output based on the expressions
    int[] tags = new int[count];
    // ii counts slots and jj counts entries. A wide expression skips its second slot, so tags and
    // data have countSlots entries, not opCount.
    for (int ii = 0, jj = 0; ii < opCount; ++ii) {
      Expr expr = operands[arrOff+ii];
      tags[jj] = expr.getTag();
      data[jj] = expr.getIndex(pool);
      if (expr.isWide()) {
        ++ii;
      }
      ++jj;
    }

    return tags;
  }

  /**
   * Returns -100 if the shared operands differ.  Otherwise returns
   * the number of slots the current operands add (positive) or
   * drop (negative or zero).
   */
  private static int compareOperands
    (int prevOpCount, Expr[] prevOperands,
     int currOpCount, Expr[] currOperands) {
    // delta is in slots, while the value returned is in entries.
    int delta = currOpCount-prevOpCount;

    int sharedCount;
    if (delta > 0) {
      sharedCount = prevOpCount;
    } else {
      sharedCount = currOpCount;
    }
    // Example: previous slots [int, int, long, TOP] and current [int, int] share 2 equal slots, so
    // the result is -countSlots over slots 2..3, which is -1.
    if (!operandsEqual(prevOperands, currOperands, sharedCount)) {
      return -100;
    } else if (delta>0) {
      return countSlots(currOperands, sharedCount, currOpCount);
    } else {
      return -countSlots(prevOperands, sharedCount, prevOpCount);
    }
  }

  /**
   * Compares slot by slot with matches, up to counted. Slots past counted are not checked.
   */
  private static boolean operandsEqual(Expr[] prevOperands, Expr[] currOperands, int counted) {
    for (int ii = 0; ii < counted; ++ii) {
      if (!prevOperands[ii].matches(currOperands[ii])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Counts frame entries in the range [start, end). A wide entry uses two slots. Example: [long,
   * TOP, int] over 0..3 gives 2.
   */
  private static int countSlots(Expr[] operands, int start, int end) {
    int resCount = 0;
    while (start < end) {
      Expr expr = operands[start++];
      ++resCount;
      if (expr.isWide()) {
        start += 1;
      }
    }
    return resCount;
  }
  
  
  /**
   * Builds the table form: an entry count, then for each split block its absolute start offset,
   * locals and stack. It marks split blocks the same way buildCode does, and returns null when no
   * block needs an entry.
   */
  public StackMapAttribute buildStackMap
  (ConstantPool constPool, BasicBlock[] blocks) {
    TableBuilder builder = new TableBuilder();

    // Mark the split points
    int passes = 0;
    int blocksLen = blocks.length;
    boolean[] splitAt = new boolean[blocksLen];
    BasicBlock beginBlock = blocks[0];
    // The entry block counts whenever split > 0, with no needsSplit check since it has no previous
    // block.
    if ((splitAt[0] = (beginBlock.split > 0))) {
      ++passes;
    }
    for (int ll = 1; ll < blocksLen; ++ll) {
      BasicBlock next = blocks[ll];
      if (splitAt[ll] = needsSplit(next, blocks[ll-1])) {
        next.markSplit();
        ++passes;
      }
    }
    if (passes==0) {
      return null;
    }
    // The number of entries must be written before them, so split points are found in a full first
    // pass.
    builder.add(passes);

    // For each split point, add the entry to the table.
    for (int ii = 0; ii < blocksLen; ++ii) {
      if (splitAt[ii]) {
        // Offsets here are absolute block starts, unlike buildCode's deltas.
        writeBlockEntry(builder, constPool,
                        blocks[ii].start,
                        blocks[ii]);
      }
    }

    return builder.build(constPool);
  }

  private void writeBlockEntry(TableBuilder builder, ConstantPool constPool,
                               int offset, BasicBlock block) {
    // Each entry is the offset, then the locals list, then the stack list, each led by its entry
    // count.
    builder.add(offset);
    writeOperands(builder, constPool, block.locals,
                     block.localCount);
    writeOperands(builder, constPool, block.stack, block.stackSize);
  }

  private void writeOperands(TableBuilder builder, ConstantPool constPool,
                                  Expr[] operands, int len) {
    // The first pass only computes the entry count: null slots are passed over, and each wide
    // entry uses up its following slot, so len-wideCount entries are announced. Example: [int,
    // long, TOP] with len 3 announces 2.
    int wideCount = 0;
    for (int ii = 0; ii < len; ++ii) {
      Expr expr = operands[ii];
      if (expr==null) {
        continue;
      }
      if (expr.isWide()) {
        ++wideCount;
        ++ii;
      }
    }
    builder.add(len-wideCount);
    // The second pass writes one tag and pool index per entry, skipping the second slot of each
    // wide value so the count matches the one written above.
    for (int ii = 0; ii < len; ++ii) {
      Expr expr = operands[ii];
      builder.addType(expr.getTag(),
                      expr.getIndex(constPool));
      if (expr.isWide()) {
        ++ii;
      }
    }
  }

  /**
   * Returns null when the method has no code, the block builder returns null, or the class data is
   * malformed. Rewrite failures are rethrown with the method attached. The bytes from getBytes are
   * passed to applyRewrites, which changes that array in place.
   */
  public static RewrittenCode compile(ClassContext ctx, MemberInfo meth)
    throws RewriteException {
    CodeAttribute code = meth.getCode();
    if (code==null) {
      return null;
    }

    BasicBlock[] blocks;
    try {
      // Build the flowgraph
      blocks = BasicBlock.build(meth, code, true);
      if (blocks==null) {
        return null;
      }
    } catch (ClassFormatException cfe) {
      return null;
    }

    // Try to rewrite and normalize the code, and then build the
    // code structure.
    CodeRewriter rewriter = new CodeRewriter(ctx, meth, code);
    try {
      rewriter.applyRewrites(blocks, code.getBytes());
    } catch (RewriteException re) {
      // The inner RewriteException is kept as the cause, with the method added for context.
      throw new RewriteException(meth, re);
    }
    return rewriter.buildCode(blocks);
  }

  /**
   * Follows the same path as compile but ends with buildStackMap, using the method's own constant
   * pool for tags and indices.
   */
  public static StackMapAttribute compileStackMap(ClassContext ctx, MemberInfo meth)
    throws RewriteException {
    CodeAttribute code = meth.getCode();
    if (code==null) {
      return null;
    }

    BasicBlock[] blocks;
    try {
      // Build the flowgraph
      blocks = BasicBlock.build(meth, code, true);
      if (blocks==null) {
        return null;
      }
    } catch (ClassFormatException cfe) {
      return null;
    }

    // Try to rewrite and normalize the code, and then build the
    // stack map.
    CodeRewriter rewriter = new CodeRewriter(ctx, meth, code);
    try {
      rewriter.applyRewrites(blocks, code.getBytes());
    } catch (RewriteException re) {
      throw new RewriteException(meth, re);
    }
    return rewriter.buildStackMap(meth.getConstantPool(), blocks);
  }

  static {
    // Fills strings by cutting blob into parts and XOR-ing each character with key ^ mask, where
    // the mask repeats in a cycle of seven values. Each part's length is read from the character
    // just before it in blob, so pos moves by the part length and then one more.
    String[] strings = new String[4];
    int count = 0;
    String blob = "";
    int blobLength = ""
      .length();
    char partLength = '\u001f';
    int pos = -1;
    java.util.Arrays.fill(strings, "");
    outer:
    while (blobLength > 0) {
      // key starts at 109 for each part cut at the top of the outer loop. After the first pass of
      // the inner loop, parts use 119 and mode 0.
      int key = 109;
      pos++;
      String part = blob.substring(pos, pos + partLength);
      int mode = -1;
      while (true) {
        char[] chars = part.toCharArray();
        int index = 0;
        do {
          int mask;
          switch (index % 7) {
            case 0:
              mask = 88;
              break;
            case 1:
              mask = 102;
              break;
            case 2:
              mask = 89;
              break;
            case 3:
              mask = 35;
              break;
            case 4:
              mask = 43;
              break;
            case 5:
              mask = 100;
              break;
            default:
              mask = 80;
              break;
          }
          // Every character uses a mask picked by its index mod 7, combined with the current key.
          chars[index] = (char) (chars[index] ^ (key ^ mask));
          index++;
        } while (index < chars.length);
        // The result is interned before being stored at the next free index in strings, so count
        // must stay within its four slots.
        String decoded = new String(chars).intern();
        if (mode == 0) {
          strings[count++] = decoded;
          if ((pos += partLength) >= blobLength) {
            break outer;
          }
          // The next part's length comes from the character at the new pos, which is then skipped
          // by the pos++ before the next substring.
          partLength = blob.charAt(pos);
        } else {
          strings[count++] = decoded;
          if ((pos += partLength) < blobLength) {
            partLength = blob.charAt(pos);
            continue outer;
          }
          blob = "";
          blobLength = ""
            .length();
          partLength = '\u0012';
          pos = -1;
        }
        key = 119;
        pos++;
        part = blob.substring(pos, pos + partLength);
        mode = 0;
      }
    }
    // strings becomes the source table for decodeString. FTR_GENERIC_POOL starts with every entry
    // null, and decodeString fills it as strings are first used.
    FTR_GENERIC_ARRAY = strings;
    FTR_GENERIC_POOL = new String[4];
  }

  /**
   * Four source strings read by decodeString, indexed by the slot it computes from its first
   * argument.
   */
  private static final String[] FTR_GENERIC_ARRAY;
  // Cache of already decoded strings
  private static final String[] FTR_GENERIC_POOL;

  /**
   * Returns the decoded text for a slot, computing it only once and caching it in
   * FTR_GENERIC_POOL. The first argument picks the slot. The second gives two byte keys, each
   * shifted by a table value picked by the first character of the source string.
   */
  private static String decodeString(int genericStringPosition, int entanglementKey) {
		// The slot index is the position XOR a fixed mask, limited to 16 bits. It must land within
		// the four-entry arrays.
		int generatedHashCode = (genericStringPosition^0x264c) & 0xFFFF;
    // A cached slot returns the same interned String on every later call.
    if (FTR_GENERIC_POOL[generatedHashCode] != null) {
    	return FTR_GENERIC_POOL[generatedHashCode];
    }
    char[] generatedString = FTR_GENERIC_ARRAY[generatedHashCode].toCharArray();
    int constantPoolEntropy = 0;
    // An empty source string selects through value 0. Otherwise the low byte of its first
    // character selects the table value.
    switch ((generatedString.length > 0 ? generatedString[0] : 0) & 0xFF) {
    	case 0:
    		constantPoolEntropy = 18;
    		break;
    	case 1:
    		constantPoolEntropy = 56;
    		break;
    	case 2:
    		constantPoolEntropy = 165;
    		break;
    	case 3:
    		constantPoolEntropy = 125;
    		break;
    	case 4:
    		constantPoolEntropy = 179;
    		break;
    	case 5:
    		constantPoolEntropy = 151;
    		break;
    	case 6:
    		constantPoolEntropy = 225;
    		break;
    	case 7:
    		constantPoolEntropy = 253;
    		break;
    	case 8:
    		constantPoolEntropy = 252;
    		break;
    	case 9:
    		constantPoolEntropy = 69;
    		break;
    	case 10:
    		constantPoolEntropy = 231;
    		break;
    	case 11:
    		constantPoolEntropy = 195;
    		break;
    	case 12:
    		constantPoolEntropy = 41;
    		break;
    	case 13:
    		constantPoolEntropy = 192;
    		break;
    	case 14:
    		constantPoolEntropy = 6;
    		break;
    	case 15:
    		constantPoolEntropy = 25;
    		break;
    	case 16:
    		constantPoolEntropy = 1;
    		break;
    	case 17:
    		constantPoolEntropy = 201;
    		break;
    	case 18:
    		constantPoolEntropy = 144;
    		break;
    	case 19:
    		constantPoolEntropy = 44;
    		break;
    	case 20:
    		constantPoolEntropy = 129;
    		break;
    	case 21:
    		constantPoolEntropy = 175;
    		break;
    	case 22:
    		constantPoolEntropy = 34;
    		break;
    	case 23:
    		constantPoolEntropy = 66;
    		break;
    	case 24:
    		constantPoolEntropy = 255;
    		break;
    	case 25:
    		constantPoolEntropy = 80;
    		break;
    	case 26:
    		constantPoolEntropy = 79;
    		break;
    	case 27:
    		constantPoolEntropy = 32;
    		break;
    	case 28:
    		constantPoolEntropy = 21;
    		break;
    	case 29:
    		constantPoolEntropy = 60;
    		break;
    	case 30:
    		constantPoolEntropy = 180;
    		break;
    	case 31:
    		constantPoolEntropy = 181;
    		break;
    	case 32:
    		constantPoolEntropy = 163;
    		break;
    	case 33:
    		constantPoolEntropy = 210;
    		break;
    	case 34:
    		constantPoolEntropy = 90;
    		break;
    	case 35:
    		constantPoolEntropy = 207;
    		break;
    	case 36:
    		constantPoolEntropy = 239;
    		break;
    	case 37:
    		constantPoolEntropy = 102;
    		break;
    	case 38:
    		constantPoolEntropy = 19;
    		break;
    	case 39:
    		constantPoolEntropy = 197;
    		break;
    	case 40:
    		constantPoolEntropy = 46;
    		break;
    	case 41:
    		constantPoolEntropy = 86;
    		break;
    	case 42:
    		constantPoolEntropy = 161;
    		break;
    	case 43:
    		constantPoolEntropy = 234;
    		break;
    	case 44:
    		constantPoolEntropy = 185;
    		break;
    	case 45:
    		constantPoolEntropy = 70;
    		break;
    	case 46:
    		constantPoolEntropy = 139;
    		break;
    	case 47:
    		constantPoolEntropy = 73;
    		break;
    	case 48:
    		constantPoolEntropy = 112;
    		break;
    	case 49:
    		constantPoolEntropy = 215;
    		break;
    	case 50:
    		constantPoolEntropy = 51;
    		break;
    	case 51:
    		constantPoolEntropy = 154;
    		break;
    	case 52:
    		constantPoolEntropy = 43;
    		break;
    	case 53:
    		constantPoolEntropy = 108;
    		break;
    	case 54:
    		constantPoolEntropy = 124;
    		break;
    	case 55:
    		constantPoolEntropy = 110;
    		break;
    	case 56:
    		constantPoolEntropy = 196;
    		break;
    	case 57:
    		constantPoolEntropy = 172;
    		break;
    	case 58:
    		constantPoolEntropy = 16;
    		break;
    	case 59:
    		constantPoolEntropy = 50;
    		break;
    	case 60:
    		constantPoolEntropy = 209;
    		break;
    	case 61:
    		constantPoolEntropy = 30;
    		break;
    	case 62:
    		constantPoolEntropy = 235;
    		break;
    	case 63:
    		constantPoolEntropy = 87;
    		break;
    	case 64:
    		constantPoolEntropy = 191;
    		break;
    	case 65:
    		constantPoolEntropy = 82;
    		break;
    	case 66:
    		constantPoolEntropy = 186;
    		break;
    	case 67:
    		constantPoolEntropy = 134;
    		break;
    	case 68:
    		constantPoolEntropy = 63;
    		break;
    	case 69:
    		constantPoolEntropy = 198;
    		break;
    	case 70:
    		constantPoolEntropy = 221;
    		break;
    	case 71:
    		constantPoolEntropy = 93;
    		break;
    	case 72:
    		constantPoolEntropy = 140;
    		break;
    	case 73:
    		constantPoolEntropy = 131;
    		break;
    	case 74:
    		constantPoolEntropy = 206;
    		break;
    	case 75:
    		constantPoolEntropy = 52;
    		break;
    	case 76:
    		constantPoolEntropy = 26;
    		break;
    	case 77:
    		constantPoolEntropy = 111;
    		break;
    	case 78:
    		constantPoolEntropy = 71;
    		break;
    	case 79:
    		constantPoolEntropy = 168;
    		break;
    	case 80:
    		constantPoolEntropy = 141;
    		break;
    	case 81:
    		constantPoolEntropy = 238;
    		break;
    	case 82:
    		constantPoolEntropy = 107;
    		break;
    	case 83:
    		constantPoolEntropy = 205;
    		break;
    	case 84:
    		constantPoolEntropy = 47;
    		break;
    	case 85:
    		constantPoolEntropy = 62;
    		break;
    	case 86:
    		constantPoolEntropy = 214;
    		break;
    	case 87:
    		constantPoolEntropy = 10;
    		break;
    	case 88:
    		constantPoolEntropy = 84;
    		break;
    	case 89:
    		constantPoolEntropy = 145;
    		break;
    	case 90:
    		constantPoolEntropy = 117;
    		break;
    	case 91:
    		constantPoolEntropy = 8;
    		break;
    	case 92:
    		constantPoolEntropy = 211;
    		break;
    	case 93:
    		constantPoolEntropy = 101;
    		break;
    	case 94:
    		constantPoolEntropy = 171;
    		break;
    	case 95:
    		constantPoolEntropy = 130;
    		break;
    	case 96:
    		constantPoolEntropy = 11;
    		break;
    	case 97:
    		constantPoolEntropy = 254;
    		break;
    	case 98:
    		constantPoolEntropy = 149;
    		break;
    	case 99:
    		constantPoolEntropy = 156;
    		break;
    	case 100:
    		constantPoolEntropy = 249;
    		break;
    	case 101:
    		constantPoolEntropy = 199;
    		break;
    	case 102:
    		constantPoolEntropy = 164;
    		break;
    	case 103:
    		constantPoolEntropy = 7;
    		break;
    	case 104:
    		constantPoolEntropy = 176;
    		break;
    	case 105:
    		constantPoolEntropy = 64;
    		break;
    	case 106:
    		constantPoolEntropy = 42;
    		break;
    	case 107:
    		constantPoolEntropy = 193;
    		break;
    	case 108:
    		constantPoolEntropy = 142;
    		break;
    	case 109:
    		constantPoolEntropy = 114;
    		break;
    	case 110:
    		constantPoolEntropy = 89;
    		break;
    	case 111:
    		constantPoolEntropy = 167;
    		break;
    	case 112:
    		constantPoolEntropy = 78;
    		break;
    	case 113:
    		constantPoolEntropy = 224;
    		break;
    	case 114:
    		constantPoolEntropy = 220;
    		break;
    	case 115:
    		constantPoolEntropy = 96;
    		break;
    	case 116:
    		constantPoolEntropy = 85;
    		break;
    	case 117:
    		constantPoolEntropy = 27;
    		break;
    	case 118:
    		constantPoolEntropy = 228;
    		break;
    	case 119:
    		constantPoolEntropy = 77;
    		break;
    	case 120:
    		constantPoolEntropy = 127;
    		break;
    	case 121:
    		constantPoolEntropy = 242;
    		break;
    	case 122:
    		constantPoolEntropy = 92;
    		break;
    	case 123:
    		constantPoolEntropy = 226;
    		break;
    	case 124:
    		constantPoolEntropy = 37;
    		break;
    	case 125:
    		constantPoolEntropy = 208;
    		break;
    	case 126:
    		constantPoolEntropy = 23;
    		break;
    	case 127:
    		constantPoolEntropy = 97;
    		break;
    	case 128:
    		constantPoolEntropy = 190;
    		break;
    	case 129:
    		constantPoolEntropy = 183;
    		break;
    	case 130:
    		constantPoolEntropy = 31;
    		break;
    	case 131:
    		constantPoolEntropy = 76;
    		break;
    	case 132:
    		constantPoolEntropy = 48;
    		break;
    	case 133:
    		constantPoolEntropy = 166;
    		break;
    	case 134:
    		constantPoolEntropy = 135;
    		break;
    	case 135:
    		constantPoolEntropy = 148;
    		break;
    	case 136:
    		constantPoolEntropy = 158;
    		break;
    	case 137:
    		constantPoolEntropy = 3;
    		break;
    	case 138:
    		constantPoolEntropy = 22;
    		break;
    	case 139:
    		constantPoolEntropy = 240;
    		break;
    	case 140:
    		constantPoolEntropy = 241;
    		break;
    	case 141:
    		constantPoolEntropy = 4;
    		break;
    	case 142:
    		constantPoolEntropy = 222;
    		break;
    	case 143:
    		constantPoolEntropy = 57;
    		break;
    	case 144:
    		constantPoolEntropy = 35;
    		break;
    	case 145:
    		constantPoolEntropy = 213;
    		break;
    	case 146:
    		constantPoolEntropy = 138;
    		break;
    	case 147:
    		constantPoolEntropy = 24;
    		break;
    	case 148:
    		constantPoolEntropy = 174;
    		break;
    	case 149:
    		constantPoolEntropy = 123;
    		break;
    	case 150:
    		constantPoolEntropy = 155;
    		break;
    	case 151:
    		constantPoolEntropy = 113;
    		break;
    	case 152:
    		constantPoolEntropy = 91;
    		break;
    	case 153:
    		constantPoolEntropy = 136;
    		break;
    	case 154:
    		constantPoolEntropy = 2;
    		break;
    	case 155:
    		constantPoolEntropy = 29;
    		break;
    	case 156:
    		constantPoolEntropy = 121;
    		break;
    	case 157:
    		constantPoolEntropy = 54;
    		break;
    	case 158:
    		constantPoolEntropy = 58;
    		break;
    	case 159:
    		constantPoolEntropy = 212;
    		break;
    	case 160:
    		constantPoolEntropy = 95;
    		break;
    	case 161:
    		constantPoolEntropy = 233;
    		break;
    	case 162:
    		constantPoolEntropy = 72;
    		break;
    	case 163:
    		constantPoolEntropy = 237;
    		break;
    	case 164:
    		constantPoolEntropy = 187;
    		break;
    	case 165:
    		constantPoolEntropy = 28;
    		break;
    	case 166:
    		constantPoolEntropy = 53;
    		break;
    	case 167:
    		constantPoolEntropy = 116;
    		break;
    	case 168:
    		constantPoolEntropy = 39;
    		break;
    	case 169:
    		constantPoolEntropy = 133;
    		break;
    	case 170:
    		constantPoolEntropy = 162;
    		break;
    	case 171:
    		constantPoolEntropy = 14;
    		break;
    	case 172:
    		constantPoolEntropy = 9;
    		break;
    	case 173:
    		constantPoolEntropy = 152;
    		break;
    	case 174:
    		constantPoolEntropy = 188;
    		break;
    	case 175:
    		constantPoolEntropy = 200;
    		break;
    	case 176:
    		constantPoolEntropy = 230;
    		break;
    	case 177:
    		constantPoolEntropy = 219;
    		break;
    	case 178:
    		constantPoolEntropy = 12;
    		break;
    	case 179:
    		constantPoolEntropy = 67;
    		break;
    	case 180:
    		constantPoolEntropy = 251;
    		break;
    	case 181:
    		constantPoolEntropy = 81;
    		break;
    	case 182:
    		constantPoolEntropy = 100;
    		break;
    	case 183:
    		constantPoolEntropy = 169;
    		break;
    	case 184:
    		constantPoolEntropy = 118;
    		break;
    	case 185:
    		constantPoolEntropy = 13;
    		break;
    	case 186:
    		constantPoolEntropy = 247;
    		break;
    	case 187:
    		constantPoolEntropy = 74;
    		break;
    	case 188:
    		constantPoolEntropy = 38;
    		break;
    	case 189:
    		constantPoolEntropy = 184;
    		break;
    	case 190:
    		constantPoolEntropy = 232;
    		break;
    	case 191:
    		constantPoolEntropy = 248;
    		break;
    	case 192:
    		constantPoolEntropy = 244;
    		break;
    	case 193:
    		constantPoolEntropy = 49;
    		break;
    	case 194:
    		constantPoolEntropy = 61;
    		break;
    	case 195:
    		constantPoolEntropy = 75;
    		break;
    	case 196:
    		constantPoolEntropy = 227;
    		break;
    	case 197:
    		constantPoolEntropy = 119;
    		break;
    	case 198:
    		constantPoolEntropy = 182;
    		break;
    	case 199:
    		constantPoolEntropy = 160;
    		break;
    	case 200:
    		constantPoolEntropy = 106;
    		break;
    	case 201:
    		constantPoolEntropy = 189;
    		break;
    	case 202:
    		constantPoolEntropy = 104;
    		break;
    	case 203:
    		constantPoolEntropy = 55;
    		break;
    	case 204:
    		constantPoolEntropy = 0;
    		break;
    	case 205:
    		constantPoolEntropy = 157;
    		break;
    	case 206:
    		constantPoolEntropy = 120;
    		break;
    	case 207:
    		constantPoolEntropy = 217;
    		break;
    	case 208:
    		constantPoolEntropy = 65;
    		break;
    	case 209:
    		constantPoolEntropy = 94;
    		break;
    	case 210:
    		constantPoolEntropy = 122;
    		break;
    	case 211:
    		constantPoolEntropy = 218;
    		break;
    	case 212:
    		constantPoolEntropy = 203;
    		break;
    	case 213:
    		constantPoolEntropy = 147;
    		break;
    	case 214:
    		constantPoolEntropy = 153;
    		break;
    	case 215:
    		constantPoolEntropy = 173;
    		break;
    	case 216:
    		constantPoolEntropy = 250;
    		break;
    	case 217:
    		constantPoolEntropy = 246;
    		break;
    	case 218:
    		constantPoolEntropy = 128;
    		break;
    	case 219:
    		constantPoolEntropy = 99;
    		break;
    	case 220:
    		constantPoolEntropy = 109;
    		break;
    	case 221:
    		constantPoolEntropy = 216;
    		break;
    	case 222:
    		constantPoolEntropy = 137;
    		break;
    	case 223:
    		constantPoolEntropy = 245;
    		break;
    	case 224:
    		constantPoolEntropy = 5;
    		break;
    	case 225:
    		constantPoolEntropy = 126;
    		break;
    	case 226:
    		constantPoolEntropy = 105;
    		break;
    	case 227:
    		constantPoolEntropy = 243;
    		break;
    	case 228:
    		constantPoolEntropy = 178;
    		break;
    	case 229:
    		constantPoolEntropy = 143;
    		break;
    	case 230:
    		constantPoolEntropy = 83;
    		break;
    	case 231:
    		constantPoolEntropy = 40;
    		break;
    	case 232:
    		constantPoolEntropy = 146;
    		break;
    	case 233:
    		constantPoolEntropy = 194;
    		break;
    	case 234:
    		constantPoolEntropy = 88;
    		break;
    	case 235:
    		constantPoolEntropy = 17;
    		break;
    	case 236:
    		constantPoolEntropy = 59;
    		break;
    	case 237:
    		constantPoolEntropy = 98;
    		break;
    	case 238:
    		constantPoolEntropy = 229;
    		break;
    	case 239:
    		constantPoolEntropy = 103;
    		break;
    	case 240:
    		constantPoolEntropy = 45;
    		break;
    	case 241:
    		constantPoolEntropy = 223;
    		break;
    	case 242:
    		constantPoolEntropy = 150;
    		break;
    	case 243:
    		constantPoolEntropy = 68;
    		break;
    	case 244:
    		constantPoolEntropy = 177;
    		break;
    	case 245:
    		constantPoolEntropy = 202;
    		break;
    	case 246:
    		constantPoolEntropy = 132;
    		break;
    	case 247:
    		constantPoolEntropy = 159;
    		break;
    	case 248:
    		constantPoolEntropy = 115;
    		break;
    	case 249:
    		constantPoolEntropy = 36;
    		break;
    	case 250:
    		constantPoolEntropy = 15;
    		break;
    	case 251:
    		constantPoolEntropy = 170;
    		break;
    	case 252:
    		constantPoolEntropy = 20;
    		break;
    	case 253:
    		constantPoolEntropy = 33;
    		break;
    	case 254:
    		constantPoolEntropy = 204;
    		break;
    	default:
    		constantPoolEntropy = 236;
    		break;
    }
    int desiredConstantPoolEntry = constantPoolEntropy;
    // The low byte of entanglementKey minus the table value, wrapped into 0..255, is the key for
    // characters at even positions.
    int currentKey = (entanglementKey & 0xFF) - desiredConstantPoolEntry;
    if (currentKey < 0) {
      currentKey += 256;
    }
    // The high byte of the low 16 bits, wrapped the same way, is the key for characters at odd
    // positions.
    int secondKey = ((entanglementKey & 0xFFFF) >>> 8) - desiredConstantPoolEntry;
    if (secondKey < 0) {
      secondKey += 256;
    }
    for (int index = 0; index < generatedString.length; index++) {
      if (index % 2 == 0) {
        generatedString[index] ^= currentKey;
        // After each use, the key is rotated right by 3 within 8 bits and XOR-ed with the
        // character just decoded. Because of this chaining, a character's result depends on every
        // earlier character in its half.
        currentKey = ((currentKey >>> 3 | currentKey << 5) ^ generatedString[index]) & 0xFF;
      } else {
        generatedString[index] ^= secondKey;
        secondKey = ((secondKey >>> 3 | secondKey << 5) ^ generatedString[index]) & 0xFF;
      }
    }
    // The result is interned, stored in the slot and returned, so later calls take the cached
    // path.
    FTR_GENERIC_POOL[generatedHashCode] = new String(generatedString).intern();
    return FTR_GENERIC_POOL[generatedHashCode];
  }
}
