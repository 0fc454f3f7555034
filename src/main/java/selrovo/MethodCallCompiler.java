package selrovo;

/**
 * Code compiler for a generated method whose arguments are passed in as an array.
 */
public class MethodCallCompiler extends AbstractCodeCompiler {
    // Name of the argument array
    String targetName = null;
    // Name under which the argument array is expanded in argument lists
    String ownerName = null;
    // Argument types.
    ClassInfo[] argTypes = null;
    // index of the first arg slot.
    private int baseSlot = 0;
    private boolean hasReceiver = false;
    private String descriptor = null;

    public static final String OWNER_PREFIX;
    public static final String METHOD_SUFFIX;
    public static final String CONSTRUCTOR_NAME;
    private ClassInfo targetType = null;
    ClassInfo returnType = null;
    String methodName = null;
    private String methodDesc = null;

    public static final String NULL_NAME;

    String handlerKey = null;
    public static final String FIELD_NAME;
    CallHandler handler = null;

    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    public MethodCallCompiler(CodeBuilder code, ClassInfo returnType, ClassContext clazz) {
        super(code, returnType, clazz);
        setSetupVisitor(new SetupVisitor(returnType, clazz, this));
    }

    private int getBaseSlots() {
        return baseSlot + (hasReceiver ? 1 : 0);
    }
    public void setHandler(CallHandler handler, String handlerKey) {
        this.handlerKey = handlerKey;
        this.handler = handler;
    }
    public void resetState() {
        if (this.stackKind == 344) {
            code.emit(1);
            this.stackKind = 307;
            this.stackDepth = 0;
            this.stackDesc = decode(-27113, 27290);
        }
    }

    @Override
    public void visitNameRef(NameNode node) throws VisitException {
        String name = node.getName();
        boolean matches = name.equals(targetName);
        if(matches) {
            // Push the argument array
            emitArrayCreate(code, argTypes, getBaseSlots());
            this.stackKind = 307;
            this.stackDepth = 1;
            this.stackDesc = decode(-27116, 25161);
            return;
        }
        matches = name.equals(decode(-27123, 17817));
        if(matches) {
            code.loadConstant(DescriptorUtil.methodDescriptor(this.returnType, this.argTypes));
            code.invokeStatic(decode(-27129, -1648), decode(-27134, 16349), decode(-27105, 3406));
            this.stackKind = 307;
            this.stackDepth = 1;
            this.stackDesc = decode(-27109, -7740);
            return;
        }
        matches = name.equals(decode(-27132, 21838));
        if(matches) {
            if(this.targetType == null)
                throw new VisitException(decode(-27112, -14929));

            code.loadConstant(DescriptorUtil.typeDescriptor(this.targetType));

            emitInvoke(decode(-27110, 1423));
            return;
        }
        matches = name.equals(decode(-27128, -19150));
        if(matches) {
            if(this.descriptor == null)
                throw new VisitException(decode(-27089, 28435));

            code.loadConstant(this.descriptor);
            emitInvoke(decode(-27095, 12778));
            return;
        }
        super.visitNameRef(node);
    }
    private void emitInvoke(String method) {
        code.invokeStatic(decode(-27091, -24039), method, decode(-27093, 3503));
        this.stackKind = 307;
        this.stackDepth = 0;
        this.stackDesc = decode(-27121, -21124);
    }

    @Override
    protected void visitBinary(BinaryNode node, int op, Node left, Node right, boolean retainTop) throws VisitException {
        if (left instanceof NameNode) {
            if (((NameNode) left).getName().equals(targetName)) {
                if (op != 61) {
                    throw new VisitException(decode(-27124, 31664) + targetName);
                }
                right.accept(this);
                if (this.stackDepth != 1 || this.stackKind != 307) {
                    throw new VisitException(decode(-27096, 5563) + targetName);
                }
                emitArgs(this.argTypes, this.code);
                if(!retainTop)
                    this.code.emit(87);
                return;
            }
        }
        super.visitBinary(node, op, left, right, retainTop);
    }

    protected void emitArgs(ClassInfo[] argTypes, CodeBuilder code) throws VisitException {
        int slot = getBaseSlots();
        if (argTypes == null) return;
        for (int i = 0, len = argTypes.length; i < len; i++) {
            // Load element i of the array, convert it and store it in its local slot
            code.emit(89);
            code.pushInt(i);
            code.emit(50);
            this.emitValue(argTypes[i], code);
            code.storeLocal(slot, argTypes[i]);
            slot += isWide(this.stackKind, this.stackDepth) ? 2 : 1;
        }
    }

    @Override
    public void visitCall(CallNode node) throws VisitException {
        Composite targ = node.getTarget();
        if (targ != null && node.getKind() == 0) {
            Node head = targ.getHead();
            if (head instanceof IdentifierNode && targ.getTail() == null) {
                String id = ((IdentifierNode) head).getName();
                if (id.equals(this.methodName)) {
                    visitSuperCall(node);
                    return;
                }
                if (id.equals(decode(-27111, -31244))) {
                    visitNewCall(node);
                    return;
                }
            }
        }
        super.visitCall(node);
    }
    protected void visitSuperCall(CallNode node) throws VisitException {
        Node args = node.getArguments();
        args.accept(this);
        if (this.stackKind == 344 || isReferenceKind(this.stackKind) || this.stackDepth > 0) {
            this.emitValue(this.returnType, code);
        } else if (this.returnType instanceof ClassTypeRef) {
            int kind = ClassResolver.descriptorCode(((ClassTypeRef)this.returnType).getDescriptorChar());
            emitConversion(this.stackKind, kind);
            this.stackKind = kind;
            this.stackDepth = 0;
            this.stackDesc = null;
        } else {
            throw new VisitException(decode(-27090, -23591));
        }
    }

    protected void visitNewCall(CallNode node) throws VisitException {
        Node args = node.getArguments();
        args.accept(this);
        if (!isReferenceKind(this.stackKind) && this.stackDepth <= 0) {
            // Box the primitive value on the stack
            ClassInfo a = NativeRegistry.typeOf(this.stackKind, this.stackDepth, this.stackDesc);
            if (a instanceof ClassTypeRef) {
                ClassTypeRef type = (ClassTypeRef)a;
                String id = type.getWrapperClass();
                code.newObject(id);
                code.emit(89);
                if(type.getSize() > 1)
                    code.emit(94);
                else
                    code.emit(93);
                code.emit(88);
                code.invokeSpecial(id, decode(-27101, -18198), "" + type.getDescriptorChar() + decode(-27135, -3062));
                this.stackKind = 307; 
                this.stackDepth = 0;
                this.stackDesc = decode(-27113, 27290);
            }
        }
    }

    @Override
    public void visitExpr(ExprNode node) throws VisitException {
        Node targ = node.getTarget();
        if (targ instanceof NameNode) {
            String id = ((NameNode) targ).getName();
            if (this.handler != null && id.equals(this.handlerKey)) {
                handler.handle(this, this.code, (Composite) node.getArguments());
                return;                
            }
            if(id.equals(decode(-27133, 32179))) {
                emitStaticCall((Composite) node.getArguments());
                return;
            }
        }
        super.visitExpr(node);
    }
    protected void emitStaticCall(Composite c) throws VisitException {
        StringBuffer sb = new StringBuffer();

        if (c == null || c.getTail()!=null) {
            throw new VisitException(decode(-27127, 3179));
        }
        appendName(sb, c.getHead());

        String key = sb.toString();
        Object[] descs = NativeRegistry.getInstance().lookup(key);
        
        if (descs == null) {
            throw new VisitException(decode(-27107, -18248) + key);
        }

        this.code.getStatic((String)descs[0], (String)descs[1], decode(-27118, -20685));
        this.code.invokeVirtual(decode(-27122, 20883), decode(-27136, -20537), decode(-27130, 20373));
        this.stackKind = 324;
        this.stackDepth = 0;
        this.stackDesc = null;
    }


    private static void appendName(StringBuffer sb, Node n) throws VisitException {
        if (n instanceof IdentifierNode) {
            sb.append(((IdentifierNode)n).getName());
            return;
        } else if (n instanceof BinaryNode) {
            BinaryNode b = (BinaryNode)n;
            if (b.getOperator() == 46) {
                appendName(sb, b.getLeft());
                sb.append('.');
                appendName(sb, b.getRight());
                return;
            }
        }
        throw new VisitException(decode(-27126, 29727));
    }

    public boolean matchesTarget(Composite c) {
        if(argTypes == null || c == null || c.getTail() != null)
            return false;

        Node head = c.getHead();
        
        if(head instanceof NameNode && ((NameNode)head).getName().equals(ownerName))
            return true;

        return false;
    }
    @Override
    public int countArgSlots(Composite c) {
        String argName = this.ownerName;
        int slot = 0;
        for (; c != null; c = c.getTail()) {
            Node n = c.getHead();
            if (n instanceof NameNode 
            && ((NameNode)n).getName().equals(argName)) {
                if (this.argTypes != null) {
                    // The array name stands for all of its elements
                    slot += this.argTypes.length;
                }
            } else {
                slot++;
            }
        }
        return slot;
    }

    // Evaluates each argument, expanding the array name into its elements,
    // and records the resulting stack state of each.
    @Override
    public void collectStack(Composite c, int[] kinds, int[] depths, String[] descs) throws VisitException {
        ClassInfo[] types = this.argTypes;
        String argName = this.ownerName;
        int slot = 0;
        while (c != null) {
            Node n = c.getHead();
            if (n instanceof NameNode 
            && ((NameNode)n).getName().equals(argName)) {
                if (types != null) {
                    int len = types.length;
                    int pos = getBaseSlots();
                    for(int i = 0; i < len; i++) {
                        ClassInfo type = types[i];
                        pos += this.code.loadLocal(pos, type);
                        this.emitAndRecord(type);
                        kinds[slot] = this.stackKind;
                        depths[slot] = this.stackDepth;
                        descs[slot] = this.stackDesc;
                        slot++;
                    }
                }
            } else {
                n.accept(this);
                kinds[slot] = this.stackKind;
                depths[slot] = this.stackDepth;
                descs[slot] = this.stackDesc;
                slot++;
            }
            c = c.getTail();
        }
    }
    void visitCallWith(Node targ, int op, String owner, Composite args) throws VisitException {
        targ.accept(this);
        int count = countArgSlots(args);
        collectStack(args, new int[count], new int[count], new String[count]);
        this.code.invoke(op, owner);
        this.recordResult(owner, false, false);
        this.resetState();
    }
    @Override
    protected void visitReturn(ReturnNode node) throws VisitException {
        Node value = node.getValue();
        if (value != null && this.returnType == ClassInfo.VOID) {
            // A void method evaluates the value and drops it
            evaluate(value);
            if (isWide(this.stackKind, this.stackDepth)) {
                this.code.emit(88);
            } else if (this.stackKind != 344) {
                this.code.emit(87);
            }
            value = null;
        }
        emitReturn(value);
    }

    public int defineCall(ClassInfo returnType, String methodName, String methodDesc, CodeSink codeNodes) throws VisitException {
        this.returnType = returnType;
        this.methodName = methodName;
        this.methodDesc = methodDesc;
        if(methodDesc == null)
            return -1;        

        int baseSlot = this.getMaxLocals();
        int delta = this.defineLocal(returnType, methodDesc, baseSlot, codeNodes);
        this.setMaxLocals(baseSlot + delta);
        return baseSlot;
    }

    public void setTarget(ClassInfo target) {
        this.targetType = target;
    }
    public int defineMethods(ClassInfo[] argTypes, boolean isStatic, 
                             String generationPrefix, String targetName, 
                             String owner, CodeSink codeNodes)
    throws VisitException {
        return defineMethodsFull(argTypes, isStatic, generationPrefix, 
                                 targetName, owner, !isStatic, 0, 
                                 getThisDescriptor(), codeNodes);
    }    
    public int defineMethodsFull(ClassInfo[] argTypes, boolean isStatic, 
                                 String generationPrefix, String targetName, 
                                 String owner, boolean intoThis, 
                                 int baseSlot, String thisDesc,
                                 CodeSink codeNodes)
    throws VisitException {
        this.argTypes = argTypes;
        this.targetName = targetName;
        this.ownerName = owner;
        this.baseSlot = baseSlot;
        this.hasReceiver = intoThis;
        if(thisDesc != null)
            this.descriptor = ClassResolver.toDottedName(thisDesc);
        this.isStatic = isStatic;
        int slot = baseSlot;

        // Define the receiver local
        if (intoThis) {
            String id = generationPrefix + 0;
            codeNodes.define(id, new TextBlock(307
                , ClassResolver.toSlashName(thisDesc), 0
                , slot++
                , new IdentifierNode(id)));
        }

        for (int i = 0; i < argTypes.length; i++) {
            slot += this.defineLocal(argTypes[i], generationPrefix + (i+1), slot, codeNodes);
        }
        if(this.getMaxLocals() < slot) {
            this.setMaxLocals(slot);
        }
        return slot;  
    }
    public int defineArgument(ClassInfo argType, String argName, CodeSink codeNodes)
    throws VisitException {
        if(argName == null)
            return -1;
        int baseSlot = this.getMaxLocals();
        int delta = this.defineLocal(argType, argName, baseSlot, codeNodes);
        this.setMaxLocals(baseSlot + delta);
        return baseSlot;
    }

    /** Records a local of the given type at the given slot and returns
     * the number of slots it takes */
    private int defineLocal(ClassInfo type, String key, int baseSlot, CodeSink codeNodes) throws VisitException {
        if (type == ClassInfo.VOID) {
            this.stackKind = 307;
            this.stackDepth = 0;
            this.stackDesc = decode(-27113, 27290);
        } else {
            this.emitAndRecord(type);
        }
        TextBlock ret = new TextBlock(this.stackKind, 
                    this.stackDesc, this.stackDepth, baseSlot, 
                new IdentifierNode(key));
        codeNodes.define(key, ret);
        return isWide(this.stackKind, this.stackDepth) ? 2 : 1;
    }

    public void emitName(String txt, String key, int slot, CodeSink codeNodes) throws VisitException {
        int dims = 0;
        String iface = null;
        // Count the array dimensions of the descriptor
        while (txt.charAt(dims) == '[') {
            dims++;
        }
        int kind = ClassResolver.descriptorCode(txt.charAt(dims));
        if (kind == 307) {
            if (dims == 0) {
                iface = txt.substring(1, txt.length() - 1);
            } else {
                iface = txt.substring(dims + 1, txt.length() - 1);
            }
        }
        TextBlock ret = new TextBlock(kind, iface, dims, slot, 
                new IdentifierNode(key));
        codeNodes.define(key, ret);
    }

    public static int emitArrayCreate(CodeBuilder code, ClassInfo[] types, int slot) {
        if (types == null) {
            code.pushInt(0);
            code.newArray(decode(-27131, 2832));
            return 1;
        }
        int len = types.length;
        ClassInfo[] args = new ClassInfo[1];

        code.pushInt(len);
        code.newArray(decode(-27094, -12166));
        // Store values in array.
        for (int i = 0; i < len; i++) {
            code.emit(89);
            code.pushInt(i);
            if (!types[i].isPrimitive()) {
                // references are stored as they are
                code.loadObject(slot++);
            } else {
                // primitives are boxed first
                ClassTypeRef ref = (ClassTypeRef)types[i];
                String id = ref.getWrapperClass();
                code.newObject(id);
                code.emit(89);
                slot += code.loadLocal(slot, ref);
                args[0] = ref;
                code.invokeSpecial(id, decode(-27092, -21442), DescriptorUtil.methodDescriptor(ClassInfo.VOID, args));
            }
            code.emit(83);
        }
        return 8;
    }

    protected void emitValue(ClassInfo type
        , CodeBuilder code) throws VisitException {
        if (type == ClassInfo.VOID) {
            resetState();
            return;
        } else if (this.stackKind == 344) {
            throw new VisitException(decode(-27117, 25686) + methodName);
        } else if (type instanceof ClassTypeRef) {
            ClassTypeRef r = (ClassTypeRef)type;
            String wrapper = r.getWrapperClass();
            code.checkCast(wrapper);
            code.invokeVirtual(wrapper, r.getUnboxMethod(), r.getUnboxDescriptor());
            emitAndRecord(type);
        } else {
            code.castTo(type);
            emitAndRecord(type);
        }
    }

    // Records the stack state for a value of the given type
    public void emitAndRecord(ClassInfo type) throws VisitException {
        setStackEntry(type, 0);
    }

    private void setStackEntry(ClassInfo type, int depth) throws VisitException {
        if (type.isPrimitive()) {
            ClassTypeRef c = (ClassTypeRef)type;
            this.stackKind = ClassResolver.descriptorCode(c.getDescriptorChar());
            this.stackDepth = depth;
            this.stackDesc = null;
        } else if (type.isArray()) {
            // Adds one more layer of depth
            try {
                setStackEntry(type.getComponentType(), depth + 1);
                return;
            } catch(InvalidCodeException ice) {}
            throw new VisitException(decode(-27106, -3496) + type.getName());
        } else {
            this.stackKind = 307;
            this.stackDepth = depth;
            this.stackDesc = ClassResolver.toSlashName(type.getName());
        }
    }

    public void emitStore(ClassInfo type) throws VisitException {
        if (this.stackDepth != 0 || isReferenceKind(this.stackKind)) {
            return;
        } else if(type instanceof ClassTypeRef) {
            ClassTypeRef c = (ClassTypeRef)type;
            // Convert the primitive on the stack to the given type
            emitConversion(this.stackKind, ClassResolver.descriptorCode(c.getDescriptorChar()));
        } else {
            throw new VisitException(decode(-27108, 9829));
        }
    }

static{
String[] parts = new String[41];
int index = 0;
String encoded = "";
int length = encoded.length();
char chunkLength = '\u0004';
int pos = -1;
// The first block is decoded with key 109, the second one with key 17
java.util.Arrays.fill(parts, "");
outer:
while (length > 0) {
int key = 109;
pos++;
String chunk = encoded.substring(pos, pos + chunkLength);
int block = -1;
while (true) {
char[] cs = chunk.toCharArray();
int k = 0;
do {
int mask;
switch (k % 7) {
case 0 : mask = 79; break;
case 1 : mask = 12; break;
case 2 : mask = 1; break;
case 3 : mask = 27; break;
case 4 : mask = 31; break;
case 5 : mask = 47; break;
default : mask = 88; break;
}
cs[k] = (char) (cs[k] ^ (key ^ mask));
k++;
} while (k < cs.length);
String decoded = new String(cs).intern();
if (block == 0) {
parts[index++] = decoded;
if ((pos += chunkLength) >= length) {
break outer;
}
chunkLength = encoded.charAt(pos);
} else {
parts[index++] = decoded;
if ((pos += chunkLength) < length) {
chunkLength = encoded.charAt(pos);
continue outer;
}
encoded = "";
length = encoded.length();
chunkLength = '\u0006';
pos = -1;
}
key = 17;
pos++;
chunk = encoded.substring(pos, pos + chunkLength);
block = 0;
}
}
encodedStrings = parts;
decodedStrings = new String[41];
OWNER_PREFIX = decode(-27125, -7892);
CONSTRUCTOR_NAME = decode(-27114, -1310);
FIELD_NAME = decode(-27115, -3231);
METHOD_SUFFIX = decode(-27120, -28052);
NULL_NAME = decode(-27119, 32587);
}

private static String decode(int id, int seed) {
int enc = (id ^ 0xffff960b) & 0xffff;
if(decodedStrings[enc] == null) {
char[] cs = encodedStrings[enc].toCharArray();
int k;
switch((cs.length > 0 ? cs[0] : 0) & 0xff) {
case 0 : k = 189; break;
case 1 : k = 77; break;
case 2 : k = 73; break;
case 3 : k = 145; break;
case 4 : k = 124; break;
case 5 : k = 15; break;
case 6 : k = 46; break;
case 7 : k = 176; break;
case 8 : k = 147; break;
case 9 : k = 208; break;
case 10 : k = 217; break;
case 11 : k = 160; break;
case 12 : k = 211; break;
case 13 : k = 88; break;
case 14 : k = 39; break;
case 15 : k = 62; break;
case 16 : k = 250; break;
case 17 : k = 31; break;
case 18 : k = 239; break;
case 19 : k = 161; break;
case 20 : k = 154; break;
case 21 : k = 252; break;
case 22 : k = 242; break;
case 23 : k = 69; break;
case 24 : k = 196; break;
case 25 : k = 158; break;
case 26 : k = 187; break;
case 27 : k = 70; break;
case 28 : k = 177; break;
case 29 : k = 159; break;
case 30 : k = 16; break;
case 31 : k = 19; break;
case 32 : k = 111; break;
case 33 : k = 247; break;
case 34 : k = 9; break;
case 35 : k = 28; break;
case 36 : k = 219; break;
case 37 : k = 231; break;
case 38 : k = 119; break;
case 39 : k = 236; break;
case 40 : k = 155; break;
case 41 : k = 57; break;
case 42 : k = 153; break;
case 43 : k = 41; break;
case 44 : k = 112; break;
case 45 : k = 65; break;
case 46 : k = 174; break;
case 47 : k = 204; break;
case 48 : k = 58; break;
case 49 : k = 54; break;
case 50 : k = 199; break;
case 51 : k = 133; break;
case 52 : k = 143; break;
case 53 : k = 82; break;
case 54 : k = 32; break;
case 55 : k = 113; break;
case 56 : k = 116; break;
case 57 : k = 243; break;
case 58 : k = 11; break;
case 59 : k = 171; break;
case 60 : k = 105; break;
case 61 : k = 195; break;
case 62 : k = 181; break;
case 63 : k = 37; break;
case 64 : k = 18; break;
case 65 : k = 63; break;
case 66 : k = 230; break;
case 67 : k = 14; break;
case 68 : k = 206; break;
case 69 : k = 165; break;
case 70 : k = 162; break;
case 71 : k = 0; break;
case 72 : k = 120; break;
case 73 : k = 87; break;
case 74 : k = 12; break;
case 75 : k = 178; break;
case 76 : k = 35; break;
case 77 : k = 10; break;
case 78 : k = 104; break;
case 79 : k = 103; break;
case 80 : k = 144; break;
case 81 : k = 36; break;
case 82 : k = 24; break;
case 83 : k = 5; break;
case 84 : k = 237; break;
case 85 : k = 71; break;
case 86 : k = 131; break;
case 87 : k = 173; break;
case 88 : k = 40; break;
case 89 : k = 22; break;
case 90 : k = 175; break;
case 91 : k = 198; break;
case 92 : k = 96; break;
case 93 : k = 125; break;
case 94 : k = 163; break;
case 95 : k = 188; break;
case 96 : k = 200; break;
case 97 : k = 91; break;
case 98 : k = 222; break;
case 99 : k = 17; break;
case 100 : k = 44; break;
case 101 : k = 4; break;
case 102 : k = 205; break;
case 103 : k = 128; break;
case 104 : k = 244; break;
case 105 : k = 172; break;
case 106 : k = 30; break;
case 107 : k = 67; break;
case 108 : k = 86; break;
case 109 : k = 110; break;
case 110 : k = 228; break;
case 111 : k = 92; break;
case 112 : k = 223; break;
case 113 : k = 25; break;
case 114 : k = 156; break;
case 115 : k = 201; break;
case 116 : k = 240; break;
case 117 : k = 150; break;
case 118 : k = 168; break;
case 119 : k = 226; break;
case 120 : k = 61; break;
case 121 : k = 193; break;
case 122 : k = 106; break;
case 123 : k = 55; break;
case 124 : k = 213; break;
case 125 : k = 93; break;
case 126 : k = 97; break;
case 127 : k = 84; break;
case 128 : k = 209; break;
case 129 : k = 241; break;
case 130 : k = 121; break;
case 131 : k = 194; break;
case 132 : k = 248; break;
case 133 : k = 207; break;
case 134 : k = 210; break;
case 135 : k = 255; break;
case 136 : k = 215; break;
case 137 : k = 216; break;
case 138 : k = 167; break;
case 139 : k = 141; break;
case 140 : k = 164; break;
case 141 : k = 227; break;
case 142 : k = 186; break;
case 143 : k = 229; break;
case 144 : k = 245; break;
case 145 : k = 99; break;
case 146 : k = 76; break;
case 147 : k = 140; break;
case 148 : k = 26; break;
case 149 : k = 59; break;
case 150 : k = 221; break;
case 151 : k = 232; break;
case 152 : k = 118; break;
case 153 : k = 152; break;
case 154 : k = 29; break;
case 155 : k = 185; break;
case 156 : k = 85; break;
case 157 : k = 157; break;
case 158 : k = 34; break;
case 159 : k = 202; break;
case 160 : k = 214; break;
case 161 : k = 220; break;
case 162 : k = 138; break;
case 163 : k = 203; break;
case 164 : k = 132; break;
case 165 : k = 89; break;
case 166 : k = 179; break;
case 167 : k = 169; break;
case 168 : k = 246; break;
case 169 : k = 180; break;
case 170 : k = 3; break;
case 171 : k = 56; break;
case 172 : k = 170; break;
case 173 : k = 78; break;
case 174 : k = 90; break;
case 175 : k = 13; break;
case 176 : k = 136; break;
case 177 : k = 249; break;
case 178 : k = 94; break;
case 179 : k = 95; break;
case 180 : k = 142; break;
case 181 : k = 224; break;
case 182 : k = 184; break;
case 183 : k = 81; break;
case 184 : k = 53; break;
case 185 : k = 139; break;
case 186 : k = 183; break;
case 187 : k = 197; break;
case 188 : k = 27; break;
case 189 : k = 130; break;
case 190 : k = 1; break;
case 191 : k = 254; break;
case 192 : k = 42; break;
case 193 : k = 48; break;
case 194 : k = 114; break;
case 195 : k = 45; break;
case 196 : k = 182; break;
case 197 : k = 117; break;
case 198 : k = 49; break;
case 199 : k = 102; break;
case 200 : k = 238; break;
case 201 : k = 192; break;
case 202 : k = 2; break;
case 203 : k = 108; break;
case 204 : k = 100; break;
case 205 : k = 234; break;
case 206 : k = 166; break;
case 207 : k = 21; break;
case 208 : k = 79; break;
case 209 : k = 126; break;
case 210 : k = 253; break;
case 211 : k = 190; break;
case 212 : k = 51; break;
case 213 : k = 107; break;
case 214 : k = 60; break;
case 215 : k = 83; break;
case 216 : k = 225; break;
case 217 : k = 115; break;
case 218 : k = 68; break;
case 219 : k = 251; break;
case 220 : k = 66; break;
case 221 : k = 7; break;
case 222 : k = 33; break;
case 223 : k = 233; break;
case 224 : k = 38; break;
case 225 : k = 134; break;
case 226 : k = 23; break;
case 227 : k = 148; break;
case 228 : k = 6; break;
case 229 : k = 129; break;
case 230 : k = 101; break;
case 231 : k = 74; break;
case 232 : k = 47; break;
case 233 : k = 20; break;
case 234 : k = 151; break;
case 235 : k = 122; break;
case 236 : k = 72; break;
case 237 : k = 191; break;
case 238 : k = 235; break;
case 239 : k = 64; break;
case 240 : k = 135; break;
case 241 : k = 52; break;
case 242 : k = 137; break;
case 243 : k = 218; break;
case 244 : k = 109; break;
case 245 : k = 50; break;
case 246 : k = 75; break;
case 247 : k = 123; break;
case 248 : k = 127; break;
case 249 : k = 43; break;
case 250 : k = 149; break;
case 251 : k = 212; break;
case 252 : k = 80; break;
case 253 : k = 98; break;
case 254 : k = 8; break;
default : k = 146; break;
}
int key1 = (seed & 0xff) - k;
if(key1 < 0) key1 += 256;
int key2 = ((seed & 0xffff) >>> 8) - k;
if(key2 < 0) key2 += 256;
for(int i = 0; i < cs.length; i++) {
if((i % 2) == 0) {
cs[i] = (char)(cs[i] ^ key1);
key1 = ((((key1 >>> 3) | (key1 << 5)) & 0x000000ff) ^ cs[i])&0xff;
} else {
cs[i] = (char)(cs[i] ^ key2);
key2 = ((((key2 >>> 3) | (key2 << 5)) & 0x000000ff) ^ cs[i])&0xff;
}
}
decodedStrings[enc] = new String(cs).intern();
}
return decodedStrings[enc];
}
}
