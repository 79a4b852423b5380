package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class RawClassSymbol extends ClassSymbol
{
  RawClassSymbol(int pos, Identifier identifier, short access, TypeParameterList typeParameters, SourceFile sourceFile, boolean isInterface, boolean isLocal) {
    super(pos, identifier, (byte)10, access, null);
  }

  ClassData cd;

  ClassScope classScope;

  void loadType(Parser parser, int pos) {
  }

  void loadType(Parser parser, int pos, Storage storage) {
  }

  PackageScope getPackageScope() {
    return null;
  }

  RawClassSymbol getTopLevelClass() {
    return null;
  }

  boolean isAccessible(RawClassSymbol fromClass) {
    return false;
  }

  boolean isInnerClass(RawClassSymbol outerClass) {
    return false;
  }

  RawClassSymbol lookupInnerClassByName(Identifier name) {
    return null;
  }

  void addInnerClass(InnerClassSymbol innerClass) {
  }

  void addField(FieldSymbol field) {
  }

  MethodSymbol getClassInitializer() {
    return null;
  }

  void resolveMembers(Parser parser) {
  }

  void addMethod(MethodSymbol method) {
  }
}
