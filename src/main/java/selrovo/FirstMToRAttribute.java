/*
 * An Attribute subclass that adds no code beyond forwarding its constructor arguments to
 * Attribute.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

public class FirstMToRAttribute extends Attribute {
    FirstMToRAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
    }
}
