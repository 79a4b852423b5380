package oracle.ojc.compiler;

/** Unboxing conversion of a wrapper value (intValue ...), with a widening afterwards. */
class AutoUnboxingExpression extends BoxingExpression
{
  AutoUnboxingExpression(Expression expr, TypeSymbol primitiveType) {
    super(EK_AUTOUNBOXING, expr);
    setType(primitiveType);
  }

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    expr.generateByteCode(bcg);
    TypeSymbol type = getType();
    if (type.typeKind == 1) {
      bcg.generate_8((byte)0x57); // pop
      bcg.decOpStackHeight(1);
    }
    else
      generateByteCode(bcg, expr.getType(), type);
  }

  /** Unboxes the reference of type boxedType on the stack and converts it to primitiveType. */
  static void generateByteCode(ByteCodeGenerator bcg, TypeSymbol boxedType, TypeSymbol primitiveType) {
    TypeSymbol own = getPrimitiveType(bcg.parser, boxedType);
    if (own == null)
      own = primitiveType;
    int k = own.typeKind;
    char[] wrapper = wrapperInternalName(k);
    if (boxedType.isTypeParameter())
      bcg.generate_8_16((byte)0xc0, bcg.constantPool.enterConstantPoolClass(wrapper)); // checkcast
    char[] sig = ("()" + descriptors.charAt(k)).toCharArray();
    bcg.generate_8_16((byte)0xb6, bcg.constantPool.enterConstantPoolMethodRef(wrapper, (primitiveNames[k] + "Value").toCharArray(), sig));
    bcg.decOpStackHeight(1);
    bcg.incOpStackHeight(slots(own));
    CastExpression.generatePrimitiveConversion(bcg, own, primitiveType);
  }
}
