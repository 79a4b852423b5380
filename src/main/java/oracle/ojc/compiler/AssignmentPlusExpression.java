/*
 * Checks and generates `+=`, with two paths. When the target type equals `java.lang.String`, it
 * becomes string concatenation. Otherwise it follows the numeric path of
 * `AssignmentOperationExpression` with the add opcodes fixed. `resolveAndCheck` rejects a `void`
 * right side for `String` targets and wraps the right side in an `AppendStringExpression`.
 * `generateByteCode` creates a `StringBuffer` (target level below 150) or a `StringBuilder`,
 * appends the old value and the right side, and calls `toString`. The result is duplicated when
 * used, then stored.
 */
package oracle.ojc.compiler;

final class AssignmentPlusExpression extends AssignmentOperationExpression {
  AssignmentPlusExpression(int pos, Expression lhs, Expression rhs) {
    super(EK_ASSIGNMENT_PLUS, pos, lhs, rhs);
  }

  Expression resolveAndCheck(Parser parser) {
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

    // The target is resolved for read-before-write, since `+=` uses its current value.
    lhs = lhs.resolveAndCheckReadBeforeWrite(parser);
    lkind = lhs.kind;
    switch (lkind) {
    case EK_IDENTIFIER:
    case EK_ARRAY:
      break;
    default:
      parser.error(Message.errorDifferentKindRequired,
                   leftOperand.pos, lkind == EK_ERROR || leftOperand.kind != EK_IDENTIFIER && leftOperand.kind != EK_ARRAY,
                   Message.variableString, Message.valueString);
    }    

    Expression rhs = rightOperand.resolveAndCheck(parser);

    RawClassSymbol stringType = parser.javaLangStringSymbol;
    TypeSymbol lhsType = lhs.getType();
    // For a `String` target, any non-`void` right side is accepted without a numeric check.
    if (lhsType.equalTo(stringType)) {
      if (rhs.getType().typeKind == 1) {
        parser.error(Message.errorTypeNotAllowed, this.pos, false,
                     TypeSymbol.voidSymbol.errorName());
        return ErrorExpression.errorExpression;
      }
      // A right side that is already an AppendStringExpression is not wrapped a second time.
      if (rhs.kind != EK_APPENDSTRING)
        rhs = new AppendStringExpression(parser, rhs);
    }
    else {
      // Non-`String` targets use the same promotion check as the base class. The result type is
      // the target type either way.
      TypeSymbol rhsType = rhs.getType();
      TypeSymbol ntype =
        TypeSymbol.binaryNumericPromotion(parser, lhsType, rhsType);
      if (ntype.isErroneous()) {
        parser.error(Message.errorOperatorNotApplicable, this.pos,
                     rhsType.isErroneous() | lhsType.isErroneous(), toString(),
                     lhsType.errorName() + ' ' + Message.andString + ' ' +
                     rhsType.errorName());
        return ErrorExpression.errorExpression;
      }
    }

    setType(lhsType);

    leftOperand = lhs;
    rightOperand = rhs;
    return this;
  }

  void generateByteCode(ByteCodeGenerator byteCodeGenerator) {
    Expression lhs = leftOperand;
    TypeSymbol leftType = lhs.getType();

    Parser parser = byteCodeGenerator.parser;
    if (leftType.equalTo(parser.javaLangStringSymbol)) {

      ConstantPool constantPool = byteCodeGenerator.constantPool;

      // The flag is set for everything generated below and restored at the end, so an enclosing
      // concatenation sees its own earlier setting again.
      boolean prevDoingStringConcatenation = 
        byteCodeGenerator.doingStringConcatenation;
      byteCodeGenerator.doingStringConcatenation = true;

      char[] stringBufferClassName;      
      char[] appendMethodSignature;
      // Target levels below 150 use `StringBuffer`. Later levels use `StringBuilder`, with the
      // matching `append` signature.
      if (parser.options.targetJDKVersion < 150) {
        stringBufferClassName = Identifier.javaLangStringBufferInternal.name;
        appendMethodSignature = Identifier.javaLangStringBufferMethodStringSignature.name;
      }
      else {
        stringBufferClassName = Identifier.javaLangStringBuilderInternal.name;
        appendMethodSignature = Identifier.javaLangStringBuilderMethodStringSignature.name;
      }                                                                                  

      // new
      byteCodeGenerator.
        generate_8_16((byte) -69,
                      constantPool.
                        enterConstantPoolClass(stringBufferClassName));
      byteCodeGenerator.generate_8((byte) 89); // dup
      // After `new` and `dup`, two builder references are on the stack. The constructor call
      // consumes one, hence the decrement by 1 below.
      byteCodeGenerator.incOpStackHeight(2);

      // invokespecial
      byteCodeGenerator.
        generate_8_16((byte) -73,
                      constantPool.
                        enterConstantPoolMethodRef(stringBufferClassName,
                                                   Identifier.initializerIdentifier.name,
                                                   Identifier.voidMethodSignature.name));
      byteCodeGenerator.decOpStackHeight(1);

      // This `append` reference is used for the old value. The right side is appended through the
      // `AppendStringExpression` that `resolveAndCheck` wrapped around it.
      short appendMethodRef =
        constantPool.enterConstantPoolMethodRef(stringBufferClassName,
                                                Identifier.appendIdentifier.name,
                                                appendMethodSignature);

      lhs.generateByteCodeReadBeforeWrite(byteCodeGenerator, true);
      // invokevirtual
      byteCodeGenerator.
        generate_8_16((byte) -74, appendMethodRef);
      // `append` pops the builder and the string and pushes the builder back, a net loss of one
      // slot.
      byteCodeGenerator.decOpStackHeight(1);

      rightOperand.generateByteCode(byteCodeGenerator);

      // invokevirtual
      byteCodeGenerator.
        generate_8_16((byte) -74,
                      constantPool.
                        enterConstantPoolMethodRef(stringBufferClassName,
                                                   Identifier.toStringIdentifier.name,
                                                   Identifier.javaLangStringMethodSignature.name));

      // Restoring the saved flag keeps nested or following concatenations independent of this one.
      byteCodeGenerator.doingStringConcatenation = prevDoingStringConcatenation;
    }
    else {
      // Numeric path: read, unbox if boxed, widen, add, narrow and rebox, in the same order as
      // `AssignmentOperationExpression.generateByteCode`.
      lhs.generateByteCodeReadBeforeWrite(byteCodeGenerator, false);

      TypeSymbol primitiveType = null;

      if (leftType.isReferenceType()) {
        primitiveType = BoxingExpression.getPrimitiveType(parser, leftType);
        AutoUnboxingExpression.generateByteCode(byteCodeGenerator,
                                                leftType, primitiveType);
        leftType = primitiveType;
      }

      Expression rhs = rightOperand;
      TypeSymbol rightType = rhs.getType();

      byte  cls =
        TypeSymbol.
          binaryNumericPromotion(parser, leftType, rightType).typeClass;

      byteCodeGenerator.generateWideningPrimitiveConversion(leftType.typeClass,
                                                            cls);
      rhs.generateByteCode(byteCodeGenerator);

      if (rightType.isReferenceType())
        AutoUnboxingExpression.generateByteCode(byteCodeGenerator,
                                                rightType, rightType = TypeSymbol.unbox(parser, rightType));

      byteCodeGenerator.generateWideningPrimitiveConversion(rightType.typeClass,
                                                            cls);

      // The promoted class picks the add opcode. Long and double sums leave two fewer slots, int
      // and float sums one fewer.
      switch (cls) {
      default:
        assert false;
      case 4:
        byteCodeGenerator.generate_8((byte) 96); // iadd
        byteCodeGenerator.decOpStackHeight(1);
        break;
      case 8:
        byteCodeGenerator.generate_8((byte) 97); // ladd
        byteCodeGenerator.decOpStackHeight(2);
        break;
      case 16:
        byteCodeGenerator.generate_8((byte) 98); // fadd
        byteCodeGenerator.decOpStackHeight(1);
        break;
      case 32:
        byteCodeGenerator.generate_8((byte) 99); // dadd
        byteCodeGenerator.decOpStackHeight(2);
        break;
      }

      // Narrowing returns the sum to the target's kind before any reboxing.
      byteCodeGenerator.generateNarrowingPrimitiveConversion(cls, leftType.typeKind);

      if (primitiveType != null)
        AutoBoxingExpression.generateByteCode(byteCodeGenerator, primitiveType,
                                              lhs.getType());
    }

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

    // The store consumes the value and any receiver or array and index. Only the duplicated
    // result, if any, stays on the stack.
    lhs.generateByteCodeWrite(byteCodeGenerator);
  }  

  public String toString() {
    return "+=";
  }

}
