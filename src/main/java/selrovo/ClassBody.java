/*
 * Reads a class file from a data stream in the order the class file format lays it out, and writes
 * it back in that same order. The constructor consumes, in sequence, the magic number, the
 * versions, the constant pool, the header, the interfaces, the fields, the methods and the
 * attributes. Fields and methods become MemberInfo objects, and attributes are parsed through
 * Attribute.readAttribute against the same pool. Pool indices are kept exactly as read, and names
 * are resolved through the pool only when asked for. write emits every part from the current
 * objects and lists, so any change made to them shows up in the output.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A parsed class file. */
public class ClassBody {
    private final int minorVersion;
    private final int majorVersion;
    private final ConstantPool pool;
    private final int accessFlags;
    private final int thisClass;
    private final int superClass;
    private final int[] interfaces;
    private final ArrayList fields;
    private final ArrayList methods;
    private final ArrayList attributes;

    public ClassBody(DataInputStream in) throws IOException {
        // A stream that does not start with the class file magic number is rejected before
        // anything else is read.
        if (in.readInt() != 0xCAFEBABE) {
            throw new IOException("not a class file");
        }
        minorVersion = in.readUnsignedShort();
        majorVersion = in.readUnsignedShort();
        pool = new ConstantPool(in);
        accessFlags = in.readUnsignedShort();
        thisClass = in.readUnsignedShort();
        // The pool is told this class's index before the fields, methods and attributes are parsed
        // with it.
        pool.setThisClass(thisClass);
        superClass = in.readUnsignedShort();
        // The count is an unsigned 16-bit value, so a class can list at most 65535 interfaces.
        interfaces = new int[in.readUnsignedShort()];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = in.readUnsignedShort();
        }
        fields = readMembers(in);
        methods = readMembers(in);
        int count = in.readUnsignedShort();
        attributes = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            attributes.add(Attribute.readAttribute(pool, in));
        }
    }

    /**
     * Serves both fields and methods, because both are stored as a u2 count followed by that many
     * entries with the same layout.
     */
    private ArrayList readMembers(DataInputStream in) throws IOException {
        int count = in.readUnsignedShort();
        ArrayList list = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            list.add(new MemberInfo(pool, in));
        }
        return list;
    }

    public ConstantPool getConstantPool() {
        return pool;
    }

    public int getAccessFlags() {
        return accessFlags;
    }

    public String getSuperclassName() {
        // Index 0 means there is no superclass, which in the class format only java.lang.Object
        // has; that case maps to null.
        return superClass == 0 ? null : pool.getClassName(superClass);
    }

    public String[] getInterfaceNames() {
        String[] names = new String[interfaces.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = pool.getClassName(interfaces[i]);
        }
        return names;
    }

    public List getFields() {
        return fields;
    }

    public List getMethods() {
        return methods;
    }

    /**
     * A linear search comparing both the exact name and the descriptor; the first match wins, and
     * null means there is none.
     */
    public MemberInfo getMethod(String name, String descriptor) {
        for (int i = 0; i < methods.size(); i++) {
            MemberInfo m = (MemberInfo) methods.get(i);
            if (m.getName().equals(name) && m.getDescriptor().equals(descriptor)) {
                return m;
            }
        }
        return null;
    }

    public ArrayList getAttributes() {
        return attributes;
    }

    /**
     * Counts are taken from the current lists at write time, not from the values that were read.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(0xCAFEBABE);
        out.writeShort(minorVersion);
        out.writeShort(majorVersion);
        pool.writeTo(out);
        out.writeShort(accessFlags);
        out.writeShort(thisClass);
        out.writeShort(superClass);
        out.writeShort(interfaces.length);
        for (int i = 0; i < interfaces.length; i++) {
            out.writeShort(interfaces[i]);
        }
        writeMembers(fields, out);
        writeMembers(methods, out);
        out.writeShort(attributes.size());
        Attribute.writeAll(attributes, out);
    }

    /**
     * Mirrors readMembers: it writes a u2 count, then each member in list order.
     */
    private static void writeMembers(ArrayList members, DataOutputStream out) throws IOException {
        out.writeShort(members.size());
        for (int i = 0; i < members.size(); i++) {
            ((MemberInfo) members.get(i)).write(out);
        }
    }
}
