/*
 * Declares a class inside a block. It reports a name already used by a class in an enclosing block
 * scope, enters the class in the current scope, then resolves and checks it. It produces no
 * bytecode and is not a code statement.
 */
package oracle.ojc.compiler;

final class LocalClassStatement extends Statement
{
  InnerClassSymbol localClass;

  LocalClassStatement(StatementList parent, int pos, InnerClassSymbol localClass) {
    super(parent, pos, (byte)20);
    this.localClass = localClass;
  }

  /** Enters the class in the block scope, makes the block its outer scope and checks it. */
  void resolveAndCheck(Parser parser) {
    Scope scope = parser.currentScope;
    // The walk stops at the first scope that is not a BlockScope, and at most one error is
    // reported.
    for (Scope s = scope; s instanceof BlockScope; s = ((BlockScope)s).outerScope)
      if (s.lookupSpecificSymbolInScope(localClass.identifier, 32, false) != null) {
        parser.error(Message.errorDuplicateClass, pos, false, localClass.identifier.toString());
        break;
      }
    if (scope != null) {
      Scope old = localClass.scope;
      scope.enterSymbol(localClass);
      // enterSymbol may change localClass.scope; an earlier scope is put back.
      if (old != null)
        localClass.scope = old;
    }
    localClass.resolveLocalClass(parser);
    ClassChecker.checkClass(parser, localClass);
  }

  boolean isCodeStatement() {
    return false;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
