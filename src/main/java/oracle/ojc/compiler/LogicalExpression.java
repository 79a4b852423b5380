/*
 * Checks and compiles && and ||. Resolution requires boolean operands and computes, for each
 * operand, the variables assigned when it is true and when it is false. It checks the right
 * operand under the set the left leaves when the right runs, and combines the sets into trueDefSet
 * and falseDefSet for enclosing conditions. Two constant operands fold to one constant. Generation
 * uses short-circuit branches.
 */
package oracle.ojc.compiler;

import java.util.BitSet;

/**
 * The && and || operators. Definite assignment follows JLS 16.1.2/16.1.3 through the sets of
 * variables assigned when the expression is true and when it is false.
 */
final class LogicalExpression extends BinaryExpression
{
  BitSet trueDefSet;
  BitSet falseDefSet;

  LogicalExpression(byte kind, int pos, Expression leftOperand, Expression rightOperand) {
    super(kind, pos, leftOperand, rightOperand);
  }

  /**
   * Requires a boolean operand of operator (null: a statement's condition); unboxes
   * java.lang.Boolean at source 1.5.
   */
  static Expression checkBoolean(Parser parser, Expression expr, Expression operator) {
    TypeSymbol type = expr.getType();
    if (type == null)
      return ErrorExpression.errorExpression;
    if (type.typeKind == 2)
      return expr;
    // From source level 150, a Boolean operand is unboxed by promotion to boolean.
    if (parser.options.sourceJDKVersion >= 150 && type.equalTo(parser.javaLangBooleanSymbol))
      return expr.promoteType(parser, TypeSymbol.booleanSymbol);
    if (operator == null)
      parser.error(Message.errorIncompatibleTypes, expr.pos, type.isErroneous() || expr.kind == EK_ERROR, type.errorName(), "boolean");
    else
      parser.error(Message.errorOperatorNotApplicable, expr.pos, type.isErroneous(), operator.toString(), type.errorName());
    return ErrorExpression.errorExpression;
  }

  /**
   * Variables definitely assigned after expr when it is value (expr was just resolved): every
   * variable when a constant expr cannot have the value.
   */
  static BitSet defSetWhen(Parser parser, Expression expr, boolean value) {
    // Example: for "false && x", asking for the true case gives every variable, because a constant
    // false can never be true.
    if (expr.isConstantBooleanExpression() && expr.getConstantBooleanExpressionValue() != value)
      return MethodContext.get(parser).allSet(parser);
    // A non-logical operand has no split sets, so the current defSet applies. The result is always
    // cloned, so callers can change it freely.
    BitSet set = !expr.isLogicalExpression() ? null
      : value ? expr.getLogicalExpressionTrueDefSet() : expr.getLogicalExpressionFalseDefSet();
    return (BitSet)(set != null ? set : parser.defSet).clone();
  }

  Expression resolveAndCheck(Parser parser) {
    boolean and = kind == EK_LOGICAL_AND;
    parser.assignmentContext = null;
    Expression left = checkBoolean(parser, leftOperand.resolveAndCheck(parser), this);
    BitSet leftTrue = defSetWhen(parser, left, true), leftFalse = defSetWhen(parser, left, false);
    // The right of && runs only when the left is true, so it starts from leftTrue; the right of ||
    // starts from leftFalse. The clone keeps leftTrue and leftFalse intact.
    parser.defSet = (BitSet)(and ? leftTrue : leftFalse).clone();
    Expression right = checkBoolean(parser, rightOperand.resolveAndCheck(parser), this);
    BitSet rightTrue = defSetWhen(parser, right, true), rightFalse = defSetWhen(parser, right, false);
    // For a && b, true means both are true: rightTrue already includes leftTrue, because the right
    // started from it. False means either may be false, so the sets are intersected; || mirrors
    // this.
    if (and) {
      trueDefSet = rightTrue;
      falseDefSet = leftFalse;
      falseDefSet.and(rightFalse);
    }
    else {
      trueDefSet = leftTrue;
      trueDefSet.and(rightTrue);
      falseDefSet = rightFalse;
    }
    // Whatever the value, only variables assigned in both outcomes count after the expression.
    BitSet defSet = (BitSet)trueDefSet.clone();
    defSet.and(falseDefSet);
    parser.defSet = defSet;
    // The assignment sets are still kept on error, so later checks can continue.
    if (left.kind == EK_ERROR || right.kind == EK_ERROR)
      return ErrorExpression.errorExpression;
    leftOperand = left;
    rightOperand = right;
    setType(TypeSymbol.booleanSymbol);
    // Example: true || false folds to a constant true.
    if (left instanceof BooleanConstantExpression && right instanceof BooleanConstantExpression) {
      boolean l = ((BooleanConstantExpression)left).bval, r = ((BooleanConstantExpression)right).bval;
      return new BooleanConstantExpression(pos, and ? l && r : l || r);
    }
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
    generateBooleanValue(bcg, this);
  }

  /** Short circuit: jumps to label when the value is not conditionValue. */
  void generateByteCodeBranch(ByteCodeGenerator bcg, Label label, boolean conditionValue) {
    boolean and = kind == EK_LOGICAL_AND;
    // Example: a && b with conditionValue true sends both operands to label when false, and falls
    // through only when both are true.
    if (and == conditionValue) {
      leftOperand.generateByteCodeBranch(bcg, label, conditionValue);
      rightOperand.generateByteCodeBranch(bcg, label, conditionValue);
    }
    else {
      // Here the left operand decides early. For && with conditionValue false, a false left jumps
      // to skip, and the right jumps to label when true.
      Label skip = new Label();
      leftOperand.generateByteCodeBranch(bcg, skip, !conditionValue);
      rightOperand.generateByteCodeBranch(bcg, label, conditionValue);
      bcg.setLabel(skip);
    }
  }
}
