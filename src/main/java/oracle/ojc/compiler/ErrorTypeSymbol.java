package oracle.ojc.compiler;

/** The erroneous type (typeKind 0): the result of a failed resolution or check. */
final class ErrorTypeSymbol extends TypeSymbol
{
  ErrorTypeSymbol() {
    super(0, Identifier.getIdentifier("<error>"), (byte)0, (byte)0x01, (short)0);
    this.kind = 0;
  }

  boolean isErroneous() {
    return true;
  }

  /**
   * Signature and internal name fall back to java.lang.Object, so code for an erroneous type still
   * gets a valid descriptor.
   */
  char[] getSignature() {
    return "Ljava/lang/Object;".toCharArray();
  }

  char[] getInternalName() {
    return "java/lang/Object".toCharArray();
  }
}
