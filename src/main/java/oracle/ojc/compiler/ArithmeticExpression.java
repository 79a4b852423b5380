/*
 * Implements subtraction, multiplication, division and remainder. foldExpression computes constant
 * results at compile time, choosing the arithmetic by the result type class. generateByteCode
 * pushes both operands and emits one opcode derived from the operator and type.
 */
package oracle.ojc.compiler;

/** The -, *, / and % operators. */
final class ArithmeticExpression extends NumericBinaryExpression
{
  ArithmeticExpression(byte kind, int pos, Expression leftOperand, Expression rightOperand) {
    super(kind, pos, leftOperand, rightOperand);
  }

  /** Folds two constant operands; an integer division or remainder by zero stays for run time. */
  strictfp Expression foldExpression() {
    if (leftOperand.kind != EK_CONSTANT || rightOperand.kind != EK_CONSTANT)
      return this;
    ConstantExpression l = (ConstantExpression)leftOperand, r = (ConstantExpression)rightOperand;
    // typeClass 4, 8, 16 and 32 select int, long, float and double arithmetic.
    switch (getType().typeClass) {
    case 4: {
      int a = l.getIntConstValue(), b = r.getIntConstValue();
      if (b == 0 && (kind == EK_DIVIDE || kind == EK_MODULO))
        return this;
      // Folding wraps as Java int arithmetic does, e.g. Integer.MAX_VALUE * 2 folds to -2.
      return new IntConstantExpression(pos, getType(), kind == EK_MINUS ? a - b : kind == EK_MULTIPLY ? a * b : kind == EK_DIVIDE ? a / b : a % b);
    }
    case 8: {
      long a = l.longValue(), b = r.longValue();
      if (b == 0 && (kind == EK_DIVIDE || kind == EK_MODULO))
        return this;
      return new LongConstantExpression(pos, kind == EK_MINUS ? a - b : kind == EK_MULTIPLY ? a * b : kind == EK_DIVIDE ? a / b : a % b);
    }
    // Float and double fold even for a zero divisor, giving Infinity or NaN as at run time;
    // strictfp keeps folded values those of strict evaluation.
    case 16: {
      float a = ((FloatConstantExpression)l).fval, b = ((FloatConstantExpression)r).fval;
      return new FloatConstantExpression(pos, kind == EK_MINUS ? a - b : kind == EK_MULTIPLY ? a * b : kind == EK_DIVIDE ? a / b : a % b);
    }
    case 32: {
      double a = l.doubleValue(), b = r.doubleValue();
      return new DoubleConstantExpression(pos, kind == EK_MINUS ? a - b : kind == EK_MULTIPLY ? a * b : kind == EK_DIVIDE ? a / b : a % b);
    }
    }
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    leftOperand.generateByteCode(bcg);
    rightOperand.generateByteCode(bcg);
    byte typeClass = getType().typeClass;
    // t is 0 to 3 for int, long, float and double; with kind - EK_MINUS 0 to 3 for -, *, /, %,
    // long division gives 0x64 + 8 + 1 = 0x6d, ldiv.
    int t = typeClass == 8 ? 1 : typeClass == 16 ? 2 : typeClass == 32 ? 3 : 0;
    // isub 0x64, imul 0x68, idiv 0x6c, irem 0x70, each followed by the l, f and d forms
    bcg.generate_8((byte)(0x64 + 4 * (kind - EK_MINUS) + t));
    // Two values are popped and one pushed, a net drop of one value: two slots for long or double
    // (mask 0x28), one otherwise.
    bcg.decOpStackHeight((typeClass & 0x28) != 0 ? 2 : 1);
  }
}
