/*
 * Shared checking and emission for binary bitwise operators, which subclasses invoke with their
 * own int and long opcodes. Two operands of typeKind 2 give a boolean result. Otherwise binary
 * numeric promotion picks the type. A promoted type that is erroneous or passes the 0x30 test is
 * accepted only when, from source level 150, both sides are boolean or java.lang.Boolean. Both
 * operands are then promoted to the result type and the expression is folded.
 */
package oracle.ojc.compiler;

abstract class BitExpression
extends BinaryExpression {
	/*-----------------------------------------------------------
	| instance methods
	|----------------------------------------------------------*/
	BitExpression(byte kind, int pos, Expression leftOperand, Expression rightOperand) {
		super(kind, pos, leftOperand, rightOperand);
	}

	Expression resolveAndCheck(Parser parser) {
		Expression leftOperand = this.leftOperand.resolveAndCheck(parser);
		Expression rightOperand = this.rightOperand.resolveAndCheck(parser);
		TypeSymbol leftType = leftOperand.getType();
		TypeSymbol rightType = rightOperand.getType();
		TypeSymbol resultType;
		if (leftType.typeKind == 2 && rightType.typeKind == 2) {
			resultType = TypeSymbol.booleanSymbol;
			setType(resultType);
		}
		else {
			resultType = TypeSymbol.binaryNumericPromotion(parser, leftType, rightType);
			setType(resultType);
			// A mixed pair such as Boolean and boolean reaches this branch because numeric
			// promotion does not apply to it.
			if (resultType.isErroneous() ||  (resultType.typeClass & 0x30) != 0) {
				if (parser.options.sourceJDKVersion < 150
				  || (!leftType.equalTo(parser.javaLangBooleanSymbol)
					  && leftType != TypeSymbol.booleanSymbol)
				  || (!rightType.equalTo(parser.javaLangBooleanSymbol)
					  && rightType != TypeSymbol.booleanSymbol)) {
					parser.error(Message.errorOperatorNotApplicable, pos, rightType.isErroneous() | leftType.isErroneous(), toString(), leftType.errorName() + " " + Message.andString + " " + rightType.errorName());
					return ErrorExpression.errorExpression;
				}
				// Both sides passed the Boolean check, so the result is boolean and promoteType
				// converts each operand to it.
				resultType = TypeSymbol.booleanSymbol;
				setType(resultType);
			}
		}
		this.leftOperand = leftOperand.promoteType(parser, resultType);
		this.rightOperand = rightOperand.promoteType(parser, resultType);
		return foldExpression();
	}

	void generateByteCode(ByteCodeGenerator generator, byte intOpcode, byte longOpcode) {
		Expression leftOperand = this.leftOperand;
		Expression rightOperand = this.rightOperand;
		leftOperand.generateByteCode(generator);
		rightOperand.generateByteCode(generator);
		// Type classes 2 and 4 share the one-word int opcode, which pops one word, and class 8
		// uses the long opcode, which pops two; any other class trips the assert and falls through
		// to the int case.
		switch (getType().typeClass) {
		default :
			assert false;
		case 2:
		case 4:
			generator.generate_8(intOpcode);
			generator.decOpStackHeight(1);
			break;
		case 8:
			generator.generate_8(longOpcode);
			generator.decOpStackHeight(2);
			break;
		}
	}
}
