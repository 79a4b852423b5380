/*
 * Compiles a synchronized block. The lock is evaluated once, saved in a temp local and entered,
 * and then the body follows. Normal completion and each jump out, made through
 * Statement.generateExits, emit a monitorexit and record its code range as a gap. A catch-any
 * handler covering the body minus those gaps releases the monitor and rethrows.
 */
package oracle.ojc.compiler;

import java.util.ArrayList;

final class SynchronizedStatement extends Statement
{
  Expression lock;
  StatementList body;
  LocalVariableSymbol lockTemp;
  LocalVariableSymbol exceptionTemp;
  ArrayList gaps;

  SynchronizedStatement(StatementList parent, int pos, Expression lock, StatementList body) {
    super(parent, pos, (byte)18);
    this.lock = lock;
    this.body = own(body);
  }

  void resolveAndCheck(Parser parser) {
    MethodContext ctx = MethodContext.get(parser);
    parser.assignmentContext = null;
    lock = lock.resolveAndCheck(parser);
    TypeSymbol type = typeOf(lock);
    if (!type.isErroneous() && !type.isReferenceType())
      parser.error(Message.errorIncompatibleTypes, lock.pos, false, type.errorName(), "java.lang.Object");
    // Both temps come before the body's locals, and their slots are released once the body is
    // checked.
    int savedSlot = ctx.nextLocalSlot;
    lockTemp = ctx.temp(parser, parser.javaLangObjectSymbol);
    exceptionTemp = ctx.temp(parser, parser.javaLangObjectSymbol);
    // Pushed so that returns and jumps inside list this statement among the exits they must run.
    SwitchLoopList entry = SwitchLoopList.push(parser, this);
    completes = check(parser, body);
    entry.pop(parser);
    ctx.nextLocalSlot = savedSlot;
  }

  /** Releases the monitor for a jump out of the statement. */
  int[] generateExit(ByteCodeGenerator bcg) {
    // The gap's end stays -1 until the jumping code closes it, and addHandler skips gaps that are
    // still open.
    int[] gap = {bcg.generateGetPC(), -1};
    gaps.add(gap);
    bcg.loadLocalVariable(bcg.parser.javaLangObjectSymbol, lockTemp.varStackIndex);
    bcg.generate_8((byte)0xc3); // monitorexit
    bcg.decOpStackHeight(1);
    return gap;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    gaps = new ArrayList();
    TypeSymbol object = bcg.parser.javaLangObjectSymbol;
    lock.generateByteCode(bcg);
    // dup keeps one reference for monitorenter and stores the other, so the lock expression runs
    // only once.
    bcg.generate_8((byte)0x59); // dup
    bcg.incOpStackHeight(1);
    bcg.storeLocalVariable(object, lockTemp.varStackIndex);
    bcg.generate_8((byte)0xc2); // monitorenter
    bcg.decOpStackHeight(1);
    int start = bcg.generateGetPC();
    body.generateByteCode(bcg);
    Label exit = new Label();
    if (body.canComplete) {
      bcg.addLineNumber(body.endPos); // javac: the block's '}'
      int[] gap = generateExit(bcg);
      bcg.generateBranch_goto(exit);
      gap[1] = bcg.generateGetPC();
    }
    int handler = bcg.generateGetPC();
    // An empty body gets no handler, since a JVM exception range cannot be empty.
    if (start < handler) {
      storeCaught(bcg, object, exceptionTemp.varStackIndex);
      bcg.loadLocalVariable(object, lockTemp.varStackIndex);
      bcg.generate_8((byte)0xc3);
      bcg.decOpStackHeight(1);
      rethrow(bcg, exceptionTemp.varStackIndex);
      // The range ends at the handler, so the normal-exit monitorexit is left out only through its
      // gap.
      addHandler(bcg, start, handler, gaps, handler, (short)0);
    }
    bcg.setLabel(exit);
  }
}
