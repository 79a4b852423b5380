/*
 * The null literal: it has the null type, a copy is made for each new position, and it is emitted
 * as aconst_null.
 */
package oracle.ojc.compiler;

class NullConstantExpression extends ConstantExpression
{
  NullConstantExpression(int pos) {
    super(pos);
    setType(ReferenceTypeSymbol.nullTypeSymbol);
  }

  ConstantExpression copy(int pos) {
    return new NullConstantExpression(pos);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    bcg.generate_8((byte)1); // aconst_null
    bcg.incOpStackHeight(1);
  }
}
