/*
 * Represents a value type that may still be any of several candidate classes, held as a map from
 * class name to ClassInfo, and narrows it as other types are combined with it. unify and intersect
 * flatten the candidates together with their hierarchies, then keep the result of commonEntries
 * against the other side. Once a single candidate remains, or only the fallback is left, a
 * resolved type is chosen, and from then on most methods hand off to it. Instances can be linked
 * through next, and every narrowing copies the new entries, fallback or resolved type along that
 * chain. intersect records whether the candidate set changed, and callers read and reset that
 * through takeChanged.
 */
package selrovo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MergedType extends ValueType
{
  /**
   * Candidate classes keyed by name. flatten fills its maps with info.getName() as the key.
   * Narrowing replaces this reference rather than editing the map, and linked instances may end up
   * holding the same map object.
   */
  private Map entries;
  /**
   * Once set, this single type stands for the whole value. unify, intersect, head, equals and
   * toString all defer to it.
   */
  private ValueType resolved;
  /**
   * Optional extra type kept alongside the candidates. unify drops it when the other type will not
   * merge with it, and intersect narrows it or drops it when it narrows to OBJECT.
   */
  private ValueType fallback;
  /**
   * Next instance in a chain of linked types. propagateEntries and propagateFixed walk this chain
   * until they reach null, so it must not loop back on itself.
   */
  private MergedType next;
  /**
   * Set by intersect when the candidate set or fallback changes, and cleared only by takeChanged.
   */
  private boolean changed = false;
  /**
   * Three-entry string table filled by the static block; each slot is turned into text on first
   * use by decrypt.
   */
  private static final String[] ENCODED;
  /**
   * Cache parallel to ENCODED. A null slot means that entry has not been decoded yet.
   */
  private static final String[] DECODED;

  public MergedType(Map map)
  {
    // Starts with no fallback type.
    this(map, null);
  }

  public MergedType(Map map, ValueType fallback)
  {
    // No value is passed to the superclass. The candidate map stands in place of it, and head()
    // answers from resolved or OBJECT.
    super(null);
    this.entries = map;
    this.fallback = fallback;
  }

  @Override
  public ClassInfo head()
  {
    // While still unresolved, the type reports OBJECT's head as its class, since no single
    // candidate has been chosen yet.
    return this.resolved != null ? this.resolved.head() : ValueType.OBJECT.head();
  }

  @Override
  public ValueType tail()
  {
    return null;
  }

  @Override
  public boolean isResolved()
  {
    // Returns false whatever the state of resolved. Code that needs the settled type reads it
    // through head() or the returned value of intersect.
    return false;
  }

  @Override
  public int rank()
  {
    return 1;
  }

  @Override
  boolean takeChanged()
  {
    // Read-and-clear: a second call returns false unless intersect has set the flag again in
    // between.
    boolean flag = this.changed;
    this.changed = false;
    return flag;
  }

  public boolean unify(ValueType other)
  {
    // Once resolved, unifying is just merging the other type with that resolved type.
    if (this.resolved != null) {
      return other.merge(this.resolved);
    }
    // OBJECT is accepted without narrowing the candidates at all.
    if (ValueType.OBJECT.equals(other)) {
      return true;
    }
    // The fallback is kept only if the other type will merge with it, and otherwise discarded
    // before the candidates are narrowed.
    if ((this.fallback != null) && (!other.merge(this.fallback)))
     {
      this.fallback = null;
     }
     
    // Flattens the candidates with their hierarchies and combines them with the hierarchy of
    // other's head class.
    Map merged = flattenWith(this, other);
    // Example: if only {A} survives and there is no fallback, the type resolves to
    // ValueType.of(A). If {A} survives but a fallback is still kept, the next branch keeps A as an
    // open candidate instead.
    if ((merged.size() == 1) && (this.fallback == null))
    {
      this.resolved = ValueType.of((ClassInfo)merged.values().iterator().next());
      propagateFixed();
      return true;
    }
    // Two or more survivors, or one with a fallback, stay open. The new map is shared down the
    // chain.
    if (merged.size() >= 1)
    {
      this.entries = merged;
      propagateEntries();
      return true;
    }
    // With no candidates left, the fallback becomes the resolved type. If there is no fallback
    // either, false reports that the two types cannot be unified.
    if (this.fallback != null)
    {
      this.resolved = this.fallback;
      propagateFixed();
      return true;
    }
    return false;
  }

  @Override
  public boolean merge(ValueType other)
  {
    // A MergedType never accepts merge. Its own combining goes through unify and intersect, and
    // this throws UnsupportedOperationException with the text from table slot 2 (-24896 ^
    // 0xFFFF9EC2 = 2).
    throw new UnsupportedOperationException(decrypt(-24896, -16236));
  }

  private void propagateEntries()
  {
    // Pushes this instance's current map and fallback onto every instance after it in the chain,
    // so linked types see the same candidates.
    for (MergedType linked = this.next; linked != null; linked = linked.next)
    {
      linked.entries = this.entries;
      linked.fallback = this.fallback;
    }
  }

  private void propagateFixed()
  {
    // After resolving, every later instance in the chain takes the same resolved type, and from
    // then on it delegates to that type as well.
    for (MergedType linked = this.next; linked != null; linked = linked.next) {
      linked.resolved = this.resolved;
    }
  }

  @Override
  public boolean isOpen() {
    return true;
  }

  /**
   * Builds a fresh map, so the input's entries map is never modified here. Each candidate is put
   * under its name, then passed to collectHierarchy together with that map.
   */
  private Map flatten(MergedType type)
  {
    HashMap flattened = new HashMap();
    Iterator iterator = type.entries.values().iterator();
    while (iterator.hasNext())
    {
      ClassInfo info = (ClassInfo)iterator.next();
      flattened.put(info.getName(), info);
      collectHierarchy(info, flattened);
    }
    return flattened;
  }

  private Map flattenPair(MergedType first, MergedType second) {
    // flatten runs on both types before their maps go through commonEntries.
    return commonEntries(flatten(first), flatten(second));
  }

  private Map flattenWith(MergedType type, ValueType other) {
    // Here collectHierarchy gets null instead of a map, and its returned map for other's head
    // class is used as the second operand.
    return commonEntries(flatten(type), collectHierarchy(other.head(), null));
  }

  private boolean hasAncestor(MergedType start) {
    // Walks from start along next and reports whether this instance is reached. intersect uses
    // this to avoid linking a chain back into itself, which would make the propagate loops never
    // end.
    for (MergedType current = start; current != null; current = current.next)
    {
      if (current == this) {
        return true;
      }
    }
    return false;
  }

  @Override
  public ValueType intersect(ValueType other)
  {
    Attribute[] attributes = Registry.getAttributes();
    // a missing attribute table takes this reduced path
    if (attributes == null)
    {
      if (this == other) {
        return INVALID;
      }
      // This branch casts other to MergedType. Here this gets linked after other without the
      // hasAncestor check, and only the changed flag is updated. The result of flattenPair is
      // overwritten by flattenWith two lines later.
      MergedType otherMerged = (MergedType)other;
      Map merged = otherMerged.flattenPair(otherMerged, this);
      this.next = otherMerged;
      merged = flattenWith(this, other);
      // Any outcome other than exactly one shared candidate is reported through changed. This
      // branch always returns this rather than a resolved type.
      if (merged.size() != 1) {
        this.changed = true;
      }
      return this;
    }
    // Returning early for the same instance, ANY or null leaves the state untouched. INVALID
    // absorbs this type.
    if (this == other) {
      return this;
    }
    if (other == ANY) {
      return this;
    }
    if (other == INVALID) {
      return INVALID;
    }
    if (other == null) {
      return this;
    }
    // A resolved type narrows by delegating, so its result may be a plain ValueType rather than
    // this instance.
    if (this.resolved != null) {
      return this.resolved.intersect(other);
    }
    if (this.fallback != null)
    {
      // The fallback is narrowed first. When narrowed differs from the old fallback, the || skips
      // takeChanged, so any flag set on narrowed stays set.
      ValueType narrowed = this.fallback.intersect(other);
      if (!narrowed.equals(this.fallback) || narrowed.takeChanged())
      {
        // A fallback that narrows to OBJECT no longer constrains anything and is dropped.
        this.fallback = ValueType.OBJECT.equals(narrowed) ? null : narrowed;
        this.changed = true;
      }
    }
    Map merged;
    if (!(other instanceof MergedType))
    {
      // A non-merged type contributes the hierarchy of its head class.
      merged = flattenWith(this, other);
    }
    else
    {
      MergedType otherMerged = (MergedType)other;
      if (otherMerged.resolved != null)
      {
        // A resolved MergedType is handled like the plain type it resolved to.
        merged = flattenWith(this, otherMerged.resolved);
      }
      else
      {
        // Two open merged types are combined by flattening both candidate maps.
        merged = flattenPair(otherMerged, this);
        // link only when this type is not already in the other's chain
        if (!hasAncestor(otherMerged)) {
          this.next = otherMerged;
        }
      }
    }
    // Stays open when more than one candidate survives, or when one survives alongside a fallback.
    // Example: entries {A,B,C} narrowed to {A,B} changes size, so changed is set and the map is
    // replaced.
    if ((merged.size() > 1) || ((merged.size() == 1) && (this.fallback != null)))
    {
      if (merged.size() != this.entries.size())
      {
        this.changed = true;
      }
      else if (!this.changed)
      {
        Iterator iterator = merged.keySet().iterator();
        while (iterator.hasNext()) {
          if (!this.entries.containsKey(iterator.next())) {
            this.changed = true;
          }
        }
      }
      this.entries = merged;
      propagateEntries();
      return this;
    }
    // Settles the type. One survivor without a fallback becomes that class. No survivors becomes
    // the fallback if there is one, and OBJECT otherwise. The chain is then updated and the
    // resolved type is returned instead of this.
    if (merged.size() == 1) {
      this.resolved = ValueType.of((ClassInfo)merged.values().iterator().next());
    } else if (this.fallback != null) {
      this.resolved = this.fallback;
    } else {
      this.resolved = OBJECT;
    }
    propagateFixed();
    return this.resolved;
  }

  @Override
  public boolean equals(Object object)
  {
    // Only another MergedType can be equal, never the plain type it may have resolved to.
    if (!(object instanceof MergedType)) {
      return false;
    }
    MergedType otherMerged = (MergedType)object;
    if (this.resolved != null) {
      // Two resolved instances compare by their resolved types. A resolved instance is never equal
      // to an unresolved one.
      return this.resolved.equals(otherMerged.resolved);
    }
    if (otherMerged.resolved != null) {
      return false;
    }
    // Unresolved instances are equal when they hold the same candidate names. The fallback is not
    // compared.
    return this.entries.keySet().equals(otherMerged.entries.keySet());
  }

  @Override
  public String toString()
  {
    // A resolved type prints exactly as its resolved value.
    if (this.resolved != null) {
      return this.resolved.toString();
    }
    StringBuffer buffer = new StringBuffer("");
    Iterator iterator = this.entries.keySet().iterator();
    while (iterator.hasNext())
    {
      buffer.append(iterator.next());
      // Appends the text from table slot 0 (-24894 ^ 0xFFFF9EC2 = 0) after every name, including
      // the last.
      buffer.append(decrypt(-24894, 3496));
    }
    // Cuts the final two characters appended after the last name. This needs at least one entry:
    // with an empty map the length would be negative and setLength throws
    // StringIndexOutOfBoundsException.
    buffer.setLength(buffer.length() - 2);
    if (this.fallback != null) {
      // The fallback is appended after the text from table slot 1 (-24893 ^ 0xFFFF9EC2 = 1).
      buffer.append(decrypt(-24893, 29388)).append(this.fallback.toString());
    }
    buffer.append("");
    return buffer.toString();
  }

  // decodes one entry of the string table on first use and caches it
  private static String decrypt(int code, int seed)
  {
    // Maps the call-site code to a table slot by XOR and keeping the low 16 bits. Example: -24896
    // is 0xFFFF9EC0, and XOR with 0xFFFF9EC2 gives slot 2.
    int slot = (code ^ 0xFFFF9EC2) & 0xFFFF;
    if (DECODED[slot] == null)
    {
      char[] chars = ENCODED[slot].toCharArray();
      // The low byte of the entry's first character selects the starting key from the fixed table
      // below. The length check sends an entry with no characters to case 0.
      switch ((chars.length > 0 ? chars[0] : 0) & 0xFF)
      {
      case 0:
        code = 192;
        break;
      case 1:
        code = 127;
        break;
      case 2:
        code = 243;
        break;
      case 3:
        code = 176;
        break;
      case 4:
        code = 140;
        break;
      case 5:
        code = 210;
        break;
      case 6:
        code = 60;
        break;
      case 7:
        code = 147;
        break;
      case 8:
        code = 112;
        break;
      case 9:
        code = 45;
        break;
      case 10:
        code = 67;
        break;
      case 11:
        code = 51;
        break;
      case 12:
        code = 79;
        break;
      case 13:
        code = 42;
        break;
      case 14:
        code = 163;
        break;
      case 15:
        code = 40;
        break;
      case 16:
        code = 94;
        break;
      case 17:
        code = 156;
        break;
      case 18:
        code = 190;
        break;
      case 19:
        code = 202;
        break;
      case 20:
        code = 187;
        break;
      case 21:
        code = 116;
        break;
      case 22:
        code = 248;
        break;
      case 23:
        code = 189;
        break;
      case 24:
        code = 115;
        break;
      case 25:
        code = 1;
        break;
      case 26:
        code = 63;
        break;
      case 27:
        code = 43;
        break;
      case 28:
        code = 85;
        break;
      case 29:
        code = 196;
        break;
      case 30:
        code = 170;
        break;
      case 31:
        code = 48;
        break;
      case 32:
        code = 9;
        break;
      case 33:
        code = 107;
        break;
      case 34:
        code = 14;
        break;
      case 35:
        code = 221;
        break;
      case 36:
        code = 70;
        break;
      case 37:
        code = 46;
        break;
      case 38:
        code = 169;
        break;
      case 39:
        code = 3;
        break;
      case 40:
        code = 17;
        break;
      case 41:
        code = 195;
        break;
      case 42:
        code = 201;
        break;
      case 43:
        code = 88;
        break;
      case 44:
        code = 173;
        break;
      case 45:
        code = 108;
        break;
      case 46:
        code = 71;
        break;
      case 47:
        code = 20;
        break;
      case 48:
        code = 44;
        break;
      case 49:
        code = 135;
        break;
      case 50:
        code = 205;
        break;
      case 51:
        code = 8;
        break;
      case 52:
        code = 31;
        break;
      case 53:
        code = 198;
        break;
      case 54:
        code = 148;
        break;
      case 55:
        code = 53;
        break;
      case 56:
        code = 193;
        break;
      case 57:
        code = 208;
        break;
      case 58:
        code = 4;
        break;
      case 59:
        code = 77;
        break;
      case 60:
        code = 222;
        break;
      case 61:
        code = 74;
        break;
      case 62:
        code = 81;
        break;
      case 63:
        code = 93;
        break;
      case 64:
        code = 87;
        break;
      case 65:
        code = 83;
        break;
      case 66:
        code = 16;
        break;
      case 67:
        code = 95;
        break;
      case 68:
        code = 139;
        break;
      case 69:
        code = 174;
        break;
      case 70:
        code = 13;
        break;
      case 71:
        code = 21;
        break;
      case 72:
        code = 111;
        break;
      case 73:
        code = 32;
        break;
      case 74:
        code = 123;
        break;
      case 75:
        code = 151;
        break;
      case 76:
        code = 5;
        break;
      case 77:
        code = 101;
        break;
      case 78:
        code = 166;
        break;
      case 79:
        code = 61;
        break;
      case 80:
        code = 230;
        break;
      case 81:
        code = 97;
        break;
      case 82:
        code = 110;
        break;
      case 83:
        code = 159;
        break;
      case 84:
        code = 215;
        break;
      case 85:
        code = 227;
        break;
      case 86:
        code = 92;
        break;
      case 87:
        code = 0;
        break;
      case 88:
        code = 239;
        break;
      case 89:
        code = 128;
        break;
      case 90:
        code = 76;
        break;
      case 91:
        code = 98;
        break;
      case 92:
        code = 179;
        break;
      case 93:
        code = 216;
        break;
      case 94:
        code = 247;
        break;
      case 95:
        code = 10;
        break;
      case 96:
        code = 126;
        break;
      case 97:
        code = 251;
        break;
      case 98:
        code = 229;
        break;
      case 99:
        code = 130;
        break;
      case 100:
        code = 65;
        break;
      case 101:
        code = 11;
        break;
      case 102:
        code = 119;
        break;
      case 103:
        code = 244;
        break;
      case 104:
        code = 125;
        break;
      case 105:
        code = 144;
        break;
      case 106:
        code = 24;
        break;
      case 107:
        code = 199;
        break;
      case 108:
        code = 178;
        break;
      case 109:
        code = 82;
        break;
      case 110:
        code = 72;
        break;
      case 111:
        code = 102;
        break;
      case 112:
        code = 84;
        break;
      case 113:
        code = 171;
        break;
      case 114:
        code = 52;
        break;
      case 115:
        code = 219;
        break;
      case 116:
        code = 203;
        break;
      case 117:
        code = 25;
        break;
      case 118:
        code = 211;
        break;
      case 119:
        code = 38;
        break;
      case 120:
        code = 252;
        break;
      case 121:
        code = 49;
        break;
      case 122:
        code = 149;
        break;
      case 123:
        code = 204;
        break;
      case 124:
        code = 250;
        break;
      case 125:
        code = 73;
        break;
      case 126:
        code = 122;
        break;
      case 127:
        code = 104;
        break;
      case 128:
        code = 185;
        break;
      case 129:
        code = 186;
        break;
      case 130:
        code = 238;
        break;
      case 131:
        code = 106;
        break;
      case 132:
        code = 103;
        break;
      case 133:
        code = 232;
        break;
      case 134:
        code = 90;
        break;
      case 135:
        code = 113;
        break;
      case 136:
        code = 158;
        break;
      case 137:
        code = 100;
        break;
      case 138:
        code = 26;
        break;
      case 139:
        code = 197;
        break;
      case 140:
        code = 177;
        break;
      case 141:
        code = 41;
        break;
      case 142:
        code = 137;
        break;
      case 143:
        code = 99;
        break;
      case 144:
        code = 64;
        break;
      case 145:
        code = 34;
        break;
      case 146:
        code = 54;
        break;
      case 147:
        code = 114;
        break;
      case 148:
        code = 167;
        break;
      case 149:
        code = 66;
        break;
      case 150:
        code = 109;
        break;
      case 151:
        code = 155;
        break;
      case 152:
        code = 124;
        break;
      case 153:
        code = 28;
        break;
      case 154:
        code = 194;
        break;
      case 155:
        code = 240;
        break;
      case 156:
        code = 242;
        break;
      case 157:
        code = 19;
        break;
      case 158:
        code = 212;
        break;
      case 159:
        code = 161;
        break;
      case 160:
        code = 120;
        break;
      case 161:
        code = 131;
        break;
      case 162:
        code = 245;
        break;
      case 163:
        code = 224;
        break;
      case 164:
        code = 220;
        break;
      case 165:
        code = 78;
        break;
      case 166:
        code = 89;
        break;
      case 167:
        code = 132;
        break;
      case 168:
        code = 7;
        break;
      case 169:
        code = 33;
        break;
      case 170:
        code = 50;
        break;
      case 171:
        code = 129;
        break;
      case 172:
        code = 118;
        break;
      case 173:
        code = 246;
        break;
      case 174:
        code = 143;
        break;
      case 175:
        code = 207;
        break;
      case 176:
        code = 141;
        break;
      case 177:
        code = 91;
        break;
      case 178:
        code = 146;
        break;
      case 179:
        code = 213;
        break;
      case 180:
        code = 184;
        break;
      case 181:
        code = 182;
        break;
      case 182:
        code = 23;
        break;
      case 183:
        code = 36;
        break;
      case 184:
        code = 241;
        break;
      case 185:
        code = 200;
        break;
      case 186:
        code = 160;
        break;
      case 187:
        code = 37;
        break;
      case 188:
        code = 133;
        break;
      case 189:
        code = 6;
        break;
      case 190:
        code = 29;
        break;
      case 191:
        code = 162;
        break;
      case 192:
        code = 12;
        break;
      case 193:
        code = 59;
        break;
      case 194:
        code = 80;
        break;
      case 195:
        code = 249;
        break;
      case 196:
        code = 75;
        break;
      case 197:
        code = 55;
        break;
      case 198:
        code = 225;
        break;
      case 199:
        code = 96;
        break;
      case 200:
        code = 152;
        break;
      case 201:
        code = 180;
        break;
      case 202:
        code = 57;
        break;
      case 203:
        code = 183;
        break;
      case 204:
        code = 234;
        break;
      case 205:
        code = 253;
        break;
      case 206:
        code = 168;
        break;
      case 207:
        code = 69;
        break;
      case 208:
        code = 172;
        break;
      case 209:
        code = 237;
        break;
      case 210:
        code = 214;
        break;
      case 211:
        code = 233;
        break;
      case 212:
        code = 138;
        break;
      case 213:
        code = 18;
        break;
      case 214:
        code = 62;
        break;
      case 215:
        code = 30;
        break;
      case 216:
        code = 254;
        break;
      case 217:
        code = 35;
        break;
      case 218:
        code = 188;
        break;
      case 219:
        code = 58;
        break;
      case 220:
        code = 68;
        break;
      case 221:
        code = 235;
        break;
      case 222:
        code = 165;
        break;
      case 223:
        code = 181;
        break;
      case 224:
        code = 226;
        break;
      case 225:
        code = 134;
        break;
      case 226:
        code = 164;
        break;
      case 227:
        code = 223;
        break;
      case 228:
        code = 27;
        break;
      case 229:
        code = 218;
        break;
      case 230:
        code = 236;
        break;
      case 231:
        code = 206;
        break;
      case 232:
        code = 39;
        break;
      case 233:
        code = 47;
        break;
      case 234:
        code = 191;
        break;
      case 235:
        code = 121;
        break;
      case 236:
        code = 153;
        break;
      case 237:
        code = 217;
        break;
      case 238:
        code = 157;
        break;
      case 239:
        code = 154;
        break;
      case 240:
        code = 56;
        break;
      case 241:
        code = 142;
        break;
      case 242:
        code = 228;
        break;
      case 243:
        code = 2;
        break;
      case 244:
        code = 15;
        break;
      case 245:
        code = 209;
        break;
      case 246:
        code = 105;
        break;
      case 247:
        code = 22;
        break;
      case 248:
        code = 136;
        break;
      case 249:
        code = 117;
        break;
      case 250:
        code = 150;
        break;
      case 251:
        code = 231;
        break;
      case 252:
        code = 86;
        break;
      case 253:
        code = 145;
        break;
      case 254:
        code = 255;
        break;
      default:
        code = 175;
      }
      int key = code;
      // Two running keys are used, one for even and one for odd positions. Each starts as a seed
      // byte minus the table key, wrapped into 0..255. Example: seed 3496 is 0x0DA8, so the even
      // key starts from 168 and the odd key from 13.
      int evenKey = (seed & 0xFF) - key;
      if (evenKey < 0) evenKey += 256;
      int oddKey = ((seed & 0xFFFF) >>> 8) - key;
      if (oddKey < 0) oddKey += 256;
      for (int index = 0; index < chars.length; index++)
      {
        int parity = index % 2;int pos = index;
        char c = chars[pos];
        if (parity == 0)
        {
          chars[pos] = ((char)(c ^ evenKey));
          // After each character is XORed, its key is rotated right by three bits within a byte
          // and XORed with the new character, so every output depends on all earlier ones in the
          // same parity.
          evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[index]) & 0xFF;
        }
        else
        {
          chars[pos] = ((char)(c ^ oddKey));
          oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[index]) & 0xFF;
        }
      }
      // Cached so each slot is decoded only once. Later calls return the same interned String.
      DECODED[slot] = new String(chars).intern();
    }
    return DECODED[slot];
  }

  // unpacks the length-prefixed string table
  static
  {
    // Filled with non-null strings first, so any slot the loop does not reach still holds a value
    // and not null.
    String[] strings = new String[3];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    // The first chunk has a fixed length of 2. After that, the character following each chunk
    // gives the length of the next one.
    char chunkLength = '\002';
    int offset = -1;
    java.util.Arrays.fill(strings, "");
    while (packedLength > 0)
    {
      offset++;
      char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
      int index = 0;
      do
      {
        int mask;
        // Each character is XORed with 5 ^ mask, where the mask cycles through seven values by
        // position within the chunk.
        switch (index % 7)
        {
        case 0:
          mask = 82;
          break;
        case 1:
          mask = 86;
          break;
        case 2:
          mask = 45;
          break;
        case 3:
          mask = 18;
          break;
        case 4:
          mask = 24;
          break;
        case 5:
          mask = 104;
          break;
        default:
          mask = 27;
        }
        chars[index] = ((char)(chars[index] ^ (5 ^ mask)));
        index++;
      }
      while (index < chars.length);
      strings[(count++)] = new String(chars).intern();
      offset += chunkLength;
      // Unpacking stops once the offset reaches the end of the packed text. Otherwise the
      // character at the offset is read as the next chunk length, and the offset++ at the top of
      // the loop then skips past it.
      if (offset >= packedLength) break;
      chunkLength = packed.charAt(offset);
    }
    ENCODED = strings;
    // All three cache slots start empty, and decrypt fills each one on first use.
    DECODED = new String[3];
  }
}
