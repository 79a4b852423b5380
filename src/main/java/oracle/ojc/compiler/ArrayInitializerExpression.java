/*
 * Checks and compiles an array initializer against the element type of the array that its creation
 * expression builds. resolveAndCheck resolves the creation expression and works out the component
 * type by dropping one dimension. Each initializer is checked against that type and then rewritten
 * in place by promoteType, so generateByteCode finds converted elements. At code generation the
 * array reference stays on the stack, and each element is stored at its position.
 */
package oracle.ojc.compiler;

/**
 * The array initializer expression AST class.
 */
final class ArrayInitializerExpression extends Expression {
    
    // The array creation expression
    Expression arrayExpr;

    // List of initializer expressions
    ExpressionList initializers;

    /**
     * Constructor.
     */
    ArrayInitializerExpression(Expression arrayExpr, ExpressionList initializers) {
        // Built with position 0, since the checks report element errors at each element's own
        // position.
        super(EK_ARRAY_INITIALIZER, 0);

        this.arrayExpr = arrayExpr;
        this.initializers = initializers;
    }
    
    /**
     * Resolves and checks this expression AST.
     *
     * <p>Fills also:
     * <ul>
     * <li> Expression.type
     *
     * <p>Informations used:
     * <ul>
     * <li> ExpressionList.expr
     * </ul>
     */
    Expression resolveAndCheck(Parser parser) {
        arrayExpr = arrayExpr.resolveAndCheck(parser);
        TypeSymbol arrayType = arrayExpr.getType();
        if (arrayType.isErroneous()) {
            // An erroneous creation type stops the check before the cast to ArraySymbol, and none
            // of the initializers are looked at.
            return ErrorExpression.errorExpression; 
        }
        ArraySymbol arraySymbol = (ArraySymbol)arrayType;
        
        // Component type
        TypeSymbol componentType = ArraySymbol.getArrayType(arraySymbol.baseType, arraySymbol.dimension - 1);
        
        ExpressionList currentInit = initializers;
        while (currentInit != null) {
            
            // Assignment context
            if (currentInit.expr.takeAssignmentContext()) {
                // Set before the element is resolved, so an element that takes an assignment
                // context sees the component type as its target.
                parser.assignmentContext = componentType;
            }
            
            // Check
            Expression element = currentInit.expr.resolveAndCheck(parser);
            TypeSymbol elementType = element.getType();
            // Elements or components that are already erroneous are skipped with no further
            // message but still resolved; the loop then goes on to the next one.
            if (!componentType.isErroneous() && !elementType.isErroneous()) {
                // Reference types
                if ((componentType.typeClass & ~0x3f) != 0) {
                    // A non-reference element for a reference component is only allowed at source
                    // 1.5 or later, when it can be boxed to the component type; for example an int
                    // element for Integer[].
                    if ((elementType.typeClass & ~0x3f) == 0) {
                        if (parser.options.sourceJDKVersion >= 150 && elementType.isPrimitiveType()) {
                            if (!BoxingExpression.canBox(parser, elementType, componentType)) {
                                parser.error(Message.errorIncompatibleTypes, element.pos, false, elementType.errorName(), componentType.errorName());
                                // The first incompatible element ends the whole check, and later
                                // initializers are left unresolved.
                                return ErrorExpression.errorExpression;
                            }
                        } else {
                            parser.error(Message.errorIncompatibleTypes, element.pos, false, elementType.errorName(), componentType.errorName());
                            return ErrorExpression.errorExpression;
                        }
                        currentInit.expr = element.promoteType(parser, componentType);
                    } else {
                        ReferenceTypeSymbol componentRefType = (ReferenceTypeSymbol)componentType;
                        ReferenceTypeSymbol elementRefType = (ReferenceTypeSymbol)elementType;
                        if (componentRefType.isTypeParameter()) {
                            // A type parameter component accepts only that same type parameter or
                            // the null type.
                            if (elementRefType != componentRefType && elementRefType != ReferenceTypeSymbol.nullTypeSymbol) {
                                parser.error(Message.errorIncompatibleTypes, element.pos, false, elementType.errorName(), componentType.errorName());
                                return ErrorExpression.errorExpression;
                            }
                        } else if (elementRefType.isTypeParameter()) {
                            // A type parameter element is checked through its bound against an
                            // ordinary component type.
                            elementRefType = ((TypeParameterSymbol)elementRefType).bound;
                        }
                        if (!elementRefType.isAssignmentCompatible(parser, componentRefType)) {
                            parser.error(Message.errorIncompatibleTypes, element.pos, false, elementType.errorName(), componentType.errorName());
                            return ErrorExpression.errorExpression;
                        }
                        // Called after the compatibility test, so unchecked conversion is only
                        // looked at for elements that are accepted.
                        componentType.checkUncheckConversion(parser, element.pos, elementType, false);
                        currentInit.expr = element.promoteType(parser, componentType);
                    }
                } else if ((componentType.typeClass & 2) != 0) {
                    // boolean
                    if ((elementType.typeClass & 2) == 0) {
                        if (parser.options.sourceJDKVersion >= 150 && elementType.isReferenceType()) {
                            // At source 1.5 or later, a reference element for a boolean component
                            // passes when BoxingExpression finds a primitive type for it.
                            if (BoxingExpression.getPrimitiveType(parser, elementType) == null) {
                                parser.error(Message.errorIncompatibleTypes, element.pos, false, elementType.errorName(), componentType.errorName());
                                return ErrorExpression.errorExpression;
                            }
                        } else {
                            parser.error(Message.errorIncompatibleTypes, element.pos, false, elementType.errorName(), componentType.errorName());
                            return ErrorExpression.errorExpression;
                        }
                        currentInit.expr = element.promoteType(parser, componentType);
                    }
                } else {
                    // Numeric types
                    if ((elementType.typeClass & ~0x3d) != 0) {
                        // At source 1.5 or later, a reference element passes when BoxingExpression
                        // finds a primitive type for it; before 1.5, any reference element is
                        // rejected.
                        if (parser.options.sourceJDKVersion >= 150 && elementType.isReferenceType()) {
                            if (BoxingExpression.getPrimitiveType(parser, elementType) == null) {
                                parser.error(Message.errorIncompatibleTypes, element.pos, false, elementType.errorName(), componentType.errorName());
                                return ErrorExpression.errorExpression;
                            }
                        } else {
                            parser.error(Message.errorIncompatibleTypes, element.pos, false, elementType.errorName(), componentType.errorName());
                            return ErrorExpression.errorExpression;
                        }
                        currentInit.expr = element.promoteType(parser, componentType);
                    }
                    currentInit.expr = element.promoteType(parser, componentType);
                }
            }
            currentInit = currentInit.next;
        }
        // The result type is the array type itself, because the expression leaves the array
        // reference as its value.
        setType(arrayExpr.getType());
        return this;
    }

    /**
     * Generate byte code for an AST expression.
     */
    void generateByteCode(ByteCodeGenerator gen) {
        arrayExpr.generateByteCode(gen);
        ArraySymbol arraySymbol = (ArraySymbol)arrayExpr.getType();
        TypeSymbol type = ArraySymbol.getArrayType(arraySymbol.baseType, arraySymbol.dimension - 1);
        
        // Element positions start at 0 and follow the list's order.
        int index = 0;
        ExpressionList currentInit = initializers;
        while (currentInit != null) {
            // The dup keeps a copy of the array reference under each store, so the reference is
            // still on the stack when the loop ends.
            gen.generate_8((byte)0x59); // dup
            gen.incOpStackHeight(1);
            IntConstantExpression.generateByteCodeIntConstant(gen, index);
            currentInit.expr.generateByteCode(gen);
            gen.generate_8(ArrayExpression.astore_opcode[type.typeKind]);
            // The store uses up the copied reference, the index and the value; a long or double
            // value takes two slots, giving 4 instead of 3.
            gen.decOpStackHeight((type.typeClass & 0x28) != 0 ? 4 : 3);
            currentInit = currentInit.next;
            index++;
        }
    }
}
