package oracle.ojc.compiler;

/**
 * A <code>NumericBinaryExpression</code> contains a binary expression with
 * numeric operands for the several arithmetic operations.
 */
abstract class NumericBinaryExpression extends BinaryExpression
{
  /**
   * Constructor.
   */
  NumericBinaryExpression(byte kind, int pos, Expression left, Expression right)
  {
    super(kind, pos, left, right);
  }

  /**
   * Resolve and type check this expression
   */
  Expression resolveAndCheck(Parser parser)
  {
    // The left operand is resolved before the right, so errors are reported in source order.
    Expression left =  leftOperand.resolveAndCheck(parser);
    Expression right = rightOperand.resolveAndCheck(parser);
    
    TypeSymbol leftType   = left.getType();     // type of left  operand
    TypeSymbol rightType  = right.getType();    // type of right operand
    TypeSymbol resultType = 
    TypeSymbol.binaryNumericPromotion(parser, leftType, rightType); 
    setType(resultType);
    // Binary numeric promotion gives an erroneous type when either operand is not numeric. The
    // non-short-circuit | evaluates both isErroneous calls.
    if (resultType.isErroneous() == true)
    {
      parser.error(Message.errorOperatorNotApplicable, pos, 
                   leftType.isErroneous() | rightType.isErroneous(),
                   this.toString(), leftType.errorName() + " " + 
                   Message.andString + " "+ rightType.errorName());
      return ErrorExpression.errorExpression;
    }
    
    
    // Both operands are promoted to the common type before folding, so int + long folds with two
    // long operands.
    leftOperand  = left.promoteType(parser, resultType);
    rightOperand = right.promoteType(parser, resultType);

    return foldExpression();
  }
}
