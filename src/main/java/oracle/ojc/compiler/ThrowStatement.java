package oracle.ojc.compiler;

final class ThrowStatement extends Statement
{
  Expression expr;

  ThrowStatement(StatementList parent, int pos, Expression expr) {
    super(parent, pos, (byte)16);
    this.expr = expr;
  }

  void resolveAndCheck(Parser parser) {
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
