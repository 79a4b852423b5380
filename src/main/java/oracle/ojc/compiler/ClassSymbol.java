package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

abstract class ClassSymbol extends ReferenceTypeSymbol
{
  ClassSymbol(int pos, Identifier identifier, byte typeKind, short access, Scope scope) {
  }

  ClassScope getClassScope() {
    return null;
  }

  boolean isInnerClass() {
    return false;
  }

  boolean isNonStaticInnerClass() {
    return false;
  }

  RawClassSymbol getOuterClass() {
    return null;
  }

  void mergeIntoMethodTable(Parser parser, ArrayList methodTable, ParameterizedClassSymbol pcs) {
  }

  RawClassSymbol getClassSymbol() {
    return null;
  }

  ClassSymbol getSuperClassSymbol() {
    return null;
  }

  ClassSymbol getInterface(RawClassSymbol interfaceSymbol) {
    return null;
  }

  ImplementationList getImplementationList() {
    return null;
  }

  boolean isSuperclass(ClassSymbol cls) {
    return false;
  }

  boolean implementsInterface(ClassSymbol intfc) {
    return false;
  }

  void checkForOutOfPackageInnerClasses(ConstantPool cp, RawClassSymbol cls) {
  }

  MethodSymbol[] getMethodTable(Parser parser) {
    return null;
  }

  boolean buildMethodTable(Parser parser) {
    return false;
  }

  void checkBounds(Parser parser, int pos, TypeSymbol actualTypeArgument, TypeParameterList typeParameters, TypeVariableList typeVariables) {
  }

  static void initializeJavaLang(Parser parser) {
  }

  MethodSymbol findMethod(Parser parser, int pos, Identifier name, TypeSymbol[] argTypes, RawClassSymbol fromClass) {
    return null;
  }
}
