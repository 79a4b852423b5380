package oracle.ojc.compiler;

/**
 * The outermost scope: the top-level packages.
 */
final class GlobalScope extends StorageScope
{
  GlobalScope(Parser parser) {
    super(SC_GLOBAL, 16, parser);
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
    return null;
  }
}
