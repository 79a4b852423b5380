/*
 * The null type writes into descriptors and class references as java/lang/Object, so null-typed
 * values get Object in generated code.
 */
package oracle.ojc.compiler;

/** The type of the null literal (ReferenceTypeSymbol.nullTypeSymbol). */
final class NullTypeSymbol extends ReferenceTypeSymbol
{
  NullTypeSymbol() {
    super(0, Identifier.getIdentifier("null"), (byte)11, (byte)0x40, (short)0);
    this.kind = 0;
  }

  char[] getSignature() {
    return "Ljava/lang/Object;".toCharArray();
  }

  char[] getInternalName() {
    return "java/lang/Object".toCharArray();
  }
}
