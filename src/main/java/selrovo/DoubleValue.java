/*
 * Tree node holding a double and an int kind, both set at construction; visitors receive it
 * through Visitor.accept.
 */
package selrovo;

/** A floating-point constant of the generated code. */
public class DoubleValue extends Node {
    protected double value;
    protected int kind;

    public DoubleValue(double v, int k) {
        value = v;
        kind = k;
    }

    public double getValue() {
        return value;
    }

    public int getKind() {
        return kind;
    }

    @Override
    public void accept(Visitor visitor) throws VisitException {
        visitor.accept(this);
    }
}
