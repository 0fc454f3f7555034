/*
 * A singly linked list of Nodes built from head-and-tail cells and visited through
 * Visitor.visitList. addChild overwrites the head rather than appending. insertInto replaces a
 * list's whole rest with a single-element list, dropping whatever followed.
 */
package selrovo;

/** A cons list of nodes: a head and the rest of the list. */
public class Composite extends Node {
    private Node head;
    private Composite tail;

    public Composite(Node head) {
        this(head, null);
    }

    public Composite(Node head, Composite tail) {
        this.head = head;
        this.tail = tail;
    }

    public Node getHead() {
        return head;
    }

    public Composite getTail() {
        return tail;
    }

    /** Makes the node the head of this list. */
    public void addChild(Node node) {
        head = node;
    }

    /** Makes the rest of the list a one-element list holding next, or empty. */
    protected static void insertInto(Composite list, Node next) {
        list.tail = next == null ? null : new Composite(next);
    }

    public String getKind() {
        return "list";
    }

    @Override
    public void accept(Visitor visitor) throws VisitException {
        visitor.visitList(this);
    }
}
