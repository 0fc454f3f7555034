/*
 * Adds nothing to Attribute; the constructor just forwards pool, name index and stream.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

public class ThirdEToLAttribute extends Attribute {
    ThirdEToLAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
    }
}
