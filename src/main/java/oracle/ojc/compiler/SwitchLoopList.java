package oracle.ojc.compiler;

import java.util.*;

/** The enclosing switches, loops, labeled, try-finally and synchronized statements that jumps refer to or leave. */
class SwitchLoopList
{
  SwitchStatement switchStmt;

  SwitchLoopList outerSwitchLoop;

  ArrayList caseStmts;

  BitSet defSet;

  BitSet posSet;

  Statement stmt;
  Identifier label;
  /** intersections of the definitely-assigned sets at the breaks / continues (null: none) */
  BitSet breakDefSet;
  BitSet contDefSet;
  LabelStatement defaultStmt;

  static SwitchLoopList push(Parser parser, Statement stmt) {
    SwitchLoopList e = new SwitchLoopList();
    e.stmt = stmt;
    // Snapshots of the assignment sets on entry. A switch without a default uses defSet as the
    // path that skips the body.
    e.defSet = (BitSet)parser.defSet.clone();
    e.posSet = (BitSet)parser.posSet.clone();
    // The entries form a stack through outerSwitchLoop, so every push must be paired with a pop
    // around the body.
    e.outerSwitchLoop = parser.innerSwitchLoop;
    parser.innerSwitchLoop = e;
    return e;
  }

  void pop(Parser parser) {
    parser.innerSwitchLoop = outerSwitchLoop;
  }

  /** Definitely-assigned set where a loop continues: the end of the body (if it completes) and the continues. */
  BitSet continueSet(Parser parser, boolean bodyCompletes) {
    return exitSet(parser, bodyCompletes ? parser.defSet : null, contDefSet);
  }

  /** Definitely-assigned set after the statement: the normal end (if it completes; may be changed) and the breaks. */
  BitSet exitSet(Parser parser, BitSet normal) {
    return exitSet(parser, normal, breakDefSet);
  }

  private static BitSet exitSet(Parser parser, BitSet normal, BitSet jumps) {
    if (jumps != null)
      normal = Statement.and(normal, jumps);
    // Neither the normal end nor any jump reaches this point, so it is unreachable and takes
    // MethodContext's allSet.
    return normal != null ? normal : MethodContext.get(parser).allSet(parser);
  }
}
