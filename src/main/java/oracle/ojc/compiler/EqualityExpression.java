package oracle.ojc.compiler;

/** 
 * This abstract class represents equality and inequality expressions.
 */
abstract class EqualityExpression extends BinaryExpression
{
    /**
     * Constructs a <code>EqualityExpression</code> object.
     * 
     * @param   k   the kind of the expression.
     * @param   pos the source code position of the expression.
     * @param   l   the left operand of the expression. 
     * @param   r   the right operand of the expression.
     */
    EqualityExpression(byte k, int pos, Expression l, Expression r) {
        super(k, pos, l, r);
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
        TypeSymbol tType;
        TypeSymbol fType;
        
        // Both operands are resolved before any check, so errors in either are reported.
        Expression l = leftOperand.resolveAndCheck(parser);
        Expression r = rightOperand.resolveAndCheck(parser);
        
        tType = l.getType();
        fType = r.getType();
        if (tType.isErroneous() || fType.isErroneous()) {
        	return ErrorExpression.errorExpression;
        }	 
        if (tType.isReferenceType()) {
        	if (fType.isReferenceType()) {
				ReferenceTypeSymbol leftSymbol = (ReferenceTypeSymbol)tType;
				ReferenceTypeSymbol rightSymbol = (ReferenceTypeSymbol)fType;
				// The first cast-compatibility test that succeeds promotes the other operand to
				// that type. If neither passes, the types are incompatible.
				if (leftSymbol.isCastCompatible(parser, rightSymbol)) {
					// promote right operand
					leftOperand = l;
					rightOperand = r.promoteType(parser, tType);
				} else if (rightSymbol.isCastCompatible(parser, leftSymbol)) {
						// promote left operand
						rightOperand = r;
						leftOperand = l.promoteType(parser, fType);
				} else {
					parser.error(Message.errorIncompatibleTypes, pos, false, fType.errorName(), tType.errorName());
					return ErrorExpression.errorExpression;
				}
			} else {
				TypeSymbol primitiveType;
				// A reference compared with a primitive is legal only from 150, and only if the
				// reference unboxes. Both sides go to the unboxed type, or to the numeric
				// promotion when the kinds differ.
				if (parser.options.sourceJDKVersion < 150 ||
					!fType.isPrimitiveType() || 
					(primitiveType = BoxingExpression.getPrimitiveType(parser, tType)) == null) {
					parser.error(Message.errorOperatorNotApplicable, pos, false, toString(), 
											tType.errorName() + " " + Message.andString + " " + fType.errorName());
					return ErrorExpression.errorExpression;
				}	
				TypeSymbol promotedPrimitiveType;
				if (primitiveType.typeKind == fType.typeKind) {
					promotedPrimitiveType = fType;
				} else {
					promotedPrimitiveType = TypeSymbol.binaryNumericPromotion(parser, primitiveType, fType);
					if (promotedPrimitiveType.isErroneous()) {
						parser.error(Message.errorOperatorNotApplicable, pos, false, toString(), 
												 tType.errorName() + " " + Message.andString + " " + fType.errorName());
						return ErrorExpression.errorExpression;
					}		
				}
				leftOperand = l.promoteType(parser, promotedPrimitiveType);
				rightOperand = r.promoteType(parser, promotedPrimitiveType);
			}
        } else if ((tType.typeClass & 2) != 0) {
        		    // A right operand outside this type class is accepted only from 150 when it is
        		    // java.lang.Boolean. It is then converted to the left operand's type.
        		    if ((fType.typeClass & 2) == 0) {
        		    	if (parser.options.sourceJDKVersion < 150 ||
        		    		!fType.equalTo(parser.javaLangBooleanSymbol)) {
							parser.error(Message.errorOperatorNotApplicable, pos, false, toString(), 
											 tType.errorName() + " " + Message.andString + " " + fType.errorName());
							return ErrorExpression.errorExpression;
        		    	}	
        		    	r = r.promoteType(parser, tType);
        		    }
        		    leftOperand = l;
					rightOperand = r;
        } else {
        	// All remaining pairs end here, including a primitive left operand with a reference
        	// right one. An erroneous promotion means no numeric common type.
        	TypeSymbol type = TypeSymbol.binaryNumericPromotion(parser, tType, fType);
        	if (type.isErroneous()) {
        		parser.error(Message.errorOperatorNotApplicable, pos, false, toString(), 
										 tType.errorName() + " " + Message.andString + " " + fType.errorName());
        		return ErrorExpression.errorExpression;	
        	}	
        	// promote numeric operands
        	leftOperand = l.promoteType(parser, type);
        	rightOperand = r.promoteType(parser, type);	
        }    
        // The result is boolean whatever the operand types.
        setType(TypeSymbol.booleanSymbol);
        return foldExpression();
        // }}}
    }
}
