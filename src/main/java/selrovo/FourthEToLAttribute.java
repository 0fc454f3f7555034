/*
 * An Attribute subclass that passes its pool, name index and stream on to Attribute.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

public class FourthEToLAttribute extends Attribute {
    FourthEToLAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
    }
}
