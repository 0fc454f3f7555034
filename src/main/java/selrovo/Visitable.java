/*
 * Nodes that dispatch themselves to a Visitor; accept passes on the visitor's VisitException.
 */
package selrovo;

public interface Visitable {
    void accept(Visitor visitor) throws VisitException;
}
