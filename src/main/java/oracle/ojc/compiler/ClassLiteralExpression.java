package oracle.ojc.compiler;

/**
 * T.class
 */
final class ClassLiteralExpression extends Expression
{
  TypeSymbol classType;

  ClassLiteralExpression(int pos, TypeSymbol classType) {
    super(EK_CLASS, pos);
    this.classType = classType;
  }

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
