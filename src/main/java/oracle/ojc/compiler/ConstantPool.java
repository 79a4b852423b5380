/*
 * Builds a class file's constant pool as entries are requested: each enter method forms a key from
 * a kind prefix plus the content, returns the existing index when that key was seen before, and
 * otherwise appends the entry's bytes to an in-memory stream and assigns the next free index.
 * Composite entries (class, string, name-and-type and member references) first enter the entries
 * they point to, so those get lower indices. write emits the final count and then the buffered
 * bytes, so it must come after the last entry is made.
 */
package oracle.ojc.compiler;

import java.io.*;
import java.util.*;

/** The constant pool of one class file: deduplicated entries, written to a buffer as entered. */
class ConstantPool
{
  Parser parser;
  /**
   * Maps each key to its assigned index. Keys are prefixed (U, C, S, I, F, J, D, N, or the numeric
   * ref tag) so the same text in different kinds of entry stays distinct.
   */
  private HashMap<String, Integer> entries = new HashMap<String, Integer>();
  private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private DataOutputStream data = new DataOutputStream(bytes);
  /** next free index (index 0 is unused) */
  private int count = 1;
  /** internal names of the CONSTANT_Class entries, in order */
  ArrayList<String> classNames = new ArrayList<String>();
  /** inner classes to list in the InnerClasses attribute */
  LinkedHashSet<RawClassSymbol> innerClasses = new LinkedHashSet<RawClassSymbol>();

  ConstantPool(Parser parser) {
    this.parser = parser;
  }

  /** Enters an entry; key identifies it, tag/a/b/text give its content. */
  private short enter(String key, int tag, int a, int b, long lval, String text) {
    // A duplicate returns the first index and writes no bytes.
    Integer old = entries.get(key);
    if (old != null)
      return (short)old.intValue();
    int index = count;
    try {
      int n = 0;
      // Counts the modified UTF-8 length that writeUTF produces. Chars 1 to 0x7F take one byte,
      // NUL and chars below 0x800 take two, and the rest take three; for example "aé" gives 1 + 2
      // = 3.
      for (int i = 0; tag == 1 && i < text.length(); i++)
        n += text.charAt(i) > 0 && text.charAt(i) < 0x80 ? 1 : text.charAt(i) < 0x800 ? 2 : 3;
      // writeUTF cannot encode more than 65535 bytes, so an over-long string is reported and the
      // empty string is written in its place to keep the pool consistent.
      if (n > 65535) {
        parser.error(Message.errorStringTooLong, 0, false, parser.currentClassSymbol.errorName());
        text = "";
      }
      data.writeByte(tag);
      switch (tag) {
      case 1: data.writeUTF(text); break;
      case 3: case 4: data.writeInt((int)lval); break;
      case 5: case 6: data.writeLong(lval); break;
      case 7: case 8: data.writeShort(a); break;
      default: data.writeShort(a); data.writeShort(b); break;
      }
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
    // Long (tag 5) and double (tag 6) entries occupy two indices, as the class file format
    // requires; for example, a long entered at 4 makes the next entry 6.
    count += (tag == 5 || tag == 6) ? 2 : 1;
    entries.put(key, index);
    return (short)index;
  }

  short enterConstantPoolUtf8(char[] value) {
    return enterConstantPoolUtf8(new String(value));
  }

  short enterConstantPoolUtf8(String s) {
    return enter("U" + s, 1, 0, 0, 0, s);
  }

  short enterConstantPoolClass(char[] internalName) {
    return enterConstantPoolClass(new String(internalName));
  }

  short enterConstantPoolClass(String name) {
    // class entries use the internal name; array classes their descriptor
    if (name.startsWith("L") && name.endsWith(";"))
      name = name.substring(1, name.length() - 1);
    // classNames receives each class once, in order of first entry; the test must come before
    // enter, which adds the key.
    if (!entries.containsKey("C" + name))
      classNames.add(name);
    return enter("C" + name, 7, enterConstantPoolUtf8(name), 0, 0, null);
  }

  short enterConstantPoolString(char[] value) {
    String s = new String(value);
    return enter("S" + s, 8, enterConstantPoolUtf8(s), 0, 0, null);
  }

  short enterConstantPoolInteger(int value) {
    return enter("I" + value, 3, 0, 0, value, null);
  }

  short enterConstantPoolFloat(float value) {
    // The key uses the raw bits, so 0.0f and -0.0f, which compare equal, still get separate
    // entries.
    int bits = Float.floatToIntBits(value);
    return enter("F" + bits, 4, 0, 0, bits, null);
  }

  short enterConstantPoolLong(long value) {
    return enter("J" + value, 5, 0, 0, value, null);
  }

  short enterConstantPoolDouble(double value) {
    long bits = Double.doubleToLongBits(value);
    return enter("D" + bits, 6, 0, 0, bits, null);
  }

  short enterConstantPoolNameAndType(String name, String type) {
    return enter("N" + name + ";" + type, 12, enterConstantPoolUtf8(name), enterConstantPoolUtf8(type), 0, null);
  }

  private short enterRef(int tag, char[] className, char[] name, char[] signature) {
    String c = new String(className), n = new String(name), s = new String(signature);
    short ci = enterConstantPoolClass(c);
    // The key joins tag, class, name and descriptor, for example
    // 9java/lang/System.out:Ljava/io/PrintStream; for a field ref. The class entry is made before
    // the name-and-type entry.
    return enter(tag + c + "." + n + ":" + s, tag, ci, enterConstantPoolNameAndType(n, s), 0, null);
  }

  short enterConstantPoolFieldRef(char[] className, char[] fieldName, char[] signature) {
    return enterRef(9, className, fieldName, signature);
  }

  short enterConstantPoolMethodRef(char[] className, char[] methodName, char[] signature) {
    return enterRef(10, className, methodName, signature);
  }

  short enterConstantPoolInterfaceMethodRef(char[] className, char[] methodName, char[] signature) {
    return enterRef(11, className, methodName, signature);
  }

  /** Records usedClass for the InnerClasses attribute when it is a nested class. */
  void checkForOutOfPackageInnerClass(RawClassSymbol currentClass, RawClassSymbol usedClass) {
    // A class is kept only if it has a declaration (cd non-null) and is nested; the set drops
    // duplicates and keeps insertion order.
    if (usedClass != null && usedClass.cd != null && isNested(usedClass))
      innerClasses.add(usedClass);
  }

  static boolean isNested(RawClassSymbol c) {
    return c.cd.outerClass != null || c.isInnerClass();
  }

  void write(DataOutputStream out) throws IOException {
    // count is one past the highest index used, which is the value the class file's
    // constant_pool_count holds.
    out.writeShort(count);
    bytes.writeTo(out);
  }
}
