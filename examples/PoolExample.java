/*
 * Builds a constant pool for demo.Greeter with entries of several kinds, serializes it through
 * writeTo, and parses the bytes back with the stream constructor. It then replaces a class name in
 * the copy and prints the copy's class names and full listing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;

import selrovo.ConstantPool;

/** Builds a constant pool, writes it to bytes, reads it back, renames a class and prints the listing. */
public class PoolExample {
    public static void main(String[] args) throws Exception {
        ConstantPool pool = new ConstantPool("demo.Greeter");
        // addClass returns the new entry's index, which the Methodref below takes as its owning
        // class.
        int printStream = pool.addClass("java.io.PrintStream");
        pool.addFieldref(pool.addClass("java.lang.System"), "out", "Ljava/io/PrintStream;");
        pool.addMethodref(printStream, "println", "(Ljava/lang/String;)V");
        pool.addString("hello");
        pool.addInteger(42);
        pool.addLong(1L << 40);
        pool.addDouble(2.5);
        // The MethodType entry refers to its descriptor by the index that addUtf8 returns.
        pool.addMethodType(pool.addUtf8("(Ldemo/Greeter;)V"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        pool.writeTo(new DataOutputStream(bytes));
        ConstantPool copy = new ConstantPool(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        System.out.println(bytes.size() + " bytes, " + copy.getCount() + " entries read back");

        copy.replaceName("demo/Greeter", "demo/Welcomer");
        System.out.println("classes: " + copy.getClassNames());
        copy.dump(new PrintWriter(System.out, true));
    }
}
