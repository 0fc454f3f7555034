/*
 * Tests class-file access flags for the INTERFACE bit.
 */
package selrovo;

/** Access flags of the class-file format. */
public final class AccessFlags {
    public static final int INTERFACE = 0x200;

    public static boolean isInterface(int flags) {
        return (flags & INTERFACE) != 0;
    }
}
