/*
 * Represents a package as a symbol tied to its package scope. Builds the dotted full name lazily
 * by walking the outer package scopes, and caches it; the slash form and the error name are both
 * taken from that full name.
 */
package oracle.ojc.compiler;

/** A package; its classes and subpackages are in packageScope. */
class PackageSymbol extends Symbol
{
  PackageScope packageScope;
  private String fullName;

  PackageSymbol(int pos, Identifier identifier, PackageScope packageScope) {
    super(pos, identifier, 16, (short)1);
    this.packageScope = packageScope;
    // The first symbol built for a scope becomes that scope's package symbol; later symbols for
    // the same scope leave it unchanged.
    if (packageScope != null && packageScope.packageSymbol == null)
      packageScope.packageSymbol = this;
  }

  /** "java.lang" ("" for the unnamed package). */
  String getFullName() {
    if (fullName == null) {
      String name = identifier == null ? "" : identifier.toString();
      if (packageScope != null && packageScope.outerScope instanceof PackageScope) {
        PackageSymbol outer = ((PackageScope)packageScope.outerScope).packageSymbol;
        // An outer package with an empty full name (the unnamed package) adds no prefix. For
        // example, outer "java" with identifier "lang" gives "java.lang".
        if (outer != null && outer.getFullName().length() > 0)
          name = outer.getFullName() + "." + name;
      }
      fullName = name;
    }
    return fullName;
  }

  /** "java/lang" ("" for the unnamed package). */
  char[] getInternalName() {
    return getFullName().replace('.', '/').toCharArray();
  }

  String errorName() {
    return getFullName();
  }
}
