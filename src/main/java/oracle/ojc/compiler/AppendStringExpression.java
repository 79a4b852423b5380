package oracle.ojc.compiler;

/**
 * One operand of a string concatenation: appends expr to the StringBuffer/StringBuilder that the
 * enclosing + or += left on the stack.
 */
class AppendStringExpression extends Expression
{
  Expression expr;

  AppendStringExpression(Parser parser, Expression expr) {
    super(EK_APPENDSTRING, expr.pos);
    this.expr = expr;
    setType(parser.javaLangStringSymbol);
    TypeSymbol type = expr.getType();
    if (type != null && type.typeKind == 1)
      parser.error(Message.errorTypeNotAllowed, expr.pos, false, type.errorName());
  }

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    Expression expr = this.expr;
    TypeSymbol type = expr.getType();
    // a nested string + appends its own operands into the same buffer
    if (expr.kind == EK_PLUS && type.equalTo(bcg.parser.javaLangStringSymbol)) {
      boolean saved = bcg.doingStringConcatonation;
      bcg.doingStringConcatonation = true;
      expr.generateByteCode(bcg);
      bcg.doingStringConcatonation = saved;
      return;
    }
    boolean saved = bcg.doingStringConcatonation;
    bcg.doingStringConcatonation = false;
    expr.generateByteCode(bcg);
    bcg.doingStringConcatonation = saved;
    String arg;
    switch (type.typeKind) {
    case 2: arg = "Z"; break;
    case 4: arg = "C"; break;
    case 3: case 5: case 6: arg = "I"; break;
    case 7: arg = "J"; break;
    case 8: arg = "F"; break;
    case 9: arg = "D"; break;
    default:
      arg = type.equalTo(bcg.parser.javaLangStringSymbol) ? "Ljava/lang/String;" : "Ljava/lang/Object;";
    }
    String buffer = bcg.parser.options.targetJDKVersion < 150 ? "java/lang/StringBuffer" : "java/lang/StringBuilder";
    bcg.generate_8_16((byte)0xb6, bcg.constantPool.enterConstantPoolMethodRef(buffer.toCharArray(),
        Identifier.appendIdentifier.name, ("(" + arg + ")L" + buffer + ";").toCharArray()));
    bcg.decOpStackHeight(BoxingExpression.slots(type));
  }
}
