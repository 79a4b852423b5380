package oracle.ojc.compiler;

final class SynchronizedStatement extends Statement
{
  Expression lock;
  StatementList body;

  SynchronizedStatement(StatementList parent, int pos, Expression lock, StatementList body) {
    super(parent, pos, (byte)18);
    this.lock = lock;
    this.body = body;
    if (body != null)
      body.parent = this;
  }

  void resolveAndCheck(Parser parser) {
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
