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
      case 2: return new BooleanConstantExpression(pos, apply(l.getIntConstValue(), r.getIntConstValue()) != 0);
      case 4: return new IntConstantExpression(pos, getType(), (int)apply(l.getIntConstValue(), r.getIntConstValue()));
      case 8: return new LongConstantExpression(pos, apply(l.longValue(), r.longValue()));
      }
    }
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    switch (kind) {
    case EK_BIT_AND: generateByteCode(bcg, (byte)0x7e, (byte)0x7f); break;
    case EK_BIT_OR: generateByteCode(bcg, (byte)0x80, (byte)0x81); break;
    default: generateByteCode(bcg, (byte)0x82, (byte)0x83); break;
    }
  }
}
