/*
 * Base for expressions with one operand; create maps a parsed operator kind to its node class.
 */
package oracle.ojc.compiler;

abstract class UnaryExpression extends Expression
{
  Expression operand;

  UnaryExpression(byte kind, int pos, Expression operand) {
    super(kind, pos);
    this.operand = operand;
  }

  /** Builds the node for a unary operator of kind EK_UNARYPLUS..EK_LOGICAL_NOT. */
  static Expression create(byte kind, int pos, Expression operand) {
    switch (kind) {
    case EK_UNARYPLUS: return new UnaryPlusExpression(pos, operand);
    case EK_NEGATE: return new NegateExpression(pos, operand);
    case EK_BIN_COMPLEMENT: return new BinaryComplementExpression(pos, operand);
    case EK_LOGICAL_NOT: return new NotExpression(pos, operand);
    // Any kind not listed above, unchecked, becomes an IncrementOperatorExpression that keeps the
    // kind.
    default: return new IncrementOperatorExpression(kind, pos, operand);
    }
  }
}
