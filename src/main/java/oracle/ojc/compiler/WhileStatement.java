/*
 * Checks and emits a while loop: resolveAndCheck types the condition, runs definite assignment
 * through the body via the parser's defSet and decides whether the loop completes;
 * generateByteCode puts the test at continueLabel, then the body and a jump back.
 */
package oracle.ojc.compiler;

import java.util.BitSet;

final class WhileStatement extends Statement
{
  Expression condition;
  StatementList body;

  WhileStatement(StatementList parent, int pos, Expression condition, StatementList body) {
    super(parent, pos, (byte)8);
    this.condition = condition;
    this.body = own(body);
  }

  void resolveAndCheck(Parser parser) {
    condition = checkCondition(parser, condition);
    BitSet[] sets = conditionSets(parser, condition);
    SwitchLoopList loop = SwitchLoopList.push(parser, this);
    parser.defSet = sets[0];
    checkBody(parser, condition, body);
    loop.pop(parser);
    // With a constant-true condition only a break leaves the loop, so no fall-out set is passed to
    // exitSet and completion needs a recorded break.
    boolean infinite = isConstant(condition, true);
    parser.defSet = loop.exitSet(parser, infinite ? null : sets[1]);
    completes = !infinite || loop.breakDefSet != null;
  }

  /** Checks a loop body; it is unreachable when the condition is constant false. */
  static void checkBody(Parser parser, Expression condition, StatementList body) {
    boolean suspend = parser.suspendDataFlowChecking;
    if (condition != null && isConstant(condition, false)) {
      parser.error(Message.errorUnreachable, body.first != null ? body.first.pos : condition.pos, false);
      parser.suspendDataFlowChecking = true;
    }
    body.resolveAndCheck(parser);
    // Restoring here keeps suspension from outlasting an unreachable body.
    parser.suspendDataFlowChecking = suspend;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    breakLabel = new Label();
    continueLabel = new Label();
    if (isConstant(condition, false))
      return;
    bcg.setLabel(continueLabel);
    // A constant-false condition returned above, so a constant here is true and no test is
    // emitted.
    if (!condition.isConstantBooleanExpression())
      condition.generateByteCodeBranch(bcg, breakLabel, true);
    body.generateByteCode(bcg);
    bcg.generateBranch_goto(continueLabel);
    bcg.setLabel(breakLabel);
  }
}
