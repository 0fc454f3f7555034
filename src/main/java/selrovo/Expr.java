/*
 * Models the verification types that a stack map frame records. Subclasses say what they are only
 * through getResult, getText and isEmpty. The tag, the constant pool index and the encoded size
 * are all derived from those three answers. copy wraps a type in a fresh SccNode variable.
 * collect, addName and setLevel are hooks that the base class leaves as no-ops.
 */
package selrovo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * A verification type as a stack map frame records it: a basic type, a
 * class type, top, null, an uninitialized object, or a type variable that
 * takes its type once all the code is traced.
 */
public abstract class Expr {

    /** The StackMapTable verification_type tag (0 top ... 8 uninitialized). */
    public int getTag() {
        Result res = getResult();
        if (res != null) {
            return res.tag;
        }
        // With no basic result, the null type gets tag 5 and anything else counts as a class type
        // with tag 7. For example, a Literal has no result and isEmpty is false, so it gets 7.
        return isEmpty() ? 5 : 7;
    }

    /** The class index of an object type, the offset of an uninitialized one, else 0. */
    public int getIndex(ConstantPool pool) {
        switch (getTag()) {
            case 7:
                // Goes through pool.addClass with the class name, so asking for the index can add
                // an entry to the pool.
                return pool.addClass(getText());
            case 8:
                // Tag 8 is taken to come from a Group, and its count (the offset of the new
                // instruction) is what the frame records.
                return ((Group) getResult()).count;
            default:
                return 0;
        }
    }

    /** Whether the type takes two slots (long, double). */
    public boolean isWide() {
        int tag = getTag();
        return tag == 3 || tag == 4;
    }

    /** A fresh type variable that starts as this type. */
    public Expr copy() {
        return new SccNode(this);
    }

    /**
     * Tags must agree. Class types must also have equal names, where two nulls count as equal.
     * Uninitialized types must also have equal offsets. Every other tag matches on the tag alone.
     */
    public boolean matches(Expr other) {
        int tag = getTag();
        if (tag != other.getTag()) {
            return false;
        }
        if (tag == 7) {
            return Objects.equals(getText(), other.getText());
        }
        if (tag == 8) {
            return ((Group) getResult()).count == ((Group) other.getResult()).count;
        }
        return true;
    }

    /** The class name of a class type. */
    public String getText() {
        return null;
    }

    /** The basic type (or top, or uninitialized object) this is, else null. */
    public Result getResult() {
        return null;
    }

    /** Whether this is the null type. */
    public boolean isEmpty() {
        return false;
    }

    /** Whether this is uninitializedThis. */
    public boolean isFlagged() {
        return false;
    }

    public boolean isNullable() {
        return false;
    }

    /** The slots the type takes. */
    public int getSize() {
        return isWide() ? 2 : 1;
    }

    /** The bytes its verification_type_info takes. */
    public int getSize(ConstantPool pool) {
        int tag = getTag();
        // Object and uninitialized entries carry a two-byte index after the tag byte, which makes
        // 3 bytes. Every other entry is the tag byte alone.
        return tag == 7 || tag == 8 ? 3 : 1;
    }

    public void addName(String name, ClassContext context) throws RewriteException {
    }

    /** The array type of this (level > 0) or the component type (level < 0). */
    public abstract Expr derive(int level) throws InvalidCodeException;

    protected SccNode withLevel(int level) {
        return null;
    }

    public void setLevel(int level) {
    }

    public Expr unwrap() {
        return this;
    }

    String describe(HashSet nodes) {
        return String.valueOf(getText());
    }

    /** Resolves the type variables this rests on. */
    public int collect(List list, int count, ClassContext context) throws InvalidCodeException {
        return count;
    }

    /** An array of that many slots, all top. */
    public static Expr[] newArray(int length) {
        Expr[] exprs = new Expr[length];
        // Every slot holds the same BaseRewriter.TOP reference, so no slot starts out null.
        Arrays.fill(exprs, BaseRewriter.TOP);
        return exprs;
    }
}
