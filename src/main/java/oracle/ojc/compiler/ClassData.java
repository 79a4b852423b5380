package oracle.ojc.compiler;

import java.util.ArrayList;

/** The members and supertypes of a class; initializer lists hold FieldSymbols and BlockStatements in source order. */
class ClassData
{
  short fieldCount;
  /**
   * The constant pool in here is created by ClassFileWriter on first use and kept, so later writes
   * of the same class reuse its entries.
   */
  CompiledClassData ccd = new CompiledClassData();
  TypeSymbolList innerClassList;
  ClassSymbol superClass;
  ClassSymbolList interfaces;
  TypeParameterList typeParameters;
  ArrayList fields = new ArrayList();
  ArrayList methods = new ArrayList();
  /**
   * ClassFileReader sets this from InnerClasses for member classes and leaves it null for local
   * and anonymous ones.
   */
  RawClassSymbol outerClass;
  SourceFile sourceFile;
  ArrayList staticInitializers = new ArrayList();
  ArrayList instanceInitializers = new ArrayList();
  /** Deprecated attribute / annotation (class files) or @deprecated (set by the parser). */
  boolean deprecated;
  /** Local or anonymous class declared in a static context (no enclosing instance). */
  boolean staticContext;
  /** Synthetic this$0 of inner classes with an enclosing instance. */
  FieldSymbol outerThisField;
  /** Of a local or anonymous class (EnclosingMethod). */
  MethodSymbol enclosingMethod;
  MethodSymbol[] methodTable;

  TypeParameterList getTypeParameterList() {
    return typeParameters;
  }
}
