/*
 * An uninitialized-object verification type, tag 8, holding the new instruction's offset and a
 * class name. Copying wraps it in a NodeWrapper.
 */
package selrovo;

/** An object made by new and not yet initialized; count is the new instruction's offset. */
public class Group extends Result {
    protected int count;

    protected String className;

    public Group(int count, String className) {
        super(8);
        this.count = count;
        this.className = className;
    }

    @Override
    public Expr copy() {
        return new NodeWrapper(this);
    }
}
