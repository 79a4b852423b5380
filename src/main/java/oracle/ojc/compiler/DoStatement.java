package oracle.ojc.compiler;

final class DoStatement extends Statement
{
  StatementList body;
  Expression condition;

  DoStatement(StatementList parent, int pos, StatementList body, Expression condition) {
    super(parent, pos, (byte)9);
    this.body = body;
    this.condition = condition;
    if (body != null)
      body.parent = this;
  }

  void resolveAndCheck(Parser parser) {
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
