/*
 * Base for bytecode rewriting steps, which can be chained through next. reset comes before each
 * method, then transform runs over its code. transformAt edits at one offset and returns where the
 * caller's walk continues.
 */
package selrovo;

/** A rewriting step over a method's code; transformers may be chained through next. */
public abstract class CodeTransformer {
    protected final CodeTransformer next;

    protected CodeTransformer(CodeTransformer next) {
        this.next = next;
    }

    /** Rewrites the code of member, a method of classInfo, adding what it needs to pool. */
    public abstract void transform(ConstantPool pool, ClassInfo classInfo, MemberInfo member) throws ConversionException;

    /** Forgets what was learnt about the previous method; called before each method. */
    public abstract void reset();

    /** Rewrites at one offset of the reader's code; gives the offset to go on from. */
    public abstract int transformAt(ClassInfo classInfo, int index, CodeReader reader, ConstantPool pool) throws RewriteException;
}
