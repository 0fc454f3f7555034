/*
 * An Attribute subclass built entirely by Attribute's constructor from the pool, name index and
 * stream.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

public class FirstFromSAttribute extends Attribute {
    FirstFromSAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
    }
}
