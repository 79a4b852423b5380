/*
 * Checks and compiles a do-while loop: the body runs first, and then the condition decides whether
 * to jump back to the top.
 */
package oracle.ojc.compiler;

import java.util.BitSet;

final class DoStatement extends Statement
{
  StatementList body;
  Expression condition;

  DoStatement(StatementList parent, int pos, StatementList body, Expression condition) {
    super(parent, pos, (byte)9);
    this.body = own(body);
    this.condition = condition;
  }

  void resolveAndCheck(Parser parser) {
    SwitchLoopList loop = SwitchLoopList.push(parser, this);
    boolean bodyCompletes = check(parser, body);
    // The condition is reached from the end of the body or from a continue, so its
    // definite-assignment state comes from the loop's continue merge.
    parser.defSet = loop.continueSet(parser, bodyCompletes);
    condition = checkCondition(parser, condition);
    BitSet[] sets = conditionSets(parser, condition);
    loop.pop(parser);
    boolean infinite = isConstant(condition, true);
    // A constant true condition never exits normally, so only breaks feed the state after the
    // loop.
    parser.defSet = loop.exitSet(parser, infinite ? null : sets[1]);
    completes = (bodyCompletes || loop.contDefSet != null) && !infinite || loop.breakDefSet != null;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    breakLabel = new Label();
    continueLabel = new Label();
    Label top = new Label();
    bcg.setLabel(top);
    body.generateByteCode(bcg);
    bcg.setLabel(continueLabel);
    // Code at the continue label starts from an empty operand stack.
    bcg.setOpStackHeight(0);
    if (isConstant(condition, true))
      bcg.generateBranch_goto(top);
    else if (!condition.isConstantBooleanExpression()) {
      bcg.addLineNumber(condition.pos);
      // A constant false condition emits no branch and simply falls through to the break label.
      condition.generateByteCodeBranch(bcg, top, false);
    }
    bcg.setLabel(breakLabel);
  }
}
