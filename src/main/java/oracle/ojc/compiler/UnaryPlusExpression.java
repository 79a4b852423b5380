/*
 * Checks and folds unary plus. Folding replaces the node with a constant operand, and resolution
 * replaces it with the promoted operand, so the plus node itself never reaches code generation.
 */
package oracle.ojc.compiler;

final class UnaryPlusExpression extends UnaryExpression {

    UnaryPlusExpression(int opPos, Expression operand) {
        super(EK_UNARYPLUS, opPos, operand);
    }

    Expression foldExpression() {

        // Folding drops the operator when the operand is a constant, since +x equals x there.
        if (operand.kind == EK_CONSTANT) {
            return operand; /* + expr == expr */
        } else {
            return this;
        }
    }

    Expression resolveAndCheck(Parser parser) {

        Expression operand = this.operand;
        operand = operand.resolveAndCheck(parser);

        TypeSymbol type = operand.getType();
        TypeSymbol primitiveType;

        // Numeric operands pass directly. With a source version of 150 or above, a reference type
        // whose primitive counterpart is numeric is also accepted, and any other type is an error.
        if (!type.isNumericType()
          && (parser.options.sourceJDKVersion < 150
            || !type.isReferenceType()
            || (primitiveType = BoxingExpression.getPrimitiveType(parser, type)) == null
            || !primitiveType.isNumericType())) {
            parser.error(Message.errorOperatorNotApplicable, pos, type.isErroneous(),
                         toString(), type.errorName());
            return ErrorExpression.errorExpression;
        }
        // The plus node is dropped and the result is the operand under unary numeric promotion, so
        // a byte operand becomes int.
        return operand.promoteType(parser, TypeSymbol.unaryNumericPromotion(parser, type));
    }

    void generateByteCode(ByteCodeGenerator bcg) {
        // Reached only by mistake, since resolveAndCheck never returns this node.
        assert false;
    }

    public String toString() {
        return "+";
    }
}
