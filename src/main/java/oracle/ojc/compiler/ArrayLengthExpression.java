/*
 * Represents array.length: the array reference on the stack is replaced by its int length, so the
 * stack height needs no adjustment.
 */
package oracle.ojc.compiler;

/** array.length */
final class ArrayLengthExpression extends Expression
{
  Expression array;

  ArrayLengthExpression(int pos, Expression array) {
    super(EK_ARRAY_LENGTH, pos);
    this.array = array;
    setType(TypeSymbol.intSymbol);
  }

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    array.generateByteCode(bcg);
    bcg.generate_8((byte)0xbe); // arraylength
  }
}
