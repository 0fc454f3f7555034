/*
 * An InvokeDynamic constant pool entry pairing a bootstrap method index with a name-and-type
 * index. Both are read and written as unsigned shorts after the tag byte.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class InvokeDynamicConstant extends Constant {
    int bootstrapMethodIndex;
    int nameAndTypeIndex;

    InvokeDynamicConstant(int bootstrapMethodIndex, int nameAndTypeIndex, int index) {
        super(index);
        this.bootstrapMethodIndex = bootstrapMethodIndex;
        this.nameAndTypeIndex = nameAndTypeIndex;
    }

    InvokeDynamicConstant(DataInputStream in, int index) throws IOException {
        this(in.readUnsignedShort(), in.readUnsignedShort(), index);
    }

    int getTag() {
        return ConstantPool.TAG_INVOKE_DYNAMIC;
    }

    int copyTo(ConstantPool src, ConstantPool dest, Map classNames) {
        // Only the name-and-type index is resolved into dest. The bootstrap method index is copied
        // unchanged, because it indexes the BootstrapMethods attribute's table, not the constant
        // pool.
        return dest.addInvokeDynamic(bootstrapMethodIndex, src.resolve(nameAndTypeIndex, dest, classNames));
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(ConstantPool.TAG_INVOKE_DYNAMIC);
        out.writeShort(bootstrapMethodIndex);
        out.writeShort(nameAndTypeIndex);
    }

    void print(PrintWriter out) {
        out.println("InvokeDynamic " + bootstrapMethodIndex + " #" + nameAndTypeIndex);
    }

    public boolean equals(Object o) {
        if (!(o instanceof InvokeDynamicConstant)) {
            return false;
        }
        InvokeDynamicConstant other = (InvokeDynamicConstant) o;
        // Equality compares raw indices. Entries from two different pools are therefore judged by
        // index, not by what the indices point to.
        return other.bootstrapMethodIndex == bootstrapMethodIndex && other.nameAndTypeIndex == nameAndTypeIndex;
    }

    public int hashCode() {
        // Folds the tag, then each index, with factor 31, so the same two indices in the other
        // order usually hash differently.
        return (ConstantPool.TAG_INVOKE_DYNAMIC * 31 + bootstrapMethodIndex) * 31 + nameAndTypeIndex;
    }
}
