/*
 * The single top type, tag 0. Copying or deriving it returns the same instance, so one object
 * stands for every top slot.
 */
package selrovo;

/** The top type: what a slot holds when its paths disagree or it is unset. */
public class NullExpr extends Result {
    public static final NullExpr INSTANCE = new NullExpr();

    private NullExpr() {
        super(0);
    }

    @Override
    public Expr copy() {
        return this;
    }

    @Override
    public Expr derive(int level) {
        return this;
    }
}
