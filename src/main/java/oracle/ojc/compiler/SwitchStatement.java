package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class SwitchStatement extends Statement
{
  Expression switchExpr;

  EnumMapClassSymbol emc;

  StatementList bodyStatements;

  SwitchStatement(StatementList parent, int pos, Expression switchExpr, StatementList bodyStatements) {
    super(parent, pos, (byte)7);
    this.switchExpr = switchExpr;
    this.bodyStatements = bodyStatements;
    bodyStatements.parent = this;
  }

  void resolveAndCheck(Parser parser) {
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
