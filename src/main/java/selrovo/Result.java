/*
 * The basic verification types, shared as constants. Each instance's tag comes straight from its
 * constructor. forDescriptor maps a field descriptor to one of these constants or to a Literal.
 */
package selrovo;

/** A basic verification type: int, float, long, double, uninitializedThis. */
public class Result extends Expr {
    public static final Result INT = new Result(1);
    public static final Result FLOAT = new Result(2);
    public static final Result DOUBLE = new Result(3);
    public static final Result LONG = new Result(4);
    public static final Result UNINITIALIZED_THIS = new Result(6);

    final int tag;

    protected Result(int tag) {
        this.tag = tag;
    }

    @Override
    public Result getResult() {
        return this;
    }

    @Override
    public boolean isFlagged() {
        return tag == 6;
    }

    @Override
    public Expr derive(int level) {
        // A basic type has no array form or component, so any nonzero level gives top.
        return level == 0 ? this : NullExpr.INSTANCE;
    }

    /** The type of a field descriptor's value: I, Z, B, C, S, F, J, D, L...; or [... */
    static Expr forDescriptor(String desc) {
        switch (desc.charAt(0)) {
            case 'F':
                return FLOAT;
            case 'J':
                return LONG;
            case 'D':
                return DOUBLE;
            case 'L':
                // Drops the leading 'L' and the trailing ';' before converting, so
                // "Ljava/lang/String;" becomes a Literal of the converted class name.
                return new Literal(DescriptorUtil.toClassName(desc.substring(1, desc.length() - 1)));
            case '[':
                // An array descriptor is kept whole as the Literal's name.
                return new Literal(desc);
            default:
                return INT;
        }
    }
}
