/*
 * Attribute kind with no members beyond a constructor forwarding pool, name index and stream.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

public class ThirdFromSAttribute extends Attribute {
    ThirdFromSAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
    }
}
