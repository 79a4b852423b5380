package oracle.ojc.compiler;

/** A list of statements. parent is the statement holding the list, or null for a method body. */
class StatementList
{
  Object parent;
  Statement first;
  Statement last;
  Scope scope;
  int endPos; // of a block's '}'
  /** set by checking: the end of the list can be reached */
  boolean canComplete = true;
  /** the scope was opened by resolveAndCheck (its locals end with the list) */
  boolean ownScope;

  StatementList(Object parent) {
    this.parent = parent;
  }

  void append(Statement statement) {
    statement.prev = last;
    if (last == null)
      first = statement;
    else
      last.next = statement;
    last = statement;
  }

  /** Checks the statements in a new block scope (or in scope when it is already set). */
  void resolveAndCheck(Parser parser) {
    MethodContext ctx = MethodContext.get(parser);
    Scope savedScope = parser.currentScope;
    // On leaving its own block scope the local slots are restored so later locals reuse them.
    int savedSlot = ctx.nextLocalSlot;
    // A scope set beforehand belongs to the caller, which closes it.
    if (scope == null) {
      scope = new BlockScope(Scope.SC_BLOCK, savedScope, parser);
      ownScope = true;
    }
    parser.currentScope = scope;
    checkStatements(parser);
    parser.currentScope = savedScope;
    if (ownScope) {
      ctx.nextLocalSlot = savedSlot;
      // The end marker is appended during checking, so it is generated after every statement of
      // the list.
      if (scope.symbolCount > 0)
        new EndOfScopeStatement(this, scope); // generating the list records the end PC of its locals
    }
  }

  /** Checks the statements in the current scope, reporting the first unreachable one. */
  void checkStatements(Parser parser) {
    // Only the first unreachable code statement is reported, so one dead region gives one error.
    boolean reachable = true, reported = false;
    for (Statement s = first; s != null; s = s.next) {
      // Statements of kind 5 and 6 make the code after them reachable again and are never reported
      // as unreachable.
      if (s.kind == 5 || s.kind == 6)
        reachable = true;
      else if (!reachable && !reported && s.isCodeStatement()) {
        parser.error(Message.errorUnreachable, s.pos, false);
        reported = true;
      }
      s.resolveAndCheck(parser);
      reachable = s.canReachNextStatement(reachable);
      if (!reachable)
        parser.defSet = MethodContext.get(parser).allSet(parser);
    }
    canComplete = reachable;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    for (Statement s = first; s != null; s = s.next) {
      // Each statement starts with an empty operand stack.
      bcg.setOpStackHeight(0);
      // Kinds 2, 5, 6, 21 and non-code statements get no line number entry.
      if (s.kind != 2 && s.kind != 5 && s.kind != 6 && s.kind != 21 && s.isCodeStatement())
        bcg.addLineNumber(s.pos);
      s.generateByteCode(bcg);
    }
  }

  /** Records the end PC of the local variables of a scope now. */
  static void endScope(ByteCodeGenerator bcg, Scope scope) {
    if (scope != null && scope.symbolCount > 0)
      new EndOfScopeStatement(null, scope).generateByteCode(bcg);
  }
}
