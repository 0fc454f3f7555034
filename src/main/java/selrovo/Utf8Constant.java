/*
 * Models a CONSTANT_Utf8 pool entry that holds its text directly. DataInputStream.readUTF and
 * DataOutputStream.writeUTF use a u2 length followed by modified UTF-8, the same layout as the
 * class file, so entries round-trip; the caller reads the tag byte, while write emits it.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class Utf8Constant extends Constant {
    String value;

    Utf8Constant(String value, int index) {
        super(index);
        this.value = value;
    }

    Utf8Constant(DataInputStream in, int index) throws IOException {
        this(in.readUTF(), index);
    }

    int getTag() {
        return ConstantPool.TAG_UTF8;
    }

    int copyTo(ConstantPool src, ConstantPool dest, Map classNames) {
        // Adds by text, so dest returns its own index for the same string.
        return dest.addUtf8(value);
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(ConstantPool.TAG_UTF8);
        // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
        out.writeUTF(value);
    }

    void print(PrintWriter out) {
        out.println("Utf8 \"" + value + "\"");
    }

    /**
     * Compared by text; a null value would throw here and in hashCode.
     */
    public boolean equals(Object o) {
        return o instanceof Utf8Constant && ((Utf8Constant) o).value.equals(value);
    }

    public int hashCode() {
        return value.hashCode();
    }
}
