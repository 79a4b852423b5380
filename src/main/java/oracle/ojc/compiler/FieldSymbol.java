package oracle.ojc.compiler;

/**
 * A field of a class. index = position in the class (bit in the definite-assignment sets);
 * initializer = the initializer expression (for class-file constants, a *ConstantExpression).
 */
class FieldSymbol extends Symbol
{
  RawClassSymbol definingClass;
  Expression initializer;
  TypeSymbol type;
  int index;
  boolean deprecated;

  FieldSymbol(int pos, RawClassSymbol definingClass, Identifier identifier, TypeSymbol type, int flags, short access, Expression initializer) {
    super(pos, identifier, 2, access);
    this.definingClass = definingClass;
    this.type = type;
    this.flags = flags;
    this.initializer = initializer;
  }

  /** The type with the type arguments of receiverType (a subtype of definingClass) substituted. */
  TypeSymbol getType(ClassSymbol receiverType) {
    // Static fields have no receiver type arguments, so the declared type is returned as it
    // stands.
    if ((access & VariableExpression.ACC_STATIC) != 0)
      return type;
    // For example, a field of type T in Box<T>, read through a Box<String> receiver, yields
    // String.
    return RawClassSymbol.substitute(type, receiverType, definingClass);
  }

  boolean isDeprecated() {
    return deprecated;
  }

  protected void toString(StringBuffer sb) {
    sb.append(identifier.name);
  }
}
