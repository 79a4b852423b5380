/*
 * Checks a class from source before code generation: static initializers, then instance
 * initializers, then every method body. Each check gets its own method context and
 * definite-assignment sets. The assignments made by instance initializers are carried into the
 * constructors that do not start with this(...). The parser's current class, scope, method and
 * flow state are saved around each check and put back afterwards. created records which classes
 * create or enclose local and anonymous classes, and propagates their captured variables to those
 * classes until nothing changes. The static maps checked and creators keep this state across
 * calls.
 */
package oracle.ojc.compiler;

import java.util.*;

/** Checks one class from source: field initializers, initializer blocks and method bodies. */
final class ClassChecker
{
  /**
   * Marks classes and fields already checked; put returns the old value, so a second call returns
   * early, and weak keys let symbols be collected.
   */
  private static final Map<Object, Boolean> checked = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());

  static void checkClass(Parser parser, RawClassSymbol cls) {
    if (cls == null || cls.cd == null || cls instanceof EnumMapClassSymbol || checked.put(cls, Boolean.TRUE) != null)
      return;
    Object[] saved = save(parser);
    try {
      parser.currentClassSymbol = cls;
      parser.suspendDataFlowChecking = false;
      ClassData cd = cls.cd;
      MethodSymbol clinit = null;
      // Instance initializer locals must not overlap any constructor's parameters. Example: hidden
      // 1 and a constructor (long, int) give 1 + 2 + 1 = 4, since long and double (0x28) take two
      // slots.
      int hidden = 1 + ClassFileWriter.hiddenSlots(cls), base = hidden;
      for (Object o : cd.methods) {
        MethodSymbol m = (MethodSymbol)o;
        if (m.identifier == Identifier.classInitializerIdentifier)
          clinit = m;
        else if (m.isConstructor() && m.parameters != null) {
          int n = hidden;
          for (MethodVariableSymbol p : m.parameters)
            n += (p.type.typeClass & 0x28) != 0 ? 2 : 1;
          base = Math.max(base, n);
        }
      }
      checkInitializers(parser, cls, cd.staticInitializers, true, clinit, 0);
      // instance initializers run in every constructor: their locals follow the parameters
      BitSet initialized = checkInitializers(parser, cls, cd.instanceInitializers, false, null, base);
      // Iterates a snapshot, so the loop is unaffected if checking adds methods.
      for (Object o : cd.methods.toArray())
        checkMethod(parser, cls, (MethodSymbol)o, initialized);
      // The outer class encloses this one and so may need its captured values.
      if (cls.getOuterClass() != null)
        created(cls.getOuterClass(), cls.classScope.getOuterScope(), cls);
      if (cd.superClass != null && cd.superClass.getClassSymbol() != null)
        created(cls, cls.classScope, cd.superClass.getClassSymbol()); // its constructors call super(...)
    }
    finally {
      restore(parser, saved, true, true);
    }
  }

  /** The checking state of parser, for restore. */
  private static Object[] save(Parser parser) {
    return new Object[] {parser.currentClassSymbol, parser.currentFieldSymbol, parser.currentScope, parser.currentMethodSymbol,
                         parser.innerSwitchLoop, parser.defSet, parser.posSet, parser.useSet, parser.assignmentContext,
                         parser.suspendDataFlowChecking};
  }

  /** Puts back the class, field and scope; with flow also the method and flow state; with all the rest. */
  private static void restore(Parser parser, Object[] s, boolean flow, boolean all) {
    parser.currentClassSymbol = (RawClassSymbol)s[0];
    parser.currentFieldSymbol = (FieldSymbol)s[1];
    parser.currentScope = (Scope)s[2];
    if (flow) {
      parser.currentMethodSymbol = (MethodSymbol)s[3];
      parser.innerSwitchLoop = (SwitchLoopList)s[4];
      parser.defSet = (BitSet)s[5];
      parser.posSet = (BitSet)s[6];
      parser.useSet = (BitSet)s[7];
    }
    if (all) {
      parser.assignmentContext = (TypeSymbol)s[8];
      parser.suspendDataFlowChecking = (Boolean)s[9];
    }
  }

  /** per local class, the classes creating or enclosing it, each with the scope there */
  private static final Map<RawClassSymbol, ArrayList<Object[]>> creators = new WeakHashMap<RawClassSymbol, ArrayList<Object[]>>();

  /** Class from creates or encloses c: it and its outer classes need c's captured values too (val$ fields). */
  static void created(RawClassSymbol from, Scope scope, RawClassSymbol c) {
    RawClassSymbol o = c;
    // Walks out to the nearest local or anonymous class; if there is none, nothing is captured.
    while (o != null && !o.isLocal && !o.isAnonymousInnerClass())
      o = o.getOuterClass();
    if (from == null || from == c || o == null)
      return;
    ArrayList<Object[]> l = creators.get(c);
    if (l == null)
      creators.put(c, l = new ArrayList<Object[]>());
    l.add(new Object[] {from, scope});
    // Repeats until no list grows. Each captured variable of a recorded class is added to the
    // creating class and to its outer classes, stopping at a top-level class or at the scope that
    // declares the variable. Adding a variable to one class can make that class's own creators
    // need it too.
    for (boolean changed = true; changed; ) {
      changed = false;
      for (Map.Entry<RawClassSymbol, ArrayList<Object[]>> e : creators.entrySet())
        for (MethodVariableSymbol v : MethodVariableExpression.getCapturedVariables(e.getKey()))
          for (Object[] site : e.getValue()) {
            RawClassSymbol k = (RawClassSymbol)site[0];
            for (Scope sc = (Scope)site[1]; k != null && k.getOuterClass() != null && !declaresLocal(sc, v); sc = k.classScope.getOuterScope(), k = k.getOuterClass()) {
              ArrayList<MethodVariableSymbol> list = MethodVariableExpression.capturedVariables.get(k);
              if (list == null)
                MethodVariableExpression.capturedVariables.put(k, list = new ArrayList<MethodVariableSymbol>());
              if (!list.contains(v))
                changed = list.add(v);
            }
          }
    }
  }

  /** v is declared in scope or its enclosing block scopes (up to the class). */
  private static boolean declaresLocal(Scope scope, MethodVariableSymbol v) {
    // Stops at a class scope, so variables declared beyond a class boundary are not found.
    for (; scope != null && scope.kind != Scope.SC_CLASS; scope = scope.getOuterScope())
      if (scope == v.scope)
        return true;
    return false;
  }

  /** Fields count as assigned, except blank finals of the kind being initialized. */
  private static BitSet fieldSet(RawClassSymbol cls, boolean isStatic, boolean blankFinalsAssigned) {
    BitSet set = new BitSet();
    for (Object o : cls.cd.fields) {
      FieldSymbol f = (FieldSymbol)o;
      if (f.index < 0)
        continue;
      // Example: while static initializers are checked, a static final int X with no initializer
      // stays unset, while a final field with an initializer counts as set.
      if (blankFinalsAssigned || (f.access & VariableExpression.ACC_FINAL) == 0 || f.initializer != null || ((f.access & VariableExpression.ACC_STATIC) != 0) != isStatic)
        set.set(f.index);
    }
    return set;
  }

  /** Checks field initializers and initializer blocks; returns the definitely-assigned set after them. */
  private static BitSet checkInitializers(Parser parser, RawClassSymbol cls, ArrayList list, boolean isStatic, MethodSymbol clinit, int base) {
    if (list.isEmpty() && !isStatic)
      return null;
    // Even an empty static list is checked, so unassigned static blank finals are still reported.
    if (isStatic && clinit == null && !list.isEmpty())
      clinit = cls.getClassInitializer(); // makes the initializers a static context
    MethodContext ctx = MethodContext.enter(parser, cls, null, isStatic);
    ctx.nextLocalSlot = ctx.maxLocals = base;
    parser.currentMethodSymbol = clinit;
    parser.innerSwitchLoop = null;
    parser.defSet = fieldSet(cls, isStatic, false);
    parser.posSet = new BitSet();
    parser.useSet = new BitSet();
    try {
      for (Object o : list) {
        parser.currentScope = cls.classScope;
        parser.currentFieldSymbol = null;
        if (o instanceof FieldSymbol) {
          FieldSymbol f = (FieldSymbol)o;
          checkFieldInitializer(parser, f);
          if (f.index >= 0)
            parser.defSet.set(f.index);
        }
        else
          ((Statement)o).resolveAndCheck(parser);
      }
      if (isStatic)
        checkBlankFinals(parser, cls, true, 0);
      return parser.defSet;
    }
    finally {
      parser.currentFieldSymbol = null;
      // The static initializer's frame must hold the largest slot its initializer locals used.
      if (clinit != null) {
        if (clinit.cmd == null)
          clinit.cmd = new CompiledMethodData();
        clinit.cmd.maxLocals = (short)Math.max(clinit.cmd.maxLocals, ctx.maxLocals);
      }
      ctx.leave(parser);
    }
  }

  /** Resolves f.initializer (once) and converts it to the field type; also used on demand to fold constants. */
  static void checkFieldInitializer(Parser parser, FieldSymbol f) {
    if (f.initializer == null || checked.put(f, Boolean.TRUE) != null)
      return;
    Object[] saved = save(parser);
    // Nested when called for another class or from inside another field initializer, e.g. to fold
    // a constant. It then gets a fresh method context and flow state in which every field counts
    // as assigned.
    boolean nested = parser.currentClassSymbol != f.definingClass || parser.currentFieldSymbol != null;
    MethodContext ctx = nested ? MethodContext.enter(parser, f.definingClass, null, (f.access & VariableExpression.ACC_STATIC) != 0) : null;
    try {
      parser.currentClassSymbol = f.definingClass;
      parser.currentFieldSymbol = f;
      if (f.definingClass != null && f.definingClass.classScope != null)
        parser.currentScope = f.definingClass.classScope;
      if (nested) {
        parser.currentMethodSymbol = null;
        parser.innerSwitchLoop = null;
        parser.defSet = fieldSet(f.definingClass, (f.access & VariableExpression.ACC_STATIC) != 0, true);
        parser.posSet = new BitSet();
        parser.useSet = new BitSet();
      }
      TypeSymbol type = f.type;
      if (type != null)
        f.initializer = Statement.checkAssign(parser, f.initializer, type);
    }
    finally {
      // Flow state is put back only when it was replaced.
      restore(parser, saved, nested, false);
      if (nested)
        ctx.leave(parser);
    }
  }

  /** Reports the blank final fields not definitely assigned in parser.defSet. */
  private static void checkBlankFinals(Parser parser, RawClassSymbol cls, boolean isStatic, int pos) {
    for (Object o : cls.cd.fields) {
      FieldSymbol f = (FieldSymbol)o;
      // Final (0x10) and not synthetic (0x1000), of the given static kind, with no initializer.
      if (f.index >= 0 && (f.access & 0x1010) == 0x10 && ((f.access & VariableExpression.ACC_STATIC) != 0) == isStatic && f.initializer == null && !parser.defSet.get(f.index))
        parser.error(Message.errorNotInitialized, pos != 0 ? pos : f.pos, false, f.identifier.toString());
    }
  }

  private static boolean isConstructorCall(Statement s) {
    // Flag 1 marks this(...) and flag 2 super(...).
    return s instanceof ExpressionStatement && ((ExpressionStatement)s).expr instanceof InvokeExpression
        && (((InvokeExpression)((ExpressionStatement)s).expr).flags & 3) != 0;
  }

  private static void checkMethod(Parser parser, RawClassSymbol cls, MethodSymbol m, BitSet initialized) {
    if (m.body == null)
      return;
    boolean isStatic = (m.access & VariableExpression.ACC_STATIC) != 0;
    MethodContext ctx = MethodContext.enter(parser, cls, m, isStatic);
    try {
      boolean thisCall = false;
      if (m.isConstructor()) {
        ctx.nextLocalSlot = ctx.maxLocals = 1 + ClassFileWriter.hiddenSlots(cls);
        Statement first = m.body.first;
        thisCall = isConstructorCall(first) && (((InvokeExpression)((ExpressionStatement)first).expr).flags & 1) != 0;
        // the implicit super() call
        if (!isConstructorCall(first) && !ClassFileWriter.isEnumLike(cls) && !(cls instanceof AnonymousClassSymbol) && cls.cd.superClass != null) {
          // Inserts super() at the head of the body, relinking prev, next and last. Enum-like and
          // anonymous classes and classes without a superclass are left as they are.
          Statement call = new ExpressionStatement(null, m.pos, new InvokeExpression(m.pos, null, Identifier.initializerIdentifier, null, 2));
          call.parent = m.body;
          call.next = first;
          if (first != null)
            first.prev = call;
          else
            m.body.last = call;
          m.body.first = call;
        }
      }
      parser.currentMethodSymbol = m;
      parser.currentFieldSymbol = null;
      parser.innerSwitchLoop = null;
      parser.assignmentContext = null;
      // Blank finals count as assigned in methods and in constructors that call this(...), since
      // the constructor called there assigns them.
      parser.defSet = fieldSet(cls, isStatic, !m.isConstructor() || thisCall);
      if (m.isConstructor() && !thisCall && initialized != null)
        parser.defSet.or(initialized);
      parser.posSet = new BitSet();
      parser.useSet = new BitSet();
      BlockScope scope = new BlockScope(Scope.SC_METHOD, cls.classScope, parser);
      parser.currentScope = scope;
      if (m.parameters != null)
        for (MethodVariableSymbol p : m.parameters) {
          ctx.declare(parser, p);
          parser.defSet.set(MethodContext.bit(parser, p));
        }
      m.body.scope = scope;
      m.body.resolveAndCheck(parser);
      // Reports a non-void method whose body can complete.
      if (m.body.canComplete && !m.isConstructor() && m.returnType != null && m.returnType.typeKind != 1 && !m.returnType.isErroneous())
        parser.error(Message.errorMissingReturn, m.body.endPos, false);
      if (m.isConstructor() && !thisCall && m.body.canComplete)
        checkBlankFinals(parser, cls, false, m.body.endPos);
      if (m.cmd == null)
        m.cmd = new CompiledMethodData();
      m.cmd.localVariables = ctx.localVariables;
      // Once any error is logged, or with no log, the loop runs over an empty list and gives no
      // warnings.
      for (Object o : parser.options.log != null && parser.options.log.nerrors() == 0 ? ctx.localVariables : new ArrayList())
        if ((((Symbol)o).flags & 0x30) == 0x20 && (((Symbol)o).access & VariableExpression.ACC_FINAL) == 0) // finals may be used by later-checked inner classes
          parser.warning(null, Message.warningUnusedLocal, ((Symbol)o).pos, ((Symbol)o).identifier.toString());
      m.cmd.maxLocals = (short)ctx.maxLocals;
    }
    finally {
      ctx.leave(parser);
    }
  }
}
