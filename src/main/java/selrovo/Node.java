/*
 * Base of syntax-tree nodes. Each subclass calls its own visitor callback from accept.
 */
package selrovo;

/** A node of the syntax tree that the code compiler walks. */
public abstract class Node implements Visitable {
    public abstract void accept(Visitor visitor) throws VisitException;
}
