/*
 * Represents a type variable that gathers the types of several code paths meeting in one frame
 * slot; mergeFrom adds each further path's type through the abstract addChild. collect forwards to
 * strongConnect, and this base strongConnect does nothing and returns the index it was given.
 * commonSuperclass gives the class that two reference types merge to.
 */
package selrovo;

import java.util.ArrayList;
import java.util.List;

/** A type variable: the types of the paths that meet in a frame slot. */
public abstract class BaseExpr extends Expr {

    public abstract void addChild(Expr expr);

    /** Adds the type a further path brings. */
    public void mergeFrom(Expr existing) {
        addChild(existing);
    }

    /** Resolves this and the variables it rests on (Tarjan's algorithm). */
    public int strongConnect(ArrayList stack, int index, ClassContext context)
            throws InvalidCodeException {
        return index;
    }

    @Override
    public int collect(List list, int count, ClassContext context) throws InvalidCodeException {
        return strongConnect((ArrayList) list, count, context);
    }

    @Override
    public Expr copy() {
        Expr inner = unwrap();
        // A variable whose unwrap yields another expression is copied through that expression;
        // otherwise it is wrapped in a new SccNode.
        return inner != this ? inner.copy() : new SccNode(this);
    }

    /** The nearest class both types can be assigned to, as the verifier merges them. */
    static ClassInfo commonSuperclass(ClassInfo a, ClassInfo b) throws InvalidCodeException {
        if (b.isSubclassOf(a)) {
            return a;
        }
        if (a.isSubclassOf(b)) {
            return b;
        }
        ClassContext context = a.getContext();
        // Two arrays of references merge to an array of their components' common class, so
        // Integer[] and Long[] give Number[]. For two classes, a's superclasses are walked upward
        // until one that b extends is found. Interfaces and arrays of primitives end in
        // java.lang.Object unless one type was assignable to the other.
        if (a.isArray() && b.isArray()) {
            ClassInfo ca = a.getComponentType();
            ClassInfo cb = b.getComponentType();
            if (!ca.isPrimitive() && !cb.isPrimitive()) {
                return context.getClassInfo(commonSuperclass(ca, cb).getName() + "[]");
            }
        } else if (!a.isInterface() && !b.isInterface()) {
            for (ClassInfo sup = a.getSuperclass(); sup != null; sup = sup.getSuperclass()) {
                if (b.isSubclassOf(sup)) {
                    return sup;
                }
            }
        }
        return context.getClassInfo("java.lang.Object");
    }
}
