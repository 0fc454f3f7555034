/*
 * An Attribute subclass whose constructor just hands its arguments to Attribute's constructor.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

public class FourthMToRAttribute extends Attribute {
    FourthMToRAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
    }
}
