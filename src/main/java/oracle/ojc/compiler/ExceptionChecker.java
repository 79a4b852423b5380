package oracle.ojc.compiler;

/** Checked exceptions must be caught by an enclosing try or declared by the method. */
final class ExceptionChecker
{
  ExceptionChecker outer;
  TypeSymbol[] catchTypes;
  /**
   * Parallel to catchTypes. used[i] marks a clause that can receive something thrown in the try.
   */
  boolean[] used;

  /** Reports errorUncaughtException unless type is unchecked, caught or declared. */
  static void thrown(Parser parser, int pos, TypeSymbol type) {
    // Unchecked, erroneous or non-class types are never reported.
    if (type == null || type.isErroneous() || !(type instanceof ClassSymbol) || !isChecked((ClassSymbol)type))
      return;
    MethodContext ctx = MethodContext.get(parser);
    for (ExceptionChecker e = ctx.tries; e != null; e = e.outer) {
      boolean caught = false;
      // A catch of a subtype of the thrown type is also marked used, because the thrown value may
      // be of that subtype.
      for (int i = 0; i < e.used.length; i++)
        if ((caught |= isSubclass((ClassSymbol)type, e.catchTypes[i])) || e.catchTypes[i] instanceof ClassSymbol && isSubclass((ClassSymbol)e.catchTypes[i], type))
          e.used[i] = true;
      // Once an enclosing try catches it, outer tries and the method's throws clause are not
      // consulted.
      if (caught)
        return;
    }
    if (ctx.method != null) {
      for (TypeSymbolList l = ctx.method.exceptions; l != null; l = l.next)
        if (isSubclass((ClassSymbol)type, l.typeSymbol))
          return;
    }
    else if (ctx.cls != null && ctx.cls.isAnonymousInnerClass() && !ctx.isStatic)
      return; // an anonymous class's initializers may throw what its creation may throw
    parser.error(Message.errorUncaughtException, pos, false, type.errorName());
  }

  /**
   * Calls thrown for every exception a method declares; a type variable of the method itself is
   * inferred at the call (unknown here, e.g. RuntimeException for a sneaky throw): not reported.
   */
  static void thrown(Parser parser, int pos, MethodSymbol method) {
    if (method == null)
      return;
    // (every constructor call comes here: a created local class may need captured values)
    if (method.isConstructor() && method.definingClass != null)
      ClassChecker.created(parser.currentClassSymbol, parser.currentScope, method.definingClass);
    // A type variable not of the current class is unknown at this point, so every enclosing catch
    // counts as used and nothing is reported.
    for (TypeSymbolList l = method.exceptions; l != null; l = l.next)
      if (!(l.typeSymbol instanceof TypeParameterSymbol) || ((TypeParameterSymbol)l.typeSymbol).definingSymbol == parser.currentClassSymbol)
        thrown(parser, pos, l.typeSymbol);
      else
        for (ExceptionChecker e = MethodContext.get(parser).tries; e != null; e = e.outer)
          java.util.Arrays.fill(e.used, true);
  }

  static void push(Parser parser, TypeSymbol[] catchTypes) {
    MethodContext ctx = MethodContext.get(parser);
    ExceptionChecker e = new ExceptionChecker();
    e.catchTypes = catchTypes;
    e.used = new boolean[catchTypes.length];
    e.outer = ctx.tries;
    ctx.tries = e;
  }

  /** Leaves a try; reports catches of checked exceptions never thrown. */
  static void pop(Parser parser, java.util.ArrayList params) {
    MethodContext ctx = MethodContext.get(parser);
    ExceptionChecker e = ctx.tries;
    ctx.tries = e.outer;
    for (int i = 0; i < params.size(); i++) {
      TypeSymbol t = e.catchTypes[i];
      // The grandparent test spares catches of Exception and Throwable: their grandparents, Object
      // and none, are not checked.
      if (!e.used[i] && t instanceof ClassSymbol && isChecked((ClassSymbol)t) && isChecked(((ClassSymbol)t).getSuperClassSymbol().getSuperClassSymbol()))
        parser.error(Message.errorNeverThrown, ((Symbol)params.get(i)).pos, false, t.errorName());
    }
  }

  /** c is t or a subclass of t. */
  static boolean isSubclass(ClassSymbol c, TypeSymbol t) {
    if (!(t instanceof ClassSymbol) || t.isErroneous())
      return false;
    // A type parameter matches only by identity.
    RawClassSymbol target = t instanceof TypeParameterSymbol ? null : ((ClassSymbol)t).getClassSymbol();
    int n = 0;
    // The 200-step bound stops the walk on a cyclic superclass chain.
    for (ClassSymbol s = c; s != null && n < 200; s = s.getSuperClassSymbol(), n++)
      if (s == t || target != null && s.getClassSymbol() == target)
        return true;
    return false;
  }

  /** Finds which of RuntimeException, Error (unchecked) or Exception, Throwable comes first up the chain. */
  static boolean isChecked(ClassSymbol c) {
    int n = 0;
    for (ClassSymbol s = c; s != null && n < 200; s = s.getSuperClassSymbol(), n++) {
      RawClassSymbol r = s.getClassSymbol();
      char[] name = r != null ? r.getInternalName() : null;
      // An unresolved class in the chain counts as unchecked, so nothing is reported for it.
      if (name == null)
        return false;
      String str = String.valueOf(name);
      if (str.equals("java/lang/RuntimeException") || str.equals("java/lang/Error"))
        return false;
      if (str.equals("java/lang/Exception") || str.equals("java/lang/Throwable"))
        return true;
    }
    return false;
  }

  /** t is java.lang.Throwable or a subclass. */
  static boolean isThrowable(TypeSymbol t) {
    int n = 0;
    if (t instanceof ClassSymbol)
      for (ClassSymbol s = (ClassSymbol)t; s != null && n < 200; s = s.getSuperClassSymbol(), n++) {
        RawClassSymbol r = s.getClassSymbol();
        if (r != null && r.getInternalName() != null && String.valueOf(r.getInternalName()).equals("java/lang/Throwable"))
          return true;
      }
    return false;
  }
}
