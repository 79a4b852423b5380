/*
 * Checks and emits logical negation. Checking swaps the operand's definite-assignment sets, so the
 * set for ! being true is the operand's when-false set and vice versa. A constant operand folds to
 * the opposite constant. As a value it emits operand XOR 1; as a branch it only inverts the
 * condition passed to the operand and adds no instructions.
 */
package oracle.ojc.compiler;

import java.util.BitSet;

/** The ! operator. */
final class NotExpression extends UnaryExpression
{
  BitSet trueDefSet;
  BitSet falseDefSet;

  NotExpression(int pos, Expression operand) {
    super(EK_LOGICAL_NOT, pos, operand);
  }

  Expression resolveAndCheck(Parser parser) {
    parser.assignmentContext = null;
    Expression operand = LogicalExpression.checkBoolean(parser, this.operand.resolveAndCheck(parser), this);
    if (operand.kind == EK_ERROR)
      return operand;
    trueDefSet = LogicalExpression.defSetWhen(parser, operand, false);
    falseDefSet = LogicalExpression.defSetWhen(parser, operand, true);
    this.operand = operand;
    setType(TypeSymbol.booleanSymbol);
    // The folding happens only after the sets are computed and the operand stored.
    if (operand instanceof BooleanConstantExpression)
      return new BooleanConstantExpression(pos, !((BooleanConstantExpression)operand).bval);
    return this;
  }

  boolean isLogicalExpression() {
    return true;
  }

  BitSet getLogicalExpressionTrueDefSet() {
    return trueDefSet;
  }

  BitSet getLogicalExpressionFalseDefSet() {
    return falseDefSet;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    operand.generateByteCode(bcg);
    // iconst_1 pushes one value and ixor pops two and pushes one, so the net stack height is
    // unchanged, as the paired calls record.
    bcg.generate_8_8((byte)4, (byte)0x82); // iconst_1, ixor
    bcg.incOpStackHeight(1);
    bcg.decOpStackHeight(1);
  }

  void generateByteCodeBranch(ByteCodeGenerator bcg, Label label, boolean conditionValue) {
    operand.generateByteCodeBranch(bcg, label, !conditionValue);
  }

  public String toString() {
    return "!";
  }
}
