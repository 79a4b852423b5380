package oracle.ojc.compiler;

/**
 * The ! operator.
 */
final class NotExpression extends UnaryExpression
{
  NotExpression(int pos, Expression operand) {
    super(EK_LOGICAL_NOT, pos, operand);
  }

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
