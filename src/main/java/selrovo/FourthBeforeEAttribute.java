/*
 * An Attribute subclass whose only code sends the pool, name index and stream to Attribute's
 * constructor.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

public class FourthBeforeEAttribute extends Attribute {
    FourthBeforeEAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
    }
}
