/*
 * Holds StackMapTable data as a plain Attribute, naming it through the given pool.
 */
package selrovo;

/** A StackMapTable attribute: the frame count, then the frames. */
public class RewrittenCode extends Attribute {
    public RewrittenCode(ConstantPool pool, byte[] data) {
        super(pool, "StackMapTable", data);
    }
}
