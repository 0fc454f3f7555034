/*
 * Wraps an int as a tree node whose string form is a fixed prefix followed by the number, and
 * which hands itself to a visitor for double dispatch.
 */
package selrovo;

public class IntValue extends Node {
    protected int value;
    private static final String prefix;

    static {
        // Decodes the prefix in place
        char[] charArray = "".toCharArray();
        int k = 0;
        while (k < charArray.length) {
            int key;
            switch (k % 7) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 54;
                    break;
                case 4:
                    key = 119;
                    break;
                case 5:
                    key = 105;
                    break;
                default:
                    key = 31;
                    break;
            }
            // Each character is XORed with 4 ^ key, where key is picked from seven constants by
            // the position k % 7, so the pattern repeats every seven characters.
            charArray[k] = (char) (charArray[k] ^ (4 ^ key));
            k++;
        }
        // This runs once, during class initialization, so every toString call reuses the same
        // static prefix.
        prefix = new String(charArray).intern();
    }


    public IntValue(int v) {
        value = v;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return prefix + value;
    }

    @Override
    public void accept(Visitor visitor) throws VisitException {
        // Calls the visitor's overload for IntValue, so the visitor chooses its behavior by this
        // node's type.
        visitor.accept(this);
    }

}
