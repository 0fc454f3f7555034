/*
 * Models the types tracked per stack and local slot during type-flow analysis, answering two
 * questions: merge checks whether a value fits where a type is expected, and intersect computes
 * the type where two paths meet, delegating class pairs to join. join uses collectHierarchy and
 * commonEntries to find the interfaces both sides share beyond their common superclass. ANY and
 * INVALID both have null info and are told apart only by identity. Any InvalidCodeException from
 * reading a class is rethrown as UnsupportedOperationException, so callers handle no checked
 * exception.
 */
package selrovo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A type in EntryBuilder's type-flow analysis: a class, array or primitive type, or ANY
 * (the null reference, which joins with anything to that thing) or INVALID (a slot that
 * holds no usable value). intersect joins two types where control flow meets; two classes
 * join in their common superclass, or in a MergedType when they share interfaces that
 * superclass does not give.
 */
public class ValueType {
    /**
     * Resolved with a fresh ClassContext when the class initialises; if Object cannot be read, the
     * wrapped failure surfaces as ExceptionInInitializerError.
     */
    public static final ValueType OBJECT = new ValueType(lookup(new ClassContext(), "java.lang.Object"));
    /**
     * ANY and INVALID carry no class, so equals matches each only to itself and hashCode uses
     * identity.
     */
    public static final ValueType ANY = new ValueType(null);
    public static final ValueType INVALID = new ValueType(null);

    private final ClassInfo info;
    // the element of an array type whose element is a MergedType (head is then Object[])
    private final ValueType element;

    public ValueType(ClassInfo info) {
        this(info, null);
    }

    private ValueType(ClassInfo info, ValueType element) {
        this.info = info;
        this.element = element;
    }

    /**
     * Always a new instance; compare results with equals, because merge's == test is only a
     * shortcut.
     */
    public static ValueType of(ClassInfo info) {
        return new ValueType(info);
    }

    public ClassInfo head() {
        return info;
    }

    /** The element type of an array type, else null. */
    public ValueType tail() {
        // The stored element comes first, so an array of a MergedType yields that MergedType
        // rather than Object; otherwise only an array ClassInfo has a tail: String[] gives a new
        // ValueType for String.
        if (element != null || info == null || !info.isArray()) {
            return element;
        }
        try {
            return of(info.getComponentType());
        } catch (InvalidCodeException e) {
            throw failure(e);
        }
    }

    public boolean isResolved() {
        return true;
    }

    /** The stack or local slots a value of this type takes. */
    public int rank() {
        // Sizes come only from ClassTypeRef; every other ClassInfo, and ANY and INVALID, count as
        // one slot.
        return info instanceof ClassTypeRef ? ((ClassTypeRef) info).getSize() : 1;
    }

    boolean takeChanged() {
        return false;
    }

    /**
     * merge casts any open type to MergedType, so only a MergedType may report true here.
     */
    public boolean isOpen() {
        return false;
    }

    /**
     * Whether a value of type other can be used where this type is expected; a MergedType
     * so used is resolved by the use.
     */
    public boolean merge(ValueType other) {
        // An open other is handed to unify so the use can narrow it, and unify's answer is
        // returned.
        if (other.isOpen()) {
            return ((MergedType) other).unify(this);
        }
        // ANY fits every expected type, primitives included; INVALID fits only INVALID.
        if (other == this || other == ANY) {
            return true;
        }
        // An expected ANY or INVALID accepts nothing else.
        if (info == null || other.info == null) {
            return false;
        }
        try {
            // OBJECT.merge(of(String)) is true; of(String).merge(OBJECT) is false.
            return info.isAssignableFrom(other.info);
        } catch (InvalidCodeException e) {
            throw failure(e);
        }
    }

    /** The join of this type and other. */
    public ValueType intersect(ValueType other) {
        // Equal types, including two equal primitives, return this before the primitive test
        // below, so int joined with int stays int.
        if (other == null || other == ANY || equals(other)) {
            return this;
        }
        if (this == ANY) {
            return other;
        }
        // The open side computes the join itself.
        if (other.isOpen()) {
            return other.intersect(this);
        }
        // A primitive meeting a different type, or INVALID meeting anything but ANY, becomes
        // INVALID: int with float gives INVALID.
        if (info == null || other.info == null || info.isPrimitive() || other.info.isPrimitive()) {
            return INVALID;
        }
        try {
            return join(other);
        } catch (InvalidCodeException e) {
            throw failure(e);
        }
    }

    private ValueType join(ValueType other) throws InvalidCodeException {
        // Two arrays of reference elements join element by element, so Circle[] with Square[]
        // gives Shape[]; an array of primitives falls through to the class rules below.
        ValueType mine = tail();
        ValueType theirs = other.tail();
        if (mine != null && theirs != null && !mine.head().isPrimitive() && !theirs.head().isPrimitive()) {
            ValueType joined = mine.intersect(theirs);
            // An open element cannot be named as a class, so the head becomes Object[] and the
            // element is kept aside for tail and toString.
            if (joined.isOpen()) {
                return new ValueType(arrayOf(OBJECT.head()), joined);
            }
            return of(arrayOf(joined.head()));
        }
        // If one side is a subclass of the other, the wider side is returned unchanged.
        if (other.info.isSubclassOf(info)) {
            return this;
        }
        if (info.isSubclassOf(other.info)) {
            return other;
        }
        // Climbs from this side's parent until other is below it, giving the nearest common
        // superclass: Shape for Circle and Square.
        ClassInfo common = info.getSuperclass();
        while (!other.info.isSubclassOf(common)) {
            common = common.getSuperclass();
        }
        // shared holds the interfaces both sides have, by name; extra drops those the common
        // superclass already brings.
        Map shared = commonEntries(collectHierarchy(info, null), collectHierarchy(other.info, null));
        Map extra = new HashMap(shared);
        extra.keySet().removeAll(collectHierarchy(common, null).keySet());
        ClassInfo single = null;
        int count = 0;
        // Counts the extra interfaces that no other extra interface extends; names are compared so
        // an interface does not count as implying itself, and single keeps the last one counted.
        for (Iterator it = extra.values().iterator(); it.hasNext();) {
            ClassInfo candidate = (ClassInfo) it.next();
            boolean implied = false;
            for (Iterator all = extra.values().iterator(); all.hasNext();) {
                ClassInfo more = (ClassInfo) all.next();
                implied |= !more.getName().equals(candidate.getName()) && more.isSubclassOf(candidate);
            }
            if (!implied) {
                single = candidate;
                count++;
            }
        }
        // True when common has no superclass, as for Object.
        boolean fromObject = common.getSuperclass() == null;
        // With no extra interface the superclass is the answer, and one extra interface over
        // Object is itself the answer; otherwise, as for Red and Blue with Named and Sized over
        // Object, a MergedType holds all shared interfaces plus the superclass, null when it is
        // Object.
        if (count == 0) {
            return of(common);
        }
        if (count == 1 && fromObject) {
            return of(single);
        }
        return new MergedType(shared, fromObject ? null : of(common));
    }

    /**
     * Looks up the array class by source name in the component's own context: "java.lang.String"
     * gives "java.lang.String[]".
     */
    private static ClassInfo arrayOf(ClassInfo component) throws InvalidCodeException {
        return component.getContext().getClassInfo(component.getName() + "[]");
    }

    /** Puts in map (a new one when null) the interfaces info is or implements, transitively, by name. */
    public static Map collectHierarchy(ClassInfo info, HashMap map) {
        // Walks info and its superclasses; only interfaces are put, each under its name. The
        // containsKey test stops a repeated interface from being walked again, and an interface
        // reached by recursion is added by the isInterface branch of that call.
        if (map == null) {
            map = new HashMap();
        }
        try {
            for (; info != null; info = info.getSuperclass()) {
                if (info.isInterface()) {
                    map.put(info.getName(), info);
                }
                ClassInfo[] interfaces = info.getInterfaces();
                for (int i = 0; i < interfaces.length; i++) {
                    if (!map.containsKey(interfaces[i].getName())) {
                        collectHierarchy(interfaces[i], map);
                    }
                }
            }
        } catch (InvalidCodeException e) {
            throw failure(e);
        }
        return map;
    }

    /** The entries of first whose names are also in second, in name order. */
    public static Map commonEntries(Map first, Map second) {
        // A TreeMap copy leaves first unchanged and orders the result by name; values come from
        // first.
        TreeMap common = new TreeMap(first);
        common.keySet().retainAll(second.keySet());
        return common;
    }

    private static ClassInfo lookup(ClassContext context, String name) {
        try {
            return context.getClassInfo(name);
        } catch (InvalidCodeException e) {
            throw failure(e);
        }
    }

    // a class the hierarchy needs cannot be read
    private static UnsupportedOperationException failure(InvalidCodeException e) {
        return new UnsupportedOperationException(e.getMessage(), e);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        // An open argument never equals a plain ValueType; null info, as for ANY and INVALID,
        // equals only itself through the identity test.
        if (!(object instanceof ValueType) || ((ValueType) object).isOpen()) {
            return false;
        }
        ValueType other = (ValueType) object;
        // Types compare by class name, and array types holding an element also need equal
        // elements.
        return info != null && other.info != null && info.getName().equals(other.info.getName())
                && (element == null ? other.element == null : element.equals(other.element));
    }

    @Override
    public int hashCode() {
        // The name-based hash matches name-based equals; null-info types hash by identity because
        // they equal only themselves.
        return info == null ? System.identityHashCode(this) : info.getName().hashCode();
    }

    @Override
    public String toString() {
        // ANY prints as null and INVALID as invalid; an array with a stored element prints that
        // element followed by [].
        if (info == null) {
            return this == ANY ? "null" : "invalid";
        }
        return element != null ? element + "[]" : info.getName();
    }
}
