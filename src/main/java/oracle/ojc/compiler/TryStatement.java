/*
 * Checks and compiles try statements. resolveAndCheck reserves temps for a finally block, checks
 * the catch types and their order, and checks the try block under those types. It then checks each
 * catch in its own scope, starting from the state before the try, and finally the finally block,
 * merging their definite-assignment sets. generateByteCode emits the try block, one handler per
 * catch, and a catch-any handler for finally. Every exit from the try or a catch inlines the
 * finally code through generateExit and marks it as a gap, so the handler ranges skip it.
 */
package oracle.ojc.compiler;

import java.util.ArrayList;
import java.util.BitSet;

final class TryStatement extends Statement
{
  StatementList tryStatements;
  ArrayList catchParameters;
  ArrayList catchStatements;
  StatementList finallyStatements;
  /** slots of the exception in the catch-any handler and of a returned value (finally only) */
  LocalVariableSymbol exceptionTemp;
  LocalVariableSymbol valueTemp;
  Scope[] catchScopes;
  /** code ranges of inlined finally blocks, excluded from the handlers (code generation) */
  ArrayList gaps;

  TryStatement(StatementList parent, int pos, StatementList tryStatements, ArrayList catchParameters, ArrayList catchStatements, StatementList finallyStatements) {
    super(parent, pos, (byte)17);
    this.tryStatements = own(tryStatements);
    this.catchParameters = catchParameters;
    this.catchStatements = catchStatements;
    this.finallyStatements = own(finallyStatements);
    for (Object catchList : catchStatements)
      own((StatementList)catchList);
  }

  void resolveAndCheck(Parser parser) {
    MethodContext ctx = MethodContext.get(parser);
    int savedSlot = ctx.nextLocalSlot;
    if (finallyStatements != null) {
      exceptionTemp = ctx.temp(parser, parser.javaLangObjectSymbol);
      // valueTemp is reserved only in methods that return a value. ReturnStatement parks the value
      // there while the finally code runs.
      if (ctx.method != null && !ctx.method.isConstructor() && ctx.method.returnType != null && ctx.method.returnType.typeKind != 1)
        valueTemp = ctx.temp(parser, ctx.method.returnType);
    }
    int n = catchParameters.size();
    TypeSymbol[] types = new TypeSymbol[n];
    for (int i = 0; i < n; i++) {
      LocalVariableSymbol p = (LocalVariableSymbol)catchParameters.get(i);
      // Resolved types are kept in types so that each clause is compared against every earlier
      // one.
      p.type = types[i] = p.type.resolveType(parser, p.pos, true, true);
      if (!p.type.isErroneous()) {
        if (!ExceptionChecker.isThrowable(p.type))
          parser.error(Message.errorIncompatibleTypes, p.pos, false, p.type.errorName(), "java.lang.Throwable");
        else
          for (int j = 0; j < i; j++)
            if (p.type instanceof ClassSymbol && ExceptionChecker.isSubclass((ClassSymbol)p.type, types[j]))
              parser.error(Message.errorUnreachable, p.pos, false);
      }
    }
    // def0 is the state before the try. The catches and finally start from it because an exception
    // may arise before any assignment in the try block.
    BitSet def0 = (BitSet)parser.defSet.clone();
    // Only a try with a finally becomes an entry, since only then does a jump out need extra code.
    SwitchLoopList entry = finallyStatements != null ? SwitchLoopList.push(parser, this) : null;
    if (n > 0)
      ExceptionChecker.push(parser, types);
    tryStatements.resolveAndCheck(parser);
    if (n > 0)
      ExceptionChecker.pop(parser, catchParameters);
    // any records whether some path completes. result intersects the sets of the completing paths
    // and stays null while none does.
    boolean any = tryStatements.canComplete;
    BitSet result = any ? (BitSet)parser.defSet.clone() : null;
    catchScopes = new Scope[n];
    Scope savedScope = parser.currentScope;
    for (int i = 0; i < n; i++) {
      LocalVariableSymbol p = (LocalVariableSymbol)catchParameters.get(i);
      StatementList list = (StatementList)catchStatements.get(i);
      parser.defSet = (BitSet)def0.clone();
      int slot = ctx.nextLocalSlot;
      parser.currentScope = catchScopes[i] = new BlockScope(Scope.SC_BLOCK, savedScope, parser);
      // The slot is restored after each catch, so the parameters of sibling catches share slots.
      ctx.declare(parser, p);
      parser.defSet.set(MethodContext.bit(parser, p));
      list.resolveAndCheck(parser);
      // Added after checking, so the parameter's scope ends where the catch list's code ends.
      new EndOfScopeStatement(list, catchScopes[i]);
      parser.currentScope = savedScope;
      ctx.nextLocalSlot = slot;
      if (list.canComplete) {
        result = and(result, parser.defSet);
        any = true;
      }
    }
    if (entry != null)
      entry.pop(parser);
    completes = any;
    if (finallyStatements != null) {
      // Whatever the finally block assigns is added to result, so a variable assigned only in
      // finally is definitely assigned after the whole statement.
      parser.defSet = def0;
      finallyStatements.resolveAndCheck(parser);
      if (result != null)
        result.or(parser.defSet);
      // A finally that cannot complete makes the whole statement unable to complete.
      completes = any && finallyStatements.canComplete;
    }
    // When no path completes, every variable counts as assigned, as after any statement that
    // cannot complete.
    parser.defSet = result != null ? result : ctx.allSet(parser);
    ctx.nextLocalSlot = savedSlot;
  }

  /** Inlines the finally block for a jump out of the try statement. */
  int[] generateExit(ByteCodeGenerator bcg) {
    int[] gap = {bcg.generateGetPC(), -1};
    gaps.add(gap);
    // The finally body is generated from height zero, and the caller's height is restored
    // afterwards so its own tracking stays right.
    int height = bcg.getOpStackHeight();
    bcg.setOpStackHeight(0);
    finallyStatements.generateByteCode(bcg);
    bcg.setOpStackHeight(height);
    return gap;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    // gaps is reset on each generation, because a try nested inside an inlined finally is
    // generated more than once.
    gaps = new ArrayList();
    Label exit = new Label();
    int start = bcg.generateGetPC();
    tryStatements.generateByteCode(bcg);
    int end = bcg.generateGetPC();
    if (tryStatements.canComplete)
      exitNormally(bcg, exit);
    // An empty try block can throw nothing, so no handlers or catch code are emitted.
    if (start < end) {
      for (int i = 0; i < catchParameters.size(); i++) {
        LocalVariableSymbol p = (LocalVariableSymbol)catchParameters.get(i);
        StatementList list = (StatementList)catchStatements.get(i);
        int handler = bcg.generateGetPC();
        // Each catch covers the try block minus the finally code inlined in it, with the
        // parameter's erased class as the caught type.
        addHandler(bcg, start, end, gaps, handler, bcg.constantPool.enterConstantPoolClass(p.type.eraseType().getInternalName()));
        bcg.addLineNumber(p.pos); // javac: the catch clause's line
        storeCaught(bcg, p.type, p.varStackIndex);
        p.startPC = (short)bcg.generateGetPC();
        list.generateByteCode(bcg);
        if (list.canComplete && (finallyStatements != null || i < catchParameters.size() - 1)) // the last falls through
          exitNormally(bcg, exit);
      }
      if (finallyStatements != null) {
        int handler = bcg.generateGetPC();
        if (finallyStatements.first != null)
          bcg.addLineNumber(finallyStatements.first.pos);
        storeCaught(bcg, bcg.parser.javaLangObjectSymbol, exceptionTemp.varStackIndex);
        finallyStatements.generateByteCode(bcg);
        bcg.addLineNumber(finallyStatements.endPos);
        // If the finally cannot complete, its code never reaches a rethrow, so none is emitted.
        if (finallyStatements.canComplete)
          rethrow(bcg, exceptionTemp.varStackIndex);
        // The catch-any handler covers the try block and all catch code up to itself, minus the
        // inlined finally gaps.
        addHandler(bcg, start, handler, gaps, handler, (short)0);
      }
    }
    bcg.setLabel(exit);
  }

  private void exitNormally(ByteCodeGenerator bcg, Label exit) {
    int[] gap = finallyStatements != null ? generateExit(bcg) : null;
    // javac gives the jump out the line of the statement's last '}'
    bcg.addLineNumber(gap != null ? finallyStatements.endPos : ((StatementList)catchStatements.get(catchStatements.size() - 1)).endPos);
    // A finally that cannot complete needs no goto after its inlined code.
    if (finallyStatements == null || finallyStatements.canComplete)
      bcg.generateBranch_goto(exit);
    // The gap closes after the goto, so the jump is also kept out of the handler ranges.
    if (gap != null)
      gap[1] = bcg.generateGetPC();
  }
}
