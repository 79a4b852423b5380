package oracle.ojc.compiler;

import java.util.ArrayList;

final class ContinueStatement extends Statement
{
  Identifier label;
  /** the loop continued */
  Statement target;
  /** the try-finally and synchronized statements left on the way, inner first */
  Statement[] exits;

  ContinueStatement(StatementList parent, int pos, Identifier label) {
    super(parent, pos, (byte)14);
    this.label = label;
  }

  void resolveAndCheck(Parser parser) {
    completes = false;
    ArrayList list = new ArrayList();
    SwitchLoopList e = findTarget(parser, pos, label, true, list);
    if (e == null && label != null)
      parser.error(Message.errorUndefinedLabel, pos, false, label.toString());
    else if (e == null || !isLoopKind(e.stmt.kind))
      parser.error(Message.errorContinueOutsideLoop, pos, false);
    else {
      target = e.stmt;
      e.contDefSet = and(e.contDefSet, parser.defSet);
      exits = (Statement[])list.toArray(new Statement[list.size()]);
    }
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    int[][] gaps = generateExits(bcg, exits);
    bcg.generateBranch_goto(target.continueLabel);
    endJump(bcg, gaps);
  }
}
