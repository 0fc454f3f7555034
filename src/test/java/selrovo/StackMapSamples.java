/*
 * Gives the stack map tests compiled methods that each need a different kind of frame. Straight
 * code needs none. The others need frames for joins after branches, loops, switches and exception
 * handlers, for two-slot locals, for uninitialized objects, and for merged reference and array
 * types.
 */
package selrovo;

import java.io.Serializable;

/** Methods whose stack maps StackMapTest computes. */
public class StackMapSamples {
    private final Object value;

    /**
     * The conditional runs before this(...), so both arms and their join are reached with the not
     * yet initialized this on the operand stack.
     */
    public StackMapSamples(int x) {
        this(x > 0 ? "positive" : "other");
    }

    public StackMapSamples(String value) {
        this.value = value;
    }

    public static int straight(int a, int b) {
        return a * b + 1;
    }

    public static int ifElse(int x) {
        int y;
        if (x > 0) {
            y = x;
        } else {
            y = -x;
        }
        return y;
    }

    public static int loop(int[] values) {
        int sum = 0;
        for (int i = 0; i < values.length; i++) {
            sum += values[i];
        }
        return sum;
    }

    public static String select(int k) {
        switch (k) {
            case 1:
                return "one";
            case 2:
                return "two";
            case 30:
                return "thirty";
            default:
                return "many";
        }
    }

    /**
     * The handler is entered with the exception as the only stack item while n is still
     * unassigned.
     */
    public static int tryCatch(String s) {
        int n;
        try {
            n = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            n = -1;
        }
        return n;
    }

    public static int tryFinally(StringBuilder sb) {
        try {
            sb.append('a');
        } finally {
            sb.append('b');
        }
        return sb.length();
    }

    /**
     * long and double locals each take two slots, so every frame here holds wide entries.
     */
    public static double wide(long a, double b) {
        long c = a;
        double d = b;
        while (c > 0) {
            d += c;
            c -= 2;
        }
        return d;
    }

    public static Object newFromConditional(boolean b) {
        // The new StringBuilder is pushed before the branch, so an uninitialized object sits on
        // the stack across the join.
        return new StringBuilder(b ? "yes" : "no");
    }

    public static int arrays(Serializable[] items, String[] names, boolean b) {
        // The join merges a Serializable[] with a String[].
        Serializable[] all = b ? items : names;
        Runnable[] tasks = new Runnable[all.length];
        int i;
        for (i = 0; i < tasks.length; i++) {
            tasks[i] = null;
        }
        return i;
    }

    public static int nullThenArray(boolean b) {
        String[] a = null;
        // At the join, a may be null or a String[].
        if (b) a = new String[] {"xyz"};
        if (a == null) return -1;
        String s = a[0];
        if (s == null) return 0;
        return s.length();
    }

    public static Number common(boolean b) {
        // The join must name one type for an Integer and a Long.
        Number n = b ? (Number) Integer.valueOf(1) : (Number) Long.valueOf(2);
        return n;
    }
}
