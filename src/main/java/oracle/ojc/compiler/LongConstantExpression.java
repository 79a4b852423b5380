/*
 * Holds a long literal and loads it. The values 0 and 1 use a one-byte instruction; any other
 * value is loaded from a long constant pool entry.
 */
package oracle.ojc.compiler;

class LongConstantExpression extends ConstantExpression
{
  long lval;

  LongConstantExpression(int pos, long lval) {
    super(pos);
    this.lval = lval;
    setType(TypeSymbol.longSymbol);
  }

  long longValue() {
    return lval;
  }

  ConstantExpression copy(int pos) {
    return new LongConstantExpression(pos, lval);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    // 9 + lval picks opcode 9 for 0 and 10 for 1. A long takes two operand stack slots.
    if (lval == 0 || lval == 1) {
      bcg.generate_8((byte)(9 + lval)); // lconst_0, lconst_1
      bcg.incOpStackHeight(2);
    }
    else
      bcg.generateLoadConstant(bcg.constantPool.enterConstantPoolLong(lval), true);
  }
}
