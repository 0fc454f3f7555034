/*
 * Wraps another expression and forwards nearly every query and update to it, so a wrapper can
 * stand where an expression is expected while the wrapped expression is changed or replaced later.
 * The wrapper starts out holding a Group, and the group's count can be read back through
 * countGroups. A child that does not match the held expression replaces it with NullExpr.INSTANCE,
 * after which countGroups throws. The wrapper gives no node to the strongly connected component
 * walk.
 */
package selrovo;

import java.util.HashSet;

/**
 * Wraps a {@link Group} and delegates to the wrapped {@link Expr}.
 */
public class NodeWrapper extends BaseExpr {
    /**
     * Starts as the Group passed to the constructor and is replaced only by addChild.
     */
    protected Expr inner;

    /**
     * Set once in the static initializer and used as the text of the exception thrown by
     * countGroups.
     */
    private static final String message;

    public NodeWrapper(Group group) {
        inner = group;
    }

    @Override
    public int getSize() {
        return inner.getSize();
    }

    @Override
    public int getSize(ConstantPool pool) {
        return inner.getSize(pool);
    }

    @Override
    public Result getResult() {
        return inner.getResult();
    }

    @Override
    public boolean isFlagged() {
        return inner.isFlagged();
    }

    @Override
    public boolean isNullable() {
        return inner.isNullable();
    }

    @Override
    public boolean matches(Expr expr) {
        return inner.matches(expr);
    }

    @Override
    public String getText() {
        return inner.getText();
    }

    @Override
    protected SccNode withLevel(int level) {
        // Gives no node, so SccNode.strongConnect skips this child.
        return null;
    }

    @Override
    public Expr unwrap() {
        return inner.unwrap();
    }

    @Override
    public void addName(String name, ClassContext context)
            throws RewriteException
    {
        inner.addName(name, context);
    }

    @Override
    public void addChild(Expr node) {
        // The child is never stored: a matching child leaves the wrapper as it is, and a mismatch
        // turns it into NullExpr.INSTANCE.
        if (!node.matches(inner)) {
            inner = NullExpr.INSTANCE;
        }
    }

    @Override
    public void setLevel(int level) {
        inner.setLevel(level);
    }

    public int countGroups() {
        // This holds only until a mismatching addChild has swapped the Group out.
        if (inner instanceof Group) {
            return ((Group) inner).count;
        }
        else throw new RuntimeException(message);
    }

    @Override
    public Expr derive(int level) throws InvalidCodeException {
        return inner.derive(level);
    }

    @Override
    String describe(HashSet nodes) {
        return "";
    }

    static {
        // decodes the error message
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;

        while (pos < length) {
            int key;
            switch(pos % 7) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 88;
                    break;
                case 4:
                    key = 43;
                    break;
                case 5:
                    key = 36;
                    break;
                default:
                    key = 111;
            }

            // Each char is XORed with a key picked by its position modulo 7, combined with 88.
            chars[pos] = (char)(chars[pos] ^ (88 ^ key));
            ++pos;
        }

        // Interned so the message shares one pooled String instance.
        message = (new String(chars)).intern();
    }

}
