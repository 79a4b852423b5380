package oracle.ojc.compiler;

/**
 * The && and || operators.
 */
final class LogicalExpression extends BinaryExpression
{
  LogicalExpression(byte kind, int pos, Expression leftOperand, Expression rightOperand) {
    super(kind, pos, leftOperand, rightOperand);
  }

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
