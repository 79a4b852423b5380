/*
 * Type-checks a plain `=` assignment and emits its bytecode. `resolveAndCheck` first resolves the
 * left side as a write target. It then resolves the right side, handing it the left type as
 * assignment context when the right side asks for it. Next it checks compatibility across
 * reference, boxing and primitive cases, rewrites `rightOperand` to its promoted form, records
 * initializers of final locals and fields, and warns on self-assignment. `generateByteCode`
 * depends on that rewritten state, so it must run after `resolveAndCheck`: it pushes the receiver
 * or array and index, then the value, duplicates the value beneath them when the result is used,
 * and stores.
 */
package oracle.ojc.compiler;

final class AssignmentExpression extends BinaryExpression {
  AssignmentExpression(int pos, Expression lhs, Expression rhs) {
    super(EK_ASSIGNMENT, pos, lhs, rhs);
  }

  Expression resolveAndCheck(Parser parser) {
    Expression lhs = leftOperand;
    byte lkind = lhs.kind;
    Expression rhs;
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

    // Resolution can turn the target into a different expression kind, so the kind is tested
    // again. The error is muted when the first check already reported it (the original was neither
    // identifier nor array) or when the result is an error expression.
    lhs = lhs.resolveAndCheckWrite(parser);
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

    TypeSymbol lhsType = lhs.getType();

    rhs = rightOperand;
    // The left type must be known before the right side resolves, so that a right side that
    // accepts an assignment context can be typed from the target.
    if (rhs.takeAssignmentContext())
      parser.assignmentContext = lhsType;

    rhs = rhs.resolveAndCheck(parser);
    // The target is marked defined only after the right side is checked, so a read of the same
    // variable inside the right side is still judged against its earlier state.
    lhs.markDefined(parser);

    TypeSymbol rhsType = rhs.getType();

    // An erroneous type has already produced a message, so no further diagnostic is issued here.
    if (lhsType.isErroneous() || rhsType.isErroneous())
      return ErrorExpression.errorExpression;
    else if (lhsType.isReferenceType()) {
      if (!rhsType.isReferenceType()) {
        // A primitive value into a reference target is allowed only from source level 150 when the
        // value boxes to the target type. The promoted right side then carries the boxing.
        if (parser.options.sourceJDKVersion >= 150 &&
            rhsType.isPrimitiveType() &&
            BoxingExpression.canBox(parser, rhsType, lhsType))
          // auto-boxing
          rightOperand = rhs.promoteType(parser, lhsType);
        else {
          parser.error(Message.errorOperatorNotApplicable, this.pos,
                       rhsType.isErroneous() | lhsType.isErroneous(),
                       toString(),
                       lhsType.errorName() + ' ' + Message.andString + ' ' +
                       rhsType.errorName());
          return ErrorExpression.errorExpression;
        }
      }
      else {
        rhsType.resolveType(parser, this.pos, false, true);
        ReferenceTypeSymbol rhsRefType = (ReferenceTypeSymbol)rhsType;
        ReferenceTypeSymbol lhsRefType = (ReferenceTypeSymbol)lhsType;
        // A type-parameter target accepts only that same type parameter or `null`. For other
        // targets, a type-parameter right side is compared through its bound.
        if (lhsRefType.isTypeParameter()) {
          if (lhsRefType != rhsRefType &&
              rhsRefType != ReferenceTypeSymbol.nullTypeSymbol) {
            parser.error(Message.errorIncompatibleTypes, this.pos, false,
                         rhsType.errorName(), lhsType.errorName());
            return ErrorExpression.errorExpression;
          }
        }
        else {
          if (rhsRefType.isTypeParameter())
            rhsRefType = ((TypeParameterSymbol)rhsRefType).bound;
        }
        if (!rhsRefType.isAssignmentCompatible(parser, lhsRefType)) {
          parser.error(Message.errorIncompatibleTypes, this.pos, false,
                       rhsType.errorName(), lhsType.errorName());
          return ErrorExpression.errorExpression;
        }

        lhsType.checkUncheckConversion(parser, this.pos, rhsType, false);

        rightOperand = rhs.promoteType(parser, lhsType);
        // A `null` stored into a method variable sets a bit in `parser.useSet`. Variables are
        // numbered after the class's fields: with 5 fields, stack slot 2 sets bit 7.
        if (rhsRefType == ReferenceTypeSymbol.nullTypeSymbol &&
            (lhs instanceof MethodVariableExpression)) {
          MethodVariableExpression mve = (MethodVariableExpression)lhs;
          parser.useSet.set(parser.currentClassSymbol.cd.fieldCount +
                            mve.variable.varStackIndex);
        }
      }
    }
    else if ((lhsType.typeClass & 2) != 0) {
      if ((rhsType.typeClass & 2) == 0) {
        if (parser.options.sourceJDKVersion >= 150 &&
            rhsType.equalTo(parser.javaLangBooleanSymbol))
          rhs = rhs.promoteType(parser, lhsType);
        else {
          parser.error(Message.errorOperatorNotApplicable, this.pos, false,
                       toString(),
                       lhsType.errorName() + ' ' + Message.andString + ' ' +
                       rhsType.errorName());
          return ErrorExpression.errorExpression;
        }
      }
      rightOperand = rhs;
    }
    else {
      // For the remaining targets, a right type with any type-class bit outside 0x3d must be a
      // boxed type that maps to a primitive. The unboxing is then produced by the `promoteType`
      // call below.
      if ((rhsType.typeClass & ~0x3d) != 0) {
        if (parser.options.sourceJDKVersion >= 150 &&
            rhsType.isReferenceType() &&
            BoxingExpression.getPrimitiveType(parser, rhsType) != null)
          ; // auto-unboxing
        else {
          parser.error(Message.errorOperatorNotApplicable, this.pos, false,
                       toString(),
                       lhsType.errorName() + ' ' + Message.andString + ' ' +
                       rhsType.errorName());
          return ErrorExpression.errorExpression;
        }
      }
      else if (rhs.kind == EK_CONSTANT &&
               rightOperand instanceof FieldExpression &&
               ((FieldExpression)rightOperand).thisArgument != null &&
               ((lhsType.typeClass & rhsType.typeClass & 4) != 0) &&
               !lhsType.equalTo(rhsType)) {
        parser.error(Message.errorLossOfPrecision, this.pos, false,
                     rhsType.errorName(), lhsType.errorName());
        return ErrorExpression.errorExpression;
      }
      rightOperand = rhs.promoteType(parser, lhsType);
    }

    leftOperand = lhs;
    setType(lhsType);

    // The first assignment to a final local records the right side as its initializer and sets
    // flag bit 2. Any later assignment clears the initializer again.
    if (lhs instanceof MethodVariableExpression) {
      MethodVariableExpression mve = (MethodVariableExpression)lhs;
      // final local variable
      if ((mve.getAccess() & VariableExpression.ACC_FINAL) != 0 &&
          (mve.variable instanceof LocalVariableSymbol)) {
        LocalVariableSymbol var = (LocalVariableSymbol)mve.variable;
        if ((var.flags & 2) == 0) {
          var.initializer = rhs;
          var.flags |= 2;
        }
        else
          var.initializer = null;
      }
    }
    else if (lhs instanceof FieldExpression) {
      FieldExpression fe = (FieldExpression)lhs;
      FieldSymbol fs = (FieldSymbol)fe.field;
      // final field
      if ((fs.access & VariableExpression.ACC_FINAL) != 0 &&
          parser.currentFieldSymbol != null) {
        fs.initializer = rhs;
        fs.flags |= 0xffff8004;
      }
    }

    // Self-assignment warns for the same method variable on both sides, or for the same field read
    // and written through `this` expressions with one `outerClassSymbol`.
    if (lhs.kind == rhs.kind) {
      if (lhs instanceof MethodVariableExpression &&
          rhs instanceof MethodVariableExpression) {
        MethodVariableExpression lmve = (MethodVariableExpression)lhs;
        MethodVariableExpression rmve = (MethodVariableExpression)rhs;
        if (lmve.variable == rmve.variable)
          parser.warning(lmve.variable, Message.warningSelfAssignment,
                         this.pos, lmve.variable.errorName());
      }
      else if (lhs instanceof FieldExpression && rhs instanceof FieldExpression) {
        FieldExpression lfe = (FieldExpression)lhs;
        FieldExpression rfe = (FieldExpression)rhs;
        if (lfe.field == rfe.field &&
            lfe.thisArgument instanceof ThisExpression &&
            rfe.thisArgument instanceof ThisExpression) {
          ThisExpression rthe = (ThisExpression)rfe.thisArgument;
          ThisExpression lthe = (ThisExpression)lfe.thisArgument;
          if (lthe.outerClassSymbol == rthe.outerClassSymbol)
            parser.warning(lfe.field, Message.warningSelfAssignment, this.pos,
                           lfe.field.errorName());
        }
      }
    }
    return this;
  }

  /**
   * The receiver, or the array and index, must be pushed before the value so that
   * `generateByteCodeWrite` finds them beneath it.
   */
  void generateByteCode(ByteCodeGenerator byteCodeGenerator) {
    Expression lhs = leftOperand;

    if (lhs instanceof FieldExpression) {
      FieldExpression fe = (FieldExpression)lhs;
      FieldSymbol fieldSymbol = (FieldSymbol)fe.field;
      RawClassSymbol classSymbol = fieldSymbol.definingClass;
      Expression thisArgument = fe.thisArgument;
      if (thisArgument != null) {
        classSymbol = ((ClassSymbol)thisArgument.getType()).getClassSymbol();
        // The receiver is skipped only inside a constructor of an inner class, when the field is
        // declared neither in that class nor in a superclass of it.
        if (!(byteCodeGenerator.methodSymbol.isConstructor() &&
              classSymbol.isInnerClass()) ||
            fieldSymbol.definingClass.equalTo(classSymbol) ||
            fieldSymbol.definingClass.isSuperclass(classSymbol)) {
          thisArgument.generateByteCode(byteCodeGenerator);
        }
      }
      else if (fe.qualification != null)
        classSymbol = fe.qualification.getClassSymbol();
      fe.generateDiscardedQualifier(byteCodeGenerator);

      // A field declared in an enclosing class, reached from an inner class, gets an outer-class
      // accessor generated here before the store.
      if (classSymbol.isInnerClass() &&
          !fieldSymbol.definingClass.equalTo(classSymbol) &&
          !fieldSymbol.definingClass.isSuperclass(classSymbol)) {
        byteCodeGenerator.
          generateOuterClassFieldAccessor(fieldSymbol.definingClass,
                                          classSymbol,
                                          false);
      }
    }
    else if (lhs.kind == EK_ARRAY) {
      ArrayExpression ae = (ArrayExpression)lhs;
      ae.arrayExpr.generateByteCode(byteCodeGenerator);
      ae.indexExpr.generateByteCode(byteCodeGenerator);
    }

    rightOperand.generateByteCode(byteCodeGenerator);

    // keep a copy of the assigned value on the stack as the expression result
    if (getType().typeKind != 1) {
      // Types with type-class bits 0x28 take two slots and use the dup2 forms. The _x2 and _x1
      // forms place the copy under the array and index or under the object reference, so it
      // remains after the store consumes them. Locals and static fields leave nothing beneath, so
      // a plain dup is enough.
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
    // duplicated copy.
    lhs.generateByteCodeWrite(byteCodeGenerator);
  }

  public String toString(){
    return "=";
  }
}
