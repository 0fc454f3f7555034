/*
 * An Integer constant pool entry. The value is read and written as four bytes after the tag, and
 * copying adds the same value to the destination pool.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class IntegerConstant extends Constant {
    int value;

    IntegerConstant(int value, int index) {
        super(index);
        this.value = value;
    }

    IntegerConstant(DataInputStream in, int index) throws IOException {
        this(in.readInt(), index);
    }

    int getTag() {
        return ConstantPool.TAG_INTEGER;
    }

    int copyTo(ConstantPool src, ConstantPool dest, Map classNames) {
        return dest.addInteger(value);
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(ConstantPool.TAG_INTEGER);
        out.writeInt(value);
    }

    void print(PrintWriter out) {
        out.println("Integer " + value);
    }

    public boolean equals(Object o) {
        return o instanceof IntegerConstant && ((IntegerConstant) o).value == value;
    }

    public int hashCode() {
        // Mixing in the tag gives equal raw values of different entry kinds different hashes,
        // because multiplying by the odd number 31 keeps distinct tags distinct.
        return ConstantPool.TAG_INTEGER * 31 + value;
    }
}
