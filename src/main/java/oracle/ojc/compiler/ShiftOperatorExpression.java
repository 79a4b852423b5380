/*
 * Folds and compiles the three shift operators. The result type decides whether the int or the
 * long form is used, both when folding constants and when choosing the instruction.
 */
package oracle.ojc.compiler;

/** The <<, >> and >>> operators. */
final class ShiftOperatorExpression extends ShiftExpression
{
  ShiftOperatorExpression(byte kind, int pos, Expression leftOperand, Expression rightOperand) {
    super(kind, pos, leftOperand, rightOperand);
  }

  Expression foldExpression() {
    if (leftOperand.kind == EK_CONSTANT && rightOperand.kind == EK_CONSTANT) {
      // The distance is read as an int. Java shifts use only its low 5 bits for int and 6 for
      // long, so 1 << 33 folds to 2 as an int.
      int s = ((ConstantExpression)rightOperand).getIntConstValue();
      if (getType().typeClass == 8) {
        long v = ((ConstantExpression)leftOperand).longValue();
        v = kind == EK_SHIFT_LEFT ? v << s : kind == EK_SHIFT_RIGHT ? v >> s : v >>> s;
        return new LongConstantExpression(pos, v);
      }
      int v = ((ConstantExpression)leftOperand).getIntConstValue();
      v = kind == EK_SHIFT_LEFT ? v << s : kind == EK_SHIFT_RIGHT ? v >> s : v >>> s;
      return new IntConstantExpression(pos, getType(), v);
    }
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    leftOperand.generateByteCode(bcg);
    rightOperand.generateByteCode(bcg);
    // ishl 0x78, ishr 0x7a, iushr 0x7c; the long forms follow each
    bcg.generate_8((byte)(0x78 + 2 * (kind - EK_SHIFT_LEFT) + (getType().typeClass == 8 ? 1 : 0)));
    // Two operands are consumed and one result is pushed.
    bcg.decOpStackHeight(1);
  }
}
