/*
 * Places a switch label's position in the code and, for default, checks that it sits in the
 * nearest switch's body, is the only default there, and how control reaches it. Generation only
 * calls setLabel, which fixes the label's pc and patches the branches already recorded against it.
 */
package oracle.ojc.compiler;

/** A switch label: CaseStatement (kind 5) or default (kind 6). The label marks its code position. */
class LabelStatement extends Statement
{
  Label label;

  LabelStatement(StatementList parent, int pos, byte kind, Label label) {
    super(parent, pos, kind);
    this.label = label;
  }

  /** default: */
  void resolveAndCheck(Parser parser) {
    // Loop entries have no switchStmt, so they are skipped to reach the innermost switch.
    SwitchLoopList switchLoop = parser.innerSwitchLoop;
    while (switchLoop != null && switchLoop.switchStmt == null)
      switchLoop = switchLoop.outerSwitchLoop;
    // A default inside a nested block has a different parent than the switch body, so it is
    // reported as orphaned.
    if (switchLoop == null || switchLoop.switchStmt.bodyStatements != parent) {
      parser.error(Message.errorOrphanedSymbol, pos, false, "default");
      return;
    }
    if (switchLoop.defaultStmt != null)
      parser.error(Message.errorDuplicateCaseLabel, pos, false, "default");
    switchLoop.defaultStmt = this;
    // The switch can jump straight here, so code after default starts from what was definitely
    // assigned on entering the switch.
    parser.defSet = (java.util.BitSet)switchLoop.defSet.clone();
    if (prev != null) {
      // If the previous statement cannot complete, only the switch's jump reaches here. Otherwise
      // control falls through, which is warned unless prev is itself a label (kinds 5, 6), as in
      // "case 1: default:".
      if (!prev.canReachNextStatement(false))
        parser.posSet = (java.util.BitSet)switchLoop.posSet.clone();
      else if (prev.kind != 5 && prev.kind != 6)
        parser.warning(null, Message.warningFallThrough, prev.pos);
    }
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    bcg.setLabel(label);
  }
}
