package oracle.ojc.compiler;

/**
 * The members of a class: fields (kind 2), member classes (kind 32) and the class type
 * parameters. Lookups search this class, then its superclasses and interfaces, then outerScope
 * (the enclosing class scope, or for local and anonymous classes the enclosing block scope), then
 * the package scope of the class (with the imports of its source file) and the global scope.
 */
class ClassScope extends Scope
{
  RawClassSymbol classSymbol;
  Scope outerScope;

  ClassScope(RawClassSymbol classSymbol, ClassScope outerScope, Parser parser) {
    super(SC_CLASS, 16, parser);
    this.classSymbol = classSymbol;
    this.outerScope = outerScope;
  }

  /** Member named identifier of this class or inherited from its supertypes (not private ones). */
  Symbol lookupMember(Identifier identifier, int flags) {
    return lookupMember(identifier, flags, 0);
  }

  /**
   * depth counts supertype steps. At depth 0 (this class), private members and type parameters are
   * found too.
   */
  private Symbol lookupMember(Identifier identifier, int flags, int depth) {
    Symbol s = lookupSpecificSymbolInScope(identifier, flags, false);
    // Private members and type parameters of supertypes are not inherited.
    if (s != null && (depth == 0 || (s.access & 2) == 0 && !(s instanceof TypeParameterSymbol)))
      return s;
    // Past 40 levels the search stops with null, so a cyclic hierarchy cannot recurse without end.
    if (depth > 40)
      return null;
    // The whole superclass chain is searched before any interface, so a superclass member wins
    // over an interface member of the same name.
    RawClassSymbol sup = classSymbol.getSuperRawClass();
    if (sup != null && (s = sup.getClassScope().lookupMember(identifier, flags, depth + 1)) != null)
      return s;
    for (ClassSymbolList l = classSymbol.getInterfaceList(); l != null; l = l.next) {
      RawClassSymbol i = l.classSymbol.getClassSymbol();
      // An interface that lists this class itself is skipped.
      if (i != null && i != classSymbol && (s = i.getClassScope().lookupMember(identifier, flags, depth + 1)) != null)
        return s;
    }
    return null;
  }

  Symbol lookupSymbol(Identifier identifier, boolean useProtected) {
    Symbol s = lookupMember(identifier, -1);
    if (s == null) {
      Scope outer = getOuterScope();
      if (outer != null)
        s = outer.lookupSymbol(identifier, useProtected);
    }
    return ImportSymbol.unwrap(s);
  }

  Symbol lookupSpecificSymbol(Identifier identifier, int flags, boolean useProtected) {
    Symbol s = lookupMember(identifier, flags);
    if (s == null) {
      Scope outer = getOuterScope();
      if (outer != null)
        s = outer.lookupSpecificSymbol(identifier, flags, false);
    }
    return ImportSymbol.unwrap(s);
  }

  String errorName() {
    return classSymbol.errorName();
  }

  boolean isSubScopeOf(Scope scope) {
    if (scope == this)
      return true;
    Scope outer = getOuterScope();
    return outer != null && outer.isSubScopeOf(scope);
  }

  /** outerScope, else the enclosing class's scope, or for a top-level class its package scope. */
  Scope getOuterScope() {
    if (outerScope != null)
      return outerScope;
    // A top-level class has no outer class, and so falls through to its package scope, else the
    // global scope.
    RawClassSymbol outer = classSymbol.cd != null ? classSymbol.cd.outerClass : null;
    if (outer != null)
      return outer.getClassScope();
    Scope s = classSymbol.getPackageScope();
    return s != null ? s : parser.globalScope;
  }
}
