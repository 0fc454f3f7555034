/*
 * A return statement node holding its value node (or null) and dispatching to visitReturn.
 */
package selrovo;

/** A return statement with its value, or null. */
public class ReturnNode extends Node {
    protected Node value;

    public ReturnNode(Node value) {
        this.value = value;
    }

    public Node getValue() {
        return value;
    }

    @Override
    public void accept(Visitor visitor) throws VisitException {
        visitor.visitReturn(this);
    }
}
