/*
 * Constructor forwards pool, name index and stream to Attribute; no other behaviour is added.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.IOException;

public class ThirdMToRAttribute extends Attribute {
    ThirdMToRAttribute(ConstantPool constantPool, int nameIndex, DataInputStream dis) throws IOException {
        super(constantPool, nameIndex, dis);
    }
}
