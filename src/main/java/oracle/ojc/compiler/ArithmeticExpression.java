package oracle.ojc.compiler;

/**
 * The -, *, / and % operators.
 */
final class ArithmeticExpression extends NumericBinaryExpression
{
  ArithmeticExpression(byte kind, int pos, Expression leftOperand, Expression rightOperand) {
    super(kind, pos, leftOperand, rightOperand);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
