package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class Parser
{
  Options options;

  ParameterizedClassSymbol javaLangObjectPcs;

  RawClassSymbol javaLangObjectSymbol;

  RawClassSymbol javaLangNumberSymbol;

  RawClassSymbol javaLangBooleanSymbol;

  RawClassSymbol javaLangStringSymbol;

  RawClassSymbol currentClassSymbol;

  MethodSymbol currentMethodSymbol;

  FieldSymbol currentFieldSymbol;

  StorageScope currentPackageScope;

  StorageScope globalScope;

  ArrayList classSymbolList;

  SwitchLoopList innerSwitchLoop;

  TypeSymbol assignmentContext;

  BitSet defSet;

  BitSet posSet;

  BitSet useSet;

  boolean suspendDataFlowChecking;

  /** The scope that names resolve in while checking: block, method, class or package. */
  Scope currentScope;

  /** The source file being parsed or checked, and its storage (where messages go). */
  SourceFile sourceFile;
  Storage storage;

  Parser(Options options, StorageScope globalScope) {
    this.options = options;
    this.globalScope = globalScope;
    classSymbolList = new ArrayList();
  }

  /**
   * Parses one compilation unit into a SourceFile, entering its classes in their package scope
   * and in classSymbolList.
   */
  SourceFile parse(Storage storage, char[] text) {
    return null;
  }

  void error(ErrorInfo message, int pos, boolean dependentError, String... args) {
  }

  void warning(Symbol symbol, ErrorInfo message, int pos, String... args) {
  }

  void addAmbiguityCheck(RawClassSymbol outerClass, RawClassSymbol innerClass) {
  }

  void findSourceFileForIdentifier(Scope scope, Identifier identifier) {
  }

  void parseAdditionalSource(Storage storage) {
  }
}
