/*
 * Only forwards pool, name index and stream to Attribute; every behaviour comes from Attribute
 * itself.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

public class SecondMToRAttribute extends Attribute {
    SecondMToRAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
    }
}
