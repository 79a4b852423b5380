/*
 * Represents a name that already resolved to a class or a package. Checking returns the node
 * unchanged, and it is never expected to reach bytecode generation.
 */
package oracle.ojc.compiler;

/** A qualifier that names a class (type) or a package (packageSymbol). */
final class TypeNameExpression extends Expression
{
  PackageSymbol packageSymbol;

  TypeNameExpression(int pos, TypeSymbol type) {
    super(EK_IDENTIFIER, pos);
    setType(type);
  }

  TypeNameExpression(int pos, PackageSymbol packageSymbol) {
    super(EK_IDENTIFIER, pos);
    this.packageSymbol = packageSymbol;
    // A package has no type, so errorSymbol stands in for one, and errorName reports the package
    // instead.
    setType(TypeSymbol.errorSymbol);
  }

  String errorName() {
    return packageSymbol != null ? packageSymbol.errorName() : getType().errorName();
  }

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    assert false;
  }
}
