package oracle.ojc.compiler;

/** void and the eight primitive types (singletons in TypeSymbol). */
final class PrimitiveTypeSymbol extends TypeSymbol
{
  private final char[] signature;

  PrimitiveTypeSymbol(String name, int typeKind, int typeClass, char signature) {
    super(0, Identifier.getIdentifier(name), (byte)typeKind, (byte)typeClass, (short)0x11);
    this.kind = 0;
    // A shared one-character array: callers of getSignature must not modify it.
    this.signature = new char[] { signature };
  }

  char[] getSignature() {
    return signature;
  }
}
