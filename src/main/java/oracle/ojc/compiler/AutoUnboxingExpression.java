package oracle.ojc.compiler;

/** Unboxing conversion of a wrapper value (intValue ...), with a widening afterwards. */
class AutoUnboxingExpression extends BoxingExpression
{
  AutoUnboxingExpression(Expression expr, TypeSymbol primitiveType) {
    super(EK_AUTOUNBOXING, expr, primitiveType);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    expr.generateByteCode(bcg);
    generateByteCode(bcg, expr.getType(), getType());
  }

  /** Unboxes the reference of type boxedType on the stack and converts it to primitiveType. */
  static void generateByteCode(ByteCodeGenerator bcg, TypeSymbol boxedType, TypeSymbol primitiveType) {
    // A type that is not a wrapper falls back to the wrapper of the target primitive.
    TypeSymbol own = getPrimitiveType(bcg.parser, boxedType);
    if (own == null)
      own = primitiveType;
    char[] wrapper = wrapperInternalName(own.typeKind);
    // A type parameter's value is cast to the wrapper before the Value call.
    if (boxedType.isTypeParameter())
      bcg.generate_8_16((byte)0xc0, bcg.constantPool.enterConstantPoolClass(wrapper)); // checkcast
    char[] sig = ("()" + new String(own.getSignature())).toCharArray();
    // For example, Integer calls intValue()I; the reference's slot is replaced by one or two
    // slots.
    bcg.generate_8_16((byte)0xb6, bcg.constantPool.enterConstantPoolMethodRef(wrapper, (own.identifier + "Value").toCharArray(), sig));
    bcg.decOpStackHeight(1);
    bcg.incOpStackHeight(slots(own));
    CastExpression.generatePrimitiveConversion(bcg, own, primitiveType);
  }
}
