/*
 * A CONSTANT_Class pool entry, stored as the pool index of its Utf8 name. It can be copied into
 * another pool with its name passed through a class-name map, or have its name index replaced
 * during a remap. It is written back as a tag byte followed by a u2 index.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class ClassConstant extends Constant {
    int nameIndex;

    ClassConstant(int nameIndex, int index) {
        super(index);
        this.nameIndex = nameIndex;
    }

    ClassConstant(DataInputStream in, int index) throws IOException {
        this(in.readUnsignedShort(), index);
    }

    int getTag() {
        return ConstantPool.TAG_CLASS;
    }

    /**
     * Reads the name from src, maps it, and interns it in dest through addClass; the return value
     * is the entry's index in dest.
     */
    int copyTo(ConstantPool src, ConstantPool dest, Map classNames) {
        return dest.addClass(mapName(src.getUtf8(nameIndex), classNames));
    }

    String getReferencedClass(ConstantPool pool) {
        return pool.getClassName(index);
    }

    void remap(ConstantPool pool, Map mapping, Map entries) {
        // The callback stores whatever Utf8 index remapUtf8 settles on, so afterwards this entry
        // points at the remapped name.
        remapUtf8(pool, nameIndex, false, mapping, entries, utf8 -> nameIndex = utf8);
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(ConstantPool.TAG_CLASS);
        out.writeShort(nameIndex);
    }

    void print(PrintWriter out) {
        out.println("Class #" + nameIndex);
    }

    /**
     * Only the name index is compared, not the entry's own index, so two entries that point at the
     * same Utf8 slot are equal; hashCode agrees with this.
     */
    public boolean equals(Object o) {
        return o instanceof ClassConstant && ((ClassConstant) o).nameIndex == nameIndex;
    }

    public int hashCode() {
        return ConstantPool.TAG_CLASS * 31 + nameIndex;
    }
}
