package oracle.ojc.compiler;

final class BreakStatement extends Statement
{
  Identifier label;

  BreakStatement(StatementList parent, int pos, Identifier label) {
    super(parent, pos, (byte)13);
    this.label = label;
  }

  void resolveAndCheck(Parser parser) {
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
