/*
 * Holds a double constant and emits it, using dconst_0 or dconst_1 where possible and a
 * constant-pool entry otherwise.
 */
package oracle.ojc.compiler;

class DoubleConstantExpression extends ConstantExpression
{
  double dval;

  DoubleConstantExpression(int pos, double dval) {
    super(pos);
    this.dval = dval;
    setType(TypeSymbol.doubleSymbol);
  }

  long longValue() {
    return (long)dval;
  }

  double doubleValue() {
    return dval;
  }

  ConstantExpression copy(int pos) {
    return new DoubleConstantExpression(pos, dval);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    // The bit test excludes -0.0, which compares equal to 0.0 but needs the pool; 1.0 gives 0x0e +
    // 1, which is dconst_1.
    if (dval == 0.0 && Double.doubleToLongBits(dval) == 0 || dval == 1.0) {
      bcg.generate_8((byte)(0x0e + (int)dval)); // dconst_<n>
      bcg.incOpStackHeight(2);
    }
    else
      bcg.generateLoadConstant(bcg.constantPool.enterConstantPoolDouble(dval), true);
  }
}
