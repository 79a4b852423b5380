/*
 * Resolves both operands of an equality or inequality comparison, picks a common operand type,
 * stores the promoted operands and then folds. An erroneous type on either side returns the shared
 * error expression at once, with no further message. Two reference operands are promoted toward
 * whichever side is cast compatible. A reference operand paired with a primitive is unboxed, which
 * needs source level 1.5 or later. Remaining cases go through binary numeric promotion, and every
 * successful path sets the type to boolean.
 */
package oracle.ojc.compiler;

/** 
 * This abstract class represents equality and inequality expressions.
 */
abstract class EqualityExpression extends BinaryExpression
{
    /**
     * Constructs a <code>EqualityExpression</code> object.
     * 
     * @param   kind         the kind of the expression.
     * @param   pos          the source code position of the expression.
     * @param   leftOperand  the left operand of the expression. 
     * @param   rightOperand the right operand of the expression.
     */
    EqualityExpression(byte kind, int pos, Expression leftOperand, Expression rightOperand) {
        super(kind, pos, leftOperand, rightOperand);
    }

    /**
     * This method resolves and checks an equality expression.
     * 
     * @param	parser	the compiler parser
     * 
     * @return 	the result expression for code generation.
     */
    Expression resolveAndCheck(Parser parser) {
        // {{{ EqualityExpression.resolveAndCheck(Parser):Expression
        TypeSymbol leftType;
        TypeSymbol rightType;
        
        Expression l = leftOperand.resolveAndCheck(parser);
        Expression r = rightOperand.resolveAndCheck(parser);
        
        leftType = l.getType();
        rightType = r.getType();
        if (leftType.isErroneous() || rightType.isErroneous()) {
        	return ErrorExpression.errorExpression;
        }	 
        if (leftType.isReferenceType()) {
        	if (rightType.isReferenceType()) {
				ReferenceTypeSymbol leftSymbol = (ReferenceTypeSymbol)leftType;
				ReferenceTypeSymbol rightSymbol = (ReferenceTypeSymbol)rightType;
				// The left side is tested first, so when each type is cast compatible with the
				// other, the right operand is the one promoted, to the left type.
				if (leftSymbol.isCastCompatible(parser, rightSymbol)) {
					// promote right operand
					leftOperand = l;
					rightOperand = r.promoteType(parser, leftType);
				} else if (rightSymbol.isCastCompatible(parser, leftSymbol)) {
						// promote left operand
						rightOperand = r;
						leftOperand = l.promoteType(parser, rightType);
				} else {
					parser.error(Message.errorIncompatibleTypes, pos, false, rightType.errorName(), leftType.errorName());
					return ErrorExpression.errorExpression;
				}
			} else {
				TypeSymbol primitiveType;
				// A reference on the left with a non-reference right is accepted only at source
				// level 1.5 or later, only with a primitive right type, and only when
				// getPrimitiveType finds a primitive for the left type; otherwise the operator is
				// reported as not applicable.
				if (parser.options.sourceJDKVersion < 150 ||
					!rightType.isPrimitiveType() || 
					(primitiveType = BoxingExpression.getPrimitiveType(parser, leftType)) == null) {
					parser.error(Message.errorOperatorNotApplicable, pos, false, toString(), 
											leftType.errorName() + " " + Message.andString + " " + rightType.errorName());
					return ErrorExpression.errorExpression;
				}	
				TypeSymbol promotedPrimitiveType;
				// If the unboxed left kind equals the right kind, the right type is used as it is;
				// otherwise both operands are promoted to the binary numeric promotion of the two.
				if (primitiveType.typeKind == rightType.typeKind) {
					promotedPrimitiveType = rightType;
				} else {
					promotedPrimitiveType = TypeSymbol.binaryNumericPromotion(parser, primitiveType, rightType);
					if (promotedPrimitiveType.isErroneous()) {
						parser.error(Message.errorOperatorNotApplicable, pos, false, toString(), 
												 leftType.errorName() + " " + Message.andString + " " + rightType.errorName());
						return ErrorExpression.errorExpression;
					}		
				}
				leftOperand = l.promoteType(parser, promotedPrimitiveType);
				rightOperand = r.promoteType(parser, promotedPrimitiveType);
			}
        } else if ((leftType.typeClass & 2) != 0) {
        		    // With bit 2 set in the left type class, the right type must have it too, or
        		    // at 1.5 or later be java.lang.Boolean, which is then promoted to the left
        		    // type.
        		    if ((rightType.typeClass & 2) == 0) {
        		    	if (parser.options.sourceJDKVersion < 150 ||
        		    		!rightType.equalTo(parser.javaLangBooleanSymbol)) {
							parser.error(Message.errorOperatorNotApplicable, pos, false, toString(), 
											 leftType.errorName() + " " + Message.andString + " " + rightType.errorName());
							return ErrorExpression.errorExpression;
        		    	}	
        		    	r = r.promoteType(parser, leftType);
        		    }
        		    leftOperand = l;
					rightOperand = r;
        } else {
        	// An erroneous promotion result means that no numeric type covers both operands.
        	TypeSymbol type = TypeSymbol.binaryNumericPromotion(parser, leftType, rightType);
        	if (type.isErroneous()) {
        		parser.error(Message.errorOperatorNotApplicable, pos, false, toString(), 
										 leftType.errorName() + " " + Message.andString + " " + rightType.errorName());
        		return ErrorExpression.errorExpression;	
        	}	
        	// promote numeric operands
        	leftOperand = l.promoteType(parser, type);
        	rightOperand = r.promoteType(parser, type);	
        }    
        setType(TypeSymbol.booleanSymbol);
        // The promoted operands are already stored in the fields, because foldExpression takes no
        // arguments.
        return foldExpression();
        // }}}
    }
}
