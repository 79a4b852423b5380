/*
 * Maps each comparison kind to a condition code and uses it in two ways: to fold a comparison of
 * two constants into a boolean constant, and to emit the conditional branch through the inherited
 * compare helper.
 */
package oracle.ojc.compiler;

/** The <, >, <= and >= operators. */
final class RelationalOperatorExpression extends RelationalExpression
{
  RelationalOperatorExpression(byte kind, int pos, Expression leftOperand, Expression rightOperand) {
    super(kind, pos, leftOperand, rightOperand);
  }

  /**
   * Any kind other than the three listed yields CC_GE.
   */
  private int conditionCode() {
    switch (kind) {
    case EK_LESS: return CC_LT;
    case EK_GREATER: return CC_GT;
    case EK_LESS_OR_EQUAL: return CC_LE;
    default: return CC_GE;
    }
  }

  Expression foldExpression() {
    if (leftOperand.kind == EK_CONSTANT && rightOperand.kind == EK_CONSTANT) {
      // The result is tested only against -1, 0 and 1. For example, constants 3 and 5 give c ==
      // -1, so EK_LESS and EK_LESS_OR_EQUAL fold to true.
      int c = compareConstants(leftOperand, rightOperand);
      boolean value;
      switch (conditionCode()) {
      case CC_LT: value = c == -1; break;
      case CC_GT: value = c == 1; break;
      case CC_LE: value = c == -1 || c == 0; break;
      default: value = c == 1 || c == 0; break;
      }
      return new BooleanConstantExpression(pos, value);
    }
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    generateBooleanValue(bcg, this);
  }

  void generateByteCodeBranch(ByteCodeGenerator bcg, Label label, boolean conditionValue) {
    generateCompareBranch(bcg, label, conditionValue, conditionCode());
  }
}
