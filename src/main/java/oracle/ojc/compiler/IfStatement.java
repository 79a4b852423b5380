package oracle.ojc.compiler;

final class IfStatement extends Statement
{
  Expression condition;
  StatementList thenStatements;
  StatementList elseStatements;

  IfStatement(StatementList parent, int pos, Expression condition, StatementList thenStatements, StatementList elseStatements) {
    super(parent, pos, (byte)4);
    this.condition = condition;
    this.thenStatements = thenStatements;
    this.elseStatements = elseStatements;
    if (thenStatements != null)
      thenStatements.parent = this;
    if (elseStatements != null)
      elseStatements.parent = this;
  }

  void resolveAndCheck(Parser parser) {
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
