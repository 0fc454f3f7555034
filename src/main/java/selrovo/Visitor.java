/*
 * Every method has an empty body, so a subclass overrides only the node kinds it needs and the
 * rest are skipped silently; SetupVisitor, for one, handles only TextBlock. Literal values arrive
 * through overloads of accept, and other nodes through visit-named methods.
 */
package selrovo;

/** Walks the syntax tree; each node calls the method for its kind. */
public class Visitor {
    public void accept(IntValue node) throws VisitException {
    }

    public void accept(LongValue node) throws VisitException {
    }

    public void accept(DoubleValue node) throws VisitException {
    }

    public void visit(TextBlock node) throws VisitException {
    }

    public void visitList(Composite node) throws VisitException {
    }

    public void visitIdentifier(IdentifierNode node) throws VisitException {
    }

    public void visitNameRef(NameNode node) throws VisitException {
    }

    public void visitBinary(BinaryNode node) throws VisitException {
    }

    public void visitCall(CallNode node) throws VisitException {
    }

    public void visitExpr(ExprNode node) throws VisitException {
    }

    /**
     * Protected, unlike the rest, so only subclasses and package code can call it.
     */
    protected void visitReturn(ReturnNode node) throws VisitException {
    }
}
