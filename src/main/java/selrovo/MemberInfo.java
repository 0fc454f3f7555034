/*
 * Reads one field_info or method_info record from a class file stream and writes it back in the
 * same layout. It keeps the pool it was read with and uses it to look up its name and descriptor
 * strings. Each attribute is read through Attribute.readAttribute in stream order and written back
 * through Attribute.writeAll. getCode replaces a generic Code attribute with a CodeAttribute
 * inside the same list, so a later write emits the converted object.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** A field or method of a class file. */
public class MemberInfo {
    private final ConstantPool pool;
    private final int accessFlags;
    private final int nameIndex;
    private final int descriptorIndex;
    private final ArrayList attributes;

    MemberInfo(ConstantPool pool, DataInputStream in) throws IOException {
        this.pool = pool;
        this.accessFlags = in.readUnsignedShort();
        this.nameIndex = in.readUnsignedShort();
        this.descriptorIndex = in.readUnsignedShort();
        // The attribute count is read as an unsigned short, so it lies between 0 and 65535.
        int count = in.readUnsignedShort();
        this.attributes = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            attributes.add(Attribute.readAttribute(pool, in));
        }
    }

    public String getName() {
        return pool.getUtf8(nameIndex);
    }

    public String getDescriptor() {
        return pool.getUtf8(descriptorIndex);
    }

    public int getAccessFlags() {
        return accessFlags;
    }

    public ConstantPool getConstantPool() {
        return pool;
    }

    public ArrayList getAttributes() {
        return attributes;
    }

    /**
     * The method's code, or null. The attribute named "Code" is read as a plain
     * Attribute (readAttribute's names are hidden), so it is converted here and
     * put in its place, so that changes to it are written with the class.
     */
    public CodeAttribute getCode() {
        for (int i = 0; i < attributes.size(); i++) {
            Attribute attr = (Attribute) attributes.get(i);
            // Once converted, the CodeAttribute sits in the list and is returned here, so later
            // calls do not parse the bytes again.
            if (attr instanceof CodeAttribute) {
                return (CodeAttribute) attr;
            }
            if (attr.getName().equals("Code")) {
                CodeAttribute code;
                try {
                    code = new CodeAttribute(pool, attr.nameIndex, attr.data);
                } catch (IOException e) {
                    // Code bytes that cannot be parsed are turned into an unchecked exception that
                    // names the member.
                    throw new IllegalStateException("bad Code attribute in " + getName(), e);
                }
                // Replacing the entry at the same index keeps the attribute order, and the write
                // that follows sees the converted object.
                attributes.set(i, code);
                return code;
            }
        }
        return null;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeShort(accessFlags);
        out.writeShort(nameIndex);
        out.writeShort(descriptorIndex);
        // The count comes from the list as it is now, so attributes added or removed since the
        // read are counted.
        out.writeShort(attributes.size());
        Attribute.writeAll(attributes, out);
    }
}
