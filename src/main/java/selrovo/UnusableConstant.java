/*
 * Fills the pool index after a long or double so later entries keep their numbers; its tag is 0
 * and it writes nothing.
 */
package selrovo;

import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.util.Map;

/** The second slot of a long or double: no entry of its own, written as nothing. */
class UnusableConstant extends Constant {
    UnusableConstant(int index) {
        super(index);
    }

    int getTag() {
        return 0;
    }

    /**
     * Adds nothing to dest and returns 0.
     */
    int copyTo(ConstantPool src, ConstantPool dest, Map classNames) {
        return 0;
    }

    void write(DataOutputStream out) {
    }

    void print(PrintWriter out) {
        out.println("(unusable)");
    }
}
