package oracle.ojc.compiler;

final class ReturnStatement extends Statement
{
  Expression expr;

  ReturnStatement(StatementList parent, int pos, Expression expr) {
    super(parent, pos, (byte)15);
    this.expr = expr;
  }

  void resolveAndCheck(Parser parser) {
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
