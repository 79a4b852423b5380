/*
 * Scopes for method bodies and blocks. A lookup tries the block's own symbols first, then the
 * method's type parameters in a method scope, then the enclosing scope chain, and unwraps any
 * import symbol it finds.
 */
package oracle.ojc.compiler;

/** The scope of a method body (SC_METHOD) or a block (SC_BLOCK): local variables and local classes. */
final class BlockScope extends Scope
{
  Scope outerScope;

  /** The type parameters of the method whose body this is (SC_METHOD). */
  private TypeParameterList typeParameters;

  BlockScope(byte kind, Scope outerScope, Parser parser) {
    super(kind, 8, parser);
    this.outerScope = outerScope;
    // Only method scopes capture type parameters, taken from the method the parser is in when the
    // scope is created.
    if (kind == SC_METHOD && parser != null && parser.currentMethodSymbol != null)
      typeParameters = parser.currentMethodSymbol.typeParameters;
  }

  private Symbol typeParameter(Symbol s, Identifier identifier) {
    // Type parameters are searched only when s is still null; identifiers are compared by
    // reference and the first match wins.
    for (TypeParameterList l = typeParameters; l != null && s == null; l = l.next)
      if (l.typeParameter.identifier == identifier)
        s = l.typeParameter;
    return s;
  }

  Symbol lookupSymbol(Identifier identifier, boolean useProtected) {
    Symbol s = typeParameter(lookupSymbolInScope(identifier, false), identifier);
    if (s == null && outerScope != null)
      s = outerScope.lookupSymbol(identifier, useProtected);
    return ImportSymbol.unwrap(s);
  }

  Symbol lookupSpecificSymbol(Identifier identifier, int flags, boolean useProtected) {
    Symbol s = lookupSpecificSymbolInScope(identifier, flags, false);
    // Type parameters take part only when flag bit 32 is requested.
    if ((flags & 32) != 0)
      s = typeParameter(s, identifier);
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
