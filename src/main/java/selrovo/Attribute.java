/*
 * Models one class-file attribute as a name, held as a constant-pool index, plus an opaque byte
 * payload, with static helpers that read, write, copy, look up and remove lists of attributes.
 * readAttribute reads the u2 name index and resolves the name through the ConstantPool. It then
 * picks a specialised subclass by comparing the name against entries of a private string table, or
 * falls back to a plain Attribute that keeps the raw bytes. The table is unpacked once in the
 * static initializer, and decodeString decodes each entry on first use and caches it. Writing
 * mirrors reading: name index, u4 length, payload.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Base attribute whose payload stays opaque bytes and whose remap and updateRefs hooks do nothing,
 * so lists mixing it with the subclasses readAttribute returns can be handled by the same static
 * helpers.
 */
public class Attribute {
	/**
	 * Pool against which nameIndex is resolved; getName looks the name up here on every call, so
	 * the index only has meaning with this pool.
	 */
	protected ConstantPool constantPool;
	/**
	 * Constant-pool index of the attribute's UTF-8 name; write emits it with writeShort, which
	 * keeps only its low 16 bits.
	 */
	int nameIndex;
	/**
	 * Payload without the six-byte header; getLength, write and copyTo read its length, so it must
	 * be non-null before any of them runs.
	 */
	byte[] data;

	/**
	 * Stores all three values as given, with no copy of data and no pool lookup.
	 */
	protected Attribute(ConstantPool constantPool, int nameIndex, byte[] data) {
		this.constantPool = constantPool;
		this.nameIndex = nameIndex;
		this.data = data;
	}

	/**
	 * Leaves data null, so setData must be called before getLength, write or copyTo are used.
	 */
	protected Attribute(ConstantPool constantPool, String name) {
		this(constantPool, name, null);
	}

	/**
	 * Registers name in the pool through addUtf8 and keeps the returned index; copyTo relies on
	 * this to place the name in a target pool.
	 */
	public Attribute(ConstantPool constantPool, String name, byte[] data) {
		this(constantPool, constantPool.addUtf8(name), data);
	}

	/**
	 * Reads the body that follows an already consumed u2 name index: a u4 length, then exactly
	 * that many payload bytes.
	 */
	protected Attribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
		this.constantPool = constantPool;
		this.nameIndex = nameIndex;
		// readInt is signed, so a length with the top bit set comes back negative and the
		// allocation below throws NegativeArraySizeException.
		int length = dis.readInt();
		this.data = new byte[length];
		// A zero length keeps an empty array and skips the read; otherwise readFully waits for
		// every byte or throws EOFException on a short stream.
		if (length > 0) {
			dis.readFully(this.data);
		}
	}

	// Reads one attribute, choosing the subclass by the attribute's name.
	static Attribute readAttribute(ConstantPool constantPool, DataInputStream dis) throws IOException {
		// Only the u2 name index is consumed here; the chosen constructor then reads the length
		// and payload, so the stream must sit at the start of an attribute.
		int nameIndex = dis.readUnsignedShort();
		String name = constantPool.getUtf8(nameIndex);
		// The first character splits names into four ranges (below 'E', 'E' to 'L', 'M' to 'R',
		// 'S' and up), which limits each name to one range's comparisons; within a range each
		// table entry is tried in turn, and an unmatched name becomes a plain Attribute. Some
		// subclasses accept either of two names. An empty name makes charAt(0) throw
		// StringIndexOutOfBoundsException.
		return name.charAt(0) < 'M'
				? (name.charAt(0) < 'E'
						? (name.equals(decodeString(-2740, 1418)) ? new FirstBeforeEAttribute(constantPool, nameIndex, dis)
								: (name.equals(decodeString(-2741, -24695))
										? new SecondBeforeEAttribute(constantPool, nameIndex, dis)
										: (name.equals(decodeString(-2728, -26728))
												? new CodeAttribute(constantPool, nameIndex, dis)
												: (name.equals(decodeString(-2739, 24080))
														? new FourthBeforeEAttribute(constantPool, nameIndex, dis)
														: (name.equals(decodeString(-2724, 19005))
																? new FifthBeforeEAttribute(constantPool, nameIndex, dis)
																: new Attribute(constantPool, nameIndex, dis))))))
						: (name.equals(decodeString(-2746, 16198)) ? new FirstEToLAttribute(constantPool, nameIndex, dis)
								: (name.equals(decodeString(-2750, -7834))
										? new SecondEToLAttribute(constantPool, nameIndex, dis)
										: (name.equals(decodeString(-2751, 16562))
												? new ThirdEToLAttribute(constantPool, nameIndex, dis)
												: (name.equals(decodeString(-2749, -21772))
														? new FourthEToLAttribute(constantPool, nameIndex, dis)
														: (name.equals(decodeString(-2742, -248))
																? new FifthEToLAttribute(constantPool, nameIndex, dis)
																: (name.equals(decodeString(-2726, -2967))
																		? new SixthEToLAttribute(constantPool, nameIndex, dis)
																		: new Attribute(constantPool, nameIndex, dis))))))))
				: (name.charAt(0) < 'S'
						? (name.equals(decodeString(-2727, -31108)) ? new FirstMToRAttribute(constantPool, nameIndex, dis)
								: (name.equals(decodeString(-2722, 25499)) || name.equals(decodeString(-2745, -42))
										? new SecondMToRAttribute(constantPool, nameIndex, dis)
										: (name.equals(decodeString(-2738, 29457)) || name.equals(decodeString(-2721, -2254))
												? new ThirdMToRAttribute(constantPool, nameIndex, dis)
												: (name.equals(decodeString(-2748, 25399))
														|| name.equals(decodeString(-2744, 28217))
																? new FourthMToRAttribute(constantPool, nameIndex, dis)
																: new Attribute(constantPool, nameIndex, dis)))))
						: (name.equals(decodeString(-2752, -27751)) ? new FirstFromSAttribute(constantPool, nameIndex, dis)
								: (name.equals(decodeString(-2747, -6505)) ? new SecondFromSAttribute(constantPool, nameIndex, dis)
										: (name.equals(decodeString(-2737, -16321)) ? new ThirdFromSAttribute(constantPool, nameIndex, dis)
												: (name.equals(decodeString(-2723, -19171))
														? new FourthFromSAttribute(constantPool, nameIndex, dis)
														: (name.equals(decodeString(-2743, 26243))
																? new FifthFromSAttribute(constantPool, nameIndex, dis)
																: new Attribute(constantPool, nameIndex, dis)))))));
	}

	/**
	 * Resolved on each call rather than cached, so it reflects whatever the pool holds at
	 * nameIndex at that moment.
	 */
	public String getName() {
		return this.constantPool.getUtf8(this.nameIndex);
	}

	public ConstantPool getConstantPool() {
		return this.constantPool;
	}

	/**
	 * Size as written: 2 bytes of name index, 4 bytes of length, then the payload; a 10-byte
	 * payload gives 16.
	 */
	public int getLength() {
		return 6 + this.data.length;
	}

	/**
	 * Returns the stored array itself, so writes into it change what write later emits.
	 */
	public byte[] getData() {
		return this.data;
	}

	/**
	 * Stores the reference as given; getLength and write use this array from then on.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Builds a generic Attribute holding a byte-by-byte copy of the payload, with the name
	 * resolved here and added to targetPool, so the copy's index is valid in targetPool even when
	 * it differs from nameIndex.
	 */
	public Attribute copyTo(ConstantPool targetPool, Map constantPoolMap) {
		byte[] newData = new byte[this.data.length];
		int i = 0;
		while (i < newData.length) {
			newData[i] = this.data[i];
			i++;
		}
		return new Attribute(targetPool, getName(), newData);
	}

	/**
	 * Emits the same layout the stream constructor reads, so a written attribute can be read back
	 * by readAttribute.
	 */
	void write(DataOutputStream dos) throws IOException {
		dos.writeShort(this.nameIndex);
		dos.writeInt(this.data.length);
		// An empty payload skips the byte write; its zero length has already been written.
		if (this.data.length > 0) {
			dos.write(this.data);
		}
	}

	/**
	 * Totals getLength over the list, headers included; payloads of 4 and 0 bytes give 10 + 6 =
	 * 16. There is no null check here, so the list must be non-null.
	 */
	static int sumSizes(ArrayList attributes) {
		int i = 0;
		int sum = 0;
		int len = attributes.size();
		while (i < len) {
			sum += ((Attribute) attributes.get(i)).getLength();
			i++;
		}
		return sum;
	}

	/**
	 * Returns the first attribute whose resolved name equals name, or null for a null list or no
	 * match; later duplicates are never reached.
	 */
	static Attribute findByName(ArrayList attributes, String name) {
		if (attributes == null) {
			return null;
		}
		ListIterator it = attributes.listIterator();
		while (it.hasNext()) {
			Attribute attr = (Attribute) it.next();
			if (attr.getName().equals(name)) {
				return attr;
			}
		}
		return null;
	}

	/**
	 * Removes every attribute with the name, not just the first, and returns the last one removed,
	 * or null if none matched or the list is null; with two matches both leave the list and the
	 * second is returned. The lock is on the Attribute class, not on the list.
	 */
	static synchronized Attribute removeByName(ArrayList attributes, String name) {
		if (attributes == null) {
			return null;
		}
		Attribute attrToRemove = null;
		ListIterator it = attributes.listIterator();
		while (it.hasNext()) {
			Attribute attr = (Attribute) it.next();
			if (attr.getName().equals(name)) {
				// Removing through the iterator keeps the traversal valid; calling
				// attributes.remove directly would make the next it.next() throw
				// ConcurrentModificationException.
				it.remove();
				attrToRemove = attr;
			}
		}
		return attrToRemove;
	}

	/**
	 * Writes each attribute in list order and nothing for a null list; no count precedes the
	 * entries, so any count the format needs must already have been written by the caller.
	 */
	static void writeAll(ArrayList attributes, DataOutputStream dos) throws IOException {
		if (attributes == null) {
			return;
		}
		int i = 0;
		int len = attributes.size();
		while (i < len) {
			((Attribute) attributes.get(i)).write(dos);
			i++;
		}
	}

	/**
	 * Copies each element into constantPool through its own copyTo, passing a null map; a null
	 * list yields null rather than an empty list.
	 */
	static ArrayList copyAll(ArrayList list, ConstantPool constantPool) {
		if (list == null) {
			return null;
		}
		ArrayList newList = new ArrayList();
		int i = 0;
		int len = list.size();
		while (i < len) {
			newList.add(((Attribute) list.get(i)).copyTo(constantPool, null));
			i++;
		}
		return newList;
	}

	/**
	 * Does nothing for a generic attribute, whose bytes are left as they are; remapAll calls it on
	 * each element, so an override in a subclass takes effect.
	 */
	void remapEntry(String oldName, String newName) {
	}

	/**
	 * Same role as remapEntry but takes a whole map of renames; remapAllWith dispatches to it.
	 */
	void remap(Map map) {
	}

	/**
	 * Calls remapEntry on every element with the same pair of names; there is no null check, so
	 * attrs must be non-null.
	 */
	static void remapAll(List attrs, String oldName, String newName) {
		Iterator it = attrs.iterator();
		while (it.hasNext()) {
			Attribute attr = (Attribute) it.next();
			attr.remapEntry(oldName, newName);
		}
	}

	/**
	 * Calls remap on every element with the shared map; attrs must be non-null.
	 */
	static void remapAllWith(List attrs, Map remaps) {
		Iterator it = attrs.iterator();
		while (it.hasNext()) {
			((Attribute) it.next()).remap(remaps);
		}
	}

	/**
	 * Left empty for generic attributes; updateAllRefs calls it on every element with one shared
	 * map.
	 */
	void updateRefs(Map map) {
	}

	/**
	 * Visits every element in iteration order; attrs must be non-null.
	 */
	static void updateAllRefs(List attrs, Map map) {
		Iterator it = attrs.iterator();
		while (it.hasNext()) {
			((Attribute) it.next()).updateRefs(map);
		}
	}

	// Unpacks the encoded string table from two packed blocks of length-prefixed parts.
	static {
		// Holds 23 entries, the range of slots decodeString's table index must fall in.
		String[] strings = new String[23];
		int count = 0;
		String packed = "";
		// Length of the block being scanned; the loop runs only while it is positive, and each
		// block is scanned once.
		int packedLength = "".length();
		// Length of the block's first part; the lengths of later parts are read from the character
		// after each part.
		char partLength = '\u0011';
		// Starts one before the block, so the pos++ at the loop top lands on the first part's
		// first character; in later passes the same step skips over each length character.
		int pos = -1;
		// Runs before currentName's field initializer, which static initialization reaches later
		// in textual order and which sets it to null again.
		setCurrentName(null);
		// Per-block key, combined with a per-position mask to undo the first encoding layer; the
		// second block uses a different key.
		int blockKey = 69;
		boolean secondBlock = false;
		// Empty strings keep every slot non-null, so decodeString can call toCharArray on any slot
		// even if fewer than 23 parts are unpacked.
		java.util.Arrays.fill(strings, "");
		while (packedLength > 0) {
			pos++;
			// Takes partLength characters starting at pos; with pos 0 and length 17 that is
			// characters 0 to 16.
			char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			int j = 0;
			do {
				int mask;
				// The mask repeats every seven characters, chosen by j % 7; character 8 uses the
				// case for 1.
				switch (j % 7) {
					case 0:
						mask = 79;
						break;
					case 1:
						mask = 14;
						break;
					case 2:
						mask = 122;
						break;
					case 3:
						mask = 108;
						break;
					case 4:
						mask = 32;
						break;
					case 5:
						mask = 44;
						break;
					default:
						mask = 81;
						break;
				}
				// Each character is XORed with the block key combined with its position's mask;
				// the do-while shape handles at least one character per part.
				chars[j] = (char) (chars[j] ^ (blockKey ^ mask));
				j++;
			} while (j < chars.length);
			// Interning makes equal decoded strings share one instance.
			strings[count++] = new String(chars).intern();
			// Moves pos onto the character after the part, which holds the next part's length
			// while the block has more.
			pos += partLength;
			if (pos < packedLength) {
				partLength = packed.charAt(pos);
				continue;
			}
			// When a block runs out, the first time switches to the second block and the second
			// time ends the loop.
			if (secondBlock) {
				break;
			}
			secondBlock = true;
			packed = "";
			packedLength = "".length();
			// Resets the scan for the second block with its own first-part length, start position
			// and key; count keeps growing, so these parts follow the first block's in the table.
			partLength = '\u0010';
			pos = -1;
			blockKey = 18;
		}
		// decodedCache is set up after this block in textual order, so decodeString must not run
		// during this initializer.
		encodedStrings = strings;
	}

	/**
	 * Sets one class-wide value shared by all callers, with no locking.
	 */
	public static void setCurrentName(String currentConstantName) {
		currentName = currentConstantName;
	}

	public static String getCurrentName() {
		return currentName;
	}

	private static String currentName = null;
	/**
	 * Entries unpacked by the static initializer, indexed by table slot; decodeString finishes
	 * decoding them on demand.
	 */
	private static final String[] encodedStrings;
	/**
	 * One slot per table entry, null until decodeString first decodes that entry.
	 */
	private static final String[] decodedCache = new String[23];

	// Decodes one entry of the string table on first use and caches it.
	private static String decodeString(int index, int key) {
		// Maps the caller's index to a slot by XOR with a fixed pattern and keeping 16 bits; -2740
		// gives 0. Any result of 23 or more throws ArrayIndexOutOfBoundsException.
		int tableIdx = (index ^ 0xfffff54c) & 0xffff;
		// Decoding runs only on the first request for a slot; later calls return the cached
		// string.
		if (Attribute.decodedCache[tableIdx] == null) {
			char[] arr = Attribute.encodedStrings[tableIdx].toCharArray();
			int seed;
			// The low eight bits of the entry's first character pick a seed from a fixed 256-way
			// table.
			switch ((arr.length > 0 ? arr[0] : 0) & 255) {
				case 0:
					seed = 15;
					break;
				case 1:
					seed = 119;
					break;
				case 2:
					seed = 124;
					break;
				case 3:
					seed = 227;
					break;
				case 4:
					seed = 52;
					break;
				case 5:
					seed = 172;
					break;
				case 6:
					seed = 157;
					break;
				case 7:
					seed = 75;
					break;
				case 8:
					seed = 103;
					break;
				case 9:
					seed = 82;
					break;
				case 10:
					seed = 212;
					break;
				case 11:
					seed = 180;
					break;
				case 12:
					seed = 148;
					break;
				case 13:
					seed = 106;
					break;
				case 14:
					seed = 224;
					break;
				case 15:
					seed = 204;
					break;
				case 16:
					seed = 174;
					break;
				case 17:
					seed = 61;
					break;
				case 18:
					seed = 81;
					break;
				case 19:
					seed = 225;
					break;
				case 20:
					seed = 144;
					break;
				case 21:
					seed = 238;
					break;
				case 22:
					seed = 252;
					break;
				case 23:
					seed = 35;
					break;
				case 24:
					seed = 26;
					break;
				case 25:
					seed = 68;
					break;
				case 26:
					seed = 131;
					break;
				case 27:
					seed = 130;
					break;
				case 28:
					seed = 230;
					break;
				case 29:
					seed = 33;
					break;
				case 30:
					seed = 85;
					break;
				case 31:
					seed = 17;
					break;
				case 32:
					seed = 89;
					break;
				case 33:
					seed = 236;
					break;
				case 34:
					seed = 40;
					break;
				case 35:
					seed = 30;
					break;
				case 36:
					seed = 31;
					break;
				case 37:
					seed = 114;
					break;
				case 38:
					seed = 91;
					break;
				case 39:
					seed = 181;
					break;
				case 40:
					seed = 184;
					break;
				case 41:
					seed = 175;
					break;
				case 42:
					seed = 99;
					break;
				case 43:
					seed = 123;
					break;
				case 44:
					seed = 19;
					break;
				case 45:
					seed = 39;
					break;
				case 46:
					seed = 121;
					break;
				case 47:
					seed = 179;
					break;
				case 48:
					seed = 161;
					break;
				case 49:
					seed = 183;
					break;
				case 50:
					seed = 34;
					break;
				case 51:
					seed = 197;
					break;
				case 52:
					seed = 102;
					break;
				case 53:
					seed = 171;
					break;
				case 54:
					seed = 239;
					break;
				case 55:
					seed = 128;
					break;
				case 56:
					seed = 228;
					break;
				case 57:
					seed = 92;
					break;
				case 58:
					seed = 37;
					break;
				case 59:
					seed = 159;
					break;
				case 60:
					seed = 245;
					break;
				case 61:
					seed = 231;
					break;
				case 62:
					seed = 206;
					break;
				case 63:
					seed = 108;
					break;
				case 64:
					seed = 95;
					break;
				case 65:
					seed = 67;
					break;
				case 66:
					seed = 244;
					break;
				case 67:
					seed = 160;
					break;
				case 68:
					seed = 112;
					break;
				case 69:
					seed = 1;
					break;
				case 70:
					seed = 21;
					break;
				case 71:
					seed = 10;
					break;
				case 72:
					seed = 118;
					break;
				case 73:
					seed = 208;
					break;
				case 74:
					seed = 127;
					break;
				case 75:
					seed = 107;
					break;
				case 76:
					seed = 69;
					break;
				case 77:
					seed = 101;
					break;
				case 78:
					seed = 3;
					break;
				case 79:
					seed = 38;
					break;
				case 80:
					seed = 22;
					break;
				case 81:
					seed = 43;
					break;
				case 82:
					seed = 221;
					break;
				case 83:
					seed = 155;
					break;
				case 84:
					seed = 251;
					break;
				case 85:
					seed = 9;
					break;
				case 86:
					seed = 126;
					break;
				case 87:
					seed = 192;
					break;
				case 88:
					seed = 98;
					break;
				case 89:
					seed = 188;
					break;
				case 90:
					seed = 191;
					break;
				case 91:
					seed = 163;
					break;
				case 92:
					seed = 152;
					break;
				case 93:
					seed = 2;
					break;
				case 94:
					seed = 199;
					break;
				case 95:
					seed = 117;
					break;
				case 96:
					seed = 190;
					break;
				case 97:
					seed = 196;
					break;
				case 98:
					seed = 5;
					break;
				case 99:
					seed = 90;
					break;
				case 100:
					seed = 253;
					break;
				case 101:
					seed = 45;
					break;
				case 102:
					seed = 93;
					break;
				case 103:
					seed = 146;
					break;
				case 104:
					seed = 84;
					break;
				case 105:
					seed = 149;
					break;
				case 106:
					seed = 14;
					break;
				case 107:
					seed = 182;
					break;
				case 108:
					seed = 0;
					break;
				case 109:
					seed = 147;
					break;
				case 110:
					seed = 213;
					break;
				case 111:
					seed = 24;
					break;
				case 112:
					seed = 51;
					break;
				case 113:
					seed = 79;
					break;
				case 114:
					seed = 255;
					break;
				case 115:
					seed = 12;
					break;
				case 116:
					seed = 70;
					break;
				case 117:
					seed = 113;
					break;
				case 118:
					seed = 136;
					break;
				case 119:
					seed = 86;
					break;
				case 120:
					seed = 64;
					break;
				case 121:
					seed = 207;
					break;
				case 122:
					seed = 13;
					break;
				case 123:
					seed = 87;
					break;
				case 124:
					seed = 8;
					break;
				case 125:
					seed = 20;
					break;
				case 126:
					seed = 73;
					break;
				case 127:
					seed = 23;
					break;
				case 128:
					seed = 77;
					break;
				case 129:
					seed = 46;
					break;
				case 130:
					seed = 122;
					break;
				case 131:
					seed = 248;
					break;
				case 132:
					seed = 214;
					break;
				case 133:
					seed = 54;
					break;
				case 134:
					seed = 48;
					break;
				case 135:
					seed = 202;
					break;
				case 136:
					seed = 41;
					break;
				case 137:
					seed = 222;
					break;
				case 138:
					seed = 137;
					break;
				case 139:
					seed = 210;
					break;
				case 140:
					seed = 232;
					break;
				case 141:
					seed = 158;
					break;
				case 142:
					seed = 116;
					break;
				case 143:
					seed = 25;
					break;
				case 144:
					seed = 234;
					break;
				case 145:
					seed = 229;
					break;
				case 146:
					seed = 173;
					break;
				case 147:
					seed = 83;
					break;
				case 148:
					seed = 94;
					break;
				case 149:
					seed = 189;
					break;
				case 150:
					seed = 18;
					break;
				case 151:
					seed = 187;
					break;
				case 152:
					seed = 109;
					break;
				case 153:
					seed = 97;
					break;
				case 154:
					seed = 170;
					break;
				case 155:
					seed = 7;
					break;
				case 156:
					seed = 185;
					break;
				case 157:
					seed = 217;
					break;
				case 158:
					seed = 164;
					break;
				case 159:
					seed = 233;
					break;
				case 160:
					seed = 223;
					break;
				case 161:
					seed = 176;
					break;
				case 162:
					seed = 168;
					break;
				case 163:
					seed = 57;
					break;
				case 164:
					seed = 153;
					break;
				case 165:
					seed = 139;
					break;
				case 166:
					seed = 96;
					break;
				case 167:
					seed = 29;
					break;
				case 168:
					seed = 59;
					break;
				case 169:
					seed = 177;
					break;
				case 170:
					seed = 11;
					break;
				case 171:
					seed = 120;
					break;
				case 172:
					seed = 125;
					break;
				case 173:
					seed = 76;
					break;
				case 174:
					seed = 165;
					break;
				case 175:
					seed = 44;
					break;
				case 176:
					seed = 250;
					break;
				case 177:
					seed = 141;
					break;
				case 178:
					seed = 133;
					break;
				case 179:
					seed = 129;
					break;
				case 180:
					seed = 151;
					break;
				case 181:
					seed = 49;
					break;
				case 182:
					seed = 111;
					break;
				case 183:
					seed = 242;
					break;
				case 184:
					seed = 150;
					break;
				case 185:
					seed = 65;
					break;
				case 186:
					seed = 140;
					break;
				case 187:
					seed = 80;
					break;
				case 188:
					seed = 66;
					break;
				case 189:
					seed = 215;
					break;
				case 190:
					seed = 166;
					break;
				case 191:
					seed = 16;
					break;
				case 192:
					seed = 201;
					break;
				case 193:
					seed = 134;
					break;
				case 194:
					seed = 216;
					break;
				case 195:
					seed = 237;
					break;
				case 196:
					seed = 240;
					break;
				case 197:
					seed = 195;
					break;
				case 198:
					seed = 154;
					break;
				case 199:
					seed = 156;
					break;
				case 200:
					seed = 209;
					break;
				case 201:
					seed = 186;
					break;
				case 202:
					seed = 60;
					break;
				case 203:
					seed = 71;
					break;
				case 204:
					seed = 27;
					break;
				case 205:
					seed = 135;
					break;
				case 206:
					seed = 4;
					break;
				case 207:
					seed = 53;
					break;
				case 208:
					seed = 241;
					break;
				case 209:
					seed = 104;
					break;
				case 210:
					seed = 194;
					break;
				case 211:
					seed = 143;
					break;
				case 212:
					seed = 226;
					break;
				case 213:
					seed = 211;
					break;
				case 214:
					seed = 178;
					break;
				case 215:
					seed = 32;
					break;
				case 216:
					seed = 62;
					break;
				case 217:
					seed = 55;
					break;
				case 218:
					seed = 78;
					break;
				case 219:
					seed = 247;
					break;
				case 220:
					seed = 142;
					break;
				case 221:
					seed = 218;
					break;
				case 222:
					seed = 220;
					break;
				case 223:
					seed = 162;
					break;
				case 224:
					seed = 243;
					break;
				case 225:
					seed = 105;
					break;
				case 226:
					seed = 36;
					break;
				case 227:
					seed = 169;
					break;
				case 228:
					seed = 193;
					break;
				case 229:
					seed = 203;
					break;
				case 230:
					seed = 42;
					break;
				case 231:
					seed = 88;
					break;
				case 232:
					seed = 200;
					break;
				case 233:
					seed = 167;
					break;
				case 234:
					seed = 6;
					break;
				case 235:
					seed = 246;
					break;
				case 236:
					seed = 219;
					break;
				case 237:
					seed = 145;
					break;
				case 238:
					seed = 63;
					break;
				case 239:
					seed = 115;
					break;
				case 240:
					seed = 249;
					break;
				case 241:
					seed = 56;
					break;
				case 242:
					seed = 132;
					break;
				case 243:
					seed = 47;
					break;
				case 244:
					seed = 74;
					break;
				case 245:
					seed = 100;
					break;
				case 246:
					seed = 58;
					break;
				case 247:
					seed = 72;
					break;
				case 248:
					seed = 205;
					break;
				case 249:
					seed = 235;
					break;
				case 250:
					seed = 50;
					break;
				case 251:
					seed = 28;
					break;
				case 252:
					seed = 254;
					break;
				case 253:
					seed = 110;
					break;
				case 254:
					seed = 198;
					break;
				default:
					seed = 138;
			}
			// The two bytes of the 16-bit key seed the masks for even and odd positions; key 1418
			// is 0x058A, giving 138 for even and 5 for odd.
			int lowKey = key & 255;
			int fullKey = key & '\uffff';
			// Subtracts the seed modulo 256; 138 with seed 200 gives -62, which becomes 194.
			int evenMask = lowKey - seed;
			if (evenMask < 0) {
				evenMask += 256;
			}

			int oddMask = (fullKey >>> 8) - seed;
			if (oddMask < 0) {
				oddMask += 256;
			}

			// Even and odd positions keep separate running masks, each updated after every
			// character it decodes.
			for (int pos = 0; pos < arr.length; ++pos) {
				if (pos % 2 == 0) {
					arr[pos] ^= evenMask;
					// The next mask is the current one rotated right by 3 within 8 bits, XORed
					// with the character just decoded and cut to 8 bits, so each output depends on
					// every earlier one of the same parity.
					evenMask = ((evenMask >>> 3 | evenMask << 5) ^ arr[pos]) & 255;
				} else {
					arr[pos] ^= oddMask;
					oddMask = ((oddMask >>> 3 | oddMask << 5) ^ arr[pos]) & 255;
				}
			}

			// The interned result is stored so that every later call for this slot returns the
			// same instance.
			Attribute.decodedCache[tableIdx] = (new String(arr)).intern();
		}

		return Attribute.decodedCache[tableIdx];
	}
}
