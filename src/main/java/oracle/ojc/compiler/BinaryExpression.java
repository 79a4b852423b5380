/*
 * Base of the two-operand expressions: it holds both operands, builds the subclass for each
 * operator kind, and supplies shared code generation. generateCompareBranch emits the comparison
 * and conditional jump for int-like, long, floating and reference operands, using condition codes
 * in the order of the JVM if instructions. generateBooleanValue turns such branch code into a
 * pushed 0 or 1, and compareConstants serves constant folding of comparisons.
 */
package oracle.ojc.compiler;

abstract class BinaryExpression extends Expression
{
  Expression leftOperand;

  Expression rightOperand;

  BinaryExpression(byte kind, int pos, Expression leftOperand, Expression rightOperand) {
    super(kind, pos);
    this.leftOperand = leftOperand;
    this.rightOperand = rightOperand;
  }

  /** Builds the node for a binary operator or assignment of kind EK_ASSIGNMENT..EK_MODULO. */
  static Expression create(byte kind, int pos, Expression left, Expression right) {
    switch (kind) {
    case EK_ASSIGNMENT: return new AssignmentExpression(pos, left, right);
    case EK_ASSIGNMENT_PLUS: return new AssignmentPlusExpression(pos, left, right);
    case EK_ASSIGNMENT_MINUS: case EK_ASSIGNMENT_MULTIPLY: case EK_ASSIGNMENT_DIVIDE: case EK_ASSIGNMENT_MODULO:
      return new AssignmentArithmeticExpression(kind, pos, left, right);
    case EK_ASSIGNMENT_BIT_OR: case EK_ASSIGNMENT_BIT_XOR: case EK_ASSIGNMENT_BIT_AND:
      return new AssignmentBitExpression(kind, pos, left, right);
    case EK_ASSIGNMENT_SHIFT_LEFT: case EK_ASSIGNMENT_SHIFT_RIGHT: case EK_ASSIGNMENT_UNSIGNED_SHIFT_RIGHT:
      return new AssignmentShiftExpression(kind, pos, left, right);
    case EK_LOGICAL_OR: case EK_LOGICAL_AND: return new LogicalExpression(kind, pos, left, right);
    case EK_BIT_OR: case EK_BIT_XOR: case EK_BIT_AND: return new BitOperatorExpression(kind, pos, left, right);
    case EK_EQUAL: case EK_NOT_EQUAL: return new EqualityOperatorExpression(kind, pos, left, right);
    case EK_LESS: case EK_GREATER: case EK_LESS_OR_EQUAL: case EK_GREATER_OR_EQUAL:
      return new RelationalOperatorExpression(kind, pos, left, right);
    case EK_SHIFT_LEFT: case EK_SHIFT_RIGHT: case EK_UNSIGNED_SHIFT_RIGHT:
      return new ShiftOperatorExpression(kind, pos, left, right);
    case EK_PLUS: return new PlusExpression(pos, left, right);
    case EK_MINUS: case EK_MULTIPLY: case EK_DIVIDE: case EK_MODULO:
      return new ArithmeticExpression(kind, pos, left, right);
    }
    // An unknown kind trips the assertion when assertions are enabled and otherwise yields null.
    assert false;
    return null;
  }

  /**
   * Indexed by kind - EK_ASSIGNMENT, so the order must follow the EK_ constants from EK_ASSIGNMENT
   * to EK_MODULO.
   */
  static final String[] operatorNames = {
    "=", "+=", "-=", "*=", "/=", "%=", "|=", "^=", "&=", "<<=", ">>=", ">>>=", "||", "&&", "|", "^", "&",
    "==", "!=", "<", ">", "<=", ">=", "instanceof", "?:", "<<", ">>", ">>>", "+", "-", "*", "/", "%"
  };

  public String toString() {
    return kind >= EK_ASSIGNMENT && kind <= EK_MODULO ? operatorNames[kind - EK_ASSIGNMENT] : "?";
  }

  /** Condition codes in the order of ifeq..ifle; x ^ 1 negates. */
  static final int CC_EQ = 0, CC_NE = 1, CC_LT = 2, CC_GE = 3, CC_GT = 4, CC_LE = 5;

  /** Compares the operands and jumps to label when comparison cc is not conditionValue. */
  void generateCompareBranch(ByteCodeGenerator bcg, Label label, boolean conditionValue, int cc) {
    // jcc is the condition that takes the jump: with conditionValue true the jump happens when the
    // comparison fails, e.g. a < b jumps on CC_GE.
    int jcc = conditionValue ? cc ^ 1 : cc;
    TypeSymbol type = leftOperand.getType();
    switch (type.typeClass) {
    case 2:
    case 4:
      // Comparing with constant 0 uses the one-operand if<cc> (0x99 + jcc) instead of if_icmp<cc>
      // (0x9f + jcc); e.g. x != 0 with conditionValue true emits ifeq.
      if (rightOperand.kind == EK_CONSTANT && ((ConstantExpression)rightOperand).getIntConstValue() == 0) {
        leftOperand.generateByteCode(bcg);
        bcg.generateBranch((byte)(0x99 + jcc), label);
      }
      else {
        leftOperand.generateByteCode(bcg);
        rightOperand.generateByteCode(bcg);
        bcg.generateBranch((byte)(0x9f + jcc), label);
      }
      return;
    case 8:
    case 16:
    case 32:
      leftOperand.generateByteCode(bcg);
      rightOperand.generateByteCode(bcg);
      if (type.typeClass == 8)
        bcg.generate_8((byte)0x94); // lcmp
      else // *cmpg for < and <=, *cmpl otherwise, so that NaN compares false
        bcg.generate_8((byte)((type.typeClass == 16 ? 0x95 : 0x97) + (cc == CC_LT || cc == CC_LE ? 1 : 0)));
      // lcmp and dcmp pop four slots and push one, a net drop of 3; fcmp pops two and pushes one,
      // a net drop of 1.
      bcg.decOpStackHeight(type.typeClass == 16 ? 1 : 3);
      bcg.generateBranch((byte)(0x99 + jcc), label);
      return;
    default:
      if (rightOperand instanceof NullConstantExpression || leftOperand instanceof NullConstantExpression) {
        Expression e = rightOperand instanceof NullConstantExpression ? leftOperand : rightOperand;
        e.generateByteCode(bcg);
        // jcc is CC_EQ or CC_NE here, e.g. p == null with conditionValue true jumps with
        // ifnonnull.
        bcg.generateBranch(jcc == CC_EQ ? (byte)0xc6 : (byte)0xc7, label); // ifnull, ifnonnull
      }
      else {
        leftOperand.generateByteCode(bcg);
        rightOperand.generateByteCode(bcg);
        // This relies on jcc being 0 or 1, as only == and != apply to references.
        bcg.generateBranch((byte)(0xa5 + jcc), label); // if_acmpeq, if_acmpne
      }
    }
  }

  /** Pushes 1 or 0 for a boolean expression that is generated through generateByteCodeBranch. */
  static void generateBooleanValue(ByteCodeGenerator bcg, Expression expr) {
    Label falseLabel = new Label();
    Label endLabel = new Label();
    // Only one of the two pushes runs, so the tracked height is reset to its starting value and
    // one int is counted.
    int height = bcg.getOpStackHeight();
    expr.generateByteCodeBranch(bcg, falseLabel, true);
    bcg.generate_8((byte)4); // iconst_1
    bcg.generateBranch_goto(endLabel);
    bcg.setLabel(falseLabel);
    bcg.generate_8((byte)3); // iconst_0
    bcg.setLabel(endLabel);
    bcg.setOpStackHeight(height);
    bcg.incOpStackHeight(1);
  }

  /** Compares two numeric constants of the same type class; returns <0, 0, >0, or 2 for NaN. */
  static int compareConstants(Expression left, Expression right) {
    // Mask 0x30 selects float and double; other type classes compare as longs.
    if ((left.getType().typeClass & 0x30) != 0) {
      double l = ((ConstantExpression)left).doubleValue(), r = ((ConstantExpression)right).doubleValue();
      // Every comparison with NaN is false, so 2 marks an unordered result.
      return l < r ? -1 : l > r ? 1 : l == r ? 0 : 2;
    }
    long l = ((ConstantExpression)left).longValue(), r = ((ConstantExpression)right).longValue();
    return l < r ? -1 : l > r ? 1 : 0;
  }
}
