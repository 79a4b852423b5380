/*
 * Declares a local variable. It resolves the type, declares the variable in the method context,
 * checks any initializer against the type and marks the variable assigned. Generation stores the
 * initializer's value into the variable's slot.
 */
package oracle.ojc.compiler;

final class LocalVariableStatement extends Statement
{
  LocalVariableSymbol variable;
  Expression initializer;

  LocalVariableStatement(StatementList parent, int pos, LocalVariableSymbol variable, Expression initializer) {
    super(parent, pos, (byte)3);
    this.variable = variable;
    this.initializer = initializer;
  }

  void resolveAndCheck(Parser parser) {
    variable.type = variable.type.resolveType(parser, variable.pos, true, true);
    MethodContext.get(parser).declare(parser, variable);
    variable.flags |= 0x20; // a declared local: warning 205 when never used
    if (initializer != null) {
      initializer = checkAssign(parser, initializer, variable.type);
      // The variable's index in the definite and possible assignment bit sets.
      int bit = MethodContext.bit(parser, variable);
      parser.defSet.set(bit);
      parser.posSet.set(bit);
      // a final local keeps its initializer so that constant uses fold
      if ((variable.access & VariableExpression.ACC_FINAL) != 0) {
        variable.initializer = initializer;
        variable.flags |= 2;
      }
    }
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    if (initializer != null) {
      initializer.generateByteCode(bcg);
      bcg.storeLocalVariable(variable.type, variable.varStackIndex);
    }
    // startPC is read after any store, so the variable's range begins once it holds its initial
    // value.
    variable.startPC = (short)bcg.generateGetPC();
  }
}
