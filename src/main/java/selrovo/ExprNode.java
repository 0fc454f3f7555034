/*
 * A syntax-tree node that holds a target node and an arguments node and dispatches to the
 * visitor's visitExpr.
 */
package selrovo;

/** A target applied to a list of arguments. */
public class ExprNode extends Node {
    protected Node target;
    protected Node arguments;

    public ExprNode(Node target, Node arguments) {
        this.target = target;
        this.arguments = arguments;
    }

    public Node getTarget() {
        return target;
    }

    public Node getArguments() {
        return arguments;
    }

    @Override
    public void accept(Visitor visitor) throws VisitException {
        visitor.visitExpr(this);
    }
}
