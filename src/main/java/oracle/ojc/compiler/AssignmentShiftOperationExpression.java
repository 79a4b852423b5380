package oracle.ojc.compiler;

/**
 * Compound shift assignment such as x <<= n, where the left operand must be a variable and the
 * right operand is narrowed to int.
 */
abstract class AssignmentShiftOperationExpression
extends BinaryExpression {
	/*-----------------------------------------------------------
	| instance methods
	|----------------------------------------------------------*/
	AssignmentShiftOperationExpression(byte op, int pos, Expression leftOperand, Expression rightOperand) {
		super(op, pos, leftOperand, rightOperand);
	}

	Expression resolveAndCheck(Parser parser) {
		Expression leftOperand = this.leftOperand;
		byte kind = leftOperand.kind;
		// A variable or an array element is required on the left; the check repeats after
		// resolution because resolving can change the kind.
		boolean reported = kind != EK_IDENTIFIER && kind != EK_ARRAY;
		if (reported)
			parser.error(Message.errorDifferentKindRequired, leftOperand.pos, kind == EK_ERROR, Message.variableString, Message.valueString);
		this.leftOperand = leftOperand = leftOperand.resolveAndCheckReadBeforeWrite(parser);
		kind = leftOperand.kind;
		if (kind != EK_IDENTIFIER && kind != EK_ARRAY)
			parser.error(Message.errorDifferentKindRequired, this.leftOperand.pos, kind == EK_ERROR || reported, Message.variableString, Message.valueString);
		Expression rightOperand = this.rightOperand = this.rightOperand.resolveAndCheck(parser);
		TypeSymbol type0 = leftOperand.getType();
		// Mask 0xc accepts only int-class and long-class operands; from source level 150 a boxed
		// integral type is also accepted.
		if ((type0.typeClass & 0xc) == 0) {
			TypeSymbol primitiveType0;
			if (parser.options.sourceJDKVersion < 150
				|| (!type0.isReferenceType()
					|| (primitiveType0 = BoxingExpression.getPrimitiveType(parser, type0)) == null
					|| (primitiveType0.typeClass & 0xc) == 0)) {
				parser.error(Message.errorOperatorNotApplicable, pos, type0.isErroneous(), toString(), type0.errorName());
				return ErrorExpression.errorExpression;
			}
			// A shift keeps the type of its left operand and never applies binary promotion.
			setType(type0);
		}
		else
			setType(type0);
		TypeSymbol type1 = rightOperand.getType();
		if ((type1.typeClass & 0xc) == 0) {
			TypeSymbol primitiveType1;
			if (parser.options.sourceJDKVersion < 150
			  || (!type1.isReferenceType()
				  || (primitiveType1 = BoxingExpression.getPrimitiveType(parser, type1)) == null
				  || (primitiveType1.typeClass & 0xc) == 0)) {
				parser.error(Message.errorOperatorNotApplicable, pos, type1.isErroneous(), toString(), type1.errorName());
				return ErrorExpression.errorExpression;
			}
		}
		else if (type1 != TypeSymbol.intSymbol) {
			CastExpression castExpression = new CastExpression(pos, rightOperand, TypeSymbol.intSymbol);
			// A constant distance folds the cast into a constant right away.
			if (rightOperand.kind == EK_CONSTANT) {
				this.rightOperand = castExpression.resolveAndCheck(parser);
				return this;
			}
			castExpression.setType(TypeSymbol.intSymbol);
			this.rightOperand = castExpression;
		}
		else
			this.rightOperand = rightOperand;
		return this;
	}

	/**
	 * The caller passes the int and long forms of the shift opcode.
	 */
	void generateByteCode(ByteCodeGenerator generator, byte _int, byte _long) {
		Expression leftOperand = this.leftOperand;
		// This loads the current value while leaving the operands the store needs on the stack.
		leftOperand.generateByteCodeReadBeforeWrite(generator, false);
		TypeSymbol type0 = leftOperand.getType();
		TypeSymbol primitiveType0 = null;
		if (type0.isReferenceType()) {
			primitiveType0 = BoxingExpression.getPrimitiveType(generator.parser, type0);
			AutoUnboxingExpression.generateByteCode(generator, type0, primitiveType0);
			type0 = primitiveType0;
		}
		Expression rightOperand = this.rightOperand;
		rightOperand.generateByteCode(generator);
		TypeSymbol type1 = rightOperand.getType();
		if (type1.isReferenceType()) {
			// the shift instruction takes an int distance
			AutoUnboxingExpression.generateByteCode(generator, type1, TypeSymbol.intSymbol);
		}
		switch (type0.typeClass) {
			default :
				assert false;
			case 4:
				generator.generate_8(_int);
				break;
			case 8:
				generator.generate_8(_long);
				break;
		}
		// This narrows back to byte, short or char, because the shift result is int or long.
		generator.generateNarrowingPrimitiveConversion(type0.typeClass, type0.typeKind);
		// The distance word is popped by the shift.
		generator.decOpStackHeight(1);
		if (primitiveType0 != null)
			AutoBoxingExpression.generateByteCode(generator, primitiveType0, leftOperand.getType());
		// The result is copied only when the expression's value is used.
		if (getType().typeKind != 1) {
			// keep a copy of the result below the operands needed by the store
			if ((leftOperand.getType().typeClass & 0x28) != 0) {
				// For an array element the copy goes below two stack words, otherwise below one for
				// an instance field; locals and static fields leave nothing below the value.
				if (leftOperand.kind == EK_ARRAY)
					generator.generate_8((byte) 94); // dup2_x2
				else if (leftOperand instanceof MethodVariableExpression)
					generator.generate_8((byte) 92); // dup2
				else if ((((FieldExpression) leftOperand).field.access & VariableExpression.ACC_STATIC) != 0)
					generator.generate_8((byte) 92); // dup2
				else
					generator.generate_8((byte) 93); // dup2_x1
				generator.incOpStackHeight(2);
			}
			else {
				if (leftOperand.kind == EK_ARRAY)
					generator.generate_8((byte) 91); // dup_x2
				else if (leftOperand instanceof MethodVariableExpression)
					generator.generate_8((byte) 89); // dup
				else if ((((FieldExpression) leftOperand).field.access & VariableExpression.ACC_STATIC) != 0)
					generator.generate_8((byte) 89); // dup
				else
					generator.generate_8((byte) 90); // dup_x1
				generator.incOpStackHeight(1);
			}
		}
		leftOperand.generateByteCodeWrite(generator);
	}

}
