/*
 * Checks and compiles if statements. Checking splits definite assignment by the condition, checks
 * each branch from its own state, then merges the results. Generation drops the dead branch of a
 * constant condition.
 */
package oracle.ojc.compiler;

import java.util.BitSet;

final class IfStatement extends Statement
{
  Expression condition;
  StatementList thenStatements;
  StatementList elseStatements;

  IfStatement(StatementList parent, int pos, Expression condition, StatementList thenStatements, StatementList elseStatements) {
    super(parent, pos, (byte)4);
    this.condition = condition;
    this.thenStatements = own(thenStatements);
    this.elseStatements = own(elseStatements);
  }

  void resolveAndCheck(Parser parser) {
    condition = checkCondition(parser, condition);
    BitSet[] sets = conditionSets(parser, condition);
    // The possible-assignment and use sets are saved, so the else branch starts from the state
    // before the then branch.
    BitSet pos0 = (BitSet)parser.posSet.clone(), use0 = (BitSet)parser.useSet.clone();
    boolean suspend = parser.suspendDataFlowChecking;
    parser.defSet = sets[0];
    // Under a constant-false condition the then branch never runs, so data-flow errors are not
    // reported inside it; the else branch is handled the same way for constant true.
    parser.suspendDataFlowChecking = suspend || isConstant(condition, false);
    boolean thenCompletes = check(parser, thenStatements);
    parser.suspendDataFlowChecking = suspend;
    BitSet defThen = parser.defSet, posThen = parser.posSet, useThen = parser.useSet;
    parser.defSet = sets[1];
    parser.posSet = pos0;
    parser.useSet = use0;
    parser.suspendDataFlowChecking = suspend || isConstant(condition, true);
    boolean elseCompletes = check(parser, elseStatements);
    parser.suspendDataFlowChecking = suspend;
    // After the if, a variable is definitely assigned only when both paths assign it, but possibly
    // assigned or used when either path does.
    parser.defSet.and(defThen);
    parser.posSet.or(posThen);
    parser.useSet.or(useThen);
    completes = thenCompletes || elseCompletes;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    if (condition.isConstantBooleanExpression()) {
      StatementList list = condition.getConstantBooleanExpressionValue() ? thenStatements : elseStatements;
      if (list != null)
        list.generateByteCode(bcg);
      return;
    }
    Label elseLabel = new Label();
    condition.generateByteCodeBranch(bcg, elseLabel, true);
    thenStatements.generateByteCode(bcg);
    if (elseStatements != null) {
      Label end = new Label();
      // No goto is emitted after a then branch that cannot complete, such as one ending in return.
      if (thenStatements.canComplete)
        bcg.generateBranch_goto(end);
      bcg.setLabel(elseLabel);
      elseStatements.generateByteCode(bcg);
      bcg.setLabel(end);
    }
    else
      bcg.setLabel(elseLabel);
  }
}
