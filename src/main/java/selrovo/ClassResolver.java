package selrovo;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Resolves class and member names against a {@link ClassContext}.
 *
 * <p>A {@code ClassResolver} fronts a {@link ClassContext} with:</p>
 * <ul>
 *   <li>name→class lookup (including nested-class and package
 *       fallbacks, described below),</li>
 *   <li>member and method overload resolution, and</li>
 *   <li>helpers for converting between slash and dotted names,
 *       building array types, and primitive-type mappings.</li>
 * </ul>
 *
 * <p>A global {@link WeakHashMap} keyed by context gives each
 * {@link ClassContext} a name cache that is shared by all resolvers
 * working on that context.</p>
 *
 * <h3>loadClass fallback strategy</h3>
 * <p>{@link #loadClass} first tries the full name via
 * {@link ClassContext#getClassInfo}.  On a miss, unless
 * {@code checkInner} is set, it replaces the rightmost dots with
 * {@code $} one by one, looking for a nested class.  If that fails too,
 * a name without a package is tried in each known package.  A final
 * failure is recorded in the cache so later lookups fail at once.</p>
 */
public class ClassResolver implements TypeLookup {

	private static final int EXACT_MATCH = 0;
	private static final int NO_MATCH = -1;

	private ClassContext repository;

	/**
	 * Cache of class names mapped to the names of the classes they
	 * resolved to.  Names that could not be resolved are mapped to a
	 * marker string.
	 */
	private Hashtable nameCache = null;
	/** Decoded eagerly when the class is initialised. */
	private static final String PRELOADED_TEXT;
	/** Mapping of {@link ClassContext} to a {@link WeakReference} to its name cache, so cached names are reclaimed when the context is unreachable.  */
	private static WeakHashMap lookupCache;
	private static final String[] encodedStrings;
	private static final String[] decodedStrings;

	public ClassResolver(ClassContext repository) {
		this.repository = repository;
	}

	public ClassContext getRepository() {
		return this.repository;
	}

	private static void failDecoder() throws VisitException {
		throw new VisitException(decodeString(22792, -10373));
	}

	// -----------------------------------------------------------------
	// Method resolution -- finds the best-matching MemberInfo.
	//
	// Overload scoring:
	// Each candidate method is assigned a *score* that reflects how
	// closely its parameter types match the arguments at the call
	// site.  A score of 0 means every parameter matched exactly; each
	// widening or subclass step adds one.  -1 means the candidate does
	// not match at all.
	// -----------------------------------------------------------------

	public MemberMatch resolveMethod(ClassInfo classInfo, ClassInfo parentClass, MemberInfo memberInfo, String name, int[] argKinds, int[] argDims, String[] argClasses) throws VisitException {
		// Try the already known member first.
		MemberMatch match = null;
		if (memberInfo != null && classInfo == parentClass && memberInfo.getName().equals(name)) {
			int code = matchDescriptor(memberInfo.getDescriptor() /* JVM descriptor */, argKinds, argDims, argClasses);
			if (code != NO_MATCH) {
				// memberInfo is candidate
				match = new MemberMatch(classInfo, memberInfo, code);
				if (code == EXACT_MATCH) {
					// EXACT; stop immediately.
					return match;
				}
			}
		}
		// Search the class hierarchy.
		MemberMatch found = searchMethods(classInfo, name, argKinds, argDims, argClasses, match != null);
		if (found != null) {
			return found;
		}
		return match;
	}

	private MemberMatch searchMethods(ClassInfo classInfo, String name, int[] argKinds, int[] argDims, String[] argClasses, boolean exactOnly) throws VisitException {
		MemberMatch match = null;
		ClassBody body = classInfo.getBody();
		if (body != null) {
			List methods = body.getMethods();
			int mc = methods.size();
			for (int i = 0; i < mc; i++) {
				MemberInfo mi = (MemberInfo) methods.get(i);
				// bridge methods (0x40) are skipped
				if (mi.getName().equals(name) && (mi.getAccessFlags() & 0x40) == 0) {
					int code = matchDescriptor(mi.getDescriptor(), argKinds, argDims, argClasses);
					if (code != NO_MATCH) {
						MemberMatch candidate = new MemberMatch(classInfo, mi, code);
						if (code == EXACT_MATCH) {
							return candidate;
						}
						if (match == null || match.score > code) {
							match = candidate;
						}
					}
				}
			}
		}
		if (exactOnly) {
			match = null;
		} else if (match != null) {
			return match;
		}
		boolean isInterface = AccessFlags.isInterface(classInfo.getAccessFlags());
		try {
			if (!isInterface) {
				// search superclass
				ClassInfo superInfo = classInfo.getSuperclass();
				if (superInfo != null) {
					MemberMatch found = searchMethods(superInfo, name, argKinds, argDims, argClasses, exactOnly);
					if (found != null) {
						return found;
					}
				}
			}
		} catch (InvalidCodeException e) {
			;
		}
		try {
			// search interfaces
			ClassInfo[] interfaces = classInfo.getInterfaces();
			MemberMatch found;
			for (int i2 = 0; i2 < interfaces.length; i2++) {
				found = searchMethods(interfaces[i2], name, argKinds, argDims, argClasses, exactOnly);
				if (found != null) {
					return found;
				}
			}
			if (isInterface) {
				// search superclass (for interfaces)
				ClassInfo superInfo = classInfo.getSuperclass();
				if (superInfo != null) {
					found = searchMethods(superInfo, name, argKinds, argDims, argClasses, exactOnly);
					if (found != null) {
						return found;
					}
				}
			}
		} catch (InvalidCodeException e) {
			return match;
		}
		return match;
	}

	/**
	 * Compares the arguments at a call site against a JVM method
	 * descriptor, producing a match score.
	 *
	 * <p>{@code argKinds} holds the type code of each argument,
	 * {@code argDims} its array dimension count and {@code argClasses} its
	 * class name.  Returns {@link #EXACT_MATCH} for an exact match, a
	 * larger value for a match that needs conversions, and
	 * {@link #NO_MATCH} when the descriptor does not fit.</p>
	 */
	private int matchDescriptor(String descriptorInfo, int[] argKinds, int[] argDims, String[] argClasses) throws VisitException {
		int best = 0;
		int slot = 1; // skip the opening '('
		int count = argKinds.length;
		if (count != DescriptorParser.countParameters(descriptorInfo)) {
			return NO_MATCH;
		}
		int end = descriptorInfo.length();
		int pnum = 0;

		while (slot < end) {
			char cc = descriptorInfo.charAt(slot++);
			if (cc == ')') {
				return (pnum == count ? best : NO_MATCH);
			}
			if (pnum >= count) {
				return NO_MATCH;
			}
			int dim = 0;
			while (cc == '[') {
				++dim;
				cc = descriptorInfo.charAt(slot++);
			}
			int pc = argKinds[pnum];
			if (pc == 412) {
				// null argument: fits any class or array parameter
				if (dim == 0 && cc != 'L') {
					return NO_MATCH;
				}
				if (cc == 'L') {
					slot = descriptorInfo.indexOf(';', slot) + 1;
				}
			} else if (argDims[pnum] != dim) {
				// differing array depth only fits one particular class parameter
				if (dim != 0 || cc != 'L' || !descriptorInfo.startsWith(decodeString(22791, -28176), slot)) {
					return NO_MATCH;
				}
				slot = descriptorInfo.indexOf(';', slot) + 1;
				++best;
				if (slot <= 0) {
					return NO_MATCH;
				}
			} else if (cc == 'L') { // class
				int cl = descriptorInfo.indexOf(';', slot);
				if (cl < 0 || pc != 307) {
					return NO_MATCH;
				}
				String cn = descriptorInfo.substring(slot, cl);
				if (!cn.equals(argClasses[pnum])) {
					ClassInfo argClass = findClass(argClasses[pnum]);
					try {
						if (!argClass.isSubclassOf(findClass(cn))) {
							return NO_MATCH;
						}
						++best;
					} catch (InvalidCodeException x) {
						++best;
					}
				}
				slot = cl + 1;
			} else {
				int code = descriptorCode(cc);
				if (code != pc) {
					// an int parameter also takes short, byte and char arguments
					if (code != 324 || (pc != 334 && pc != 303 && pc != 306)) {
						return NO_MATCH;
					}
					++best;
				}
			}
			++pnum;
		}
		return NO_MATCH;
	}

	// -----------------------------------------------------------------
	// Field (member) resolution.
	// -----------------------------------------------------------------

	public ResolvedMember resolveMember(String name, IdentifierNode field, Node node) throws ResolutionException {
		ClassInfo ci;
		String className = name;
		String fname = field.getName();
		try {
			ci = loadClass(toDottedName(className), true);
		} catch (VisitException x) {
			throw new ResolutionException(className + "" + fname, node);
		}
		try {
			return (ci.getMember(fname));
		} catch (InvalidCodeException e) {
			className = ci.getName();
			className = toSlashName(className);
			throw new ResolutionException(className + "" + fname, node);
		}
	}

	public ResolvedMember findMember(String className, IdentifierNode id) throws VisitException {
		// Slash names are translated to dotted names on entry.
		return (findMemberStrict(toDottedName(className), id));
	}

	public ResolvedMember findMemberStrict(String dottedName, IdentifierNode id) throws VisitException {
		ClassInfo ci = loadClass(dottedName, false);
		try {
			return (ci.getMember(id.getName()));
		} catch (InvalidCodeException e) {
			throw new VisitException(decodeString(22807, 19712) + id.getName());
		}
	}

	public ClassInfo findClassByChain(Composite cc) throws VisitException {
		return loadClass(TextBlock.join(cc, '.'), false);
	}


	public ClassInfo findClass(String cn) throws VisitException {
		return loadClass(toDottedName(cn), false);
	}

	public ClassInfo findClassByPath(TextBlock pc) throws VisitException {
		return resolveArrayClass(pc.getType(), pc.getOffset(), pc.getText());
	}

	// -----------------------------------------------------------------
	// Array type resolution.
	// -----------------------------------------------------------------

	public ClassInfo resolveArrayClass(int cc, int dc, String name) throws VisitException {
		String aclassName = "";
		if (cc == 307) { // class type
			ClassInfo ai = findClass(name);
			if (dc <= 0) {
				return ai;
			}
			aclassName = ai.getName();
		} else {
			aclassName = primitiveName(cc);
		}
		while (dc-- > 0)
			aclassName += decodeString(22794, -7380);
		return loadClass(aclassName, false);
	}

	static String primitiveName(int cc) throws VisitException {
		String cn = "";

		switch (cc) {
			case 301:
				cn = decodeString(22797, 4470);
				break;
			case 303:
				cn = decodeString(22798, 6814);
				break;
			case 306:
				cn = decodeString(22802, 29337);
				break;
			case 312:
				cn = decodeString(22787, -21696);
				break;
			case 317:
				cn = decodeString(22795, 18136);
				break;
			case 324:
				cn = decodeString(22789, 7311);
				break;
			case 326:
				cn = decodeString(22785, 9897);
				break;
			case 334:
				cn = decodeString(22790, -32063);
				break;
			case 344:
				cn = decodeString(22806, 27365);
				break;
			default:
				failDecoder();
				break;
		}
		return cn;
	}

	// -----------------------------------------------------------------
	// Class-file loading and caching.
	// -----------------------------------------------------------------

	public ClassInfo loadClass(String className, boolean checkInner) throws VisitException {
		Hashtable cache = getCache();
		Object cachedName = cache.get(className);
		if (cachedName == decodeString(22786, 17988)) {
			throw new VisitException(decodeString(22804, -4738) + className);
		} else if (cachedName != null) {
			try {
				return (repository.getClassInfo((String) cachedName));
			} catch (InvalidCodeException e) {
				;
			}
		}
		ClassInfo ci = null;
		try {
			ci = loadClassOrNested(className, checkInner);
		} catch (InvalidCodeException e) {
			// do the package shuffle
			ci = findInPackages(className);
		}
		cache.put(className, ci.getName());
		return ci;
	}

	public static synchronized int cacheSize() {
		return lookupCache.size();
	}

	private Hashtable getCache() {
		Hashtable cn = nameCache;
		if (cn == null) {
			synchronized (ClassResolver.class) {
				WeakReference ref = (WeakReference) lookupCache.get(repository);
				cn = (ref != null ? (Hashtable) ref.get() : null);
				if (cn == null) {
					cn = new Hashtable();
					lookupCache.put(repository, new WeakReference(cn));
				}
			}
			nameCache = cn;
		}
		return cn;
	}


	/**
	 * Fallback resolution for short class names (no dot in the name).
	 *
	 * <p>Attempts each package registered in the context (see
	 * {@link ClassContext#packageNames()}) in order, stopping at the
	 * first successful {@link ClassContext#getClassInfo} hit.  If
	 * nothing is found, the name is cached as unresolvable.</p>
	 *
	 * @return the resolved ClassInfo
	 * @throws VisitException if no match is found
	 */
	private ClassInfo findInPackages(String cn) throws VisitException {
		if (cn.indexOf('.') < 0) {
			// there is no package designation;
			// might be in a package...
			Iterator i = repository.packageNames();
			while (i.hasNext()) {
				String packageName = (String) i.next();
				String qualifiedName = packageName + '.' + cn;
				try {
					return (repository.getClassInfo(qualifiedName));
				} catch (InvalidCodeException e) {
					if (packageName.endsWith("" + cn)) {
						try {
							return (repository.getClassInfo(packageName));
						} catch (InvalidCodeException e2) {
							;
						}
					}
				}
			}
		}
		// negative cache last resort...
		getCache().put(cn, decodeString(22805, 22768));
		throw new VisitException(decodeString(22784, 29264) + cn); // give up!
	}

	private ClassInfo loadClassOrNested(String className, boolean checkInner) throws InvalidCodeException {
		ClassInfo info = null;
		do {
			try {
				info = repository.getClassInfo(className);
			} catch (InvalidCodeException e) {
				int dot = className.lastIndexOf('.');
				if (!checkInner && dot >= 0) {
					// retry as a nested class
					StringBuffer gname = new StringBuffer(className);
					gname.setCharAt(dot, '$');
					className = gname.toString();
				} else {
					throw e;
				}
			}
		} while (info == null);
		return info;
	}

	// -----------------------------------------------------------------
	// Convenience helpers.
	// -----------------------------------------------------------------

	public String classNameOf(Composite qcn) throws VisitException {
		if (qcn == null) {
			return null;
		}
		ClassInfo ci = findClassByChain(qcn);
		return toSlashName(ci.getName());
	}

	/** Returns the slash-separated name of the class that the given name resolves to. */

	public String internalNameOf(String fiqn) throws VisitException {
		if (fiqn == null) {
			return null;
		}
		ClassInfo ci = findClass(fiqn);
		return toSlashName(ci.getName());
	}

	// -----------------------------------------------------------------
	// Superclass query.
	// -----------------------------------------------------------------

	public static ClassInfo getSuperclass(ClassInfo info) throws VisitException {
		ClassInfo parent;
		try {
			parent = info.getSuperclass();
			if (parent != null) {
				return parent;
			}
		} catch (InvalidCodeException x) {
			;
		}
		throw new VisitException(decodeString(22796, -19764) + info.getName());
	}

	// -----------------------------------------------------------------
	// Lookup among the directly implemented interfaces.
	// -----------------------------------------------------------------

	public static ClassInfo findInnerClass(ClassInfo ci, String name) throws VisitException {
		try {
			ClassInfo[] iia = ci.getInterfaces();
			for (int i = 0; i < iia.length; i++) {
				if (iia[i].getName().equals(name)) {
					return iia[i];
				}
			}
		} catch (InvalidCodeException e) {
		}
		throw new VisitException(decodeString(22799, -18035) + name
				+ decodeString(22793, -4035) + ci.getName());
	}

	// -----------------------------------------------------------------
	// Static utilities.
	// -----------------------------------------------------------------

	public static String toSlashName(String dottedName) {
		return dottedName.replace('.', '/');
	}

	public static String toDottedName(String className) {
		return className.replace('/', '.');
	}

	public static int descriptorCode(char cc) throws VisitException {
		switch (cc) {
			case 'B':
				return 303;
			case 'C':
				return 306;
			case 'D':
				return 312;
			case 'F':
				return 317;
			case 'I':
				return 324;
			case 'J':
				return 326;
			case 'L':
			case '[':
				return 307;
			case 'S':
				return 334;
			case 'V':
				return 344;
			case 'Z':
				return 301;
			default:
				break;
		}
		failDecoder();
		return 344;
	}

	public static int modifierFlags(Composite mods) {
		int flags = 0;
		while (mods != null) {
			IntValue mod = (IntValue) mods.getHead();
			mods = mods.getTail();
			switch (mod.getValue()) {
				case 300:
					flags |= 0x400; // ACC_ABSTRACT
					break;
				case 315:
					flags |= 0x10; // ACC_FINAL
					break;
				case 330:
					flags |= 2; // ACC_PRIVATE
					break;
				case 331:
					flags |= 4; // ACC_PROTECTED
					break;
				case 332:
					flags |= 1; // ACC_PUBLIC
					break;
				case 335:
					flags |= 8; // ACC_STATIC
					break;
				case 338:
					flags |= 0x20; // ACC_SYNCHRONIZED
					break;
				case 342:
					flags |= 0x80; // ACC_TRANSIENT
					break;
				case 345:
					flags |= 0x40; // ACC_VOLATILE
					break;
				case 347:
					flags |= 0x800; // ACC_STRICT
					break;
				default:
					break;
			}
		}
		return flags;
	}

	static {
		// Unpack the encoded string table.
		String[] table = new String[21];
		int count = 0;
		java.lang.String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0005';
		int index = -1;
		int seed = 44;
		boolean lastPart = false;
		java.util.Arrays.fill(table, "");
		while (packedLength > 0) {
			index++;
			char[] chars = packed.substring(index, index + chunkLength).toCharArray();
			int pos = 0;
			do {
				int key;
				switch (pos % 7) {
					case 0:
						key = 49;
						break;
					case 1:
						key = 60;
						break;
					case 2:
						key = 76;
						break;
					case 3:
						key = 105;
						break;
					case 4:
						key = 53;
						break;
					case 5:
						key = 69;
						break;
					default:
						key = 59;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ (seed ^ key));
				pos++;
			} while (pos < chars.length);
			table[count++] = new String(chars).intern();
			if ((index += chunkLength) < packedLength) {
				chunkLength = packed.charAt(index);
				continue;
			}
			if (lastPart) {
				break;
			}
			packed = "";
			packedLength = "".length();
			chunkLength = '\t';
			index = -1;
			seed = 125;
			lastPart = true;
		}
		encodedStrings = table;
		decodedStrings = new String[21];
		PRELOADED_TEXT = decodeString(22788, -11140);
		lookupCache = new WeakHashMap<>();
	}

	private static String decodeString(int codeNumber, int extraOrKey) {
		int slot = (codeNumber ^ 0x5906) & 0xffff;
		// Strings are decoded lazily and kept for the next call.
		if (decodedStrings[slot] == null) {
			char[] chars = encodedStrings[slot].toCharArray();

			int tkey;
			switch ((chars.length > 0 ? chars[0] : 0) & 0xff) {
				case 0: tkey = 199; break;
				case 1: tkey = 50; break;
				case 2: tkey = 9; break;
				case 3: tkey = 173; break;
				case 4: tkey = 210; break;
				case 5: tkey = 150; break;
				case 6: tkey = 162; break;
				case 7: tkey = 184; break;
				case 8: tkey = 12; break;
				case 9: tkey = 174; break;
				case 10: tkey = 109; break;
				case 11: tkey = 72; break;
				case 12: tkey = 90; break;
				case 13: tkey = 138; break;
				case 14: tkey = 104; break;
				case 15: tkey = 251; break;
				case 16: tkey = 118; break;
				case 17: tkey = 39; break;
				case 18: tkey = 119; break;
				case 19: tkey = 22; break;
				case 20: tkey = 47; break;
				case 21: tkey = 70; break;
				case 22: tkey = 57; break;
				case 23: tkey = 171; break;
				case 24: tkey = 240; break;
				case 25: tkey = 156; break;
				case 26: tkey = 88; break;
				case 27: tkey = 82; break;
				case 28: tkey = 26; break;
				case 29: tkey = 163; break;
				case 30: tkey = 192; break;
				case 31: tkey = 141; break;
				case 32: tkey = 254; break;
				case 33: tkey = 239; break;
				case 34: tkey = 213; break;
				case 35: tkey = 128; break;
				case 36: tkey = 32; break;
				case 37: tkey = 8; break;
				case 38: tkey = 143; break;
				case 39: tkey = 196; break;
				case 40: tkey = 178; break;
				case 41: tkey = 159; break;
				case 42: tkey = 212; break;
				case 43: tkey = 18; break;
				case 44: tkey = 81; break;
				case 45: tkey = 86; break;
				case 46: tkey = 108; break;
				case 47: tkey = 155; break;
				case 48: tkey = 249; break;
				case 49: tkey = 180; break;
				case 50: tkey = 161; break;
				case 51: tkey = 40; break;
				case 52: tkey = 24; break;
				case 53: tkey = 23; break;
				case 54: tkey = 231; break;
				case 55: tkey = 237; break;
				case 56: tkey = 56; break;
				case 57: tkey = 46; break;
				case 58: tkey = 227; break;
				case 59: tkey = 16; break;
				case 60: tkey = 247; break;
				case 61: tkey = 55; break;
				case 62: tkey = 17; break;
				case 63: tkey = 182; break;
				case 64: tkey = 243; break;
				case 65: tkey = 73; break;
				case 66: tkey = 30; break;
				case 67: tkey = 144; break;
				case 68: tkey = 64; break;
				case 69: tkey = 203; break;
				case 70: tkey = 63; break;
				case 71: tkey = 41; break;
				case 72: tkey = 51; break;
				case 73: tkey = 48; break;
				case 74: tkey = 127; break;
				case 75: tkey = 123; break;
				case 76: tkey = 187; break;
				case 77: tkey = 208; break;
				case 78: tkey = 89; break;
				case 79: tkey = 135; break;
				case 80: tkey = 157; break;
				case 81: tkey = 229; break;
				case 82: tkey = 85; break;
				case 83: tkey = 245; break;
				case 84: tkey = 149; break;
				case 85: tkey = 59; break;
				case 86: tkey = 133; break;
				case 87: tkey = 170; break;
				case 88: tkey = 44; break;
				case 89: tkey = 181; break;
				case 90: tkey = 45; break;
				case 91: tkey = 189; break;
				case 92: tkey = 168; break;
				case 93: tkey = 215; break;
				case 94: tkey = 202; break;
				case 95: tkey = 114; break;
				case 96: tkey = 160; break;
				case 97: tkey = 98; break;
				case 98: tkey = 132; break;
				case 99: tkey = 232; break;
				case 100: tkey = 233; break;
				case 101: tkey = 216; break;
				case 102: tkey = 146; break;
				case 103: tkey = 99; break;
				case 104: tkey = 83; break;
				case 105: tkey = 214; break;
				case 106: tkey = 154; break;
				case 107: tkey = 147; break;
				case 108: tkey = 53; break;
				case 109: tkey = 115; break;
				case 110: tkey = 228; break;
				case 111: tkey = 224; break;
				case 112: tkey = 28; break;
				case 113: tkey = 19; break;
				case 114: tkey = 33; break;
				case 115: tkey = 35; break;
				case 116: tkey = 14; break;
				case 117: tkey = 20; break;
				case 118: tkey = 84; break;
				case 119: tkey = 179; break;
				case 120: tkey = 172; break;
				case 121: tkey = 36; break;
				case 122: tkey = 185; break;
				case 123: tkey = 11; break;
				case 124: tkey = 122; break;
				case 125: tkey = 152; break;
				case 126: tkey = 130; break;
				case 127: tkey = 195; break;
				case 128: tkey = 175; break;
				case 129: tkey = 140; break;
				case 130: tkey = 58; break;
				case 131: tkey = 158; break;
				case 132: tkey = 42; break;
				case 133: tkey = 222; break;
				case 134: tkey = 76; break;
				case 135: tkey = 198; break;
				case 136: tkey = 176; break;
				case 137: tkey = 111; break;
				case 138: tkey = 91; break;
				case 139: tkey = 0; break;
				case 140: tkey = 5; break;
				case 141: tkey = 131; break;
				case 142: tkey = 167; break;
				case 143: tkey = 201; break;
				case 144: tkey = 54; break;
				case 145: tkey = 78; break;
				case 146: tkey = 211; break;
				case 147: tkey = 200; break;
				case 148: tkey = 148; break;
				case 149: tkey = 4; break;
				case 150: tkey = 38; break;
				case 151: tkey = 206; break;
				case 152: tkey = 49; break;
				case 153: tkey = 34; break;
				case 154: tkey = 250; break;
				case 155: tkey = 219; break;
				case 156: tkey = 94; break;
				case 157: tkey = 191; break;
				case 158: tkey = 25; break;
				case 159: tkey = 235; break;
				case 160: tkey = 67; break;
				case 161: tkey = 241; break;
				case 162: tkey = 197; break;
				case 163: tkey = 103; break;
				case 164: tkey = 134; break;
				case 165: tkey = 60; break;
				case 166: tkey = 193; break;
				case 167: tkey = 205; break;
				case 168: tkey = 69; break;
				case 169: tkey = 95; break;
				case 170: tkey = 96; break;
				case 171: tkey = 151; break;
				case 172: tkey = 190; break;
				case 173: tkey = 27; break;
				case 174: tkey = 79; break;
				case 175: tkey = 139; break;
				case 176: tkey = 80; break;
				case 177: tkey = 234; break;
				case 178: tkey = 75; break;
				case 179: tkey = 21; break;
				case 180: tkey = 43; break;
				case 181: tkey = 230; break;
				case 182: tkey = 145; break;
				case 183: tkey = 52; break;
				case 184: tkey = 101; break;
				case 185: tkey = 218; break;
				case 186: tkey = 68; break;
				case 187: tkey = 77; break;
				case 188: tkey = 204; break;
				case 189: tkey = 255; break;
				case 190: tkey = 92; break;
				case 191: tkey = 2; break;
				case 192: tkey = 238; break;
				case 193: tkey = 137; break;
				case 194: tkey = 102; break;
				case 195: tkey = 226; break;
				case 196: tkey = 37; break;
				case 197: tkey = 246; break;
				case 198: tkey = 164; break;
				case 199: tkey = 116; break;
				case 200: tkey = 244; break;
				case 201: tkey = 166; break;
				case 202: tkey = 1; break;
				case 203: tkey = 6; break;
				case 204: tkey = 31; break;
				case 205: tkey = 188; break;
				case 206: tkey = 7; break;
				case 207: tkey = 221; break;
				case 208: tkey = 87; break;
				case 209: tkey = 142; break;
				case 210: tkey = 113; break;
				case 211: tkey = 177; break;
				case 212: tkey = 71; break;
				case 213: tkey = 209; break;
				case 214: tkey = 117; break;
				case 215: tkey = 112; break;
				case 216: tkey = 13; break;
				case 217: tkey = 125; break;
				case 218: tkey = 252; break;
				case 219: tkey = 253; break;
				case 220: tkey = 10; break;
				case 221: tkey = 242; break;
				case 222: tkey = 220; break;
				case 223: tkey = 121; break;
				case 224: tkey = 29; break;
				case 225: tkey = 61; break;
				case 226: tkey = 165; break;
				case 227: tkey = 3; break;
				case 228: tkey = 183; break;
				case 229: tkey = 93; break;
				case 230: tkey = 248; break;
				case 231: tkey = 217; break;
				case 232: tkey = 65; break;
				case 233: tkey = 236; break;
				case 234: tkey = 169; break;
				case 235: tkey = 106; break;
				case 236: tkey = 120; break;
				case 237: tkey = 62; break;
				case 238: tkey = 110; break;
				case 239: tkey = 74; break;
				case 240: tkey = 126; break;
				case 241: tkey = 97; break;
				case 242: tkey = 100; break;
				case 243: tkey = 66; break;
				case 244: tkey = 225; break;
				case 245: tkey = 207; break;
				case 246: tkey = 107; break;
				case 247: tkey = 105; break;
				case 248: tkey = 129; break;
				case 249: tkey = 153; break;
				case 250: tkey = 223; break;
				case 251: tkey = 124; break;
				case 252: tkey = 15; break;
				case 253: tkey = 194; break;
				case 254: tkey = 186; break;
				default: tkey = 136; break;
			}

			int keyA = (extraOrKey & 0xff) - tkey;
			if (keyA < 0) {
				keyA += 256;
			}
			int keyB = ((extraOrKey & 0xffff) >>> 8) - tkey;
			if (keyB < 0) {
				keyB += 256;
			}
			// Even characters use the first key, odd characters the second;
			// each key is rolled forward with the decoded character.
			for (int l0 = 0; l0 < chars.length; l0++) {
				if ((l0 % 2) == 0) {
					chars[l0] = (char) (chars[l0] ^ keyA);
					keyA = ((keyA >>> 3 | keyA << 5) ^ chars[l0]) & 0xff;
				} else {
					chars[l0] = (char) (chars[l0] ^ keyB);
					keyB = ((keyB >>> 3 | keyB << 5) ^ chars[l0]) & 0xff;
				}
			}

			decodedStrings[slot] = new String(chars).intern();
		}

		return decodedStrings[slot];

	}
}
