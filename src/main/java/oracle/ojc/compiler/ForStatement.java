/*
 * Checks and compiles a basic for loop, giving init variables their own block scope. Checking
 * follows definite assignment through the condition, body, continue points and updates, and
 * decides whether the loop can complete. Generation emits init, a labelled head with the condition
 * test, the body, the updates and a jump back. When the condition is constant false, only init is
 * emitted.
 */
package oracle.ojc.compiler;

import java.util.BitSet;

final class ForStatement extends Statement
{
  StatementList init;
  Expression condition;
  ExpressionList update;
  StatementList body;
  /** the update expressions as expression statements, made when checking */
  StatementList updateStatements;
  Scope scope;

  ForStatement(StatementList parent, int pos, StatementList init, Expression condition, ExpressionList update, StatementList body) {
    super(parent, pos, (byte)10);
    this.init = own(init);
    this.condition = condition;
    this.update = update;
    this.body = own(body);
  }

  void resolveAndCheck(Parser parser) {
    MethodContext ctx = MethodContext.get(parser);
    Scope savedScope = parser.currentScope;
    int savedSlot = ctx.nextLocalSlot;
    parser.currentScope = scope = new BlockScope(Scope.SC_BLOCK, savedScope, parser);
    if (init != null) {
      init.scope = scope;
      init.checkStatements(parser);
    }
    BitSet[] sets;
    // With no condition, the body starts from the current state and there is no false-branch set.
    if (condition != null) {
      condition = checkCondition(parser, condition);
      sets = conditionSets(parser, condition);
    }
    else
      sets = new BitSet[] {(BitSet)parser.defSet.clone(), null};
    SwitchLoopList loop = SwitchLoopList.push(parser, this);
    parser.defSet = sets[0];
    WhileStatement.checkBody(parser, condition, body);
    // The updates are checked with the state that reaches continue: the end of the body if it can
    // complete, together with any continue statements.
    parser.defSet = loop.continueSet(parser, body.canComplete);
    if (update != null) {
      // Each update expression is wrapped as an expression statement, so it is checked and emitted
      // like an ordinary statement.
      updateStatements = new StatementList(this);
      updateStatements.scope = scope;
      for (ExpressionList u = update; u != null; u = u.next)
        new ExpressionStatement(updateStatements, u.expr.pos, u.expr);
      updateStatements.checkStatements(parser);
    }
    loop.pop(parser);
    // A missing or constant-true condition exits only through break. The exit state then comes
    // from breaks alone, and the loop completes only if some break was recorded.
    boolean infinite = condition == null || isConstant(condition, true);
    parser.defSet = loop.exitSet(parser, infinite ? null : sets[1]);
    completes = !infinite || loop.breakDefSet != null;
    parser.currentScope = savedScope;
    ctx.nextLocalSlot = savedSlot;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    breakLabel = new Label();
    continueLabel = new Label();
    if (init != null)
      init.generateByteCode(bcg);
    // A constant-false condition emits no loop at all; init still runs for its side effects.
    if (condition == null || !isConstant(condition, false)) {
      Label top = new Label();
      bcg.setLabel(top);
      // The loop head is a jump target, so the operand stack height is reset there.
      bcg.setOpStackHeight(0);
      // A constant-true condition needs no test at the head.
      if (condition != null && !condition.isConstantBooleanExpression()) {
        bcg.addLineNumber(condition.pos);
        condition.generateByteCodeBranch(bcg, breakLabel, true);
      }
      body.generateByteCode(bcg);
      bcg.setLabel(continueLabel);
      if (updateStatements != null)
        updateStatements.generateByteCode(bcg);
      bcg.generateBranch_goto(top);
      bcg.setLabel(breakLabel);
    }
    StatementList.endScope(bcg, scope);
  }
}
