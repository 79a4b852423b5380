package oracle.ojc.compiler;

import java.util.ArrayList;

final class TryStatement extends Statement
{
  StatementList tryStatements;
  ArrayList catchParameters;
  ArrayList catchStatements;
  StatementList finallyStatements;

  TryStatement(StatementList parent, int pos, StatementList tryStatements, ArrayList catchParameters, ArrayList catchStatements, StatementList finallyStatements) {
    super(parent, pos, (byte)17);
    this.tryStatements = tryStatements;
    this.catchParameters = catchParameters;
    this.catchStatements = catchStatements;
    this.finallyStatements = finallyStatements;
    if (tryStatements != null)
      tryStatements.parent = this;
    if (finallyStatements != null)
      finallyStatements.parent = this;
    for (Object catchList : catchStatements)
      ((StatementList)catchList).parent = this;
  }

  void resolveAndCheck(Parser parser) {
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
