package oracle.ojc.compiler;

final class ForEachStatement extends Statement
{
  LocalVariableSymbol variable;
  Expression iterable;
  StatementList body;

  ForEachStatement(StatementList parent, int pos, LocalVariableSymbol variable, Expression iterable, StatementList body) {
    super(parent, pos, (byte)11);
    this.variable = variable;
    this.iterable = iterable;
    this.body = body;
    if (body != null)
      body.parent = this;
  }

  void resolveAndCheck(Parser parser) {
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
