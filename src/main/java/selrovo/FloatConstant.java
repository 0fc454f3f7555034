/*
 * A Float constant pool entry. Its value is read and written as the raw four bytes of its IEEE 754
 * bit pattern after the tag.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class FloatConstant extends Constant {
    float value;

    FloatConstant(float value, int index) {
        super(index);
        this.value = value;
    }

    FloatConstant(DataInputStream in, int index) throws IOException {
        this(Float.intBitsToFloat(in.readInt()), index);
    }

    int getTag() {
        return ConstantPool.TAG_FLOAT;
    }

    /**
     * The value is added to dest unchanged, and the source pool and the class-name map play no
     * part.
     */
    int copyTo(ConstantPool src, ConstantPool dest, Map classNames) {
        return dest.addFloat(value);
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(ConstantPool.TAG_FLOAT);
        out.writeInt(Float.floatToRawIntBits(value));
    }

    void print(PrintWriter out) {
        out.println("Float " + value);
    }

    /**
     * Equality compares raw bits rather than float ==. So two NaNs with the same bits are equal,
     * and 0.0f and -0.0f stay distinct.
     */
    public boolean equals(Object o) {
        return o instanceof FloatConstant
                && Float.floatToRawIntBits(((FloatConstant) o).value) == Float.floatToRawIntBits(value);
    }

    /**
     * Uses the same raw bits as equals, so equal entries always hash alike.
     */
    public int hashCode() {
        return ConstantPool.TAG_FLOAT * 31 + Float.floatToRawIntBits(value);
    }
}
