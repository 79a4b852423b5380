package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

abstract class TypeSymbol extends Symbol
{
  byte typeKind;

  byte typeClass;

  static TypeSymbol errorSymbol;

  static TypeSymbol voidSymbol;

  static TypeSymbol booleanSymbol;

  static TypeSymbol byteSymbol;

  static TypeSymbol shortSymbol;

  static TypeSymbol intSymbol;

  static boolean isWider(byte typeKind1, byte typeKind2) {
    return false;
  }

  static boolean isWiderOrSame(byte typeKind1, byte typeKind2) {
    return false;
  }

  static TypeSymbol binaryNumericPromotion(Parser parser, TypeSymbol type1, TypeSymbol type2) {
    return null;
  }

  static TypeSymbol unaryNumericPromotion(Parser parser, TypeSymbol type) {
    return null;
  }

  boolean equalTo(TypeSymbol type) {
    return false;
  }

  boolean isPrimitiveType() {
    return false;
  }

  boolean isReferenceType() {
    return false;
  }

  boolean isNumericType() {
    return false;
  }

  boolean isClass() {
    return false;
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

  void checkUncheckConversion(Parser parser, int pos, TypeSymbol fromType, boolean flag) {
  }

  TypeSymbol eraseType() {
    return null;
  }

  TypeSymbol applyTypeVariables(TypeParameterList typeParameters, TypeVariableList typeVariables) {
    return null;
  }

  boolean equalTo(TypeSymbol type, TypeSymbol type2) {
    return false;
  }

  TypeSymbol resolveType(Parser parser, int errorPos, boolean checkAccess, boolean checkTypeArguments) {
    return null;
  }

  boolean isTypeParameter() {
    return false;
  }

  boolean isMethodTypeParameter() {
    return false;
  }

  boolean involvesGenerics() {
    return false;
  }

  boolean involvesTypeParameter() {
    return false;
  }

  boolean containsTypeParameterDefinedBy(Symbol definitionSymbol) {
    return false;
  }

  boolean containsTypeParameter(TypeParameterSymbol tps) {
    return false;
  }

  void getTypeParameterSymbol(ArrayList typeParameterSymbols) {
  }

  void changeScope(Scope scope) {
  }

  TypeSymbol replaceUnresolvedTypeParameters(TypeParameterList typeParameterList) {
    return null;
  }

  TypeSymbol replaceTypeParameters(TypeParameterList typeParameterList) {
    return null;
  }

  TypeSymbol applyTypeVariables(TypeParameterList typeParameterList, TypeVariableList typeVariableList, boolean tryLowerBound) {
    return null;
  }

  char[] getGenericSignature() {
    return null;
  }
}
