/*
 * Interns names so each distinct string maps to exactly one Identifier, which lets the compiler
 * compare names with ==. The table is static and shared by all callers. getIdentifier is
 * synchronized, so concurrent requests for a new name still yield one object. Frequently used
 * names and JVM descriptors are interned once as static fields.
 */
package oracle.ojc.compiler;

import java.util.HashMap;

/** An interned name: one Identifier per name, so identifiers compare by reference. */
final class Identifier
{
  /**
   * Entries are never removed, so every name seen stays alive as long as this class is loaded.
   */
  private static final HashMap<String, Identifier> identifiers = new HashMap<String, Identifier>();

  /**
   * The name is stored as chars; toString builds a new String on each call.
   */
  char[] name;

  private Identifier(String name) {
    this.name = name.toCharArray();
  }

  /**
   * Lookup and insert run under one lock, so two threads requesting the same new name never get
   * two different objects.
   */
  static synchronized Identifier getIdentifier(String name) {
    Identifier identifier = identifiers.get(name);
    if (identifier == null) {
      identifier = new Identifier(name);
      identifiers.put(name, identifier);
    }
    return identifier;
  }

  public String toString() {
    return new String(name);
  }

  static String dollarString = "$";
  static Identifier initializerIdentifier = getIdentifier("<init>");
  static Identifier classInitializerIdentifier = getIdentifier("<clinit>");
  static Identifier toStringIdentifier = getIdentifier("toString");
  static Identifier appendIdentifier = getIdentifier("append");
  static Identifier getClassIdentifier = getIdentifier("getClass");
  static Identifier voidMethodSignature = getIdentifier("()V");
  static Identifier javaLangStringMethodSignature = getIdentifier("()Ljava/lang/String;");
  static Identifier javaLangClassMethodSignature = getIdentifier("()Ljava/lang/Class;");
  static Identifier javaLangStringBufferMethodStringSignature = getIdentifier("(Ljava/lang/String;)Ljava/lang/StringBuffer;");
  static Identifier javaLangStringBuilderMethodStringSignature = getIdentifier("(Ljava/lang/String;)Ljava/lang/StringBuilder;");
  static Identifier javaLangObjectInternal = getIdentifier("java/lang/Object");
  static Identifier javaLangStringBufferInternal = getIdentifier("java/lang/StringBuffer");
  static Identifier javaLangStringBuilderInternal = getIdentifier("java/lang/StringBuilder");
}
