/*
 * Represents one operand of a string concatenation that is appended to the buffer already on the
 * operand stack. The constructor turns primitive constants into string constants and reports a
 * void operand. Code generation either lets a nested string + append its own operands into the
 * same buffer, or pushes the operand and calls the append overload for its type. The buffer class
 * is StringBuffer when targetJDKVersion is below 150 and StringBuilder otherwise.
 */
package oracle.ojc.compiler;

/** Appends one operand of a string concatenation to the StringBuffer/StringBuilder on the stack. */
class AppendStringExpression extends Expression
{
  Expression expr;

  AppendStringExpression(Parser parser, Expression expr) {
    super(EK_APPENDSTRING, expr.pos);
    setType(parser.javaLangStringSymbol);
    TypeSymbol type = expr.getType();
    // a primitive constant becomes a string constant, so that PlusExpression folds "v" + 1
    if (expr.kind == EK_CONSTANT && type != null && type.isPrimitiveType() && !(expr instanceof NullConstantExpression)) {
      String text;
      // Char and boolean constants print as their value, e.g. 'a' gives "a" and true gives "true";
      // other integral kinds go through longValue, so a byte 5 gives "5".
      if (expr instanceof CharConstantExpression)
        text = String.valueOf(((CharConstantExpression)expr).cval);
      else if (expr instanceof BooleanConstantExpression)
        text = String.valueOf(((BooleanConstantExpression)expr).bval);
      else if (expr instanceof FloatConstantExpression)
        text = String.valueOf(((FloatConstantExpression)expr).fval);
      else if (expr instanceof DoubleConstantExpression)
        text = String.valueOf(((DoubleConstantExpression)expr).dval);
      else
        text = String.valueOf(((ConstantExpression)expr).longValue());
      expr = new StringConstantExpression(expr.pos, parser.javaLangStringSymbol, text.toCharArray());
    }
    this.expr = expr;
    // A void operand, typeKind 1, is reported as an error.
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
    boolean nested = expr.kind == EK_PLUS && type.equalTo(bcg.parser.javaLangStringSymbol);
    // Saving and restoring the flag confines the nested setting to this operand, so an enclosing
    // concatenation keeps its own state.
    boolean saved = bcg.doingStringConcatenation;
    bcg.doingStringConcatenation = nested;
    expr.generateByteCode(bcg);
    bcg.doingStringConcatenation = saved;
    if (nested)
      return;
    String arg;
    // byte, short and int share the (I) overload; String keeps its own overload and every other
    // reference uses the Object one.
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
    char[] buffer = (bcg.parser.options.targetJDKVersion < 150 ? Identifier.javaLangStringBufferInternal : Identifier.javaLangStringBuilderInternal).name;
    bcg.generate_8_16((byte)0xb6, bcg.constantPool.enterConstantPoolMethodRef(buffer,
        Identifier.appendIdentifier.name, ("(" + arg + ")L" + new String(buffer) + ";").toCharArray()));
    // append pops the operand and the buffer and pushes the buffer back, so only the operand's one
    // or two slots are subtracted.
    bcg.decOpStackHeight(BoxingExpression.slots(type));
  }
}
