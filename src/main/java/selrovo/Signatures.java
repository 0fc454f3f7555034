/*
 * Names come eight loads then eight stores; ArrayRewriteTest backs them with two arrays and
 * expects each non-empty name to become an invokestatic on its owner class.
 */
package selrovo;

/**
 * The names of the static methods InstructionRewriter calls in place of each array
 * load and store; a name that is "" leaves that instruction alone.
 */
public interface Signatures {
    String iaload();
    String laload();
    String faload();
    String daload();
    String aaload();
    String baload();
    String caload();
    String saload();
    String iastore();
    String lastore();
    String fastore();
    String dastore();
    String aastore();
    String bastore();
    String castore();
    String sastore();
}
