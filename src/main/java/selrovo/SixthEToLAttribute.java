/*
 * Forwards pool, name index and stream to Attribute and adds nothing of its own.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

public class SixthEToLAttribute extends Attribute {
    SixthEToLAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
    }
}
