/*
 * Writes 16-bit values into a byte array, high byte first.
 */
package selrovo;

/** Big-endian access to code arrays. */
public final class BytesUtil {
    /**
     * Only the low 16 bits of value are stored, and both offset and offset + 1 must lie inside
     * bytes.
     */
    public static void putShort(int value, byte[] bytes, int offset) {
        bytes[offset] = (byte) (value >>> 8);
        bytes[offset + 1] = (byte) value;
    }
}
