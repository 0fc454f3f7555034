/*
 * Rewrites a member's bytecode so that array load and store instructions become invokestatic calls
 * to static methods on a configured owner class. The method names come from Signatures, and the
 * method descriptors come from a string table that is decoded lazily. transform walks the code
 * with a CodeReader and sends opcodes 46–53 and 79–86 to emitInvoke. emitInvoke clears the
 * original opcode, inserts bytes, writes the call and adds the class and Methodref constants to
 * the pool. For aaload it first builds a per-member Registry array and may append a checkcast to
 * the class an entry names. entries and baseIndex are shared state for one member; reset clears
 * them between members.
 */
package selrovo;

/**
 * Replaces array load and store instructions with static calls on the owner class.
 */
public final class InstructionRewriter extends CodeTransformer {
    /**
     * Internal class name passed to pool.addClass for every inserted invokestatic, so the
     * replacement static methods must live on this class.
     */
    private final String ownerName;
    /**
     * Source of the static method name for each array opcode; an empty name there makes
     * getMethodName return null, and emitInvoke then leaves that instruction untouched.
     */
    private final Signatures signatures;

    /**
     * Registry entries built by EntryBuilder on the first aaload of a member; null until then and
     * again after reset.
     */
    private Registry[] entries;
    /**
     * Offset subtracted from a code index to reach its slot in entries; -1 means no entries are
     * built, and shiftIndex then leaves it alone.
     */
    private int baseIndex;

    /**
     * Strings produced by the static initializer, one per table slot, read only through
     * decodeString, which picks the slot from its id.
     */
    private static final String[] packedStrings;
    /**
     * Per-slot cache of decodeString results, the same length as packedStrings, filled lazily so
     * each slot is decoded at most once.
     */
    private static final String[] stringCache;

    static {
        // Pre-filled with empty strings below, so slots the loop never reaches read as "" rather
        // than null in decodeString.
        String[] table = new String[17];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Length of the first segment; after each segment, the next length is read from the
        // character that follows it.
        char segmentLength = '\u0017';
        int position = -1;
        int key = 126;
        boolean secondPart = false;
        java.util.Arrays.fill(table, "");
        // Each pass takes one segment, XORs it and interns it into the next table slot. It then
        // either reads the following length character or, at the end of the input, switches once
        // to the second input with its own first length and key. Reaching the end of input a
        // second time stops the loop.
        while (packedLength > 0) {
            // Moves position past the length character: from -1 it becomes 0 for the first
            // segment, and later it steps over the length character read at the end of the
            // previous segment.
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int i = 0;
            while (i < chars.length) {
                int mask;
                // The mask cycles with period 7 over the segment and is combined with the pass
                // key, so characters 0 and 7 are both XORed with key ^ 26.
                switch (i % 7) {
                    case 0: mask = 26; break;
                    case 1: mask = 20; break;
                    case 2: mask = 42; break;
                    case 3: mask = 119; break;
                    case 4: mask = 102; break;
                    case 5: mask = 50; break;
                    default: mask = 99; break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            }
            // Each decoded segment fills the next slot, so the input across both passes must hold
            // at most 17 segments, the table size.
            table[count++] = new String(chars).intern();
            position += segmentLength;
            // If input remains, the character at position is the next segment's length; continue
            // returns to the increment at the loop top, which steps past it.
            if (position < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // Second pass with a new input, first length and key; secondPart makes the next end of
            // input leave the loop instead of switching again.
            packed = "";
            packedLength = packed.length();
            segmentLength = '\u0016';
            position = -1;
            key = 86;
            secondPart = true;
        }
        packedStrings = table;
        // The cache starts all null, and decodeString treats null as not yet decoded.
        stringCache = new String[17];
    }

    public InstructionRewriter(CodeTransformer next, String ownerName, Signatures signatures) throws InvalidCodeException {
        // Only stores its collaborators; entries and baseIndex keep their defaults until reset or
        // initEntries sets them.
        super(next);
        this.ownerName = ownerName;
        this.signatures = signatures;
    }

    @Override
    public void transform(ConstantPool pool, ClassInfo classInfo, MemberInfo member) throws ConversionException {
        // Reader over this member's code; its insertions move later instructions, and shiftIndex
        // keeps baseIndex in step with them.
        CodeReader reader = member.getCode().getReader();

        while (reader.hasNext()) {
            try {
                int origin = reader.next();
                // origin is the offset of the instruction just reached, and opcodeAt reads the
                // opcode byte there.
                int opcode = reader.opcodeAt(origin);

                // Case values are the JVM array opcodes: 46–53 are iaload to saload and 79–86 are
                // iastore to sastore. Any other opcode is left as it is.
                switch (opcode) {
                    // array loads
                    case 50:
                        // Only aaload uses the Registry entries, to choose a checkcast type, so
                        // they are built here on demand before falling through to the shared load
                        // path.
                        initEntries(classInfo, member);
                        /* fall through */
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 51:
                    case 52:
                    case 53:
                        // The descriptor is fetched before emitInvoke runs, so the table lookup
                        // happens even when Signatures has switched this opcode off.
                        emitInvoke(pool, reader, origin, opcode, getLoadDescriptor(opcode));
                        break;

                    // array stores
                    case 79:
                    case 80:
                    case 81:
                    case 82:
                    case 83:
                    case 84:
                    case 85:
                    case 86:
                        // Stores never get a checkcast, because emitInvoke adds one only for
                        // opcode 50.
                        emitInvoke(pool, reader, origin, opcode, getStoreDescriptor(opcode));
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                // Any failure, including RewriteException from the descriptor lookups, is wrapped
                // in ConversionException, which ends the walk over this member.
                throw new ConversionException(e);
            }
        }
    }

    @Override
    public void reset() {
        // Returns to the no-entries state: the next aaload rebuilds entries, and baseIndex -1
        // stops shiftIndex from moving an offset with no array behind it.
        entries = null;
        baseIndex = -1;
    }

    @Override
    public int transformAt(ClassInfo classInfo, int clinitRef, CodeReader reader, ConstantPool pool) throws RewriteException {
        // Leaves static initializer code untouched and returns the reference it was given.
        return clinitRef;
    }

    private Registry getEntry(int index) throws RewriteException {
        // Maps a code index to its entries slot. This is valid only after initEntries and while
        // index - baseIndex stays inside the array; for example, with baseIndex 3, index 10 reads
        // entries[7].
        return entries[index - baseIndex];
    }

    private void initEntries(ClassInfo classInfo, MemberInfo member) throws RewriteException {
        // Builds once per member; later aaload instructions reuse the array until reset sets it
        // back to null.
        if (entries == null) {
            EntryBuilder builder = new EntryBuilder();
            entries = builder.build(classInfo, member);
            // Entries start aligned with the code as it stands now; later insertions move
            // baseIndex through shiftIndex.
            baseIndex = 0;
        }
    }

    private int shiftIndex(int index, int delta) {
        // baseIndex moves with inserted bytes only when entries exist, which keeps getEntry
        // lookups aligned. The returned index is simply index plus delta; for example, target 12
        // with delta 5 gives 17.
        if (baseIndex > -1) {
            baseIndex += delta;
        }

        return index + delta;
    }
    
    private String getDescriptorAt(int index) throws RewriteException {
        // Looks up the entry at the reader's current index, which for aaload is the instruction
        // being rewritten.
        Registry entry = getEntry(index);

        if (entry == null) {
            return null;
        }

        // head() of the entry's value gives the class whose internal name becomes the checkcast
        // target; a null head yields null, and emitInvoke then keeps the original aaload.
        ClassInfo dispatchInfo = entry.getValue().head();

        return dispatchInfo != null ? DescriptorUtil.internalName(dispatchInfo) : null;
    }
    
    private int emitInvoke(ConstantPool pool, CodeReader reader, int origin, int opcode, String methodDescriptor) throws RewriteException {
        String methodName = getMethodName(opcode);
        // A null name means the Signatures entry for this opcode was empty, so the original
        // instruction stays and origin is returned unchanged.
        if (methodName == null) {
            return origin;
        }
        
        String descriptor = null;
        int length;
        
        // Only aaload can get a checkcast. Its type comes from the Registry entry at the current
        // index, and a missing type leaves the instruction unrewritten.
        if (opcode == 50) {
            descriptor = getDescriptorAt(reader.currentIndex());
            if (descriptor == null) {
                return origin;
            }
            
            // A cast to the one class name held in this table slot is dropped, so only the
            // invokestatic is emitted.
            if (decodeString(-21886, 4357).equals(descriptor)) {
                descriptor = null;
            }
        }
        
        // The original one-byte array opcode is overwritten with 0, the nop opcode, before room is
        // made for the call.
        reader.writeByte(0, origin);
        // Inserts 2 bytes for the call alone or 5 when a checkcast follows. The writes below cover
        // target to target+2 for invokestatic and target+3 to target+5 for checkcast.
        length = (descriptor != null) ? 5 : 2;
        CodeSpan span = reader.insert(origin, length, false);
        int target = span.start;
        
        // addClass and addMethodref return constant-pool indices; ownerName and the descriptor
        // from getLoadDescriptor or getStoreDescriptor fix which static method the call binds to.
        int classRef = pool.addClass(ownerName);
        int methodRef = pool.addMethodref(classRef, methodName, methodDescriptor);
        // invokestatic
        reader.writeByte(184, target);
        // The Methodref index is the two-byte operand right after the invokestatic opcode.
        reader.writeShort(methodRef, target + 1);

        if (descriptor != null) {
            int castClassRef = pool.addClass(descriptor);
            // checkcast
            reader.writeByte(192, target + 3);
            // The checkcast operand is the two-byte class index for the entry's type.
            reader.writeShort(castClassRef, target + 4);
        }

        // span.delta reports how far the insertion moved the following code; baseIndex follows it
        // so that later lookups still match.
        return shiftIndex(target, span.delta);
    }
    
    private String getMethodName(int opcode) {
        String name = null;
        
        // Maps each opcode to its Signatures accessor, one per array opcode. transform only passes
        // opcodes listed here, and equals is called on the result below, so every accessor must
        // return non-null.
        switch (opcode) {
            case 46:
                name = signatures.iaload();
                break;
            case 47:
                name = signatures.laload();
                break;
            case 48:
                name = signatures.faload();
                break;
            case 49:
                name = signatures.daload();
                break;
            case 50:
                name = signatures.aaload();
                break;
            case 51:
                name = signatures.baload();
                break;
            case 52:
                name = signatures.caload();
                break;
            case 53:
                name = signatures.saload();
                break;
            case 79:
                name = signatures.iastore();
                break;
            case 80:
                name = signatures.lastore();
                break;
            case 81:
                name = signatures.fastore();
                break;
            case 82:
                name = signatures.dastore();
                break;
            case 83:
                name = signatures.aastore();
                break;
            case 84:
                name = signatures.bastore();
                break;
            case 85:
                name = signatures.castore();
                break;
            case 86:
                name = signatures.sastore();
                break;
            default:
                break;
        }
        
        // An empty string is how Signatures switches off one opcode; it becomes null so that
        // emitInvoke skips the rewrite.
        if (name.equals("")) {
            name = null;
        }
        
        return name;
    }    

    private String getLoadDescriptor(int opcode) throws RewriteException {
        // Returns the method descriptor of the static replacement for each load opcode, taken from
        // the string table; the first argument picks the slot and the second seeds the XOR stream.
        switch (opcode) {
            case 46:
                return decodeString(-21877, -22291);
            case 47:
                return decodeString(-21881, 1094);
            case 48:
                return decodeString(-21872, 9951);
            case 49:
                return decodeString(-21873, -32495);
            case 50:
                return decodeString(-21882, -31832);
            case 51:
                return decodeString(-21883, -14474);
            case 52:
                return decodeString(-21875, 14245);
            case 53:
                return decodeString(-21876, -29629);
            default:
                break;
        }
        
        // Reached only for an opcode outside 46–53, which transform never passes here.
        throw new RewriteException(opcode);
    }
    
    private String getStoreDescriptor(int opcode) throws RewriteException {
        // Store counterpart of getLoadDescriptor, for opcodes 79–86.
        switch (opcode) {
            case 79:
                return decodeString(-21884, -2829);
            case 80:
                return decodeString(-21874, 19800);
            case 81:
                return decodeString(-21887, -21056);
            case 82:
                return decodeString(-21888, 25578);
            case 83:
                return decodeString(-21878, -4364);
            case 84:
                return decodeString(-21880, 22326);
            case 85:
                return decodeString(-21879, -23799);
            case 86:
                return decodeString(-21885, -14344);
            default:
                break;
        }
        
        // Reached only for an opcode outside 79–86, which transform never passes here.
        throw new RewriteException(opcode);
    }

    private static String decodeString(int id, int key) {
        // Turns the id into a table slot. For example, -21888 is 0xFFFFAA80 and XORs to 0, while
        // -21872 gives 16, so the ids in this class cover slots 0 to 16.
        int index = (id ^ 0xffffaa80) & 0xffff;
        // Each slot is decoded once and then cached; later calls ignore key, so the first key used
        // for a slot decides the cached string.
        if (stringCache[index] == null) {
            char[] chars = packedStrings[index].toCharArray();
            int seed;
            // The low byte of the first stored character selects a seed from the 256-way table; an
            // empty string uses 0.
            switch ((chars.length > 0 ? chars[0] : 0) & 0xff) {
                case 0: seed = 60; break;
                case 1: seed = 182; break;
                case 2: seed = 255; break;
                case 3: seed = 237; break;
                case 4: seed = 214; break;
                case 5: seed = 170; break;
                case 6: seed = 103; break;
                case 7: seed = 7; break;
                case 8: seed = 231; break;
                case 9: seed = 222; break;
                case 10: seed = 108; break;
                case 11: seed = 159; break;
                case 12: seed = 157; break;
                case 13: seed = 17; break;
                case 14: seed = 239; break;
                case 15: seed = 101; break;
                case 16: seed = 121; break;
                case 17: seed = 128; break;
                case 18: seed = 75; break;
                case 19: seed = 233; break;
                case 20: seed = 20; break;
                case 21: seed = 206; break;
                case 22: seed = 55; break;
                case 23: seed = 11; break;
                case 24: seed = 118; break;
                case 25: seed = 93; break;
                case 26: seed = 107; break;
                case 27: seed = 172; break;
                case 28: seed = 219; break;
                case 29: seed = 22; break;
                case 30: seed = 9; break;
                case 31: seed = 177; break;
                case 32: seed = 71; break;
                case 33: seed = 54; break;
                case 34: seed = 72; break;
                case 35: seed = 242; break;
                case 36: seed = 212; break;
                case 37: seed = 179; break;
                case 38: seed = 117; break;
                case 39: seed = 113; break;
                case 40: seed = 50; break;
                case 41: seed = 1; break;
                case 42: seed = 203; break;
                case 43: seed = 196; break;
                case 44: seed = 68; break;
                case 45: seed = 198; break;
                case 46: seed = 78; break;
                case 47: seed = 109; break;
                case 48: seed = 123; break;
                case 49: seed = 253; break;
                case 50: seed = 28; break;
                case 51: seed = 240; break;
                case 52: seed = 99; break;
                case 53: seed = 105; break;
                case 54: seed = 136; break;
                case 55: seed = 127; break;
                case 56: seed = 27; break;
                case 57: seed = 30; break;
                case 58: seed = 220; break;
                case 59: seed = 35; break;
                case 60: seed = 176; break;
                case 61: seed = 225; break;
                case 62: seed = 134; break;
                case 63: seed = 211; break;
                case 64: seed = 95; break;
                case 65: seed = 129; break;
                case 66: seed = 47; break;
                case 67: seed = 110; break;
                case 68: seed = 4; break;
                case 69: seed = 156; break;
                case 70: seed = 84; break;
                case 71: seed = 64; break;
                case 72: seed = 73; break;
                case 73: seed = 171; break;
                case 74: seed = 200; break;
                case 75: seed = 141; break;
                case 76: seed = 235; break;
                case 77: seed = 102; break;
                case 78: seed = 197; break;
                case 79: seed = 246; break;
                case 80: seed = 70; break;
                case 81: seed = 165; break;
                case 82: seed = 29; break;
                case 83: seed = 241; break;
                case 84: seed = 243; break;
                case 85: seed = 244; break;
                case 86: seed = 111; break;
                case 87: seed = 218; break;
                case 88: seed = 39; break;
                case 89: seed = 144; break;
                case 90: seed = 18; break;
                case 91: seed = 41; break;
                case 92: seed = 52; break;
                case 93: seed = 115; break;
                case 94: seed = 57; break;
                case 95: seed = 149; break;
                case 96: seed = 173; break;
                case 97: seed = 226; break;
                case 98: seed = 138; break;
                case 99: seed = 12; break;
                case 100: seed = 114; break;
                case 101: seed = 42; break;
                case 102: seed = 86; break;
                case 103: seed = 34; break;
                case 104: seed = 155; break;
                case 105: seed = 5; break;
                case 106: seed = 69; break;
                case 107: seed = 119; break;
                case 108: seed = 56; break;
                case 109: seed = 147; break;
                case 110: seed = 190; break;
                case 111: seed = 16; break;
                case 112: seed = 254; break;
                case 113: seed = 164; break;
                case 114: seed = 210; break;
                case 115: seed = 153; break;
                case 116: seed = 215; break;
                case 117: seed = 3; break;
                case 118: seed = 193; break;
                case 119: seed = 112; break;
                case 120: seed = 137; break;
                case 121: seed = 63; break;
                case 122: seed = 6; break;
                case 123: seed = 187; break;
                case 124: seed = 249; break;
                case 125: seed = 201; break;
                case 126: seed = 158; break;
                case 127: seed = 192; break;
                case 128: seed = 223; break;
                case 129: seed = 132; break;
                case 130: seed = 205; break;
                case 131: seed = 227; break;
                case 132: seed = 195; break;
                case 133: seed = 120; break;
                case 134: seed = 216; break;
                case 135: seed = 152; break;
                case 136: seed = 169; break;
                case 137: seed = 208; break;
                case 138: seed = 207; break;
                case 139: seed = 145; break;
                case 140: seed = 53; break;
                case 141: seed = 133; break;
                case 142: seed = 32; break;
                case 143: seed = 175; break;
                case 144: seed = 74; break;
                case 145: seed = 251; break;
                case 146: seed = 77; break;
                case 147: seed = 25; break;
                case 148: seed = 85; break;
                case 149: seed = 59; break;
                case 150: seed = 96; break;
                case 151: seed = 92; break;
                case 152: seed = 97; break;
                case 153: seed = 166; break;
                case 154: seed = 51; break;
                case 155: seed = 13; break;
                case 156: seed = 228; break;
                case 157: seed = 24; break;
                case 158: seed = 88; break;
                case 159: seed = 89; break;
                case 160: seed = 229; break;
                case 161: seed = 81; break;
                case 162: seed = 131; break;
                case 163: seed = 122; break;
                case 164: seed = 245; break;
                case 165: seed = 183; break;
                case 166: seed = 142; break;
                case 167: seed = 178; break;
                case 168: seed = 232; break;
                case 169: seed = 161; break;
                case 170: seed = 180; break;
                case 171: seed = 49; break;
                case 172: seed = 106; break;
                case 173: seed = 189; break;
                case 174: seed = 168; break;
                case 175: seed = 19; break;
                case 176: seed = 130; break;
                case 177: seed = 135; break;
                case 178: seed = 148; break;
                case 179: seed = 139; break;
                case 180: seed = 186; break;
                case 181: seed = 2; break;
                case 182: seed = 10; break;
                case 183: seed = 15; break;
                case 184: seed = 23; break;
                case 185: seed = 247; break;
                case 186: seed = 33; break;
                case 187: seed = 199; break;
                case 188: seed = 174; break;
                case 189: seed = 224; break;
                case 190: seed = 0; break;
                case 191: seed = 98; break;
                case 192: seed = 162; break;
                case 193: seed = 146; break;
                case 194: seed = 126; break;
                case 195: seed = 62; break;
                case 196: seed = 185; break;
                case 197: seed = 250; break;
                case 198: seed = 21; break;
                case 199: seed = 194; break;
                case 200: seed = 181; break;
                case 201: seed = 184; break;
                case 202: seed = 8; break;
                case 203: seed = 140; break;
                case 204: seed = 66; break;
                case 205: seed = 43; break;
                case 206: seed = 44; break;
                case 207: seed = 143; break;
                case 208: seed = 40; break;
                case 209: seed = 116; break;
                case 210: seed = 150; break;
                case 211: seed = 65; break;
                case 212: seed = 14; break;
                case 213: seed = 252; break;
                case 214: seed = 46; break;
                case 215: seed = 31; break;
                case 216: seed = 238; break;
                case 217: seed = 160; break;
                case 218: seed = 37; break;
                case 219: seed = 76; break;
                case 220: seed = 125; break;
                case 221: seed = 58; break;
                case 222: seed = 82; break;
                case 223: seed = 48; break;
                case 224: seed = 236; break;
                case 225: seed = 204; break;
                case 226: seed = 213; break;
                case 227: seed = 163; break;
                case 228: seed = 91; break;
                case 229: seed = 61; break;
                case 230: seed = 94; break;
                case 231: seed = 124; break;
                case 232: seed = 154; break;
                case 233: seed = 67; break;
                case 234: seed = 202; break;
                case 235: seed = 191; break;
                case 236: seed = 104; break;
                case 237: seed = 38; break;
                case 238: seed = 217; break;
                case 239: seed = 79; break;
                case 240: seed = 87; break;
                case 241: seed = 26; break;
                case 242: seed = 36; break;
                case 243: seed = 230; break;
                case 244: seed = 209; break;
                case 245: seed = 221; break;
                case 246: seed = 83; break;
                case 247: seed = 100; break;
                case 248: seed = 80; break;
                case 249: seed = 151; break;
                case 250: seed = 45; break;
                case 251: seed = 234; break;
                case 252: seed = 248; break;
                case 253: seed = 167; break;
                case 254: seed = 90; break;
                default: seed = 188; break;
            }
            // The key's low byte minus the seed, wrapped into 0–255; for example, low byte 20 with
            // seed 60 gives -40, then 216.
            int evenKey = (key & 0xff) - seed;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // The same calculation for the key's second byte, which drives the odd positions. For
            // example, key -22291 is 0xA8ED as 16 bits, so this byte is 0xA8, which is 168.
            int oddKey = ((key & 0xffff) >>> 8) - seed;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd positions use separate running keys. After each character, its key is
            // rotated right by 3 within 8 bits and XORed with the just-decoded character, so each
            // output character depends on all earlier ones of the same parity.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            // Stored interned, so later calls with this id return it without decoding again.
            stringCache[index] = new String(chars).intern();
        }
        return stringCache[index];
    }
}
