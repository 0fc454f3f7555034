/*
 * Adds no behaviour to Attribute; the constructor forwards pool, name index and stream for
 * reading.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

public class SecondEToLAttribute extends Attribute {
    SecondEToLAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
    }
}
