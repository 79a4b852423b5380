package oracle.ojc.compiler;

import java.util.HashMap;

/** Base of the boxing and unboxing conversions, with the wrapper-class tables. */
abstract class BoxingExpression extends Expression
{
  Expression expr;

  BoxingExpression(byte kind, Expression expr) {
    super(kind, expr.pos);
    this.expr = expr;
  }

  /** Wrapper class names and primitive descriptors, indexed by typeKind 2..9. */
  static final String[] wrapperNames = {null, null, "Boolean", "Byte", "Character", "Short", "Integer", "Long", "Float", "Double"};
  static final String[] primitiveNames = {null, null, "boolean", "byte", "char", "short", "int", "long", "float", "double"};
  static final String descriptors = "??ZBCSIJFD";

  private static Parser cacheParser;
  private static HashMap<String, TypeSymbol> cache;

  static TypeSymbol primitiveType(int typeKind) {
    switch (typeKind) {
    case 2: return TypeSymbol.booleanSymbol;
    case 3: return TypeSymbol.byteSymbol;
    case 4: return TypeSymbol.charSymbol;
    case 5: return TypeSymbol.shortSymbol;
    case 6: return TypeSymbol.intSymbol;
    case 7: return TypeSymbol.longSymbol;
    case 8: return TypeSymbol.floatSymbol;
    case 9: return TypeSymbol.doubleSymbol;
    }
    return null;
  }

  /** The class java.lang.name, resolved through the class path; cached per compilation. */
  static synchronized TypeSymbol javaLangClass(Parser parser, String name) {
    if (cacheParser != parser) {
      cacheParser = parser;
      cache = new HashMap<String, TypeSymbol>();
    }
    TypeSymbol type = cache.get(name);
    if (type == null) {
      IdentifierList qualifiers = new IdentifierList(Identifier.getIdentifier("java"), 0,
                                                     new IdentifierList(Identifier.getIdentifier("lang"), 0, null));
      Scope scope = parser.currentPackageScope != null ? parser.currentPackageScope : parser.globalScope;
      type = new UnresolvedClassSymbol(qualifiers, Identifier.getIdentifier(name), null, scope).resolveType(parser, 0, false, false);
      cache.put(name, type);
    }
    return type;
  }

  /** The primitive type of a wrapper class type (java.lang.Integer -> int), or null. */
  static TypeSymbol getPrimitiveType(Parser parser, TypeSymbol type) {
    if (!(type instanceof ClassSymbol) || type.typeKind != 10)
      return null;
    RawClassSymbol raw = ((ClassSymbol)type).getClassSymbol();
    char[] name = raw == null ? null : raw.getInternalName();
    if (name == null || name.length < 14 || name[0] != 'j' || name[5] != 'l' || name[9] != '/')
      return null;
    String s = new String(name);
    for (int k = 2; k <= 9; k++)
      if (s.startsWith("java/lang/") && s.length() == 10 + wrapperNames[k].length() && s.endsWith(wrapperNames[k]))
        return primitiveType(k);
    return null;
  }

  /** The wrapper class of a primitive type (int -> java.lang.Integer). */
  static TypeSymbol getBoxedType(Parser parser, TypeSymbol type) {
    int k = type.typeKind;
    if (k < 2 || k > 9)
      return type;
    return javaLangClass(parser, wrapperNames[k]);
  }

  /** Whether a value of the primitive type boxes to the reference type (int to Integer, Number, Object). */
  static boolean canBox(Parser parser, TypeSymbol primitiveType, TypeSymbol type) {
    return getPrimitiveType(parser, type) != null
        || ((ReferenceTypeSymbol)getBoxedType(parser, primitiveType)).isAssignmentCompatible(parser, (ReferenceTypeSymbol)type);
  }

  static char[] wrapperInternalName(int typeKind) {
    return ("java/lang/" + wrapperNames[typeKind]).toCharArray();
  }

  static int slots(TypeSymbol type) {
    return type == null || type.typeKind == 1 ? 0 : (type.typeClass & 0x28) != 0 ? 2 : 1;
  }
}
