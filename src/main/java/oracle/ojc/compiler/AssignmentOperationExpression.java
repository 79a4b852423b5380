/*
 * Checks and generates compound assignments whose callers supply the int, long, float and double
 * opcodes. `resolveAndCheck` resolves the target for a read followed by a write, checks the right
 * side, and accepts the pair only when binary numeric promotion succeeds; the result keeps the
 * left type. `generateByteCode` reads the target and unboxes it if boxed. It widens both operands
 * to the promoted class, applies the chosen opcode, narrows back to the target kind and reboxes.
 * Finally it duplicates the result when needed and stores.
 */
package oracle.ojc.compiler;

abstract class AssignmentOperationExpression extends BinaryExpression { 
  AssignmentOperationExpression(byte kind, int pos, 
                                Expression lhs, Expression rhs) {
    super(kind, pos, lhs, rhs); 
  }

  Expression resolveAndCheck(Parser parser){
    Expression lhs = leftOperand;
    byte lkind = lhs.kind;
    // only variables and array elements can be assigned to
    switch (lkind) {
    case EK_IDENTIFIER:
    case EK_ARRAY:
      break;
    default:
      parser.error(Message.errorDifferentKindRequired,
                   lhs.pos, lkind == EK_ERROR,
                   Message.variableString, Message.valueString);
    }

    // Unlike plain assignment, the target is resolved as read-before-write, because its current
    // value is an operand.
    lhs = lhs.resolveAndCheckReadBeforeWrite(parser);
    lkind = lhs.kind;
    switch (lkind) {
    case EK_IDENTIFIER:
    case EK_ARRAY:
      break;
    default:
      parser.error(Message.errorDifferentKindRequired,
                   leftOperand.pos,
                   lkind == EK_ERROR || leftOperand.kind != EK_IDENTIFIER && leftOperand.kind != EK_ARRAY,
                   Message.variableString, Message.valueString);
    }    

    Expression rhs = rightOperand.resolveAndCheck(parser);

    TypeSymbol lhsType = lhs.getType();
    TypeSymbol rhsType = rhs.getType();

    TypeSymbol ntype = TypeSymbol.binaryNumericPromotion(parser, lhsType, rhsType);

    // A failed promotion yields an erroneous type. The error is muted when either operand was
    // already erroneous.
    if (ntype.isErroneous()) {
      parser.error(Message.errorOperatorNotApplicable, this.pos,
                   rhsType.isErroneous() | lhsType.isErroneous(), toString(),
                   lhsType.errorName() + ' ' + Message.andString + ' ' +
                   rhsType.errorName());
      return ErrorExpression.errorExpression;
    }
    else
      setType(lhsType);

    leftOperand = lhs;
    rightOperand = rhs;
    return this;
  }

  void generateByteCode(ByteCodeGenerator byteCodeGenerator,
                        byte intBytecode, byte longBytecode,
                        byte floatBytecode, byte doubleBytecode) {

    Expression lhs = leftOperand;

    lhs.generateByteCodeReadBeforeWrite(byteCodeGenerator, false);
    TypeSymbol leftType = lhs.getType();

    Parser parser = byteCodeGenerator.parser;
    TypeSymbol primitiveType = null;
    // A boxed target is unboxed right after it is read, and `leftType` becomes the primitive type
    // for the arithmetic.
    if (leftType.isReferenceType()) {
      primitiveType = BoxingExpression.getPrimitiveType(parser, leftType);
      AutoUnboxingExpression.generateByteCode(byteCodeGenerator,
                                              leftType,
                                              primitiveType);
      leftType = primitiveType;
    }

    Expression rhs = rightOperand;
    TypeSymbol rightType = rhs.getType();

    byte  cls =
      TypeSymbol.
       binaryNumericPromotion(parser, leftType, rightType).typeClass;

    // The left value is widened before the right side is pushed, because the conversion acts on
    // the top of the stack.
    byteCodeGenerator.generateWideningPrimitiveConversion(leftType.typeClass,
                                                          cls);
    rhs.generateByteCode(byteCodeGenerator);

    // `rightType` is reassigned inside the argument list, so the widening below uses the unboxed
    // type.
    if (rightType.isReferenceType())
      AutoUnboxingExpression.generateByteCode(byteCodeGenerator,
                                              rightType, rightType = TypeSymbol.unbox(parser, rightType));

    byteCodeGenerator.generateWideningPrimitiveConversion(rightType.typeClass,
                                                          cls);

    // Class 8 selects `longBytecode` and lowers the height by 2: two longs (4 slots) become one (2
    // slots). With assertions off, an unexpected class falls through to the int opcode.
    switch (cls) {
    default:
      assert false;
    case 4:
      byteCodeGenerator.generate_8(intBytecode);
      byteCodeGenerator.decOpStackHeight(1);
      break;
    case 8:
      byteCodeGenerator.generate_8(longBytecode);
      byteCodeGenerator.decOpStackHeight(2);
      break;
    case 16:
      byteCodeGenerator.generate_8(floatBytecode);
      byteCodeGenerator.decOpStackHeight(1);
      break;
    case 32:
      byteCodeGenerator.generate_8(doubleBytecode);
      byteCodeGenerator.decOpStackHeight(2);
      break;
    }

    // Narrowing brings the promoted result back to the target's own kind.
    byteCodeGenerator.generateNarrowingPrimitiveConversion(cls, leftType.typeKind);

    // The target was boxed, so the result is boxed again to the target's reference type before the
    // store.
    if (primitiveType != null)
      AutoBoxingExpression.generateByteCode(byteCodeGenerator, primitiveType,
                                            lhs.getType());

    // keep a copy of the assigned value on the stack as the expression result
    if (getType().typeKind != 1) {
      if ((lhs.getType().typeClass & 0x28) != 0) {
        if (lhs.kind == EK_ARRAY)
          byteCodeGenerator.generate_8((byte) 94);   // dup2_x2
        else if (lhs instanceof MethodVariableExpression)
          byteCodeGenerator.generate_8((byte) 92);   // dup2
        else {
          if ((((FieldExpression)lhs).field.access & VariableExpression.ACC_STATIC) != 0)
            byteCodeGenerator.generate_8((byte) 92); // dup2
          else
            byteCodeGenerator.generate_8((byte) 93); // dup2_x1
        }
        byteCodeGenerator.incOpStackHeight(2);
      }
      else {
        if (lhs.kind == EK_ARRAY)
          byteCodeGenerator.generate_8((byte) 91);   // dup_x2
        else if (lhs instanceof MethodVariableExpression)
          byteCodeGenerator.generate_8((byte) 89);   // dup
        else {
          if ((((FieldExpression)lhs).field.access & VariableExpression.ACC_STATIC) != 0)
            byteCodeGenerator.generate_8((byte) 89); // dup
          else
            byteCodeGenerator.generate_8((byte) 90); // dup_x1
        }
        byteCodeGenerator.incOpStackHeight(1);
      }
    }

    // The store consumes the value and any receiver or array and index, leaving only the
    // duplicated copy when one was made.
    lhs.generateByteCodeWrite(byteCodeGenerator);
  }
}
