/*
 * Wraps bytes built by TableBuilder as a StackMap Attribute in the given pool.
 */
package selrovo;

/** The older StackMap attribute (CLDC): per entry its offset, locals and stack in full. */
public class StackMapAttribute extends Attribute {
    public StackMapAttribute(ConstantPool pool, byte[] data) {
        super(pool, "StackMap", data);
    }
}
