/*
 * A NameAndType constant pool entry that pairs a member name with its descriptor through two Utf8
 * indices. Copying and remapping touch only the descriptor's class names.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class NameAndTypeConstant extends Constant {
    int nameIndex;
    int descriptorIndex;

    NameAndTypeConstant(int nameIndex, int descriptorIndex, int index) {
        super(index);
        this.nameIndex = nameIndex;
        this.descriptorIndex = descriptorIndex;
    }

    NameAndTypeConstant(DataInputStream in, int index) throws IOException {
        this(in.readUnsignedShort(), in.readUnsignedShort(), index);
    }

    int getTag() {
        return ConstantPool.TAG_NAME_AND_TYPE;
    }

    int copyTo(ConstantPool src, ConstantPool dest, Map classNames) {
        // The name string goes to dest unchanged, and only the descriptor passes through the
        // class-name map.
        return dest.addNameAndType(src.getUtf8(nameIndex),
                mapDescriptor(src.getUtf8(descriptorIndex), classNames));
    }

    void remap(ConstantPool pool, Map mapping, Map entries) {
        // Only descriptorIndex is remapped, so nameIndex keeps pointing at the same Utf8 entry.
        remapUtf8(pool, descriptorIndex, true, mapping, entries, utf8 -> descriptorIndex = utf8);
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(ConstantPool.TAG_NAME_AND_TYPE);
        out.writeShort(nameIndex);
        out.writeShort(descriptorIndex);
    }

    void print(PrintWriter out) {
        out.println("NameAndType #" + nameIndex + " #" + descriptorIndex);
    }

    public boolean equals(Object o) {
        if (!(o instanceof NameAndTypeConstant)) {
            return false;
        }
        NameAndTypeConstant other = (NameAndTypeConstant) o;
        // Equality compares the raw indices, so it matches exactly when both indices match.
        return other.nameIndex == nameIndex && other.descriptorIndex == descriptorIndex;
    }

    public int hashCode() {
        return (ConstantPool.TAG_NAME_AND_TYPE * 31 + nameIndex) * 31 + descriptorIndex;
    }
}
