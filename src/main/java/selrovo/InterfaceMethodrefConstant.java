package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An InterfaceMethodref constant pool entry. It reads two unsigned-short indices, and when copied
 * it asks the destination pool to add an InterfaceMethodref.
 */
class InterfaceMethodrefConstant extends MemberRefConstant {
    InterfaceMethodrefConstant(int classIndex, int nameAndTypeIndex, int index) {
        super(classIndex, nameAndTypeIndex, index);
    }

    InterfaceMethodrefConstant(DataInputStream in, int index) throws IOException {
        this(in.readUnsignedShort(), in.readUnsignedShort(), index);
    }

    int getTag() {
        return ConstantPool.TAG_INTERFACE_METHODREF;
    }

    int add(ConstantPool dest, int classIndex, int nameAndTypeIndex) {
        return dest.addInterfaceMethodref(classIndex, nameAndTypeIndex);
    }

    String getKindName() {
        return "InterfaceMethodref";
    }
}
