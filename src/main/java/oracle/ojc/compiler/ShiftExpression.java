/*
 * Type checking for shift operators. Each operand needs a type class with bit 4 or 8, the classes
 * PlusExpression adds with iadd and ladd. At source level 150 and above, a wrapper whose primitive
 * type qualifies is unboxed first. The result type comes from unary promotion of the left operand
 * alone. The right operand is then converted to int and the node may fold.
 */
package oracle.ojc.compiler;

abstract class ShiftExpression extends BinaryExpression
{
  ShiftExpression(byte kind, int pos, Expression leftOperand, Expression rightOperand) {
    super(kind, pos, leftOperand, rightOperand);
  }

  Expression resolveAndCheck(Parser parser) {
    Expression leftOperand = this.leftOperand;
    Expression rightOperand = this.rightOperand;
    leftOperand = leftOperand.resolveAndCheck(parser);
    rightOperand = rightOperand.resolveAndCheck(parser);

    TypeSymbol leftType = leftOperand.getType();
    if ((leftType.typeClass & 0xc) == 0)
    {
      // Unbox an integral wrapper type when the source level allows it.
      TypeSymbol primitiveType;
      if (parser.options.sourceJDKVersion >= 150 && (primitiveType = BoxingExpression.getPrimitiveType(parser, leftType)) != null && (primitiveType.typeClass & 0xc) != 0)
      {
        leftOperand = leftOperand.promoteType(parser, primitiveType);
        leftType = primitiveType;
      }
      else
      {
        parser.error(Message.errorOperatorNotApplicable, this.pos, leftType.isErroneous(), toString(), leftType.errorName());
        return ErrorExpression.errorExpression;
      }
    }
    // The right operand never affects the result type, so a long shifted by an int stays long.
    TypeSymbol typeSymbol = TypeSymbol.unaryNumericPromotion(parser, leftType);
    setType(typeSymbol);
    this.leftOperand = leftOperand.promoteType(parser, typeSymbol);
    TypeSymbol rightType = rightOperand.getType();
    if ((rightType.typeClass & 0xc) == 0)
    {
      TypeSymbol primitiveType;
      if (parser.options.sourceJDKVersion >= 150 && (primitiveType = BoxingExpression.getPrimitiveType(parser, rightType)) != null && (primitiveType.typeClass & 0xc) != 0)
      {
        rightOperand = rightOperand.promoteType(parser, primitiveType);
        rightType = primitiveType;
      }
      else
      {
        parser.error(Message.errorOperatorNotApplicable, this.pos, rightType.isErroneous(), toString(), rightType.errorName());
        return ErrorExpression.errorExpression;
      }
    }
    // A non-int right operand, such as a long count, is wrapped in a cast to int.
    if (rightType == TypeSymbol.intSymbol)
      this.rightOperand = rightOperand;
    else
    {
      Expression castExpression = new CastExpression(this.pos, rightOperand, TypeSymbol.intSymbol);
      // Constant casts are resolved at once so the count becomes an int constant that can fold;
      // other casts just get the int type and are not resolved.
      if (rightOperand.kind == EK_CONSTANT)
        this.rightOperand = castExpression.resolveAndCheck(parser);
      else
      {
        castExpression.setType(TypeSymbol.intSymbol);
        this.rightOperand = castExpression;
      }
    }
    return foldExpression();
  }
}
