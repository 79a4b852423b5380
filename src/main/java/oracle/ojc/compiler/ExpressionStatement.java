package oracle.ojc.compiler;

final class ExpressionStatement extends Statement
{
  Expression expr;

  ExpressionStatement(StatementList parent, int pos, Expression expr) {
    super(parent, pos, (byte) 1);
    this.expr = expr;
  }

  void resolveAndCheck(Parser parser) {
    // Expressions that are already errors are not reported again.
    if (!Expression.isStatementExpression(expr.kind)) {
      if (expr.kind != Expression.EK_ERROR) {
        parser.error(Message.errorNotAnExpressionStatement, pos, false);
      }
    }
    else {
      // a this() or super() call is only allowed as the first statement of a constructor body
      if ((expr instanceof InvokeExpression) && (((InvokeExpression)expr).flags & 3) != 0 && (prev != null || parent.parent != null)) {
        if (parser.currentMethodSymbol.isConstructor()) {
          String name = "super";
          if ((((InvokeExpression)expr).flags & 1) != 0) {
            name = "this";
          }
          parser.error(Message.errorSelfMethodNotAllowed, pos, false, name);
        }
      }

      expr = expr.resolveAndCheck(parser);

      // A void type marks the result as discarded.
      if (expr.kind != Expression.EK_ERROR) {
        expr.setType(TypeSymbol.voidSymbol);
      }
    }
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    expr.generateByteCode(bcg);

    // pop top stack value where applicable
    if (expr.kind == Expression.EK_INVOKE) {
      InvokeExpression invokeExpr = (InvokeExpression)expr;
      // a constructor invoked on a new instance leaves that instance on the stack
      if (invokeExpr.method.identifier == Identifier.initializerIdentifier
          && (invokeExpr.thisArgument.kind == Expression.EK_NEW)) {
        bcg.generate_8((byte)87); // pop
        bcg.decOpStackHeight(1);
      }
    }
  }
}
