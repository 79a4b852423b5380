/*
 * Stands for a class name as written in source, with its qualifiers and type arguments, until
 * resolveType turns it into a real type and caches it. Resolution looks up the first name in the
 * stored scope, or in the current body's scope together with method type parameters and statically
 * imported member classes. It walks packages and member classes for qualified names, checks
 * access, resolves the arguments and the enclosing generic type, and asks ParameterizedClassSymbol
 * for the result. Until then, names and signatures use the written form; afterwards they and
 * equality delegate to resolved.
 */
package oracle.ojc.compiler;

/** A class name as parsed, resolved in scope. */
class UnresolvedClassSymbol extends ClassSymbol
{
  /**
   * Names before identifier, outermost first; null for a simple name.
   */
  IdentifierList qualifierList;

  TypeVariableList typeVariableList;

  /** The qualifier when it has type arguments (Outer<String> of Outer<String>.In). */
  UnresolvedClassSymbol outerType;

  /**
   * Cached result of the first resolution; a failure caches errorSymbol, so the error is reported
   * only once.
   */
  private TypeSymbol resolved;

  /**
   * resolving guards against re-entry while resolving; argumentsChecked makes the argument check
   * run once.
   */
  private boolean argumentsChecked, resolving;

  UnresolvedClassSymbol(IdentifierList qualifierList, Identifier identifier, TypeVariableList typeVariableList, Scope scope) {
    // The position is that of the first qualifier, or 0 for a simple name; kind 10 marks a class
    // type.
    super(qualifierList != null ? qualifierList.pos : 0, identifier, (byte)10, (short)0, scope);
    this.qualifierList = qualifierList;
    this.typeVariableList = typeVariableList;
  }

  RawClassSymbol getClassSymbol() {
    // Null before resolution and whenever the result is not a ClassSymbol.
    return resolved instanceof ClassSymbol ? ((ClassSymbol)resolved).getClassSymbol() : null;
  }

  TypeVariableList getTypeVariableList() {
    return typeVariableList;
  }

  boolean isErroneous() {
    return resolved != null && resolved.isErroneous();
  }

  boolean isInterface() {
    return resolved != null && resolved.isInterface();
  }

  protected void toString(StringBuffer sb) {
    for (IdentifierList l = qualifierList; l != null; l = l.next)
      sb.append(l.identifier.name).append('.');
    sb.append(identifier.name);
    TypeVariableList.toString(sb, typeVariableList);
  }

  char[] getInternalName() {
    if (resolved != null && !resolved.isErroneous())
      return resolved.getInternalName();
    // Before resolution or after an error the written name is used with slashes, so a.b.C gives
    // a/b/C.
    StringBuffer sb = new StringBuffer();
    for (IdentifierList l = qualifierList; l != null; l = l.next)
      sb.append(l.identifier.name).append('/');
    return sb.append(identifier.name).toString().toCharArray();
  }

  char[] getSignature() {
    return resolved != null && !resolved.isErroneous() ? resolved.getSignature() : super.getSignature();
  }

  boolean equalTo(TypeSymbol type) {
    return this == type || resolved != null && resolved.equalTo(type);
  }

  TypeSymbol eraseType() {
    return resolved != null ? resolved.eraseType() : this;
  }

  void changeScope(Scope scope) {
    this.scope = scope;
    super.changeScope(scope);
  }

  TypeSymbol replaceUnresolvedTypeParameters(TypeParameterList typeParameterList) {
    // A simple name without arguments that matches a declared parameter by identifier identity
    // becomes that parameter.
    if (qualifierList == null && typeVariableList == null)
      for (TypeParameterList l = typeParameterList; l != null; l = l.next)
        if (l.typeParameter.identifier == identifier)
          return l.typeParameter;
    // The outer qualifier's arguments are updated in place; outerType itself is never replaced.
    if (outerType != null)
      outerType.replaceUnresolvedTypeParameters(typeParameterList);
    typeVariableList = TypeVariableList.replaceUnresolvedTypeParameters(typeVariableList, typeParameterList);
    return this;
  }

  /** Resolves the type arguments in place. */
  void resolveActualTypeParameters(Parser parser, int pos, boolean flag) {
    typeVariableList = ParameterizedClassSymbol.resolveArguments(parser, pos, typeVariableList, true, true);
  }

  /** The type named, or errorSymbol after an error reported at errorPos. */
  TypeSymbol resolveType(Parser parser, int errorPos, boolean checkAccess, boolean checkTypeArguments) {
    if (resolved == null) {
      if (resolving)
        return this; // a bound that mentions itself, as in T extends Comparable<T>
      // Cleared in finally, so a failing lookup does not leave the name returning itself forever.
      resolving = true;
      try {
        resolved = resolve(parser, errorPos, checkAccess);
      }
      finally {
        resolving = false;
      }
    }
    // Runs the argument check at most once, only when requested and only for a parameterized
    // result.
    if (checkTypeArguments && !argumentsChecked && resolved instanceof ParameterizedClassSymbol) {
      argumentsChecked = true;
      ((ParameterizedClassSymbol)resolved).checkActualTypeParameters(parser, errorPos);
    }
    return resolved;
  }

  private TypeSymbol resolve(Parser parser, int pos, boolean checkAccess) {
    Scope sc = scope;
    // The current scope is used when there is no stored scope, or when it differs from a stored
    // non-package scope and is nested inside it.
    boolean inBody = parser.currentScope != null
      && (sc == null || parser.currentScope != sc && !(sc instanceof PackageScope) && parser.currentScope.isSubScopeOf(sc));
    if (inBody) // checking a body nested in scope: local classes and method type parameters too
      sc = parser.currentScope;
    else if (sc == null)
      sc = parser.currentPackageScope != null ? parser.currentPackageScope : parser.globalScope;
    Symbol sym = null;
    if (qualifierList == null) {
      MethodSymbol m = parser.currentMethodSymbol;
      // Method type parameters take precedence over classes, but are considered only while
      // checking a body.
      if (inBody && m != null)
        for (TypeParameterList l = m.typeParameters; l != null && sym == null; l = l.next)
          if (l.typeParameter.identifier == identifier)
            sym = l.typeParameter;
      if (sym == null)
        sym = ambiguity(parser, lookupClass(parser, sc, identifier), identifier, pos);
      if (sym == null) {
        parser.error(Message.errorUndefinedClass, pos, false, identifier.toString());
        return TypeSymbol.errorSymbol;
      }
    }
    else {
      sym = resolveQualified(parser, sc, pos);
      if (sym == null)
        return TypeSymbol.errorSymbol;
    }
    // A type parameter cannot take arguments; the count error is reported, but the parameter is
    // still returned.
    if (sym instanceof TypeParameterSymbol) {
      if (typeVariableList != null)
        parser.error(Message.errorTypeArgumentsCount, pos, false, errorName());
      return (TypeSymbol)sym;
    }
    // The cast holds because lookupClass yields only classes or type parameters, and
    // resolveQualified only ends on a class.
    RawClassSymbol r = (RawClassSymbol)sym;
    r.loadType(parser, pos);
    if (r.isErroneous())
      return TypeSymbol.errorSymbol;
    RawClassSymbol from = parser.currentClassSymbol;
    // Access errors are reported, but resolution still goes on.
    if (checkAccess && from != null && !r.isAccessible(from)) {
      // Bit 2 means private and bit 4 protected; otherwise the class is not public, and the
      // message names its package, or nothing when unknown.
      if ((r.access & 6) != 0)
        parser.error(Message.errorAccessError, pos, false, r.errorName(),
                     (r.access & 2) != 0 ? "private" : "protected",
                     Message.inString + " " + (r.getOuterClass() != null ? r.getOuterClass() : from).errorName());
      else {
        PackageScope ps = r.getPackageScope();
        parser.error(Message.errorNotPublic, pos, false, r.errorName(),
                     ps == null || ps.packageSymbol == null ? "" : ps.packageSymbol.getFullName());
      }
    }
    resolveActualTypeParameters(parser, pos, false);
    // An explicit generic qualifier is resolved with its own argument check; otherwise the
    // enclosing type is found from the current class.
    TypeSymbol o = outerType == null ? enclosingType(parser, r) : outerType.resolveType(parser, pos, checkAccess, true);
    // An outer type is passed only for a non-static inner class whose resolved outer type is
    // parameterized.
    return ParameterizedClassSymbol.getParameterizedClassSymbol(r, typeVariableList,
      o instanceof ParameterizedClassSymbol && r.isNonStaticInnerClass() ? (ParameterizedClassSymbol)o : null);
  }

  /** The outer type of a simply named inner class of a generic class (C<T> for In in C<T>). */
  private static ClassSymbol enclosingType(Parser parser, RawClassSymbol r) {
    // Only non-static, non-local inner classes of a generic outer class get an enclosing type.
    RawClassSymbol o = r.isNonStaticInnerClass() && !r.isLocalInnerClass() ? r.getOuterClass() : null;
    if (o != null && o.getTypeParameterList() != null)
      for (RawClassSymbol c = parser.currentClassSymbol; c != null; c = c.getOuterClass()) {
        ClassSymbol s = RawClassSymbol.asSuper(c.getThisType(), o);
        if (s != null)
          return s;
      }
    return null;
  }

  /** A class or type parameter named id visible in scope (imports unwrapped), or null. */
  static Symbol lookupClass(Parser parser, Scope scope, Identifier id) {
    // Kind 32 is the kind TypeSymbol gives its symbols; import entries are unwrapped to what they
    // name.
    Symbol s = ImportSymbol.unwrap(scope.lookupSpecificSymbol(id, 32, false));
    SourceFile sf = s == null ? NameExpression.currentSourceFile(parser) : null;
    // When the scope has nothing, this makes two passes over the file's static imports: first
    // single-member imports of exactly id, then on-demand ones.
    for (int pass = 0; s == null && sf != null && pass < 2; pass++) // import static of member classes
      for (UnresolvedStaticImportList l = sf.usil; l != null && s == null; l = l.next)
        if (pass == 0 ? l.memberName == id : l.memberName == null)
          s = lookupMemberClass(parser, NameExpression.staticImportClass(parser, l), id, 0);
    return s instanceof RawClassSymbol || s instanceof TypeParameterSymbol ? s : null;
  }

  /** s, after reporting two on-demand imports of classes named id. */
  static Symbol ambiguity(Parser parser, Symbol s, Identifier id, int pos) {
    Scope ps = parser.currentPackageScope;
    Symbol b = ps == null || s == null ? null : ps.lookupSpecificSymbolInScope(id, 32, false);
    // A found s that came from one import with flag bits 0xc equal to 4 is ambiguous when another
    // such entry of the same name leads to a different class.
    if (b instanceof ImportSymbol && (b.flags & 0xc) == 4 && ImportSymbol.unwrap(b) == s)
      for (Symbol o = b.nextHashed; o != null; o = o.nextHashed)
        if (o.identifier == id && o instanceof ImportSymbol && (o.flags & 0xc) == 4 && ImportSymbol.unwrap(o) != s) {
          parser.error(Message.errorAmbiguousClass, pos, false, id.toString(), o.errorName(), s.errorName());
          break;
        }
    return s;
  }

  /** A member class named id of cls or of its supertypes, or null. */
  static RawClassSymbol lookupMemberClass(Parser parser, RawClassSymbol cls, Identifier id, int pos) {
    return lookupMemberClass(parser, cls, id, pos, 0);
  }

  private static RawClassSymbol lookupMemberClass(Parser parser, RawClassSymbol cls, Identifier id, int pos, int depth) {
    // The depth limit of 40 ends the recursion through cyclic or very deep hierarchies.
    if (cls == null || depth > 40)
      return null;
    cls.loadType(parser, pos);
    RawClassSymbol m = cls.lookupInnerClassByName(id);
    // A private member class counts only in cls itself, not when inherited.
    if (m != null && (depth == 0 || (m.access & 2) == 0))
      return m;
    ClassSymbol sup = cls.getSuperClassSymbol();
    // The superclass is searched first, then each interface in order, and the first match wins.
    if (sup != null && (m = lookupMemberClass(parser, sup.getClassSymbol(), id, pos, depth + 1)) != null)
      return m;
    for (ClassSymbolList l = cls.getInterfaces(); l != null; l = l.next)
      if (l.classSymbol != null && (m = lookupMemberClass(parser, l.classSymbol.getClassSymbol(), id, pos, depth + 1)) != null)
        return m;
    return null;
  }

  /** A subpackage named id of scope (a package scope or the global scope), created when absent. */
  static PackageSymbol lookupPackage(Parser parser, Scope scope, Identifier id) {
    Symbol s = scope.lookupSpecificSymbolInScope(id, 16, false);
    if (s instanceof PackageSymbol)
      return (PackageSymbol)s;
    // A missing package is created and entered so later lookups reuse it; the cast requires scope
    // to be a StorageScope.
    PackageScope packageScope = new PackageScope(parser, (StorageScope)scope);
    PackageSymbol p = new PackageSymbol(0, id, packageScope);
    scope.enterSymbol(p);
    return p;
  }

  /** Resolves qualifier.id: the first qualifier is a visible class or a top-level package. */
  private Symbol resolveQualified(Parser parser, Scope sc, int pos) {
    IdentifierList q = qualifierList;
    // The first name is tried as a class; a type parameter cannot qualify, so it then falls back
    // to a top-level package.
    Symbol cur = ambiguity(parser, lookupClass(parser, sc, q.identifier), q.identifier, pos);
    if (cur instanceof TypeParameterSymbol)
      cur = null;
    if (cur == null)
      cur = lookupPackage(parser, parser.globalScope, q.identifier);
    for (q = q.next; ; q = q.next) {
      Identifier id = q == null ? identifier : q.identifier;
      // Errors point at the qualifier's own position, or at pos for the final name or a qualifier
      // without one.
      int idPos = q == null || q.pos == 0 ? pos : q.pos;
      Symbol next;
      if (cur instanceof PackageSymbol) {
        PackageScope ps = ((PackageSymbol)cur).packageScope;
        ps.readPackage();
        // Inside a package a name is read as a class first; a subpackage is sought only for
        // intermediate names, so the final name must be a class.
        next = ImportSymbol.unwrap(ps.lookupSpecificSymbolInScope(id, 32, false));
        if (!(next instanceof RawClassSymbol))
          next = q == null ? null : lookupPackage(parser, ps, id);
      }
      else
        next = lookupMemberClass(parser, (RawClassSymbol)cur, id, idPos);
      // Intermediate packages never fail because lookupPackage creates them, so this reports a
      // missing member class or a final name that is no class.
      if (next == null) {
        parser.error(Message.errorNotFound, idPos, false, Message.classString + " " + id,
                     Message.inString + " " + (cur instanceof PackageSymbol ? "package " : "")
                     + cur.errorName());
        return null;
      }
      cur = next;
      if (q == null)
        return cur;
    }
  }
}
