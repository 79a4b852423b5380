package oracle.ojc.compiler;

/** A local variable; flags bit 2 = final local already assigned (initializer recorded). */
class LocalVariableSymbol extends MethodVariableSymbol
{
  /**
   * Set by LocalVariableStatement only for a final local declared with an initializer.
   */
  Expression initializer;

  LocalVariableSymbol(int pos, Identifier identifier, TypeSymbol type, short access) {
    super(pos, identifier, type, access);
  }
}
