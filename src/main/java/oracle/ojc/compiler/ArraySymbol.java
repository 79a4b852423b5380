/*
 * Represents array types as canonical objects cached per base type, so the same base type and
 * dimension yield the same ArraySymbol. getArrayType flattens an array base into one base type
 * plus a dimension count. Resolution, erasure, substitution and the generic checks delegate to the
 * base type and rebuild the array through getArrayType. Descriptors are the base signature
 * prefixed by one '[' per dimension.
 */
package oracle.ojc.compiler;

import java.util.*;

/** An array type: baseType (never an array) with dimension >= 1. Canonical per base type. */
class ArraySymbol extends ReferenceTypeSymbol
{
  TypeSymbol baseType;

  int dimension;

  private char[] signature;

  private ArraySymbol(TypeSymbol baseType, int dimension) {
    // Access keeps the base type's three lowest access bits and adds final.
    super(0, baseType.identifier, (byte)11, (byte)0x80, (short)((baseType.access & 7) | VariableExpression.ACC_FINAL));
    this.kind = 0;
    this.baseType = baseType;
    this.dimension = dimension;
  }

  /** The array type; baseType itself when dimension is 0. */
  static TypeSymbol getArrayType(TypeSymbol baseType, int dimension) {
    // e.g. getArrayType(String[], 2) becomes base String with dimension 3.
    if (baseType instanceof ArraySymbol) {
      dimension += ((ArraySymbol)baseType).dimension;
      baseType = ((ArraySymbol)baseType).baseType;
    }
    // A dimension of 0 or less returns the base type itself, and the error type never gets an
    // array type.
    if (dimension <= 0 || baseType == TypeSymbol.errorSymbol)
      return baseType;
    // Locking on the base type keeps two threads from creating different objects for the same
    // entry.
    synchronized (baseType) {
      ArraySymbol[] types = baseType.arrayTypes;
      // The cache is indexed by dimension, starts with at least three entries and grows to
      // dimension + 2, e.g. dimension 5 on a 3-entry table gives 7 entries.
      if (types == null || types.length <= dimension)
        baseType.arrayTypes = types = types == null ? new ArraySymbol[Math.max(dimension + 1, 3)]
          : Arrays.copyOf(types, dimension + 2);
      if (types[dimension] == null)
        types[dimension] = new ArraySymbol(baseType, dimension);
      return types[dimension];
    }
  }

  boolean isArrayType() {
    return true;
  }

  boolean isErroneous() {
    return baseType.isErroneous();
  }

  boolean isDeprecated() {
    return baseType.isDeprecated();
  }

  /**
   * Distinct array objects still match when their dimensions are equal and their base types
   * compare equal.
   */
  boolean equalTo(TypeSymbol type) {
    if (this == type)
      return true;
    if (!(type instanceof ArraySymbol) || ((ArraySymbol)type).dimension != dimension)
      return false;
    return baseType.equalTo(((ArraySymbol)type).baseType);
  }

  char[] getSignature() {
    if (signature == null) {
      char[] base = baseType.getSignature();
      char[] sig = new char[dimension + base.length];
      Arrays.fill(sig, 0, dimension, '[');
      System.arraycopy(base, 0, sig, dimension, base.length);
      signature = sig;
    }
    return signature;
  }

  char[] getInternalName() {
    return getSignature();
  }

  char[] getGenericSignature() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < dimension; i++)
      sb.append('[');
    sb.append(baseType.getGenericSignature());
    return sb.toString().toCharArray();
  }

  protected void toString(StringBuffer sb) {
    sb.append(baseType.errorName());
    for (int i = 0; i < dimension; i++)
      sb.append("[]");
  }

  void checkDeprecated(Parser parser, int pos) {
    baseType.checkDeprecated(parser, pos);
  }

  TypeSymbol resolveType(Parser parser, int errorPos, boolean checkAccess, boolean checkTypeArguments) {
    TypeSymbol base = baseType.resolveType(parser, errorPos, checkAccess, checkTypeArguments);
    if (base.isErroneous())
      return TypeSymbol.errorSymbol;
    // A void base type is reported instead of forming void[].
    if (base.typeKind == 1) {
      parser.error(Message.errorIncompatibleTypes, errorPos, false, "void", "array");
      return TypeSymbol.errorSymbol;
    }
    return getArrayType(base, dimension);
  }

  TypeSymbol eraseType() {
    return getArrayType(baseType.eraseType(), dimension);
  }

  boolean isReifiable() {
    // Primitive bases are always reifiable; reference bases apply their own rule.
    return !(baseType instanceof ReferenceTypeSymbol) || ((ReferenceTypeSymbol)baseType).isReifiable();
  }

  TypeSymbol applyTypeVariables(TypeParameterList tpl, TypeVariableList tvl, boolean tryLowerBound) {
    TypeSymbol b = baseType.applyTypeVariables(tpl, tvl, tryLowerBound);
    // When substitution leaves the base unchanged this is returned; a null result from the base
    // falls back to its erasure.
    return b == baseType ? this : getArrayType(b == null ? baseType.eraseType() : b, dimension);
  }

  TypeSymbol replaceUnresolvedTypeParameters(TypeParameterList typeParameterList) {
    return getArrayType(baseType.replaceUnresolvedTypeParameters(typeParameterList), dimension);
  }

  boolean involvesTypeParameter() {
    return baseType.involvesTypeParameter();
  }

  boolean involvesGenerics() {
    return baseType.involvesGenerics();
  }

  boolean containsTypeParameter(TypeParameterSymbol tps) {
    return baseType.containsTypeParameter(tps);
  }

  void changeScope(Scope scope) {
    baseType.changeScope(scope);
  }
}
