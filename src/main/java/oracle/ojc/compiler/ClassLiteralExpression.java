/*
 * Types and emits a class literal T.class. resolveAndCheck resolves T and types the expression as
 * Class, parameterized with T's boxed type when the source version allows. generateByteCode then
 * pushes the Class object in one of three ways: the wrapper's TYPE field for kinds 1 to 9, a class
 * constant for newer targets, or a Class.forName call on the dotted name otherwise.
 * resolveAndCheck must run first, because generateByteCode reads the resolved classType.
 */
package oracle.ojc.compiler;

/** T.class */
final class ClassLiteralExpression extends Expression
{
  TypeSymbol classType;

  ClassLiteralExpression(int pos, TypeSymbol classType) {
    super(EK_CLASS, pos);
    this.classType = classType;
  }

  Expression resolveAndCheck(Parser parser) {
    // The resolved type replaces the field, so generateByteCode later works from the resolved type
    // and not from the parsed name.
    classType = classType.resolveType(parser, pos, true, false);
    if (classType.isErroneous())
      return ErrorExpression.errorExpression;
    // Class<T> with T the class, or the wrapper (Void) of a primitive type
    TypeSymbol t = classType.typeKind == 1 ? BoxingExpression.javaLangClass(parser, "Void") : BoxingExpression.getBoxedType(parser, classType);
    TypeSymbol cls = BoxingExpression.javaLangClass(parser, "Class");
    // Below source version 150, or when Class is not a known class, the expression keeps the raw
    // Class type.
    if (parser.options.sourceJDKVersion >= 150 && cls instanceof ClassSymbol && ((ClassSymbol)cls).getClassSymbol() != null)
      cls = ParameterizedClassSymbol.getParameterizedClassSymbol(((ClassSymbol)cls).getClassSymbol(),
                                                                 new TypeVariableList(new TypeVariable((byte)1, t), null), null);
    setType(cls);
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    ConstantPool cp = bcg.constantPool;
    int k = classType.typeKind;
    if (k >= 1 && k <= 9) {
      // the TYPE field of the wrapper class (java.lang.Void for void)
      char[] wrapper = k == 1 ? "java/lang/Void".toCharArray() : BoxingExpression.wrapperInternalName(k);
      bcg.generate_8_16((byte)0xb2, cp.enterConstantPoolFieldRef(wrapper, "TYPE".toCharArray(), "Ljava/lang/Class;".toCharArray()));
      bcg.incOpStackHeight(1);
      return;
    }
    // Erasure drops type arguments, so a parameterized use loads the plain class.
    char[] name = classType.eraseType().getInternalName();
    if (bcg.parser.options.targetJDKVersion >= 150)
      bcg.generateLoadConstant(cp.enterConstantPoolClass(name), false);
    else {
      // For example, "java/util/Map$Entry" becomes "java.util.Map$Entry", the dotted form that
      // Class.forName takes.
      bcg.generateLoadConstant(cp.enterConstantPoolString(new String(name).replace('/', '.').toCharArray()), false);
      bcg.generate_8_16((byte)0xb8, cp.enterConstantPoolMethodRef("java/lang/Class".toCharArray(), "forName".toCharArray(),
                                                                  "(Ljava/lang/String;)Ljava/lang/Class;".toCharArray()));
    }
  }
}
