/*
 * A type expression tied to an SccNode and a level. Every query goes through type(), which asks
 * the variable to derive that level afresh on each call. Answers therefore follow the variable as
 * it gets resolved, and derive and withLevel just add levels.
 */
package selrovo;

/**
 * The component type (level < 0) or array type (level > 0) of a type
 * variable: it takes its type from the variable once that is resolved.
 */
public class DerivedExpr extends Expr {
    protected SccNode variable;

    protected int level;

    public DerivedExpr(SccNode variable, int level) {
        this.variable = variable;
        this.level = level;
    }

    /** The type as far as the variable is known. */
    private Expr type() {
        try {
            return variable.derive(level);
        } catch (InvalidCodeException e) {
            // Derivation failures become unchecked because the overriding accessors declare no
            // checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getText() {
        return type().getText();
    }

    @Override
    public Result getResult() {
        return type().getResult();
    }

    @Override
    public boolean isEmpty() {
        return type().isEmpty();
    }

    @Override
    public Expr derive(int level) {
        // Levels add up, so a component type (-1) derived by +1 gives level 0 over the same
        // variable rather than this object wrapped again.
        return level == 0 ? this : new DerivedExpr(variable, this.level + level);
    }

    /** The variable, at the level where its type derives to this one's at the given level. */
    @Override
    protected SccNode withLevel(int level) {
        return variable.withLevel(level + this.level);
    }
}
