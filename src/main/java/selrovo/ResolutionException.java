/*
 * An unchecked-at-visit failure that carries the node where a member could not be resolved, so
 * errors can point at the source.
 */
package selrovo;

/** A member that cannot be resolved, naming the node where it was asked for. */
public class ResolutionException extends VisitException {
    private final Node node;

    public ResolutionException(String message, Node node) {
        super(message);
        this.node = node;
    }

    public Node getNode() {
        return node;
    }
}
