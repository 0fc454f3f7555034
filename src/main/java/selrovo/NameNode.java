/*
 * A name reference node that reuses IdentifierNode's name but dispatches to visitNameRef.
 */
package selrovo;

/** A reference to a variable by its name. */
public class NameNode extends IdentifierNode {
    public NameNode(String name) {
        super(name);
    }

    @Override
    public void accept(Visitor visitor) throws VisitException {
        visitor.visitNameRef(this);
    }
}
