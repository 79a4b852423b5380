package oracle.ojc.compiler;

import java.util.ArrayList;

final class BreakStatement extends Statement
{
  Identifier label;
  /** the statement left (loop, switch or labeled statement) */
  Statement target;
  /** the try-finally and synchronized statements left on the way, inner first */
  Statement[] exits;

  BreakStatement(StatementList parent, int pos, Identifier label) {
    super(parent, pos, (byte)13);
    this.label = label;
  }

  void resolveAndCheck(Parser parser) {
    completes = false;
    ArrayList list = new ArrayList();
    SwitchLoopList e = findTarget(parser, pos, label, false, list);
    if (e == null) {
      if (label != null)
        parser.error(Message.errorUndefinedLabel, pos, false, label.toString());
      else
        parser.error(Message.errorBreakOutsideLoop, pos, false);
      return;
    }
    target = e.stmt;
    e.breakDefSet = and(e.breakDefSet, parser.defSet);
    exits = (Statement[])list.toArray(new Statement[list.size()]);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    int[][] gaps = generateExits(bcg, exits);
    bcg.generateBranch_goto(target.breakLabel);
    endJump(bcg, gaps);
  }
}
