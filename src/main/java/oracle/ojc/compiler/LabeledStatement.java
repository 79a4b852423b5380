/*
 * Checks and compiles a labeled statement. It rejects a label that repeats an enclosing one,
 * pushes a switch/loop entry carrying the label while the body is checked, then merges the body's
 * result with the entry's exit state.
 */
package oracle.ojc.compiler;

final class LabeledStatement extends Statement
{
  Identifier label;
  StatementList body;

  LabeledStatement(StatementList parent, int pos, Identifier label, StatementList body) {
    super(parent, pos, (byte)12);
    this.label = label;
    this.body = own(body);
  }

  void resolveAndCheck(Parser parser) {
    // Labels are compared by reference (==).
    for (SwitchLoopList e = parser.innerSwitchLoop; e != null; e = e.outerSwitchLoop)
      if (e.label == label)
        parser.error(Message.errorDuplicateVariable, pos, false, label.toString());
    SwitchLoopList entry = SwitchLoopList.push(parser, this);
    entry.label = label;
    boolean bodyCompletes = check(parser, body);
    entry.pop(parser);
    parser.defSet = entry.exitSet(parser, bodyCompletes ? parser.defSet : null);
    // The statement completes if the body does, or if some break recorded a breakDefSet on this
    // entry.
    completes = bodyCompletes || entry.breakDefSet != null;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    // A fresh breakLabel is made before the body is generated and placed after it.
    breakLabel = new Label();
    body.generateByteCode(bcg);
    bcg.setLabel(breakLabel);
  }
}
