/*
 * A class type held by class name, or an array type held by descriptor. derive adds or strips
 * array levels on that string.
 */
package selrovo;

/** A class type; array types are named by their descriptor. */
public class Literal extends Expr {
    protected String name;

    public Literal(String className) {
        if (className != null && className.endsWith("[]")) {
            // A name ending in "[]" is stored in descriptor form through DescriptorUtil, so array
            // types are kept as descriptors.
            className = DescriptorUtil.toDescriptor(className);
        }
        name = className;
    }

    @Override
    public String getText() {
        return name;
    }

    @Override
    public Expr derive(int level) {
        if (level > 0) {
            StringBuilder sb = new StringBuilder();
            while (level-- > 0) {
                sb.append('[');
            }
            // Puts one '[' per level in front of the element's descriptor. For example, level 2
            // gives "[[" followed by the descriptor of name.
            return new Literal(sb.append(DescriptorUtil.toDescriptor(name)).toString());
        }
        String desc = name;
        for (; level < 0; level++) {
            if (desc == null || !desc.startsWith("[")) {
                // Stripping more levels than the name has, or stripping from a null name, gives
                // top.
                return NullExpr.INSTANCE;
            }
            desc = desc.substring(1);
        }
        // This is a reference comparison. At level 0 the loop never runs, so desc is still name
        // and this is returned. Otherwise the rest of the descriptor becomes a type; for example,
        // stripping one level from "[I" leaves "I", which gives Result.INT.
        return desc == name ? this : Result.forDescriptor(desc);
    }
}
