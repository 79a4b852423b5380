package oracle.ojc.compiler;

/** Base of the boxing and unboxing conversions, with the wrapper-class helpers. */
abstract class BoxingExpression extends Expression
{
  Expression expr;

  BoxingExpression(byte kind, Expression expr, TypeSymbol type) {
    super(kind, expr.pos);
    this.expr = expr;
    setType(type);
  }

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  /** Wrapper class names, indexed by typeKind 2..9. */
  static final String[] wrapperNames = {null, null, "Boolean", "Byte", "Character", "Short", "Integer", "Long", "Float", "Double"};

  /** The class java.lang.name, loaded. */
  static TypeSymbol javaLangClass(Parser parser, String name) {
    RawClassSymbol c = RawClassSymbol.classForName(parser, "java/lang/" + name);
    c.resolveType(parser, 0, false, false);
    return RawClassSymbol.pcs(c);
  }

  /** The primitive type of a wrapper class type (java.lang.Integer -> int), or null. */
  static TypeSymbol getPrimitiveType(Parser parser, TypeSymbol type) {
    // Only typeKind 10 can be a wrapper; arrays (typeKind 11) and primitives return null.
    if (!(type instanceof ClassSymbol) || type.typeKind != 10)
      return null;
    RawClassSymbol raw = ((ClassSymbol)type).getClassSymbol();
    char[] name = raw == null ? null : raw.getInternalName();
    for (int k = 2; name != null && k <= 9; k++)
      if (java.util.Arrays.equals(name, wrapperInternalName(k)))
        return TypeSymbol.primitiveTypes[k];
    return null;
  }

  /** The wrapper class of a primitive type (int -> java.lang.Integer). */
  static TypeSymbol getBoxedType(Parser parser, TypeSymbol type) {
    int k = type.typeKind;
    // Kinds outside 2 to 9, such as void or references, come back unchanged.
    if (k < 2 || k > 9)
      return type;
    return javaLangClass(parser, wrapperNames[k]);
  }

  /** Whether a value of the primitive type boxes to the reference type (int to Integer, Number, Object). */
  static boolean canBox(Parser parser, TypeSymbol primitiveType, TypeSymbol type) {
    // Any wrapper target passes here; for other references the primitive's wrapper must be
    // assignable, e.g. int to Number or Object.
    return getPrimitiveType(parser, type) != null
        || ((ReferenceTypeSymbol)getBoxedType(parser, primitiveType)).isAssignmentCompatible(parser, (ReferenceTypeSymbol)type);
  }

  static char[] wrapperInternalName(int typeKind) {
    return ("java/lang/" + wrapperNames[typeKind]).toCharArray();
  }

  static int slots(TypeSymbol type) {
    // Stack slots: 0 for null or void, 2 for long and double (0x28), 1 otherwise.
    return type == null || type.typeKind == 1 ? 0 : (type.typeClass & 0x28) != 0 ? 2 : 1;
  }
}
