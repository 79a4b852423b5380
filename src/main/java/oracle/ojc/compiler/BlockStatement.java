package oracle.ojc.compiler;

final class BlockStatement extends Statement
{
  StatementList statements;

  BlockStatement(StatementList parent, int pos, StatementList statements) {
    super(parent, pos, (byte)2);
    this.statements = statements;
    if (statements != null)
      statements.parent = this;
  }

  void resolveAndCheck(Parser parser) {
    if (statements != null) {
      statements.resolveAndCheck(parser);
      completes = statements.canComplete;
    }
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    if (statements != null)
      statements.generateByteCode(bcg);
  }
}
