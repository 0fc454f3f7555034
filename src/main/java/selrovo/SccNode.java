/*
 * Links expression nodes into a graph and finds its strongly connected components with Tarjan's
 * algorithm, resolving each component to one shared answer. Each node delegates text, result and
 * size to its first child until a resolved literal, or a replacement child, is written back into
 * it. strongConnect is the entry point: when a component is complete, collectGroup derives every
 * member's children at that member's level. If all of them agree on one result, that result is
 * propagated to the members. Otherwise the names they offer are merged into a common class through
 * ClassContext, widened using names recorded by addName, and written back as a literal.
 */
package selrovo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Groups linked {@link SccNode}s into strongly connected components
 * using Tarjan's algorithm and resolves each component as a whole.
 */
public class SccNode extends BaseExpr {

    /**
     * The first entry answers getText, getResult and the other queries while literal is null.
     */
    protected ArrayList children;

    /**
     * Back-links filled by addChild, followed by widenToNames to reach the nodes that use this
     * one.
     */
    protected ArrayList parents;

    protected ArrayList names;

    /**
     * Tarjan discovery number, where 0 means not yet visited, because strongConnect increments
     * before assigning.
     */
    private int index;

    private int lowIndex;

    private boolean onStack;

    private boolean flag;

    private int level;

    /**
     * Set by propagate, and from then on it overrides the answers taken from the first child.
     */
    protected String literal;

    public SccNode(Expr child) {
        index = 0;
        lowIndex = 0;
        onStack = false;
        level = 0;
        names = null;
        children = new ArrayList(2);
        parents = new ArrayList(2);
        addChild(child);
        literal = null;
        flag = child.isFlagged();
    }

    @Override
    public String getText() {
        if (literal == null) {
            return ((Expr) children.get(0)).getText();
        } else {
            return literal;
        }
    }

    @Override
    public Result getResult() {
        if (literal == null) {
            return ((Expr) children.get(0)).getResult();
        } else {
            return null;
        }
    }

    @Override
    public boolean isFlagged() {
        if (literal == null) {
            return flag;
        } else {
            return false;
        }
    }

    @Override
    public boolean isEmpty() {
        if (literal == null) {
            return ((Expr) children.get(0)).isEmpty();
        } else {
            return false;
        }
    }

    @Override
    public boolean isNullable() {
        if (literal == null) {
            return ((Expr) children.get(0)).isNullable();
        } else {
            return false;
        }
    }

    /**
     * Adds a child to this node.
     * @param expr - Expression to be added as a child.
     */
    @Override
    public void addChild(Expr expr) {
        children.add(expr);
        if (expr instanceof SccNode) {
            ((SccNode) expr).parents.add(this);
        }
    }

    @Override
    public int getSize() {
        if (literal == null) {
            return ((Expr) children.get(0)).getSize();
        }
        return super.getSize();
    }

    @Override
    public int getSize(ConstantPool pool) {
        if (literal == null) {
            return ((Expr) children.get(0)).getSize(pool);
        }
        return super.getSize(pool);
    }

    @Override
    public void addName(String name, ClassContext context)
            throws RewriteException
    {
        if (names == null) {
            names = new ArrayList();
        }
        names.add(name);
    }

    @Override
    protected SccNode withLevel(int level) {
        this.level = level;
        return this;
    }

    @Override
    public Expr derive(int level)
            throws InvalidCodeException
    {
        // Level 0 keeps the node itself; other levels derive from the resolved result, or else
        // from an Empty or a Literal built from the current text.
        if (level == 0) {
            return this;
        }
        Result res = getResult();
        if (res != null) {
            return res.derive(level);
        }
        if (isEmpty()) return new Empty();
        return (new Literal(getText())).derive(level);
    }

    @Override
    public int strongConnect(ArrayList stack, int index, ClassContext context)
            throws InvalidCodeException
    {
        // Returns the running counter unchanged, so a node reached twice is numbered only once.
        if (this.index > 0) return index;
        this.lowIndex = ++index;
        this.index = index;
        stack.add(this);
        this.onStack = true;

        int size = children.size();
        for (int i = 0; i < size; i++) {
            // withLevel stamps this node's level onto the child; a null return, as NodeWrapper
            // gives, is ignored.
            SccNode node = ((Expr) children.get(i)).withLevel(level);
            if (node == null) continue;
            if (node.index == 0) {
                index = node.strongConnect(stack, index, context);
                if (node.lowIndex < this.lowIndex) {
                    this.lowIndex = node.lowIndex;
                }
            } else if (node.onStack && node.index < this.lowIndex) {
                this.lowIndex = node.index;
            }
        }
        // Example with A→B→A: A gets 1, B gets 2 and lowers its lowIndex to 1 through A on the
        // stack, so only A is a root and it pops {B, A} as one group.
        if (this.index == this.lowIndex) {
            ArrayList group = new ArrayList();
            SccNode node;
            do {
                node = (SccNode) stack.remove(stack.size() - 1);
                node.onStack = false;
                group.add(node);
            } while (node != this);

            collectGroup(group, context);
        }
        return index;
    }

    private void collectGroup(ArrayList group, ClassContext context)
            throws InvalidCodeException {
        HashSet possibleNames = new HashSet();
        Expr candidate = null;

        boolean hasResult = false;

        int groupSize = group.size();
        for (int i = 0; i < groupSize; i++) {
            SccNode node = (SccNode) group.get(i);
            ArrayList cl = node.children;
            int size = cl.size();

            for (int j = 0; j < size; j++) {
                Expr child = ((Expr) cl.get(j)).derive(node.level);
                Result childResult = child.getResult();

                // The first child fixes the candidate, and it counts as a result only when
                // getResult is non-null.
                if (candidate == null) {
                    if (childResult == null) {
                        hasResult = false;
                        candidate = child;
                        // a nullable first candidate ends the scan of this node
                        if (child.isNullable()) break;
                    } else {
                        hasResult = true;
                        candidate = childResult;
                    }
                } else if (childResult != null ? candidate != childResult : hasResult) {
                    // conflicting candidates fall back to the null expression
                    candidate = NullExpr.INSTANCE;
                    hasResult = true;
                    break;
                }

                // Only result-less, non-empty children offer their text as a possible name.
                if (childResult != null || child.isEmpty()) continue;

                possibleNames.add(child.getText());
            }
        }

        if (hasResult) {
            // Only the root that ran collectGroup takes the flag here; propagate sets the flag on
            // members that keep a result.
            flag = candidate.isFlagged();
            propagate(group, candidate);
        } else {
            String name = resolveNames(group, possibleNames, context);
            candidate = new Literal(name);
            propagate(group, candidate);
        }
    }

    private void propagate(ArrayList group, Expr expr) throws InvalidCodeException {
        int size = group.size();
        for (int i = 0; i < size; i++) {
            SccNode n = (SccNode) group.get(i);
            // Deriving by the negated level undoes the level under which that node's children were
            // derived.
            Expr out = expr.derive(-n.level);
            if (out.getResult() == null) {
                n.literal = out.getText();
            } else {
                n.children.clear();
                n.children.add(out);
                n.flag = out.isFlagged();
            }
        }
    }

    private String resolveNames(ArrayList group, HashSet names, ClassContext context)
            throws InvalidCodeException {
        ClassInfo selected;
        Iterator i = names.iterator();
        // With no names null is returned, and with one name it is used as is; otherwise the common
        // superclass of all of them is folded, so iteration order does not change the set that is
        // merged.
        if (names.size() == 0) {
            return null;
        } else if (names.size() == 1) {
            return (String) i.next();
        } else {
            selected = context.getClassInfo((String) i.next());
            while(i.hasNext()) {
                selected = commonSuperclass(selected, context.getClassInfo((String) i.next()));
            }
            // A class with no superclass, or an array of one, is too general, so names recorded on
            // the group and on its parents are tried instead.
            if (selected.getSuperclass() == null || isRootArray(selected)) {
                selected = widenToNames(group, context, new HashSet(), selected);
            }
            if (selected.isArray()) {
                return DescriptorUtil.getDescriptor(selected);
            } else {
                return selected.getName();
            }
        }
    }

    private static boolean isRootArray(ClassInfo info) throws InvalidCodeException {
        if (info.isArray()) {
            ClassInfo inner = info.getComponentType();
            if (inner.getSuperclass() == null) {
                return true;
            }
        }
        return false;
    }

    private ClassInfo widenToNames(ArrayList group, ClassContext context, HashSet visited, ClassInfo info)
            throws InvalidCodeException {
        if (group == null) {
            return info;
        }
        int size = group.size();
        for (int i = 0; i < size; i++) {
            SccNode node = (SccNode) group.get(i);
            // The visited set stops the recursion through parents from looping on cycles.
            if (!visited.add(node)) {
                continue;
            }

            if (node.names != null) {
                int constSize = node.names.size();
                for (int z = 0; z < constSize; z++) {
                    ClassInfo check = context.getClassInfo((String) node.names.get(z));
                    // For example, if info is ArrayList and a recorded name is List, info widens
                    // to List, because List is assignable from ArrayList.
                    if (check.isAssignableFrom(info)) {
                        info = check;
                    }
                }
            }

            info = widenToNames(node.parents, context, visited, info);
        }
        return info;
    }

    @Override
    String describe(HashSet nodes) {
        // Marking this node first means a child that leads back to it yields "?" instead of
        // recursing forever.
        nodes.add(this);
        if (children.size() > 0) {
            Expr child = (Expr) children.get(0);

            if (child == null || nodes.contains(child)) {
                return "?";
            }

            return child.describe(nodes);
        }
        else return "?";
    }
}
