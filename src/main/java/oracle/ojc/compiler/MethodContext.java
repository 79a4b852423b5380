package oracle.ojc.compiler;

import java.util.*;

/** Per-method checking state: local slots, local variables, try-catch frames. */
final class MethodContext
{
  /**
   * One context per parser. Weak keys let a parser that is no longer referenced drop its context
   * too. The synchronized wrapper guards each single map call.
   */
  private static final Map<Parser, MethodContext> contexts = Collections.synchronizedMap(new WeakHashMap<Parser, MethodContext>());

  MethodContext outer;
  RawClassSymbol cls;
  /** the method being checked; null for field initializers and initializer blocks */
  MethodSymbol method;
  boolean isStatic;
  int nextLocalSlot;
  int maxLocals;
  ArrayList localVariables = new ArrayList();
  /** innermost try statement with catch clauses */
  ExceptionChecker tries;

  /**
   * The first call for a parser creates an empty context with no class and slot 0. Later calls
   * return whatever enter last installed.
   */
  static MethodContext get(Parser parser) {
    MethodContext ctx = contexts.get(parser);
    if (ctx == null) {
      ctx = new MethodContext();
      contexts.put(parser, ctx);
    }
    return ctx;
  }

  static MethodContext enter(Parser parser, RawClassSymbol cls, MethodSymbol method, boolean isStatic) {
    MethodContext ctx = new MethodContext();
    ctx.outer = contexts.get(parser);
    ctx.cls = cls;
    ctx.method = method;
    ctx.isStatic = isStatic;
    // An instance method keeps slot 0 for this, so its first parameter gets slot 1. A static
    // method starts at 0.
    ctx.nextLocalSlot = ctx.maxLocals = isStatic ? 0 : 1;
    contexts.put(parser, ctx);
    return ctx;
  }

  /**
   * Must pair with enter. It restores the enclosing context, or drops the entry when this one was
   * outermost.
   */
  void leave(Parser parser) {
    if (outer == null)
      contexts.remove(parser);
    else
      contexts.put(parser, outer);
  }

  /** Reserves the next slot(s) for a value of type. */
  short allocate(TypeSymbol type) {
    int slot = nextLocalSlot;
    // A type whose typeClass has a bit of 0x28 takes two slots. For example, with nextLocalSlot 3
    // it returns 3 and moves on to 5.
    nextLocalSlot += (type.typeClass & 0x28) != 0 ? 2 : 1;
    if (nextLocalSlot > maxLocals)
      maxLocals = nextLocalSlot;
    return (short)slot;
  }

  /** An unnamed local for the generated code, listed in localVariables so that slot moves reach it. */
  LocalVariableSymbol temp(Parser parser, TypeSymbol type) {
    LocalVariableSymbol v = new LocalVariableSymbol(0, null, type, (short)0);
    v.varStackIndex = allocate(type);
    localVariables.add(v);
    // The temp is marked defined from the start, so reading it never reports "not initialized".
    parser.defSet.set(bit(parser, v));
    return v;
  }

  /** Declares a parameter or local in the current scope: duplicate check, slot, data-flow bit cleared. */
  void declare(Parser parser, MethodVariableSymbol v) {
    // Only enclosing block scopes are searched. A local may share a name with a field, but not
    // with another local of the same method. The duplicate is reported once.
    for (Scope s = parser.currentScope; s instanceof BlockScope; s = ((BlockScope)s).outerScope)
      if (s.lookupSpecificSymbolInScope(v.identifier, 2, false) != null) {
        parser.error(Message.errorDuplicateVariable, v.pos, false, v.identifier.toString());
        break;
      }
    v.varStackIndex = allocate(v.type);
    if (parser.currentScope != null)
      parser.currentScope.enterSymbol(v);
    localVariables.add(v);
    // The new variable starts unassigned in all three data-flow sets.
    int bit = bit(parser, v);
    parser.defSet.clear(bit);
    parser.posSet.clear(bit);
    parser.useSet.clear(bit);
  }

  static int bit(Parser parser, MethodVariableSymbol v) {
    // Fields take data-flow bits 0 .. fieldCount-1 and locals follow by slot. With 3 fields, slot
    // 1 is bit 4.
    return parser.currentClassSymbol.cd.fieldCount + v.varStackIndex;
  }

  /** The set that holds after a statement that cannot complete normally: everything assigned. */
  BitSet allSet(Parser parser) {
    BitSet b = new BitSet();
    // Sets every field and local bit plus 64 spare bits. With 3 fields and maxLocals 5, bits 0..71
    // are set.
    b.set(0, parser.currentClassSymbol.cd.fieldCount + maxLocals + 64);
    return b;
  }
}
