/*
 * Represents the four increment and decrement forms, deriving the postfix and increment flags from
 * the expression kind given.
 */
package oracle.ojc.compiler;

/** Prefix and postfix ++ and --. */
final class IncrementOperatorExpression extends IncrementExpression
{
  IncrementOperatorExpression(byte kind, int pos, Expression operand) {
    super(kind, pos, operand);
    isPostOp = kind == EK_POST_INCREMENT || kind == EK_POST_DECREMENT;
    isIncOp = kind == EK_POST_INCREMENT || kind == EK_PRE_INCREMENT;
  }

  public String toString() {
    return isIncOp ? "++" : "--";
  }
}
