/*
 * Compiles the expressions and statements of a method body into bytecode. While doing so it
 * tracks, in stackKind, stackDepth and stackDesc, the type of the value the last node left on the
 * operand stack. evaluate clears that state before each node, and arithmetic, stores, calls and
 * returns read it to pick conversions and instruction forms and to reject mismatches. Locals come
 * from the CodeSink given to compile, and declarations go through the SetupVisitor. Subclasses
 * supply how call arguments are counted and compiled.
 */
package selrovo;

/**
 * Compiles a method body from the syntax tree into a CodeBuilder. After each value the
 * fields stackKind, stackDepth and stackDesc describe it: its type code (301 boolean,
 * 303 byte, 306 char, 312 double, 317 float, 324 int, 326 long, 334 short, 307 class,
 * 412 null, 344 void: no value), its array depth and, for a class, its slash name.
 *
 * <p>The tree it walks:</p>
 * <ul>
 *   <li>a Composite is a list compiled in order; its value is that of its last node;</li>
 *   <li>a NameNode is a local or parameter defined in the CodeSink given to compile;</li>
 *   <li>a TextBlock in a body declares a local (type code, class name, array depth, slot or
 *       -1 for the next free one); its getNextNode() is the initializer, or null;</li>
 *   <li>an IntValue is a modifier token and gives no code;</li>
 *   <li>LongValue kinds 401 char, 402 int, 403 long; DoubleValue kinds 404 float, else
 *       double;</li>
 *   <li>BinaryNode: '=' assigns to the local named on the left, ASSIGN | op is the compound
 *       assignment (op=); the other operators ('+', '-', '*', '/', '%', '&amp;', '|', '^',
 *       364 &lt;&lt;, 366 &gt;&gt;, 370 &gt;&gt;&gt;) compute with the usual widening;</li>
 *   <li>CallNode target: (IdentifierNode name) a static method of the current class;
 *       (TextBlock type, IdentifierNode name) a static method of the class the TextBlock
 *       names (e.g. new TextBlock(path, 0)); (expression, IdentifierNode name) a method of
 *       the expression's class. The arguments are a Composite or null;</li>
 *   <li>ReturnNode returns its value converted to the return type.</li>
 * </ul>
 */
public abstract class AbstractCodeCompiler extends Visitor {
    /** Marks a compound assignment operator: ASSIGN | '+' is +=. */
    public static final int ASSIGN = 0x10000;

    protected CodeBuilder code;
    protected int stackKind = 344;
    protected int stackDepth;
    protected String stackDesc;
    protected boolean isStatic;
    CodeSink names;
    /**
     * visit(TextBlock) passes every declaration to it, so it must be set before compiling a body
     * that declares a local.
     */
    SetupVisitor setup;
    private final ClassInfo resultType;
    private final ClassResolver resolver;
    private int maxLocals;

    public AbstractCodeCompiler(CodeBuilder code, ClassInfo returnType, ClassContext context) {
        this.code = code;
        this.resultType = returnType;
        this.resolver = new ClassResolver(context);
    }

    /** Compiles the body with the names of the sink in scope. */
    public void compile(Node body, CodeSink names) throws VisitException {
        this.names = names;
        evaluate(body);
    }

    public void setSetupVisitor(SetupVisitor setup) {
        this.setup = setup;
    }

    public int getMaxLocals() {
        return maxLocals;
    }

    public void setMaxLocals(int maxLocals) {
        this.maxLocals = maxLocals;
    }

    /** The name of the class the code belongs to. */
    public String getThisDescriptor() {
        return code.getConstantPool().getThisClassName();
    }

    /** Compiles the node, starting from no value. */
    public void evaluate(Node node) throws VisitException {
        // Each node starts from no value, so a state left by the previous node can't reach its
        // type checks.
        setState(344, 0, null);
        node.accept(this);
    }

    @Override
    public void visitList(Composite list) throws VisitException {
        // The state is not reset between heads, so the list leaves the value and type of its last
        // head.
        for (; list != null; list = list.getTail()) {
            list.getHead().accept(this);
        }
    }

    @Override
    public void visit(TextBlock decl) throws VisitException {
        setup.visit(decl);
        // Only a declaration with an initializer emits code: the value is converted to the local's
        // type and stored, and nothing is left on the stack.
        if (decl.getNextNode() != null) {
            evaluate(decl.getNextNode());
            store(decl, false);
        }
    }

    @Override
    public void accept(LongValue node) throws VisitException {
        // Kinds 401 and 402 both push an int and differ only in the type code recorded, so a char
        // literal leaves 306 and an int literal leaves 324; the cast keeps only the low 32 bits.
        if (node.getKind() == 403) {
            code.pushLong(node.getValue());
            setState(326, 0, null);
        } else {
            code.pushInt((int) node.getValue());
            setState(node.getKind() == 401 ? 306 : 324, 0, null);
        }
    }

    @Override
    public void accept(DoubleValue node) throws VisitException {
        if (node.getKind() == 404) {
            code.pushFloat((float) node.getValue());
            setState(317, 0, null);
        } else {
            code.pushDouble(node.getValue());
            setState(312, 0, null);
        }
    }

    @Override
    public void visitNameRef(NameNode node) throws VisitException {
        TextBlock local = lookup(node);
        code.loadLocal(local.getIndex(), localType(local));
        setState(local.getType(), local.getOffset(), local.getText());
    }

    @Override
    public void visitBinary(BinaryNode node) throws VisitException {
        int op = node.getOperator();
        // 61 is '='; compound operators reach the same path through the ASSIGN bit, and neither
        // keeps its value on the stack.
        if (op == 61 || (op & ASSIGN) != 0) {
            visitBinary(node, op, node.getLeft(), node.getRight(), false);
        } else {
            emitArithmetic(op, node.getLeft(), node.getRight());
        }
    }

    /** Assigns to the local named on the left; retainTop keeps the value on the stack. */
    protected void visitBinary(BinaryNode node, int op, Node left, Node right, boolean retainTop) throws VisitException {
        if (!(left instanceof NameNode)) {
            throw new VisitException("not a variable");
        }
        TextBlock local = lookup((NameNode) left);
        if (op == 61) {
            evaluate(right);
        } else {
            // The compound form computes left op right with promotion, and store narrows the
            // result back: for a byte local b, b += 1 adds as int and converts to byte before
            // storing.
            emitArithmetic(op & ~ASSIGN, left, right);
        }
        store(local, retainTop);
    }

    private void emitArithmetic(int op, Node left, Node right) throws VisitException {
        boolean shift = op == 364 || op == 366 || op == 370;
        evaluate(left);
        int leftKind = numeric();
        // The left side's conversion must come right after the left's code, before any code of the
        // right. So the right's type is learnt first by compiling it aside, and the right is then
        // compiled a second time for real.
        int rightKind = probe(right);
        // A shift takes its type from the left alone, and its count is always converted to int.
        // Other operators use the wider of the two sides, so int + long gives long and byte + byte
        // gives int.
        int kind = promote(leftKind, shift ? leftKind : rightKind);
        emitConversion(leftKind, kind);
        evaluate(right);
        emitConversion(numeric(), shift ? 324 : kind);
        int k = category(kind);
        int i = "+-*/%".indexOf(op);
        int base = op == '&' ? 126 : op == '|' ? 128 : op == '^' ? 130
                : op == 364 ? 120 : op == 366 ? 122 : op == 370 ? 124 : 0;
        if (i >= 0) {
            code.emit(96 + 4 * i + k);
        } else if (base > 0 && k < 2) {
            code.emit(base + k);
        } else {
            throw new VisitException("bad operator " + op);
        }
        setState(kind, 0, null);
    }

    // The type code of the value the node gives, learnt by compiling it aside
    private int probe(Node node) throws VisitException {
        // The real builder and maxLocals are swapped out and restored in finally. The scratch code
        // and its fresh pool therefore never reach the output, even if compiling throws.
        CodeBuilder real = code;
        int locals = maxLocals;
        code = new CodeBuilder(new ConstantPool(getThisDescriptor()));
        try {
            evaluate(node);
            return stackKind;
        } finally {
            code = real;
            maxLocals = locals;
        }
    }

    private int numeric() throws VisitException {
        // Void, references, null and arrays are rejected; boolean passes and is then promoted like
        // an int.
        if (stackKind == 344 || isReferenceKind(stackKind) || stackDepth > 0) {
            throw new VisitException("not a number");
        }
        return stackKind;
    }

    private static int promote(int a, int b) {
        if (a == 312 || b == 312) {
            return 312;
        } else if (a == 317 || b == 317) {
            return 317;
        }
        return a == 326 || b == 326 ? 326 : 324;
    }

    /** Stores the value into the local, converted to its type. */
    private void store(TextBlock local, boolean retainTop) throws VisitException {
        convertTo(local.getType(), local.getOffset());
        if (retainTop) {
            // The duplicate is made after the conversion, so the value kept is of the local's
            // type; a long or double takes the two-slot form.
            code.emit(isWide(stackKind, stackDepth) ? 92 : 89);
        }
        code.storeLocal(local.getIndex(), localType(local));
        if (retainTop) {
            setState(local.getType(), local.getOffset(), local.getText());
        } else {
            setState(344, 0, null);
        }
    }

    // Converts a primitive value; a reference value must go to a reference type
    private void convertTo(int kind, int depth) throws VisitException {
        if (stackKind == 344) {
            throw new VisitException("a void value where one is needed");
        }
        // Null (412) counts as a reference, so it may go into any class or array local. References
        // pass with no check of their class, and a primitive can't meet a reference in either
        // direction.
        boolean reference = isReferenceKind(kind) || depth > 0;
        if (reference != (isReferenceKind(stackKind) || stackDepth > 0)) {
            throw new VisitException("incompatible types");
        }
        if (!reference) {
            emitConversion(stackKind, kind);
            setState(kind, 0, null);
        }
    }

    private TextBlock lookup(NameNode node) throws VisitException {
        TextBlock local = names.lookup(node.getName());
        if (local == null) {
            throw new VisitException("undefined: " + node.getName());
        }
        return local;
    }

    private ClassInfo localType(TextBlock local) throws VisitException {
        // Any class or array local is loaded and stored as java.lang.Object; primitives get their
        // own type from NativeRegistry.
        if (isReferenceKind(local.getType()) || local.getOffset() > 0) {
            return resolver.findClass("java.lang.Object");
        }
        return NativeRegistry.typeOf(local.getType(), 0, null);
    }

    @Override
    public void visitCall(CallNode node) throws VisitException {
        Composite target = node.getTarget();
        Node head = target.getHead();
        ClassInfo owner;
        int op = 184;
        // A one-element target calls a static method of this class. With two elements, a TextBlock
        // first names the class of a static method; any other first node is compiled as the
        // receiver and makes op 182, or 185 for an interface.
        if (target.getTail() == null) {
            owner = resolver.findClass(getThisDescriptor());
        } else {
            if (head instanceof TextBlock) {
                owner = resolver.findClassByPath((TextBlock) head);
            } else {
                evaluate(head);
                if (stackKind != 307 || stackDepth != 0) {
                    throw new VisitException("not an object");
                }
                owner = resolver.findClass(stackDesc);
                op = owner.isInterface() ? 185 : 182;
            }
            head = target.getTail().getHead();
        }
        String name = ((IdentifierNode) head).getName();
        Composite args = (Composite) node.getArguments();
        // Slots are counted first to size the arrays. collectStack then compiles the arguments
        // after the receiver, in stack order, recording each type for resolution.
        int count = countArgSlots(args);
        int[] kinds = new int[count];
        int[] depths = new int[count];
        String[] descs = new String[count];
        collectStack(args, kinds, depths, descs);
        MemberMatch match = resolver.resolveMethod(owner, owner, null, name, kinds, depths, descs);
        // The match must carry access flag 8 exactly when op is 184, so a static-form call never
        // reaches an instance method, nor the reverse.
        if (match == null || (op == 184) != ((match.member.getAccessFlags() & 8) != 0)) {
            throw new ResolutionException("no method " + name + " in " + owner.getName(), node);
        }
        String ownerName = DescriptorUtil.getInternalName(owner);
        code.setMethod(name, match.member.getDescriptor());
        code.invoke(op, ownerName);
        recordResult(ownerName, false, false);
    }

    @Override
    public void visitExpr(ExprNode node) throws VisitException {
        throw new VisitException("unknown call");
    }

    /** The number of argument values in the list. */
    public abstract int countArgSlots(Composite args);

    /** Compiles the arguments, recording the type code, depth and class name of each. */
    public abstract void collectStack(Composite args, int[] kinds, int[] depths, String[] descs) throws VisitException;

    /**
     * Records the value of the method last invoked through the CodeBuilder. constructed:
     * the value is the new object of owner instead; dropped: the value is popped.
     */
    public void recordResult(String owner, boolean constructed, boolean dropped) throws VisitException {
        String desc = code.methodDesc;
        // For a return part of [Ljava/lang/String; the loop counts depth 1 and the kind comes from
        // 'L'; if that kind is 307, the name is java/lang/String with the L and ; stripped. A
        // constructed value is typed as owner whatever the descriptor says.
        String type = constructed ? "L" + owner + ";" : desc.substring(desc.indexOf(')') + 1);
        int depth = 0;
        while (type.charAt(depth) == '[') {
            depth++;
        }
        int kind = ClassResolver.descriptorCode(type.charAt(depth));
        setState(kind, depth, kind == 307 ? type.substring(depth + 1, type.length() - 1) : null);
        if (dropped && kind != 344) {
            code.emit(isWide(kind, depth) ? 88 : 87);
            setState(344, 0, null);
        }
    }

    /** Returns the value (null for none) converted to the return type. */
    public void emitReturn(Node value) throws VisitException {
        // A value for a void method and no value for a non-void one both fail; only the matching
        // void case emits the bare return.
        if (value == null || resultType == ClassInfo.VOID) {
            if (value != null || resultType != ClassInfo.VOID) {
                throw new VisitException("wrong return for " + resultType.getName());
            }
            code.emit(177);
            return;
        }
        evaluate(value);
        if (resultType.isPrimitive()) {
            // long, float and double each have their own return form; int, byte, char, short and
            // boolean share the int form after conversion to the declared type.
            int kind = ClassResolver.descriptorCode(((ClassTypeRef) resultType).getDescriptorChar());
            convertTo(kind, 0);
            code.emit(kind == 326 ? 173 : kind == 317 ? 174 : kind == 312 ? 175 : 172);
        } else {
            convertTo(307, 0);
            code.emit(176);
        }
        setState(344, 0, null);
    }

    /** Converts the primitive value on the stack from one type code to another. */
    public void emitConversion(int fromKind, int toKind) {
        int from = category(fromKind);
        int to = category(toKind);
        if (from != to) {
            // Conversions start at 133, three per source category, in the order of the other three
            // targets: long to float gives 133 + 3 * 1 + 1 = 137.
            code.emit(133 + 3 * from + (to < from ? to : to - 1));
        }
        // Narrowing to byte, char or short follows any conversion to int, so double to short emits
        // two instructions while int to boolean emits none.
        if (toKind != fromKind && (toKind == 303 || toKind == 306 || toKind == 334)) {
            code.emit(toKind == 303 ? 145 : toKind == 306 ? 146 : 147);
        }
    }

    // 0 int, 1 long, 2 float, 3 double
    private static int category(int kind) {
        return kind == 326 ? 1 : kind == 317 ? 2 : kind == 312 ? 3 : 0;
    }

    public boolean isReferenceKind(int kind) {
        return kind == 307 || kind == 412;
    }

    /** True for a value that takes two slots. */
    public boolean isWide(int kind, int depth) {
        // An array of long or double is a single reference slot, so any depth above zero is
        // narrow.
        return depth == 0 && (kind == 326 || kind == 312);
    }

    private void setState(int kind, int depth, String desc) {
        stackKind = kind;
        stackDepth = depth;
        stackDesc = desc;
    }
}
