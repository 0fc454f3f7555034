/*
 * A call expression node that narrows the inherited target to a Composite and adds an int call
 * kind; accept dispatches to visitCall.
 */
package selrovo;

/** A method call: the method's name or path, its arguments and the kind of call (0 for a plain one). */
public class CallNode extends ExprNode {
    protected int kind;

    public CallNode(Composite target, Composite arguments, int kind) {
        super(target, arguments);
        this.kind = kind;
    }

    @Override
    public Composite getTarget() {
        return (Composite) target;
    }

    public int getKind() {
        return kind;
    }

    @Override
    public void accept(Visitor visitor) throws VisitException {
        visitor.visitCall(this);
    }
}
