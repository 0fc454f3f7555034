/*
 * Immutable record of a gap opened by CodeReader.insert: its start offset and how far later code
 * moved.
 */
package selrovo;

/** A gap opened in code by CodeReader.insert: where it starts and how far the code after it moved. */
public class CodeSpan {
    public final int start;
    public final int delta;

    public CodeSpan(int start, int delta) {
        this.start = start;
        this.delta = delta;
    }
}
