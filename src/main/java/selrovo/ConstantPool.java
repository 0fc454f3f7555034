/*
 * Holds a class file's constant pool as an indexed table of Constant entries, built either from a
 * class name or by parsing a stream. Lookup methods cast the entry at an index to the kind they
 * expect and follow its stored indexes down to Utf8 text, returning raw indexes or strings. Add
 * methods go through addUnique, which reuses an equal existing entry through a lazily built map
 * and returns its index, or appends a new one at slot count. Long and double entries occupy two
 * slots, the second filled with an unusable padding entry, both when read and when added. Batch
 * methods walk slots 1 to count-1 to collect class names, rename, remap, write or print, and
 * messages plus one member name come from a string table decoded in the static initializer and per
 * slot on first use.
 */
package selrovo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ConstantPool {
   /**
    * Tag bytes that precede each entry in the class file format; readEntry switches on them and
    * getTag returns them for a stored entry.
    */
   public static final int TAG_CLASS = 7;
   public static final int TAG_FIELDREF = 9;
   public static final int TAG_METHODREF = 10;
   public static final int TAG_INTERFACE_METHODREF = 11;
   public static final int TAG_STRING = 8;
   public static final int TAG_INTEGER = 3;
   public static final int TAG_FLOAT = 4;
   public static final int TAG_LONG = 5;
   public static final int TAG_DOUBLE = 6;
   public static final int TAG_NAME_AND_TYPE = 12;
   public static final int TAG_UTF8 = 1;
   public static final int TAG_METHOD_HANDLE = 15;
   public static final int TAG_METHOD_TYPE = 16;
   public static final int TAG_INVOKE_DYNAMIC = 18;
   /**
    * Assigned null in the static initializer, so getClassIndex treats a null ClassInfo as a
    * request for this class's own entry.
    */
   public static final ClassInfo NO_CLASS;
   /**
    * Reference kinds held in a method handle entry's referenceKind and returned by
    * getMethodHandleKind; addMethodHandle stores whatever kind it is given without checking it
    * against this set.
    */
   public static final int REF_GET_FIELD = 1;
   public static final int REF_GET_STATIC = 2;
   public static final int REF_PUT_FIELD = 3;
   public static final int REF_PUT_STATIC = 4;
   public static final int REF_INVOKE_VIRTUAL = 5;
   public static final int REF_INVOKE_STATIC = 6;
   public static final int REF_INVOKE_SPECIAL = 7;
   public static final int REF_NEW_INVOKE_SPECIAL = 8;
   public static final int REF_INVOKE_INTERFACE = 9;
   /**
    * Entries by slot index; slot 0 is always null because both constructors append null first, and
    * the slot after each long or double holds padding.
    */
   ConstantList table;
   /**
    * Slots used so far, counting slot 0 and padding; it is also the index the next appended entry
    * receives, which is why every new constant is constructed with this.count as its index.
    */
   int count;
   /**
    * Index of this class's class entry; 0 for a parsed pool until setThisClass is called.
    */
   int thisClass;
   /**
    * Maps each registered entry to itself so addUnique can find an equal one; null until first
    * needed and reset by clearEntries, and padding from addPadding is never put in it.
    */
   HashMap entries;
   /**
    * Strings produced by the static initializer, one per slot, still needing the per-slot step in
    * unscramble before use.
    */
   private static final String[] SCRAMBLED;
   /**
    * Decoded results of unscramble by slot, filled on first request so each slot is decoded once.
    */
   private static final String[] CACHE;

   /**
    * Reserves slot 0 with null, then adds a class entry for className; since addClass adds the
    * Utf8 name before the class entry, a fresh pool ends with the name at 1, the class at 2 and
    * count 3.
    */
   public ConstantPool(String className) {
      this.table = new ConstantList();
      this.entries = null;
      this.count = 0;
      this.appendConstant(null);
      this.thisClass = this.addClass(className);
   }

   /**
    * Parses the pool from a stream positioned at its count field; until setThisClass is called,
    * getThisClassName returns null because thisClass is 0 and slot 0 holds null.
    */
   public ConstantPool(DataInputStream in) throws IOException {
      this.entries = null;
      this.thisClass = 0;
      this.readEntries(in);
   }

   /**
    * The next addUnique rebuilds the map from the table's current contents, so later lookups match
    * against what the table holds at that point.
    */
   void clearEntries() {
      this.entries = null;
   }

   public int getCount() {
      return this.count;
   }

   public String getThisClassName() {
      return this.getClassName(this.thisClass);
   }

   public int getThisClass() {
      return this.thisClass;
   }

   void setThisClass(int index) {
      this.thisClass = index;
   }

   /**
    * Every typed getter below casts this result, so asking for the wrong kind throws
    * ClassCastException (a padding slot included), while a null slot passes the cast unchanged.
    */
   Constant get(int index) {
      return this.table.get(index);
   }

   /**
    * Slot 0 is null, so calling this with index 0 throws NullPointerException.
    */
   public int getTag(int index) {
      return this.get(index).getTag();
   }

   /**
    * Follows the class entry to its Utf8 name and converts it with DescriptorUtil.toClassName; a
    * null slot such as 0 yields null instead of throwing.
    */
   public String getClassName(int index) {
      ClassConstant constant = (ClassConstant)this.get(index);
      if(constant == null) {
         return null;
      }

      return DescriptorUtil.toClassName(this.getUtf8(constant.nameIndex));
   }

   /**
    * An array class entry already stores a descriptor as its name, so a leading '[' returns the
    * name unchanged; any other name goes through DescriptorUtil.toDescriptor, and an empty name
    * makes charAt throw.
    */
   public String getClassDescriptor(int index) {
      ClassConstant constant = (ClassConstant)this.get(index);
      if(constant == null) {
         return null;
      }

      String name = this.getUtf8(constant.nameIndex);
      if(name.charAt(0) == '[') {
         return name;
      }

      return DescriptorUtil.toDescriptor(name);
   }

   /**
    * Returns the raw Utf8 index of the name, not the text; callers pass it to getUtf8.
    */
   public int getNatNameIndex(int index) {
      return ((NameAndTypeConstant)this.get(index)).nameIndex;
   }

   /**
    * Raw Utf8 index of the descriptor half of a name-and-type entry.
    */
   public int getNatDescriptorIndex(int index) {
      return ((NameAndTypeConstant)this.get(index)).descriptorIndex;
   }

   /**
    * Reads through the MemberRefConstant cast, so it accepts whatever entry at index is of that
    * type.
    */
   public int getMemberClassIndex(int index) {
      return ((MemberRefConstant)this.get(index)).classIndex;
   }

   public int getMemberNatIndex(int index) {
      return ((MemberRefConstant)this.get(index)).nameAndTypeIndex;
   }

   /**
    * Casts to FieldrefConstant specifically, so a method reference at index throws unless its
    * class is that type.
    */
   public int getFieldrefClassIndex(int index) {
      return ((FieldrefConstant)this.get(index)).classIndex;
   }

   /**
    * Returns null when the slot is null; otherwise resolves the class entry the field reference
    * points to.
    */
   public String getFieldrefClassName(int index) {
      FieldrefConstant constant = (FieldrefConstant)this.get(index);
      if(constant == null) {
         return null;
      }

      return this.getClassName(constant.classIndex);
   }

   public int getFieldrefNatIndex(int index) {
      return ((FieldrefConstant)this.get(index)).nameAndTypeIndex;
   }

   /**
    * Walks field reference, then name-and-type, then Utf8 name, returning null if either of the
    * first two hops lands on a null slot.
    */
   public String getFieldrefName(int index) {
      FieldrefConstant constant = (FieldrefConstant)this.get(index);
      if(constant == null) {
         return null;
      }

      NameAndTypeConstant nameAndType = (NameAndTypeConstant)this.get(constant.nameAndTypeIndex);
      if(nameAndType == null) {
         return null;
      }

      return this.getUtf8(nameAndType.nameIndex);
   }

   /**
    * Same walk as getFieldrefName but ends at the descriptor Utf8, e.g. a field of type int yields
    * "I".
    */
   public String getFieldrefDescriptor(int index) {
      FieldrefConstant constant = (FieldrefConstant)this.get(index);
      if(constant == null) {
         return null;
      }

      NameAndTypeConstant nameAndType = (NameAndTypeConstant)this.get(constant.nameAndTypeIndex);
      if(nameAndType == null) {
         return null;
      }

      return this.getUtf8(nameAndType.descriptorIndex);
   }

   /**
    * Identical to getMemberClassIndex; both read classIndex through the MemberRefConstant cast.
    */
   public int getMethodrefClassIndex(int index) {
      return ((MemberRefConstant)this.get(index)).classIndex;
   }

   /**
    * Null slot gives null; otherwise the owning class name via getClassName.
    */
   public String getMethodrefClassName(int index) {
      MemberRefConstant constant = (MemberRefConstant)this.get(index);
      if(constant == null) {
         return null;
      }

      return this.getClassName(constant.classIndex);
   }

   public int getMethodrefNatIndex(int index) {
      return ((MemberRefConstant)this.get(index)).nameAndTypeIndex;
   }

   /**
    * Method reference to name-and-type to Utf8 name, with null returned for a null slot at either
    * of the first two steps.
    */
   public String getMethodrefName(int index) {
      MemberRefConstant constant = (MemberRefConstant)this.get(index);
      if(constant == null) {
         return null;
      }

      NameAndTypeConstant nameAndType = (NameAndTypeConstant)this.get(constant.nameAndTypeIndex);
      if(nameAndType == null) {
         return null;
      }

      return this.getUtf8(nameAndType.nameIndex);
   }

   /**
    * Same two-hop walk ending at the method descriptor, e.g. "(I)V" for a method taking an int and
    * returning nothing.
    */
   public String getMethodrefDescriptor(int index) {
      MemberRefConstant constant = (MemberRefConstant)this.get(index);
      if(constant == null) {
         return null;
      }

      NameAndTypeConstant nameAndType = (NameAndTypeConstant)this.get(constant.nameAndTypeIndex);
      if(nameAndType == null) {
         return null;
      }

      return this.getUtf8(nameAndType.descriptorIndex);
   }

   public int getInterfaceMethodClassIndex(int index) {
      return ((MemberRefConstant)this.get(index)).classIndex;
   }

   /**
    * Unlike its siblings this has no null check, so a null slot throws NullPointerException when
    * classIndex is read.
    */
   public String getInterfaceMethodClassName(int index) {
      return this.getClassName(((MemberRefConstant)this.get(index)).classIndex);
   }

   public int getInterfaceMethodNatIndex(int index) {
      return ((MemberRefConstant)this.get(index)).nameAndTypeIndex;
   }

   /**
    * Interface method reference to name-and-type to Utf8 name, null on a null slot at either hop.
    */
   public String getInterfaceMethodName(int index) {
      MemberRefConstant constant = (MemberRefConstant)this.get(index);
      if(constant == null) {
         return null;
      }

      NameAndTypeConstant nameAndType = (NameAndTypeConstant)this.get(constant.nameAndTypeIndex);
      if(nameAndType == null) {
         return null;
      }

      return this.getUtf8(nameAndType.nameIndex);
   }

   public String getInterfaceMethodDescriptor(int index) {
      MemberRefConstant constant = (MemberRefConstant)this.get(index);
      if(constant == null) {
         return null;
      }

      NameAndTypeConstant nameAndType = (NameAndTypeConstant)this.get(constant.nameAndTypeIndex);
      if(nameAndType == null) {
         return null;
      }

      return this.getUtf8(nameAndType.descriptorIndex);
   }

   /**
    * Boxes the loadable value at index by the entry's type; a string entry yields its Utf8 text,
    * and any other kind, such as a class, Utf8 or padding entry, yields null.
    */
   public Object getValue(int index) {
      Constant constant = this.get(index);
      Object value = null;
      if(constant instanceof StringConstant) {
         value = this.getStringValue(index);
      } else if(constant instanceof FloatConstant) {
         value = new Float(this.getFloat(index));
      } else if(constant instanceof IntegerConstant) {
         value = new Integer(this.getInteger(index));
      } else if(constant instanceof LongConstant) {
         value = new Long(this.getLong(index));
      } else if(constant instanceof DoubleConstant) {
         value = new Double(this.getDouble(index));
      }

      return value;
   }

   public int getInteger(int index) {
      return ((IntegerConstant)this.get(index)).value;
   }

   public float getFloat(int index) {
      return ((FloatConstant)this.get(index)).value;
   }

   public long getLong(int index) {
      return ((LongConstant)this.get(index)).value;
   }

   public double getDouble(int index) {
      return ((DoubleConstant)this.get(index)).value;
   }

   /**
    * A string entry holds only an index, so the text comes from the Utf8 entry it points to.
    */
   public String getStringValue(int index) {
      return this.getUtf8(((StringConstant)this.get(index)).stringIndex);
   }

   public String getUtf8(int index) {
      return ((Utf8Constant)this.get(index)).value;
   }

   /**
    * Returns one of the REF_ kinds as stored, with no range check.
    */
   public int getMethodHandleKind(int index) {
      return ((MethodHandleConstant)this.get(index)).referenceKind;
   }

   /**
    * Index of the field or method reference the handle targets in this pool.
    */
   public int getMethodHandleRef(int index) {
      return ((MethodHandleConstant)this.get(index)).referenceIndex;
   }

   /**
    * Returns the Utf8 index of the descriptor, not its text.
    */
   public int getMethodTypeDescriptor(int index) {
      return ((MethodTypeConstant)this.get(index)).descriptorIndex;
   }

   /**
    * This index points into the class's bootstrap method table, not into this pool, so
    * resolve-style lookups here do not apply to it.
    */
   public int getInvokeDynamicBootstrap(int index) {
      return ((InvokeDynamicConstant)this.get(index)).bootstrapMethodIndex;
   }

   public int getInvokeDynamicNat(int index) {
      return ((InvokeDynamicConstant)this.get(index)).nameAndTypeIndex;
   }

   /**
    * Walks invokedynamic to name-and-type to descriptor Utf8, returning null on a null slot at
    * either of the first two steps.
    */
   public String getInvokeDynamicDescriptor(int index) {
      InvokeDynamicConstant constant = (InvokeDynamicConstant)this.get(index);
      if(constant == null) {
         return null;
      }

      NameAndTypeConstant nameAndType = (NameAndTypeConstant)this.get(constant.nameAndTypeIndex);
      if(nameAndType == null) {
         return null;
      }

      return this.getUtf8(nameAndType.descriptorIndex);
   }

   public int getMemberDescriptorIndex(String className, int index) {
      // Supplies a fixed member name from the decoded string table, so callers give only the class
      // name and the entry index.
      return this.getMemberDescriptorIndex(className, unscramble(-21639, -5409), index);
   }

   /**
    * Returns the descriptor's Utf8 index when the member reference at index belongs to className
    * and is named memberName, else 0; 0 works as a no-match value because slot 0 is the reserved
    * null slot and never holds a descriptor.
    */
   public int getMemberDescriptorIndex(String className, String memberName, int index) {
      MemberRefConstant constant = (MemberRefConstant)this.get(index);
      if(this.getClassName(constant.classIndex).equals(className)) {
         NameAndTypeConstant nameAndType = (NameAndTypeConstant)this.get(constant.nameAndTypeIndex);
         if(this.getUtf8(nameAndType.nameIndex).equals(memberName)) {
            return nameAndType.descriptorIndex;
         }
      }

      return 0;
   }

   /**
    * Checks name and then descriptor, and only when both match reports the owning class name; null
    * as soon as either differs, so a caller can learn which class a matching member reference
    * targets.
    */
   public String getMemberClassIfMatches(String memberName, String descriptor, int index) {
      MemberRefConstant constant = (MemberRefConstant)this.get(index);
      NameAndTypeConstant nameAndType = (NameAndTypeConstant)this.get(constant.nameAndTypeIndex);
      if(!this.getUtf8(nameAndType.nameIndex).equals(memberName)) {
         return null;
      }

      if(!this.getUtf8(nameAndType.descriptorIndex).equals(descriptor)) {
         return null;
      }

      return this.getClassName(constant.classIndex);
   }

   /**
    * Appends without deduplication and without touching entries; with count 4 the constant lands
    * at slot 4 and count becomes 5.
    */
   private int appendConstant(Constant constant) {
      this.table.add(constant);
      return this.count++;
   }

   /**
    * Equality comes from Constant's equals and hashCode. The candidate was built with index
    * this.count, which is exactly the slot it takes when appended, so its stored index matches its
    * position.
    */
   private int addUnique(Constant constant) {
      if(this.entries == null) {
         // Built on first use from every entry currently in the table.
         this.entries = indexEntries(this.table);
      }

      Constant existing;
      if((existing = (Constant)this.entries.get(constant)) != null) {
         // Reuse leaves count unchanged, which addLong and addDouble check to decide whether
         // padding is needed.
         return existing.index;
      } else {
         this.table.add(constant);
         this.entries.put(constant, constant);
         return this.count++;
      }
   }

   /**
    * Copies the entry at index into target through the entry's own copyTo, passing this pool as
    * source and the shared mapping; index 0 maps to 0 so an absent reference stays absent.
    */
   public int resolve(int index, ConstantPool target, Map mapping) {
      if(index == 0) {
         return 0;
      } else {
         return this.get(index).copyTo(this, target, mapping);
      }
   }

   int addPadding() {
      // Padding carries its own slot index and goes through appendConstant, so it never joins the
      // lookup map and cannot be reused by addUnique.
      return this.appendConstant(new UnusableConstant(this.count));
   }

   /**
    * Because NO_CLASS is null, a null info returns this class's index without adding anything;
    * arrays are added under the name DescriptorUtil.getInternalName gives, other classes under
    * getName.
    */
   public int getClassIndex(ClassInfo info) {
      if(info == NO_CLASS) {
         return this.thisClass;
      }

      if(!info.isArray()) {
         return this.addClass(info.getName());
      }

      return this.addClass(DescriptorUtil.getInternalName(info));
   }

   /**
    * The Utf8 for the internal form is added or reused first, so a new class entry points to an
    * earlier slot; both steps deduplicate, so adding the same class twice returns the same index.
    */
   public int addClass(String className) {
      int nameIndex = this.addUtf8(DescriptorUtil.toInternalName(className));
      return this.addUnique(new ClassConstant(nameIndex, this.count));
   }

   /**
    * Adds or reuses both Utf8 entries before building the pair, so the pair always refers to
    * existing slots.
    */
   public int addNameAndType(String name, String descriptor) {
      return this.addNameAndType(this.addUtf8(name), this.addUtf8(descriptor));
   }

   public int addNameAndType(int nameIndex, int descriptorIndex) {
      return this.addUnique(new NameAndTypeConstant(nameIndex, descriptorIndex, this.count));
   }

   /**
    * Builds the name-and-type first and then the reference; each level is deduplicated, so
    * repeating a call with the same arguments adds nothing.
    */
   public int addFieldref(int classIndex, String name, String descriptor) {
      return this.addFieldref(classIndex, this.addNameAndType(name, descriptor));
   }

   public int addMethodref(int classIndex, String name, String descriptor) {
      return this.addMethodref(classIndex, this.addNameAndType(name, descriptor));
   }

   public int addInterfaceMethodref(int classIndex, String name, String descriptor) {
      return this.addInterfaceMethodref(classIndex, this.addNameAndType(name, descriptor));
   }

   public int addFieldref(int classIndex, int nameAndTypeIndex) {
      return this.addUnique(new FieldrefConstant(classIndex, nameAndTypeIndex, this.count));
   }

   public int addMethodref(int classIndex, int nameAndTypeIndex) {
      return this.addUnique(new MethodrefConstant(classIndex, nameAndTypeIndex, this.count));
   }

   public int addInterfaceMethodref(int classIndex, int nameAndTypeIndex) {
      return this.addUnique(new InterfaceMethodrefConstant(classIndex, nameAndTypeIndex, this.count));
   }

   /**
    * Adds or reuses the Utf8 text, then a string entry pointing at it; two calls with equal text
    * return the same index.
    */
   public int addString(String value) {
      int utf8Index = this.addUtf8(value);
      return this.addUnique(new StringConstant(utf8Index, this.count));
   }

   public int addInteger(int value) {
      return this.addUnique(new IntegerConstant(value, this.count));
   }

   public int addFloat(float value) {
      return this.addUnique(new FloatConstant(value, this.count));
   }

   public int addLong(long value) {
      // Example: with count 5 a new long lands at 5, count becomes 6, index equals count-1 and
      // padding fills 6; if an equal long already sits at 3, count stays 5, 3 is not 4 and no
      // padding is added.
      int index = this.addUnique(new LongConstant(value, this.count));
      // a newly added long takes two slots
      if(index == this.count - 1) {
         this.addPadding();
      }

      return index;
   }

   public int addDouble(double value) {
      // Same test as addLong: padding is added only when the double was just appended as the last
      // slot.
      int index = this.addUnique(new DoubleConstant(value, this.count));
      // a newly added double takes two slots
      if(index == this.count - 1) {
         this.addPadding();
      }

      return index;
   }

   /**
    * Every string-bearing add method funnels through here, so equal text is stored once.
    */
   public int addUtf8(String value) {
      return this.addUnique(new Utf8Constant(value, this.count));
   }

   /**
    * Both arguments are stored as given; referenceIndex is expected to name an entry already in
    * this pool.
    */
   public int addMethodHandle(int referenceKind, int referenceIndex) {
      return this.addUnique(new MethodHandleConstant(referenceKind, referenceIndex, this.count));
   }

   public int addMethodType(int descriptorIndex) {
      return this.addUnique(new MethodTypeConstant(descriptorIndex, this.count));
   }

   public int addInvokeDynamic(int bootstrapMethodIndex, int nameAndTypeIndex) {
      return this.addUnique(new InvokeDynamicConstant(bootstrapMethodIndex, nameAndTypeIndex, this.count));
   }

   /**
    * Each entry from slot 1 on reports the class it references or null, and the set drops
    * duplicates.
    */
   public Set getClassNames() {
      HashSet names = new HashSet();
      ConstantList list = this.table;
      int size = this.count;

      for(int i = 1; i < size; ++i) {
         String name;
         if((name = list.get(i).getReferencedClass(this)) != null) {
            names.add(name);
         }
      }

      return names;
   }

   /**
    * Each entry from slot 1 rewrites names itself and receives the current lookup map, which is
    * null if nothing has been added since construction or since clearEntries.
    */
   public void replaceName(String oldName, String newName) {
      ConstantList list = this.table;
      int size = this.count;

      for(int i = 1; i < size; ++i) {
         list.get(i).replaceName(this, oldName, newName, this.entries);
      }

   }

   /**
    * Each entry from slot 1 applies the mapping to itself and receives the current lookup map,
    * which may be null.
    */
   public void remap(Map mapping) {
      ConstantList list = this.table;
      int size = this.count;

      for(int i = 1; i < size; ++i) {
         list.get(i).remap(this, mapping, this.entries);
      }

   }

   /**
    * The header value counts slot 0, so a header of 5 with a Utf8, a long and a class reads the
    * Utf8 at 1, the long at 2 with padding at 3, the class at 4, and ends with count 5.
    */
   private void readEntries(DataInputStream in) throws IOException {
      int remaining = in.readUnsignedShort();
      this.table = new ConstantList(remaining);
      this.count = 0;
      this.appendConstant(null);

      // The pre-decrement accounts for slot 0, and the extra decrement below consumes the padded
      // slot.
      while(--remaining > 0) {
         int tag = this.readEntry(in);
         // long and double entries take two slots
         if(tag == TAG_LONG || tag == TAG_DOUBLE) {
            this.addPadding();
            --remaining;
         }
      }

   }

   /**
    * Starts at 1 to skip the null slot and stops at the first null the list returns; each constant
    * is its own key and value so a lookup hands back the stored instance with its index.
    */
   private static HashMap indexEntries(ConstantList list) {
      HashMap map = new HashMap();
      int i = 1;

      while(true) {
         Constant constant = list.get(i++);
         if(constant == null) {
            return map;
         }

         map.put(constant, constant);
      }
   }

   /**
    * Reads one tag byte and the body for that tag through the matching constructor, which gets
    * count as the new entry's index; the entry is appended and the tag returned so readEntries can
    * pad after longs and doubles.
    */
   private int readEntry(DataInputStream in) throws IOException {
      // Only whether this result is null matters here; it decides whether each case breaks or
      // falls through.
      String[] flags = RewriteException.getFlags();
      int tag = in.readUnsignedByte();
      Constant entry;
      // when flags is null every case falls through to the error
      switch(tag) {
      case TAG_UTF8:
         entry = new Utf8Constant(in, this.count);
         if(flags != null) {
            break;
         }
      case TAG_INTEGER:
         entry = new IntegerConstant(in, this.count);
         if(flags != null) {
            break;
         }
      case TAG_FLOAT:
         entry = new FloatConstant(in, this.count);
         if(flags != null) {
            break;
         }
      case TAG_LONG:
         entry = new LongConstant(in, this.count);
         if(flags != null) {
            break;
         }
      case TAG_DOUBLE:
         entry = new DoubleConstant(in, this.count);
         if(flags != null) {
            break;
         }
      case TAG_CLASS:
         entry = new ClassConstant(in, this.count);
         if(flags != null) {
            break;
         }
      case TAG_STRING:
         entry = new StringConstant(in, this.count);
         if(flags != null) {
            break;
         }
      case TAG_FIELDREF:
         entry = new FieldrefConstant(in, this.count);
         if(flags != null) {
            break;
         }
      case TAG_METHODREF:
         entry = new MethodrefConstant(in, this.count);
         if(flags != null) {
            break;
         }
      case TAG_INTERFACE_METHODREF:
         entry = new InterfaceMethodrefConstant(in, this.count);
         if(flags != null) {
            break;
         }
      case TAG_NAME_AND_TYPE:
         entry = new NameAndTypeConstant(in, this.count);
         if(flags != null) {
            break;
         }
      case TAG_METHOD_HANDLE:
         entry = new MethodHandleConstant(in, this.count);
         if(flags != null) {
            break;
         }
      case TAG_METHOD_TYPE:
         entry = new MethodTypeConstant(in, this.count);
         if(flags != null) {
            break;
         }
      case TAG_INVOKE_DYNAMIC:
         entry = new InvokeDynamicConstant(in, this.count);
         if(flags != null) {
            break;
         }
      default:
         // Unknown tags end here; the message joins two decoded strings with the tag and the slot
         // that was about to be filled.
         throw new IOException(unscramble(-21640, -27785) + tag + unscramble(-21637, -25674) + this.count);
      }

      this.appendConstant(entry);
      return tag;
   }

   /**
    * Writes count as the header, the same slot count readEntries reads back, then lets each slot
    * from 1 to count-1 write itself in order.
    */
   public void writeTo(DataOutputStream out) throws IOException {
      out.writeShort(this.count);
      ConstantList list = this.table;
      int size = this.count;

      for(int i = 1; i < size; ++i) {
         list.get(i).write(out);
      }

   }

   public void dump() {
      // The writer is built with autoflush on, so each printed line reaches System.out as it is
      // written.
      this.dump(new PrintWriter(System.out, true));
   }

   /**
    * Prints each slot's index and a space, then lets the entry print itself, starting at 1 so the
    * null slot is skipped.
    */
   public void dump(PrintWriter writer) {
      int size = this.count;

      for(int i = 1; i < size; ++i) {
         writer.print(i);
         writer.print(" ");
         this.table.get(i).print(writer);
      }

   }

   // decodes the packed string table
   static {
      // Three slots are prepared and filled with empty strings so unused slots are never null.
      String[] decoded = new String[3];
      int decodedCount = 0;
      String packed = "";
      int packedLength = packed.length();
      // The first segment is 6 chars long; each later segment's length is the char stored just
      // before it.
      char segmentLength = 6;
      int position = -1;
      java.util.Arrays.fill(decoded, "");

      // After a segment, position moves past it to the next length char, and the loop's increment
      // steps past that char; e.g. a first segment at 0 to 5 puts the next length at 6 and the
      // next segment at 7.
      while(packedLength > 0) {
         ++position;
         char[] chars = packed.substring(position, position + segmentLength).toCharArray();
         int charIndex = 0;

         do {
            int key;
            // The key cycles through seven values by the char's position within its segment.
            switch(charIndex % 7) {
            case 0:
               key = 96;
               break;
            case 1:
               key = 51;
               break;
            case 2:
               key = 105;
               break;
            case 3:
               key = 120;
               break;
            case 4:
               key = 31;
               break;
            case 5:
               key = 69;
               break;
            default:
               key = 26;
               break;
            }

            // Each char is XORed with the cycled key combined with a fixed mask.
            chars[charIndex] = (char)(chars[charIndex] ^ (87 ^ key));
            ++charIndex;
         } while(charIndex < chars.length);

         // Interned so equal decoded strings share one instance.
         decoded[decodedCount++] = (new String(chars)).intern();
         // Stops once the next read would start at or past the end of the packed string.
         if((position += segmentLength) >= packedLength) {
            break;
         }

         segmentLength = packed.charAt(position);
      }

      // NO_CLASS gets null here, which getClassIndex treats as this class.
      SCRAMBLED = decoded;
      CACHE = new String[3];
      NO_CLASS = null;
   }

   /**
    * The first argument picks a slot and the second carries two byte-sized keys, one for even
    * positions and one for odd.
    */
   private static String unscramble(int index, int key) {
      // XOR with a fixed mask and the low 16 bits turn the caller's number into a slot index.
      int slot = (index ^ 0xffffab79) & 0xffff;
      // Each slot is decoded on its first request and served from CACHE afterwards.
      if(CACHE[slot] == null) {
         char[] chars = SCRAMBLED[slot].toCharArray();

         int seed;
         // The seed is chosen from a fixed table by the low byte of the slot's first char.
         switch((chars.length > 0 ? chars[0] : 0) & 255) {
         case 0:
            seed = 1;
            break;
         case 1:
            seed = 116;
            break;
         case 2:
            seed = 229;
            break;
         case 3:
            seed = 245;
            break;
         case 4:
            seed = 148;
            break;
         case 5:
            seed = 50;
            break;
         case 6:
            seed = 214;
            break;
         case 7:
            seed = 167;
            break;
         case 8:
            seed = 101;
            break;
         case 9:
            seed = 23;
            break;
         case 10:
            seed = 160;
            break;
         case 11:
            seed = 9;
            break;
         case 12:
            seed = 99;
            break;
         case 13:
            seed = 28;
            break;
         case 14:
            seed = 213;
            break;
         case 15:
            seed = 100;
            break;
         case 16:
            seed = 5;
            break;
         case 17:
            seed = 230;
            break;
         case 18:
            seed = 106;
            break;
         case 19:
            seed = 69;
            break;
         case 20:
            seed = 243;
            break;
         case 21:
            seed = 24;
            break;
         case 22:
            seed = 128;
            break;
         case 23:
            seed = 132;
            break;
         case 24:
            seed = 130;
            break;
         case 25:
            seed = 75;
            break;
         case 26:
            seed = 79;
            break;
         case 27:
            seed = 254;
            break;
         case 28:
            seed = 8;
            break;
         case 29:
            seed = 192;
            break;
         case 30:
            seed = 239;
            break;
         case 31:
            seed = 122;
            break;
         case 32:
            seed = 168;
            break;
         case 33:
            seed = 32;
            break;
         case 34:
            seed = 42;
            break;
         case 35:
            seed = 36;
            break;
         case 36:
            seed = 175;
            break;
         case 37:
            seed = 13;
            break;
         case 38:
            seed = 220;
            break;
         case 39:
            seed = 252;
            break;
         case 40:
            seed = 16;
            break;
         case 41:
            seed = 129;
            break;
         case 42:
            seed = 154;
            break;
         case 43:
            seed = 177;
            break;
         case 44:
            seed = 131;
            break;
         case 45:
            seed = 198;
            break;
         case 46:
            seed = 153;
            break;
         case 47:
            seed = 182;
            break;
         case 48:
            seed = 222;
            break;
         case 49:
            seed = 194;
            break;
         case 50:
            seed = 76;
            break;
         case 51:
            seed = 120;
            break;
         case 52:
            seed = 25;
            break;
         case 53:
            seed = 64;
            break;
         case 54:
            seed = 163;
            break;
         case 55:
            seed = 45;
            break;
         case 56:
            seed = 207;
            break;
         case 57:
            seed = 118;
            break;
         case 58:
            seed = 151;
            break;
         case 59:
            seed = 121;
            break;
         case 60:
            seed = 33;
            break;
         case 61:
            seed = 127;
            break;
         case 62:
            seed = 211;
            break;
         case 63:
            seed = 44;
            break;
         case 64:
            seed = 139;
            break;
         case 65:
            seed = 193;
            break;
         case 66:
            seed = 142;
            break;
         case 67:
            seed = 68;
            break;
         case 68:
            seed = 249;
            break;
         case 69:
            seed = 204;
            break;
         case 70:
            seed = 72;
            break;
         case 71:
            seed = 189;
            break;
         case 72:
            seed = 88;
            break;
         case 73:
            seed = 250;
            break;
         case 74:
            seed = 73;
            break;
         case 75:
            seed = 93;
            break;
         case 76:
            seed = 240;
            break;
         case 77:
            seed = 188;
            break;
         case 78:
            seed = 57;
            break;
         case 79:
            seed = 65;
            break;
         case 80:
            seed = 161;
            break;
         case 81:
            seed = 56;
            break;
         case 82:
            seed = 102;
            break;
         case 83:
            seed = 144;
            break;
         case 84:
            seed = 136;
            break;
         case 85:
            seed = 91;
            break;
         case 86:
            seed = 90;
            break;
         case 87:
            seed = 105;
            break;
         case 88:
            seed = 114;
            break;
         case 89:
            seed = 108;
            break;
         case 90:
            seed = 234;
            break;
         case 91:
            seed = 43;
            break;
         case 92:
            seed = 83;
            break;
         case 93:
            seed = 15;
            break;
         case 94:
            seed = 95;
            break;
         case 95:
            seed = 227;
            break;
         case 96:
            seed = 178;
            break;
         case 97:
            seed = 126;
            break;
         case 98:
            seed = 98;
            break;
         case 99:
            seed = 156;
            break;
         case 100:
            seed = 221;
            break;
         case 101:
            seed = 187;
            break;
         case 102:
            seed = 196;
            break;
         case 103:
            seed = 152;
            break;
         case 104:
            seed = 29;
            break;
         case 105:
            seed = 253;
            break;
         case 106:
            seed = 219;
            break;
         case 107:
            seed = 147;
            break;
         case 108:
            seed = 48;
            break;
         case 109:
            seed = 158;
            break;
         case 110:
            seed = 77;
            break;
         case 111:
            seed = 21;
            break;
         case 112:
            seed = 181;
            break;
         case 113:
            seed = 4;
            break;
         case 114:
            seed = 185;
            break;
         case 115:
            seed = 235;
            break;
         case 116:
            seed = 135;
            break;
         case 117:
            seed = 231;
            break;
         case 118:
            seed = 103;
            break;
         case 119:
            seed = 166;
            break;
         case 120:
            seed = 59;
            break;
         case 121:
            seed = 208;
            break;
         case 122:
            seed = 210;
            break;
         case 123:
            seed = 80;
            break;
         case 124:
            seed = 248;
            break;
         case 125:
            seed = 96;
            break;
         case 126:
            seed = 251;
            break;
         case 127:
            seed = 191;
            break;
         case 128:
            seed = 92;
            break;
         case 129:
            seed = 37;
            break;
         case 130:
            seed = 6;
            break;
         case 131:
            seed = 31;
            break;
         case 132:
            seed = 20;
            break;
         case 133:
            seed = 215;
            break;
         case 134:
            seed = 137;
            break;
         case 135:
            seed = 171;
            break;
         case 136:
            seed = 170;
            break;
         case 137:
            seed = 71;
            break;
         case 138:
            seed = 150;
            break;
         case 139:
            seed = 237;
            break;
         case 140:
            seed = 123;
            break;
         case 141:
            seed = 82;
            break;
         case 142:
            seed = 49;
            break;
         case 143:
            seed = 112;
            break;
         case 144:
            seed = 110;
            break;
         case 145:
            seed = 241;
            break;
         case 146:
            seed = 74;
            break;
         case 147:
            seed = 162;
            break;
         case 148:
            seed = 143;
            break;
         case 149:
            seed = 85;
            break;
         case 150:
            seed = 255;
            break;
         case 151:
            seed = 201;
            break;
         case 152:
            seed = 140;
            break;
         case 153:
            seed = 86;
            break;
         case 154:
            seed = 58;
            break;
         case 155:
            seed = 11;
            break;
         case 156:
            seed = 236;
            break;
         case 157:
            seed = 203;
            break;
         case 158:
            seed = 232;
            break;
         case 159:
            seed = 216;
            break;
         case 160:
            seed = 138;
            break;
         case 161:
            seed = 169;
            break;
         case 162:
            seed = 165;
            break;
         case 163:
            seed = 27;
            break;
         case 164:
            seed = 184;
            break;
         case 165:
            seed = 172;
            break;
         case 166:
            seed = 54;
            break;
         case 167:
            seed = 70;
            break;
         case 168:
            seed = 47;
            break;
         case 169:
            seed = 109;
            break;
         case 170:
            seed = 117;
            break;
         case 171:
            seed = 78;
            break;
         case 172:
            seed = 19;
            break;
         case 173:
            seed = 107;
            break;
         case 174:
            seed = 141;
            break;
         case 175:
            seed = 134;
            break;
         case 176:
            seed = 247;
            break;
         case 177:
            seed = 133;
            break;
         case 178:
            seed = 81;
            break;
         case 179:
            seed = 146;
            break;
         case 180:
            seed = 176;
            break;
         case 181:
            seed = 7;
            break;
         case 182:
            seed = 173;
            break;
         case 183:
            seed = 41;
            break;
         case 184:
            seed = 212;
            break;
         case 185:
            seed = 63;
            break;
         case 186:
            seed = 199;
            break;
         case 187:
            seed = 179;
            break;
         case 188:
            seed = 124;
            break;
         case 189:
            seed = 155;
            break;
         case 190:
            seed = 157;
            break;
         case 191:
            seed = 40;
            break;
         case 192:
            seed = 206;
            break;
         case 193:
            seed = 113;
            break;
         case 194:
            seed = 104;
            break;
         case 195:
            seed = 97;
            break;
         case 196:
            seed = 246;
            break;
         case 197:
            seed = 60;
            break;
         case 198:
            seed = 2;
            break;
         case 199:
            seed = 200;
            break;
         case 200:
            seed = 67;
            break;
         case 201:
            seed = 35;
            break;
         case 202:
            seed = 224;
            break;
         case 203:
            seed = 12;
            break;
         case 204:
            seed = 174;
            break;
         case 205:
            seed = 202;
            break;
         case 206:
            seed = 209;
            break;
         case 207:
            seed = 225;
            break;
         case 208:
            seed = 217;
            break;
         case 209:
            seed = 46;
            break;
         case 210:
            seed = 186;
            break;
         case 211:
            seed = 233;
            break;
         case 212:
            seed = 180;
            break;
         case 213:
            seed = 87;
            break;
         case 214:
            seed = 34;
            break;
         case 215:
            seed = 10;
            break;
         case 216:
            seed = 195;
            break;
         case 217:
            seed = 55;
            break;
         case 218:
            seed = 218;
            break;
         case 219:
            seed = 14;
            break;
         case 220:
            seed = 53;
            break;
         case 221:
            seed = 159;
            break;
         case 222:
            seed = 164;
            break;
         case 223:
            seed = 238;
            break;
         case 224:
            seed = 66;
            break;
         case 225:
            seed = 30;
            break;
         case 226:
            seed = 26;
            break;
         case 227:
            seed = 94;
            break;
         case 228:
            seed = 190;
            break;
         case 229:
            seed = 242;
            break;
         case 230:
            seed = 52;
            break;
         case 231:
            seed = 39;
            break;
         case 232:
            seed = 226;
            break;
         case 233:
            seed = 183;
            break;
         case 234:
            seed = 223;
            break;
         case 235:
            seed = 149;
            break;
         case 236:
            seed = 111;
            break;
         case 237:
            seed = 17;
            break;
         case 238:
            seed = 244;
            break;
         case 239:
            seed = 61;
            break;
         case 240:
            seed = 18;
            break;
         case 241:
            seed = 0;
            break;
         case 242:
            seed = 115;
            break;
         case 243:
            seed = 145;
            break;
         case 244:
            seed = 22;
            break;
         case 245:
            seed = 84;
            break;
         case 246:
            seed = 3;
            break;
         case 247:
            seed = 228;
            break;
         case 248:
            seed = 89;
            break;
         case 249:
            seed = 51;
            break;
         case 250:
            seed = 125;
            break;
         case 251:
            seed = 205;
            break;
         case 252:
            seed = 197;
            break;
         case 253:
            seed = 62;
            break;
         case 254:
            seed = 38;
            break;
         default:
            seed = 119;
            break;
         }

         // The low byte of key minus the seed, wrapped into 0 to 255; e.g. 10 with seed 30 gives
         // -20, then 236.
         int evenKey = (key & 255) - seed;
         if(evenKey < 0) {
            evenKey += 256;
         }

         // The second byte of key minus the seed, wrapped the same way, serves the odd positions.
         int oddKey = ((key & 0xffff) >>> 8) - seed;
         if(oddKey < 0) {
            oddKey += 256;
         }

         // Each char is XORed with its parity's running key, then that key is rotated right by 3
         // within 8 bits and XORed with the decoded char; e.g. a key of 1 rotates to 32. Each
         // output char thus depends on the earlier decoded chars of the same parity.
         for(int i = 0; i < chars.length; ++i) {
            char current = chars[i];
            if(i % 2 == 0) {
               chars[i] = (char)(current ^ evenKey);
               evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 255;
            } else {
               chars[i] = (char)(current ^ oddKey);
               oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 255;
            }
         }

         // Interned and stored so later calls for this slot return the same instance without
         // decoding again.
         CACHE[slot] = (new String(chars)).intern();
      }

      return CACHE[slot];
   }
}
