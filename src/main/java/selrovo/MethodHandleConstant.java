/*
 * A MethodHandle constant pool entry: a one-byte reference kind followed by a two-byte index of
 * the member reference the handle names.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

class MethodHandleConstant extends Constant {
    int referenceKind;
    int referenceIndex;

    MethodHandleConstant(int referenceKind, int referenceIndex, int index) {
        super(index);
        this.referenceKind = referenceKind;
        this.referenceIndex = referenceIndex;
    }

    MethodHandleConstant(DataInputStream in, int index) throws IOException {
        // The kind is read as an unsigned byte, so it lies between 0 and 255, and the index as an
        // unsigned short.
        this(in.readUnsignedByte(), in.readUnsignedShort(), index);
    }

    int getTag() {
        return ConstantPool.TAG_METHOD_HANDLE;
    }

    int copyTo(ConstantPool src, ConstantPool dest, Map classNames) {
        // The reference kind is copied unchanged, while the referenced member entry is resolved
        // into dest so the handle points at dest's copy.
        return dest.addMethodHandle(referenceKind, src.resolve(referenceIndex, dest, classNames));
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(ConstantPool.TAG_METHOD_HANDLE);
        out.writeByte(referenceKind);
        out.writeShort(referenceIndex);
    }

    void print(PrintWriter out) {
        out.println("MethodHandle " + referenceKind + " #" + referenceIndex);
    }

    public boolean equals(Object o) {
        if (!(o instanceof MethodHandleConstant)) {
            return false;
        }
        MethodHandleConstant other = (MethodHandleConstant) o;
        return other.referenceKind == referenceKind && other.referenceIndex == referenceIndex;
    }

    public int hashCode() {
        // Folds the tag, the kind and the index with factor 31, in the same order as equals
        // compares them.
        return (ConstantPool.TAG_METHOD_HANDLE * 31 + referenceKind) * 31 + referenceIndex;
    }
}
