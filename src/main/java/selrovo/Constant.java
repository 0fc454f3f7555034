/*
 * Base of constant-pool entries, each holding its own index. Entries are deduplicated through a
 * map keyed by the entries themselves, and they compare by contents. So before an entry's contents
 * change it must leave the map through unlink and return through relink, or the map would keep it
 * under a stale hash. replaceName builds a one-entry mapping and hands it to remap, which does
 * nothing for entries that hold no names.
 */
package selrovo;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

/** One entry of a constant pool; equal entries have the same kind and contents. */
abstract class Constant {
    int index;

    Constant(int index) {
        this.index = index;
    }

    abstract int getTag();

    /** Adds this entry and what it refers to to dest, renaming classes; gives the index in dest. */
    abstract int copyTo(ConstantPool src, ConstantPool dest, Map classNames);

    abstract void write(DataOutputStream out) throws IOException;

    abstract void print(PrintWriter out);

    String getReferencedClass(ConstantPool pool) {
        return null;
    }

    void replaceName(ConstantPool pool, String oldName, String newName, Map entries) {
        HashMap mapping = new HashMap();
        // The key is in slash form, the form mapName tries first; the new name may use dots, since
        // mapName converts its result.
        mapping.put(oldName.replace('.', '/'), newName);
        remap(pool, mapping, entries);
    }

    void remap(ConstantPool pool, Map mapping, Map entries) {
    }

    /**
     * Points the entry's Utf8 index utf8 (written through set) at its class name, or with
     * descriptor its descriptor, mapped by mapping, when that differs; the entry leaves the
     * dedup map while it changes.
     */
    final void remapUtf8(ConstantPool pool, int utf8, boolean descriptor, Map mapping, Map entries, IntConsumer set) {
        String value = pool.getUtf8(utf8);
        String mapped = descriptor ? mapDescriptor(value, mapping) : mapName(value, mapping);
        if (!mapped.equals(value)) {
            int index = pool.addUtf8(mapped);
            Map map = unlink(pool, entries);
            set.accept(index);
            relink(map);
        }
    }

    /** Takes this entry out of the dedup map before its contents change; gives the map. */
    final Map unlink(ConstantPool pool, Map entries) {
        Map map = entries != null ? entries : pool.entries;
        // Only this very object is removed, so an equal but distinct entry that is already
        // registered stays in place.
        if (map != null && map.get(this) == this) {
            map.remove(this);
        }
        return map;
    }

    /** Puts this entry back into the dedup map after its contents changed. */
    final void relink(Map map) {
        // If an equal entry is already registered after the change, this one stays out and the
        // earlier one keeps its place.
        if (map != null && !map.containsKey(this)) {
            map.put(this, this);
        }
    }

    /** The class-constant name (slash form or array descriptor) mapped by mapping. */
    static String mapName(String name, Map mapping) {
        if (mapping == null) {
            return name;
        }
        // Array class constants hold descriptors such as "[La/B;", so their element names are
        // mapped inside.
        if (name.startsWith("[")) {
            return mapDescriptor(name, mapping);
        }
        Object mapped = mapping.get(name);
        // Falls back to the dotted form, so mapping may be keyed either way; for example, {"a.B"
        // -> "c.D"} maps "a/B" to "c/D".
        if (mapped == null) {
            mapped = mapping.get(name.replace('/', '.'));
        }
        return mapped == null ? name : ((String) mapped).replace('.', '/');
    }

    /** A field or method descriptor with each class name in it mapped by mapping. */
    static String mapDescriptor(String descriptor, Map mapping) {
        if (mapping == null) {
            return descriptor;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < descriptor.length()) {
            char c = descriptor.charAt(i++);
            sb.append(c);
            // After an 'L', the name up to ';' is mapped and i is left on the ';', which the next
            // round copies. Under the mapping above, "(La/B;I)V" becomes "(Lc/D;I)V", and all
            // other characters are copied unchanged.
            if (c == 'L') {
                int end = descriptor.indexOf(';', i);
                sb.append(mapName(descriptor.substring(i, end), mapping));
                i = end;
            }
        }
        return sb.toString();
    }
}
