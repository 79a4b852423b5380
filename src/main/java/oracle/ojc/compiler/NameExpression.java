package oracle.ojc.compiler;

/**
 * A simple name, or a name selected from a qualifier (a.b, expr.f, a.b.length); resolveAndCheck
 * replaces it with a local, field, array length or class reference.
 */
final class NameExpression extends Expression
{
  Expression qualifier;
  Identifier identifier;

  NameExpression(int pos, Expression qualifier, Identifier identifier) {
    super(EK_IDENTIFIER, pos);
    this.qualifier = qualifier;
    this.identifier = identifier;
  }

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
