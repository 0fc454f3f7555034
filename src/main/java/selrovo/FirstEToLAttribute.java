/*
 * An Attribute subclass that passes its pool, name index and stream on to Attribute.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

public class FirstEToLAttribute extends Attribute {
    FirstEToLAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
    }
}
