/*
 * Implements the unary ~ operator. resolveAndCheck unboxes a wrapper operand when the source level
 * is at least 150, applies unary numeric promotion and folds a constant operand through
 * foldExpression. generateByteCode emits the complement as an exclusive-or with -1.
 */
package oracle.ojc.compiler;

final class BinaryComplementExpression
extends UnaryExpression {
	BinaryComplementExpression(int pos, Expression operand) {
		super(EK_BIN_COMPLEMENT, pos, operand);
	}

	Expression foldExpression() {
		Expression operand = this.operand;
		if (operand.kind == EK_CONSTANT) {
			TypeSymbol type = getType();
			// typeClass 4 builds an int constant through getIntConstValue; any other type is taken
			// to be a LongConstantExpression.
			if (type.typeClass == 4)
				return new IntConstantExpression(pos, type, ~((ConstantExpression)operand).getIntConstValue());
			else
				return new LongConstantExpression(pos, ~((LongConstantExpression)operand).lval);
		}
		return this;
	}

	Expression resolveAndCheck(Parser parser) {
		Expression operand = this.operand.resolveAndCheck(parser);
		TypeSymbol type = operand.getType();
		if ((type.typeClass & 0xc) == 0) {
			TypeSymbol primitiveType;
			if (parser.options.sourceJDKVersion < 150
				|| (primitiveType = BoxingExpression.getPrimitiveType(parser, type)) == null
				|| (primitiveType.typeClass & 0xc) == 0) {
				parser.error(Message.errorOperatorNotApplicable, pos, type.isErroneous(), toString(), type.errorName());
				return ErrorExpression.errorExpression;
			}
			// The operand is first converted to its primitive, so an Integer becomes int before
			// promotion.
			operand = operand.promoteType(parser, primitiveType);
			type = primitiveType;
		}
		// Unary promotion widens narrow types, so a byte operand is complemented as an int.
		type = TypeSymbol.unaryNumericPromotion(parser, type);
		setType(type);
		this.operand = operand.promoteType(parser, type);
		return foldExpression();
	}

	void generateByteCode(ByteCodeGenerator generator) {
		Expression operand = this.operand;
		operand.generateByteCode(generator);
		// ~x is computed as x ^ -1
		if ((operand.getType().typeClass & 4) != 0) {
			generator.generate_8_8((byte) 2, (byte) -126); // iconst_m1, ixor
			// The pushed constant and the xor cancel out, leaving the net stack height unchanged.
			generator.incOpStackHeight(1);
			generator.decOpStackHeight(1);
		}
		else {
			// The long form widens -1 with i2l, so ~5L is computed as 5L ^ -1L, which is -6L.
			generator.generate_8_8_8((byte) 2, (byte) -123, (byte) -125); // iconst_m1, i2l, lxor
			generator.incOpStackHeight(2);
			generator.decOpStackHeight(2);
		}
	}

	public String toString() {
		return "~";
	}
}
