package oracle.ojc.compiler;

final class LocalClassStatement extends Statement
{
  InnerClassSymbol localClass;

  LocalClassStatement(StatementList parent, int pos, InnerClassSymbol localClass) {
    super(parent, pos, (byte)20);
    this.localClass = localClass;
  }

  void resolveAndCheck(Parser parser) {
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
