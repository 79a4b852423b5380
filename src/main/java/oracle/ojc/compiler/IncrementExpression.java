/*
 * Checks and compiles the increment and decrement operators in prefix and postfix form; isIncOp
 * chooses the direction and isPostOp the form. resolveAndCheck requires a writable operand, a
 * variable or array element, whose type is numeric or, from source level 150, a reference type
 * that unboxes to a numeric primitive; the expression takes the operand's type. generateByteCode
 * reads the operand through generateByteCodeReadBeforeWrite, which leaves its address slots for
 * the store. It then adds or subtracts one, copies the old or new value beneath the address when
 * the value is kept, and stores through generateByteCodeWrite.
 */
package oracle.ojc.compiler;

abstract class IncrementExpression
  extends UnaryExpression {

  /**
   * True for the postfix form, whose result is the value before the update.
   */
  boolean isPostOp;
  /**
   * True adds one and false subtracts one, both in iinc and in the add/sub opcode pairs.
   */
  boolean isIncOp;

  IncrementExpression (byte kind, int pos, Expression operand) {
    super(kind, pos, operand);
  }

  /**
   * Returns this on success or the shared error expression on failure; operand is replaced by its
   * resolved form.
   */
  Expression resolveAndCheck(Parser parser) {
    Expression operandExpression = operand;

    byte operandKind = operandExpression.kind;
    // Only variables and array elements can be written. The check is repeated after resolution
    // because resolving can change the kind.
    if (operandKind != EK_IDENTIFIER && operandKind != EK_ARRAY) {
      parser.error(Message.errorDifferentKindRequired,
                   operandExpression.pos,
                   operandKind == EK_ERROR,
                   Message.variableString, Message.valueString);
      return (ErrorExpression.errorExpression);
    }
    // Resolved in read-before-write mode because the operand is both read and stored.
    operandExpression = operandExpression.resolveAndCheckReadBeforeWrite(parser);
    operand = operandExpression;

    operandKind = operandExpression.kind;
    if (operandKind != EK_IDENTIFIER && operandKind != EK_ARRAY) {
      parser.error(Message.errorDifferentKindRequired,
                   operand.pos,
                   operandKind == EK_ERROR,
                   Message.variableString, Message.valueString);
    }

    //
    // The value has to be of numeric type, or unbox to one.
    //
    TypeSymbol type = operandExpression.getType();
    // The result type is the operand's type, boxed types included; unboxing happens only in
    // generated code.
    setType(type);
    TypeSymbol primitiveType;
    if (!type.isNumericType()) {
      // Before source level 150 only numeric types qualify. From then on a reference type is also
      // accepted if BoxingExpression maps it to a numeric primitive type.
      if (parser.options.sourceJDKVersion < 150 ||
          !type.isReferenceType() ||
          (primitiveType = BoxingExpression.getPrimitiveType(parser, type)) == null ||
          !primitiveType.isNumericType()) {
        parser.error(Message.errorOperatorNotApplicable,
                     pos,
                     type.isErroneous(),
                     toString(), type.errorName());
        return (ErrorExpression.errorExpression);
      }
    }
    return (this);
  }

  //
  // Opcodes are emitted as raw JVM byte values (dup = 89, dup_x1 = 90,
  // dup_x2 = 91, dup2 = 92, dup2_x1 = 93, dup2_x2 = 94).
  //
  void generateByteCode(ByteCodeGenerator codeGenerator) {
    // needsDup is set for the postfix form unless the result type has typeKind 1. In that case the
    // operand's address and old value are pushed here, so the copy taken below keeps the old value
    // as the result. Otherwise the read happens inside each case, after the iinc shortcut has been
    // tried.
    Expression operandExpression = operand;
    boolean needsDup = false;
    TypeSymbol resultType = getType();
    if (resultType.typeKind != 1) {
      if (isPostOp) {
        operandExpression.generateByteCodeReadBeforeWrite(codeGenerator, false);
        needsDup = true;
      }
    }

    TypeSymbol type = operandExpression.getType();
    // Dispatch on the operand's type class: 4 uses int arithmetic, 8 long, 16 float, 32 double,
    // and 64 a boxed type that is unboxed around the arithmetic, as the constant and add opcodes
    // in each case show.
    switch (type.typeClass) {
      case 4:
        // A local of typeKind 6 is updated in place with iinc, whose plain form takes a one-byte
        // slot index, hence the 0xff limit; a higher index takes the general path below.
        if (type.typeKind == 6 && operandExpression instanceof MethodVariableExpression) {
          MethodVariableExpression mve =
            (MethodVariableExpression) operandExpression;
          short index = mve.variable.varStackIndex;
          if (index <= 0xff) {
            // iinc
            codeGenerator.generate_8_8_8((byte) -124, (byte) index,
                                         isIncOp ? (byte) 1 : (byte) -1);
            // For postfix the old value was already pushed before iinc. For prefix the updated
            // local is loaded afterwards, unless typeKind 1 means no value is kept.
            if (!isPostOp && getType().typeKind != 1) {
              operandExpression.generateByteCode(codeGenerator);
            }
            return;
          }
        }
        // The copy goes beneath the operand's address slots. That is dup for a local or static
        // field, dup_x1 for an instance field's object reference, and dup_x2 for
        // an array element's two slots.
        if (needsDup) {
          if (operandExpression.kind == EK_ARRAY) {
            codeGenerator.generate_8((byte) 91);
          }
          else if (operandExpression instanceof MethodVariableExpression) {
            codeGenerator.generate_8((byte) 89);
          }
          else {
            if ((((FieldExpression) operandExpression).field.access &
                  VariableExpression.ACC_STATIC) != 0) {
              codeGenerator.generate_8((byte) 89);
            }
            else {
              codeGenerator.generate_8((byte) 90);
            }
          }
          codeGenerator.incOpStackHeight(2);
        }
        else {
          // No copy is kept yet: the operand is read now, leaving its address slots and value for
          // the arithmetic.
          operandExpression.generateByteCodeReadBeforeWrite(codeGenerator, false);
          codeGenerator.incOpStackHeight(1);
        }
        // iconst_1, then iadd / isub
        codeGenerator.generate_8_8((byte) 4, isIncOp ? (byte) 96 : (byte) 100);
        codeGenerator.decOpStackHeight(1);
        //
        // Narrowing primitive conversion goes here.
        //
        if (type.typeKind != 6) {
          // Type kinds other than 6 are narrowed after the int add, so a value that leaves its own
          // range, such as the largest value of a smaller kind plus one, wraps back into that
          // range before the store.
          codeGenerator.generateNarrowingPrimitiveConversion((byte) 4,
              type.typeKind);
        }
        // Prefix form with a kept value: the new value is copied beneath the address slots, using
        // the same choice of dup as above, so it remains on the stack after the store.
        if (getType().typeKind != 1 && !isPostOp) {
          if (operandExpression.kind == EK_ARRAY) {
            codeGenerator.generate_8((byte) 91);
          }
          else if (operandExpression instanceof MethodVariableExpression) {
            codeGenerator.generate_8((byte) 89);
          }
          else {
            if ((((FieldExpression) operandExpression).field.access &
                  VariableExpression.ACC_STATIC) != 0) {
              codeGenerator.generate_8((byte) 89);
            }
            else {
              codeGenerator.generate_8((byte) 90);
            }
          }
          codeGenerator.incOpStackHeight(1);
        }
        // Stores the top value through the remaining address slots; what stays on the stack is the
        // expression's result, if any.
        operandExpression.generateByteCodeWrite(codeGenerator);
        return;
      // Long values take two slots, so dup2, dup2_x1 and dup2_x2 replace dup, dup_x1 and dup_x2,
      // chosen by the same operand forms, and the stack height changes by twice as much. No
      // narrowing is needed.
      case 8:
        if (needsDup) {
          if (operandExpression.kind == EK_ARRAY) {
            codeGenerator.generate_8((byte) 94);
          }
          else if (operandExpression instanceof MethodVariableExpression) {
            codeGenerator.generate_8((byte) 92);
          }
          else {
            if ((((FieldExpression) operandExpression).field.access &
                  VariableExpression.ACC_STATIC) != 0) {
              codeGenerator.generate_8((byte) 92);
            }
            else {
              codeGenerator.generate_8((byte) 93);
            }
          }
          codeGenerator.incOpStackHeight(4);
        }
        else {
          operandExpression.generateByteCodeReadBeforeWrite(codeGenerator, false);
          codeGenerator.incOpStackHeight(2);
        }
        // lconst_1, then ladd / lsub
        codeGenerator.generate_8_8((byte) 10, isIncOp ? (byte) 97 : (byte) 101);
        codeGenerator.decOpStackHeight(2);
        if (getType().typeKind != 1 && !isPostOp) {
          if (operandExpression.kind == EK_ARRAY) {
            codeGenerator.generate_8((byte) 94);
          }
          else if (operandExpression instanceof MethodVariableExpression) {
            codeGenerator.generate_8((byte) 92);
          }
          else {
            if ((((FieldExpression) operandExpression).field.access &
                  VariableExpression.ACC_STATIC) != 0) {
              codeGenerator.generate_8((byte) 92);
            }
            else {
              codeGenerator.generate_8((byte) 93);
            }
          }
          codeGenerator.incOpStackHeight(2);
        }
        operandExpression.generateByteCodeWrite(codeGenerator);
        return;
      // Same sequence as the int case with fconst_1 and fadd/fsub. Float values take one slot and
      // are not narrowed.
      case 16:
        if (needsDup) {
          if (operandExpression.kind == EK_ARRAY) {
            codeGenerator.generate_8((byte) 91);
          }
          else if (operandExpression instanceof MethodVariableExpression) {
            codeGenerator.generate_8((byte) 89);
          }
          else {
            if ((((FieldExpression) operandExpression).field.access &
                  VariableExpression.ACC_STATIC) != 0) {
              codeGenerator.generate_8((byte) 89);
            }
            else {
              codeGenerator.generate_8((byte) 90);
            }
          }
          codeGenerator.incOpStackHeight(2);
        }
        else {
          operandExpression.generateByteCodeReadBeforeWrite(codeGenerator, false);
          codeGenerator.incOpStackHeight(1);
        }
        // fconst_1, then fadd / fsub
        codeGenerator.generate_8_8((byte) 12, isIncOp ? (byte) 98 : (byte) 102);
        codeGenerator.decOpStackHeight(1);
        if (getType().typeKind != 1 && !isPostOp) {
          if (operandExpression.kind == EK_ARRAY) {
            codeGenerator.generate_8((byte) 91);
          }
          else if (operandExpression instanceof MethodVariableExpression) {
            codeGenerator.generate_8((byte) 89);
          }
          else {
            if ((((FieldExpression) operandExpression).field.access &
                  VariableExpression.ACC_STATIC) != 0) {
              codeGenerator.generate_8((byte) 89);
            }
            else {
              codeGenerator.generate_8((byte) 90);
            }
          }
          codeGenerator.incOpStackHeight(1);
        }
        operandExpression.generateByteCodeWrite(codeGenerator);
        return;
      // Double values, like long, take two slots and use the dup2 family.
      case 32:
        if (needsDup) {
          if (operandExpression.kind == EK_ARRAY) {
            codeGenerator.generate_8((byte) 94);
          }
          else if (operandExpression instanceof MethodVariableExpression) {
            codeGenerator.generate_8((byte) 92);
          }
          else {
            if ((((FieldExpression) operandExpression).field.access &
                  VariableExpression.ACC_STATIC) != 0) {
              codeGenerator.generate_8((byte) 92);
            }
            else {
              codeGenerator.generate_8((byte) 93);
            }
          }
          codeGenerator.incOpStackHeight(4);
        }
        else {
          operandExpression.generateByteCodeReadBeforeWrite(codeGenerator, false);
          codeGenerator.incOpStackHeight(2);
        }
        // dconst_1, then dadd / dsub
        codeGenerator.generate_8_8((byte) 15, isIncOp ? (byte) 99 : (byte) 103);
        codeGenerator.decOpStackHeight(2);
        if (getType().typeKind != 1 && !isPostOp) {
          if (operandExpression.kind == EK_ARRAY) {
            codeGenerator.generate_8((byte) 94);
          }
          else if (operandExpression instanceof MethodVariableExpression) {
            codeGenerator.generate_8((byte) 92);
          }
          else {
            if ((((FieldExpression) operandExpression).field.access &
                  VariableExpression.ACC_STATIC) != 0) {
              codeGenerator.generate_8((byte) 92);
            }
            else {
              codeGenerator.generate_8((byte) 93);
            }
          }
          codeGenerator.incOpStackHeight(2);
        }
        operandExpression.generateByteCodeWrite(codeGenerator);
        return;
      default:
        assert (false);
      case 64: {
        // Boxed operand: the reference occupies one slot, so the one-slot dup family is used
        // whatever the primitive width. The value is unboxed, updated with the primitive's own
        // constant and opcode, narrowed if it is in the int class with a kind other than 6, and
        // boxed again before the copy and store.
        TypeSymbol primitiveType =
          BoxingExpression.getPrimitiveType(codeGenerator.parser, type);
        if (needsDup) {
          if (operandExpression.kind == EK_ARRAY) {
            codeGenerator.generate_8((byte) 91);
          }
          else if (operandExpression instanceof MethodVariableExpression) {
            codeGenerator.generate_8((byte) 89);
          }
          else {
            if ((((FieldExpression) operandExpression).field.access &
                  VariableExpression.ACC_STATIC) != 0) {
              codeGenerator.generate_8((byte) 89);
            }
            else {
              codeGenerator.generate_8((byte) 90);
            }
          }
          codeGenerator.incOpStackHeight(1);
        }
        else {
          operandExpression.generateByteCodeReadBeforeWrite(codeGenerator, false);
        }
        AutoUnboxingExpression.generateByteCode(codeGenerator, type, primitiveType);
        switch (primitiveType.typeClass) {
          default:
            assert (false);
          case 4:
            codeGenerator.generate_8_8((byte) 4, isIncOp ? (byte) 96 : (byte) 100);
            codeGenerator.incOpStackHeight(1);
            codeGenerator.decOpStackHeight(1);
            if (primitiveType.typeKind != 6) {
              codeGenerator.generateNarrowingPrimitiveConversion((byte) 4, primitiveType.typeKind);
            }
            break;
          case 8:
            codeGenerator.generate_8_8((byte) 10, isIncOp ? (byte) 97 : (byte) 101);
            codeGenerator.incOpStackHeight(2);
            codeGenerator.decOpStackHeight(2);
            break;
          case 16:
            codeGenerator.generate_8_8((byte) 12, isIncOp ? (byte) 98 : (byte) 102);
            codeGenerator.incOpStackHeight(1);
            codeGenerator.decOpStackHeight(1);
            break;
          case 32:
            codeGenerator.generate_8_8((byte) 15, isIncOp ? (byte) 99 : (byte) 103);
            codeGenerator.incOpStackHeight(2);
            codeGenerator.decOpStackHeight(2);
            break;
        }
        // Converts the result back to the operand's type, so the prefix copy and the store both
        // work on a value of that type.
        AutoBoxingExpression.generateByteCode(codeGenerator, primitiveType, type);
        if (getType().typeKind != 1 && !isPostOp) {
          if (operandExpression.kind == EK_ARRAY) {
            codeGenerator.generate_8((byte) 91);
          }
          else if (operandExpression instanceof MethodVariableExpression) {
            codeGenerator.generate_8((byte) 89);
          }
          else {
            if ((((FieldExpression) operandExpression).field.access &
                  VariableExpression.ACC_STATIC) != 0) {
              codeGenerator.generate_8((byte) 89);
            }
            else {
              codeGenerator.generate_8((byte) 90);
            }
          }
          codeGenerator.incOpStackHeight(1);
        }
        operandExpression.generateByteCodeWrite(codeGenerator);
        return;
      }
    }
  }
}
