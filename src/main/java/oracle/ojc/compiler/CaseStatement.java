/*
 * Checks a case label. It finds the nearest enclosing switch on the parser's switch/loop chain,
 * resolves the label expression into an int caseValue, registers the statement with that switch
 * and resets the parser's defSet and posSet for the code that follows. Enum constants are looked
 * up by simple name in the switch's enum class and numbered by the switch's emc. Other labels must
 * be constants that fit the switch type. When the expression is null, only the state reset runs.
 */
package oracle.ojc.compiler;

import java.util.BitSet;

final class CaseStatement
extends LabelStatement {
	/*-----------------------------------------------------------
	| instance variables
	|----------------------------------------------------------*/
	Expression caseExpr;
	/**
	 * Int value of the label: the char or int constant, or the number the switch's emc gives an
	 * enum constant.
	 */
	int caseValue;
	/*-----------------------------------------------------------
	| instance methods
	|----------------------------------------------------------*/
	CaseStatement(StatementList parent, int pos, Expression caseExpr) {
		super(parent, pos, (byte) 5, new Label());
		this.caseExpr = caseExpr;
	}

	void resolveAndCheck(Parser parser) {
		SwitchLoopList switchLoop = parser.innerSwitchLoop;
		// Loop entries have no switchStmt, so they are skipped to reach the innermost switch.
		while (switchLoop != null && switchLoop.switchStmt == null)
			switchLoop = switchLoop.outerSwitchLoop;
		if (switchLoop == null)
			parser.error(Message.errorOrphanedSymbol, pos, false, "case");
		else {
			Expression caseExpr = this.caseExpr;
			// The expression field is cleared here and never set again; only caseValue keeps the
			// label's value.
			this.caseExpr = null;
			if (caseExpr != null) {
				int pos = caseExpr.pos;
				Expression originalCaseExpr = caseExpr;
				TypeSymbol switchType = switchLoop.switchStmt.switchExpr.getType();
				if (switchType.isEnum() && caseExpr instanceof FieldExpression) {
					FieldExpression fieldExpr = (FieldExpression)caseExpr;
					// An enum label must be a bare unresolved name such as RED; a qualified or
					// instance form such as Color.RED is rejected.
					if (fieldExpr.qualification != null || fieldExpr.thisArgument != null || !(fieldExpr.field instanceof UnresolvedSymbol) || ((UnresolvedSymbol)fieldExpr.field).qualifierList != null) {
						parser.error(Message.errorQualifiedEnumCaseLabel, pos, false);
						caseExpr = ErrorExpression.errorExpression;
					}
					else {
						// The name is looked up directly in the enum class scope, so the constant
						// need not be in scope at the label.
						Symbol enumConstSymbol = ((ClassSymbol)switchType).getClassScope().lookupSpecificSymbolInScope(fieldExpr.field.identifier, 2, true);
						if (enumConstSymbol != null) {
							fieldExpr.field = enumConstSymbol;
							fieldExpr.setType(switchType);
						}
						else
							caseExpr = caseExpr.resolveAndCheck(parser);
					}
				}
				else
					caseExpr = caseExpr.resolveAndCheck(parser);
				TypeSymbol caseType = caseExpr.getType();
				// A type failing the typeClass & 4 test is accepted only if it is the switch's own
				// enum type.
				if ((caseType.typeClass & 4) == 0) {
					if (!caseType.isEnum()) {
						parser.error(Message.errorIncompatibleTypes, pos, caseType.isErroneous(), caseType.errorName(), "int");
						return;
					}
					if (!caseType.equalTo(switchType)) {
						parser.error(Message.errorIncompatibleTypes, pos, false, caseType.errorName(), switchType.errorName());
						return;
					}
				}
				if (caseType.isEnum()) {
					if (caseExpr instanceof FieldExpression) {
						FieldSymbol field = (FieldSymbol)((FieldExpression)caseExpr).field;
						// Only fields with access flag 0x4000 yield a value; any other field is
						// reported as not constant.
						if ((field.access & 0x4000) == 0)
							parser.error(Message.errorConstantRequired, this.pos, false);
						else {
							caseValue = switchLoop.switchStmt.emc.getEnumConst(((ClassSymbol)caseType).getClassSymbol(), field);
						}
					}
					else
						parser.error(Message.errorConstantRequired, this.pos, false);
				}
				else {
					// A constant reached through an instance, such as obj.MAX, is rejected even
					// though its value resolved to a constant.
					if (caseExpr.kind != Expression.EK_CONSTANT || originalCaseExpr instanceof FieldExpression && ((FieldExpression)originalCaseExpr).thisArgument != null) {
						// An error has already been reported, so no second error is raised.
						if (caseExpr.kind != Expression.EK_ERROR)
 							parser.error(Message.errorConstantRequired, this.pos, false);
						return;
					}
					if (caseExpr.getType().typeKind == 4)
						caseValue = ((CharConstantExpression)caseExpr).cval;
					else
						caseValue = ((IntConstantExpression)caseExpr).ival;
					// the case value must fit the type of the switch expression
					switch (switchType.typeKind) {
					case 3:
						if (caseValue < Byte.MIN_VALUE || Byte.MAX_VALUE < caseValue)
							parser.error(Message.errorIncompatibleTypes, pos, false, caseType.errorName(), switchType.errorName());
						break;
					case 5:
						if (caseValue < Short.MIN_VALUE || Short.MAX_VALUE < caseValue)
							parser.error(Message.errorIncompatibleTypes, pos, false, caseType.errorName(), switchType.errorName());
						break;
					case 4:
						if (caseValue < 0 || 0xFFFF < caseValue)
							parser.error(Message.errorIncompatibleTypes, pos, false, caseType.errorName(), switchType.errorName());
						break;
					}
				}
				// The label is recorded even after a range error, and a label that is not directly
				// in the switch body is recorded but reported as orphaned.
				switchLoop.caseStmts.add(this);
				if (switchLoop.switchStmt.bodyStatements != parent)
					parser.error(Message.errorOrphanedSymbol, this.pos, false, "case");
			}
			// Control can enter here straight from the switch, so each label starts from the
			// switch's saved defSet.
			parser.defSet = (BitSet)switchLoop.defSet.clone();
			if (prev != null) {
				// If the previous statement cannot complete normally, posSet is also restored from
				// the switch. Otherwise a fall-through warning is given, unless that statement is
				// another case (kind 5) or a kind 6 statement.
				if (!prev.canReachNextStatement(false))
					parser.posSet = (BitSet)switchLoop.posSet.clone();
				else {
					if (prev.kind != 5 && prev.kind != 6)
						parser.warning(null, Message.warningFallThrough, prev.pos);
				}
			}
		}
	}

}
