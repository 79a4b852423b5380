/*
 * Type-checks and compiles the instanceof test. resolveAndCheck resolves the operand and the
 * target type, rejects primitives, incompatible pairs and non-reifiable or type-parameter targets,
 * and gives the expression boolean type. generateByteCode pushes the operand and emits instanceof
 * against the target's constant pool class entry.
 */
package oracle.ojc.compiler;

final class InstanceOfExpression
  extends Expression {

  Expression instance;
  TypeSymbol ofType;

  InstanceOfExpression(int pos, Expression instance, TypeSymbol ofType) {
    super(EK_INSTANCEOF, pos);
    this.instance = instance;
    this.ofType = ofType;
  }

  /**
   * Returns the shared error expression when either type is primitive or the cast check fails. The
   * reifiability and type-parameter errors are reported, but this is still returned.
   */
  Expression resolveAndCheck(Parser parser) {
    instance = instance.resolveAndCheck(parser);
    TypeSymbol instanceType = instance.getType();
    ofType = ofType.resolveType(parser, pos, true, true);
    if (instanceType.isPrimitiveType()) {
      parser.error(Message.errorObjectOrArrayRequired,
                   pos,
                   instanceType.isErroneous(), instanceType.errorName());
      return (ErrorExpression.errorExpression);
    }
    if (ofType.isPrimitiveType()) {
      parser.error(Message.errorObjectOrArrayRequired,
                   pos,
                   ofType.isErroneous(), ofType.errorName());
      return (ErrorExpression.errorExpression);
    }
    ofType.resolveType(parser, pos, false, true);
    ofType.checkDeprecated(parser, pos);
    ReferenceTypeSymbol instanceRefType = (ReferenceTypeSymbol) instanceType;
    ReferenceTypeSymbol ofRefType = (ReferenceTypeSymbol) ofType;
    // A parameterized instance type with type variables is replaced by the form
    // getParameterizedClassSymbol builds from its generic and outer class with null arguments, and
    // that form is used for the cast-compatibility check.
    if (instanceType.isParameterizedClass()) {
      ParameterizedClassSymbol pcs = (ParameterizedClassSymbol) instanceType;
      if (pcs.typeVariableList != null) {
        instanceRefType =
          ParameterizedClassSymbol.getParameterizedClassSymbol(pcs.genericClassSymbol,
            null,
            pcs.outerClassSymbol);
      }
    }
    if (!instanceRefType.isCastCompatible(parser, ofRefType)) {
      parser.error(Message.errorCannotCompare,
                   pos,
                   instanceType.isErroneous() | ofType.isErroneous(),
                   instanceType.errorName(), ofType.errorName());
      return (ErrorExpression.errorExpression);
    }
    if (!ofRefType.isReifiable()) {
      parser.error(Message.errorNoTypeParametersAllowed,
                   pos,
                   ofRefType.isErroneous(), ofRefType.errorName());
    }
    else if (ofRefType.isTypeParameter()) {
      parser.error(Message.errorIllegalTypeParameterOperator,
                   pos,
                   false, toString());
    }
    setType(TypeSymbol.booleanSymbol);
    return (this);
  }

  void generateByteCode(ByteCodeGenerator codeGenerator) {
    instance.generateByteCode(codeGenerator);
    // instanceof opcode
    codeGenerator.generate_8_16((byte) -63,
                                codeGenerator.constantPool.
                                  enterConstantPoolClass(ofType.getInternalName()));
    // Class targets are also passed to checkForOutOfPackageInnerClass together with the class
    // being compiled.
    if (ofType.isClass()) {
      codeGenerator.constantPool.checkForOutOfPackageInnerClass(codeGenerator.parser.
        currentClassSymbol, ((ClassSymbol) ofType).getClassSymbol());
    }
  }

  public String toString() {
    return "instanceof";
  }
}
