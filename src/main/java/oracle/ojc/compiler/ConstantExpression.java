package oracle.ojc.compiler;

/** A literal or folded constant; kind EK_CONSTANT. */
abstract class ConstantExpression extends Expression
{
  /**
   * Every constant expression has kind EK_CONSTANT; the folding and constant-variable code tests
   * that kind rather than the class.
   */
  ConstantExpression(int pos) {
    super(EK_CONSTANT, pos);
  }

  /** Value of an int-class (byte, short, char, int) or boolean constant. */
  int getIntConstValue() {
    // Default for constants that hold no int-class or boolean value.
    return 0;
  }

  long longValue() {
    return getIntConstValue();
  }

  double doubleValue() {
    // By default this widens through longValue, so an int constant 7 gives 7L and then 7.0.
    return longValue();
  }

  /** A fresh constant with the same value and type at another position. */
  abstract ConstantExpression copy(int pos);

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  /** The value of a constant variable converted to its type, or null. */
  static Expression constantValue(Expression init, TypeSymbol type, int pos) {
    // A null literal is never a constant value, and an untyped initializer or target gives no
    // constant.
    if (init == null || init.kind != EK_CONSTANT || init instanceof NullConstantExpression || type == null || init.getType() == null)
      return null;
    // The copy carries the use site's position and leaves the field's own initializer unshared.
    ConstantExpression constant = ((ConstantExpression)init).copy(pos);
    TypeSymbol initType = constant.getType();
    if (initType.equalTo(type))
      return constant;
    // Only numeric values convert here; for example, int 3 for a long variable becomes 3L. Any
    // other mismatch gives null.
    if (type.isNumericType() && initType.isNumericType())
      return CastExpression.castNumericConstant(constant, type, false);
    return null;
  }
}
