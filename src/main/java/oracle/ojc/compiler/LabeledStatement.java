package oracle.ojc.compiler;

final class LabeledStatement extends Statement
{
  Identifier label;
  StatementList body;

  LabeledStatement(StatementList parent, int pos, Identifier label, StatementList body) {
    super(parent, pos, (byte)12);
    this.label = label;
    this.body = body;
    if (body != null)
      body.parent = this;
  }

  void resolveAndCheck(Parser parser) {
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
