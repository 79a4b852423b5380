/*
 * Holds an int-class constant and emits it with the shortest push instruction; the static helper
 * is also used by other code to push plain int values.
 */
package oracle.ojc.compiler;

/** An int-class constant; its type may be byte, short or int. */
class IntConstantExpression extends ConstantExpression
{
  int ival;

  IntConstantExpression(int pos, TypeSymbol type, int ival) {
    super(pos);
    this.ival = ival;
    setType(type);
  }

  void setTypeExempt(TypeSymbol type) {
    super.setType(type);
  }

  int getIntConstValue() {
    return ival;
  }

  ConstantExpression copy(int pos) {
    return new IntConstantExpression(pos, getType(), ival);
  }

  /** Pushes an int constant with the shortest instruction. */
  static void generateByteCodeIntConstant(ByteCodeGenerator bcg, int value) {
    // Ranges are tried from narrowest to widest: 5 gives iconst_5, 100 gives bipush, 1000 gives
    // sipush, and 100000 goes through the constant pool.
    if (-1 <= value && value <= 5)
      bcg.generate_8((byte)(3 + value)); // iconst_<n>
    else if (Byte.MIN_VALUE <= value && value <= Byte.MAX_VALUE)
      bcg.generate_8_8((byte)0x10, (byte)value); // bipush
    else if (Short.MIN_VALUE <= value && value <= Short.MAX_VALUE)
      bcg.generate_8_16((byte)0x11, (short)value); // sipush
    else {
      bcg.generateLoadConstant(bcg.constantPool.enterConstantPoolInteger(value), false);
      // The constant-pool path returns before incOpStackHeight, so the stack height is not raised
      // here on that path.
      return;
    }
    bcg.incOpStackHeight(1);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    generateByteCodeIntConstant(bcg, ival);
  }

  public String toString() {
    return String.valueOf(ival);
  }
}
