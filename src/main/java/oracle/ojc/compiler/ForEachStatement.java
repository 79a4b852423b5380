/*
 * Checks and compiles the enhanced for loop. resolveAndCheck evaluates the iterable's type and
 * builds the loop from unnamed locals. For an array it uses a source copy, an int index and an
 * array-read element. For a reference type it uses the source, an iterator temporary and
 * hasNext/next calls. It also tracks definite assignment through the body. generateByteCode emits
 * only the pieces resolveAndCheck prepared, so checking must run first.
 */
package oracle.ojc.compiler;

import java.util.BitSet;

/** for (T v : e) over an array or an Iterable; temporaries are unnamed locals. */
final class ForEachStatement extends Statement
{
  LocalVariableSymbol variable;
  Expression iterable;
  StatementList body;
  LocalVariableSymbol source, index, iterator;
  Expression iteratorCall, hasNextCall, element;
  Scope scope;

  static final Identifier iteratorIdentifier = Identifier.getIdentifier("iterator");
  static final Identifier hasNextIdentifier = Identifier.getIdentifier("hasNext");
  static final Identifier nextIdentifier = Identifier.getIdentifier("next");

  ForEachStatement(StatementList parent, int pos, LocalVariableSymbol variable, Expression iterable, StatementList body) {
    super(parent, pos, (byte)11);
    this.variable = variable;
    this.iterable = iterable;
    this.body = own(body);
  }

  /**
   * Each use of a temporary gets a fresh read node at the statement's position rather than a
   * shared one.
   */
  private Expression read(LocalVariableSymbol v) {
    return new MethodVariableExpression(pos, v);
  }

  void resolveAndCheck(Parser parser) {
    MethodContext ctx = MethodContext.get(parser);
    Scope savedScope = parser.currentScope;
    // The slot counter is restored at the end, so the temporaries and the loop variable free their
    // local slots after the loop.
    int savedSlot = ctx.nextLocalSlot;
    // The iterable is checked with no target type.
    parser.assignmentContext = null;
    iterable = iterable.resolveAndCheck(parser);
    TypeSymbol type = typeOf(iterable);
    variable.type = variable.type.resolveType(parser, variable.pos, true, true);
    // The loop scope is opened only after the iterable is checked, so the iterable cannot see the
    // loop variable.
    parser.currentScope = scope = new BlockScope(Scope.SC_BLOCK, savedScope, parser);
    if (!type.isErroneous() && iterable.kind != Expression.EK_ERROR) {
      // The iterable's value is kept in this temporary, so e is evaluated once, not on every
      // iteration.
      source = ctx.temp(parser, type);
      if (type.isArrayType()) {
        index = ctx.temp(parser, TypeSymbol.intSymbol);
        element = new ArrayExpression(read(source), read(index)).resolveAndCheck(parser);
      }
      else if (!type.isReferenceType())
        parser.error(Message.errorIncompatibleTypes, iterable.pos, false, type.errorName(), "java.lang.Iterable");
      else {
        // iterator() is resolved as an ordinary call on the source; if its type is erroneous,
        // iteratorCall and iterator stay unset.
        Expression call = new InvokeExpression(pos, read(source), iteratorIdentifier, null, 0).resolveAndCheck(parser);
        if (!typeOf(call).isErroneous()) {
          iteratorCall = call;
          iterator = ctx.temp(parser, call.getType());
          hasNextCall = new InvokeExpression(pos, read(iterator), hasNextIdentifier, null, 0).resolveAndCheck(parser);
          element = new InvokeExpression(pos, read(iterator), nextIdentifier, null, 0).resolveAndCheck(parser);
          // When hasNext() does not have the required type kind, element is dropped, so no
          // conversion to the variable's type is attempted.
          if (typeOf(hasNextCall).typeKind != 2)
            element = null;
        }
      }
    }
    // This is the state before the loop; the exit state is built from it because the body may run
    // zero times.
    BitSet def0 = (BitSet)parser.defSet.clone();
    ctx.declare(parser, variable);
    if (element != null && !typeOf(element).isErroneous())
      element = convert(parser, element, variable.type);
    // Inside the body the loop variable counts as assigned, since each iteration stores the
    // element before the body runs.
    parser.defSet.set(MethodContext.bit(parser, variable));
    SwitchLoopList loop = SwitchLoopList.push(parser, this);
    body.resolveAndCheck(parser);
    loop.pop(parser);
    parser.defSet = loop.exitSet(parser, def0);
    parser.currentScope = savedScope;
    ctx.nextLocalSlot = savedSlot;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    breakLabel = new Label();
    continueLabel = new Label();
    Label top = new Label();
    // The iterable is evaluated once and stored in source before the loop head.
    iterable.generateByteCode(bcg);
    bcg.storeLocalVariable(source.type, source.varStackIndex);
    if (index != null) {
      // Array form: index starts at 0. The test at top reloads the array and leaves the loop once
      // index >= length.
      bcg.generateLoadInt(0);
      bcg.storeLocalVariable(TypeSymbol.intSymbol, index.varStackIndex);
      bcg.setLabel(top);
      bcg.loadLocalVariable(TypeSymbol.intSymbol, index.varStackIndex);
      bcg.loadLocalVariable(source.type, source.varStackIndex);
      bcg.generate_8((byte)0xbe); // arraylength
      bcg.generateBranch((byte)0xa2, breakLabel); // if_icmpge
    }
    else {
      iteratorCall.generateByteCode(bcg);
      bcg.storeLocalVariable(iterator.type, iterator.varStackIndex);
      bcg.setLabel(top);
      // Iterator form: the hasNext() test branches to breakLabel to leave the loop.
      hasNextCall.generateByteCodeBranch(bcg, breakLabel, true);
    }
    element.generateByteCode(bcg);
    bcg.storeLocalVariable(variable.type, variable.varStackIndex);
    // The variable's start PC is taken after its first store, so its range begins once it holds a
    // value.
    variable.startPC = (short)bcg.generateGetPC();
    body.generateByteCode(bcg);
    // continue jumps here, before the index increment, so a continue still advances to the next
    // element.
    bcg.setLabel(continueLabel);
    bcg.setOpStackHeight(0);
    if (index != null) {
      int slot = index.varStackIndex & 0xffff;
      // The short iinc form holds only a one-byte slot number, so slots 256 and up fall back to
      // load, add 1, store.
      if (slot < 256)
        bcg.generate_8_8_8((byte)0x84, (byte)slot, (byte)1); // iinc
      else {
        bcg.loadLocalVariable(TypeSymbol.intSymbol, index.varStackIndex);
        bcg.generateLoadInt(1);
        bcg.generate_8((byte)0x60); // iadd
        bcg.decOpStackHeight(1);
        bcg.storeLocalVariable(TypeSymbol.intSymbol, index.varStackIndex);
      }
    }
    // This is the back edge to the test; breakLabel, placed just after it, is where both the test
    // and any break exit.
    bcg.generateBranch_goto(top);
    bcg.setLabel(breakLabel);
    StatementList.endScope(bcg, scope);
  }
}
