package oracle.ojc.compiler;

import java.util.ArrayList;
import java.util.BitSet;

abstract class Statement
{
  StatementList parent;
  int pos;
  byte kind;
  Statement prev;
  Statement next;
  /** set while checking: false when the statement cannot complete normally */
  boolean completes = true;
  /** jump targets, set afresh each time the statement's code is generated */
  Label breakLabel;
  Label continueLabel;

  /** Appends the new statement to its list, in source order. */
  Statement(StatementList parent, int pos, byte kind) {
    this.parent = parent;
    this.pos = pos;
    this.kind = kind;
    if (parent != null)
      parent.append(this);
  }

  /** Makes this statement the parent of a nested list. */
  StatementList own(StatementList list) {
    if (list != null)
      list.parent = this;
    return list;
  }

  /** Checks a nested list (if any); tells whether its end can be reached. */
  static boolean check(Parser parser, StatementList list) {
    if (list == null)
      return true;
    list.resolveAndCheck(parser);
    return list.canComplete;
  }

  abstract void resolveAndCheck(Parser parser);

  abstract void generateByteCode(ByteCodeGenerator bcg);

  boolean isCodeStatement() {
    return true;
  }

  /** Whether this statement can complete normally (as found by resolveAndCheck). */
  boolean canReachNextStatement(boolean reachable) {
    // The reachable argument is not used here.
    return completes;
  }

  /** Emits what leaving this statement by a jump requires (finally code, monitorexit). */
  int[] generateExit(ByteCodeGenerator bcg) {
    return null;
  }

  /* ---- checking helpers shared by the statements ---- */

  /** Resolves a condition; it must be boolean (Boolean is unboxed from source 1.5). */
  static Expression checkCondition(Parser parser, Expression cond) {
    // Cleared so that a leftover assignment target does not affect the condition.
    parser.assignmentContext = null;
    return LogicalExpression.checkBoolean(parser, cond.resolveAndCheck(parser), null);
  }

  /** Definitely-assigned sets after a condition when true [0] and when false [1]. */
  static BitSet[] conditionSets(Parser parser, Expression cond) {
    return new BitSet[] {LogicalExpression.defSetWhen(parser, cond, true), LogicalExpression.defSetWhen(parser, cond, false)};
  }

  /** The type of a resolved expression; the error type when resolution failed. */
  static TypeSymbol typeOf(Expression e) {
    TypeSymbol type = e.getType();
    return type != null && e.kind != Expression.EK_ERROR ? type : TypeSymbol.errorSymbol;
  }

  static boolean isConstant(Expression cond, boolean value) {
    return cond.isConstantBooleanExpression() && cond.getConstantBooleanExpressionValue() == value;
  }

  /** Resolves e in assignment context of type and converts it to type. */
  static Expression checkAssign(Parser parser, Expression e, TypeSymbol type) {
    // The context is set only while resolving and is cleared before converting.
    parser.assignmentContext = type;
    e = e.resolveAndCheck(parser);
    parser.assignmentContext = null;
    return convert(parser, e, type);
  }

  /** Converts the resolved expression e to type as in an assignment. */
  static Expression convert(Parser parser, Expression e, TypeSymbol type) {
    // Operands that already failed pass through unchanged, so one mistake is not reported twice.
    if (e.kind == Expression.EK_ERROR || e.getType() == null || e.getType().isErroneous() || type == null || type.isErroneous())
      return e;
    TypeSymbol rt = e.getType();
    // void, or null to a primitive; widening before boxing is reported by promoteType
    if (rt.typeKind == 1 || rt == ReferenceTypeSymbol.nullTypeSymbol && type.isPrimitiveType()) {
      parser.error(Message.errorIncompatibleTypes, e.pos, false, rt.errorName(), type.errorName());
      return ErrorExpression.errorExpression;
    }
    if (type.isReferenceType() && rt.isReferenceType()) {
      ReferenceTypeSymbol r = (ReferenceTypeSymbol)rt, l = (ReferenceTypeSymbol)type;
      boolean ok;
      // A type-parameter target accepts only the same or an equal type, or null.
      if (l.isTypeParameter())
        ok = l == r || l.equalTo(r) || r == ReferenceTypeSymbol.nullTypeSymbol;
      else {
        // A type-parameter source is checked through its bound; a null bound is accepted.
        if (r.isTypeParameter())
          r = ((TypeParameterSymbol)r).bound;
        ok = r == null || r.isAssignmentCompatible(parser, l);
      }
      if (!ok) {
        parser.error(Message.errorIncompatibleTypes, e.pos, false, rt.errorName(), type.errorName());
        return ErrorExpression.errorExpression;
      }
      type.checkUncheckConversion(parser, e.pos, rt, false);
    }
    return e.promoteType(parser, type);
  }

  /** Intersects into a, or copies when a is null. */
  static BitSet and(BitSet a, BitSet b) {
    // a is changed in place and returned; b is never changed.
    if (a == null)
      return (BitSet)b.clone();
    a.and(b);
    return a;
  }

  static boolean isLoopKind(int kind) {
    return kind >= 8 && kind <= 11;
  }

  /** Collects the try-finally and synchronized statements a jump from here to target leaves. */
  static SwitchLoopList findTarget(Parser parser, Identifier label, boolean isContinue, ArrayList exits) {
    // An unlabeled break stops at the innermost loop or switch, an unlabeled continue at the
    // innermost loop. Only entries passed before the target go into exits; null means no target,
    // and exits may already be filled.
    SwitchLoopList inner = null;
    for (SwitchLoopList e = parser.innerSwitchLoop; e != null; e = e.outerSwitchLoop) {
      if (label == null) {
        if (isLoopKind(e.stmt.kind) || !isContinue && e.switchStmt != null)
          return e;
      }
      else if (e.label == label) {
        if (!isContinue)
          return e;
        // A labeled continue whose label holds a loop directly, with no closing brace recorded
        // (endPos 0), targets that loop's own entry.
        if (inner != null && isLoopKind(inner.stmt.kind) && inner.stmt.parent == ((LabeledStatement)e.stmt).body
            && ((LabeledStatement)e.stmt).body.endPos == 0)
          return inner;
        return e;
      }
      if (e.stmt.kind == 18 || e.stmt.kind == 17)
        exits.add(e.stmt);
      inner = e;
    }
    return null;
  }

  /* ---- code generation helpers ---- */

  /** Runs the exits of a jump (inner first); returns the gaps to close with endJump. */
  static int[][] generateExits(ByteCodeGenerator bcg, Statement[] exits) {
    if (exits == null)
      return null;
    // One gap per exit in inner-first order, null where an exit emits nothing.
    int[][] gaps = new int[exits.length][];
    for (int i = 0; i < exits.length; i++)
      gaps[i] = exits[i].generateExit(bcg);
    return gaps;
  }

  static void endJump(ByteCodeGenerator bcg, int[][] gaps) {
    // Each gap ends at the current PC, after the jump's own code.
    if (gaps != null)
      for (int[] g : gaps)
        if (g != null)
          g[1] = bcg.generateGetPC();
  }

  /** Adds handler entries for [start, end) without the gaps (code of inlined finally blocks). */
  static void addHandler(ByteCodeGenerator bcg, int start, int end, ArrayList gaps, int handler, short type) {
    // Handlers cover [start, end) minus the gaps, e.g. [10,50) with gap [20,30) gives [10,20) and
    // [30,50). Open gaps (end below 0) and gaps starting at or after end are ignored.
    int[][] g = (int[][])gaps.toArray(new int[gaps.size()][]);
    java.util.Arrays.sort(g, (a, b) -> a[0] - b[0]);
    int from = start;
    for (int[] gap : g) {
      if (gap[1] < 0 || gap[0] >= end)
        continue;
      if (gap[0] > from)
        bcg.addExceptionHandler(from, gap[0], handler, type);
      // Overlapping gaps only ever move from forward.
      if (gap[1] > from)
        from = gap[1];
    }
    if (from < end)
      bcg.addExceptionHandler(from, end, handler, type);
  }

  /** At a handler: stores the caught exception in slot. */
  static void storeCaught(ByteCodeGenerator bcg, TypeSymbol type, short slot) {
    // On handler entry the JVM operand stack holds just the exception.
    bcg.setOpStackHeight(0);
    bcg.incOpStackHeight(1);
    bcg.storeLocalVariable(type, slot);
  }

  /** Throws the exception kept in slot again. */
  static void rethrow(ByteCodeGenerator bcg, short slot) {
    // Loaded as an Object reference, which fits an exception of any class.
    bcg.loadLocalVariable(bcg.parser.javaLangObjectSymbol, slot);
    bcg.generate_8((byte)0xbf); // athrow
    bcg.decOpStackHeight(1);
  }
}
