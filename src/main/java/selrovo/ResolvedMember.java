/*
 * Wraps a field and its declaring class, reading the name and the static flag from the field's
 * MemberInfo.
 */
package selrovo;

/** A field together with the class that declares it. */
public class ResolvedMember {
    private final ClassInfo declaring;
    private final MemberInfo field;

    ResolvedMember(ClassInfo declaring, MemberInfo field) {
        this.declaring = declaring;
        this.field = field;
    }

    public ClassInfo getDeclaringClass() {
        return declaring;
    }

    public String getName() {
        return field.getName();
    }

    public boolean isStatic() {
        // 0x8 is the ACC_STATIC bit of the access flags.
        return (field.getAccessFlags() & 0x8) != 0;
    }
}
