/*
 * An Attribute subclass whose only code passes the pool, name index and stream to Attribute.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

public class FifthBeforeEAttribute extends Attribute {
    FifthBeforeEAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
    }
}
