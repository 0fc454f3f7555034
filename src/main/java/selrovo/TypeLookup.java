/*
 * ClassResolver is used through this interface, and the test shows slash-separated names accepted.
 */
package selrovo;

/** Finds a class by name. */
public interface TypeLookup {
    ClassInfo findClass(String name) throws VisitException;
}
