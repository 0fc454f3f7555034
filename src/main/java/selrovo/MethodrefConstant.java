/*
 * A Methodref constant pool entry. It reads two unsigned-short indices, and when copied it asks
 * the destination pool to add a Methodref.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

class MethodrefConstant extends MemberRefConstant {
    MethodrefConstant(int classIndex, int nameAndTypeIndex, int index) {
        super(classIndex, nameAndTypeIndex, index);
    }

    MethodrefConstant(DataInputStream in, int index) throws IOException {
        this(in.readUnsignedShort(), in.readUnsignedShort(), index);
    }

    int getTag() {
        return ConstantPool.TAG_METHODREF;
    }

    int add(ConstantPool dest, int classIndex, int nameAndTypeIndex) {
        return dest.addMethodref(classIndex, nameAndTypeIndex);
    }

    String getKindName() {
        return "Methodref";
    }
}
