/*
 * Supplies the shared checking and bytecode emission for compound shift assignments, which
 * subclasses reuse by passing their own int and long opcodes. resolveAndCheck must run first. It
 * requires the left operand to be a variable or array element. It requires each operand type to
 * pass the typeClass & 0xc test, either directly or, from source level 150, through its unboxed
 * primitive type. It gives the expression the left type and casts a primitive right operand to
 * int. generateByteCode then reads the target, unboxes as needed, shifts, narrows, reboxes, may
 * duplicate the result, and writes it back.
 */
package oracle.ojc.compiler;

abstract class AssignmentShiftOperationExpression
extends BinaryExpression {
	/*-----------------------------------------------------------
	| instance methods
	|----------------------------------------------------------*/
	AssignmentShiftOperationExpression(byte kind, int pos, Expression leftOperand, Expression rightOperand) {
		super(kind, pos, leftOperand, rightOperand);
	}

	Expression resolveAndCheck(Parser parser) {
		Expression leftOperand = this.leftOperand;
		byte leftKind = leftOperand.kind;
		// A variable or an array element is required on the left; the check repeats after
		// resolution because resolving can change the kind.
		boolean reported = leftKind != EK_IDENTIFIER && leftKind != EK_ARRAY;
		if (reported)
			parser.error(Message.errorDifferentKindRequired, leftOperand.pos, leftKind == EK_ERROR, Message.variableString, Message.valueString);
		// The read-before-write form of resolution is used because a compound assignment reads the
		// target before storing into it, and the resolved form replaces the stored left operand
		// for code generation.
		this.leftOperand = leftOperand = leftOperand.resolveAndCheckReadBeforeWrite(parser);
		leftKind = leftOperand.kind;
		if (leftKind != EK_IDENTIFIER && leftKind != EK_ARRAY)
			parser.error(Message.errorDifferentKindRequired, this.leftOperand.pos, leftKind == EK_ERROR || reported, Message.variableString, Message.valueString);
		Expression rightOperand = this.rightOperand = this.rightOperand.resolveAndCheck(parser);
		TypeSymbol leftType = leftOperand.getType();
		if ((leftType.typeClass & 0xc) == 0) {
			TypeSymbol leftPrimitiveType;
			if (parser.options.sourceJDKVersion < 150
				|| (!leftType.isReferenceType()
					|| (leftPrimitiveType = BoxingExpression.getPrimitiveType(parser, leftType)) == null
					|| (leftPrimitiveType.typeClass & 0xc) == 0)) {
				parser.error(Message.errorOperatorNotApplicable, pos, leftType.isErroneous(), toString(), leftType.errorName());
				return ErrorExpression.errorExpression;
			}
			// The expression keeps the declared left type even when it is a wrapper, so shifting
			// an Integer variable stays an Integer expression and unboxing happens only in
			// generated code.
			setType(leftType);
		}
		else
			setType(leftType);
		TypeSymbol rightType = rightOperand.getType();
		if ((rightType.typeClass & 0xc) == 0) {
			TypeSymbol rightPrimitiveType;
			if (parser.options.sourceJDKVersion < 150
			  || (!rightType.isReferenceType()
				  || (rightPrimitiveType = BoxingExpression.getPrimitiveType(parser, rightType)) == null
				  || (rightPrimitiveType.typeClass & 0xc) == 0)) {
				parser.error(Message.errorOperatorNotApplicable, pos, rightType.isErroneous(), toString(), rightType.errorName());
				return ErrorExpression.errorExpression;
			}
		}
		else if (rightType != TypeSymbol.intSymbol) {
			// A primitive distance that is not already int is wrapped in a cast to int, so a
			// distance of 3L becomes (int) 3L.
			CastExpression castExpression = new CastExpression(pos, rightOperand, TypeSymbol.intSymbol);
			if (rightOperand.kind == EK_CONSTANT) {
				// For a constant distance the cast goes through full resolution, and that result
				// replaces the right operand.
				this.rightOperand = castExpression.resolveAndCheck(parser);
				return this;
			}
			// A non-constant distance is already resolved, so the cast only gets its type set.
			castExpression.setType(TypeSymbol.intSymbol);
			this.rightOperand = castExpression;
		}
		else
			this.rightOperand = rightOperand;
		return this;
	}

	void generateByteCode(ByteCodeGenerator generator, byte intOpcode, byte longOpcode) {
		Expression leftOperand = this.leftOperand;
		leftOperand.generateByteCodeReadBeforeWrite(generator, false);
		TypeSymbol leftType = leftOperand.getType();
		TypeSymbol leftPrimitiveType = null;
		// A wrapper target is unboxed after the read, and leftType becomes the primitive so the
		// opcode choice and narrowing below use it.
		if (leftType.isReferenceType()) {
			leftPrimitiveType = BoxingExpression.getPrimitiveType(generator.parser, leftType);
			AutoUnboxingExpression.generateByteCode(generator, leftType, leftPrimitiveType);
			leftType = leftPrimitiveType;
		}
		Expression rightOperand = this.rightOperand;
		rightOperand.generateByteCode(generator);
		TypeSymbol rightType = rightOperand.getType();
		if (rightType.isReferenceType()) {
			// the shift instruction takes an int distance
			AutoUnboxingExpression.generateByteCode(generator, rightType, TypeSymbol.intSymbol);
		}
		// The primitive's typeClass picks intOpcode for 4 and longOpcode for 8; any other value
		// trips the assert and, with assertions off, falls through to the int opcode.
		switch (leftType.typeClass) {
			default :
				assert false;
			case 4:
				generator.generate_8(intOpcode);
				break;
			case 8:
				generator.generate_8(longOpcode);
				break;
		}
		// Narrowing returns the result to the target's own width: a byte holding 64 shifted left
		// by 1 gives int 128, which narrows to -128.
		generator.generateNarrowingPrimitiveConversion(leftType.typeClass, leftType.typeKind);
		// The shift consumes the one-word int distance and leaves the shifted value.
		generator.decOpStackHeight(1);
		// The primitive result is boxed back into the target's wrapper type before the store.
		if (leftPrimitiveType != null)
			AutoBoxingExpression.generateByteCode(generator, leftPrimitiveType, leftOperand.getType());
		// The duplicate is made only when the expression's type kind is not 1, so that a copy of
		// the result remains after the store.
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
				// The two-word duplicate adds two words to the tracked height.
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
		// The store consumes the addressing operands and one copy of the result.
		leftOperand.generateByteCodeWrite(generator);
	}

}
