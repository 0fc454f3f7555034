/*
 * A Long constant pool entry. The value is read and written as eight bytes after the tag, and
 * copying adds the same value to the destination pool.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class LongConstant extends Constant {
    long value;

    LongConstant(long value, int index) {
        super(index);
        this.value = value;
    }

    LongConstant(DataInputStream in, int index) throws IOException {
        this(in.readLong(), index);
    }

    int getTag() {
        return ConstantPool.TAG_LONG;
    }

    int copyTo(ConstantPool src, ConstantPool dest, Map classNames) {
        return dest.addLong(value);
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(ConstantPool.TAG_LONG);
        out.writeLong(value);
    }

    void print(PrintWriter out) {
        out.println("Long " + value);
    }

    public boolean equals(Object o) {
        return o instanceof LongConstant && ((LongConstant) o).value == value;
    }

    public int hashCode() {
        // Long.hashCode folds the high and low 32 bits together, and the tag is mixed in as for
        // the other constant kinds.
        return ConstantPool.TAG_LONG * 31 + Long.hashCode(value);
    }
}
