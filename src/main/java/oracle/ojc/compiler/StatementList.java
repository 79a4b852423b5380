package oracle.ojc.compiler;

/**
 * A list of statements. parent is the statement holding the list, or null for a method body.
 */
class StatementList
{
  Object parent;
  Statement first;
  Statement last;
  Scope scope;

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
}
