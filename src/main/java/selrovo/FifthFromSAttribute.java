/*
 * An Attribute subclass that adds nothing beyond forwarding its three arguments to Attribute.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

public class FifthFromSAttribute extends Attribute {
    FifthFromSAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
    }
}
