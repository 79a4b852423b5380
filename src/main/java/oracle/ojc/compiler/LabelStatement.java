package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class LabelStatement extends Statement
{
  LabelStatement(StatementList parent, int pos, byte kind, Label label) {
    super(parent, pos, kind);
  }

  void resolveAndCheck(Parser parser) {
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
