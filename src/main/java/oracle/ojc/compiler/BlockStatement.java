/*
 * A braced block: it takes ownership of its statement list, checks it to learn whether it can
 * complete normally, and generates its statements; a null list emits nothing.
 */
package oracle.ojc.compiler;

final class BlockStatement extends Statement
{
  StatementList statements;

  BlockStatement(StatementList parent, int pos, StatementList statements) {
    super(parent, pos, (byte)2);
    this.statements = own(statements);
  }

  void resolveAndCheck(Parser parser) {
    completes = check(parser, statements);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    if (statements != null)
      statements.generateByteCode(bcg);
  }
}
