/*
 * Shared type checking for relational comparison operators. Both operands are resolved and must
 * have type classes without bit 2 set. They are then promoted to a common numeric type, the result
 * is typed boolean, and a constant comparison may fold.
 */
package oracle.ojc.compiler;

abstract class RelationalExpression extends BinaryExpression
{
  RelationalExpression(byte kind, int pos, Expression leftOperand, Expression rightOperand) {
    super(kind, pos, leftOperand, rightOperand);
  }

  Expression resolveAndCheck(Parser parser) {
    Expression leftOperand = this.leftOperand;
    Expression rightOperand = this.rightOperand;
    leftOperand = leftOperand.resolveAndCheck(parser);
    rightOperand = rightOperand.resolveAndCheck(parser);

    TypeSymbol leftType = leftOperand.getType();
    TypeSymbol rightType = rightOperand.getType();

    // Operands with bit 2 set in either type class skip promotion and get the error at the end.
    if ((leftType.typeClass & 2) == 0 && (rightType.typeClass & 2) == 0)
    {
      TypeSymbol typeSymbol = TypeSymbol.binaryNumericPromotion(parser, leftType, rightType);
      if (typeSymbol.isErroneous())
      {
        parser.error(Message.errorOperatorNotApplicable, this.pos, leftType.isErroneous() | rightType.isErroneous(), toString(), 
                     (leftType.errorName() + " " + Message.andString + " " + rightType.errorName()));
        return ErrorExpression.errorExpression;
      }
      // Operands take the promoted type so the comparison is done in that type, yet the expression
      // itself is boolean.
      this.leftOperand = leftOperand.promoteType(parser, typeSymbol);
      this.rightOperand = rightOperand.promoteType(parser, typeSymbol);
      setType(TypeSymbol.booleanSymbol);
      return foldExpression();
    }
    // Same message as a failed promotion, naming both operand types.
    parser.error(Message.errorOperatorNotApplicable, this.pos, leftType.isErroneous() | rightType.isErroneous(), toString(), 
                 (leftType.errorName() + " " + Message.andString + " " + rightType.errorName()));
    return ErrorExpression.errorExpression;
  }
}
