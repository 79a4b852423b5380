package oracle.ojc.compiler;

final class WhileStatement extends Statement
{
  Expression condition;
  StatementList body;

  WhileStatement(StatementList parent, int pos, Expression condition, StatementList body) {
    super(parent, pos, (byte)8);
    this.condition = condition;
    this.body = body;
    if (body != null)
      body.parent = this;
  }

  void resolveAndCheck(Parser parser) {
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
