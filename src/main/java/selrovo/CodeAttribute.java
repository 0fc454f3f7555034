/*
 * Parses a method's Code attribute from the raw bytes that the Attribute superclass holds, and
 * writes it back with a length computed from the current contents. Either constructor parses at
 * once. The bytecode array can be replaced through setBytes, and getReader builds a CodeReader
 * over this attribute on request. The exception table and the nested attributes are kept in
 * mutable lists as parsed, so write reflects any change made to them.
 */
package selrovo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The Code attribute of a method: limits, bytecode, exception table and its own attributes. */
public class CodeAttribute extends Attribute {
    private int maxStack;
    private int maxLocals;
    private byte[] code;
    private ArrayList exceptionTable;
    private ArrayList attributes;

    CodeAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
        // Both constructors parse immediately, so every field is set before any getter runs; a
        // truncated body makes the stream throw an EOFException.
        parse();
    }

    CodeAttribute(ConstantPool constantPool, int nameIndex, byte[] data) throws IOException {
        super(constantPool, nameIndex, data);
        parse();
    }

    private void parse() throws IOException {
        // data starts at max_stack, that is, the body that follows the attribute's name index and
        // length.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        maxStack = in.readUnsignedShort();
        maxLocals = in.readUnsignedShort();
        // code_length is read as a signed int, and the array is sized from it before the bytes are
        // read in.
        code = new byte[in.readInt()];
        in.readFully(code);
        int count = in.readUnsignedShort();
        exceptionTable = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            exceptionTable.add(new int[] {in.readUnsignedShort(), in.readUnsignedShort(),
                    in.readUnsignedShort(), in.readUnsignedShort()});
        }
        count = in.readUnsignedShort();
        attributes = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            attributes.add(Attribute.readAttribute(constantPool, in));
        }
    }

    public int getMaxStack() {
        return maxStack;
    }

    public int getMaxLocals() {
        return maxLocals;
    }

    public byte[] getBytes() {
        return code;
    }

    public void setBytes(byte[] code) {
        this.code = code;
    }

    /** int[]{startPc, endPc, handlerPc, catchTypeIndex} per entry. */
    public List getExceptionTable() {
        return exceptionTable;
    }

    public ArrayList getAttributes() {
        return attributes;
    }

    public CodeReader getReader() {
        return new CodeReader(this);
    }

    public int getLength() {
        // 6 covers the name index and length, and 12 covers max_stack, max_locals, code_length and
        // the two table counts; each exception entry adds 8. For example, 10 bytes of code, one
        // handler and no nested attributes give 6 + 12 + 10 + 8 = 36.
        return 6 + 12 + code.length + 8 * exceptionTable.size() + Attribute.sumSizes(attributes);
    }

    void write(DataOutputStream dos) throws IOException {
        dos.writeShort(nameIndex);
        // The length field leaves out the 6 header bytes, so the example above writes 30.
        dos.writeInt(getLength() - 6);
        dos.writeShort(maxStack);
        dos.writeShort(maxLocals);
        dos.writeInt(code.length);
        dos.write(code);
        dos.writeShort(exceptionTable.size());
        for (int i = 0; i < exceptionTable.size(); i++) {
            int[] entry = (int[]) exceptionTable.get(i);
            for (int j = 0; j < 4; j++) {
                dos.writeShort(entry[j]);
            }
        }
        dos.writeShort(attributes.size());
        Attribute.writeAll(attributes, dos);
    }
}
