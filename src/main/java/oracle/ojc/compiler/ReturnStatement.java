/*
 * Checks a return against the enclosing method's return type and compiles it. resolveAndCheck
 * records in exits, innermost first, every enclosing try-finally (kind 17) and synchronized (kind
 * 18) statement. When a value is returned through a try it also takes that try's temp local.
 * generateByteCode evaluates the value and parks it in the temp while each exit's code runs. It
 * then reloads the value, returns, and closes the exits' gaps.
 */
package oracle.ojc.compiler;

import java.util.ArrayList;

final class ReturnStatement extends Statement
{
  Expression expr;
  /** the try-finally and synchronized statements left, inner first */
  Statement[] exits;
  /** local keeping the value while finally blocks run (null: none) */
  LocalVariableSymbol valueTemp;
  TypeSymbol type = TypeSymbol.voidSymbol;

  ReturnStatement(StatementList parent, int pos, Expression expr) {
    super(parent, pos, (byte)15);
    this.expr = expr;
  }

  void resolveAndCheck(Parser parser) {
    // A return never completes normally, so a statement after it is reported unreachable.
    completes = false;
    MethodSymbol method = MethodContext.get(parser).method;
    // Without an enclosing method symbol the return is rejected and nothing else is checked.
    if (method == null) {
      parser.error(Message.errorReturnValueNotAllowed, pos, false);
      return;
    }
    // Constructors and methods without a return type are checked as void.
    TypeSymbol returnType = method.isConstructor() || method.returnType == null ? TypeSymbol.voidSymbol : method.returnType;
    if (expr == null) {
      if (returnType.typeKind != 1)
        parser.error(Message.errorReturnValueMissing, pos, returnType.isErroneous());
    }
    else if (returnType.typeKind == 1) {
      parser.error(Message.errorReturnValueNotAllowed, pos, false);
      // The stray value is still resolved so that its own errors appear. It is then dropped, so no
      // code is generated for it.
      expr = expr.resolveAndCheck(parser);
      expr = null;
    }
    else {
      expr = checkAssign(parser, expr, returnType);
      type = returnType;
    }
    ArrayList list = new ArrayList();
    // The walk goes outward and each try met overwrites valueTemp, so the value ends up in the
    // slot of the outermost try-finally. That is the slot reloaded after all exits have run.
    for (SwitchLoopList e = parser.innerSwitchLoop; e != null; e = e.outerSwitchLoop)
      if (e.stmt.kind == 17 || e.stmt.kind == 18) {
        list.add(e.stmt);
        if (e.stmt.kind == 17 && expr != null)
          valueTemp = ((TryStatement)e.stmt).valueTemp;
      }
    exits = (Statement[])list.toArray(new Statement[list.size()]);
  }

  /**
   * Several kinds share one return opcode, and any kind not listed falls to the default.
   */
  static byte returnOpcode(TypeSymbol type) {
    switch (type.typeKind) {
    case 1: return (byte)0xb1;
    case 2: case 3: case 4: case 5: case 6: return (byte)0xac;
    case 7: return (byte)0xad;
    case 8: return (byte)0xae;
    case 9: return (byte)0xaf;
    default: return (byte)0xb0;
    }
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    if (expr != null)
      expr.generateByteCode(bcg);
    // Storing the value takes it off the operand stack while the inlined finally and monitorexit
    // code runs.
    if (valueTemp != null)
      bcg.storeLocalVariable(type, valueTemp.varStackIndex);
    int[][] gaps = generateExits(bcg, exits);
    bcg.addLineNumber(pos); // javac marks the return itself with the statement's line
    if (valueTemp != null)
      bcg.loadLocalVariable(type, valueTemp.varStackIndex);
    bcg.generate_8(returnOpcode(type));
    // Each exit's gap ends after the return instruction, so handler ranges exclude both the
    // inlined code and the return.
    endJump(bcg, gaps);
  }
}
