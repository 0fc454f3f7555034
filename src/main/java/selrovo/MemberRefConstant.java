/*
 * Shared base for the member reference constant kinds, which differ only in tag, kind name and the
 * pool method that add calls. Copying first resolves both indices into the destination pool, then
 * lets the subclass add a reference of its own kind. Writing and printing emit the stored indices
 * unchanged.
 */
package selrovo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

/** A field, method or interface-method reference: a class and a name-and-type. */
abstract class MemberRefConstant extends Constant {
    int classIndex;
    int nameAndTypeIndex;

    MemberRefConstant(int classIndex, int nameAndTypeIndex, int index) {
        super(index);
        this.classIndex = classIndex;
        this.nameAndTypeIndex = nameAndTypeIndex;
    }

    /** Adds a reference of this kind to dest. */
    abstract int add(ConstantPool dest, int classIndex, int nameAndTypeIndex);

    abstract String getKindName();

    int copyTo(ConstantPool src, ConstantPool dest, Map classNames) {
        // The class index is resolved before the name-and-type index, so entries needed by the
        // class reference are added to dest first.
        int c = src.resolve(classIndex, dest, classNames);
        return add(dest, c, src.resolve(nameAndTypeIndex, dest, classNames));
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(getTag());
        out.writeShort(classIndex);
        out.writeShort(nameAndTypeIndex);
    }

    void print(PrintWriter out) {
        out.println(getKindName() + " #" + classIndex + " #" + nameAndTypeIndex);
    }

    public boolean equals(Object o) {
        // Comparing exact classes keeps a Fieldref and a Methodref with the same indices from
        // being equal.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MemberRefConstant other = (MemberRefConstant) o;
        return other.classIndex == classIndex && other.nameAndTypeIndex == nameAndTypeIndex;
    }

    public int hashCode() {
        // getTag in the hash keeps the kinds apart as well, matching the exact-class rule in
        // equals.
        return (getTag() * 31 + classIndex) * 31 + nameAndTypeIndex;
    }
}
