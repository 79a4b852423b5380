package oracle.ojc.compiler;

/**
 * Stands for an expression that is already resolved while a first-commit node resolves its
 * operand again (IncrementExpression and AssignmentShiftOperationExpression keep the unresolved
 * operand otherwise); it has the kind and type of that expression and resolves to it.
 */
final class ResolvedExpression extends Expression
{
  Expression expr;

  ResolvedExpression(Expression expr) {
    super(expr.kind, expr.pos);
    this.expr = expr;
    if (expr.kind != EK_ERROR)
      setType(expr.getType());
  }

  static Expression unwrap(Expression e) {
    return e instanceof ResolvedExpression ? ((ResolvedExpression)e).expr : e;
  }

  Expression resolveAndCheck(Parser parser) {
    return expr;
  }

  Expression resolveAndCheckReadBeforeWrite(Parser parser) {
    return expr;
  }

  Expression resolveAndCheckWrite(Parser parser) {
    return expr;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    expr.generateByteCode(bcg);
  }
}
