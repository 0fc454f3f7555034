/*
 * Splits a method descriptor into its parameter descriptors; countParameters only counts that
 * list.
 */
package selrovo;

import java.util.ArrayList;
import java.util.List;

/** Reads method descriptors. */
public final class DescriptorParser {
    /** The number of parameters a method descriptor such as "(I[JLjava/lang/String;)V" declares. */
    public static int countParameters(String descriptor) {
        return parameters(descriptor).size();
    }

    /** The descriptors of a method descriptor's parameters, in order; none for "". */
    public static List parameters(String descriptor) {
        ArrayList result = new ArrayList();
        // Starts after '(' and stops at ')'. Each parameter is any '[' prefixes plus one letter,
        // or an 'L' name up to ';', so the example gives "I", "[J" and "Ljava/lang/String;".
        for (int i = 1; i < descriptor.length() && descriptor.charAt(i) != ')';) {
            int start = i;
            while (descriptor.charAt(i) == '[') {
                i++;
            }
            i = descriptor.charAt(i) == 'L' ? descriptor.indexOf(';', i) + 1 : i + 1;
            result.add(descriptor.substring(start, i));
        }
        return result;
    }
}
