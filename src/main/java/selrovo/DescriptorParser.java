package selrovo;

/** Reads method descriptors. */
public final class DescriptorParser {
    private DescriptorParser() {
    }

    /** The number of parameters a method descriptor such as "(I[JLjava/lang/String;)V" declares. */
    public static int countParameters(String descriptor) {
        int count = 0;
        int i = 1;
        while (descriptor.charAt(i) != ')') {
            while (descriptor.charAt(i) == '[') {
                i++;
            }
            if (descriptor.charAt(i) == 'L') {
                i = descriptor.indexOf(';', i);
            }
            i++;
            count++;
        }
        return count;
    }
}
