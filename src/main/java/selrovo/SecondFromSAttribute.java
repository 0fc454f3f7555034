/*
 * Attribute kind whose constructor only hands pool, name index and stream to Attribute's reader.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

public class SecondFromSAttribute extends Attribute {
    SecondFromSAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
    }
}
