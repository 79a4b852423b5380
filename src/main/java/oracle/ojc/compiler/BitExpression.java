package oracle.ojc.compiler;

/**
 * Shared base for &, | and ^, on integral operands or on two booleans.
 */
abstract class BitExpression
extends BinaryExpression {
	/*-----------------------------------------------------------
	| instance methods
	|----------------------------------------------------------*/
	BitExpression(byte op, int pos, Expression leftOperand, Expression rightOperand) {
		super(op, pos, leftOperand, rightOperand);
	}

	Expression resolveAndCheck(Parser parser) {
		Expression leftOperand = this.leftOperand.resolveAndCheck(parser);
		Expression rightOperand = this.rightOperand.resolveAndCheck(parser);
		TypeSymbol type0 = leftOperand.getType();
		TypeSymbol type1 = rightOperand.getType();
		TypeSymbol resultType;
		// Two primitive booleans give a logical operation with no promotion.
		if (type0.typeKind == 2 && type1.typeKind == 2) {
			resultType = TypeSymbol.booleanSymbol;
			setType(resultType);
		}
		else {
			resultType = TypeSymbol.binaryNumericPromotion(parser, type0, type1);
			setType(resultType);
			// Mask 0x30 is taken to mean the numeric promotion gave a type this operator cannot
			// use; from source level 150 Boolean or boolean on both sides is still allowed.
			if (resultType.isErroneous() ||  (resultType.typeClass & 0x30) != 0) {
				if (parser.options.sourceJDKVersion < 150
				  || (!type0.equalTo(parser.javaLangBooleanSymbol)
					  && type0 != TypeSymbol.booleanSymbol)
				  || (!type1.equalTo(parser.javaLangBooleanSymbol)
					  && type1 != TypeSymbol.booleanSymbol)) {
					parser.error(Message.errorOperatorNotApplicable, pos, type1.isErroneous() | type0.isErroneous(), toString(), type0.errorName() + " " + Message.andString + " " + type1.errorName());
					return ErrorExpression.errorExpression;
				}
				resultType = TypeSymbol.booleanSymbol;
				setType(resultType);
			}
		}
		this.leftOperand = leftOperand.promoteType(parser, resultType);
		this.rightOperand = rightOperand.promoteType(parser, resultType);
		return foldExpression();
	}

	/**
	 * The caller passes the int and long opcodes; booleans use the int form.
	 */
	void generateByteCode(ByteCodeGenerator generator, byte _int, byte _long) {
		Expression leftOperand = this.leftOperand;
		Expression rightOperand = this.rightOperand;
		leftOperand.generateByteCode(generator);
		rightOperand.generateByteCode(generator);
		switch (getType().typeClass) {
		default :
			assert false;
		case 2:
		case 4:
			generator.generate_8(_int);
			generator.decOpStackHeight(1);
			break;
		case 8:
			generator.generate_8(_long);
			// A long operand takes two stack slots, so two slots are freed.
			generator.decOpStackHeight(2);
			break;
		}
	}
}
