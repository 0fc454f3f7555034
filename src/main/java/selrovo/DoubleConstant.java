/*
 * Pool entry for a double, read and written as the 8 bytes of its bit pattern. It refers to
 * nothing, so copyTo adds it to dest by value alone.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class DoubleConstant extends Constant {
    double value;

    DoubleConstant(double value, int index) {
        super(index);
        this.value = value;
    }

    DoubleConstant(DataInputStream in, int index) throws IOException {
        this(Double.longBitsToDouble(in.readLong()), index);
    }

    int getTag() {
        return ConstantPool.TAG_DOUBLE;
    }

    int copyTo(ConstantPool src, ConstantPool dest, Map classNames) {
        return dest.addDouble(value);
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(ConstantPool.TAG_DOUBLE);
        out.writeLong(Double.doubleToRawLongBits(value));
    }

    void print(PrintWriter out) {
        out.println("Double " + value);
    }

    /**
     * Equality uses the raw bits that write emits, so 0.0 and -0.0 stay separate entries while
     * NaNs with equal bits share one. hashCode hashes the same bits.
     */
    public boolean equals(Object o) {
        return o instanceof DoubleConstant
                && Double.doubleToRawLongBits(((DoubleConstant) o).value) == Double.doubleToRawLongBits(value);
    }

    public int hashCode() {
        return ConstantPool.TAG_DOUBLE * 31 + Long.hashCode(Double.doubleToRawLongBits(value));
    }
}
