package oracle.ojc.compiler;

/**
 * The assignment bit operation expression AST class.
 */
abstract class AssignmentBitOperationExpression extends BinaryExpression {
    
    /**
     * Constructor.
     */
    AssignmentBitOperationExpression(byte kind, int pos, Expression leftOperand, Expression rightOperand) {
        super(kind, pos, leftOperand, rightOperand);
    }

    /**
     * Resolves and checks this expression AST.
     *
     * <p>This method is not responsible for the type promotion on the right operand.
     *
     * <p>Fills also:
     * <ul>
     * <li> Expression.type
     * <li> BinaryExpression.leftOperand
     * <li> BinaryExpression.rightOperand
     * <li> FieldExpression.field
     * <li> FieldExpression.selector
     * <li> MethodVariableExpression.localVariable
     * <li> MethodVariableExpression.ownerMethod
     * </ul>
     */
    Expression resolveAndCheck(Parser parser) {
        Expression leftValue = leftOperand;
        
        // Left operand: must be a variable or an array element
        byte leftValueKind = leftValue.kind;
        // EK_ERROR flags the error as dependent on an earlier error.
        if (leftValueKind != EK_IDENTIFIER && leftValueKind != EK_ARRAY) {
            parser.error(Message.errorDifferentKindRequired, leftValue.pos, leftValueKind == EK_ERROR, Message.variableString, Message.valueString);
        }
        // Resolved a second time for the compound read, as resolution may change the expression
        // and its kind; a left side already reported is not reported again.
        leftValue = leftValue.resolveAndCheckReadBeforeWrite(parser);
        leftValueKind = leftValue.kind;
        if (leftValueKind != EK_IDENTIFIER &&  leftValueKind != EK_ARRAY) {
            parser.error(Message.errorDifferentKindRequired, leftOperand.pos, leftValueKind == EK_ERROR || leftOperand.kind != EK_IDENTIFIER && leftOperand.kind != EK_ARRAY, Message.variableString, Message.valueString);
        }
       
         // Right operand
        Expression rightValue = rightOperand.resolveAndCheck(parser);
        
        TypeSymbol leftType = leftValue.getType();
        TypeSymbol rightType = rightValue.getType();
        TypeSymbol type = null;
        
        check:
        if (leftType.typeKind == 2 && rightType.typeKind == 2) {
            // Right operand unchanged
        } else {
            type = TypeSymbol.binaryNumericPromotion(parser, leftType, rightType);
            if (type.isErroneous()) {
                // From source level 150 a Boolean wrapper may stand in for either boolean operand.
                if (parser.options.sourceJDKVersion >= 150 &&
                    (leftType == TypeSymbol.booleanSymbol || leftType.equalTo(parser.javaLangBooleanSymbol)) &&
                    (rightType == TypeSymbol.booleanSymbol || rightType.equalTo(parser.javaLangBooleanSymbol))) {
                    break check;
                }
                parser.error(Message.errorOperatorNotApplicable, pos, leftType.isErroneous() | rightType.isErroneous(), toString(), leftType.errorName() + " " + Message.andString + " " + rightType.errorName());
                return ErrorExpression.errorExpression;
            }
        }
        
        // The expression's type is the left operand's type, as the result is written back to it.
        setType(leftType);
        leftOperand = leftValue;
        rightOperand = rightValue;
        return this;
    }

    /**
     * Generates byte code for an bit operation assignment expression.
     *
     * <p>Preconditions:
     * <ul>
     * <li> Expression.type
     * <li> FieldExpression.field
     * </ul>
     */
    void generateByteCode(ByteCodeGenerator gen, byte intOpcode, byte longOpcode) {

        // Left hand side
        Expression leftValue = leftOperand;
        leftValue.generateByteCodeReadBeforeWrite(gen, false);
        TypeSymbol leftType = leftValue.getType();
        TypeSymbol primitiveReferenceType = null;
        TypeSymbol type = null;
        if (leftType.isReferenceType()) {
            // A boxed left value is unboxed so the operation works on the primitive and reboxes at
            // the end.
            primitiveReferenceType = BoxingExpression.getPrimitiveType(gen.parser, leftType); // unboxing
            AutoUnboxingExpression.generateByteCode(gen, leftType, primitiveReferenceType);
            leftType = primitiveReferenceType;
        }
        
        // Right hand side
        Expression rightValue = rightOperand;
        TypeSymbol rightType = rightValue.getType();
        if ((leftType.typeClass & 2) != 0) {
            // boolean
            type = TypeSymbol.booleanSymbol;
            rightValue.generateByteCode(gen);
            if (rightType.isReferenceType()) {
                // unboxing
                AutoUnboxingExpression.generateByteCode(gen, rightType, TypeSymbol.booleanSymbol);
            }
            gen.generate_8(intOpcode); // iand, ior, ixor
            gen.decOpStackHeight(1);
        } else {
            // int, long    
            type = TypeSymbol.binaryNumericPromotion(gen.parser, leftType, rightType);
            byte typeClass = type.typeClass;
            
            // Conversion and opcode
            gen.generateWideningPrimitiveConversion(leftType.typeClass, typeClass);
            rightValue.generateByteCode(gen);
            if (rightType.isReferenceType()) {
                TypeSymbol rightPrimitiveReferenceType = BoxingExpression.getPrimitiveType(gen.parser, rightType);
                // unboxing
                AutoUnboxingExpression.generateByteCode(gen, rightType, rightPrimitiveReferenceType);
                rightType = rightPrimitiveReferenceType;
            }
            gen.generateWideningPrimitiveConversion(rightType.typeClass, typeClass);
            switch (typeClass) {
            // Only int and long can result from promotion here; the assert falls through to int
            // when assertions are off.
            default:
                assert false;
            case 4: // int
                gen.generate_8(intOpcode); // iand, ior, ixor
                gen.decOpStackHeight(1);
                break;
            case 8: // long
                gen.generate_8(longOpcode); // land, lor, lxor
                gen.decOpStackHeight(2);
                break;
            }
            // Narrowing conversion
            gen.generateNarrowingPrimitiveConversion(typeClass, leftType.typeKind);
        }
        if (primitiveReferenceType != null) {
            // autoboxing
            AutoBoxingExpression.generateByteCode(gen, type, leftValue.getType());
        }
        
        // dup, unless the result is void
        if (getType().typeKind != 1) {
            // The result copy is placed below the write target: array and index (x2), object
            // reference (x1) or nothing for locals and static fields; two-slot types use the dup2
            // forms.
            if ((leftValue.getType().typeClass & 0x28) != 0) {
                // long, double
                if (leftValue.kind == EK_ARRAY) {
                    gen.generate_8((byte)0x5e); // dup2_x2
                } else if (leftValue instanceof MethodVariableExpression) {
                    gen.generate_8((byte)0x5c); // dup2
                } else {
                    if ((((FieldExpression)leftValue).field.access & VariableExpression.ACC_STATIC) != 0) {
                        // static field
                        gen.generate_8((byte)0x5c); // dup2
                    } else {
                        gen.generate_8((byte)0x5d); // dup2_x1
                    }
                }
                gen.incOpStackHeight(2);
            } else {
                if (leftValue.kind == EK_ARRAY) {
                    gen.generate_8((byte)0x5b); // dup_x2
                } else if (leftValue instanceof MethodVariableExpression) {
                    gen.generate_8((byte)0x59); // dup
                } else {
                    if ((((FieldExpression)leftValue).field.access & VariableExpression.ACC_STATIC) != 0) {
                        // static field
                        gen.generate_8((byte)0x59); // dup
                    } else {
                        gen.generate_8((byte)0x5a); // dup_x1
                    }
                }
                gen.incOpStackHeight(1);
            }
        }
        // Assign
        leftValue.generateByteCodeWrite(gen);
    }
}
