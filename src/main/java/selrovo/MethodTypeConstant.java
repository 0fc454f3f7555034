/*
 * A MethodType constant pool entry that points at a Utf8 method descriptor. Copying and remapping
 * both rewrite class names inside that descriptor.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class MethodTypeConstant extends Constant {
    int descriptorIndex;

    MethodTypeConstant(int descriptorIndex, int index) {
        super(index);
        this.descriptorIndex = descriptorIndex;
    }

    MethodTypeConstant(DataInputStream in, int index) throws IOException {
        this(in.readUnsignedShort(), index);
    }

    int getTag() {
        return ConstantPool.TAG_METHOD_TYPE;
    }

    int copyTo(ConstantPool src, ConstantPool dest, Map classNames) {
        // The descriptor string is passed through mapDescriptor with the class-name map, so
        // renamed classes appear in the copy. It is then added to dest through addUtf8.
        return dest.addMethodType(dest.addUtf8(mapDescriptor(src.getUtf8(descriptorIndex), classNames)));
    }

    void remap(ConstantPool pool, Map mapping, Map entries) {
        // Works within the same pool. The lambda stores whichever Utf8 index remapUtf8 passes
        // back, which repoints this entry at the rewritten descriptor.
        remapUtf8(pool, descriptorIndex, true, mapping, entries, utf8 -> descriptorIndex = utf8);
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(ConstantPool.TAG_METHOD_TYPE);
        out.writeShort(descriptorIndex);
    }

    void print(PrintWriter out) {
        out.println("MethodType #" + descriptorIndex);
    }

    public boolean equals(Object o) {
        return o instanceof MethodTypeConstant && ((MethodTypeConstant) o).descriptorIndex == descriptorIndex;
    }

    public int hashCode() {
        return ConstantPool.TAG_METHOD_TYPE * 31 + descriptorIndex;
    }
}
