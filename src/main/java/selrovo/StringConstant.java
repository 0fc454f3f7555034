/*
 * Models a CONSTANT_String pool entry, which points at a Utf8 entry by index rather than holding
 * text. Reading takes only the index, so the caller must already have consumed the tag byte;
 * writing emits tag then index, and copying moves the text into another pool.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class StringConstant extends Constant {
    int stringIndex;

    StringConstant(int stringIndex, int index) {
        super(index);
        this.stringIndex = stringIndex;
    }

    StringConstant(DataInputStream in, int index) throws IOException {
        this(in.readUnsignedShort(), index);
    }

    int getTag() {
        return ConstantPool.TAG_STRING;
    }

    /**
     * Looks up the text in src and adds it to dest, returning dest's index, which need not match
     * this entry's.
     */
    int copyTo(ConstantPool src, ConstantPool dest, Map classNames) {
        return dest.addString(src.getUtf8(stringIndex));
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(ConstantPool.TAG_STRING);
        out.writeShort(stringIndex);
    }

    void print(PrintWriter out) {
        out.println("String #" + stringIndex);
    }

    /**
     * Equality and hashCode both rest on stringIndex alone, so the two stay consistent.
     */
    public boolean equals(Object o) {
        return o instanceof StringConstant && ((StringConstant) o).stringIndex == stringIndex;
    }

    public int hashCode() {
        return ConstantPool.TAG_STRING * 31 + stringIndex;
    }
}
