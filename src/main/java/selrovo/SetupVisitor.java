/*
 * Assigns local-variable slots and registers names before compilation; only TextBlock nodes are
 * handled, and every other node falls through to Visitor's empty methods.
 */
package selrovo;

/**
 * Declares the locals of TextBlock declarators for the compiler: a declarator without a
 * slot gets the next free one, and its name is defined among the compiler's names.
 */
public class SetupVisitor extends Visitor {
    private final MethodCallCompiler compiler;

    public SetupVisitor(ClassInfo returnType, ClassContext context, MethodCallCompiler compiler) {
        this.compiler = compiler;
    }

    @Override
    public void visit(TextBlock decl) throws VisitException {
        // A negative index marks a declarator with no slot yet; it takes the current maxLocals and
        // raises it by two for a wide type, else one: maxLocals 3 with a wide type gives slot 3
        // and maxLocals 5.
        if (decl.getIndex() < 0) {
            int slot = compiler.getMaxLocals();
            decl.setIndex(slot);
            compiler.setMaxLocals(slot + (compiler.isWide(decl.getType(), decl.getOffset()) ? 2 : 1));
        }
        // Runs for every declarator, including one that already had a slot.
        compiler.names.define(decl.getSegment().getName(), decl);
    }
}
