/*
 * Folds and compiles == and !=. Folding happens only when both operands are constants, either both
 * boolean or both of the type classes the mask admits; any other pair stays unfolded.
 */
package oracle.ojc.compiler;

/** The == and != operators. */
final class EqualityOperatorExpression extends EqualityExpression
{
  EqualityOperatorExpression(byte kind, int pos, Expression leftOperand, Expression rightOperand) {
    super(kind, pos, leftOperand, rightOperand);
  }

  Expression foldExpression() {
    Expression l = leftOperand, r = rightOperand;
    if (l.kind == EK_CONSTANT && r.kind == EK_CONSTANT) {
      Boolean equal = null;
      if (l instanceof BooleanConstantExpression && r instanceof BooleanConstantExpression)
        equal = ((BooleanConstantExpression)l).bval == ((BooleanConstantExpression)r).bval;
      else if ((l.getType().typeClass & 0x3c) != 0 && (r.getType().typeClass & 0x3c) != 0)
        equal = compareConstants(l, r) == 0;
      if (equal != null)
        return new BooleanConstantExpression(pos, equal.booleanValue() == (kind == EK_EQUAL));
    }
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    generateBooleanValue(bcg, this);
  }

  void generateByteCodeBranch(ByteCodeGenerator bcg, Label label, boolean conditionValue) {
    generateCompareBranch(bcg, label, conditionValue, kind == EK_EQUAL ? CC_EQ : CC_NE);
  }
}
