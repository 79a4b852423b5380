package oracle.ojc.compiler;

/**
 * The array expression AST class.
 */
final class ArrayExpression extends Expression {
    
    // Opcode, indexed by type kind
    static byte[] aload_opcode;
    /**
     * Both tables are indexed by TypeSymbol.typeKind; kinds 0 and 1 have no entry and stay 0.
     */
    static byte[] astore_opcode;
    static {
        aload_opcode = new byte[12];
        aload_opcode[4]      = (byte)0x34; // caload
        aload_opcode[5]      = (byte)0x35; // saload
        aload_opcode[2]      = (byte)0x33; // baload
        // Kinds 2 and 3 both map to the byte/boolean array instruction, which the JVM uses for
        // both element types.
        aload_opcode[3]      = (byte)0x33; // baload
        aload_opcode[6]      = (byte)0x2e; // iaload
        aload_opcode[7]      = (byte)0x2f; // faload
        aload_opcode[8]      = (byte)0x30; // laload
        aload_opcode[9]      = (byte)0x31; // daload
        aload_opcode[10]     = (byte)0x32; // aaload
        // Kinds 10 and 11 are both reference kinds and share aaload.
        aload_opcode[11]     = (byte)0x32; // aaload
        
        astore_opcode = new byte[12];
        astore_opcode[4]      = (byte)0x55; // castore
        astore_opcode[5]      = (byte)0x56; // sastore
        astore_opcode[2]      = (byte)0x54; // bastore
        astore_opcode[3]      = (byte)0x54; // bastore
        astore_opcode[6]      = (byte)0x4f; // iastore
        astore_opcode[7]      = (byte)0x50; // fastore
        astore_opcode[8]      = (byte)0x51; // lastore
        astore_opcode[9]      = (byte)0x52; // dastore
        astore_opcode[10]     = (byte)0x53; // aastore
        astore_opcode[11]     = (byte)0x53; // aastore
    }

    // The array expression
    Expression arrayExpr;

    // The index expression
    Expression indexExpr;

    /**
     * Constructor.
     */
    ArrayExpression(Expression arrayExpr, Expression indexExpr) {
        // Callers accept an array element as an assignable variable.
        super(EK_ARRAY, arrayExpr.pos);

        this.arrayExpr = arrayExpr;
        this.indexExpr = indexExpr;
    }
    
    /**
     * Resolves and checks a expression AST.
     * This method injects unboxing and the type promotion on the index expression.
     *
     * <p>Fills also:
     * <ul>
     * <li> Expression.type
     * </ul>
     */
    Expression resolveAndCheck(Parser parser) {
        Expression arrayExpr = this.arrayExpr.resolveAndCheck(parser);
        Expression indexExpr = this.indexExpr.resolveAndCheck(parser);
        
        TypeSymbol arrayType = arrayExpr.getType();
        
        // Array type
        if ((arrayType.typeClass & ~0x7f) == 0) {
            int arrayPos = arrayExpr.pos;
            if (arrayExpr instanceof NullConstantExpression) {
                parser.error(Message.errorNullDeref, arrayPos, false);
            } else {
                parser.error(Message.errorArrayRequired, arrayPos, arrayType.isErroneous(), arrayType.errorName());
            }
            setType(TypeSymbol.errorSymbol);
        } else {
            if (!arrayType.isErroneous()) {
                ArraySymbol arraySymbol = (ArraySymbol)arrayType;
                // Element type has one fewer dimension, e.g. int[][] indexed gives int[].
                setType(ArraySymbol.getArrayType(arraySymbol.baseType, arraySymbol.dimension - 1));
            } else {
                setType(arrayType);
            }
        }
        
        // Index type
        TypeSymbol indexType = indexExpr.getType();
        // Bit 4 marks int-compatible index types; others may only pass through unboxing from
        // source level 150 on.
        if ((indexType.typeClass & 4) == 0) {
            if (parser.options.sourceJDKVersion >= 150 && indexType.isReferenceType()) {
                TypeSymbol primitiveType = BoxingExpression.getPrimitiveType(parser, indexType);
                if (primitiveType != null && (primitiveType.typeClass & 4) != 0) {
                    indexExpr = new AutoUnboxingExpression(indexExpr, primitiveType);
                    indexType = primitiveType;
                }
                else {
                    parser.error(Message.errorIncompatibleTypes, indexExpr.pos, false, indexType.errorName(), "int");
                    return ErrorExpression.errorExpression;
                }
            } else {
                parser.error(Message.errorIncompatibleTypes, indexExpr.pos, false, indexType.errorName(), "int");
                return ErrorExpression.errorExpression;
            }
        }
        // Promotion widens byte, short and char indexes to int, as the array instructions require.
        indexType = TypeSymbol.unaryNumericPromotion(parser, indexType);
        indexExpr = indexExpr.promoteType(parser, indexType);
        
        // Store the expressions
        this.arrayExpr = arrayExpr;
        this.indexExpr = indexExpr;
        return this;
    }

    /**
     * Generate byte code for an AST expression.
     *
     * <p>Preconditions:
     * <ul>
     * <li> Expression.type
     * </ul>
     */
    void generateByteCode(ByteCodeGenerator gen) {
        arrayExpr.generateByteCode(gen);
        indexExpr.generateByteCode(gen);
        gen.generate_8(aload_opcode[getType().typeKind]);
        // The load pops array and index (2) and pushes one value; 0x28 marks long and double,
        // whose two-slot result cancels the second pop.
        if ((getType().typeClass & 0x28) == 0) {
            // Category 1 computational types
            gen.decOpStackHeight(1);
        }
        // Cast byte code
        TypeSymbol elementType = getType();
        ArraySymbol arraySymbol = (ArraySymbol)arrayExpr.getType();
        TypeSymbol componentType = ArraySymbol.getArrayType(arraySymbol.baseType, arraySymbol.dimension - 1); 
        // A checkcast is needed when the erased array component differs from the resolved element
        // type, as with generic arrays.
        if (!elementType.equalTo(componentType.eraseType())) {
            // checkcast
            gen.generate_8_16((byte)0xc0, gen.constantPool.enterConstantPoolClass(elementType.getInternalName()));
        }
    }

    /**
     * Generates byte code for an AST expression and prepares it for a write.
     *
     * <p>This method is used for in-place updates (+=, -=, *=, /=, %=, &=, |=, ^=, ++, --).
     *
     * <p>Precondition:
     * <ul>
     * <li> Expression.type
     * </ul>
     */
    void generateByteCodeReadBeforeWrite(ByteCodeGenerator gen, boolean belowBuffer) {
        arrayExpr.generateByteCode(gen);
        indexExpr.generateByteCode(gen);
        // dup2 or dup2_x1 keeps array and index for the later store, placed below the string
        // buffer of a string +=.
        gen.generate_8_8(belowBuffer ? (byte)0x5d : (byte)0x5c, aload_opcode[getType().typeKind]);
        gen.incOpStackHeight(2);
        if ((getType().typeClass & 0x28) == 0) {
            // Category 1 computational types
            gen.decOpStackHeight(1);
        }
    }
    
    /**
     * Generates byte code that writes to a prepared AST expression.
     *
     * <p>Precondition:
     * <ul>
     * <li> Expression.type
     * </ul>
     */
    void generateByteCodeWrite(ByteCodeGenerator gen) {
        gen.generate_8(astore_opcode[getType().typeKind]);
        // A store pops array, index and value; a long or double value occupies one slot more.
        gen.decOpStackHeight(3);
        if ((getType().typeClass & 0x28) != 0) {
            gen.decOpStackHeight(1);
        }
    }
}
