/*
 * Collects StackMap bytes in call order; callers write counts, offsets and types in the
 * attribute's layout, and build wraps whatever has been written.
 */
package selrovo;

import java.io.ByteArrayOutputStream;

/** Writes a StackMap attribute: u2 counts and offsets, and verification types. */
public class TableBuilder {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Writes the low 16 bits big-endian: 0x1234 gives 0x12 then 0x34; higher bits are dropped
     * because write keeps one byte.
     */
    public void add(int value) {
        out.write(value >> 8);
        out.write(value);
    }

    /**
     * Only tags 7 and 8 carry a u2 datum (a class index or an offset in the class-file format);
     * every other tag is one byte and data is ignored.
     */
    public void addType(int tag, int data) {
        out.write(tag);
        if (tag == 7 || tag == 8) {
            add(data);
        }
    }

    public StackMapAttribute build(ConstantPool pool) {
        return new StackMapAttribute(pool, out.toByteArray());
    }
}
