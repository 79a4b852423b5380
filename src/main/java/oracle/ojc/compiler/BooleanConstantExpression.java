/*
 * The literal true or false as a constant: it reads as 1 or 0 for folding and pushes iconst_1 or
 * iconst_0. As a condition it either jumps unconditionally or emits nothing.
 */
package oracle.ojc.compiler;

class BooleanConstantExpression extends ConstantExpression
{
  boolean bval;

  BooleanConstantExpression(int pos, boolean bval) {
    super(pos);
    this.bval = bval;
    setType(TypeSymbol.booleanSymbol);
  }

  int getIntConstValue() {
    return bval ? 1 : 0;
  }

  boolean isConstantBooleanExpression() {
    return true;
  }

  boolean getConstantBooleanExpressionValue() {
    return bval;
  }

  ConstantExpression copy(int pos) {
    return new BooleanConstantExpression(pos, bval);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    bcg.generate_8(bval ? (byte)4 : (byte)3); // iconst_1, iconst_0
    bcg.incOpStackHeight(1);
  }

  void generateByteCodeBranch(ByteCodeGenerator bcg, Label label, boolean conditionValue) {
    // A jump is needed only when the constant differs from conditionValue, e.g. false with
    // conditionValue true always jumps to label.
    if (bval != conditionValue)
      bcg.generateBranch_goto(label);
  }

  public String toString() {
    return String.valueOf(bval);
  }
}
