/*
 * An Attribute subclass that hands its pool, name index and stream straight to Attribute.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

public class FifthEToLAttribute extends Attribute {
    FifthEToLAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
    }
}
