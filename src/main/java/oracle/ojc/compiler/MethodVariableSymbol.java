package oracle.ojc.compiler;

/**
 * A method parameter (and base of local variables). varStackIndex = local slot, assigned when
 * checking; startPC/endPC = range for the LocalVariableTable.
 */
class MethodVariableSymbol extends Symbol
{
  /**
   * A two-slot type also occupies varStackIndex+1. startPC and endPC are filled in during code
   * generation.
   */
  short varStackIndex;
  short endPC;
  short startPC;
  TypeSymbol type;

  MethodVariableSymbol(int pos, Identifier identifier, TypeSymbol type, short access) {
    super(pos, identifier, 2, access);
    this.type = type;
  }
}
