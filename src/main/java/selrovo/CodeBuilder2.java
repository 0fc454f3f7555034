/*
 * Collects StackMapTable frames in a byte buffer and counts them as each frame begins. build then
 * puts the u2 frame count in front of the frames and wraps the bytes, together with a pool, as
 * RewrittenCode. Each frame method uses the compact frame type when the offset delta is small
 * enough, and otherwise falls back to the extended form with a two-byte delta.
 */
package selrovo;

import java.io.ByteArrayOutputStream;

/** Writes the frames of a StackMapTable attribute (JVMS 4.7.4). */
public class CodeBuilder2 {
    private final ByteArrayOutputStream out;

    private int frames;

    public CodeBuilder2(int capacity) {
        out = new ByteArrayOutputStream(capacity);
    }

    public void sameFrame(int offsetDelta) {
        // Deltas 0 to 63 fit inside the same_frame type byte itself; larger deltas use
        // same_frame_extended (251).
        if (offsetDelta < 64) {
            begin(offsetDelta);
        } else {
            begin(251);
            u2(offsetDelta);
        }
    }

    public void sameLocalsOneStackItem(int offsetDelta, int tag, int data) {
        if (offsetDelta < 64) {
            begin(64 + offsetDelta);
        } else {
            begin(247);
            u2(offsetDelta);
        }
        type(tag, data);
    }

    public void chopFrame(int offsetDelta, int count) {
        // The chop_frame types 248 to 250 remove 1 to 3 locals, so count must be between 1 and 3.
        begin(251 - count);
        u2(offsetDelta);
    }

    public void appendFrame(int offsetDelta, int[] tags, int[] data) {
        // The append_frame types 252 to 254 add 1 to 3 locals, so tags must hold 1 to 3 entries.
        begin(251 + tags.length);
        u2(offsetDelta);
        types(tags, data);
    }

    public void fullFrame(int offsetDelta, int[] localTags, int[] localData, int[] stackTags,
            int[] stackData) {
        begin(255);
        u2(offsetDelta);
        u2(localTags.length);
        types(localTags, localData);
        u2(stackTags.length);
        types(stackTags, stackData);
    }

    public RewrittenCode build(ConstantPool pool) {
        byte[] body = out.toByteArray();
        byte[] data = new byte[body.length + 2];
        // The count comes first, so begin must have run exactly once per frame; for example, two
        // one-byte frames give a 4-byte array that starts 0, 2.
        BytesUtil.putShort(frames, data, 0);
        System.arraycopy(body, 0, data, 2, body.length);
        return new RewrittenCode(pool, data);
    }

    private void begin(int frameType) {
        frames++;
        out.write(frameType);
    }

    private void types(int[] tags, int[] data) {
        for (int i = 0; i < tags.length; i++) {
            type(tags[i], data[i]);
        }
    }

    private void type(int tag, int data) {
        out.write(tag);
        // Object (7) and Uninitialized (8) carry a u2 operand, a class pool index or a code
        // offset; every other tag is a single byte.
        if (tag == 7 || tag == 8) {
            u2(data);
        }
    }

    private void u2(int value) {
        out.write(value >> 8);
        out.write(value);
    }
}
