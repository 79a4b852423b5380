/*
 * Holds a float literal as a constant expression and emits it with a one-byte fconst instruction
 * when possible, otherwise with a constant-pool load.
 */
package oracle.ojc.compiler;

class FloatConstantExpression extends ConstantExpression
{
  float fval;

  FloatConstantExpression(int pos, float fval) {
    super(pos);
    this.fval = fval;
    setType(TypeSymbol.floatSymbol);
  }

  long longValue() {
    return (long)fval;
  }

  double doubleValue() {
    return fval;
  }

  ConstantExpression copy(int pos) {
    return new FloatConstantExpression(pos, fval);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    // The bit test excludes -0.0f, which equals 0.0f but has no fconst form; for 2.0f the opcode
    // is 0x0b + 2, fconst_2.
    if (fval == 0.0f && Float.floatToIntBits(fval) == 0 || fval == 1.0f || fval == 2.0f) {
      bcg.generate_8((byte)(0x0b + (int)fval)); // fconst_<n>
      bcg.incOpStackHeight(1);
    }
    else
      bcg.generateLoadConstant(bcg.constantPool.enterConstantPoolFloat(fval), false);
  }
}
