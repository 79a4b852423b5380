package oracle.ojc.compiler;

final class ContinueStatement extends Statement
{
  Identifier label;

  ContinueStatement(StatementList parent, int pos, Identifier label) {
    super(parent, pos, (byte)14);
    this.label = label;
  }

  void resolveAndCheck(Parser parser) {
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
