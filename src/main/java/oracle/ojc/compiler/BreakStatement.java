package oracle.ojc.compiler;

import java.util.ArrayList;

/** break (kind 13) or continue (kind 14). */
final class BreakStatement extends Statement
{
  Identifier label;
  /** the statement left (loop, switch or labeled statement), or the loop continued */
  Statement target;
  /** the try-finally and synchronized statements left on the way, inner first */
  Statement[] exits;

  BreakStatement(StatementList parent, int pos, Identifier label, byte kind) {
    super(parent, pos, kind);
    this.label = label;
  }

  void resolveAndCheck(Parser parser) {
    // A break or continue never completes normally.
    completes = false;
    boolean isContinue = kind == 14;
    ArrayList list = new ArrayList();
    SwitchLoopList e = findTarget(parser, label, isContinue, list);
    if (e == null && label != null)
      parser.error(Message.errorUndefinedLabel, pos, false, label.toString());
    else if (e == null || isContinue && !isLoopKind(e.stmt.kind))
      parser.error(isContinue ? Message.errorContinueOutsideLoop : Message.errorBreakOutsideLoop, pos, false);
    else {
      target = e.stmt;
      // Definite assignment at the target is the intersection over all jumps to it.
      if (isContinue)
        e.contDefSet = and(e.contDefSet, parser.defSet);
      else
        e.breakDefSet = and(e.breakDefSet, parser.defSet);
      exits = (Statement[])list.toArray(new Statement[list.size()]);
    }
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    // The left try-finally and synchronized statements are exited, inner first, before the goto.
    int[][] gaps = generateExits(bcg, exits);
    bcg.generateBranch_goto(kind == 14 ? target.continueLabel : target.breakLabel);
    endJump(bcg, gaps);
  }
}
