package oracle.ojc.compiler;

final class AssertStatement extends Statement
{
  Expression condition;
  Expression message;

  AssertStatement(StatementList parent, int pos, Expression condition, Expression message) {
    super(parent, pos, (byte)19);
    this.condition = condition;
    this.message = message;
  }

  void resolveAndCheck(Parser parser) {
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
