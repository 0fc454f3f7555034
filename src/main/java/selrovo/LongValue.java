/*
 * Holds a long literal with an int kind tag and folds binary operations on it. operate dispatches
 * on the right operand's runtime type: long with long gives a new LongValue with a merged kind,
 * long with double gives a DoubleValue carrying the double's kind, and any other operand or
 * unknown operator gives null. operate leaves both operands unchanged.
 */
package selrovo;

public class LongValue extends Node {
    protected long value;
    protected int kind;

    public LongValue(long v, int k) {
        value = v;
        kind = k;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public int getKind() {
        return kind;
    }

    @Override
    public String toString() {
        return Long.toString(this.value);
    }

    @Override
    public void accept(Visitor visitor) throws VisitException {
        visitor.accept(this);
    }

    public Node operate(int op_kind, Node other) {
        if (other instanceof LongValue) {
            return longOperate(op_kind, (LongValue) other);
        } else {
            if (other instanceof DoubleValue) {
                return doubleOperate(op_kind, (DoubleValue) other);
            }
            // Any other operand type, including null, gives null, so callers must handle an
            // unfolded result.
            return null;
        }

    }

    private LongValue longOperate(int op_kind, LongValue other) {
        // 403 wins if either side has it; 401 is kept only when both sides have it; otherwise 402
        int nkind;
        // For example, kinds 401 and 402 give 402, and 401 with 403 gives 403.
        if (this.kind == 403 || other.kind == 403) {
            nkind = 403;
        } else if (this.kind == 401 && other.kind == 401) {
            nkind = 401;
        } else {
            nkind = 402;
        }
        long nvalue;
        switch (op_kind) {
            case '+':
                nvalue = this.value + other.value;
                break;
            case '-':
                nvalue = this.value - other.value;
                break;
            case '*':
                // Overflow wraps silently in two's complement.
                nvalue = this.value * other.value;
                break;
            case '/':
                // Division truncates toward zero, so -7 / 2 gives -3, and a zero divisor throws
                // ArithmeticException; -7 % 2 likewise gives -1.
                nvalue = this.value / other.value;
                break;
            case '%':
                nvalue = this.value % other.value;
                break;
            case '&':
                nvalue = this.value & other.value;
                break;
            case '|':
                nvalue = this.value | other.value;
                break;
            case '^':
                nvalue = this.value ^ other.value;
                break;
            case 364:
                // Shifts take only the left operand's kind; the count is cast to int and Java uses
                // only its low six bits for a long, so a count of 65 shifts by 1.
                nvalue = this.value << (int) other.value;
                nkind = kind;
                break;
            case 366:
                nvalue = this.value >> (int) other.value;
                nkind = kind;
                break;
            case 370:
                // This shift fills with zeros, so -1 >>> 60 gives 15, unlike >>, which copies the
                // sign bit.
                nvalue = this.value >>> (int) other.value;
                nkind = kind;
                break;
            default:
                return null;
        }
        return new LongValue(nvalue, nkind);
    }

    private DoubleValue doubleOperate(int op_kind, DoubleValue other) {
        double nvalue;
        switch (op_kind) {
            case '+':
                nvalue = this.value + other.value;
                break;
            case '-':
                nvalue = this.value - other.value;
                break;
            case '*':
                nvalue = this.value * other.value;
                break;
            case '/':
                // The long is widened to double, so 7 / 2.0 gives 3.5 and a zero divisor yields
                // infinity or NaN instead of throwing.
                nvalue = this.value / other.value;
                break;
            case '%':
                nvalue = this.value % other.value;
                break;
            // Bitwise and shift operators have no double form here, so they return null.
            default:
                return null;
        }
        // The result takes the double operand's kind; this side's kind is dropped.
        return new DoubleValue(nvalue, other.kind);
    }
}
