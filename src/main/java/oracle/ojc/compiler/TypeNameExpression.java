package oracle.ojc.compiler;

/**
 * A name that denotes a class (type set) or a package (packageSymbol set); it only occurs as the
 * qualifier of a static member, a member class or a subpackage.
 */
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
