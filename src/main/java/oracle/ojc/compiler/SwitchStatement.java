/*
 * Checks and compiles a switch statement. resolveAndCheck accepts a selector whose typeClass has
 * bit 4. From source 150 it also accepts an unboxable wrapper, and an enum when source and target
 * are both at least 150. The body is checked with a SwitchLoopList entry pushed, which collects
 * the case labels and the default label; duplicate case values are then reported. generateByteCode
 * loads the selector, for an enum through the map class's int array indexed by ordinal. It then
 * emits a tableswitch or lookupswitch over the collected cases, followed by the body and the break
 * label.
 */
package oracle.ojc.compiler;

import java.util.*;

class SwitchStatement extends Statement
{
  Expression switchExpr;

  EnumMapClassSymbol emc;

  StatementList bodyStatements;

  /** the case labels (CaseStatement) and default label, found when checking */
  ArrayList caseStmts;
  LabelStatement defaultStmt;

  SwitchStatement(StatementList parent, int pos, Expression switchExpr, StatementList bodyStatements) {
    super(parent, pos, (byte)7);
    this.switchExpr = switchExpr;
    this.bodyStatements = own(bodyStatements);
  }

  void resolveAndCheck(Parser parser) {
    parser.assignmentContext = null;
    switchExpr = switchExpr.resolveAndCheck(parser);
    TypeSymbol type = typeOf(switchExpr);
    if (!type.isErroneous()) {
      if (type.isEnum()) {
        // If either version is below 150, the selector is reported as incompatible with int and
        // replaced by the error expression.
        if (parser.options.sourceJDKVersion < 150 || parser.options.targetJDKVersion < 150) {
          parser.error(Message.errorIncompatibleTypes, switchExpr.pos, false, type.errorName(), "int");
          switchExpr = ErrorExpression.errorExpression;
        }
        else
          emc = EnumMapClassSymbol.getEnumMapClass(parser, parser.currentClassSymbol);
      }
      else if ((type.typeClass & 4) == 0) {
        TypeSymbol prim = parser.options.sourceJDKVersion >= 150 && type.isReferenceType() ? BoxingExpression.getPrimitiveType(parser, type) : null;
        if (prim != null && (prim.typeClass & 4) != 0)
          switchExpr = switchExpr.promoteType(parser, prim);
        else
          parser.error(Message.errorIncompatibleTypes, switchExpr.pos, false, type.errorName(), "int");
      }
    }
    // The entry must be pushed while the body is checked so that labels and breaks inside find
    // this switch. caseStmts is shared with the entry, so labels collect straight into this
    // statement's list.
    SwitchLoopList entry = SwitchLoopList.push(parser, this);
    entry.switchStmt = this;
    entry.caseStmts = caseStmts = new ArrayList();
    bodyStatements.resolveAndCheck(parser);
    entry.pop(parser);
    defaultStmt = entry.defaultStmt;
    // duplicate labels
    HashMap<Integer, CaseStatement> seen = new HashMap<Integer, CaseStatement>();
    for (Object o : caseStmts) {
      CaseStatement c = (CaseStatement)o;
      // HashMap.put returns the earlier mapping, so every repeat of a value after the first is
      // reported at its own position.
      if (seen.put(c.caseValue, c) != null)
        parser.error(Message.errorDuplicateCaseLabel, c.pos, false, String.valueOf(c.caseValue));
    }
    // Without a default the selector can skip the whole body. The state on entry is therefore
    // intersected in: a variable assigned in every case is still not definitely assigned after
    // such a switch.
    BitSet normal = bodyStatements.canComplete ? parser.defSet : null;
    if (defaultStmt == null)
      normal = and(normal, entry.defSet);
    parser.defSet = entry.exitSet(parser, normal);
    // The switch completes if the body falls off its end, if there is no default, or if some break
    // targets it.
    completes = bodyStatements.canComplete || defaultStmt == null || entry.breakDefSet != null;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    breakLabel = new Label();
    // Labels are made fresh on every generation, because a statement inside a finally block is
    // generated again each time the finally is inlined.
    for (Statement s = bodyStatements.first; s != null; s = s.next)
      if (s.kind == 5 || s.kind == 6)
        ((LabelStatement)s).label = new Label();
    ConstantPool cp = bcg.constantPool;
    // For an enum, the selector becomes an element of the map class's int array, indexed by the
    // constant's ordinal. The case values are therefore those array entries.
    if (emc != null) {
      RawClassSymbol enumClass = ((ClassSymbol)switchExpr.getType()).getClassSymbol();
      bcg.generate_8_16((byte)0xb2, cp.enterConstantPoolFieldRef(emc.getInternalName(), emc.getMapName(enumClass), "[I".toCharArray()));
      bcg.incOpStackHeight(1);
      switchExpr.generateByteCode(bcg);
      bcg.generateInvoke((byte)0xb6, cp.enterConstantPoolMethodRef(enumClass.getInternalName(), "ordinal".toCharArray(), "()I".toCharArray()), 0, 1);
      bcg.generate_8((byte)0x2e); // iaload
      bcg.decOpStackHeight(1);
    }
    else
      switchExpr.generateByteCode(bcg);
    // With no default, an unmatched value jumps to the break label.
    Label dflt = defaultStmt != null ? defaultStmt.label : breakLabel;
    // A TreeMap keeps the keys sorted, so lo and hi are the extreme case values and the
    // lookupswitch pairs come out in ascending order.
    TreeMap<Integer, Label> keys = new TreeMap<Integer, Label>();
    for (Object o : caseStmts)
      keys.put(((CaseStatement)o).caseValue, ((CaseStatement)o).label);
    int n = keys.size();
    int switchPC = bcg.generateGetPC();
    // With no cases the selector is popped and control goes straight to the default or the break
    // label.
    if (n == 0) {
      bcg.generate_8((byte)0x57); // pop
      bcg.decOpStackHeight(1);
      bcg.generateBranch_goto(dflt);
    }
    else {
      // Using long keeps hi - lo + 1 from overflowing when the case values span most of the int
      // range.
      long lo = keys.firstKey(), hi = keys.lastKey();
      // Compares the estimated table size with the lookup size. Cases 1, 2 and 3 give 4 + 3 + 9 =
      // 16 against 3 + 6 + 9 = 18, so a table is used. Cases 1 and 1000 give 1013 against 13, so a
      // lookup is used.
      if (4 + (hi - lo + 1) + 3 * 3 <= 3 + 2 * n + 3 * n) {
        bcg.generate_8((byte)0xaa); // tableswitch
        bcg.generateSwitchPadding();
        bcg.generateSwitchOffset(dflt, switchPC);
        bcg.generate_32((int)lo);
        bcg.generate_32((int)hi);
        for (long v = lo; v <= hi; v++) {
          // Values in the range that have no case jump to the default target.
          Label l = keys.get((int)v);
          bcg.generateSwitchOffset(l != null ? l : dflt, switchPC);
        }
      }
      else {
        bcg.generate_8((byte)0xab); // lookupswitch
        bcg.generateSwitchPadding();
        bcg.generateSwitchOffset(dflt, switchPC);
        bcg.generate_32(n);
        for (Map.Entry<Integer, Label> e : keys.entrySet()) {
          bcg.generate_32(e.getKey());
          bcg.generateSwitchOffset(e.getValue(), switchPC);
        }
      }
      bcg.decOpStackHeight(1);
    }
    bodyStatements.generateByteCode(bcg);
    // Bound after the body, so both breaks and falling off the last case reach it.
    bcg.setLabel(breakLabel);
  }
}
