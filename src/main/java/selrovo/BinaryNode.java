/*
 * A syntax tree node holding an int operator code and two child nodes; accept hands the node to
 * the visitor's visitBinary, which reads the parts through the getters.
 */
package selrovo;

/** An operator applied to two operands; '=' and the other assignments among them. */
public class BinaryNode extends Node {
    /**
     * An int code for the operator; nothing here checks its range or pairs it with the operand
     * types.
     */
    protected int operator;
    protected Node left;
    protected Node right;

    public BinaryNode(int operator, Node left, Node right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public int getOperator() {
        return operator;
    }

    public Node getLeft() {
        return left;
    }

    public Node getRight() {
        return right;
    }

    @Override
    public void accept(Visitor visitor) throws VisitException {
        visitor.visitBinary(this);
    }
}
