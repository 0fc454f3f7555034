/*
 * Expr for the null type: it reports itself empty and derives to itself at every level.
 */
package selrovo;

/** The null type (aconst_null). */
public class Empty extends Expr {

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public Expr derive(int level) {
        return this;
    }
}
