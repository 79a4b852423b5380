package oracle.ojc.compiler;

import java.util.HashMap;

/** The outermost scope: the top-level packages, created on demand from the class and source paths. */
final class GlobalScope extends StorageScope
{
  /** The unnamed package (not entered in the table). */
  PackageSymbol unnamedPackage;
  /** Class-file nested classes by internal name ("java/util/Map$Entry"). */
  HashMap<String, RawClassSymbol> nestedClasses = new HashMap<String, RawClassSymbol>();

  GlobalScope(Parser parser) {
    super(SC_GLOBAL, 16, parser);
  }

  Symbol lookupSymbol(Identifier identifier, boolean useProtected) {
    Symbol s = lookupSymbolInScope(identifier, false);
    // An entered symbol is unwrapped from its import; a name not found is tried as a top-level
    // package.
    return s != null ? ImportSymbol.unwrap(s) : lookupPackage(null, identifier);
  }

  Symbol lookupSpecificSymbol(Identifier identifier, int flags, boolean useProtected) {
    Symbol s = lookupSpecificSymbolInScope(identifier, flags, false);
    if (s != null)
      return ImportSymbol.unwrap(s);
    // Only lookups that accept packages (flag 16, the same flag lookupPackage uses) fall back to
    // the paths.
    return (flags & 16) != 0 ? lookupPackage(null, identifier) : null;
  }

  /** The package identifier in parent (null = top level), entered when the paths have it; else null. */
  PackageSymbol lookupPackage(PackageSymbol parent, Identifier identifier) {
    StorageScope scope = parent == null ? this : parent.packageScope;
    PackageSymbol p = (PackageSymbol)scope.lookupSpecificSymbolInScope(identifier, 16, false);
    if (p == null) {
      p = new PackageSymbol(0, identifier, new PackageScope(parser, scope));
      // A package that no path has is not entered, so a later lookup of the same name checks the
      // paths again.
      if (parser.options.findClassesInPackage(p) == null && parser.options.findSourcesInPackage(p) == null)
        return null;
      scope.enterSymbol(p);
    }
    // readPackage runs on every lookup, also for packages that were already entered.
    p.packageScope.readPackage();
    return p;
  }

  /** The package of a dotted name ("" = unnamed package), creating it when absent. */
  PackageSymbol getPackage(String dottedName) {
    if (dottedName.length() == 0) {
      if (unnamedPackage == null) {
        PackageScope ps = new PackageScope(parser, this);
        // The unnamed package is made once and kept out of the table, so no identifier lookup
        // finds it.
        unnamedPackage = new PackageSymbol(0, Identifier.getIdentifier(""), ps);
      }
      return unnamedPackage;
    }
    StorageScope scope = this;
    PackageSymbol p = null;
    // Each segment is looked up in the package before it, so "java.util" finds java at the top
    // level and then util inside java.
    for (String part : dottedName.split("\\.")) {
      p = UnresolvedClassSymbol.lookupPackage(parser, scope, Identifier.getIdentifier(part));
      scope = p.packageScope;
    }
    return p;
  }

  /** Whether ps (read first) has a class, as import ps.* needs. */
  static boolean hasClass(PackageScope ps) {
    ps.readPackage();
    for (Symbol s : (Symbol[])ps.symbolTable)
      for (; s != null; s = s.nextHashed)
        if ((s.kind & 0x24) == 32)
          return true;
    return false;
  }

  String errorName() {
    return "";
  }

  boolean isSubScopeOf(Scope scope) {
    // The global scope is outermost, so it is a sub-scope of itself only.
    return scope == this;
  }

  Scope getOuterScope() {
    return null;
  }
}
