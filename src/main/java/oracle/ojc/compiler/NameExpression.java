/*
 * Resolves a parsed simple or dotted name into the expression it denotes. resolveName works inward
 * through resolveQualifier: each qualifier becomes either a value or a TypeNameExpression for a
 * class or package. The last identifier is then looked up as a member of that package, type or
 * value. A simple name is tried as a variable in scope, then a statically imported field, then a
 * class, then a package. The READ/WRITE mode reaches the resulting MethodVariableExpression or
 * FieldExpression check, and resolveValue rejects a name that ends as a type or package.
 */
package oracle.ojc.compiler;

/** A simple or qualified name; resolveAndCheck replaces it with a local, field, constant or array length. */
final class NameExpression extends FieldExpression
{
  Expression qualifier;
  Identifier identifier;

  static final int READ = 1, WRITE = 2;
  static final Identifier lengthIdentifier = Identifier.getIdentifier("length");

  NameExpression(int pos, Expression qualifier, Identifier identifier) {
    super(pos);
    this.qualifier = qualifier;
    this.identifier = identifier;
    // Placeholder in the inherited field slot until resolution; for a qualified name its
    // qualifierList holds only the last identifier.
    UnresolvedSymbol symbol = new UnresolvedSymbol();
    symbol.identifier = identifier;
    symbol.pos = pos;
    if (qualifier != null)
      symbol.qualifierList = new IdentifierList(identifier, pos, null);
    field = symbol;
  }

  public String toString() {
    // Prints the dotted path only through NameExpression qualifiers, such as a.b.c; any other
    // qualifier prints just the last identifier.
    return qualifier instanceof NameExpression ? qualifier + "." + identifier : identifier.toString();
  }

  Expression resolveAndCheck(Parser parser) {
    return resolveValue(parser, READ);
  }

  Expression resolveAndCheckWrite(Parser parser) {
    return resolveValue(parser, WRITE);
  }

  Expression resolveAndCheckReadBeforeWrite(Parser parser) {
    return resolveValue(parser, READ | WRITE);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    // resolveValue always returns another expression, so code is generated only for what
    // resolution returns.
    assert false;
  }

  private Expression resolveValue(Parser parser, int mode) {
    // A name that denotes only a class or package cannot stand as a value.
    Expression e = resolveName(parser, mode);
    if (e instanceof TypeNameExpression) {
      parser.error(Message.errorUndefinedVariable, pos, false, toString());
      return ErrorExpression.errorExpression;
    }
    return e;
  }

  /** Resolves a qualifier: a name may also denote a class or package (TypeNameExpression). */
  static Expression resolveQualifier(Parser parser, Expression qualifier) {
    // Unlike resolveAndCheck, resolveName keeps TypeNameExpression results, so a.b.C.f can pass
    // through package a.b and class C.
    return qualifier instanceof NameExpression ? ((NameExpression)qualifier).resolveName(parser, READ) : qualifier.resolveAndCheck(parser);
  }

  private Expression resolveName(Parser parser, int mode) {
    if (qualifier == null)
      return resolveSimpleName(parser, mode);
    Expression q = resolveQualifier(parser, qualifier);
    // The error was already reported for the qualifier, so it is passed on without a second
    // message.
    if (q.kind == EK_ERROR)
      return q;
    if (q instanceof TypeNameExpression) {
      TypeNameExpression t = (TypeNameExpression)q;
      if (t.packageSymbol != null)
        return memberOfPackage(parser, t.packageSymbol);
      // An array or primitive type name has no fields; the type's isErroneous flag goes along with
      // the error.
      if (!(t.getType() instanceof ClassSymbol)) {
        parser.error(Message.errorUndefinedVariable, pos, t.getType().isErroneous(), toString());
        return ErrorExpression.errorExpression;
      }
      return memberOfType(parser, (ClassSymbol)t.getType(), mode);
    }
    TypeSymbol type = q.getType();
    thisArgument = q;
    // The length of an array value becomes an ArrayLengthExpression; any mode that includes WRITE
    // is rejected.
    if (type.isArrayType() && identifier == lengthIdentifier) {
      if ((mode & WRITE) != 0) {
        parser.error(Message.errorFinalCannotBeAssigned, pos, false, identifier.toString());
        return ErrorExpression.errorExpression;
      }
      return new ArrayLengthExpression(pos, q);
    }
    // Fields are looked up only when the value's type is a ClassSymbol with typeKind 10; otherwise
    // s stays null and the errors below apply.
    Symbol s = type instanceof ClassSymbol && type.typeKind == 10 ? lookupField((ClassSymbol)type, identifier) : null;
    if (!(s instanceof FieldSymbol)) {
      if (type.isPrimitiveType() || type == ReferenceTypeSymbol.nullTypeSymbol)
        parser.error(Message.errorObjectRequired, pos, type.isErroneous(), type.errorName());
      else
        parser.error(Message.errorUndefinedVariable, pos, type.isErroneous(), toString());
      return ErrorExpression.errorExpression;
    }
    FieldSymbol f = (FieldSymbol)s;
    boolean isStatic = (f.access & ACC_STATIC) != 0;
    // A static field reached through a value drops the receiver and takes the value's type as
    // qualification; the value is kept as discardedQualifier unless it is a local or this.
    FieldExpression fe = new FieldExpression(pos, f, isStatic ? null : q, isStatic ? (ClassSymbol)type : null);
    if (isStatic && !(q instanceof MethodVariableExpression || q instanceof ThisExpression))
      fe.discardedQualifier = q;
    return fe.check(parser, mode);
  }

  /**
   * Looks in the raw class's scope with kind 2 and gives null when there is no raw class or scope.
   */
  static Symbol lookupField(ClassSymbol type, Identifier identifier) {
    RawClassSymbol raw = type.getClassSymbol();
    ClassScope scope = raw != null ? raw.getClassScope() : null;
    return scope != null ? scope.lookupMember(identifier, 2) : null;
  }

  private Expression fieldExpression(Parser parser, FieldSymbol f, Expression receiver, ClassSymbol qualification, int mode) {
    return new FieldExpression(pos, f, receiver, qualification).check(parser, mode);
  }

  private Expression resolveSimpleName(Parser parser, int mode) {
    Scope scope = parser.currentScope;
    // Kind 2 is the kind MethodVariableSymbol passes to Symbol, so both locals and fields can
    // match here.
    Symbol s = scope.lookupSpecificSymbol(identifier, 2, false);
    if (s instanceof MethodVariableSymbol)
      return localVariable(parser, (MethodVariableSymbol)s, mode);
    if (s instanceof FieldSymbol)
      return implicitField(parser, (FieldSymbol)s, mode);
    RawClassSymbol[] from = new RawClassSymbol[1];
    FieldSymbol imported = staticImportField(parser, identifier, from);
    if (imported != null)
      return fieldExpression(parser, imported, null, from[0], mode);
    // Classes are tried before packages, so a class shadows a package of the same simple name.
    s = UnresolvedClassSymbol.lookupClass(parser, scope, identifier);
    if (s instanceof TypeSymbol)
      return new TypeNameExpression(pos, resolveClass(parser, null, identifier));
    s = parser.globalScope.lookupSpecificSymbol(identifier, 16, false);
    if (s instanceof PackageSymbol)
      return new TypeNameExpression(pos, (PackageSymbol)s);
    parser.error(Message.errorUndefinedVariable, pos, false, identifier.toString());
    return ErrorExpression.errorExpression;
  }

  private Expression localVariable(Parser parser, MethodVariableSymbol v, int mode) {
    MethodVariableExpression mve = new MethodVariableExpression(pos, v);
    v.flags |= 0x10; // used (warning 205)
    // Walks from the current scope outward to the variable's own scope; crossing a class scope on
    // the way means the use is in a nested class, which then captures the variable. A variable
    // with no scope is never captured.
    if (v.scope != null)
      for (Scope sc = parser.currentScope; sc != null && sc != v.scope; sc = sc.getOuterScope())
        if (sc.kind == Scope.SC_CLASS) {
          mve.capturedIn = parser.currentClassSymbol;
          break;
        }
    // READ | WRITE, as used for compound assignment, takes the read-before-write check.
    return mode == READ ? mve.resolveAndCheck(parser) : mode == WRITE ? mve.resolveAndCheckWrite(parser) : mve.resolveAndCheckReadBeforeWrite(parser);
  }

  /** true in a static method, static initializer or static field initializer. */
  static boolean isStaticContext(Parser parser) {
    // Only the static flag of the current method or field counts here, not that of any enclosing
    // member.
    return parser.currentMethodSymbol != null && (parser.currentMethodSymbol.access & ACC_STATIC) != 0
      || parser.currentFieldSymbol != null && (parser.currentFieldSymbol.access & ACC_STATIC) != 0;
  }

  /** The receiver (this) of an unqualified instance member of owner; null after an error. */
  static Expression implicitThis(Parser parser, int pos, RawClassSymbol owner, boolean priv, String what) {
    boolean ok = !isStaticContext(parser);
    RawClassSymbol c = parser.currentClassSymbol;
    // Walks out from the current class until it reaches owner or, for a non-private member, a
    // subclass of owner or an implementer of an owner interface; each step outward needs an outer
    // this in the class being left.
    for (; ok && c != null && !c.equalTo(owner) && (priv || !owner.isSuperclass(c)
         && !(owner.isInterface() && c.implementsInterface(owner))); c = c.getOuterClass())
      ok = ClassFileWriter.hasOuterThis(c);
    if (!ok) {
      parser.error(Message.errorNonStaticFromStatic, pos, false, what);
      return null;
    }
    ThisExpression te = new ThisExpression(pos, parser.currentClassSymbol);
    // A private member found in an enclosing class is reached as Outer.this; an inherited one uses
    // plain this.
    if (priv && c != parser.currentClassSymbol)
      te.outerClassSymbol = c; // Outer.this.f (not inherited)
    Expression t = te.resolveAndCheck(parser);
    return t.kind == EK_ERROR ? null : t;
  }

  private Expression implicitField(Parser parser, FieldSymbol f, int mode) {
    if ((f.access & ACC_STATIC) != 0)
      return fieldExpression(parser, f, null, null, mode);
    // Bit 2 of the access flags is ACC_PRIVATE, which picks the stricter walk in implicitThis.
    Expression t = implicitThis(parser, pos, f.definingClass, (f.access & 2) != 0, Message.variableString + " " + identifier);
    if (t == null)
      return ErrorExpression.errorExpression;
    return fieldExpression(parser, f, t, null, mode);
  }

  /**
   * Through a type name only static fields are allowed; otherwise a kind-32 lookup finds a member
   * type and yields a TypeNameExpression, so Outer.Inner.f can resolve further.
   */
  private Expression memberOfType(Parser parser, ClassSymbol type, int mode) {
    qualification = type;
    Symbol s = lookupField(type, identifier);
    if (s instanceof FieldSymbol) {
      FieldSymbol f = (FieldSymbol)s;
      if ((f.access & ACC_STATIC) == 0) {
        parser.error(Message.errorNonStaticFromStatic, pos, false, Message.variableString + " " + identifier);
        return ErrorExpression.errorExpression;
      }
      return fieldExpression(parser, f, null, type, mode);
    }
    RawClassSymbol raw = type.getClassSymbol();
    s = raw != null && raw.getClassScope() != null ? raw.getClassScope().lookupMember(identifier, 32) : null;
    if (s instanceof TypeSymbol)
      return new TypeNameExpression(pos, ((TypeSymbol)s).resolveType(parser, pos, true, false));
    parser.error(Message.errorUndefinedVariable, pos, type.isErroneous(), toString());
    return ErrorExpression.errorExpression;
  }

  private Expression memberOfPackage(Parser parser, PackageSymbol p) {
    // A class in the package wins. The package's dotted name is rebuilt as a qualifier chain, so
    // java.util gives java then util, and an unnamed package gives none. Failing that, a
    // subpackage is tried.
    if (p.packageScope != null && p.packageScope.lookupSpecificSymbolInScope(identifier, 32, false) != null) {
      IdentifierList qualifiers = null;
      String name = p.getFullName();
      if (name.length() > 0) {
        String[] parts = name.split("\\.");
        for (int i = parts.length - 1; i >= 0; i--)
          qualifiers = new IdentifierList(Identifier.getIdentifier(parts[i]), pos, qualifiers);
      }
      return new TypeNameExpression(pos, resolveClass(parser, qualifiers, identifier));
    }
    PackageSymbol sub = parser.globalScope instanceof GlobalScope ? ((GlobalScope)parser.globalScope).lookupPackage(p, identifier) : null;
    if (sub != null)
      return new TypeNameExpression(pos, sub);
    parser.error(Message.errorUndefinedVariable, pos, false, toString());
    return ErrorExpression.errorExpression;
  }

  TypeSymbol resolveClass(Parser parser, IdentifierList qualifiers, Identifier id) {
    // Without qualifiers the name resolves from the current scope; with them it resolves from the
    // global scope.
    Scope scope = qualifiers == null ? parser.currentScope : parser.globalScope;
    return new UnresolvedClassSymbol(qualifiers, id, null, scope).resolveType(parser, pos, true, false);
  }

  /** The source file of the class being checked (for its static imports). */
  static SourceFile currentSourceFile(Parser parser) {
    RawClassSymbol c = parser.currentClassSymbol;
    // Walks out to the nearest enclosing class with a source file, at most 50 steps, then falls
    // back to parser.sourceFile.
    for (int i = 0; c != null && c.cd != null && c.cd.sourceFile == null && i < 50; i++)
      c = c.getOuterClass();
    return c != null && c.cd != null && c.cd.sourceFile != null ? c.cd.sourceFile : parser.sourceFile;
  }

  static RawClassSymbol staticImportClass(Parser parser, UnresolvedStaticImportList l) {
    // The resolved class is cached in the import entry; a failed resolution leaves it null and is
    // retried on the next call.
    if (l.resolvedClass == null && l.classSymbol != null) {
      TypeSymbol t = l.classSymbol.resolveType(parser, l.descriptor.pos, false, false);
      if (t instanceof ClassSymbol && !t.isErroneous())
        l.resolvedClass = ((ClassSymbol)t).getClassSymbol();
    }
    return l.resolvedClass;
  }

  /** A static field imported by import static C.name (first) or C.* (then). */
  static FieldSymbol staticImportField(Parser parser, Identifier id, RawClassSymbol[] from) {
    SourceFile sf = currentSourceFile(parser);
    // Pass 0 takes only single static imports of id, and pass 1 only on-demand imports, so a
    // single import beats any on-demand one. Within a pass the first match in list order wins;
    // only static fields count, and from[0] receives their class.
    for (int pass = 0; sf != null && pass < 2; pass++)
      for (UnresolvedStaticImportList l = sf.usil; l != null; l = l.next)
        if (pass == 0 ? l.memberName == id : l.memberName == null) {
          RawClassSymbol c = staticImportClass(parser, l);
          Symbol s = c != null ? lookupField(c, id) : null;
          if (s instanceof FieldSymbol && (s.access & ACC_STATIC) != 0) {
            from[0] = c;
            return (FieldSymbol)s;
          }
        }
    return null;
  }
}
