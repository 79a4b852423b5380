/*
 * Checks and generates cast expressions. resolveAndCheck accepts a cast only if it is an identity,
 * numeric, unboxing, boxing or reference cast, and folds numeric constants through
 * castNumericConstant. generateConversion emits the matching unboxing, boxing, numeric or
 * checkcast code, and other expression nodes can call it directly.
 */
package oracle.ojc.compiler;

/** (T)expr, and the conversions that promoteType and other nodes insert. */
class CastExpression extends Expression
{
  Expression expr;
  TypeSymbol castType;

  CastExpression(int pos, Expression expr, TypeSymbol castType) {
    super(EK_CAST, pos);
    this.expr = expr;
    this.castType = castType;
  }

  /** Folds a numeric constant to the numeric type newType (a narrowing is allowed). */
  static Expression castNumericConstant(Expression constant, TypeSymbol newType, boolean explicit) {
    ConstantExpression c = (ConstantExpression)constant;
    int pos = c.pos;
    // Float and double type classes (0x30) take the value from d, the others from l.
    boolean fromFloating = (c.getType().typeClass & 0x30) != 0;
    long l = fromFloating ? 0 : c.longValue();
    double d = c.doubleValue();
    switch (newType.typeKind) {
    // Byte, short and int targets go through int, as Java does: (byte)300 gives 44, and (byte)1e10
    // first saturates to 2147483647 and then gives -1.
    case 3: case 5: case 6: {
      int i = fromFloating ? (int)d : (int)l;
      if (newType.typeKind == 3)
        i = (byte)i;
      else if (newType.typeKind == 5)
        i = (short)i;
      return new IntConstantExpression(pos, newType, i);
    }
    case 4:
      return new CharConstantExpression(pos, (char)(fromFloating ? (int)d : (int)l));
    case 7:
      return new LongConstantExpression(pos, fromFloating ? (long)d : l);
    case 8:
      return new FloatConstantExpression(pos, fromFloating ? (float)d : (float)l);
    case 9:
      return new DoubleConstantExpression(pos, fromFloating ? d : (double)l);
    }
    // Kinds not listed, such as boolean, leave the constant unchanged.
    return constant;
  }

  Expression resolveAndCheck(Parser parser) {
    Expression expr = this.expr.resolveAndCheck(parser);
    TypeSymbol to = castType.resolveType(parser, pos, true, true);
    castType = to;
    TypeSymbol from = expr.getType();
    if (to.isErroneous() || from.isErroneous())
      return ErrorExpression.errorExpression;
    setType(to);
    this.expr = expr;
    // An identity cast of a constant yields the constant itself, so it can still fold further.
    if (from.equalTo(to))
      return expr.kind == EK_CONSTANT ? expr : this;
    if (from.isPrimitiveType() && to.isPrimitiveType()) {
      if (from.isNumericType() && to.isNumericType())
        return expr.kind == EK_CONSTANT ? castNumericConstant(expr, to, true) : this;
    }
    else if (to.isPrimitiveType()) {
      // unboxing, then a widening conversion
      TypeSymbol primitiveType = parser.options.sourceJDKVersion >= 150 ? BoxingExpression.getPrimitiveType(parser, from) : null;
      if (primitiveType != null && (primitiveType.equalTo(to)
          || primitiveType.isNumericType() && to.isNumericType() && to.typeKind != 4
             && TypeSymbol.isWider(to.typeKind, primitiveType.typeKind)))
        return this;
    }
    else if (from.isPrimitiveType()) {
      // boxing, then a widening reference conversion
      TypeSymbol boxedType = parser.options.sourceJDKVersion >= 150 && from.typeKind != 1 ? BoxingExpression.getBoxedType(parser, from) : null;
      if (boxedType != null && (boxedType.equalTo(to)
          || ((ReferenceTypeSymbol)boxedType).isAssignmentCompatible(parser, (ReferenceTypeSymbol)to)))
        return this;
    }
    else if (from instanceof ReferenceTypeSymbol && to instanceof ReferenceTypeSymbol
             && (from == ReferenceTypeSymbol.nullTypeSymbol || ((ReferenceTypeSymbol)from).isCastCompatible(parser, (ReferenceTypeSymbol)to)))
      return this;
    parser.error(Message.errorCannotCompare, pos, false, from.errorName(), to.errorName());
    return ErrorExpression.errorExpression;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    expr.generateByteCode(bcg);
    generateConversion(bcg, expr.getType(), getType());
  }

  /** Converts the value on the stack from type from to type to (both already known compatible). */
  static void generateConversion(ByteCodeGenerator bcg, TypeSymbol from, TypeSymbol to) {
    // A conversion to void or between equal types emits nothing.
    if (to.typeKind == 1 || from.equalTo(to))
      return;
    if (from.isPrimitiveType()) {
      if (to.isPrimitiveType())
        generatePrimitiveConversion(bcg, from, to);
      else {
        TypeSymbol boxedType = BoxingExpression.getBoxedType(bcg.parser, from);
        AutoBoxingExpression.generateByteCode(bcg, from, boxedType);
      }
    }
    else if (to.isPrimitiveType()) {
      // Integer to long emits the unboxing call, then i2l.
      TypeSymbol primitiveType = BoxingExpression.getPrimitiveType(bcg.parser, from);
      AutoUnboxingExpression.generateByteCode(bcg, from, primitiveType);
      generatePrimitiveConversion(bcg, primitiveType, to);
    }
    else if (from != ReferenceTypeSymbol.nullTypeSymbol)
      generateCheckcast(bcg, from, to);
  }

  /** checkcast to the erasure of to, unless the erasure of from is already assignable to it. */
  static void generateCheckcast(ByteCodeGenerator bcg, TypeSymbol from, TypeSymbol to) {
    TypeSymbol erasedTo = to.eraseType();
    TypeSymbol erasedFrom = from.eraseType();
    // String to Object needs no checkcast; Object to String emits checkcast java/lang/String.
    if (erasedTo == null || erasedTo.equalTo(bcg.parser.javaLangObjectSymbol) || erasedFrom != null && (erasedFrom.equalTo(erasedTo)
        || erasedFrom instanceof ReferenceTypeSymbol && erasedTo instanceof ReferenceTypeSymbol
           && ((ReferenceTypeSymbol)erasedFrom).isAssignmentCompatible(bcg.parser, (ReferenceTypeSymbol)erasedTo)))
      return;
    bcg.generate_8_16((byte)0xc0, bcg.constantPool.enterConstantPoolClass(erasedTo.getInternalName()));
  }

  /** Numeric conversion (i2l ... i2s) between primitive types; boolean needs none. */
  static void generatePrimitiveConversion(ByteCodeGenerator bcg, TypeSymbol from, TypeSymbol to) {
    byte fromClass = from.typeClass, toClass = to.typeClass;
    if ((fromClass & 0x3c) == 0 || (toClass & 0x3c) == 0)
      return;
    // Type classes 4, 8, 16 and 32 give 0, 1, 2 and 3; long to float emits 0x85 + 3 + 1 = 0x89,
    // l2f.
    int f = Integer.numberOfTrailingZeros(fromClass) - 2, t = Integer.numberOfTrailingZeros(toClass) - 2; // 0 I, 1 J, 2 F, 3 D
    if (f != t) {
      // i2l 0x85 i2f i2d l2i 0x88 l2f l2d f2i 0x8b f2l f2d d2i 0x8e d2l d2f
      bcg.generate_8((byte)(0x85 + 3 * f + (t > f ? t - 1 : t)));
      bcg.decOpStackHeight(BoxingExpression.slots(from));
      bcg.incOpStackHeight(BoxingExpression.slots(to));
    }
    byte k = to.typeKind;
    // A source outside the int class has already been converted to int, so fk is int: double to
    // byte emits d2i then i2b, while byte to short needs no i2s.
    byte fk = f != 0 ? 6 : from.typeKind;
    if (k == 3 && fk != 3)
      bcg.generate_8((byte)0x91); // i2b
    else if (k == 4 && fk != 4)
      bcg.generate_8((byte)0x92); // i2c
    else if (k == 5 && fk != 5 && fk != 3)
      bcg.generate_8((byte)0x93); // i2s
  }

  public String toString() {
    return "(" + (castType != null ? castType.errorName() : "") + ")";
  }
}
