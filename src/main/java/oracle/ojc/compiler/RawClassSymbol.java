/*
 * Keeps the compiler's symbol for one class or interface and answers type questions about it:
 * loading, resolution, subtyping, access and method lookup. A class-file class starts as a bare
 * name and is filled in by loadType on first use. A source class resolves in two guarded stages:
 * resolveSupertypes, then doResolveMembers, which adds default and synthetic members and checks
 * overrides. Lookup gathers candidates with collectMethods, filters them in the phases of
 * lookupMethod through isConvertible and inferTypeArguments, and picks one in mostSpecific. The
 * static theParser and the java.lang symbols are shared by all instances and must be set by
 * initializeJavaLangSymbols before any symbol is loaded or compared.
 */
package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

/**
 * A class or interface, from source (cd.sourceFile != null, or local/anonymous) or from a class
 * file. A class-file class starts as a name only (cd == null) and is read on first use: every
 * member access goes through ensureLoaded().
 */
class RawClassSymbol extends ClassSymbol
{
  /**
   * Per-class data; null for a class-file class until loadType runs, and the same object as
   * forward.cd once parseSource adopts another symbol's data.
   */
  ClassData cd;
  /**
   * Holds fields, member classes and type parameters; created by loadType for class-file classes
   * and by ensureClassScope for source classes.
   */
  ClassScope classScope;
  /** Local or anonymous class. */
  boolean isLocal;
  /** Not found on any path (reported once). */
  boolean notFound;
  /** Package of the class (computed lazily). */
  PackageScope packageScope;
  /** JVM name "java/util/Map$Entry" (computed lazily, or set for class-file nested classes). */
  char[] internalName;
  /** 0 nothing, 1 resolving supertypes, 2 supertypes done, 3 resolving members, 4 members done. */
  byte resolveState;
  /** The symbol the parser made for this class when its source was found later (data shared). */
  RawClassSymbol forward;
  /** Canonical ParameterizedClassSymbols of this class (see ParameterizedClassSymbol). */
  ArrayList parameterizations;

  /** The parser of the running compilation (for lazy loading). */
  static Parser theParser;
  /**
   * Filled by initializeJavaLangSymbols; isRefConvertible uses Cloneable and Serializable as
   * targets of array conversion, and resolveSupertypes uses Enum as the implicit superclass of an
   * enum.
   */
  static RawClassSymbol javaLangEnumSymbol, javaLangClassSymbol, javaLangCloneableSymbol, javaIoSerializableSymbol;
  /** Wrapper classes indexed by the typeKind of their primitive (2 boolean .. 9 double). */
  static RawClassSymbol[] boxClasses = new RawClassSymbol[10];
  /**
   * Slots 0 and 1 stay null because those type kinds have no wrapper, so every loop over this
   * array starts at index 2.
   */
  private static final String[] boxNames = { null, null, "Boolean", "Byte", "Character", "Short",
    "Integer", "Long", "Float", "Double" };
  /**
   * These names are used by addEnumMembers for the generated enum members and by doResolveMembers
   * for the enclosing-instance field.
   */
  static final Identifier valuesIdentifier = Identifier.getIdentifier("values");
  static final Identifier valueOfIdentifier = Identifier.getIdentifier("valueOf");
  static final Identifier dollarValuesIdentifier = Identifier.getIdentifier("$VALUES");
  static final Identifier outerThisIdentifier = Identifier.getIdentifier("this$0");

  /**
   * Kind 10 is passed to the supertype. For an interface, 0x600 is added to access; 0x200 is the
   * bit that isInterface tests, and doResolveMembers skips the abstract-method check for any class
   * with a bit of 0x600 set.
   */
  RawClassSymbol(int pos, Identifier identifier, short access, TypeParameterList typeParameters, SourceFile sourceFile, boolean isInterface, boolean isLocal) {
    super(pos, identifier, (byte)10, access, null);
    this.access = (short)(access | (isInterface ? 0x600 : 0));
    this.isLocal = isLocal;
    // Only source and local classes get ClassData here; a class-file class keeps cd null so that
    // ensureLoaded reads it on first use.
    if (sourceFile != null || isLocal) {
      cd = new ClassData();
      cd.sourceFile = sourceFile;
      cd.ccd.sourceFile = sourceFile;
      cd.typeParameters = typeParameters;
      // Each type parameter points back to this class; resolveTypeParameters sets the defining
      // symbol again during resolution.
      for (TypeParameterList l = typeParameters; l != null; l = l.next)
        l.typeParameter.definingSymbol = this;
    }
  }

  /** Sets the java.lang symbols of the parser (called from ClassSymbol.initializeJavaLang). */
  static void initializeJavaLangSymbols(Parser parser) {
    // This must come first, because ensureLoaded, erasedClass and isRefConvertible all read
    // theParser.
    theParser = parser;
    // classForName only enters names here; none of these classes is read until one of its members
    // is used.
    parser.javaLangObjectSymbol = classForName(parser, "java/lang/Object");
    parser.javaLangStringSymbol = classForName(parser, "java/lang/String");
    parser.javaLangNumberSymbol = classForName(parser, "java/lang/Number");
    parser.javaLangBooleanSymbol = classForName(parser, "java/lang/Boolean");
    // Object must be entered before this line; the raw Object type built here is the default
    // superclass, the default type-parameter bound and the fallback for failed interfaces.
    parser.javaLangObjectPcs = ParameterizedClassSymbol.getParameterizedClassSymbol(parser.javaLangObjectSymbol, null, null);
    javaLangEnumSymbol = classForName(parser, "java/lang/Enum");
    javaLangClassSymbol = classForName(parser, "java/lang/Class");
    javaLangCloneableSymbol = classForName(parser, "java/lang/Cloneable");
    javaIoSerializableSymbol = classForName(parser, "java/io/Serializable");
    // k runs over the wrapper slots 2..9, so for example k = 6 enters java/lang/Integer.
    for (int k = 2; k < 10; k++)
      boxClasses[k] = classForName(parser, "java/lang/" + boxNames[k]);
  }

  /**
   * The class of a JVM name ("java/util/Map$Entry"): a class already known (source or class
   * file), or a new unloaded one entered in its package scope (nested ones in
   * GlobalScope.nestedClasses).
   */
  static RawClassSymbol classForName(Parser parser, String name) {
    // Example "java/util/Map$Entry": slash is 9, simple is "Map$Entry" and dollar is 3, so the
    // nested-class branch is taken.
    GlobalScope g = (GlobalScope)parser.globalScope;
    int slash = name.lastIndexOf('/');
    String simple = name.substring(slash + 1);
    int dollar = simple.lastIndexOf('$');
    // A '$' in first or last position, as in "$Proxy" or "Foo$", is not a nesting separator, so
    // such names are looked up as top-level classes.
    if (dollar > 0 && dollar < simple.length() - 1) {
      // Nested class-file classes are cached by their full JVM name, so repeated lookups return
      // the same symbol.
      RawClassSymbol c = g.nestedClasses.get(name);
      if (c != null)
        return c;
      // The outer name keeps everything before the last '$': for "java/util/Map$Entry" this is
      // substring(0, 13), which is "java/util/Map". A chain such as A$B$C recurses once per level.
      RawClassSymbol outer = classForName(parser, name.substring(0, slash + 1 + dollar));
      Identifier id = Identifier.getIdentifier(simple.substring(dollar + 1));
      // If the outer class already has data and a scope, a member class declared or read there is
      // found by its simple name.
      if (outer.cd != null && outer.classScope != null) {
        Symbol s = outer.classScope.lookupSpecificSymbolInScope(id, 32, true);
        if (s instanceof RawClassSymbol)
          return (RawClassSymbol)s;
      }
      // If the outer class comes from a class file or is still unread, a placeholder is made with
      // its internal name preset, so getInternalName never needs cd.outerClass. The package is
      // copied from the outer class. For a source outer class without such a member, control falls
      // through and "Map$Entry" is looked up as a plain name in the package.
      if (outer.cd == null || outer.cd.sourceFile == null) {
        c = new InnerClassSymbol(0, id, (short)1, null, null, false);
        c.internalName = name.toCharArray();
        c.packageScope = outer.getPackageScope();
        g.nestedClasses.put(name, c);
        return c;
      }
    }
    // The package comes from the part before the last slash with dots: "java/util/Map" gives
    // "java.util", and a name without a slash gives the default package "".
    PackageScope ps = g.getPackage(slash < 0 ? "" : name.substring(0, slash).replace('/', '.')).packageScope;
    Identifier id = Identifier.getIdentifier(simple);
    // An existing class symbol in the package, whether from source or entered earlier, is reused,
    // so every name maps to one symbol.
    Symbol s = ps.lookupSpecificSymbolInScope(id, 32, true);
    if (s instanceof RawClassSymbol)
      return (RawClassSymbol)s;
    // New unread classes are entered with access 1, which lookupMethod's messages read as public,
    // so access checks pass until the class file supplies the real flags.
    RawClassSymbol c = new RawClassSymbol(0, id, (short)1, null, null, false, false);
    ps.enterSymbol(c);
    return c;
  }

  /** The type of this class as used in expressions (its own type parameters as arguments). */
  ClassSymbol getThisType() {
    // Loading first guarantees cd exists; for a class Box<T> the result is Box<T>, its type
    // parameters used as its own arguments.
    ensureLoaded();
    return ParameterizedClassSymbol.getParameterizedClassSymbol(this, TypeVariableList.newTypeVariableList(cd.typeParameters), null);
  }

  /**
   * This builds the parameterized symbol with no type arguments, which is used wherever the raw or
   * non-generic form of a class is needed as a type.
   */
  static ClassSymbol pcs(RawClassSymbol c) {
    return ParameterizedClassSymbol.getParameterizedClassSymbol(c, null, null);
  }

  /* Loading */

  void ensureLoaded() {
    // A null cd is the only sign of an unread class; source and local classes received data in the
    // constructor and never load.
    if (cd == null)
      loadType(theParser, 0);
  }

  /** As loadType(parser, pos); every caller passes a null storage. */
  void loadType(Parser parser, int pos, Storage storage) {
    // The storage argument is ignored; lookup is always redone by name.
    loadType(parser, pos);
  }

  /**
   * Reads a class-file class found by options.findClassFile, else the source from
   * options.findSourceFile; reports errorNotFound when there is none.
   */
  void loadType(Parser parser, int pos) {
    // Repeated calls are harmless because this guard makes loading happen at most once.
    if (cd != null)
      return;
    // A class file takes precedence; the source file is parsed only when no class file is found.
    String name = new String(getInternalName());
    Storage storage = parser.options.findClassFile(name);
    if (storage == null) {
      Storage source = parser.options.findSourceFile(name);
      if (source != null) {
        // Parsing may give this symbol data through parseSource's adoption step; if it does,
        // loading is complete.
        parseSource(parser, source);
        if (cd != null)
          return;
      }
    }
    // Fresh data and a scope are created before reading so that readClass can fill them. If
    // reading throws, the partly filled data stays and the class is marked not found.
    cd = new ClassData();
    classScope = new ClassScope(this, null, parser);
    if (storage != null) {
      try {
        ClassFileReader.readClass(parser, this, storage);
        return;
      } catch (Exception e) {
        parser.error(Message.errorCannotReadFile, pos, false, storage.getPath());
      }
    } else
      parser.error(Message.errorNotFound, pos, false, Message.classString, errorName());
    // notFound makes isErroneous true, isAccessible answer true and isSource false. Giving such a
    // class Object as superclass lets hierarchy walks still end at Object.
    notFound = true;
    if (this != parser.javaLangObjectSymbol)
      cd.superClass = parser.javaLangObjectPcs;
  }

  /** Parses the source of this class; when it declares another symbol of the same class, adopts its data. */
  private void parseSource(Parser parser, Storage source) {
    // parseAdditionalSource can switch the parser's current storage and file; the finally block
    // restores both even when parsing throws.
    Storage oldStorage = parser.storage;
    SourceFile oldFile = parser.sourceFile;
    try {
      parser.parseAdditionalSource(source);
    } finally {
      parser.storage = oldStorage;
      parser.sourceFile = oldFile;
    }
    // If the parse entered a different symbol with data for this class in the same scope, this
    // symbol shares that data. It also records it in forward, so resolution runs only on the
    // symbol that owns the data.
    if (cd == null && scope != null) {
      Symbol s = scope.lookupSpecificSymbolInScope(identifier, 32, true);
      if (s instanceof RawClassSymbol && s != this && ((RawClassSymbol)s).cd != null) {
        RawClassSymbol c = forward = (RawClassSymbol)s;
        cd = c.cd;
        classScope = c.classScope;
        access = c.access;
      }
    }
  }

  /** The class scope, created on first use for source classes. */
  ClassScope ensureClassScope() {
    // Loading comes first so cd is present; class-file classes already got a scope in loadType.
    ensureLoaded();
    if (classScope == null) {
      classScope = new ClassScope(this, null, theParser);
      // Entering the type parameters lets member types declared in the class body resolve names
      // such as T in the class scope.
      for (TypeParameterList l = cd.typeParameters; l != null; l = l.next)
        classScope.enterSymbol(l.typeParameter);
    }
    return classScope;
  }

  /* Members */

  void addField(FieldSymbol field) {
    // Loading first guarantees cd exists; index records the field's position, e.g. the third field
    // added gets index 2.
    ensureLoaded();
    if (field.definingClass == null)
      field.definingClass = this;
    field.index = cd.fieldCount++;
    cd.fields.add(field);
    // The field must also be in the class scope for name lookup; methods, in contrast, are kept
    // only in cd.methods.
    ensureClassScope().enterSymbol(field);
  }

  /**
   * Adding a method invalidates the cached method table so that getMethodTable rebuilds it.
   */
  void addMethod(MethodSymbol method) {
    ensureLoaded();
    if (method.definingClass == null)
      method.definingClass = this;
    cd.methods.add(method);
    cd.methodTable = null;
  }

  /**
   * Adds a member, local or anonymous class: sets its outer class and source, names anonymous
   * (identifier "1", "2"...) and local classes (Outer$1Local), enters member classes in the class
   * scope (member interfaces and enums are static).
   */
  void addInnerClass(InnerClassSymbol inner) {
    // The inner class is appended even when it has no data yet; such class-file inner classes are
    // only listed, not linked to this class.
    ensureLoaded();
    cd.innerClassList = append(cd.innerClassList, inner);
    if (inner.cd == null)
      return;
    // The source file is inherited from the outer class when the inner one has none, so errors in
    // a local or anonymous class point to the right file.
    inner.cd.outerClass = this;
    if (inner.cd.sourceFile == null)
      inner.cd.sourceFile = cd.sourceFile;
    if (inner.cd.ccd.sourceFile == null)
      inner.cd.ccd.sourceFile = cd.ccd.sourceFile;
    if (inner.isLocal) {
      // Outer$<n><Name>: the first n not yet used by a sibling (anonymous: no name, identifier "n")
      String name = inner.identifier == null ? "" : inner.identifier.toString();
      boolean taken = true;
      int n = 0;
      while (taken) {
        inner.internalName = (new String(getInternalName()) + "$" + ++n + name).toCharArray();
        taken = false;
        // innerClassList already contains inner itself, so inner is skipped when comparing names
        // with its siblings.
        for (TypeSymbolList l = cd.innerClassList; l != null; l = l.next)
          taken |= l.typeSymbol != inner && Arrays.equals(inner.internalName, ((RawClassSymbol)l.typeSymbol).internalName);
      }
      // An anonymous class takes the chosen number as its identifier, e.g. "2", which errorName
      // and getInternalName then use.
      if (inner.identifier == null)
        inner.identifier = Identifier.getIdentifier(Integer.toString(n));
    } else {
      // A member class declared in an interface (interface bit 0x200) has 9 added to its flags.
      if ((access & 0x200) != 0)
        inner.access |= 9;
      // Member interfaces (0x200) and enums (0x4000, the bit isEnum tests) are made static.
      if ((inner.access & 0x4200) != 0)
        inner.access |= VariableExpression.ACC_STATIC;
      ensureClassScope().enterSymbol(inner);
    }
  }

  /** list with t appended (the head). */
  static TypeSymbolList append(TypeSymbolList list, TypeSymbol t) {
    // The list is walked to its tail, so each append costs its length. With an empty list the new
    // node becomes the head, so callers must always store the returned value.
    TypeSymbolList l = list, node = new TypeSymbolList(t, null);
    while (l != null && l.next != null)
      l = l.next;
    if (l == null)
      return node;
    l.next = node;
    return list;
  }

  /**
   * Same tail append for class lists; callers must store the returned head.
   */
  static ClassSymbolList append(ClassSymbolList list, ClassSymbol c) {
    ClassSymbolList l = list, node = new ClassSymbolList(c, null);
    while (l != null && l.next != null)
      l = l.next;
    if (l == null)
      return node;
    l.next = node;
    return list;
  }

  /** The static initializer, created (static, empty body) when absent. */
  MethodSymbol getClassInitializer() {
    // The initializer is found by its identifier, so at most one is ever created and later calls
    // reuse it.
    ensureLoaded();
    for (Object o : cd.methods)
      if (((MethodSymbol)o).identifier == Identifier.classInitializerIdentifier)
        return (MethodSymbol)o;
    // When absent, it is created static with an empty body so that static field initializers and
    // blocks have somewhere to go.
    MethodSymbol m = new MethodSymbol(pos, this, Identifier.classInitializerIdentifier, VariableExpression.ACC_STATIC, TypeSymbol.voidSymbol, null);
    m.body = new StatementList(null);
    addMethod(m);
    return m;
  }

  RawClassSymbol lookupInnerClassByName(Identifier name) {
    // Returns null whenever the name resolves to something that is not a class.
    Symbol s = getClassScope().lookupMember(name, 32);
    return s instanceof RawClassSymbol ? (RawClassSymbol)s : null;
  }

  /* Resolution of source classes */

  private boolean isSource() {
    // Only a class with its own source or local data, found and not forwarded, is resolved; for
    // all others resolveSupertypes and doResolveMembers return at once.
    return cd != null && (cd.sourceFile != null || isLocal) && !notFound && forward == null;
  }

  private void ensureSupertypes() {
    ensureLoaded();
    // A forwarded symbol resolves the symbol that owns the shared data; the results then show
    // through cd.
    if (forward != null)
      forward.ensureSupertypes();
    // Local classes are resolved only at their declaration, through resolveLocalClass, where the
    // enclosing block scope is known.
    if (!isLocal)
      resolveSupertypes(theParser);
  }

  void ensureMembers() {
    ensureSupertypes();
    if (forward != null)
      forward.ensureMembers();
    if (!isLocal)
      doResolveMembers(theParser);
  }

  /** Resolves type (as parsed) in the context of this class (and method type parameters). */
  TypeSymbol resolveMemberType(Parser parser, TypeSymbol type, TypeParameterList methodTypeParameters, int pos) {
    // A null type, which doResolveMembers uses for constructor-like return types, stays null.
    if (type == null)
      return null;
    TypeParameterList all = visibleTypeParameters(methodTypeParameters);
    // Parsed names that match a visible type parameter are replaced first, so that T resolves to
    // the parameter and not to a class named T.
    if (all != null)
      type = type.replaceUnresolvedTypeParameters(all);
    // The type's own position is preferred for error reports; a failed resolution yields
    // errorSymbol, so callers can store the result without null checks.
    TypeSymbol r = type.resolveType(parser, type.pos != 0 ? type.pos : pos, true, true);
    return r == null ? TypeSymbol.errorSymbol : r;
  }

  /** The type parameters visible in this class: methodTypeParameters, then the class's and its enclosing classes'. */
  TypeParameterList visibleTypeParameters(TypeParameterList methodTypeParameters) {
    // The order is method parameters first, then those of this class, then those of enclosing
    // classes. For a method <M> in a non-static Inner<U> within Outer<T> this gives M, U, T.
    ArrayList<TypeParameterSymbol> tps = new ArrayList<TypeParameterSymbol>();
    for (TypeParameterList l = methodTypeParameters; l != null; l = l.next)
      tps.add(l.typeParameter);
    // The walk follows cd.outerClass, so it assumes each enclosing class has data, which holds for
    // source classes.
    for (RawClassSymbol c = this; c != null; c = c.cd.outerClass) {
      for (TypeParameterList l = c.cd.typeParameters; l != null; l = l.next)
        tps.add(l.typeParameter);
      // A static class or a class in a static context sees no type parameters of its enclosing
      // classes, so the walk stops after its own.
      if ((c.access & VariableExpression.ACC_STATIC) != 0 || c.cd.staticContext)
        break;
    }
    TypeParameterList list = null;
    // The list is built from the end so that the linked list keeps the order of tps.
    for (int i = tps.size() - 1; i >= 0; i--)
      list = new TypeParameterList(tps.get(i), list);
    return list;
  }

  private SourceFile enter(Parser parser) {
    // Switching to the class's own source file makes errors and imports refer to it; the previous
    // file is returned for leave.
    return cd.sourceFile != null ? Compiler.switchSourceFile(parser, cd.sourceFile) : parser.sourceFile;
  }

  private void leave(Parser parser, SourceFile old) {
    // The old file is restored only when enter actually switched files.
    if (cd.sourceFile != null && old != null)
      Compiler.switchSourceFile(parser, old);
  }

  /** Resolves the bounds of the type parameters tpl of definer (this class or a method with methodTps). */
  private void resolveTypeParameters(Parser parser, TypeParameterList tpl, Symbol definer, TypeParameterList methodTps) {
    for (TypeParameterList l = tpl; l != null; l = l.next) {
      TypeParameterSymbol tp = l.typeParameter;
      tp.definingSymbol = definer;
      // Class type parameters are entered into the class scope if missing, so that bounds such as
      // T extends Comparable<T> can name them.
      if (definer == this && classScope.lookupSymbolInScope(tp.identifier, false) != tp)
        classScope.enterSymbol(tp);
      // A parameter without a declared bound gets Object.
      if (tp.bound == null)
        tp.bound = parser.javaLangObjectPcs;
      // Names in the bound that match visible parameters, including the method's own, are replaced
      // before resolving.
      tp.replaceUnresolvedTypeParameters(visibleTypeParameters(methodTps));
      tp.resolveType(parser, tp.pos, true, false);
    }
  }

  /** Resolves superclass, interfaces and type parameter bounds (once). */
  void resolveSupertypes(Parser parser) {
    // The state is set to 1 before any work, so a reentrant call reached through a cyclic
    // reference returns at once instead of recursing.
    if (resolveState != 0 || !isSource())
      return;
    resolveState = 1;
    SourceFile old = enter(parser);
    RawClassSymbol oldClass = parser.currentClassSymbol;
    parser.currentClassSymbol = this;
    try {
      ensureClassScope();
      resolveTypeParameters(parser, cd.typeParameters, this, null);
      ClassSymbol sc = null;
      if (cd.superClass != null) {
        TypeSymbol t = resolveMemberType(parser, cd.superClass, null, pos);
        if (t.isClass() && !t.isErroneous()) {
          sc = (ClassSymbol)t;
          RawClassSymbol r = erasedClass(sc);
          // An interface's "extends" clause may be parsed into superClass; for interfaces it is
          // moved to the interface list, leaving no superclass.
          if (r.isInterface() && isInterface()) {
            cd.interfaces = new ClassSymbolList(sc, cd.interfaces);
            sc = null;
          } else if (r.isInterface() != isInterface()) {
            parser.error(Message.errorDifferentKindRequired, pos, false, kindName(), r.errorName());
            sc = null;
          } else if ((r.access & VariableExpression.ACC_FINAL) != 0)
            parser.error(Message.errorCannotInherit, pos, false, r.errorName());
          else if (r == this || isSuperclass(r)) {
            parser.error(Message.errorCannotInherit, pos, false, errorName() + " (cyclic inheritance)");
            sc = null;
          }
        }
      }
      // Defaults: an enum gets Enum<E> with itself as E, any other class gets Object, and Object
      // itself keeps a null superclass, which ends every superclass walk.
      if (sc == null && this != parser.javaLangObjectSymbol) {
        if (isEnum() && !isInterface())
          sc = ParameterizedClassSymbol.getParameterizedClassSymbol(javaLangEnumSymbol,
                 new TypeVariableList(new TypeVariable((byte)1, pcs(this)), null), null);
        else
          sc = parser.javaLangObjectPcs;
      }
      cd.superClass = sc;
      // An entry that is erroneous, not an interface, or cyclic is replaced by Object, so later
      // walks over the interfaces cannot loop.
      for (ClassSymbolList l = cd.interfaces; l != null; l = l.next) {
        TypeSymbol t = resolveMemberType(parser, l.classSymbol, null, pos);
        RawClassSymbol r = erasedClass(t);
        boolean ok = r != null && !t.isErroneous();
        if (ok && !r.isInterface())
          parser.error(Message.errorDifferentKindRequired, pos, false, "interface", r.errorName());
        else if (ok && r.hasSupertype(this, 0))
          parser.error(Message.errorCannotInherit, pos, false, errorName() + " (cyclic inheritance)");
        l.classSymbol = ok && r.isInterface() && !r.hasSupertype(this, 0) ? (ClassSymbol)t : parser.javaLangObjectPcs;
      }
    } finally {
      // Resolution is marked done even if it threw, so it is never retried.
      parser.currentClassSymbol = oldClass;
      leave(parser, old);
      resolveState = 2;
    }
  }

  /**
   * Resolves supertypes and member signatures, adds the default constructor, enum members and
   * this$0, and reports duplicate members and unimplemented abstract methods. A local class is
   * resolved only in its context (its classScope.outerScope set to the enclosing block scope, as
   * LocalClassStatement does, or through resolveLocalClass); anonymous classes through
   * AnonymousClassSymbol.completeAnonymousClass.
   */
  void resolveMembers(Parser parser) {
    // A local class is resolved here only once its scope already hangs off a block scope;
    // anonymous classes are never resolved here.
    if (!isLocal)
      doResolveMembers(parser);
    else if (!isAnonymousInnerClass() && classScope != null && classScope.outerScope instanceof BlockScope)
      resolveLocalClass(parser);
  }

  /**
   * Resolves a local class where its declaration is checked (parser.currentScope = the enclosing
   * block scope, parser.currentMethodSymbol/currentFieldSymbol set).
   */
  void resolveLocalClass(Parser parser) {
    // Once member resolution has started, nothing is redone.
    if (resolveState >= 3)
      return;
    // This records whether the declaration site is static, which later decides whether this$0 is
    // added and which outer type parameters are visible.
    cd.staticContext = isStaticContext(parser);
    // A local class not yet attached to an outer class is registered with the current class, which
    // also gives it its Outer$nName.
    if (cd.outerClass == null && parser.currentClassSymbol != null && parser.currentClassSymbol != this)
      parser.currentClassSymbol.addInnerClass((InnerClassSymbol)this);
    ClassScope cs = ensureClassScope();
    // Hooking the class scope to the current block scope lets the class body see the enclosing
    // locals.
    if (!(cs.outerScope instanceof BlockScope) && parser.currentScope != null)
      cs.outerScope = parser.currentScope;
    // The state is reset to 0 so that resolveSupertypes runs again now that the block scope is
    // attached.
    resolveState = 0;
    resolveSupertypes(parser);
    doResolveMembers(parser);
  }

  static boolean isStaticContext(Parser parser) {
    // The context is static inside a static method, inside a static field initializer when no
    // method is current, or anywhere in an interface.
    return parser.currentMethodSymbol != null && (parser.currentMethodSymbol.access & VariableExpression.ACC_STATIC) != 0
      || parser.currentMethodSymbol == null && parser.currentFieldSymbol != null && (parser.currentFieldSymbol.access & VariableExpression.ACC_STATIC) != 0
      || parser.currentClassSymbol != null && parser.currentClassSymbol.isInterface();
  }

  void doResolveMembers(Parser parser) {
    // Supertypes are resolved before the state becomes 3, and later reentrant calls, such as
    // ensureMembers on a supertype that refers back here, return early.
    if (resolveState >= 3 || !isSource())
      return;
    resolveSupertypes(parser);
    resolveState = 3;
    SourceFile old = enter(parser);
    RawClassSymbol oldClass = parser.currentClassSymbol;
    parser.currentClassSymbol = this;
    try {
      boolean isInterface = isInterface();
      HashSet<Identifier> names = new HashSet<Identifier>();
      // Field types are resolved; interface fields get 0x19 added; a second field with the same
      // name is reported because HashSet.add returns false for it.
      for (Object o : cd.fields) {
        FieldSymbol f = (FieldSymbol)o;
        if (f.type != null)
          f.type = resolveMemberType(parser, f.type, null, f.pos);
        if (isInterface)
          f.access |= 0x19;
        if (!names.add(f.identifier))
          parser.error(Message.errorDuplicateField, f.pos, false, f.identifier.toString());
      }
      HashSet<String> sigs = new HashSet<String>();
      boolean hasConstructor = false;
      for (Object o : cd.methods) {
        MethodSymbol m = (MethodSymbol)o;
        // A method's own type parameters are resolved with the method as their defining symbol.
        resolveTypeParameters(parser, m.typeParameters, m, m.typeParameters);
        // A missing return type is treated as void.
        m.returnType = m.returnType == null ? TypeSymbol.voidSymbol : resolveMemberType(parser, m.returnType, m.typeParameters, m.pos);
        for (MethodVariableSymbol p : m.parameters)
          p.type = resolveMemberType(parser, p.type, m.typeParameters, p.pos);
        for (TypeSymbolList l = m.exceptions; l != null; l = l.next)
          l.typeSymbol = resolveMemberType(parser, l.typeSymbol, m.typeParameters, m.pos);
        // Interface methods get bit 1, and those without a body also get 0x400, the bit that
        // checkAbstractMethods treats as abstract.
        if (isInterface && !m.isClassInitializer()) {
          m.access |= 1;
          if (m.body == null)
            m.access |= 0x400;
        }
        if (m.isConstructor()) {
          hasConstructor = true;
          // Enum constructors lose bits 1 and 4 and get bit 2; lookupMethod's messages name these
          // public, protected and private.
          if (isEnum()) {
            m.isEnumConstructor = true;
            m.access = (short)(m.access & ~5 | 2);
          }
        }
        // The key is the name plus the parameter descriptor, e.g. "foo(I)". Class initializers are
        // left out, and the set is later passed to addEnumMembers.
        if (!m.isClassInitializer() && !sigs.add(m.identifier + m.getParameterSignature()))
          parser.error(Message.errorDuplicateMethod, m.pos, false, m.errorName());
      }
      // The default constructor copies only bit 1 of the class access, or gets bit 2 for an enum;
      // interfaces get none, and anonymous classes are left out.
      if (!hasConstructor && !isInterface && !isAnonymousInnerClass()) {
        MethodSymbol m = new MethodSymbol(pos, this, Identifier.initializerIdentifier,
          (short)(isEnum() ? 2 : access & 1), TypeSymbol.voidSymbol, null);
        m.body = new StatementList(null);
        m.isEnumConstructor = isEnum();
        addMethod(m);
      }
      // The enum members are added only after every declared method is in sigs, so a declared
      // values() or valueOf(String) blocks the generated one.
      if (isEnum() && !isInterface)
        addEnumMembers(parser, sigs);
      // This runs for every class but only changes fields carrying the enum-constant bit 0x4000.
      stripEnumConstantArguments();
      // A non-static inner class gets this$0 of its outer class's own type; cd.outerThisField
      // keeps it from being added twice.
      if (cd.outerClass != null && (access & VariableExpression.ACC_STATIC) == 0 && !isInterface && !cd.staticContext
          && cd.outerThisField == null) {
        cd.outerThisField = new FieldSymbol(pos, this, outerThisIdentifier, cd.outerClass.getThisType(), 0, (short)0x1010, null);
        addField(cd.outerThisField);
      }
      // Example: an enum with three constants of which two have class bodies gives constants 3 and
      // plain 1, so it is checked. If all three have bodies, plain is 0 and the check is skipped,
      // because each body is itself a class. A plain class has constants 0 and is checked.
      int constants = 0, plain; // enum constants, those without a class body
      for (Object o : cd.fields)
        constants += (((FieldSymbol)o).access & 0x4000) != 0 ? 1 : 0;
      plain = constants;
      for (TypeSymbolList l = cd.innerClassList; l != null; l = l.next)
        plain -= l.typeSymbol.isAnonymousInnerClass() && (l.typeSymbol.access & 0x4000) != 0 ? 1 : 0;
      // Classes with a bit of 0x600 set, which includes interfaces, are not checked for
      // unimplemented methods.
      if ((access & 0x600) == 0 && (plain > 0 || constants == 0))
        checkAbstractMethods(parser);
      checkOverrides(parser);
    } finally {
      // In every case, including a throw, member resolution ends in state 4.
      parser.currentClassSymbol = oldClass;
      leave(parser, old);
      resolveState = 4;
    }
  }

  private void addEnumMembers(Parser parser, HashSet<String> sigs) {
    // The type of $VALUES and the return type of values() is the one-dimensional array of this
    // enum's type.
    TypeSymbol arrayType = ArraySymbol.getArrayType(pcs(this), 1);
    // The scope check keeps $VALUES from being added twice.
    if (classScope.lookupSymbolInScope(dollarValuesIdentifier, false) == null)
      addField(new FieldSymbol(pos, this, dollarValuesIdentifier, arrayType, 0, (short)0x101a, null));
    // The key has the same form as those built in doResolveMembers, so a user-declared values()
    // blocks this one.
    if (sigs.add(valuesIdentifier + "()")) {
      MethodSymbol m = new MethodSymbol(pos, this, valuesIdentifier, (short)9, arrayType, null);
      m.syntheticKind = MethodSymbol.SK_ENUM_VALUES;
      addMethod(m);
    }
    // This is added only if no valueOf with a single String parameter is declared.
    if (sigs.add(valueOfIdentifier + "(Ljava/lang/String;)")) {
      MethodSymbol m = new MethodSymbol(pos, this, valueOfIdentifier, (short)9, pcs(this), null);
      m.parameters = new MethodVariableSymbol[] {
        new MethodVariableSymbol(pos, Identifier.getIdentifier("name"), pcs(parser.javaLangStringSymbol), (short)0) };
      m.syntheticKind = MethodSymbol.SK_ENUM_VALUEOF;
      addMethod(m);
    }
  }

  /**
   * The constructor calls of enum constants (and of their class bodies) are written with the
   * constant's name and ordinal as first arguments; code generation passes those itself.
   */
  private void stripEnumConstantArguments() {
    for (Object o : cd.fields) {
      FieldSymbol f = (FieldSymbol)o;
      // Only enum constants (0x4000) whose initializer is a call are candidates.
      if ((f.access & 0x4000) == 0 || !(f.initializer instanceof InvokeExpression))
        continue;
      InvokeExpression ie = (InvokeExpression)f.initializer;
      ExpressionList a = ie.arguments;
      // Example: constant RED written as RED("RED", 0, x) ends up with arguments (x). The strip
      // needs at least two arguments, a string equal to the field name first and an int constant
      // second.
      if (a != null && a.next != null && a.expr instanceof StringConstantExpression && a.next.expr instanceof IntConstantExpression
          && new String(((StringConstantExpression)a.expr).sval).equals(f.identifier.toString()))
        ie.arguments = a.next.next;
    }
  }

  /** Reports every abstract method of the supertypes that has no implementation here. */
  private void checkAbstractMethods(Parser parser) {
    // Each abstract method (0x400) in the full method table is checked. Parameters are reported as
    // seen from this class, so compareTo(T) from Comparable<Foo> is shown as compareTo(Foo).
    ClassSymbol thisType = getThisType();
    for (MethodSymbol m : getMethodTable(parser))
      if ((m.access & 0x400) != 0 && findImplementation(m, thisType) == null) {
        StringBuffer sb = new StringBuffer(m.identifier.toString()).append('(');
        for (int i = 0; i < m.parameters.length; i++)
          sb.append(i > 0 ? ", " : "").append(substitute(m.parameters[i].type, thisType, m.definingClass).errorName());
        parser.error(Message.errorMethodNotImplemented, pos, false, sb.append(')').toString(), errorName());
      }
  }

  /** Reports methods declared here that override or hide a supertype method as JLS 8.4.8 forbids. */
  private void checkOverrides(Parser parser) {
    // sups receives every proper supertype once, direct ones before their own supertypes.
    ArrayList<RawClassSymbol> sups = new ArrayList<RawClassSymbol>();
    addSupertypes(sups);
    ClassSymbol tt = getThisType();
    for (Object o : cd.methods)
      for (RawClassSymbol c : sups) {
        MethodSymbol m = (MethodSymbol)o;
        String sig = m.getParameterSignature();
        // Each supertype is resolved before its methods are read; the state guard makes repeated
        // calls cheap.
        c.ensureMembers();
        for (Object p : c.cd.methods) {
          MethodSymbol s = (MethodSymbol)p;
          // A pair is checked when names match, m lacks bit 0x1000 and is no constructor or
          // initializer (names starting with '<'), s lacks 0x1002 (which includes private bit 2),
          // s is public or protected or in the same package, s is not a static interface method,
          // and parameters match either erased or as seen from this class.
          if (s.identifier == m.identifier && (m.access & 0x1000) == 0 && m.identifier.name[0] != '<' && (s.access & 0x1002) == 0
              && ((s.access & 5) != 0 || c.getPackageScope() == getPackageScope()) && !((s.access & VariableExpression.ACC_STATIC) != 0 && c.isInterface())
              && (s.getParameterSignature().equals(sig) || memberSignature(s, tt).equals(sig)))
            checkOverride(parser, m, s, tt);
        }
      }
  }

  private void addSupertypes(ArrayList<RawClassSymbol> out) {
    // Direct supertypes are collected first; a null superclass, as Object has, is skipped.
    ArrayList<RawClassSymbol> d = new ArrayList<RawClassSymbol>();
    d.add(getSuperRawClass());
    for (ClassSymbolList l = getInterfaceList(); l != null; l = l.next)
      d.add(erasedClass(l.classSymbol));
    // contains rejects duplicates and cycles; add always returns true, so it only guards the
    // recursive call.
    for (RawClassSymbol s : d)
      if (s != null && !out.contains(s) && out.add(s))
        s.addSupertypes(out);
  }

  private void checkOverride(Parser parser, MethodSymbol m, MethodSymbol s, ClassSymbol tt) {
    // These texts name both methods and their classes in every error message below.
    String n = m.errorName() + " in " + errorName(), sn = s.errorName() + " in " + s.definingClass.errorName();
    int ma = m.access, sa = s.access;
    // The overridden return type is viewed from this class, so E in a supertype becomes String for
    // a subclass of that supertype with E = String.
    TypeSymbol r = m.returnType, sr = substitute(s.returnType, tt, s.definingClass);
    // A static method overriding an instance one, or the reverse, is reported with the direction
    // named.
    if (((ma ^ sa) & VariableExpression.ACC_STATIC) != 0)
      parser.error(Message.errorOverrideStatic, m.pos, false, n, sn, (ma & VariableExpression.ACC_STATIC) != 0 ? "overriding" : "overridden");
    else if ((sa & VariableExpression.ACC_FINAL) != 0)
      parser.error(Message.errorOverrideFinal, m.pos, false, n, sn);
    else if (((ma & 1) << 3 | ma & 4 | ~ma & 2) < ((sa & 1) << 3 | sa & 4 | ~sa & 2))
      parser.error(Message.errorOverrideAccess, m.pos, false, n, sn, (sa & 1) != 0 ? "public" : (sa & 4) != 0 ? "protected" : "package");
    else if (r.typeKind < 10 || sr.typeKind < 10 || parser.options.sourceJDKVersion < 150
             ? !Arrays.equals(r.getSignature(), sr.getSignature()) : !isRefConvertible(r, sr))
      parser.error(Message.errorOverrideReturn, m.pos, r.isErroneous() | sr.isErroneous(), n, sn, r.errorName(), sr.errorName());
    else
      for (TypeSymbolList l = m.exceptions; l != null; l = l.next) {
        TypeSymbol t = l.typeSymbol;
        // A thrown type is fine if it is not a class, is a type parameter, or is unchecked;
        // otherwise it must subclass some exception thrown by the overridden method after
        // substitution.
        boolean ok = !(t instanceof ClassSymbol) || t instanceof TypeParameterSymbol || !ExceptionChecker.isChecked((ClassSymbol)t);
        for (TypeSymbolList k = s.exceptions; k != null && !ok; k = k.next) {
          TypeSymbol st = substitute(k.typeSymbol, tt, s.definingClass);
          ok = st instanceof TypeParameterSymbol || ExceptionChecker.isSubclass((ClassSymbol)t, st);
        }
        if (!ok)
          parser.error(Message.errorOverrideThrows, m.pos, false, n, sn, t.errorName());
      }
  }

  /** The parameter descriptor of m as a member of thisType (type arguments substituted). */
  private static String memberSignature(MethodSymbol m, ClassSymbol thisType) {
    // Example: add(E) from List seen from a class implementing List<String> gives
    // "(Ljava/lang/String;)" instead of the erased "(Ljava/lang/Object;)".
    StringBuffer sb = new StringBuffer("(");
    for (MethodVariableSymbol p : m.parameters)
      sb.append(substitute(p.type, thisType, m.definingClass).getSignature());
    return sb.append(')').toString();
  }

  /** A non-abstract method of this class or its superclasses that implements the abstract method. */
  private MethodSymbol findImplementation(MethodSymbol abs, ClassSymbol thisType) {
    // Both the substituted and the erased parameter descriptors of the abstract method are
    // compared.
    String sig = memberSignature(abs, thisType), erased = abs.getParameterSignature();
    int depth = 0;
    // Only this class and its superclass chain are searched, at most 64 levels, so a cyclic chain
    // cannot loop forever.
    for (RawClassSymbol c = this; c != null && depth++ < 64; c = c.getSuperRawClass()) {
      c.ensureMembers();
      for (Object o : c.cd.methods) {
        MethodSymbol m = (MethodSymbol)o;
        // A candidate must have the same name and arity and lack the abstract bit 0x400; its
        // descriptor may match erased, substituted, or after its own substitution.
        if (m.identifier == abs.identifier && (m.access & 0x400) == 0 && m.parameters.length == abs.parameters.length) {
          String s = m.getParameterSignature();
          if (s.equals(erased) || s.equals(sig) || memberSignature(m, thisType).equals(sig))
            return m;
        }
      }
    }
    return null;
  }

  /* ClassSymbol */

  RawClassSymbol getClassSymbol() {
    return this;
  }

  ClassScope getClassScope() {
    return ensureClassScope();
  }

  ClassSymbol getSuperClassSymbol() {
    // Reading the superclass triggers supertype resolution, so source classes report the resolved
    // type, and Object reports null.
    ensureSupertypes();
    return cd.superClass;
  }

  RawClassSymbol getSuperRawClass() {
    ClassSymbol sc = getSuperClassSymbol();
    return sc == null ? null : erasedClass(sc);
  }

  ClassSymbolList getInterfaceList() {
    // The interface list is read after resolution, so unresolved entries are never returned.
    ensureSupertypes();
    return cd.interfaces;
  }

  /** This class is a proper superclass of cls. */
  boolean isSuperclass(ClassSymbol cls) {
    // The walk starts at cls's superclass, so a class is never its own proper superclass; the
    // 64-step cap stops cyclic chains.
    RawClassSymbol c = erasedClass(cls);
    int depth = 0;
    for (c = c == null ? null : c.getSuperRawClass(); c != null && depth++ < 64; c = c.getSuperRawClass())
      if (c == this)
        return true;
    return false;
  }

  /** This class or one of its supertypes implements (or extends) the interface intfc. */
  boolean implementsInterface(ClassSymbol intfc) {
    RawClassSymbol target = erasedClass(intfc);
    // A class does not count as implementing itself, and a non-class target yields false.
    return target != null && target != this && hasSupertype(target, 0);
  }

  private boolean hasSupertype(RawClassSymbol target, int depth) {
    // The target is reached at any depth through superclasses and interfaces; beyond depth 64 the
    // search gives up and returns false.
    if (this == target)
      return true;
    if (depth > 64)
      return false;
    RawClassSymbol sc = getSuperRawClass();
    if (sc != null && sc.hasSupertype(target, depth + 1))
      return true;
    for (ClassSymbolList l = getInterfaceList(); l != null; l = l.next) {
      RawClassSymbol i = erasedClass(l.classSymbol);
      if (i != null && i.hasSupertype(target, depth + 1))
        return true;
    }
    return false;
  }

  boolean isRawClass() {
    return true;
  }

  boolean isInterface() {
    // Loading first lets a class-file class report the flags read from its class file.
    ensureLoaded();
    return (access & 0x200) != 0;
  }

  boolean isEnum() {
    ensureLoaded();
    return (access & 0x4000) != 0;
  }

  boolean isLocalInnerClass() {
    return isLocal;
  }

  /**
   * Only a class that could not be found or read counts as erroneous.
   */
  boolean isErroneous() {
    return notFound;
  }

  boolean isDeprecated() {
    ensureLoaded();
    return cd.deprecated;
  }

  RawClassSymbol getOuterClass() {
    ensureLoaded();
    return cd.outerClass;
  }

  boolean isInnerClass() {
    return getOuterClass() != null;
  }

  /** This class is nested (at any depth) in outerClass. */
  boolean isInnerClass(RawClassSymbol outerClass) {
    for (RawClassSymbol c = getOuterClass(); c != null; c = c.getOuterClass())
      if (c == outerClass)
        return true;
    return false;
  }

  /** An inner class that has an enclosing instance. */
  boolean isNonStaticInnerClass() {
    // The class needs an outer class, neither bit of 0x208, and a declaration outside a static
    // context.
    return getOuterClass() != null && (access & 0x208) == 0 && !cd.staticContext;
  }

  RawClassSymbol getTopLevelClass() {
    // At most 64 steps outward are taken, so a cyclic outer chain ends.
    RawClassSymbol c = this;
    for (int depth = 0; c.getOuterClass() != null && depth < 64; depth++)
      c = c.getOuterClass();
    return c;
  }

  PackageScope getPackageScope() {
    // The package is taken from, in order: the outer class, a package scope holding this class,
    // the source file's package, or the enclosing class scope. If none applies the result stays
    // null and is recomputed on the next call.
    if (packageScope == null) {
      if (cd != null && cd.outerClass != null)
        packageScope = cd.outerClass.getPackageScope();
      else if (scope instanceof PackageScope)
        packageScope = (PackageScope)scope;
      else if (cd != null && cd.sourceFile != null && cd.sourceFile.packageScope instanceof PackageScope)
        packageScope = (PackageScope)cd.sourceFile.packageScope;
      else if (scope instanceof ClassScope)
        packageScope = ((ClassScope)scope).classSymbol.getPackageScope();
    }
    return packageScope;
  }

  /** Whether this class may be named from fromClass. */
  boolean isAccessible(RawClassSymbol fromClass) {
    // An unknown origin or a missing class never blocks access, so no second error follows a
    // not-found error.
    ensureLoaded();
    if (fromClass == null || notFound)
      return true;
    RawClassSymbol outer = cd.outerClass;
    // A nested class is usable only where each enclosing class is usable too.
    if (outer != null && !outer.isAccessible(fromClass))
      return false;
    // The check for a nested class uses its outer class as the defining class, so protected access
    // follows the outer class's subclasses.
    return isMemberAccessible(access, outer != null ? outer : this, fromClass);
  }

  /** Whether a member with these access flags defined in definingClass may be used from fromClass. */
  static boolean isMemberAccessible(int access, RawClassSymbol definingClass, RawClassSymbol fromClass) {
    // Public (1) is always allowed, and private (2) only within the same top-level class, so a
    // nested class can reach its outer class's private members.
    if (fromClass == null || (access & 1) != 0)
      return true;
    if ((access & 2) != 0)
      return definingClass.getTopLevelClass() == fromClass.getTopLevelClass();
    // Any non-private member is visible within its package.
    if (definingClass.getPackageScope() == fromClass.getPackageScope())
      return true;
    // Protected (4) is also allowed from a subclass or from a class nested in one, e.g. an inner
    // class of a subclass.
    if ((access & 4) != 0)
      for (RawClassSymbol c = fromClass; c != null; c = c.getOuterClass())
        if (c == definingClass || definingClass.isSuperclass(c))
          return true;
    return false;
  }

  TypeSymbol resolveType(Parser parser, int errorPos, boolean checkAccess, boolean checkTypeArguments) {
    // Resolving a class name just loads it; errors are reported at errorPos.
    loadType(parser, errorPos);
    return this;
  }

  /* Names */

  char[] getInternalName() {
    // A class without an identifier has the empty internal name.
    if (identifier == null)
      return new char[0];
    if (internalName == null) {
      // For nested classes the outer name is joined with '$', e.g. "p/A" and B give "p/A$B". Local
      // classes already have the name set by addInnerClass.
      RawClassSymbol outer = cd != null ? cd.outerClass : scope instanceof ClassScope ? ((ClassScope)scope).classSymbol : null;
      if (outer != null)
        return internalName = (new String(outer.getInternalName()) + "$" + identifier).toCharArray();
      PackageScope ps = getPackageScope();
      // Top-level classes get the package path, e.g. "p/q/C", or just the simple name in the
      // default package.
      String pkg = ps == null || ps.packageSymbol == null ? "" : new String(ps.packageSymbol.getInternalName());
      char[] name = (pkg.length() == 0 ? identifier.toString() : pkg + "/" + identifier).toCharArray();
      // When the package is not yet known the name is not cached, so a later call can compute it
      // once the package is set.
      if (ps == null)
        return name;
      internalName = name;
    }
    return internalName;
  }

  char[] getSignature() {
    // Example: internal name "p/A$B" gives "Lp/A$B;".
    return ("L" + new String(getInternalName()) + ";").toCharArray();
  }

  char[] getGenericSignature() {
    // The generic signature is the erased one.
    return getSignature();
  }

  /** "java.util.Map.Entry" (local classes: their name; anonymous classes: "pkg.Outer$1"). */
  String errorName() {
    // Example: "java/util/Map$Entry" gives "java.util.Map.Entry"; a named local class shows its
    // simple name; an anonymous class keeps its '$', as in "p.A$1".
    if (isLocal && !isAnonymousInnerClass() && identifier != null)
      return identifier.toString();
    String name = new String(getInternalName()).replace('/', '.');
    return isLocal ? name : name.replace('$', '.');
  }

  protected void toString(StringBuffer sb) {
    sb.append(errorName());
  }

  String kindName() {
    // Only the interface bit decides; annotation or enum kinds are not distinguished.
    return (access & 0x200) != 0 ? "interface" : Message.classString;
  }

  /* Method lookup */

  MethodSymbol findMethod(Parser parser, int pos, Identifier name, TypeSymbol[] argTypes, RawClassSymbol fromClass) {
    // Lookup starts with this raw class as receiver, so no type arguments are substituted.
    return lookupMethod(parser, pos, name, argTypes, fromClass, this);
  }

  /** Adds the methods named name (all methods when null) of this class and its supertypes not yet in sigs. */
  void collectMethods(Identifier name, ArrayList out, HashSet<String> sigs, HashSet<RawClassSymbol> visited) {
    collectMethods(name, out, sigs, visited, false);
  }

  /** inherited: static methods of interfaces are not inherited. */
  private void collectMethods(Identifier name, ArrayList out, HashSet<String> sigs, HashSet<RawClassSymbol> visited, boolean inherited) {
    ensureMembers();
    // Static interface methods are left out when reached as inherited, and private methods are
    // never inherited.
    boolean skipStatic = inherited && (access & 0x200) != 0;
    for (Object o : cd.methods) {
      MethodSymbol m = (MethodSymbol)o;
      // A null name selects every method except constructors and class initializers. Methods with
      // bit 0x1000 are skipped, and sigs keeps only the first method found with a given signature.
      // Since a class is collected before its supertypes, an overriding method hides the one it
      // overrides.
      if ((name == null ? !m.isConstructor() && !m.isClassInitializer() : m.identifier == name)
          && (m.access & 0x1000) == 0 && !(skipStatic && (m.access & VariableExpression.ACC_STATIC) != 0) && !(inherited && (m.access & 2) != 0)
          && sigs.add(m.identifier + m.getParameterSignature()))
        out.add(m);
    }
    // Constructors and class initializers are looked up only in the class itself, never in
    // supertypes.
    if (name == Identifier.initializerIdentifier || name == Identifier.classInitializerIdentifier)
      return;
    RawClassSymbol sc = getSuperRawClass();
    // visited stops a class reached twice, e.g. through two paths to one interface, from being
    // collected again.
    if (sc != null && visited.add(sc))
      sc.collectMethods(name, out, sigs, visited, true);
    for (ClassSymbolList l = getInterfaceList(); l != null; l = l.next) {
      RawClassSymbol i = erasedClass(l.classSymbol);
      if (i != null && visited.add(i))
        i.collectMethods(name, out, sigs, visited, true);
    }
  }

  /** Every member method (own and inherited, overridden ones left out). */
  MethodSymbol[] getMethodTable(Parser parser) {
    // The table is cached in cd.methodTable until addMethod clears it; visited starts with this so
    // that a cycle back to this class is not followed.
    ensureMembers();
    if (cd.methodTable == null) {
      ArrayList list = new ArrayList();
      HashSet<RawClassSymbol> visited = new HashSet<RawClassSymbol>();
      visited.add(this);
      collectMethods(null, list, new HashSet<String>(), visited);
      cd.methodTable = (MethodSymbol[])list.toArray(new MethodSymbol[list.size()]);
    }
    return cd.methodTable;
  }

  /**
   * Method lookup per JLS 15.12.2 in receiver (a raw class, parameterized class or type
   * parameter): phase 1 subtyping/widening, phase 2 boxing, phase 3 varargs (2 and 3 at source >=
   * 150), then the most specific method. Reports errorNoMethodFound, errorAccessError or
   * errorAmbiguousMethod and returns null on error.
   */
  static MethodSymbol lookupMethod(Parser parser, int pos, Identifier name, TypeSymbol[] argTypes, RawClassSymbol fromClass, ClassSymbol receiver) {
    return lookupMethod(parser, pos, name, argTypes, fromClass, receiver, null);
  }

  /** As above; the static methods of the classes more (static imports besides receiver's class) are candidates too. */
  static MethodSymbol lookupMethod(Parser parser, int pos, Identifier name, TypeSymbol[] argTypes, RawClassSymbol fromClass, ClassSymbol receiver, ArrayList<RawClassSymbol> more) {
    // A null argument list is treated as a call without arguments.
    if (argTypes == null)
      argTypes = new TypeSymbol[0];
    ArrayList cands = new ArrayList();
    HashSet<String> sigs = new HashSet<String>();
    HashSet<RawClassSymbol> visited = new HashSet<RawClassSymbol>();
    boolean addObject = false;
    if (receiver instanceof TypeParameterSymbol) {
      TypeParameterSymbol tp = (TypeParameterSymbol)receiver;
      // A type parameter receiver offers its class bound, unless it is an empty bound, plus its
      // interface bounds, and always Object's methods.
      RawClassSymbol b = tp.bound != null && !tp.emptyBound ? erasedClass(tp.bound) : null;
      if (b != null)
        b.collectMethods(name, cands, sigs, visited);
      for (ClassSymbolList l = tp.interfaceBounds; l != null; l = l.next)
        if ((b = erasedClass(l.classSymbol)) != null)
          b.collectMethods(name, cands, sigs, visited);
      addObject = true;
    } else {
      RawClassSymbol c = erasedClass(receiver);
      if (c != null) {
        c.collectMethods(name, cands, sigs, visited);
        // An interface receiver also sees Object's methods, which no interface's supertype chain
        // supplies.
        addObject = c.isInterface();
      }
    }
    if (addObject && name != Identifier.initializerIdentifier)
      parser.javaLangObjectSymbol.collectMethods(name, cands, sigs, visited);
    // from marks where each statically imported class's methods begin, and its instance methods
    // are removed. Because sigs is shared, an imported method with the same signature as one found
    // earlier is not added.
    for (int i = 0, from = cands.size(); more != null && i < more.size(); i++, from = cands.size()) {
      more.get(i).collectMethods(name, cands, sigs, visited);
      for (int j = cands.size(); --j >= from; )
        if ((((MethodSymbol)cands.get(j)).access & VariableExpression.ACC_STATIC) == 0)
          cands.remove(j);
    }
    boolean anyErroneous = false;
    for (TypeSymbol t : argTypes)
      anyErroneous |= t == null || t.isErroneous();
    // Only a parameterized receiver drives substitution of parameter types; raw and type-parameter
    // receivers compare declared types.
    ClassSymbol subst = receiver instanceof ParameterizedClassSymbol ? receiver : null;
    // Phase 1 allows only widening, phase 2 adds boxing, phase 3 adds varargs; below source 150
    // only phase 1 runs. The first phase that finds an applicable method decides the result.
    for (int phase = 1; phase <= 3; phase++) {
      if (phase > 1 && parser.options.sourceJDKVersion < 150)
        break;
      ArrayList app = new ArrayList(), inaccessible = new ArrayList();
      for (Object o : cands) {
        MethodSymbol m = (MethodSymbol)o;
        if (isApplicable(parser, m, argTypes, phase, subst))
          (isMemberAccessible(m.access, m.definingClass, fromClass) ? app : inaccessible).add(m);
      }
      // An inaccessible match is reported only when no accessible one applies in the same phase,
      // and the first inaccessible one is named.
      if (app.isEmpty() && !inaccessible.isEmpty()) {
        MethodSymbol m = (MethodSymbol)inaccessible.get(0);
        parser.error(Message.errorAccessError, pos, anyErroneous, m.errorName(),
                     (m.access & 2) != 0 ? "private" : (m.access & 4) != 0 ? "protected" : "package",
                     Message.inString + " " + m.definingClass.errorName());
        return null;
      }
      if (app.isEmpty())
        continue;
      MethodSymbol best = mostSpecific(app, argTypes.length, phase, subst);
      if (best == null) {
        // The ambiguity message names the first two applicable methods, not necessarily the
        // maximal ones.
        parser.error(Message.errorAmbiguousMethod, pos, anyErroneous,
                     ((MethodSymbol)app.get(0)).errorName(), ((MethodSymbol)app.get(1)).errorName());
        return null;
      }
      return best;
    }
    // A constructor is named after its class, and an anonymous class after its superclass, so "new
    // Runnable() {...}" reports Runnable.
    RawClassSymbol rc = erasedClass(receiver);
    if (rc instanceof AnonymousClassSymbol && ((AnonymousClassSymbol)rc).superClass != null)
      rc = erasedClass(((AnonymousClassSymbol)rc).superClass);
    StringBuffer sb = new StringBuffer(name != Identifier.initializerIdentifier ? name.toString()
                                       : rc != null ? rc.identifier.toString() : receiver.identifier.toString());
    sb.append('(');
    // Example text: "foo(int, java.lang.String)", with "?" for unknown argument types.
    for (int i = 0; i < argTypes.length; i++)
      sb.append(i > 0 ? ", " : "").append(argTypes[i] == null ? "?" : argTypes[i].errorName());
    parser.error(Message.errorNoMethodFound, pos, anyErroneous, sb.append(')').toString(), receiver.errorName());
    return null;
  }

  /** Type of parameter i of m as seen for receiver (method type parameters stay). */
  private static TypeSymbol paramType(MethodSymbol m, int i, ClassSymbol receiver) {
    TypeSymbol t = m.parameters[i].type;
    // Parameters of static methods are never substituted. write = true lets a parameter declared T
    // with argument "? super X" accept X.
    if (receiver != null && (m.access & VariableExpression.ACC_STATIC) == 0) {
      TypeSymbol s = substitute(t, receiver, m.definingClass, true);
      if (s != null)
        t = s;
    }
    return t;
  }

  /** Type of argument position i under phase (the varargs element type for trailing ones in phase 3). */
  private static TypeSymbol formalAt(MethodSymbol m, int i, int phase, ClassSymbol receiver) {
    int k = m.parameters.length;
    // In phase 3 every position from the last parameter on maps to the varargs element type: for
    // m(String, int...) with three arguments, positions 1 and 2 are int.
    if (phase < 3 || i < k - 1)
      return paramType(m, i, receiver);
    TypeSymbol t = paramType(m, k - 1, receiver);
    return t instanceof ArraySymbol ? componentType((ArraySymbol)t) : t;
  }

  static TypeSymbol componentType(ArraySymbol a) {
    // One dimension is removed, e.g. int[][] becomes int[].
    return ArraySymbol.getArrayType(a.baseType, a.dimension - 1);
  }

  private static boolean isApplicable(Parser parser, MethodSymbol m, TypeSymbol[] args, int phase, ClassSymbol receiver) {
    int k = m.parameters.length, n = args.length;
    // Phases 1 and 2 need exactly k arguments; phase 3 needs a varargs method and at least k - 1
    // arguments.
    if (phase < 3 ? k != n : !m.isVarargs || n < k - 1)
      return false;
    // Boxing conversions are allowed from phase 2 on.
    for (int i = 0; i < n; i++)
      if (!isConvertible(args[i], formalAt(m, i, phase, receiver), phase > 1))
        return false;
    TypeVariableList tv = m.typeParameters == null ? null : inferTypeArguments(parser, m, args, null);
    // Each inferred argument must convert to its parameter's erased bound. inferTypeArguments
    // yields one entry per type parameter, so tv runs in step, and an uninferred null entry
    // passes.
    for (TypeParameterList l = m.typeParameters; l != null; l = l.next, tv = tv.next) // inferred arguments within their bounds
      if (!isConvertible(tv.typeVariable.refSymbol, l.typeParameter.eraseType(), false))
        return false;
    return true;
  }

  private static MethodSymbol mostSpecific(ArrayList app, int n, int phase, ClassSymbol receiver) {
    // A method is maximal when it is more specific than every other applicable one. If none is,
    // the call is ambiguous and null is returned.
    if (app.size() == 1)
      return (MethodSymbol)app.get(0);
    ArrayList max = new ArrayList();
    for (Object o1 : app) {
      boolean best = true;
      for (Object o2 : app)
        if (o1 != o2 && !moreSpecific((MethodSymbol)o1, (MethodSymbol)o2, n, phase, receiver))
          best = false;
      if (best)
        max.add(o1);
    }
    if (max.isEmpty())
      return null;
    // Several maximal methods have the same (substituted) parameter types: the first found (most
    // derived) non-abstract one.
    MethodSymbol first = (MethodSymbol)max.get(0);
    // Among several maximal methods, which have equal parameter types, the first non-abstract one
    // is preferred; a later abstract one never replaces it.
    for (Object o : max)
      if ((first.access & 0x400) != 0 && (((MethodSymbol)o).access & 0x400) == 0)
        first = (MethodSymbol)o;
    return first;
  }

  private static boolean moreSpecific(MethodSymbol m1, MethodSymbol m2, int n, int phase, ClassSymbol receiver) {
    // In phases 1 and 2 every applicable method has the same arity. In phase 3 positions run to
    // the longest of the call and both parameter lists, each index clamped to that method's last
    // parameter.
    int len = phase < 3 ? m1.parameters.length : Math.max(n, Math.max(m1.parameters.length, m2.parameters.length));
    for (int i = 0; i < len; i++) {
      TypeSymbol t1 = formalAt(m1, Math.min(i, m1.parameters.length - 1), phase, receiver);
      TypeSymbol t2 = formalAt(m2, Math.min(i, m2.parameters.length - 1), phase, receiver);
      if (!isConvertible(t1, t2, false))
        return false;
    }
    return true;
  }

  /* Type helpers */

  /** The class a type erases to (type parameters: their first bound), or null for other types. */
  static RawClassSymbol erasedClass(TypeSymbol t) {
    // A chain of type parameters is followed to a class, at most 32 steps. An empty bound uses the
    // first interface bound, and a missing bound gives Object.
    for (int depth = 0; t instanceof TypeParameterSymbol && depth < 32; depth++) {
      TypeParameterSymbol tp = (TypeParameterSymbol)t;
      t = tp.emptyBound && tp.interfaceBounds != null ? tp.interfaceBounds.classSymbol
        : tp.bound != null ? tp.bound : theParser.javaLangObjectPcs;
    }
    if (t instanceof RawClassSymbol)
      return (RawClassSymbol)t;
    if (t instanceof ParameterizedClassSymbol)
      return ((ParameterizedClassSymbol)t).genericClassSymbol;
    // Other class symbols are asked for their raw class; everything else, e.g. arrays and
    // primitives, gives null.
    if (t instanceof ClassSymbol && !(t instanceof TypeParameterSymbol))
      return ((ClassSymbol)t).getClassSymbol();
    return null;
  }

  /** Primitive widening conversion (nothing widens to char). */
  private static boolean widens(int from, int to) {
    // Example: int to long widens, but byte to char does not, because nothing targets kind 4.
    return to != 4 && TypeSymbol.isWider((byte)to, (byte)from);
  }

  /** The primitive typeKind of a wrapper class type (0 if none). */
  static int unboxKind(TypeSymbol t) {
    RawClassSymbol c = erasedClass(t);
    // Example: Integer gives 6 and String gives 0.
    for (int k = 2; c != null && k < 10; k++)
      if (boxClasses[k] == c)
        return k;
    return 0;
  }

  /** Method invocation conversion (erased): identity, widening, and with boxing also (un)boxing. */
  static boolean isConvertible(TypeSymbol from, TypeSymbol to, boolean boxing) {
    // Unknown or erroneous types convert to anything, so one bad type does not cause further
    // errors.
    if (from == null || to == null || from == to || from.isErroneous() || to.isErroneous())
      return true;
    int fk = from.typeKind, tk = to.typeKind;
    // Between primitives: identity or widening, e.g. int to double.
    if (fk < 10 && tk < 10)
      return fk == tk || widens(fk, tk);
    // A primitive boxes, then widens as a reference, e.g. int to Number through Integer; kinds
    // below 2 never box.
    if (fk < 10)
      return boxing && fk >= 2 && isRefConvertible(boxClasses[fk], to);
    // A reference converts to a primitive only by unboxing then widening, e.g. Integer to long,
    // and only when boxing is allowed.
    if (tk < 10) {
      int k = boxing ? unboxKind(from) : 0;
      return k != 0 && (k == tk || widens(k, tk));
    }
    return isRefConvertible(from, to);
  }

  /** Widening reference conversion on erasures. */
  static boolean isRefConvertible(TypeSymbol from, TypeSymbol to) {
    // The null type converts to every reference type, but nothing else converts to it.
    if (from == ReferenceTypeSymbol.nullTypeSymbol || from == to)
      return true;
    if (to == ReferenceTypeSymbol.nullTypeSymbol)
      return false;
    // Arrays convert by component type; primitive components must be equal, so int[] does not
    // convert to long[].
    if (to instanceof ArraySymbol) {
      if (!(from instanceof ArraySymbol))
        return false;
      TypeSymbol fc = componentType((ArraySymbol)from), tc = componentType((ArraySymbol)to);
      if (fc.typeKind < 10 || tc.typeKind < 10)
        return fc.typeKind == tc.typeKind;
      return isRefConvertible(fc, tc);
    }
    RawClassSymbol t = erasedClass(to);
    if (t == null)
      return false;
    if (t == theParser.javaLangObjectSymbol)
      return true;
    // Apart from Object, an array converts only to Cloneable and Serializable.
    if (from instanceof ArraySymbol)
      return t == javaLangCloneableSymbol || t == javaIoSerializableSymbol;
    if (from instanceof TypeParameterSymbol) {
      TypeParameterSymbol tp = (TypeParameterSymbol)from;
      // A type parameter converts through any of its interface bounds, and through its erased
      // class below.
      for (ClassSymbolList l = tp.interfaceBounds; l != null; l = l.next)
        if (isRefConvertible(l.classSymbol, to))
          return true;
    }
    RawClassSymbol f = erasedClass(from);
    return f != null && (f == t || t.isSuperclass(f) || f.implementsInterface(t));
  }

  /**
   * The supertype of type whose class is target, with type's type arguments substituted (raw when
   * type is a raw use of a generic class); null when target is no supertype.
   */
  static ClassSymbol asSuper(ClassSymbol type, RawClassSymbol target) {
    // Example: asSuper(ArrayList<String>, List) yields List<String>.
    return asSuper(type, target, 0);
  }

  private static ClassSymbol asSuper(ClassSymbol type, RawClassSymbol target, int depth) {
    // A null type gives null, and the 64-level cap stops cyclic hierarchies.
    if (type == null || depth > 64)
      return null;
    if (type instanceof TypeParameterSymbol) {
      TypeParameterSymbol tp = (TypeParameterSymbol)type;
      // A type parameter is viewed through its bound first, then through each interface bound.
      ClassSymbol r = asSuper(tp.bound, target, depth + 1);
      for (ClassSymbolList l = tp.interfaceBounds; r == null && l != null; l = l.next)
        r = asSuper(l.classSymbol, target, depth + 1);
      return r;
    }
    RawClassSymbol raw = erasedClass(type);
    if (raw == null)
      return null;
    if (raw == target)
      return type;
    // Each step substitutes the current type's arguments into the declared supertype before
    // descending, so the arguments carry through every level.
    ClassSymbol r = asSuper(supertypeOf(raw, raw.getSuperClassSymbol(), type), target, depth + 1);
    for (ClassSymbolList l = raw.getInterfaceList(); r == null && l != null; l = l.next)
      r = asSuper(supertypeOf(raw, l.classSymbol, type), target, depth + 1);
    return r;
  }

  /** The supertype st of raw with the type arguments of type (a use of raw) and of its outer types substituted. */
  private static ClassSymbol supertypeOf(RawClassSymbol raw, ClassSymbol st, ClassSymbol type) {
    ParameterizedClassSymbol p = type instanceof ParameterizedClassSymbol ? (ParameterizedClassSymbol)type : null;
    // A raw use of a generic class has raw supertypes.
    if (p == null && raw.cd.typeParameters != null && st != null)
      return pcs(erasedClass(st));
    // The arguments are applied level by level through enclosing parameterized types. A raw level,
    // whose argument list is null, erases the result.
    for (; p != null && st != null; p = p.outerClassSymbol) {
      TypeParameterList tpl = p.genericClassSymbol.getTypeParameterList();
      if (tpl == null)
        continue;
      if (p.typeVariableList == null)
        return pcs(erasedClass(st));
      TypeSymbol t = st.applyTypeVariables(tpl, p.typeVariableList, true);
      st = t instanceof ClassSymbol ? (ClassSymbol)t : st;
    }
    return st;
  }

  /**
   * type (a member type of definingClass) with the type arguments of receiver (and of its
   * enclosing parameterized types) substituted: erased when receiver is a raw use of a generic
   * class, unchanged without receiver. A bare T bound to "? super X" reads as T's bound.
   */
  static TypeSymbol substitute(TypeSymbol type, ClassSymbol receiver, RawClassSymbol definingClass) {
    return substitute(type, receiver, definingClass, false);
  }

  /** As above; write: a bare T bound to "? super X" gives X (a parameter type). */
  static TypeSymbol substitute(TypeSymbol type, ClassSymbol receiver, RawClassSymbol definingClass, boolean write) {
    // Types without type parameters, or without receiver or defining class, come back unchanged.
    if (type == null || receiver == null || definingClass == null || !type.involvesTypeParameter())
      return type;
    // A raw receiver class is used as its own generic type, so members are expressed in terms of
    // its own parameters.
    if (receiver instanceof RawClassSymbol)
      receiver = ((RawClassSymbol)receiver).getThisType();
    // If definingClass is not a parameterized supertype of the receiver, the type stays as
    // declared.
    ClassSymbol sup = asSuper(receiver, definingClass);
    if (!(sup instanceof ParameterizedClassSymbol))
      return type;
    for (ParameterizedClassSymbol p = (ParameterizedClassSymbol)sup; p != null; p = p.outerClassSymbol) {
      p.genericClassSymbol.ensureLoaded();
      TypeParameterList params = p.genericClassSymbol.cd.typeParameters;
      if (params == null)
        continue;
      // A raw use of a generic class erases the member type.
      if (p.typeVariableList == null)
        return type.eraseType();
      TypeVariableList tvl = p.typeVariableList;
      // For reads, a bare T or an array of T uses the readable arguments; for writes, only a bare
      // T does.
      if (write ? type instanceof TypeParameterSymbol : (type instanceof ArraySymbol ? ((ArraySymbol)type).baseType : type) instanceof TypeParameterSymbol)
        tvl = readable(tvl, write);
      TypeSymbol r = type.applyTypeVariables(params, tvl, true);
      // If substitution fails, the erasure is used instead.
      type = r == null ? type.eraseType() : r;
    }
    return type;
  }

  /** tvl with each "? super X" made "?" (read as the parameter's bound); write: "?" and "? extends X" made the null type. */
  private static TypeVariableList readable(TypeVariableList tvl, boolean write) {
    // Following the method's own comment, kind 3 is "? super X" and kinds 2 and 4 are "? extends
    // X" and "?". Other entries are kept, and the rest of the list is handled recursively.
    int k = tvl == null ? 0 : tvl.typeVariable.typeVariableKind;
    return tvl == null ? null : new TypeVariableList(!write && k == 3 ? new TypeVariable((byte)4, null)
      : write && (k == 2 || k == 4) ? new TypeVariable((byte)1, ReferenceTypeSymbol.nullTypeSymbol) : tvl.typeVariable, readable(tvl.next, write));
  }

  /**
   * Type arguments of the generic method m inferred from the argument types, then for those still
   * unknown from the expected type of the result (may be null); null entries stay unknown.
   */
  static TypeVariableList inferTypeArguments(Parser parser, MethodSymbol m, TypeSymbol[] argTypes, TypeSymbol expected) {
    ArrayList<TypeParameterSymbol> tps = new ArrayList<TypeParameterSymbol>();
    for (TypeParameterList l = m.typeParameters; l != null; l = l.next)
      tps.add(l.typeParameter);
    TypeSymbol[] bind = new TypeSymbol[tps.size()];
    int k = m.parameters.length;
    // Varargs are expanded unless the call passes exactly k arguments and the last already fits
    // the erased array parameter. So asList(a, b) unifies T with each argument, while
    // asList(strings) unifies T[] with String[].
    boolean expand = m.isVarargs && !(argTypes.length == k && isConvertible(argTypes[k - 1], m.parameters[k - 1].type.eraseType(), false));
    // A method without parameters infers nothing from arguments; k > 0 also keeps k - 1 valid.
    for (int i = 0; i < argTypes.length && k > 0; i++) {
      if (!expand && i >= k)
        break;
      TypeSymbol formal = formalAt(m, Math.min(i, k - 1), expand ? 3 : 1, null);
      unify(parser, formal, argTypes[i], tps, bind, 0);
    }
    // Two passes bind parameters through the bounds of those already inferred: for <K, V extends
    // List<K>> with V inferred as ArrayList<String>, K becomes String.
    for (int n = 0; n < 2; n++) { // through the bounds of inferred parameters: V extends List<K>
      TypeSymbol[] fromBounds = new TypeSymbol[bind.length];
      for (int j = 0; j < bind.length; j++)
        if (bind[j] != null)
          for (ClassSymbolList l = new ClassSymbolList(tps.get(j).bound, tps.get(j).interfaceBounds); l != null; l = l.next)
            unify(parser, l.classSymbol, bind[j], tps, fromBounds, 0);
      fillUnknown(bind, fromBounds);
    }
    // The expected result type is used only when it is a reference type, and only for parameters
    // still unknown.
    if (expected != null && expected.typeKind >= 10) {
      TypeSymbol[] fromResult = new TypeSymbol[bind.length];
      unify(parser, m.returnType, expected, tps, fromResult, 0);
      fillUnknown(bind, fromResult);
    }
    TypeVariableList list = null;
    // The list is built backward, so its entries line up with m.typeParameters.
    for (int j = bind.length - 1; j >= 0; j--)
      list = new TypeVariableList(new TypeVariable((byte)1, bind[j]), list);
    return list;
  }

  private static void fillUnknown(TypeSymbol[] bind, TypeSymbol[] from) {
    // Bindings already found are never overwritten.
    for (int j = 0; j < bind.length; j++)
      if (bind[j] == null)
        bind[j] = from[j];
  }

  private static void unify(Parser parser, TypeSymbol formal, TypeSymbol actual, ArrayList<TypeParameterSymbol> tps, TypeSymbol[] bind, int depth) {
    // Erroneous and null-typed actuals bind nothing; depth stops at 16 to end recursion.
    if (formal == null || actual == null || actual.isErroneous() || actual == ReferenceTypeSymbol.nullTypeSymbol || depth > 16)
      return;
    int j = formal instanceof TypeParameterSymbol ? tps.indexOf(formal) : -1;
    if (j >= 0) {
      // Primitive actuals bind their wrapper, e.g. int binds Integer; kinds below 2 bind nothing.
      if (actual.typeKind < 10) {
        if (actual.typeKind < 2)
          return;
        actual = pcs(boxClasses[actual.typeKind]);
      }
      // A new actual the current binding converts to replaces it, e.g. Integer then Number gives
      // Number. One that converts to the binding leaves it, and unrelated ones give their common
      // superclass.
      if (bind[j] == null || isRefConvertible(bind[j], actual))
        bind[j] = actual;
      else if (!isRefConvertible(actual, bind[j]))
        bind[j] = Expression.findCommonSuperclass(parser, bind[j], actual);
    } else if (formal instanceof ArraySymbol) {
      if (actual instanceof ArraySymbol)
        unify(parser, componentType((ArraySymbol)formal), componentType((ArraySymbol)actual), tps, bind, depth + 1);
    } else if (formal instanceof ParameterizedClassSymbol && actual instanceof ClassSymbol) {
      // The actual is viewed as the formal's generic class; the outer types and the type arguments
      // are then unified pair by pair.
      ParameterizedClassSymbol f = (ParameterizedClassSymbol)formal;
      TypeVariableList fl = f.typeVariableList;
      ClassSymbol sup = asSuper((ClassSymbol)actual, f.genericClassSymbol);
      if (sup instanceof ParameterizedClassSymbol)
        unify(parser, f.outerClassSymbol, ((ParameterizedClassSymbol)sup).outerClassSymbol, tps, bind, depth + 1);
      if (fl != null && sup instanceof ParameterizedClassSymbol)
        for (TypeVariableList al = ((ParameterizedClassSymbol)sup).typeVariableList; fl != null && al != null; fl = fl.next, al = al.next)
          if (fl.typeVariable != null && al.typeVariable != null)
            unify(parser, fl.typeVariable.refSymbol, al.typeVariable.refSymbol, tps, bind, depth + 1);
    }
  }
}
