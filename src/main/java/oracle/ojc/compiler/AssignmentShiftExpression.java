package oracle.ojc.compiler;

/** The <<=, >>= and >>>= operators. */
final class AssignmentShiftExpression extends AssignmentShiftOperationExpression
{
  AssignmentShiftExpression(byte kind, int pos, Expression lhs, Expression rhs) {
    super(kind, pos, lhs, rhs);
  }

  /** The base class does not keep its resolved left (nor a boxed right) operand; kept here. */
  Expression resolveAndCheck(Parser parser) {
    if (leftOperand.kind == 1 || leftOperand.kind == 3)
      leftOperand = new ResolvedExpression(leftOperand.resolveAndCheckReadBeforeWrite(parser));
    rightOperand = new ResolvedExpression(rightOperand.resolveAndCheck(parser));
    Expression result = super.resolveAndCheck(parser);
    leftOperand = ResolvedExpression.unwrap(leftOperand);
    rightOperand = ResolvedExpression.unwrap(rightOperand);
    return result;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    int op = 0x78 + 2 * (kind - EK_ASSIGNMENT_SHIFT_LEFT);
    generateByteCode(bcg, (byte)op, (byte)(op + 1));
  }
}
