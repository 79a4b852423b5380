package oracle.ojc.compiler;

/**
 * The scope of a method body (SC_METHOD) or a block (SC_BLOCK): local variables and local classes.
 */
final class BlockScope extends Scope
{
  Scope outerScope;

  BlockScope(byte kind, Scope outerScope, Parser parser) {
    super(kind, 8, parser);
    this.outerScope = outerScope;
  }

  Symbol lookupSymbol(Identifier identifier, boolean useProtected) {
    return null;
  }

  Symbol lookupSpecificSymbol(Identifier identifier, int flags, boolean useProtected) {
    return null;
  }

  String errorName() {
    return "";
  }

  boolean isSubScopeOf(Scope scope) {
    return false;
  }

  Scope getOuterScope() {
    return outerScope;
  }
}
