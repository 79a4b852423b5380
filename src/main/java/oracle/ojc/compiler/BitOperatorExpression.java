/*
 * Implements &, | and ^ for boolean, int and long operands. Constant operands fold through a long
 * helper. Code generation picks the int opcode by operator and uses the long form one higher.
 */
package oracle.ojc.compiler;

/** The &, | and ^ operators. */
final class BitOperatorExpression extends BitExpression
{
  BitOperatorExpression(byte kind, int pos, Expression leftOperand, Expression rightOperand) {
    super(kind, pos, leftOperand, rightOperand);
  }

  private long apply(long l, long r) {
    return kind == EK_BIT_AND ? l & r : kind == EK_BIT_OR ? l | r : l ^ r;
  }

  Expression foldExpression() {
    if (leftOperand.kind == EK_CONSTANT && rightOperand.kind == EK_CONSTANT) {
      ConstantExpression l = (ConstantExpression)leftOperand, r = (ConstantExpression)rightOperand;
      switch (getType().typeClass) {
      // Booleans fold as 0 and 1, e.g. true ^ true gives 0, which is false.
      case 2: return new BooleanConstantExpression(pos, apply(l.getIntConstValue(), r.getIntConstValue()) != 0);
      // int operands are combined as longs and cast back, which keeps the same low 32 bits as int
      // arithmetic.
      case 4: return new IntConstantExpression(pos, getType(), (int)apply(l.getIntConstValue(), r.getIntConstValue()));
      case 8: return new LongConstantExpression(pos, apply(l.longValue(), r.longValue()));
      }
    }
    return this;
  }

  /** ior 0x80, ixor 0x82, iand 0x7e for |, ^, & (k 0, 1, 2); the long form follows each. */
  static int opcode(int k) {
    return k == 2 ? 0x7e : 0x80 + 2 * k;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    int op = opcode(kind - EK_BIT_OR);
    generateByteCode(bcg, (byte)op, (byte)(op + 1));
  }
}
