package oracle.ojc.compiler;

final class LocalVariableStatement extends Statement
{
  LocalVariableSymbol variable;
  Expression initializer;

  LocalVariableStatement(StatementList parent, int pos, LocalVariableSymbol variable, Expression initializer) {
    super(parent, pos, (byte)3);
    this.variable = variable;
    this.initializer = initializer;
  }

  void resolveAndCheck(Parser parser) {
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
