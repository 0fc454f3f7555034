/*
 * An Attribute kind with no behaviour of its own: its constructor passes pool, name index and
 * stream to Attribute.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

public class SecondBeforeEAttribute extends Attribute {
    SecondBeforeEAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
    }
}
