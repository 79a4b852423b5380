package oracle.ojc.compiler;

/**
 * Root of all symbols. kind bits: 2 field/variable, 4 import, 16 package, 32 class, 64 method.
 * access holds the JVM access flags.
 */
abstract class Symbol
{
  Identifier identifier;

  int pos;

  int kind;

  short access;

  int flags;

  Scope scope;

  Symbol nextHashed;

  Symbol() {
  }

  Symbol(int pos, Identifier identifier, int kind, short access) {
    this.pos = pos;
    this.identifier = identifier;
    this.kind = kind;
    this.access = access;
  }

  /** Printable name for messages. */
  String errorName() {
    // Subclasses change the printed form by overriding toString(StringBuffer); toString() also
    // goes through here.
    StringBuffer sb = new StringBuffer();
    toString(sb);
    return sb.toString();
  }

  boolean isErroneous() {
    return false;
  }

  /** Deprecated attribute or javadoc tag; overridden by classes, fields and methods. */
  boolean isDeprecated() {
    return false;
  }

  /** JVM descriptor ("I", "Ljava/lang/String;", "[I"). */
  char[] getSignature() {
    // A plain symbol has no descriptor, so this and getInternalName return null unless overridden.
    return null;
  }

  /** JVM internal name ("java/lang/String"; the descriptor for arrays). */
  char[] getInternalName() {
    return getSignature();
  }

  protected void toString(StringBuffer sb) {
    // A symbol without an identifier prints as an empty string.
    if (identifier != null)
      sb.append(identifier.name);
  }

  public String toString() {
    return errorName();
  }
}
