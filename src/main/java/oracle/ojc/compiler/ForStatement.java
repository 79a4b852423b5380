package oracle.ojc.compiler;

final class ForStatement extends Statement
{
  StatementList init;
  Expression condition;
  ExpressionList update;
  StatementList body;

  ForStatement(StatementList parent, int pos, StatementList init, Expression condition, ExpressionList update, StatementList body) {
    super(parent, pos, (byte)10);
    this.init = init;
    this.condition = condition;
    this.update = update;
    this.body = body;
    if (init != null)
      init.parent = this;
    if (body != null)
      body.parent = this;
  }

  void resolveAndCheck(Parser parser) {
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
