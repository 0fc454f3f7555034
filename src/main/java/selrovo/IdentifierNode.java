/*
 * A syntax-tree node holding a name string and dispatching to visitIdentifier. NameNode overrides
 * the dispatch.
 */
package selrovo;

/** A name as written in the source. */
public class IdentifierNode extends Node {
    protected String name;

    public IdentifierNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void accept(Visitor visitor) throws VisitException {
        visitor.visitIdentifier(this);
    }
}
