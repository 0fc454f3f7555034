/*
 * An Attribute subclass whose constructor only forwards the pool, name index and stream.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

public class FirstBeforeEAttribute extends Attribute {
    FirstBeforeEAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
    }
}
