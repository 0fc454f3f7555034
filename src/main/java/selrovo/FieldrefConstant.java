/*
 * A Fieldref constant pool entry. It reads its class and name-and-type indices as two unsigned
 * shorts, and when copied it has the destination pool add a Fieldref.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

class FieldrefConstant extends MemberRefConstant {
    FieldrefConstant(int classIndex, int nameAndTypeIndex, int index) {
        super(classIndex, nameAndTypeIndex, index);
    }

    FieldrefConstant(DataInputStream in, int index) throws IOException {
        this(in.readUnsignedShort(), in.readUnsignedShort(), index);
    }

    int getTag() {
        return ConstantPool.TAG_FIELDREF;
    }

    int add(ConstantPool dest, int classIndex, int nameAndTypeIndex) {
        return dest.addFieldref(classIndex, nameAndTypeIndex);
    }

    String getKindName() {
        return "Fieldref";
    }
}
