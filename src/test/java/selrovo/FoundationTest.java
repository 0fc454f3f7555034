/*
 * Checks constant folding, where LongValue.operate combines two literal values into a new value or
 * returns null when it does not fold, and checks that NameMapper returns the given names as they
 * are.
 */
package selrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FoundationTest {

    /**
     * Folds a op b and casts the result, so it is used only where a LongValue comes back.
     */
    private static LongValue fold(long a, int kindA, int op, long b, int kindB) {
        return (LongValue) new LongValue(a, kindA).operate(op, new LongValue(b, kindB));
    }

    @Test
    public void longFoldingAppliesEachOperator() {
        // The three numeric codes pair with <<, >> and >>> in the expected array below.
        int[] ops = {'+', '-', '*', '/', '%', '&', '|', '^', 364, 366, 370};
        long a = -13;
        long b = 3;
        // Division truncates toward zero: -13 / 3 = -4, -13 % 3 = -1, and -13 >> 3 = -2.
        long[] expected = {a + b, a - b, a * b, a / b, a % b, a & b, a | b, a ^ b, a << b, a >> b, a >>> b};
        for (int i = 0; i < ops.length; i++) {
            assertEquals("operator " + ops[i], expected[i], fold(a, 402, ops[i], b, 402).getValue());
        }
        // A comparison does not fold and gives null, and so does an IntValue operand.
        assertNull(new LongValue(1, 401).operate('<', new LongValue(2, 401)));
        assertNull(new LongValue(1, 401).operate('+', new IntValue(2)));
        // the result has the wider kind
        assertEquals(403, fold(1, 401, '+', 1, 403).getKind());
        assertEquals(403, fold(1, 403, '+', 1, 402).getKind());
        assertEquals(401, fold(1, 401, '+', 1, 401).getKind());
        assertEquals(402, fold(1, 401, '+', 1, 402).getKind());
        // shifts keep the kind of the left operand
        assertEquals(401, fold(1, 401, 364, 1, 403).getKind());
        assertEquals(402, fold(8, 402, 370, 1, 401).getKind());
    }

    @Test
    public void longFoldingWithDouble() {
        // A double operand gives a DoubleValue of the double's kind: 3 / 2.0 = 1.5.
        DoubleValue r = (DoubleValue) new LongValue(3, 402).operate('/', new DoubleValue(2.0, 405));
        assertEquals(1.5, r.getValue(), 0.0);
        assertEquals(405, r.getKind());
        // 7 % 3.0 = 1.0.
        assertEquals(1.0, ((DoubleValue) new LongValue(7, 401).operate('%', new DoubleValue(3.0, 404))).getValue(), 0.0);
        // Bitwise operators do not fold with a double and give null.
        assertNull(new LongValue(3, 402).operate('&', new DoubleValue(2.0, 405)));
    }

    @Test
    public void nameMappingWithHiddenTablesGivesNamesBack() {
        // Internal, dotted, array and descriptor forms all come back exactly as given.
        for (String type : new String[] {"a/B", "java.lang.String", "[[I", "[Ljava/lang/Object;", "Lp.Q;"}) {
            assertEquals(type, NameMapper.mapTypeName(type));
        }
        assertEquals("run", NameMapper.mapMethodName("run", Thread.class, new Class[] {String.class}));
        assertEquals("out", NameMapper.mapFieldName(System.class, "out"));
        // the prefix of a modifier token is a hidden string and reads as ""
        assertEquals("7", new IntValue(7).toString());
    }
}
