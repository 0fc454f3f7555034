/*
 * Compiled sample code for ArrayRewriteTest. mix uses every array load and store kind and adds
 * branches, a loop, a try block and a switch, so moved targets can be checked; the nested types
 * supply class hierarchies for ValueType joins.
 */
package selrovo;

/** Methods whose array accesses ArrayRewriteTest rewrites, read back from target/test-classes. */
public class ArraySamples {
    interface Named {
        String name();
    }

    interface Sized {
    }

    /**
     * Red and Blue share two interfaces over Object, which makes their join a MergedType.
     */
    static class Red implements Named, Sized {
        public String name() {
            return "red";
        }
    }

    static class Blue implements Named, Sized {
        public String name() {
            return "blue";
        }
    }

    /**
     * Circle and Square share only the superclass Shape, so their join is plain Shape.
     */
    static class Shape {
    }

    static class Circle extends Shape {
    }

    static class Square extends Shape {
    }

    static Object mix(String[] names, int[] ints, long[] longs, float[] floats, double[] doubles,
            boolean[] flags, byte[] bytes, char[] chars, short[] shorts, boolean round) {
        String first = names[0];
        // The ternaries join Circle[] with Square[] and Red[] with Blue[], so the analysis reaches
        // the array join.
        Shape[] shapes = round ? new Circle[] {new Circle()} : new Square[] {new Square()};
        Named[] named = round ? new Red[] {new Red()} : new Blue[] {new Blue()};
        int sum = first.length() + named[0].name().length();
        for (int i = 0; i < ints.length; i++) {
            // Loads from int, char, short and byte arrays; boolean arrays share baload and bastore
            // with byte arrays.
            sum += ints[i] + chars[i] + shorts[i] + bytes[i];
            ints[i] = sum;
            flags[i] = !flags[i];
            bytes[i] = (byte) sum;
            chars[i] = (char) sum;
            shorts[i] = (short) sum;
        }
        // The try block gives the code an exception-table entry for the test to remap.
        try {
            sum += ints[sum];
        } catch (ArrayIndexOutOfBoundsException e) {
            sum = -sum;
        }
        switch (sum & 3) {
            case 0:
                longs[0] = longs[1] + sum;
                break;
            case 1:
                floats[0] = floats[1] + sum;
                break;
            case 2:
                doubles[0] = doubles[1] + sum;
                break;
            default:
                names[1] = first;
        }
        // Two more aaloads, shapes[0] and names[0], meeting at the return.
        return flags[0] ? shapes[0] : names[0];
    }

    /**
     * Used only by the test that expects transform to fail.
     */
    static int late(int[] ints, String[] names) {
        return ints[0] + names[0].length();
    }
}
