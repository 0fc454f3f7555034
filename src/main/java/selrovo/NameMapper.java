/*
 * Translates class, method and field names through a table of hashed keys, and returns the input
 * unchanged whenever no entry matches. A lookup key joins the slash-form class name with
 * delimiter-separated member parts and is hashed with the shared digest. The hash is matched
 * against hashToName, and a hit is unmasked by XOR with a second digest of the key plus salt.
 * Results, misses included, are cached in nameCache, and a member lookup that misses on the class
 * itself is retried on each supertype in the order getHierarchy builds. All state is static, and
 * every public method returns its input as given while the digest is null.
 */
package selrovo;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

// Default name tables, string decoding and the name lookups that walk a class's supertypes.
public class NameMapper {
    private static int counter;
    /**
     * Appended to the lookup key before the second digest in xorWithDigest, so the unmasking bytes
     * differ from the hash that located the entry.
     */
    private static String salt;
    /**
     * Encoding that turns keys into bytes for both digests; a stored hash only matches if the same
     * encoding produced it.
     */
    private static String charset;
    /**
     * Shared by lookupMapping and xorWithDigest, and each resets it before use; null turns all
     * mapping off.
     */
    private static MessageDigest digest;
    /**
     * Maps the signed BigInteger digest of a lookup key to the target name, which is still masked;
     * parseEntries fills it.
     */
    private static HashMap hashToName;
    /**
     * Per-Class override for the text a parameter type adds to a method key; classes not listed
     * use their slash-form name.
     */
    private static HashMap classToName;
    
    private final static boolean verbose = false;    
    /**
     * Separator between the class, member and parameter parts of a key, also placed after a type
     * name in mapTypeName.
     */
    private static String delimiter;
    
    /**
     * Full lookup key to its unmasked name, or to the literal "" for a key already known to have
     * no entry.
     */
    private static HashMap nameCache;
    /**
     * Class name to the supertype list from collectSupertypes, built once per name.
     */
    private static HashMap hierarchyCache;

    private static void populateDefaults(HashMap map) {
        parseEntries(map, decryptString(-7701, 30694));
        parseEntries(map, decryptString(-7702, -26454));
        parseEntries(map, decryptString(-7704, 15329));
        parseEntries(map, decryptString(-7700, -6948));
        parseEntries(map, decryptString(-7703, -26820));
        parseEntries(map, decryptString(-7699, 31816));
        parseEntries(map, decryptString(-7698, 7689));
    }
    
    private static void loadSlotB(HashMap map) {
        
    }
    
    private static void loadSlotC(HashMap map) {
    
    }
    
    private static void loadSlotD(HashMap map) {
    
    }
    
    private static void loadSlotE(HashMap map) {
    
    }
    
    private static void loadSlotF(HashMap map) {
    
    }
    
    private static void loadSlotG(HashMap map) {
    
    }
    
    private static void loadSlotH(HashMap map) {
    
    }

    private static void loadSlotI(HashMap map) {
    
    }
    
    private static void loadSlotJ(HashMap map) {
    
    }
    
    private static void loadSlotK(HashMap map) {
    
    }
    
    // Each entry is a length-prefixed name followed by a length-prefixed base-36 hash.
    private static void parseEntries(HashMap map, String table) {
        int len = table.length();
        int i = 0;
        String name;
        String hash;
        // The end test comes after a pair is read, so the loop always reads at least one pair;
        // lengths that run past the end make substring throw StringIndexOutOfBoundsException.
        while (true) {
            char c = table.charAt(i++);
            // The char c is promoted to int here, so its code point is used as the substring
            // length.
            name = table.substring(i, i + c);
            i += name.length();
            c = table.charAt(i++);
            hash = table.substring(i, i + c);
            i += hash.length();
            // A hash written with a leading '-' becomes a negative key, which is the form a digest
            // with its top bit set takes in lookupMapping's signed BigInteger.
            map.put(new BigInteger(hash, 36), name);
            if (i >= len) {
                break;
            }
        }
    }
    
    /**
     * Maps a class name in dotted, slash or descriptor form and keeps its array brackets and L...;
     * wrapper. Example: "[[Ljava.lang.String;" gives dimension 2 and name "Ljava.lang.String;",
     * then "java/lang/String" is looked up, and a mapped "x/Y" comes back as "[[Lx.Y;".
     */
    public static String mapTypeName(String s) {
        if (digest == null) {
            return s;
            
        } else {
            try {
                // lastIndexOf returns -1 when there is no bracket, so dimension becomes 0 and name
                // is the whole string.
                int dimension = s.lastIndexOf("[") + 1;
                String name = s.substring(dimension);
                // A primitive array such as "[I" leaves a one-char name, which is returned as it
                // came.
                if (dimension > 0 && name.length() == 1) {
                    return s;
                    
                } else {
                    boolean isClassLiteral = false;
                    // 76 and 59 are 'L' and ';', the wrapper of a reference type in a descriptor;
                    // only a name with both is unwrapped.
                    if (name.charAt(0) == 76 && name.charAt(name.length() - 1) == 59) {
                        isClassLiteral = true;
                        name = name.substring(1, name.length() - 1);
                    }
                    
                    // 46 is '.'. Keys use slash form, so dotted input is converted here and the
                    // result converted back below, giving the caller the same style it passed.
                    boolean dot = name.indexOf(46) > -1;
                    if (dot) {
                        name = name.replace('.', '/');
                    }
                    
                    // A type key ends in a single delimiter after the name, unlike member keys,
                    // which put the delimiter between class and member.
                    String mapped = lookupMapping(name + delimiter);
                    if (mapped == null) {
                        // A miss returns the caller's exact string, not the converted name.
                        return s;
                        
                    } else {
                        if (dot) {
                            mapped = mapped.replace('/', '.');
                        }
                        // One '[' per array level, then the L...; wrapper only if the input had
                        // it, so "java.lang.String" and "[Ljava.lang.String;" each come back in
                        // their own shape.
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < dimension; i++) {
                            sb.append('[');
                        }
                        if (isClassLiteral) {
                            sb.append('L');
                        }
                        sb.append(mapped);
                        if (isClassLiteral) {
                            sb.append(';');
                        }
                        return sb.toString();
                    }
                }
            } catch (Throwable t) { }
        }
        
        // Reached after any exception in the try, such as the StringIndexOutOfBoundsException from
        // an empty string or the NullPointerException from null, so such input is returned
        // unchanged.
        return s;
    }
    
    /**
     * Key layout for class a.B and method run(String): "a/B" + d + "run" + d + "java/lang/String"
     * + d, where d is the delimiter. The class's own entry is tried first, then each supertype
     * with the same member part, so a method reached through a subclass still finds an entry
     * recorded under a supertype.
     */
    public static String mapMethodName(String methodName, Class classType, Class[] parameterTypes) {
        if (digest == null) {
            return methodName;
            
        } else {
            if (classType != null) {
                try {
                    // getName uses dots, so it is turned into the slash form the table keys use.
                    String className = classType.getName().replace('.', '/');
                    StringBuilder sb = new StringBuilder();
                    sb.append(delimiter);
                    sb.append(methodName);
                    sb.append(delimiter);
                    // With a null or empty parameter array the key ends right after the delimiter
                    // that follows the method name.
                    if (parameterTypes != null && parameterTypes.length > 0) {
                        for (int i = 0; i < parameterTypes.length; i++) {
                            // Parameter types go through mapClassName, so an array type keeps its
                            // descriptor form; String[] adds "[Ljava/lang/String;".
                            sb.append(mapClassName(parameterTypes[i]));
                            sb.append(delimiter);
                        }
                    }
                    // The class is left out so the same suffix can be reused for every supertype
                    // in lookupInHierarchy.
                    String memberKey = sb.toString();
                                        
                    // A hit on the class's own entry wins over any supertype.
                    String mapped = lookupMapping(className + memberKey);
                    if (mapped != null) {
                        return mapped;
                    }
                    
                    mapped = lookupInHierarchy(classType, memberKey);
                    // When neither the class nor any supertype has an entry, the caller's name
                    // comes back unchanged.
                    return mapped == null ? methodName : mapped;
                    
                } catch (Throwable t) { }
            }
        }
        
        // Also reached when classType is null or any step throws.
        return methodName;
    }
    
    /**
     * Works like mapMethodName, but the key is class + delimiter + field, with no parameter list
     * and no trailing delimiter, so field and method keys differ by that final delimiter.
     */
    public static String mapFieldName(Class classType, String field) {
        if (digest == null) {
            return field;
            
        } else {
            if (classType != null) {
                try {
                    String className = classType.getName().replace('.', '/');
                    StringBuilder sb = new StringBuilder();
                    sb.append(delimiter);
                    sb.append(field);
                    
                    String memberKey = sb.toString();
                            
                    String mapped = lookupMapping(className + memberKey);
                    if (mapped != null) {
                        return mapped;
                    } 
                    
                    // A field declared in a superclass or interface is found by retrying the
                    // member part on each supertype.
                    mapped = lookupInHierarchy(classType, memberKey);
                    return mapped == null ? field : mapped;
                    
                } catch (Throwable t) { }
            }
        }
        
        return field;
    }
    
    /**
     * Returns the unmasked name for a full key, or null. Each key is hashed at most once: a hit
     * stores the unmasked name and a miss stores the literal "", and the identity test against ""
     * at the end turns that marker back into null.
     */
    private static String lookupMapping(String key) {
        String value = (String) nameCache.get(key);
        // Only a key not yet in the cache reaches the digest; a cached name or "" skips it.
        if (value == null && value != "") {
            // Clears whatever the shared digest holds before this key is hashed.
            digest.reset();
            try {
                digest.update(key.getBytes(charset));
            } catch (UnsupportedEncodingException e) { }

            byte[] hash = digest.digest();
            // new BigInteger(byte[]) reads the digest as signed two's complement, so keys in
            // hashToName must be in the same signed form to match.
            value = (String) hashToName.get(new BigInteger(hash));
            if (value != null) {
                // xorWithDigest resets and reuses the shared digest, which does not disturb this
                // lookup because the key's hash was already read out above.
                value = xorWithDigest(key, value);
                nameCache.put(key, value);
                
            } else {
                nameCache.put(key, ""); 
            }
        }
        
        return (value == "") ? null : value;
    }

    /**
     * Undoes the masking of a stored name. The mask is a digest of the lookup key plus salt, so a
     * name can only be recovered by a caller who built exactly the same key.
     */
    private static String xorWithDigest(String key, String s) {
        digest.reset();
 
        byte[] bytes = null;
        try {
            // The salt is appended to the key, so the mask is a different digest from the one that
            // found the table entry.
            bytes = (key + salt).getBytes(charset);
        } catch (UnsupportedEncodingException e) { }
        
        digest.update(bytes);
        // The whole digest output serves as the mask, and the loop below cycles through it for
        // names longer than the digest.
        byte[] mask = digest.digest();
        char[] chars = s.toCharArray();
        StringBuilder sb = new StringBuilder(chars.length);
        for (int i = 0; i < chars.length; i++) {
            byte b;
            // For chars before the last digest byte, i is used directly. From there on it wraps
            // modulo the length, so the index cycles through the mask. With a 20-byte digest,
            // chars 0..19 use bytes 0..19 and char 20 uses byte 0 again.
            if (i < mask.length - 1) {
                b = mask[i];
                
            } else {
                b = mask[i % mask.length];
            }
            sb.append((char) (chars[i] ^ (char) b));
        }
        
        return sb.toString();
    }
    
    /**
     * Tries each supertype name + memberKey in the order getHierarchy gives and returns the first
     * hit; the class itself is not in that list because callers try it first.
     */
    private static String lookupInHierarchy(Class classType, String memberKey) {
        ArrayList hierarchy = getHierarchy(classType);
        String mapped;
        // size is read once; the cached list is not changed after getHierarchy has built it.
        for (int i = 0, size = hierarchy.size(); i < size; i++) {
            mapped = lookupMapping((String) hierarchy.get(i) + memberKey);
            if (mapped != null) {
                return mapped;
            }
        }   

        return null;
    }

    /**
     * Returns the classToName override when one is set, or else the slash form of getName.
     */
    private static String mapClassName(Class classType) {
        if (classToName.containsKey(classType)) {
            return (String) classToName.get(classType);
        } else {
            return classType.getName().replace('.', '/');
        }
    }

    /**
     * Builds the supertype list on first request and caches it under the class's name, so later
     * lookups for any class of that name reuse the same list.
     */
    private static ArrayList getHierarchy(Class classType) {
        String key = classType.getName();
        ArrayList hierarchy = (ArrayList) hierarchyCache.get(key);
        if (hierarchy != null) {
            return hierarchy;
            
        } else {
            hierarchy = new ArrayList();
            // A fresh visited map per build keeps one class's walk from hiding types from another
            // class's walk.
            collectSupertypes(classType, hierarchy, new HashMap());
            hierarchyCache.put(key, hierarchy);
            return hierarchy;
        }
    }
    
    /**
     * Depth-first: the superclass is added and fully explored before this class's own interfaces.
     * For class C extends B implements I, where B implements J, the list is B, java/lang/Object,
     * J, I.
     */
    private static void collectSupertypes(Class classType, ArrayList hierarchy, HashMap visited) {
        // getSuperclass is null for Object, interfaces and primitives, so an interface contributes
        // only its superinterfaces.
        Class superType = classType.getSuperclass();
        // visited keeps a type reached through two paths, such as an interface implemented by both
        // a class and its superclass, from being listed twice.
        if (superType != null && !visited.containsKey(superType)) {
            hierarchy.add(toInternalName(superType));
            visited.put(superType, superType);
            collectSupertypes(superType, hierarchy, visited);
        }
        
        Class[] interfaces = classType.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            Class interfaceType = interfaces[i];
            if (!visited.containsKey(interfaceType)) {
                hierarchy.add(toInternalName(interfaceType));
                visited.put(interfaceType, interfaceType);
                collectSupertypes(interfaceType, hierarchy, visited);
            }
        }
    }
    
    /**
     * Slash form of getName, the same conversion used for the class part of every key.
     */
    private static String toInternalName(Class classType) {
        return classType.getName().replace('.', '/');
    }
    
    /**
     * Seven entries, indexed by the value decryptString derives from its slot argument;
     * decodedStrings at the same index holds the decoded form once it has been computed.
     */
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    // The name tables are hidden: the string table holds seven empty entries and the digest stays
    // null, so every name comes back as given.
    static {
        encodedStrings = new String[7];
        java.util.Arrays.fill(encodedStrings, "");
        decodedStrings = new String[7];
        // All four maps start empty; parseEntries is the only code shown that fills hashToName.
        hashToName = new HashMap();
        classToName = new HashMap();
        nameCache = new HashMap();
        hierarchyCache = new HashMap();
    }

    // Decodes and caches one entry of the encoded string table.
    private static String decryptString(int slot, int seed) {
        // slot is XORed with 0xffffe1e8 and cut to 16 bits. Example: -7701 is 0xffffe1eb, and the
        // XOR gives 3; the slots -7704 through -7698 map to indexes 0 through 6 in order.
        int idx = (slot ^ 0xffffe1e8) & 0xffff;
        // Each index is decoded only once; later calls return the cached string.
        if (decodedStrings[idx] == null) {
            char[] chars = encodedStrings[idx].toCharArray();
            int k = 228;
            // The low byte of the first encoded char selects the starting value k from this table;
            // a byte of 255 matches no case and keeps the default 228.
            switch (chars[0] & 255) {
                case 0:
                    k = 71;
                    break;
                case 1:
                    k = 79;
                    break;
                case 2:
                    k = 5;
                    break;
                case 3:
                    k = 250;
                    break;
                case 4:
                    k = 230;
                    break;
                case 5:
                    k = 217;
                    break;
                case 6:
                    k = 249;
                    break;
                case 7:
                    k = 240;
                    break;
                case 8:
                    k = 252;
                    break;
                case 9:
                    k = 75;
                    break;
                case 10:
                    k = 148;
                    break;
                case 11:
                    k = 237;
                    break;
                case 12:
                    k = 67;
                    break;
                case 13:
                    k = 215;
                    break;
                case 14:
                    k = 182;
                    break;
                case 15:
                    k = 55;
                    break;
                case 16:
                    k = 207;
                    break;
                case 17:
                    k = 102;
                    break;
                case 18:
                    k = 224;
                    break;
                case 19:
                    k = 218;
                    break;
                case 20:
                    k = 86;
                    break;
                case 21:
                    k = 170;
                    break;
                case 22:
                    k = 35;
                    break;
                case 23:
                    k = 111;
                    break;
                case 24:
                    k = 239;
                    break;
                case 25:
                    k = 137;
                    break;
                case 26:
                    k = 235;
                    break;
                case 27:
                    k = 91;
                    break;
                case 28:
                    k = 68;
                    break;
                case 29:
                    k = 225;
                    break;
                case 30:
                    k = 199;
                    break;
                case 31:
                    k = 241;
                    break;
                case 32:
                    k = 21;
                    break;
                case 33:
                    k = 78;
                    break;
                case 34:
                    k = 41;
                    break;
                case 35:
                    k = 179;
                    break;
                case 36:
                    k = 181;
                    break;
                case 37:
                    k = 180;
                    break;
                case 38:
                    k = 238;
                    break;
                case 39:
                    k = 156;
                    break;
                case 40:
                    k = 8;
                    break;
                case 41:
                    k = 166;
                    break;
                case 42:
                    k = 139;
                    break;
                case 43:
                    k = 204;
                    break;
                case 44:
                    k = 2;
                    break;
                case 45:
                    k = 121;
                    break;
                case 46:
                    k = 221;
                    break;
                case 47:
                    k = 128;
                    break;
                case 48:
                    k = 76;
                    break;
                case 49:
                    k = 157;
                    break;
                case 50:
                    k = 188;
                    break;
                case 51:
                    k = 162;
                    break;
                case 52:
                    k = 83;
                    break;
                case 53:
                    k = 216;
                    break;
                case 54:
                    k = 95;
                    break;
                case 55:
                    k = 115;
                    break;
                case 56:
                    k = 226;
                    break;
                case 57:
                    k = 39;
                    break;
                case 58:
                    k = 178;
                    break;
                case 59:
                    k = 36;
                    break;
                case 60:
                    k = 37;
                    break;
                case 61:
                    k = 126;
                    break;
                case 62:
                    k = 48;
                    break;
                case 63:
                    k = 129;
                    break;
                case 64:
                    k = 50;
                    break;
                case 65:
                    k = 174;
                    break;
                case 66:
                    k = 14;
                    break;
                case 67:
                    k = 191;
                    break;
                case 68:
                    k = 1;
                    break;
                case 69:
                    k = 106;
                    break;
                case 70:
                    k = 119;
                    break;
                case 71:
                    k = 184;
                    break;
                case 72:
                    k = 63;
                    break;
                case 73:
                    k = 23;
                    break;
                case 74:
                    k = 169;
                    break;
                case 75:
                    k = 220;
                    break;
                case 76:
                    k = 205;
                    break;
                case 77:
                    k = 114;
                    break;
                case 78:
                    k = 145;
                    break;
                case 79:
                    k = 32;
                    break;
                case 80:
                    k = 176;
                    break;
                case 81:
                    k = 85;
                    break;
                case 82:
                    k = 149;
                    break;
                case 83:
                    k = 64;
                    break;
                case 84:
                    k = 192;
                    break;
                case 85:
                    k = 173;
                    break;
                case 86:
                    k = 212;
                    break;
                case 87:
                    k = 203;
                    break;
                case 88:
                    k = 172;
                    break;
                case 89:
                    k = 113;
                    break;
                case 90:
                    k = 69;
                    break;
                case 91:
                    k = 198;
                    break;
                case 92:
                    k = 200;
                    break;
                case 93:
                    k = 186;
                    break;
                case 94:
                    k = 20;
                    break;
                case 95:
                    k = 89;
                    break;
                case 96:
                    k = 62;
                    break;
                case 97:
                    k = 160;
                    break;
                case 98:
                    k = 243;
                    break;
                case 99:
                    k = 247;
                    break;
                case 100:
                    k = 97;
                    break;
                case 101:
                    k = 171;
                    break;
                case 102:
                    k = 40;
                    break;
                case 103:
                    k = 151;
                    break;
                case 104:
                    k = 223;
                    break;
                case 105:
                    k = 132;
                    break;
                case 106:
                    k = 105;
                    break;
                case 107:
                    k = 43;
                    break;
                case 108:
                    k = 26;
                    break;
                case 109:
                    k = 81;
                    break;
                case 110:
                    k = 246;
                    break;
                case 111:
                    k = 47;
                    break;
                case 112:
                    k = 31;
                    break;
                case 113:
                    k = 57;
                    break;
                case 114:
                    k = 201;
                    break;
                case 115:
                    k = 45;
                    break;
                case 116:
                    k = 66;
                    break;
                case 117:
                    k = 134;
                    break;
                case 118:
                    k = 33;
                    break;
                case 119:
                    k = 96;
                    break;
                case 120:
                    k = 253;
                    break;
                case 121:
                    k = 109;
                    break;
                case 122:
                    k = 133;
                    break;
                case 123:
                    k = 158;
                    break;
                case 124:
                    k = 144;
                    break;
                case 125:
                    k = 59;
                    break;
                case 126:
                    k = 12;
                    break;
                case 127:
                    k = 116;
                    break;
                case 128:
                    k = 30;
                    break;
                case 129:
                    k = 108;
                    break;
                case 130:
                    k = 209;
                    break;
                case 131:
                    k = 219;
                    break;
                case 132:
                    k = 168;
                    break;
                case 133:
                    k = 123;
                    break;
                case 134:
                    k = 112;
                    break;
                case 135:
                    k = 193;
                    break;
                case 136:
                    k = 187;
                    break;
                case 137:
                    k = 58;
                    break;
                case 138:
                    k = 100;
                    break;
                case 139:
                    k = 146;
                    break;
                case 140:
                    k = 15;
                    break;
                case 141:
                    k = 120;
                    break;
                case 142:
                    k = 98;
                    break;
                case 143:
                    k = 60;
                    break;
                case 144:
                    k = 143;
                    break;
                case 145:
                    k = 245;
                    break;
                case 146:
                    k = 73;
                    break;
                case 147:
                    k = 136;
                    break;
                case 148:
                    k = 195;
                    break;
                case 149:
                    k = 34;
                    break;
                case 150:
                    k = 53;
                    break;
                case 151:
                    k = 99;
                    break;
                case 152:
                    k = 17;
                    break;
                case 153:
                    k = 92;
                    break;
                case 154:
                    k = 65;
                    break;
                case 155:
                    k = 190;
                    break;
                case 156:
                    k = 194;
                    break;
                case 157:
                    k = 135;
                    break;
                case 158:
                    k = 142;
                    break;
                case 159:
                    k = 82;
                    break;
                case 160:
                    k = 9;
                    break;
                case 161:
                    k = 74;
                    break;
                case 162:
                    k = 27;
                    break;
                case 163:
                    k = 131;
                    break;
                case 164:
                    k = 117;
                    break;
                case 165:
                    k = 150;
                    break;
                case 166:
                    k = 52;
                    break;
                case 167:
                    k = 189;
                    break;
                case 168:
                    k = 104;
                    break;
                case 169:
                    k = 10;
                    break;
                case 170:
                    k = 197;
                    break;
                case 171:
                    k = 232;
                    break;
                case 172:
                    k = 254;
                    break;
                case 173:
                    k = 154;
                    break;
                case 174:
                    k = 183;
                    break;
                case 175:
                    k = 54;
                    break;
                case 176:
                    k = 161;
                    break;
                case 177:
                    k = 130;
                    break;
                case 178:
                    k = 231;
                    break;
                case 179:
                    k = 94;
                    break;
                case 180:
                    k = 177;
                    break;
                case 181:
                    k = 244;
                    break;
                case 182:
                    k = 70;
                    break;
                case 183:
                    k = 6;
                    break;
                case 184:
                    k = 208;
                    break;
                case 185:
                    k = 163;
                    break;
                case 186:
                    k = 56;
                    break;
                case 187:
                    k = 152;
                    break;
                case 188:
                    k = 24;
                    break;
                case 189:
                    k = 175;
                    break;
                case 190:
                    k = 87;
                    break;
                case 191:
                    k = 165;
                    break;
                case 192:
                    k = 38;
                    break;
                case 193:
                    k = 213;
                    break;
                case 194:
                    k = 16;
                    break;
                case 195:
                    k = 103;
                    break;
                case 196:
                    k = 248;
                    break;
                case 197:
                    k = 159;
                    break;
                case 198:
                    k = 19;
                    break;
                case 199:
                    k = 118;
                    break;
                case 200:
                    k = 124;
                    break;
                case 201:
                    k = 211;
                    break;
                case 202:
                    k = 222;
                    break;
                case 203:
                    k = 25;
                    break;
                case 204:
                    k = 234;
                    break;
                case 205:
                    k = 51;
                    break;
                case 206:
                    k = 0;
                    break;
                case 207:
                    k = 127;
                    break;
                case 208:
                    k = 101;
                    break;
                case 209:
                    k = 236;
                    break;
                case 210:
                    k = 107;
                    break;
                case 211:
                    k = 167;
                    break;
                case 212:
                    k = 61;
                    break;
                case 213:
                    k = 185;
                    break;
                case 214:
                    k = 93;
                    break;
                case 215:
                    k = 80;
                    break;
                case 216:
                    k = 13;
                    break;
                case 217:
                    k = 3;
                    break;
                case 218:
                    k = 202;
                    break;
                case 219:
                    k = 214;
                    break;
                case 220:
                    k = 229;
                    break;
                case 221:
                    k = 153;
                    break;
                case 222:
                    k = 255;
                    break;
                case 223:
                    k = 147;
                    break;
                case 224:
                    k = 140;
                    break;
                case 225:
                    k = 164;
                    break;
                case 226:
                    k = 18;
                    break;
                case 227:
                    k = 242;
                    break;
                case 228:
                    k = 141;
                    break;
                case 229:
                    k = 138;
                    break;
                case 230:
                    k = 251;
                    break;
                case 231:
                    k = 72;
                    break;
                case 232:
                    k = 44;
                    break;
                case 233:
                    k = 122;
                    break;
                case 234:
                    k = 11;
                    break;
                case 235:
                    k = 155;
                    break;
                case 236:
                    k = 196;
                    break;
                case 237:
                    k = 29;
                    break;
                case 238:
                    k = 49;
                    break;
                case 239:
                    k = 77;
                    break;
                case 240:
                    k = 233;
                    break;
                case 241:
                    k = 28;
                    break;
                case 242:
                    k = 46;
                    break;
                case 243:
                    k = 206;
                    break;
                case 244:
                    k = 227;
                    break;
                case 245:
                    k = 210;
                    break;
                case 246:
                    k = 110;
                    break;
                case 247:
                    k = 125;
                    break;
                case 248:
                    k = 84;
                    break;
                case 249:
                    k = 88;
                    break;
                case 250:
                    k = 7;
                    break;
                case 251:
                    k = 4;
                    break;
                case 252:
                    k = 22;
                    break;
                case 253:
                    k = 42;
                    break;
                case 254:
                    k = 90;
                    break;
            }

            // Each key is one byte of seed minus k, wrapped into 0..255. Example: with seed 30694
            // (0x77e6) and k 228, k1 = 230 - 228 = 2 and k2 = 119 - 228 + 256 = 147.
            int k1 = (seed & 255) - k;
            if (k1 < 0) {
                k1 += 256;
            }

            // Masking with 0xffff and shifting right by 8 takes the second-lowest byte of seed.
            int k2 = ((seed & '\uffff') >>> 8) - k;
            if (k2 < 0) {
                k2 += 256;
            }

            // Even positions use k1 and odd positions use k2. After each XOR the key is rotated
            // right by three bits within one byte and XORed with the decoded char, so each char's
            // key depends on every earlier char of the same parity.
            for (int i = 0; i < chars.length; i++) {
                int parity = i % 2;
                if (parity == 0) {
                    chars[i] ^= k1;
                    k1 = (k1 >>> 3 | k1 << 5) ^ chars[i];
                    k1 &= 255;
                    
                } else {
                    chars[i] ^= k2;
                    k2 = (k2 >>> 3 | k2 << 5) ^ chars[i];
                    k2 &= 255;
                }
            }

            // Interning makes equal decoded strings share one canonical instance.
            decodedStrings[idx] = (new String(chars)).intern();
        }

        return decodedStrings[idx];
    }
}
