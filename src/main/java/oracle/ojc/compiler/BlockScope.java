package oracle.ojc.compiler;

/**
 * The scope of a method body (SC_METHOD) or a block (SC_BLOCK): local variables and local classes.
 * Lookups that fail here continue in outerScope.
 */
final class BlockScope extends Scope
{
  Scope outerScope;

  BlockScope(byte kind, Scope outerScope, Parser parser) {
    super(kind, 8, parser);
    this.outerScope = outerScope;
  }

  Symbol lookupSymbol(Identifier identifier, boolean useProtected) {
    Symbol s = lookupSymbolInScope(identifier, false);
    if (s == null && outerScope != null)
      s = outerScope.lookupSymbol(identifier, useProtected);
    return ImportSymbol.unwrap(s);
  }

  Symbol lookupSpecificSymbol(Identifier identifier, int flags, boolean useProtected) {
    Symbol s = lookupSpecificSymbolInScope(identifier, flags, false);
    if (s == null && outerScope != null)
      s = outerScope.lookupSpecificSymbol(identifier, flags, useProtected);
    return ImportSymbol.unwrap(s);
  }

  String errorName() {
    return outerScope == null ? "" : outerScope.errorName();
  }

  boolean isSubScopeOf(Scope scope) {
    return scope == this || (outerScope != null && outerScope.isSubScopeOf(scope));
  }

  Scope getOuterScope() {
    return outerScope;
  }
}
