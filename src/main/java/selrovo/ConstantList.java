/*
 * Growable array of pool entries indexed by position, doubling its capacity whenever it is full.
 */
package selrovo;

/** The entries of a constant pool by index. */
class ConstantList {
    private Constant[] items;
    private int size;

    ConstantList() {
        this(16);
    }

    ConstantList(int capacity) {
        // The capacity is at least 1 so that doubling in add always grows the array.
        items = new Constant[Math.max(capacity, 1)];
    }

    void add(Constant constant) {
        if (size == items.length) {
            Constant[] grown = new Constant[size * 2];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = constant;
    }

    /** The entry at i, or null past the end. */
    Constant get(int i) {
        return i < size ? items[i] : null;
    }
}
