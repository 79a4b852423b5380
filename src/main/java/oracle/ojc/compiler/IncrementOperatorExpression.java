package oracle.ojc.compiler;

/** Prefix and postfix ++ and --. */
final class IncrementOperatorExpression extends IncrementExpression
{
  IncrementOperatorExpression(byte kind, int pos, Expression operand) {
    super(kind, pos, operand);
    isPostOp = kind == EK_POST_INCREMENT || kind == EK_POST_DECREMENT;
    isIncOp = kind == EK_POST_INCREMENT || kind == EK_PRE_INCREMENT;
  }

  /** IncrementExpression.resolveAndCheck does not keep the resolved operand, so it is kept here. */
  Expression resolveAndCheck(Parser parser) {
    if (operand.kind == 1 || operand.kind == 3)
      operand = new ResolvedExpression(operand.resolveAndCheckReadBeforeWrite(parser));
    Expression result = super.resolveAndCheck(parser);
    operand = ResolvedExpression.unwrap(operand);
    return result;
  }

  public String toString() {
    return isIncOp ? "++" : "--";
  }
}
