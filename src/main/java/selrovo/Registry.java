/*
 * A frame snapshot: arrays of local and stack types, a depth telling how much of the stack is
 * live, and an optional value that overrides the top. getValue prefers that value over top. copy
 * duplicates the arrays so a branch can change its own frame without touching this one.
 */
package selrovo;

/**
 * The types of a method's locals and operand stack before one instruction, as EntryBuilder
 * found them. A long or double takes two slots, the second holding ValueType.INVALID.
 */
public class Registry {
    private static final Attribute[] ATTRIBUTES = new Attribute[0];

    final ValueType[] locals;
    final ValueType[] stack;
    int depth;
    // the top of the stack as the instruction before left it, when that one falls through here
    ValueType value;

    Registry(ValueType[] locals, ValueType[] stack, int depth) {
        this.locals = locals;
        this.stack = stack;
        this.depth = depth;
    }

    /**
     * The value the instruction before this one left on top of the stack, not joined with
     * what jumps here bring; else the top of the stack, or null when it is empty. At the
     * instruction after an aaload this is the loaded element: the array operand's component.
     */
    public ValueType getValue() {
        return value != null ? value : top();
    }

    ValueType top() {
        // If the slot below the top has rank 2, the top slot is the second half of a long or
        // double, so the wide value's first slot is returned. For example, at depth 3 with a long
        // in slots 1 and 2, the result is stack[1].
        if (depth > 1 && stack[depth - 2].rank() == 2) {
            return stack[depth - 2];
        }
        return depth > 0 ? stack[depth - 1] : null;
    }

    /** Never null (MergedType.intersect relies on it). */
    public static Attribute[] getAttributes() {
        // The same empty array is returned on every call.
        return ATTRIBUTES;
    }

    Registry copy() {
        // The arrays are cloned shallowly, and value is not carried over, so the copy's getValue
        // falls back to its top.
        return new Registry((ValueType[]) locals.clone(), (ValueType[]) stack.clone(), depth);
    }
}
