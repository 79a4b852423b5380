/*
 * Constant of type char; its code pushes the char's code as an int.
 */
package oracle.ojc.compiler;

class CharConstantExpression extends ConstantExpression
{
  char cval;

  CharConstantExpression(int pos, char cval) {
    super(pos);
    this.cval = cval;
    setType(TypeSymbol.charSymbol);
  }

  int getIntConstValue() {
    return cval;
  }

  ConstantExpression copy(int pos) {
    return new CharConstantExpression(pos, cval);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    // The same shortest int instruction is used, so 'A' (65) becomes bipush.
    IntConstantExpression.generateByteCodeIntConstant(bcg, cval);
  }
}
