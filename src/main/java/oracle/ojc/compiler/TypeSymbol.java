package oracle.ojc.compiler;

import java.util.*;

/**
 * A type. typeKind: 0 error, 1 void, 2 boolean, 3 byte, 4 char, 5 short, 6 int, 7 long, 8 float,
 * 9 double, 10 class/interface/type parameter, 11 array or null type. typeClass: one bit per
 * computational class (0x01 void/error, 0x02 boolean, 0x04 int-like, 0x08 long, 0x10 float,
 * 0x20 double, 0x40 class, 0x80 array).
 */
abstract class TypeSymbol extends Symbol
{
  byte typeKind;

  byte typeClass;

  /** Canonical array types of this base type, indexed by dimension (see ArraySymbol). */
  ArraySymbol[] arrayTypes;

  static final TypeSymbol errorSymbol = new ErrorTypeSymbol();
  static final TypeSymbol voidSymbol = new PrimitiveTypeSymbol("void", 1, 0x01, 'V');
  static final TypeSymbol booleanSymbol = new PrimitiveTypeSymbol("boolean", 2, 0x02, 'Z');
  static final TypeSymbol byteSymbol = new PrimitiveTypeSymbol("byte", 3, 0x04, 'B');
  static final TypeSymbol charSymbol = new PrimitiveTypeSymbol("char", 4, 0x04, 'C');
  static final TypeSymbol shortSymbol = new PrimitiveTypeSymbol("short", 5, 0x04, 'S');
  static final TypeSymbol intSymbol = new PrimitiveTypeSymbol("int", 6, 0x04, 'I');
  static final TypeSymbol longSymbol = new PrimitiveTypeSymbol("long", 7, 0x08, 'J');
  static final TypeSymbol floatSymbol = new PrimitiveTypeSymbol("float", 8, 0x10, 'F');
  static final TypeSymbol doubleSymbol = new PrimitiveTypeSymbol("double", 9, 0x20, 'D');

  /** The primitive types indexed by typeKind (0 = error). */
  static final TypeSymbol[] primitiveTypes = { errorSymbol, voidSymbol, booleanSymbol, byteSymbol,
    charSymbol, shortSymbol, intSymbol, longSymbol, floatSymbol, doubleSymbol };

  // Widening order by kind: byte < short = char < int < long < float < double.
  private static final byte[] rank = { 0, 0, 0, 1, 2, 2, 3, 4, 5, 6, 0, 0 };

  TypeSymbol(int pos, Identifier identifier, byte typeKind, byte typeClass, short access) {
    // Every type symbol, primitives included, has the class kind (32).
    super(pos, identifier, 32, access);
    this.typeKind = typeKind;
    this.typeClass = typeClass;
  }

  /** typeKind1 is strictly wider than typeKind2 (typeKind1 -> typeKind2 narrows). */
  static boolean isWider(byte typeKind1, byte typeKind2) {
    // Only the numeric kinds 3..9 count. isWider(7, 6) (long, int) is true; char and short share a
    // rank, so neither is wider.
    return typeKind1 >= 3 && typeKind1 <= 9 && typeKind2 >= 3 && typeKind2 <= 9
      && rank[typeKind1] > rank[typeKind2];
  }

  /** As isWider, and also true for char and short in either direction. */
  static boolean isWiderOrSame(byte typeKind1, byte typeKind2) {
    return typeKind1 >= 3 && typeKind1 <= 9 && typeKind2 >= 3 && typeKind2 <= 9
      && rank[typeKind1] >= rank[typeKind2];
  }

  /** The primitive type of a wrapper class at source >= 150, else type itself. */
  static TypeSymbol unbox(Parser parser, TypeSymbol type) {
    // Only reference kinds unbox, and only from source 150 on.
    if (type.typeKind >= 10 && parser.options.sourceJDKVersion >= 150) {
      TypeSymbol p = BoxingExpression.getPrimitiveType(parser, type);
      if (p != null)
        return p;
    }
    return type;
  }

  static TypeSymbol unaryNumericPromotion(Parser parser, TypeSymbol type) {
    TypeSymbol t = unbox(parser, type);
    // A type that is not numeric after unboxing is returned as given, not unboxed.
    if (!t.isNumericType())
      return type;
    // byte, char and short (kinds below 6) promote to int; a Short unboxes to short and then
    // becomes int.
    return t.typeKind < 6 ? intSymbol : t;
  }

  /** The promoted type, or errorSymbol when either operand is not (a box of) a numeric type. */
  static TypeSymbol binaryNumericPromotion(Parser parser, TypeSymbol type1, TypeSymbol type2) {
    TypeSymbol t1 = unbox(parser, type1), t2 = unbox(parser, type2);
    if (!t1.isNumericType() || !t2.isNumericType())
      return errorSymbol;
    // Kinds 6..9 are ordered int < long < float < double, so the larger kind with a floor of 6 is
    // the result: byte and char give int, int and float give float.
    int k = Math.max(Math.max(t1.typeKind, t2.typeKind), 6);
    return primitiveTypes[k];
  }

  /** Same type (a raw use matches any type arguments). */
  boolean equalTo(TypeSymbol type) {
    // The base test is identity; subclasses override it.
    return this == type;
  }

  /** As equalTo(type), except that a type parameter matches the types within its bounds. */
  boolean equalTo(TypeSymbol type, TypeSymbol type2) {
    return equalTo(type);
  }

  boolean isPrimitiveType() {
    // Error (0) and void (1) also count as primitive here.
    return typeKind < 10;
  }

  boolean isReferenceType() {
    return typeKind >= 10;
  }

  boolean isNumericType() {
    // Mask 0x3c is int-like, long, float and double, which excludes boolean, void and error.
    return typeKind < 10 && (typeClass & 0x3c) != 0;
  }

  boolean isClass() {
    return typeKind == 10;
  }

  boolean isRawClass() {
    return false;
  }

  boolean isParameterizedClass() {
    return false;
  }

  boolean isArrayType() {
    return false;
  }

  boolean isInterface() {
    return false;
  }

  boolean isEnum() {
    return false;
  }

  boolean isAnonymousInnerClass() {
    return false;
  }

  boolean isLocalInnerClass() {
    return false;
  }

  void checkDeprecated(Parser parser, int pos) {
  }

  /** Warns when a raw type is assigned to this parameterized type. */
  void checkUncheckConversion(Parser parser, int pos, TypeSymbol fromType, boolean flag) {
  }

  TypeSymbol eraseType() {
    // A type without generics erases to itself.
    return this;
  }

  TypeSymbol resolveType(Parser parser, int errorPos, boolean checkAccess, boolean checkTypeArguments) {
    return this;
  }

  /** Substitutes typeVariables for typeParameters. */
  TypeSymbol applyTypeVariables(TypeParameterList typeParameters, TypeVariableList typeVariables) {
    return applyTypeVariables(typeParameters, typeVariables, false);
  }

  /** As above; an unset variable gives null, or with tryLowerBound the parameter's bound. */
  TypeSymbol applyTypeVariables(TypeParameterList typeParameterList, TypeVariableList typeVariableList, boolean tryLowerBound) {
    // A type without generics has nothing to substitute and is returned unchanged.
    return this;
  }

  boolean isTypeParameter() {
    return false;
  }

  boolean involvesGenerics() {
    return false;
  }

  boolean involvesTypeParameter() {
    return false;
  }

  boolean containsTypeParameter(TypeParameterSymbol tps) {
    return false;
  }

  /** Sets the scope in which unresolved names in this type resolve. */
  void changeScope(Scope scope) {
  }

  /** Replaces unresolved simple names that name one of the parameters by that parameter. */
  TypeSymbol replaceUnresolvedTypeParameters(TypeParameterList typeParameterList) {
    return this;
  }

  /** The type as written in a Signature attribute ("I", "Ljava/util/List<TE;>;", "TE;"). */
  char[] getGenericSignature() {
    // A type without generics has the same signature as its descriptor.
    return getSignature();
  }
}
