/*
 * Boxes a primitive value by calling the wrapper's static valueOf. The target primitive is that of
 * the boxed type when it is a wrapper class, otherwise the source primitive, so boxing an int to
 * Object calls Integer.valueOf. The value is first converted to the target primitive.
 */
package oracle.ojc.compiler;

/** Boxing conversion of a primitive value (Integer.valueOf ...). */
class AutoBoxingExpression extends BoxingExpression
{
  AutoBoxingExpression(Expression expr, TypeSymbol boxedType) {
    super(EK_AUTOBOXING, expr, boxedType);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    expr.generateByteCode(bcg);
    generateByteCode(bcg, expr.getType(), getType());
  }

  /** Boxes the primitive on the stack into boxedType (a wrapper, or Object/Number etc.). */
  static void generateByteCode(ByteCodeGenerator bcg, TypeSymbol primitiveType, TypeSymbol boxedType) {
    TypeSymbol target = getPrimitiveType(bcg.parser, boxedType);
    if (target == null)
      target = primitiveType;
    CastExpression.generatePrimitiveConversion(bcg, primitiveType, target);
    char[] wrapper = wrapperInternalName(target.typeKind);
    char[] sig = ("(" + new String(target.getSignature()) + ")L" + new String(wrapper) + ";").toCharArray();
    bcg.generate_8_16((byte)0xb8, bcg.constantPool.enterConstantPoolMethodRef(wrapper, RawClassSymbol.valueOfIdentifier.name, sig));
    // valueOf replaces the one or two primitive slots with one reference.
    bcg.decOpStackHeight(slots(target));
    bcg.incOpStackHeight(1);
  }
}
