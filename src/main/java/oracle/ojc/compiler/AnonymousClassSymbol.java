/*
 * Models an anonymous class expression and builds its class declaration lazily.
 * completeAnonymousClass derives the static context and enclosing instance from the parser's
 * current class and registers the class as its inner class. It resolves the named type, which
 * becomes the superclass or, for an interface, the single implemented interface with Object as
 * superclass. It then resolves the members and adds one forwarding constructor per accessible
 * superclass constructor. getSuperClassSymbol can answer with the named class before completion
 * has run.
 */
package oracle.ojc.compiler;

/** An anonymous class; superClass is the type named after new. Completed by completeAnonymousClass. */
class AnonymousClassSymbol extends InnerClassSymbol
{
  ClassSymbol superClass;
  /**
   * Set before any work is done, so a second call, including a re-entrant one during member
   * resolution, returns at once.
   */
  private boolean completed;
  /**
   * True when the enclosing instance is the outer-instance parameter of the constructor whose
   * this(...) or super(...) arguments hold the class, rather than this.
   */
  boolean outerFromParameter;

  AnonymousClassSymbol(int pos, short access) {
    super(pos, null, access, null, null, true);
  }

  boolean isAnonymousInnerClass() {
    return true;
  }

  /** Outside a static context the enclosing instance is passed as a hidden first constructor argument. */
  boolean hasHiddenOuterThisArgument() {
    return getOuterClass() != null && !cd.staticContext && (access & VariableExpression.ACC_STATIC) == 0;
  }

  ClassSymbol getSuperClassSymbol() {
    // Before completion cd.superClass is still null, so a resolved non-interface named type is
    // answered directly; an interface or unresolved name falls through to cd.superClass.
    if (cd.superClass == null && superClass != null && !(superClass instanceof UnresolvedClassSymbol)
        && !erasedClass(superClass).isInterface())
      return superClass;
    return cd.superClass;
  }

  /**
   * Resolves superClass and the members, and adds an SK_ANONYMOUS_CONSTRUCTOR per accessible
   * superclass constructor (code generation writes its super call).
   */
  void completeAnonymousClass(Parser parser) {
    if (completed)
      return;
    completed = true;
    RawClassSymbol cur = parser.currentClassSymbol;
    boolean inCall = cur != null && InvokeExpression.ctorCallClass == cur;
    // in this(...)/super(...) arguments the enclosing instance is the constructor's outer-instance parameter
    outerFromParameter = inCall && ClassFileWriter.hasOuterThis(cur) && cur.getOuterClass() != null;
    // In such arguments without an outer-instance parameter no enclosing instance is usable, so
    // the class is treated as in a static context.
    cd.staticContext = isStaticContext(parser) || inCall && !outerFromParameter;
    // The class is added to the current class only while it has no outer class yet.
    if (cd.outerClass == null && cur != null)
      cur.addInnerClass(this);
    if (outerFromParameter)
      cd.outerClass = cur.getOuterClass();
    ensureClassScope().outerScope = parser.currentScope;
    // A missing or unresolvable supertype falls back to java.lang.Object.
    if (superClass == null)
      superClass = parser.javaLangObjectPcs;
    if (superClass instanceof UnresolvedClassSymbol) {
      TypeSymbol t = superClass.resolveType(parser, pos, true, true);
      superClass = t instanceof ClassSymbol ? (ClassSymbol)t : parser.javaLangObjectPcs;
    }
    RawClassSymbol superRaw = erasedClass(superClass);
    // For new Runnable() {...} the class extends Object and implements Runnable, and superRaw
    // becomes Object, whose constructors are the ones forwarded.
    if (superRaw == null || superClass.isErroneous()) {
      superRaw = parser.javaLangObjectSymbol;
      cd.superClass = parser.javaLangObjectPcs;
    } else if (superRaw.isInterface()) {
      cd.superClass = parser.javaLangObjectPcs;
      cd.interfaces = new ClassSymbolList(superClass, null);
      superRaw = parser.javaLangObjectSymbol;
    } else
      cd.superClass = superClass;
    resolveState = 2;
    doResolveMembers(parser);
    // The superclass members must be loaded before its constructor list is read.
    superRaw.ensureMembers();
    ClassSymbol superType = cd.superClass;
    for (Object o : superRaw.cd.methods) {
      MethodSymbol sc = (MethodSymbol)o;
      if (!sc.isConstructor() || !isMemberAccessible(sc.access, superRaw, this))
        continue;
      // Each forwarding constructor has an empty body and copies varargs and throws; its
      // parameters are named x0, x1, ... and their types pass through substitute with superType,
      // which carries the superclass type arguments.
      MethodSymbol m = new MethodSymbol(pos, this, Identifier.initializerIdentifier, (short)0, TypeSymbol.voidSymbol, null);
      m.syntheticKind = MethodSymbol.SK_ANONYMOUS_CONSTRUCTOR;
      m.superConstructor = sc;
      m.isVarargs = sc.isVarargs;
      m.exceptions = sc.exceptions;
      m.parameters = new MethodVariableSymbol[sc.parameters.length];
      m.body = new StatementList(null);
      for (int i = 0; i < m.parameters.length; i++)
        m.parameters[i] = new MethodVariableSymbol(pos, Identifier.getIdentifier("x" + i), substitute(sc.parameters[i].type, superType, superRaw), VariableExpression.ACC_FINAL);
      addMethod(m);
    }
  }
}
