/*
 * Checks that the thrown value is a Throwable, records it with the exception checker, and then
 * emits the value and an athrow.
 */
package oracle.ojc.compiler;

final class ThrowStatement extends Statement
{
  Expression expr;

  ThrowStatement(StatementList parent, int pos, Expression expr) {
    super(parent, pos, (byte)16);
    this.expr = expr;
  }

  void resolveAndCheck(Parser parser) {
    // A throw never completes normally.
    completes = false;
    parser.assignmentContext = null;
    expr = expr.resolveAndCheck(parser);
    TypeSymbol type = typeOf(expr);
    // Erroneous types and the null literal pass without being recorded as thrown.
    if (type.isErroneous() || type == ReferenceTypeSymbol.nullTypeSymbol)
      return;
    if (!ExceptionChecker.isThrowable(type))
      parser.error(Message.errorIncompatibleTypes, expr.pos, false, type.errorName(), "java.lang.Throwable");
    else
      ExceptionChecker.thrown(parser, pos, type);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    expr.generateByteCode(bcg);
    bcg.generate_8((byte)0xbf);
    bcg.decOpStackHeight(1);
  }
}
