/*
 * Holds a string literal as characters and loads it from the constant pool. Its type defaults to
 * java.lang.String when none was set.
 */
package oracle.ojc.compiler;

class StringConstantExpression extends ConstantExpression
{
  char[] sval;

  StringConstantExpression(int pos, TypeSymbol type, char[] sval) {
    super(pos);
    this.sval = sval;
    setType(type);
  }

  /**
   * The copy shares the same char array.
   */
  ConstantExpression copy(int pos) {
    return new StringConstantExpression(pos, getType(), sval);
  }

  Expression resolveAndCheck(Parser parser) {
    if (getType() == null)
      setType(parser.javaLangStringSymbol);
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    bcg.generateLoadConstant(bcg.constantPool.enterConstantPoolString(sval), false);
  }
}
