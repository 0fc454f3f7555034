/*
 * A ClassInfo with no body and no context, used for each primitive type and for void. It carries
 * the type's descriptor character and the name of its wrapper class, and the unbox helpers build
 * the wrapper's accessor name and descriptor from them.
 */
package selrovo;

/** A primitive type or void. */
public class ClassTypeRef extends ClassInfo {
    private final char descriptorChar;
    private final String wrapperClass;

    ClassTypeRef(String name, char descriptorChar, String wrapperClass) {
        super(null, name, null, null);
        this.descriptorChar = descriptorChar;
        this.wrapperClass = wrapperClass;
    }

    public boolean isPrimitive() {
        return true;
    }

    public char getDescriptorChar() {
        return descriptorChar;
    }

    /** Stack slots a value takes: 0 for void, 2 for long and double, else 1. */
    public int getSize() {
        // For example, 'J' and 'D' give 2, 'V' gives 0, and 'Z' gives 1.
        return descriptorChar == 'V' ? 0 : descriptorChar == 'J' || descriptorChar == 'D' ? 2 : 1;
    }

    public String getWrapperClass() {
        return wrapperClass;
    }

    /** The wrapper's method giving the primitive value, e.g. "intValue". */
    public String getUnboxMethod() {
        // Built from the type name; for example, double gives "doubleValue", and
        // getUnboxDescriptor gives "()D".
        return getName() + "Value";
    }

    public String getUnboxDescriptor() {
        return "()" + descriptorChar;
    }
}
