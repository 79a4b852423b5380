package oracle.ojc.compiler;

abstract class Statement
{
  StatementList parent;
  int pos;
  byte kind;
  Statement prev;
  Statement next;

  /**
   * Appends the new statement to its list, so statements are built in source order.
   */
  Statement(StatementList parent, int pos, byte kind) {
    this.parent = parent;
    this.pos = pos;
    this.kind = kind;
    if (parent != null)
      parent.append(this);
  }

  abstract void resolveAndCheck(Parser parser);

  abstract void generateByteCode(ByteCodeGenerator bcg);

  boolean isCodeStatement() {
    return true;
  }

  /**
   * reachable tells whether this statement can be reached; the answer tells whether the
   * statement after it can.
   */
  boolean canReachNextStatement(boolean reachable) {
    return reachable;
  }
}
