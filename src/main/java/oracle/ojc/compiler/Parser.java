/*
 * A recursive-descent parser that turns the Scanner's token arrays into class, field, method and
 * statement objects, entering classes in package and class scopes as it reads them. Token texts
 * are compared with ==, so the scanner's keyword and operator texts must be the same interned
 * strings as the literals used here. A syntax error throws the shared SYNTAX exception; guard,
 * untilBrace and the top-level loops catch it and use recover to skip to the end of the statement
 * or declaration. parse saves and restores its token state, so parseAdditionalSource can parse
 * another source file partway through and process its imports at once.
 */
package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class Parser
{
  Options options;

  ParameterizedClassSymbol javaLangObjectPcs;

  RawClassSymbol javaLangObjectSymbol;

  RawClassSymbol javaLangNumberSymbol;

  RawClassSymbol javaLangBooleanSymbol;

  RawClassSymbol javaLangStringSymbol;

  RawClassSymbol currentClassSymbol;

  MethodSymbol currentMethodSymbol;

  FieldSymbol currentFieldSymbol;

  StorageScope currentPackageScope;

  StorageScope globalScope;

  /**
   * Every class declared in parsed source, including member, local and anonymous ones; an outer
   * class is added before the classes declared in its body.
   */
  ArrayList classSymbolList;

  SwitchLoopList innerSwitchLoop;

  TypeSymbol assignmentContext;

  BitSet defSet;

  BitSet posSet;

  BitSet useSet;

  boolean suspendDataFlowChecking;

  /** The scope that names resolve in while checking: block, method, class or package. */
  Scope currentScope;

  /** The source file being parsed or checked, and its storage (where messages go). */
  SourceFile sourceFile;
  Storage storage;

  // Parse state: tokens, token index, class being parsed, visible local classes.
  private Scanner sc;
  /**
   * Index of the current token; next never moves it past the last token.
   */
  private int t;
  /**
   * Highest token index that has had a syntax error reported; keeps it to one message per token,
   * even after recovery returns to an earlier token.
   */
  private int lastErrorToken = -1;
  private RawClassSymbol parseClass;
  private MethodSymbol parseMethod;
  /**
   * Local classes visible at this point, innermost last. Each block, class body or member saves
   * the size first and trims the list back to it when done.
   */
  private ArrayList typeNames = new ArrayList();
  /**
   * Paths already parsed, so the same source is never parsed twice by this parser.
   */
  private HashSet parsedPaths = new HashSet();
  /**
   * Package scopes that have already been given the automatic java.lang import.
   */
  private HashSet autoImported = new HashSet();
  /**
   * Reset by every modifiers call, so callers must read it right after modifiers returns.
   */
  private boolean deprecatedAnnotation;

  /**
   * One exception object for every syntax error. Catch sites compare by identity and rethrow any
   * other exception.
   */
  private static final RuntimeException SYNTAX = new RuntimeException("syntax error");

  Parser(Options options, StorageScope globalScope) {
    this.options = options;
    this.globalScope = globalScope;
    classSymbolList = new ArrayList();
  }

  /**
   * dependentError suppresses messages that follow from an earlier error.
   */
  void error(ErrorInfo message, int pos, boolean dependentError, String... args) {
    if (dependentError || message == null || options == null || options.log == null)
      return;
    // Only errors raised while a scanner is active, that is during parse, add to the file's
    // syntaxErrors count, which require15 consults.
    if (sc != null && sourceFile != null)
      sourceFile.syntaxErrors++;
    options.log.printError(storage, pos, Message.format(message, args));
  }

  /**
   * Reported only when the message's number is enabled among the warnings.
   */
  void warning(Symbol symbol, ErrorInfo message, int pos, String... args) {
    if (message == null || options == null || options.log == null || !Warning.isEnabled(message.getNumber()))
      return;
    options.log.printWarning(storage, pos, Message.format(message, args));
  }

  /**
   * innerClass was found by name as a member of outerClass: it is ambiguous when outerClass inherits
   * another member class of that name from a second supertype.
   */
  void addAmbiguityCheck(RawClassSymbol outerClass, RawClassSymbol innerClass) {
    ArrayList found = new ArrayList();
    inheritedMemberClasses(outerClass, innerClass.identifier, found);
    // The message names the first two classes found and is placed at the current class, or at
    // position 0 when there is none.
    if (found.size() > 1)
      error(Message.errorAmbiguousClass, currentClassSymbol == null ? 0 : currentClassSymbol.pos, false,
          innerClass.identifier.toString(), ((Symbol)found.get(0)).errorName(), ((Symbol)found.get(1)).errorName());
  }

  /** The member classes named id that cls declares, or else inherits from each of its supertypes. */
  private static void inheritedMemberClasses(RawClassSymbol cls, Identifier id, ArrayList found) {
    RawClassSymbol member = cls.lookupInnerClassByName(id);
    // A class already found, reached again through a second path such as a shared superinterface,
    // is not counted twice, so reaching one member class by two routes is not ambiguous.
    if (member == null || found.contains(member))
      return;
    // A member declared by cls itself ends this path. Otherwise the lookup found an inherited
    // class, so every supertype is searched to find where it comes from.
    if (member.getOuterClass() == cls) {
      found.add(member);
      return;
    }
    ClassSymbol superClass = cls.getSuperClassSymbol();
    if (superClass != null)
      inheritedMemberClasses(superClass.getClassSymbol(), id, found);
    for (ClassSymbolList l = cls.getInterfaces(); l != null; l = l.next)
      inheritedMemberClasses(l.classSymbol.getClassSymbol(), id, found);
  }

  /** internalName of a class id in a package scope, "p/q/id" (just "id" in the global scope). */
  private static String internalName(Scope scope, Identifier id) {
    String name = id.toString();
    // Walks outward, putting each named package's simple name in front; a package without a name
    // stops the walk. For example, package q inside p with id C gives "p/q/C".
    while (scope instanceof PackageScope) {
      PackageScope ps = (PackageScope) scope;
      if (ps.packageSymbol == null || ps.packageSymbol.identifier == null
          || ps.packageSymbol.identifier.toString().length() == 0)
        break;
      name = ps.packageSymbol.identifier + "/" + name;
      scope = ps.outerScope;
    }
    return name;
  }

  void findSourceFileForIdentifier(Scope scope, Identifier identifier) {
    if (options == null || identifier == null)
      return;
    Storage source = options.findSourceFile(internalName(scope, identifier));
    if (source != null)
      parseAdditionalSource(source);
  }

  /** Parses a source found on the source path; its classes join classSymbolList. */
  void parseAdditionalSource(Storage storage) {
    String path = storage.getPath();
    // parse records each path it parses, so a path seen before is skipped here.
    if (path != null && parsedPaths.contains(path))
      return;
    char[] text = Compiler.readSource(options, storage);
    if (text == null)
      return;
    // The caller may be in the middle of another file, so its file, storage and package scope are
    // saved here and restored in finally, even when parsing throws.
    SourceFile savedFile = sourceFile;
    Storage savedStorage = this.storage;
    StorageScope savedPackageScope = currentPackageScope;
    // amid the imports of another file: set those so far aside
    ArrayList pending = savedPackageScope != null ? savedPackageScope.recordDeclarations(null) : null;
    // The caller's imports recorded so far are removed from its package scope while the new file
    // is processed. Afterwards they are entered again and handed back to recordDeclarations.
    Symbol[] held = pending == null ? null : (Symbol[]) pending.toArray(new Symbol[0]);
    if (held != null)
      savedPackageScope.removeDeclarations(held);
    // The source file entered before this call is returned here and switched back to in finally.
    SourceFile entered = Compiler.switchSourceFile(this, null);
    try {
      SourceFile sf = parse(storage, text);
      this.storage = sf.storage;
      // The new file's imports are processed right away, with storage pointing at the new file so
      // messages go there.
      ImportDescriptor.processImports(this, sf);
    }
    finally {
      Compiler.switchSourceFile(this, entered);
      this.storage = savedStorage;
      sourceFile = savedFile;
      currentPackageScope = savedPackageScope;
      if (held != null) {
        savedPackageScope.enterDeclarations(held);
        savedPackageScope.recordDeclarations(pending);
      }
    }
  }

  private int kind() {
    return sc.kind[t];
  }

  private boolean is(String s) {
    // Identity comparison: this depends on the scanner storing the same interned strings as the
    // literals passed in.
    return sc.text[t] == s;
  }

  private String textAt(int i) {
    return i < sc.count ? sc.text[i] : null;
  }

  private int kindAt(int i) {
    return i < sc.count ? sc.kind[i] : Scanner.EOF;
  }

  private int pos() {
    return sc.pos[t];
  }

  private void next() {
    // At the last token, t stays where it is; the scanner is then asked to report any lexical
    // errors up to t.
    if (t < sc.count - 1)
      t++;
    sc.reportErrors(t);
  }

  private boolean accept(String s) {
    if (sc.text[t] == s) {
      next();
      return true;
    }
    return false;
  }

  private void expect(String s) {
    // A missing token is reported just after the previous token, where it belongs, rather than at
    // the token that follows.
    if (!accept(s))
      throw syntaxError("'" + s + "'", t > 0 ? sc.pos[t - 1] : pos());
  }

  /** A missing ';' is reported and taken as present, so the statement is kept. */
  private void semicolon() {
    if (!accept(";")) {
      syntaxError("';'", t > 0 ? sc.pos[t - 1] : pos());
      // Carrying on after a missing ';' in front of ')' or ']' would misparse, so SYNTAX makes the
      // caller recover instead.
      if (is(")") || is("]"))
        throw SYNTAX;
    }
  }

  private String tokenText() {
    switch (kind()) {
      case Scanner.EOF: return "end of file";
      case Scanner.ID: return "'" + sc.value[t] + "'";
      case Scanner.OP: return "'" + sc.text[t] + "'";
      case Scanner.STRING: return "string literal";
      case Scanner.CHAR: return "character literal";
      default: return "number";
    }
  }

  private RuntimeException syntaxError(String expected) {
    return syntaxError(expected, pos());
  }

  /** Reports expected (a missing token after the previous one: at) unless already reported here. */
  private RuntimeException syntaxError(String expected, int at) {
    if (t > lastErrorToken) {
      lastErrorToken = t;
      // Tokens marked with a lexical error, or right after one, get no syntax message because the
      // scanner has already reported there; SYNTAX is still returned so the caller recovers.
      if (sc.lexicalError.get(t) || t > 0 && sc.lexicalError.get(t - 1))
        return SYNTAX;
      error(Message.errorSyntax, at, false, expected + " expected instead of " + tokenText());
    }
    return SYNTAX;
  }

  private Identifier ident() {
    if (kind() != Scanner.ID)
      throw syntaxError("identifier");
    Identifier id = (Identifier) sc.value[t];
    next();
    return id;
  }

  /** Skips to the end of the current statement or declaration: after ';' or a closed '{...}' at
   *  nesting 0, or before a '}' that closes an enclosing block. */
  private void recover() {
    // Brackets of every kind are counted together. For 'void f() { x } int y;' recovery stops
    // right after the method body's '}', before 'int'.
    int depth = 0;
    while (kind() != Scanner.EOF) {
      String s = sc.text[t];
      if (s == "{" || s == "(" || s == "[")
        depth++;
      else if (s == ")" || s == "]") {
        // An unmatched ')' or ']' never drives depth below zero.
        if (depth > 0)
          depth--;
      }
      else if (s == "}") {
        // A '}' at depth 0 closes an enclosing block and is left for its owner to consume.
        if (depth == 0)
          return;
        if (--depth == 0) {
          next();
          return;
        }
      }
      else if (s == ";" && depth == 0) {
        next();
        return;
      }
      next();
    }
  }

  /** Runs part; a syntax error in it skips to the end of the statement or declaration. */
  private void guard(Runnable part) {
    // Only SYNTAX is recovered from; any other runtime exception propagates.
    try {
      part.run();
    }
    catch (RuntimeException e) {
      if (e != SYNTAX)
        throw e;
      recover();
    }
  }

  /** Runs part up to the closing '}' (a part that takes no token skips one). */
  private void untilBrace(Runnable part) {
    while (!is("}") && kind() != Scanner.EOF) {
      int at = t;
      guard(part);
      // If the part consumed no token, one token is skipped so the loop always moves forward.
      if (t == at)
        next();
    }
  }

  /** Forgets the local classes named since mark. */
  private void popTypeNames(int mark) {
    while (typeNames.size() > mark)
      typeNames.remove(typeNames.size() - 1);
  }

  /**
   * Saves the scanner, token index, error mark, class being parsed and local class names, and
   * restores them in finally, so parse can run inside another parse.
   */
  SourceFile parse(Storage storage, char[] text) {
    Scanner savedSc = sc;
    int savedT = t, savedLast = lastErrorToken;
    RawClassSymbol savedClass = parseClass;
    ArrayList savedNames = typeNames;
    SourceFile sf = new SourceFile();
    sf.storage = storage;
    // The path is recorded before parsing starts, so parseAdditionalSource skips it from now on.
    if (storage != null && storage.getPath() != null)
      parsedPaths.add(storage.getPath());
    // storage and sourceFile are left pointing at the new file after return; callers that nest
    // parses restore them themselves.
    this.storage = storage;
    sourceFile = sf;
    parseClass = null;
    typeNames = new ArrayList();
    lastErrorToken = -1;
    t = 0;
    try {
      sc = new Scanner(this, text);
      sc.reportErrors(0);
      compilationUnit(sf);
      sc.reportErrors(-1);
    }
    finally {
      sc = savedSc;
      t = savedT;
      lastErrorToken = savedLast;
      parseClass = savedClass;
      typeNames = savedNames;
    }
    return sf;
  }

  private void compilationUnit(SourceFile sf) {
    // Leading annotations may belong to a package clause or to the first class. If no 'package'
    // follows them, t rewinds so the class declaration reads them again.
    int start = t;
    guard(() -> {
      if (is("@")) {
        modifiers();
        if (!is("package"))
          t = start;
      }
      if (accept("package")) {
        IdentifierList head = packageName();
        StringBuffer sb = new StringBuffer();
        for (IdentifierList l = head; l != null; l = l.next)
          sb.append(l == head ? "" : ".").append(l.identifier);
        // The dotted name is rebuilt from the identifiers, for example "a.b.c" from 'package
        // a.b.c;'.
        sf.packageName = sb.toString();
        semicolon();
      }
    });
    // The package scope is looked up or created even after a failed package clause, and java.lang
    // is imported into it before any explicit imports.
    sf.packageScope = getPackageScope(sf.packageName);
    importJavaLang((PackageScope) sf.packageScope);
    ImportDescriptor last = null;
    // Stray ';' tokens among the imports are skipped.
    while (is("import") || is(";")) {
      if (accept(";"))
        continue;
      try {
        ImportDescriptor d = importDeclaration();
        IdentifierList q = d.importSymbol.qualifierList;
        // java.lang.* is imported already: an explicit import of it adds nothing
        if (d.flags == ImportDescriptor.ID_STAR && d.importSymbol.identifier.toString().equals("lang")
            && q != null && q.next == null && q.identifier.toString().equals("java"))
          continue;
        // Imports are kept in source order as a linked list on the SourceFile.
        if (last == null)
          sf.importList = d;
        else
          last.next = d;
        last = d;
      }
      catch (RuntimeException e) {
        if (e != SYNTAX)
          throw e;
        recover();
      }
    }
    // Each top-level declaration is parsed in its own try block, and a bad one does not stop the
    // ones after it.
    while (kind() != Scanner.EOF) {
      int at = t;
      try {
        if (!accept(";")) {
          int access = modifiers();
          if (isClassStart())
            classDeclaration(access, deprecatedAnnotation, 0);
          else
            throw syntaxError("class, interface or enum declaration");
        }
      }
      catch (RuntimeException e) {
        // After recovery a '}' at top level has no block to close it, so it is skipped here.
        if (e != SYNTAX)
          throw e;
        recover();
        if (is("}"))
          next();
      }
      // Moves on by one token when nothing was consumed, so the loop always ends at EOF.
      if (t == at)
        next();
    }
  }

  /** identifier {. identifier} */
  private IdentifierList packageName() {
    IdentifierList l = new IdentifierList(null, pos(), null);
    l.identifier = ident();
    l.next = accept(".") ? packageName() : null;
    return l;
  }

  private ImportDescriptor importDeclaration() {
    int p0 = pos();
    expect("import");
    byte flags = 0;
    if (is("static")) {
      require15(pos(), "static import");
      next();
      flags |= ImportDescriptor.ID_STATIC;
    }
    IdentifierList head = new IdentifierList(null, 0, null), tail = head;  // qualifiers follow head
    int idPos = pos();
    Identifier id = ident();
    while (accept(".")) {
      if (accept("*")) {
        flags |= ImportDescriptor.ID_STAR;
        break;
      }
      // The identifier just read becomes a qualifier only when another name follows. 'import
      // a.b.C;' gives qualifiers a, b and identifier C; 'import a.b.*;' gives qualifier a,
      // identifier b and ID_STAR.
      tail = tail.next = new IdentifierList(id, idPos, null);
      idPos = pos();
      id = ident();
    }
    semicolon();
    UnresolvedSymbol us = new UnresolvedSymbol();
    us.identifier = id;
    // The import's position is that of its last identifier, while the descriptor keeps the
    // position of 'import'.
    us.pos = idPos;
    us.qualifierList = head.next;
    return new ImportDescriptor(p0, us, flags);
  }

  /** The package scope for a dotted package name ("" = unnamed package), created when missing. */
  private PackageScope getPackageScope(String name) {
    PackageScope ps = ((GlobalScope) globalScope).getPackage(name).packageScope;
    ps.readPackage();
    return ps;
  }

  /** Imports java.lang.* automatically (once per package scope). */
  private void importJavaLang(PackageScope ps) {
    // Each package scope gets the import once per parser; java.lang itself gets none.
    if (ps == null || autoImported.contains(ps))
      return;
    autoImported.add(ps);
    PackageScope lang = getPackageScope("java.lang");
    if (lang == ps)
      return;
    // The import is made with currentPackageScope set to ps, and the previous value is restored
    // even if importing throws.
    StorageScope saved = currentPackageScope;
    currentPackageScope = ps;
    try {
      lang.importPackage(new ImportDescriptor(0, null, ImportDescriptor.ID_STAR), 0, false);
    }
    finally {
      currentPackageScope = saved;
    }
  }

  /**
   * Modifier keywords and their access-flag bits, matched by index; these are the JVM access flag
   * values, for example 0x400 abstract and 0x800 strictfp.
   */
  private static final String[] MODIFIERS = {"public", "private", "protected", "static", "final",
    "synchronized", "volatile", "transient", "native", "abstract", "strictfp"};
  private static final int[] MODIFIER_BITS = {0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100,
    0x400, 0x800};

  private int modifierBit(String s) {
    for (int i = 0; i < MODIFIERS.length; i++)
      if (MODIFIERS[i] == s)
        return MODIFIER_BITS[i];
    return 0;
  }

  /** Modifiers; annotations are skipped (@Deprecated sets deprecatedAnnotation); stops before '@interface'. */
  private int modifiers() {
    int access = 0;
    // Starts from the scanner's deprecation mark on the first modifier token; an @Deprecated
    // annotation can set it afterwards.
    deprecatedAnnotation = sc.deprecated.get(t);
    while (true) {
      // '@interface' is left for classDeclaration; any other annotation is skipped here.
      if (is("@") && textAt(t + 1) != "interface") {
        annotation();
        continue;
      }
      int bit = modifierBit(sc.text[t]);
      // A keyword must also be an operator-kind token, so an identifier token with the same text
      // does not count as a modifier.
      if (bit == 0 || kind() != Scanner.OP)
        return access;
      // A repeated modifier is reported, and parsing goes on.
      if ((access & bit) != 0)
        error(Message.errorIllegalModifier, pos(), false, sc.text[t]);
      access |= bit;
      next();
    }
  }

  /**
   * bad collects: modifiers not in allowed; the private and protected bits when more than one of
   * public, private and protected (bits 1, 2, 4) is set; any conflicts bit when abstract is set;
   * and volatile when both final and volatile are set. Only the lowest bad bit is named. For
   * example, access 0x5 (public protected) gives bad 0x4, reported as "protected".
   */
  private void checkModifiers(int access, int allowed, int conflicts, int pos) {
    int bad = access & ~allowed | (Integer.bitCount(access & 7) > 1 ? access & 6 : 0)
      | ((access & 0x400) != 0 ? access & conflicts : 0) | ((access & 0x50) == 0x50 ? 0x40 : 0);
    if (bad != 0)
      error(Message.errorIllegalModifier, pos, false, java.lang.reflect.Modifier.toString(Integer.lowestOneBit(bad)));
  }

  private boolean isClassStart() {
    // After modifiers, a '@' that remains can only start '@interface', because modifiers consumes
    // every other annotation.
    return is("class") || is("interface") || is("enum") || is("@");
  }

  private void annotation() {
    require15(pos(), "annotation");
    expect("@");
    Identifier id = ident();
    while (accept("."))
      id = ident();
    // Only the last name segment is kept, so any annotation whose simple name is Deprecated sets
    // the flag. Annotation arguments are skipped as a balanced group.
    if (id.toString().equals("Deprecated"))
      deprecatedAnnotation = true;
    if (is("("))
      skipBalanced("(", ")");
  }

  private void skipBalanced(String open, String close) {
    // Must start on the opening token; stops after its matching close. Reaching EOF before that is
    // a syntax error.
    int depth = 0;
    do {
      if (is(open))
        depth++;
      else if (is(close))
        depth--;
      else if (kind() == Scanner.EOF)
        throw syntaxError("'" + close + "'");
      next();
    } while (depth > 0);
  }

  /** Reports a Java 5 construct when compiling for an older source version. */
  private void require15(int p, String construct) {
    // 0 means no source version is set. A version below 150 is older than the "1.5" named in the
    // message. Once a file already has errors, these messages are suppressed.
    int v = options == null ? 0 : options.sourceJDKVersion;
    if (v != 0 && v < 150 && sourceFile.syntaxErrors == 0)
      error(Message.errorSourceVersion, p, false, construct, "1.5");
  }

  private static boolean isPrimitive(String s) {
    return s == "int" || s == "boolean" || s == "long" || s == "char" || s == "byte"
      || s == "short" || s == "double" || s == "float";
  }

  private static TypeSymbol primitiveType(String s) {
    if (s == "int") return TypeSymbol.intSymbol;
    if (s == "boolean") return TypeSymbol.booleanSymbol;
    if (s == "long") return TypeSymbol.longSymbol;
    if (s == "char") return TypeSymbol.charSymbol;
    if (s == "byte") return TypeSymbol.byteSymbol;
    if (s == "short") return TypeSymbol.shortSymbol;
    if (s == "double") return TypeSymbol.doubleSymbol;
    if (s == "float") return TypeSymbol.floatSymbol;
    // Any other text gives void; callers test with isPrimitive first, or handle "void" themselves.
    return TypeSymbol.voidSymbol;
  }

  /** Scope to resolve a class name parsed here in. */
  private Scope typeScope() {
    // Inside a class, names resolve in its class scope (its type parameters, then the enclosing
    // scopes); at top level they resolve in the file's package scope.
    if (parseClass != null && parseClass.classScope != null)
      return parseClass.classScope;
    return sourceFile.packageScope;
  }

  private TypeSymbol parseType() {
    return dims(baseType());
  }

  /** A primitive type or a class type. */
  private TypeSymbol baseType() {
    if (!isPrimitive(sc.text[t]))
      return classType();
    TypeSymbol type = primitiveType(sc.text[t]);
    next();
    return type;
  }

  private TypeSymbol dims(TypeSymbol type) {
    int d = 0;
    // Only empty bracket pairs are taken, so 'a[i]' stops here. For example, 'int[][]' gives
    // getArrayType(int, 2).
    while (is("[") && textAt(t + 1) == "]") {
      t += 2;
      d++;
    }
    return d == 0 ? type : ArraySymbol.getArrayType(type, d);
  }

  private ClassSymbol classType() {
    int p0 = pos();
    IdentifierList head = new IdentifierList(null, 0, null), tail = head;  // qualifiers follow head
    int idPos = p0;
    Identifier id = ident();
    TypeVariableList args = typeArguments();
    UnresolvedClassSymbol outer = null;
    // A '.' continues the type only when an identifier follows it, so 'X.class' and 'X.this' stop
    // here. Once a segment has type arguments, each earlier segment becomes an outer
    // UnresolvedClassSymbol linked by outerType. For a.b.C<X>.D, the outer is C<X> with qualifiers
    // a, b, and the result is D with qualifiers a, b, C.
    while (is(".") && kindAt(t + 1) == Scanner.ID) {
      next();
      if (args != null || outer != null) {
        IdentifierList q = new IdentifierList(null, 0, null);
        // The qualifiers are copied because tail keeps extending the shared list after this outer
        // is built.
        for (IdentifierList k = head.next, e = q; k != null; k = k.next)
          e = e.next = new IdentifierList(k.identifier, k.pos, null);
        UnresolvedClassSymbol o = new UnresolvedClassSymbol(q.next, id, args, typeScope());
        o.pos = p0; o.outerType = outer; outer = o;
      }
      tail = tail.next = new IdentifierList(id, idPos, null);
      idPos = pos();
      id = ident();
      args = typeArguments();
    }
    ClassSymbol r = makeClassType(head.next, id, args, p0);
    if (r instanceof UnresolvedClassSymbol) ((UnresolvedClassSymbol)r).outerType = outer;
    return r;
  }

  /** A visible local class named by a simple name, else an UnresolvedClassSymbol. */
  private ClassSymbol makeClassType(IdentifierList qualifiers, Identifier id, TypeVariableList args, int p0) {
    // Only an unqualified name without arguments can name a local class, and the innermost match,
    // added last, wins. Identifiers are compared by identity.
    if (qualifiers == null && args == null)
      for (int i = typeNames.size() - 1; i >= 0; i--) {
        ClassSymbol c = (ClassSymbol) typeNames.get(i);
        if (c.identifier == id)
          return c;
      }
    UnresolvedClassSymbol u = new UnresolvedClassSymbol(qualifiers, id, args, typeScope());
    u.pos = p0;
    return u;
  }

  private TypeVariableList typeArguments() {
    if (!is("<"))
      return null;
    require15(pos(), "generic type");
    next();
    TypeVariableList head = typeArgumentList();
    closeAngle();
    return head;
  }

  private TypeVariableList typeArgumentList() {
    TypeVariable tv;
    // TypeVariable kinds: 1 an exact type, 2 '? extends', 3 '? super', 4 a bare '?' with no type.
    if (accept("?")) {
      if (accept("extends"))
        tv = new TypeVariable((byte) 2, parseType());
      else if (accept("super"))
        tv = new TypeVariable((byte) 3, parseType());
      else
        tv = new TypeVariable((byte) 4, null);
    }
    else {
      // Annotations on a type argument are parsed and dropped.
      if (is("@"))
        modifiers();
      tv = new TypeVariable((byte) 1, parseType());
    }
    return new TypeVariableList(tv, accept(",") ? typeArgumentList() : null);
  }

  /** Consumes one '>' (splitting '>>', '>>>', '>=' ...). */
  private void closeAngle() {
    String s = sc.text[t];
    if (s == ">")
      next();
    else if (s != null && s.length() > 1 && s.charAt(0) == '>') {
      // The final case turns '>>>=' into '>>='.
      sc.text[t] = s == ">>" ? ">" : s == ">>>" ? ">>" : s == ">=" ? "=" : s == ">>=" ? ">=" : ">>=";
      sc.pos[t]++;
    }
    else
      throw syntaxError("'>'");
  }

  private TypeParameterList typeParameters(Symbol owner) {
    if (!is("<"))
      return null;
    require15(pos(), "generic type");
    next();
    TypeParameterList head = typeParameterList(owner);
    closeAngle();
    return head;
  }

  private TypeParameterList typeParameterList(Symbol owner) {
    if (is("@"))
      modifiers();
    int p0 = pos();
    TypeParameterSymbol tp = new TypeParameterSymbol(p0, ident());
    // A non-null owner marks a method's type parameters; classes pass null.
    tp.methodTypeParameter = owner != null;
    if (accept("extends")) {
      tp.boundPos = pos();
      tp.bound = classType();
      // A bound is one class type followed by any interface bounds joined with '&'.
      if (accept("&"))
        tp.interfaceBounds = classTypeList("&");
    }
    return new TypeParameterList(tp, accept(",") ? typeParameterList(owner) : null);
  }

  // Token-level lookahead (no messages): index after a type starting at i, or -1.
  private int skipType(int i) {
    if (isPrimitive(textAt(i)))
      i++;
    else {
      if (kindAt(i) != Scanner.ID)
        return -1;
      i++;
      while (true) {
        if (textAt(i) == "<" && (i = skipTypeArguments(i)) < 0)
          return -1;
        if (textAt(i) == "." && kindAt(i + 1) == Scanner.ID) {
          i += 2;
          continue;
        }
        break;
      }
    }
    while (textAt(i) == "[" && textAt(i + 1) == "]")
      i += 2;
    return i;
  }

  /**
   * Counts nesting from the first '<', treating '>>' and '>>>' as two and three closers; for
   * example, 'Map<K, List<V>>' ends just after the '>>'. Any token that cannot appear in type
   * arguments, such as ';', ')' or a literal, means the text is not a type.
   */
  private int skipTypeArguments(int i) {
    int depth = 0;
    for (; i < sc.count; i++) {
      String s = textAt(i);
      if (s == "<")
        depth++;
      else if (s == ">")
        depth--;
      else if (s == ">>")
        depth -= 2;
      else if (s == ">>>")
        depth -= 3;
      else if (!(kindAt(i) == Scanner.ID || s == "." || s == "," || s == "?" || s == "extends"
                 || s == "super" || s == "[" || s == "]" || s == "&" || isPrimitive(s)))
        return -1;
      if (depth == 0)
        return i + 1;
      if (depth < 0)
        return -1;
    }
    return -1;
  }

  /** At a statement start: does a local variable declaration follow? */
  private boolean isLocalVariableDeclaration() {
    // At a statement start, 'final' or '@' can only begin a declaration.
    if (is("final") || is("@"))
      return true;
    // A primitive begins a declaration unless '.' follows it, as in 'int.class'.
    if (isPrimitive(sc.text[t]))
      return textAt(t + 1) != ".";
    // A type followed by an identifier is a declaration. 'List<T> x' is one; 'a < b;' is not,
    // because skipTypeArguments fails at ';'; 'i > 0' is not, because '>' follows the type.
    // Failure gives -1, so the check is i > 0.
    int i = skipType(t);
    return i > 0 && kindAt(i) == Scanner.ID;
  }

  /** At '(': is this a cast? */
  private boolean isCast() {
    // A parenthesized primitive type, such as '(int)' or '(int[])', is always a cast.
    int i = t + 1;
    if (isPrimitive(textAt(i))) {
      i = skipType(i);
      return i > 0 && textAt(i) == ")";
    }
    int j = skipType(i);
    if (j < 0 || textAt(j) != ")")
      return false;
    // Type arguments or brackets inside the parentheses can only mean a type.
    for (int k = i; k < j; k++)
      if (textAt(k) == "<" || textAt(k) == "[")
        return true;
    // Otherwise it is a cast only if the token after ')' starts an operand and is not a binary
    // operator. '(String) x' and '(T) this' are casts; '(a) + b' and '(a) - b' are not.
    String s = textAt(j + 1);
    int k = kindAt(j + 1);
    return k != Scanner.OP && k != Scanner.EOF || s == "(" || s == "!" || s == "~" || s == "this"
      || s == "super" || s == "new" || s == "true" || s == "false" || s == "null" || isPrimitive(s);
  }

  /** where: 0 top level, 1 member, 2 local. Current token is class/interface/enum/'@'. */
  private RawClassSymbol classDeclaration(int access, boolean deprecated, int where) {
    // An '@interface' declaration is skipped whole; it produces no symbol and returns null.
    if (is("@")) {  // @interface: skipped
      next();
      expect("interface");
      ident();
      skipBalanced("{", "}");
      return null;
    }
    boolean isInterface = is("interface"), isEnum = is("enum");
    next();
    int p0 = pos();
    // Allowed modifiers: top level 0xc11 (public, final, abstract, strictfp); member 0xc1f (adding
    // private, protected, static); local 0xc10. final conflicts with abstract.
    checkModifiers(access, where == 0 ? 0xc11 : where == 1 ? 0xc1f : 0xc10, 0x10, p0);
    Identifier id = ident();
    // Local classes named inside this declaration are dropped at the end through this mark.
    int mark = typeNames.size();
    TypeParameterList tps = isEnum ? null : typeParameters(null);
    // An interface is implicitly abstract: 0x600 is the interface bit plus abstract.
    if (isInterface)
      access |= 0x600;
    // An enum gets the enum bit and final; enumConstants clears final when a constant has a body.
    if (isEnum)
      access |= 0x4010;
    // Member interfaces, member enums and any member of an interface are implicitly static;
    // members of an interface are also public.
    if (where == 1 && (isInterface || isEnum || (parseClass.access & 0x200) != 0))
      access |= VariableExpression.ACC_STATIC;
    if (where == 1 && (parseClass.access & 0x200) != 0)
      access |= 0x1;
    // A top-level class may take over a placeholder already entered in its package, keeping that
    // object's identity.
    RawClassSymbol cls = where == 0 ? reusePlaceholder(id, p0, access) : null;
    if (cls == null)
      cls = where == 0 ? new RawClassSymbol(p0, id, (short) access, tps, sourceFile, isInterface, false)
        : new InnerClassSymbol(p0, id, (short) access, tps, sourceFile, where == 2);
    ClassData cd = cls.cd;
    cd.typeParameters = tps;
    cd.outerClass = where == 0 ? null : parseClass;
    for (TypeParameterList l = tps; l != null; l = l.next)
      l.typeParameter.definingSymbol = cls;
    cd.deprecated |= deprecated;
    // For an interface, 'extends' lists superinterfaces; 'implements' is appended to any list
    // built so far.
    if (accept("extends")) {
      if (isInterface)
        cd.interfaces = classTypeList(",");
      else
        cd.superClass = classType();
    }
    if (accept("implements")) {
      ClassSymbolList l = classTypeList(",");
      if (cd.interfaces == null)
        cd.interfaces = l;
      else {
        ClassSymbolList e = cd.interfaces;
        while (e.next != null)
          e = e.next;
        e.next = l;
      }
    }
    // Needs cd.typeParameters, set above, and must exist before classBody, because types named in
    // the body resolve in it through typeScope.
    cls.classScope = newClassScope(cls);
    if (where == 0)
      enterTopLevelClass(cls);
    else {
      // A member or local class may not share its name with an enclosing class, and a member not
      // with an earlier non-local member. The clash is reported, but the class is still added.
      if (clashes(id, where == 1))
        error(Message.errorDuplicateClass, p0, false, id.toString());
      parseClass.addInnerClass((InnerClassSymbol) cls);
    }
    classSymbolList.add(cls);
    // A local class is visible by name inside its own body. popTypeNames then drops it, and
    // blockStatement adds it again for the rest of the enclosing block.
    if (where == 2)
      typeNames.add(cls);
    classBody(cls, isEnum);
    popTypeNames(mark);
    return cls;
  }

  /** The class scope of a new class: its type parameters, then the enclosing class scope. */
  private ClassScope newClassScope(RawClassSymbol cls) {
    // The enclosing class's scope is the parent, or null at top level.
    ClassScope scope = new ClassScope(cls, parseClass == null ? null : parseClass.classScope, this);
    for (TypeParameterList l = cls.cd.typeParameters; l != null; l = l.next) {
      TypeParameterSymbol tp = l.typeParameter;
      scope.enterSymbol(tp);
      // bounds name the class's type parameters: resolve them in the class scope
      if (tp.bound != null)
        tp.bound.changeScope(scope);
      for (ClassSymbolList b = tp.interfaceBounds; b != null; b = b.next)
        b.classSymbol.changeScope(scope);
    }
    return scope;
  }

  /** classType {sep classType} */
  private ClassSymbolList classTypeList(String sep) {
    return new ClassSymbolList(classType(), accept(sep) ? classTypeList(sep) : null);
  }

  private TypeSymbolList exceptionList() {
    return new TypeSymbolList(classType(), accept(",") ? exceptionList() : null);
  }

  /** An unloaded class entered from a package listing becomes the source class (keeping its identity); else null. */
  private RawClassSymbol reusePlaceholder(Identifier id, int p0, int access) {
    Symbol old = sourceFile.packageScope.lookupSpecificSymbolInScope(id, 32, false);
    // Only a plain RawClassSymbol with no class data qualifies; subclasses and loaded classes do
    // not.
    if (old == null || old.getClass() != RawClassSymbol.class || ((RawClassSymbol) old).cd != null)
      return null;
    RawClassSymbol cls = (RawClassSymbol) old;
    cls.pos = p0;
    cls.access = (short) access;
    cls.notFound = false;
    // Gives the placeholder fresh class data tied to this file, so references that already hold it
    // now reach the source class.
    cls.cd = new ClassData();
    cls.cd.sourceFile = sourceFile;
    cls.cd.ccd.sourceFile = sourceFile;
    return cls;
  }

  /** id names parseClass, an outer class or (member) an earlier member. */
  private boolean clashes(Identifier id, boolean member) {
    // Only member classes are compared with the earlier members of parseClass.
    for (TypeSymbolList l = member ? parseClass.cd.innerClassList : null; l != null; l = l.next)
      if (l.typeSymbol.identifier == id && !((RawClassSymbol) l.typeSymbol).isLocal)
        return true;
    for (RawClassSymbol o = parseClass; o != null; o = o.cd.outerClass)
      if (o.identifier == id)
        return true;
    return false;
  }

  /** Enters a top-level class in its package scope, replacing one read from a class file. */
  private void enterTopLevelClass(RawClassSymbol cls) {
    StorageScope ps = sourceFile.packageScope;
    Symbol old = ps.lookupSpecificSymbolInScope(cls.identifier, 32, false);
    // A reused placeholder is already entered.
    if (old == cls)
      return;
    if (old instanceof RawClassSymbol) {
      RawClassSymbol oc = (RawClassSymbol) old;
      // A class that came from a source file is a duplicate; one without a source file is
      // replaced.
      if (oc.cd != null && oc.cd.sourceFile != null) {
        error(Message.errorDuplicateClass, cls.pos, false, cls.identifier.toString());
        return;
      }
      ps.removeSymbol(old);
    }
    ps.enterSymbol(cls);
  }

  private void classBody(RawClassSymbol cls, boolean isEnum) {
    // parseClass is set for the body and the enclosing method is recorded on the class (null for
    // members). parseMethod is cleared for the body, and both are restored even when the body
    // throws.
    RawClassSymbol saved = parseClass;
    MethodSymbol savedMethod = parseMethod;
    parseClass = cls;
    cls.cd.enclosingMethod = parseMethod;
    parseMethod = null;
    try {
      expect("{");
      // Enum constants come before any other members.
      if (isEnum)
        enumConstants(cls);
      untilBrace(() -> member(cls));
      expect("}");
    }
    finally {
      parseClass = saved;
      parseMethod = savedMethod;
    }
  }

  private void enumConstants(RawClassSymbol cls) {
    int ordinal = 0;
    while (kind() == Scanner.ID || is("@")) {
      modifiers();
      boolean deprecated = deprecatedAnnotation;
      int p0 = pos();
      Identifier id = ident();
      ExpressionList args = is("(") ? arguments() : null;
      TypeSymbol type = cls;
      // A constant with a body gets an anonymous subclass of the enum, so the enum loses its
      // implicit final.
      if (is("{")) {
        type = anonymousClass(p0, cls, (short) 0x4010);
        cls.access &= ~VariableExpression.ACC_FINAL;
      }
      // The constant's name and ordinal come before its own arguments. For example, 'B(5)' as the
      // second constant is constructed with ("B", 1, 5).
      ExpressionList all = new ExpressionList(new StringConstantExpression(p0, javaLangStringSymbol, id.name),
                                              new ExpressionList(new IntConstantExpression(p0, TypeSymbol.intSymbol, ordinal++), args));
      Expression init = new InvokeExpression(p0, new NewExpression(p0, type, null, null),
                                             Identifier.initializerIdentifier, all, 0);
      // 0x4019 is enum, final, static and public.
      FieldSymbol f = new FieldSymbol(p0, cls, id, cls, 0, (short) 0x4019, init);
      f.deprecated = deprecated;
      cls.addField(f);
      // Constants are initialized as static initializers, in declaration order.
      cls.cd.staticInitializers.add(f);
      if (!accept(","))
        break;
    }
    // A ';' is needed only when more than the constants follow; 'A, B,' just before '}' is
    // accepted, because the loop stops at the token after the trailing ','.
    if (!is("}"))
      semicolon();
  }

  private AnonymousClassSymbol anonymousClass(int p0, ClassSymbol superClass, short access) {
    AnonymousClassSymbol anon = new AnonymousClassSymbol(p0, access);
    anon.superClass = superClass;
    anon.cd.sourceFile = sourceFile;
    anon.cd.outerClass = parseClass;
    anon.classScope = newClassScope(anon);
    if (parseClass != null)
      parseClass.addInnerClass(anon);
    classSymbolList.add(anon);
    int mark = typeNames.size();
    classBody(anon, false);
    popTypeNames(mark);
    return anon;
  }

  private void member(RawClassSymbol cls) {
    if (accept(";"))
      return;
    boolean isInterface = (cls.access & 0x200) != 0;
    int p0 = pos();
    // 'static {' starts a static initializer and '{' an instance initializer.
    if (is("{") || is("static") && textAt(t + 1) == "{") {
      boolean isStatic = accept("static");
      StatementList body = block();
      (isStatic ? cls.cd.staticInitializers : cls.cd.instanceInitializers).add(new BlockStatement(null, p0, body));
      return;
    }
    int access = modifiers();
    boolean deprecated = deprecatedAnnotation;
    if (isClassStart()) {
      classDeclaration(access, deprecated, 1);
      return;
    }
    int mark = typeNames.size();
    try {
      TypeParameterList tps = typeParameters(cls);
      int namePos = pos();
      // An identifier followed directly by '(' is parsed as a constructor. A wrong name, or a
      // constructor in an interface, is reported as a missing return type, but parsing goes on.
      if (kind() == Scanner.ID && textAt(t + 1) == "(") {  // constructor
        if (sc.value[t] != cls.identifier || isInterface)
          error(Message.errorSyntax, namePos, false, "return type expected for method " + sc.value[t]);
        next();
        // Constructors accept only the access modifiers (bits 0x7).
        checkModifiers(access, 7, 0, namePos);
        if ((cls.access & 0x4000) != 0 && (access & 7) == 0)
          access |= 0x2;  // enum constructors are private
        method(cls, access, tps, TypeSymbol.voidSymbol, Identifier.initializerIdentifier, namePos, deprecated);
        return;
      }
      TypeSymbol type;
      if (accept("void"))
        type = TypeSymbol.voidSymbol;
      else
        type = parseType();
      namePos = pos();
      Identifier id = ident();
      // Interface methods allow public and abstract (0x401); class methods allow all but volatile
      // and transient (0xd3f). Interface fields allow public, static and final (0x19); class
      // fields allow 0xdf. With abstract, the conflicts 0x93a are private, static, final,
      // synchronized, native and strictfp.
      checkModifiers(access, is("(") ? isInterface ? 0x401 : 0xd3f : isInterface ? 0x19 : 0xdf, 0x93a, namePos);
      if (is("(")) {
        if (isInterface)
          access |= 0x401;
        // An abstract method in an enum makes the enum abstract.
        if ((access & 0x400) != 0 && (cls.access & 0x4000) != 0)
          cls.access |= 0x400;
        method(cls, access, tps, type, id, namePos, deprecated);
        return;
      }
      if (isInterface)
        access |= 0x19;
      while (true) {
        // Each declarator may add its own brackets: 'int a, b[];' gives int and int[].
        TypeSymbol ft = dims(type);
        Expression init = accept("=") ? variableInitializer(ft) : null;
        FieldSymbol f = new FieldSymbol(namePos, cls, id, ft, 0, (short) access, init);
        f.deprecated = deprecated;
        cls.addField(f);
        // Only fields with initializers join the initializer lists, static or instance according
        // to the declaration's modifiers.
        if (init != null)
          ((access & VariableExpression.ACC_STATIC) != 0 ? cls.cd.staticInitializers : cls.cd.instanceInitializers).add(f);
        if (!accept(","))
          break;
        namePos = pos();
        id = ident();
      }
      semicolon();
    }
    finally {
      popTypeNames(mark);
    }
  }

  private void method(RawClassSymbol cls, int access, TypeParameterList tps, TypeSymbol returnType,
                      Identifier id, int namePos, boolean deprecated) {
    expect("(");
    ArrayList params = new ArrayList();
    boolean varargs = false;
    if (!is(")")) {
      do {
        int pp0 = pos(), pacc = modifiers();
        // final is the only modifier allowed on a parameter.
        if ((pacc & ~VariableExpression.ACC_FINAL) != 0)
          error(Message.errorIllegalModifier, pp0, false, "parameter");
        TypeSymbol pt = parseType();
        // 'T...' becomes T[] and must be the last parameter, so anything other than ')' after it
        // is a syntax error.
        if (is("...")) {
          require15(pos(), "variable arity method");
          next();
          varargs = true;
          pt = ArraySymbol.getArrayType(pt, 1);
        }
        int pp = pos();
        Identifier pid = ident();
        // C-style brackets after the parameter name add dimensions: 'int a[]' is int[].
        pt = dims(pt);
        params.add(new MethodVariableSymbol(pp, pid, pt, (short) pacc));
        if (varargs && !is(")"))
          throw syntaxError("')'");
      } while (accept(","));
    }
    expect(")");
    // Brackets after the parameter list add to the return type, as in 'int f()[]'.
    returnType = dims(returnType);
    // 0x80 is the JVM varargs flag for methods.
    if (varargs)
      access |= 0x80;
    MethodSymbol m = new MethodSymbol(namePos, cls, id, (short) access, returnType, tps);
    m.isVarargs = varargs;
    m.parameters = new MethodVariableSymbol[params.size()];
    params.toArray(m.parameters);
    m.deprecated = deprecated;
    if (accept("throws"))
      m.exceptions = exceptionList();
    cls.addMethod(m);
    if (is("{")) {
      // 0x500 is abstract or native; such a method with a body is reported, and the body is still
      // parsed.
      if ((access & 0x500) != 0)
        error(Message.errorSyntax, pos(), false, "';' (abstract or native method has no body)");
      // While the body is parsed, local and anonymous classes record this method as their
      // enclosing method.
      parseMethod = m;
      m.body = block();
      parseMethod = null;
    }
    else {
      if ((access & 0x500) == 0)
        error(Message.errorSyntax, pos(), false, "method body");
      semicolon();
    }
  }

  private Expression variableInitializer(TypeSymbol type) {
    return is("{") ? arrayInitializer(type) : expression();
  }

  private Expression arrayInitializer(TypeSymbol type) {
    int p0 = pos();
    expect("{");
    TypeSymbol component = type;
    // Elements are parsed against a component type one dimension lower: for int[][] the elements
    // are int[], and the nested braces hold int.
    if (type instanceof ArraySymbol) {
      ArraySymbol a = (ArraySymbol) type;
      component = a.dimension <= 1 ? a.baseType : ArraySymbol.getArrayType(a.baseType, a.dimension - 1);
    }
    else if (type != null && (type.typeKind != 0))
      error(Message.errorSyntax, p0, false, "array type for an array initializer");
    ExpressionList head = new ExpressionList(null, null), tail = head;  // elements follow head
    int n = 0;
    // A trailing ',' before '}' is accepted, and '{}' gives zero elements.
    while (!is("}")) {
      tail = tail.next = new ExpressionList(variableInitializer(component), null);
      n++;
      if (!accept(","))
        break;
    }
    expect("}");
    // Built as new T[n] with n the element count, plus the element list; for example, {1, 2, 3}
    // gives length 3.
    NewExpression ne = new NewExpression(p0, type, null,
                                         new ExpressionList(new IntConstantExpression(p0, TypeSymbol.intSymbol, n), null));
    return new ArrayInitializerExpression(ne, head.next);
  }

  /** Parses '{ statements }' into a new list (parent null: set by the statement that takes it). */
  private StatementList block() {
    StatementList list = new StatementList(null);
    blockInto(list);
    return list;
  }

  private void blockInto(StatementList list) {
    expect("{");
    int mark = typeNames.size();
    untilBrace(() -> blockStatement(list));
    popTypeNames(mark);
    // endPos is the position of the closing '}'.
    list.endPos = pos();
    expect("}");
  }

  /** The body of if/while/for/...: a block's statements, or the single statement, in a new list. */
  private StatementList subStatement() {
    StatementList list = new StatementList(null);
    if (is("{"))
      blockInto(list);
    else {
      // A local class declared as the whole body is not visible after the body.
      int mark = typeNames.size();
      statement(list);
      popTypeNames(mark);
    }
    return list;
  }

  private void blockStatement(StatementList list) {
    int p0 = pos();
    // Modifiers at a statement start mean a local class or a local variable; final is the only
    // modifier allowed on a variable.
    if (isClassStart() || is("abstract") || is("strictfp") || is("static") || is("final")) {
      int access = modifiers();
      if (isClassStart()) {
        RawClassSymbol cls = classDeclaration(access, deprecatedAnnotation, 2);
        if (cls != null) {
          new LocalClassStatement(list, p0, (InnerClassSymbol) cls);
          typeNames.add(cls);
        }
        return;
      }
      if ((access & ~VariableExpression.ACC_FINAL) != 0)
        error(Message.errorIllegalModifier, p0, false, "local variable");
      localVariables(list, access, parseType(), null);
      semicolon();
      return;
    }
    // 'name :' is a labeled statement, even though the name could also begin a type.
    if (kind() == Scanner.ID && textAt(t + 1) == ":" || !isLocalVariableDeclaration()) {
      statement(list);
      return;
    }
    localVariables(list, 0, parseType(), null);
    semicolon();
  }

  /** Declarators after the type; firstId is a name already read (for-each detection). */
  private void localVariables(StatementList list, int access, TypeSymbol type, Identifier firstId) {
    // When firstId was already read by forStatement, its position is that of the previous token.
    int namePos = firstId == null ? pos() : sc.pos[t - 1];
    Identifier id = firstId == null ? ident() : firstId;
    while (true) {
      TypeSymbol vt = dims(type);
      Expression init = accept("=") ? variableInitializer(vt) : null;
      new LocalVariableStatement(list, namePos, new LocalVariableSymbol(namePos, id, vt, (short) access), init);
      if (!accept(","))
        return;
      namePos = pos();
      id = ident();
    }
  }

  private void statement(StatementList list) {
    int p0 = pos();
    // Keywords are operator-kind tokens, so s is null for identifiers and literals, which fall
    // through to the label check and the expression case.
    String s = kind() == Scanner.OP ? sc.text[t] : null;
    if (s == "{") {
      new BlockStatement(list, p0, block());
    }
    else if (s == ";") {
      next();
      new BlockStatement(list, p0, null); // may be unreachable
    }
    else if (s == "if") {
      next();
      Expression cond = parenthesized();
      StatementList thenList = subStatement();
      StatementList elseList = accept("else") ? subStatement() : null;
      new IfStatement(list, p0, cond, thenList, elseList);
    }
    else if (s == "while") {
      next();
      Expression cond = parenthesized();
      new WhileStatement(list, p0, cond, subStatement());
    }
    else if (s == "do") {
      next();
      StatementList body = subStatement();
      expect("while");
      Expression cond = parenthesized();
      semicolon();
      new DoStatement(list, p0, body, cond);
    }
    else if (s == "for") {
      forStatement(list, p0);
    }
    else if (s == "try") {
      next();
      StatementList tryList = block();
      ArrayList params = new ArrayList(), lists = new ArrayList();
      // Each catch clause adds its parameter and its block at the same index in the two lists.
      while (is("catch")) {
        next();
        expect("(");
        int access = modifiers();
        TypeSymbol type = parseType();
        int vp = pos();
        Identifier id = ident();
        expect(")");
        params.add(new LocalVariableSymbol(vp, id, dims(type), (short) access));
        lists.add(block());
      }
      StatementList finallyList = null;
      // A try needs at least one catch or a finally.
      if (accept("finally"))
        finallyList = block();
      else if (params.isEmpty())
        throw syntaxError("'catch' or 'finally'", p0);
      new TryStatement(list, p0, tryList, params, lists, finallyList);
    }
    else if (s == "switch") {
      next();
      Expression expr = parenthesized();
      StatementList body = new StatementList(null);
      expect("{");
      int mark = typeNames.size();
      // case and default labels are statements in the switch body's list. A statement before the
      // first label is a syntax error.
      untilBrace(() -> {
        int lp = pos();
        if (accept("case")) {
          Expression e = expression();
          expect(":");
          new CaseStatement(body, lp, e);
        }
        else if (accept("default")) {
          expect(":");
          new LabelStatement(body, lp, (byte) 6, new Label());
        }
        else if (body.first == null)
          throw syntaxError("'case' or 'default'");
        else
          blockStatement(body);
      });
      popTypeNames(mark);
      expect("}");
      new SwitchStatement(list, p0, expr, body);
    }
    else if (s == "return") {
      next();
      Expression e = is(";") ? null : expression();
      semicolon();
      new ReturnStatement(list, p0, e);
    }
    else if (s == "break" || s == "continue") {
      next();
      Identifier label = kind() == Scanner.ID ? ident() : null;
      semicolon();
      new BreakStatement(list, p0, label, (byte) (s == "break" ? 13 : 14));
    }
    else if (s == "throw") {
      next();
      Expression e = expression();
      semicolon();
      new ThrowStatement(list, p0, e);
    }
    else if (s == "synchronized") {
      next();
      Expression lock = parenthesized();
      new SynchronizedStatement(list, p0, lock, block());
    }
    else if (s == "assert") {
      next();
      Expression cond = expression();
      Expression msg = accept(":") ? expression() : null;
      semicolon();
      new AssertStatement(list, p0, cond, msg);
    }
    else if (kind() == Scanner.ID && textAt(t + 1) == ":") {
      // The ':' is consumed without a check, since the branch condition has already seen it.
      Identifier label = ident();
      next();
      new LabeledStatement(list, p0, label, subStatement());
    }
    else if (s == "else" || s == "case" || s == "default" || s == "catch" || s == "finally") {
      // Tokens that can only continue an earlier construct are rejected here rather than parsed as
      // an expression.
      throw syntaxError("statement");
    }
    else {
      Expression e = expression();
      semicolon();
      new ExpressionStatement(list, p0, e);
    }
  }

  private Expression parenthesized() {
    expect("(");
    Expression e = expression();
    expect(")");
    return e;
  }

  private void forStatement(StatementList list, int p0) {
    next();
    expect("(");
    StatementList init = null;
    if (!is(";")) {
      init = new StatementList(null);
      if (isLocalVariableDeclaration()) {
        int access = modifiers();
        TypeSymbol type = parseType();
        int vp = pos();
        Identifier id = ident();
        // After the type and the first name, ':' means an enhanced for loop; otherwise the name
        // already read is passed to localVariables.
        if (is(":")) {
          require15(pos(), "enhanced for loop");
          next();
          Expression iterable = expression();
          expect(")");
          LocalVariableSymbol v = new LocalVariableSymbol(vp, id, type, (short) access);
          new ForEachStatement(list, p0, v, iterable, subStatement());
          return;
        }
        localVariables(init, access, type, id);
      }
      else {
        // A comma-separated expression initializer becomes one ExpressionStatement per expression.
        do {
          int ep = pos();
          new ExpressionStatement(init, ep, expression());
        } while (accept(","));
      }
    }
    semicolon();
    Expression cond = is(";") ? null : expression();
    semicolon();
    ExpressionList update = is(")") ? null : expressions();
    expect(")");
    new ForStatement(list, p0, init, cond, update, subStatement());
  }

  /**
   * Assignment groups to the right: the right side is parsed by expression again, so 'a = b = c'
   * nests as 'a = (b = c)'. The left side is not checked to be a variable here.
   */
  Expression expression() {
    Expression lhs = conditional();
    String s = kind() == Scanner.OP ? sc.text[t] : null;
    if (!ASSIGNMENT_OPS.contains(s))
      return lhs;
    int p0 = pos();
    next();
    Expression rhs = expression();
    // The kind is EK_ASSIGNMENT plus the operator's index in ASSIGNMENT_OPS, so the list order
    // must match the order of the Expression constants. For example, '-=' at index 2 gives an
    // arithmetic assignment.
    byte k = (byte) (Expression.EK_ASSIGNMENT + ASSIGNMENT_OPS.indexOf(s));
    if (k == Expression.EK_ASSIGNMENT)
      return new AssignmentExpression(p0, lhs, rhs);
    if (k == Expression.EK_ASSIGNMENT_PLUS)
      return new AssignmentPlusExpression(p0, lhs, rhs);
    if (k <= Expression.EK_ASSIGNMENT_MODULO)
      return new AssignmentArithmeticExpression(k, p0, lhs, rhs);
    if (k <= Expression.EK_ASSIGNMENT_BIT_AND)
      return new AssignmentBitExpression(k, p0, lhs, rhs);
    return new AssignmentShiftExpression(k, p0, lhs, rhs);
  }

  /** The assignment operators in the order of their kinds (from EK_ASSIGNMENT). */
  private static final List<String> ASSIGNMENT_OPS = Arrays.asList("=", "+=", "-=", "*=", "/=", "%=", "|=", "^=", "&=",
    "<<=", ">>=", ">>>=");

  /** The binary operators in the order of their kinds (from EK_LOGICAL_OR), and their precedences. */
  private static final List<String> BINARY_OPS = Arrays.asList("||", "&&", "|", "^", "&", "==", "!=", "<", ">", "<=", ">=",
    "instanceof", "?", "<<", ">>", ">>>", "+", "-", "*", "/", "%");
  /**
   * Matches BINARY_OPS by index, and a higher number binds tighter: '*' 10 over '+' 9. '?' has 0,
   * so binary stops there and conditional takes over; instanceof shares 7 with the relational
   * operators.
   */
  private static final byte[] PRECEDENCE = {1, 2, 3, 4, 5, 6, 6, 7, 7, 7, 7, 7, 0, 8, 8, 8, 9, 9, 10, 10, 10};

  /**
   * The middle operand is a full expression and the last one is another conditional, so 'a ? b : c
   * ? d : e' groups to the right.
   */
  private Expression conditional() {
    Expression cond = binary(1);
    if (!is("?"))
      return cond;
    int p0 = pos();
    next();
    Expression a = expression();
    expect(":");
    return new ConditionalExpression(p0, cond, a, conditional());
  }

  private static int precedence(String s) {
    int i = BINARY_OPS.indexOf(s);
    return i < 0 ? 0 : PRECEDENCE[i];
  }

  private Expression binary(int minPrecedence) {
    Expression left = unary();
    while (true) {
      String s = kind() == Scanner.OP ? sc.text[t] : null;
      int prec = precedence(s);
      // Non-operators have precedence 0 and end the loop, as do operators weaker than the caller's
      // minimum.
      if (prec == 0 || prec < minPrecedence)
        return left;
      int p0 = pos();
      next();
      // instanceof takes a type rather than an operand, and the loop continues with the result as
      // the left side.
      if (s == "instanceof") {
        left = new InstanceOfExpression(p0, left, parseType());
        continue;
      }
      // The right operand is parsed at prec + 1, so equal precedence groups to the left: 'a - b -
      // c' is '(a - b) - c', while in 'a + b * c' the call at 10 takes 'b * c'.
      Expression right = binary(prec + 1);
      left = makeBinary(s, p0, left, right);
    }
  }

  private static Expression makeBinary(String s, int p, Expression l, Expression r) {
    byte k = (byte) (Expression.EK_LOGICAL_OR + BINARY_OPS.indexOf(s));
    if (k <= Expression.EK_LOGICAL_AND) return new LogicalExpression(k, p, l, r);
    if (k <= Expression.EK_BIT_AND) return new BitOperatorExpression(k, p, l, r);
    if (k <= Expression.EK_NOT_EQUAL) return new EqualityOperatorExpression(k, p, l, r);
    if (k <= Expression.EK_GREATER_OR_EQUAL) return new RelationalOperatorExpression(k, p, l, r);
    if (k <= Expression.EK_UNSIGNED_SHIFT_RIGHT) return new ShiftOperatorExpression(k, p, l, r);
    if (k == Expression.EK_PLUS) return new PlusExpression(p, l, r);
    return new ArithmeticExpression(k, p, l, r);
  }

  private Expression unary() {
    int p0 = pos();
    String s = kind() == Scanner.OP ? sc.text[t] : null;
    if (s == "-") {
      next();
      int k = kind();
      // A literal marked at the boundary, 2147483648 or 9223372036854775808L, is legal only when
      // negated, and becomes MIN_VALUE directly.
      if ((k == Scanner.INT || k == Scanner.LONG) && sc.boundary.get(t)) {
        next();
        return postfix(k == Scanner.INT ? (Expression) new IntConstantExpression(p0, TypeSymbol.intSymbol, Integer.MIN_VALUE)
                       : new LongConstantExpression(p0, Long.MIN_VALUE));
      }
      return new NegateExpression(p0, unary());
    }
    if (s == "+" || s == "~" || s == "!") {
      next();
      Expression e = unary();
      return s == "+" ? new UnaryPlusExpression(p0, e) : s == "~" ? (Expression) new BinaryComplementExpression(p0, e) : new NotExpression(p0, e);
    }
    if (s == "++" || s == "--") {
      next();
      return new IncrementOperatorExpression(s == "++" ? Expression.EK_PRE_INCREMENT : Expression.EK_PRE_DECREMENT, p0, unary());
    }
    // Lookahead decides whether '(' starts a cast or a parenthesized expression.
    if (s == "(" && isCast()) {
      next();
      TypeSymbol type = parseType();
      expect(")");
      // The cast applies to one unary operand, so '(int) a + b' casts only a.
      return new CastExpression(p0, unary(), type);
    }
    return postfix(primary());
  }

  private Expression postfix(Expression e) {
    e = selectors(e);
    while (is("++") || is("--")) {
      e = new IncrementOperatorExpression(is("++") ? Expression.EK_POST_INCREMENT : Expression.EK_POST_DECREMENT, pos(), e);
      next();
    }
    return e;
  }

  private ExpressionList arguments() {
    expect("(");
    ExpressionList head = is(")") ? null : expressions();
    expect(")");
    return head;
  }

  /** expression {, expression} */
  private ExpressionList expressions() {
    return new ExpressionList(expression(), accept(",") ? expressions() : null);
  }

  private Expression primary() {
    int p0 = pos();
    int k = kind();
    Object v = sc.value[t];
    switch (k) {
      case Scanner.INT:
      case Scanner.LONG:
        // A boundary literal without '-' in front is out of range; it is reported, then kept
        // truncated.
        if (sc.boundary.get(t))
          error(Message.errorNumberTooLarge, p0, false, k == Scanner.INT ? "2147483648" : "9223372036854775808L");
        next();
        // The scanner stores INT and LONG literal values as Long.
        return k == Scanner.INT ? (Expression) new IntConstantExpression(p0, TypeSymbol.intSymbol, ((Long) v).intValue())
          : new LongConstantExpression(p0, ((Long) v).longValue());
      case Scanner.FLOAT:
        next();
        return new FloatConstantExpression(p0, ((Float) v).floatValue());
      case Scanner.DOUBLE:
        next();
        return new DoubleConstantExpression(p0, ((Double) v).doubleValue());
      case Scanner.CHAR:
        next();
        return new CharConstantExpression(p0, ((Character) v).charValue());
      case Scanner.STRING:
        next();
        return new StringConstantExpression(p0, javaLangStringSymbol, (char[]) v);
      case Scanner.ID:
        return memberAccess(null);
      case Scanner.EOF:
        throw syntaxError("expression");
    }
    String s = sc.text[t];
    if (s == "true" || s == "false") {
      next();
      return new BooleanConstantExpression(p0, s == "true");
    }
    if (s == "null") {
      next();
      return new NullConstantExpression(p0);
    }
    if (s == "(")
      return parenthesized();
    if (s == "this") {
      next();
      if (is("("))
        return new InvokeExpression(p0, null, Identifier.initializerIdentifier, arguments(), 1);
      return new ThisExpression(p0, parseClass);
    }
    if (s == "super") {
      next();
      if (is("("))
        return new InvokeExpression(p0, null, Identifier.initializerIdentifier, arguments(), 2);
      return superMember(new SuperExpression(p0, parseClass, null));
    }
    if (s == "new")
      return creator(null);
    // Class literals of primitives or void: 'int.class', 'int[].class', 'void.class'.
    if (isPrimitive(s) || s == "void") {
      TypeSymbol type = s == "void" ? TypeSymbol.voidSymbol : primitiveType(s);
      next();
      // void takes no array dimensions.
      if (s != "void")
        type = dims(type);
      expect(".");
      expect("class");
      return new ClassLiteralExpression(p0, type);
    }
    throw syntaxError("expression");
  }

  /** After 'super': '.name' or '.name(args)'. */
  private Expression superMember(SuperExpression sup) {
    expect(".");
    if (is("<"))
      typeArguments();
    return memberAccess(sup);
  }

  /** name or name(args), selected from q (null: unqualified). */
  private Expression memberAccess(Expression q) {
    int p = pos();
    Identifier id = ident();
    return is("(") ? (Expression) new InvokeExpression(p, q, id, arguments(), 0) : new NameExpression(p, q, id);
  }

  /** The type named by a chain of simple names (a.b.C), or null. */
  private ClassSymbol nameToType(Expression e) {
    // Rebuilds the qualifiers front to back from the nested NameExpressions: 'a.b.C' gives
    // qualifiers a, b and identifier C. Any other kind of qualifier means the expression is not a
    // type name.
    IdentifierList quals = null;
    if (!(e instanceof NameExpression))
      return null;
    NameExpression n = (NameExpression) e;
    Identifier id = n.identifier;
    for (Expression q = n.qualifier; q != null; ) {
      if (!(q instanceof NameExpression))
        return null;
      NameExpression qn = (NameExpression) q;
      quals = new IdentifierList(qn.identifier, qn.pos, quals);
      q = qn.qualifier;
    }
    return makeClassType(quals, id, null, e.pos);
  }

  private ClassSymbol requireType(Expression e) {
    ClassSymbol type = nameToType(e);
    // Used where the expression before the token must be a type, as in 'X.this', 'X.class',
    // 'X[].class' and 'X.super'.
    if (type == null)
      throw syntaxError("type name before '" + sc.text[t - 1] + "'");
    return type;
  }

  private Expression selectors(Expression e) {
    while (true) {
      int p0 = pos();
      if (is(".")) {
        next();
        // Explicit method type arguments, as in 'x.<T>m()', are parsed and dropped.
        if (is("<")) {
          typeArguments();
          int p = pos();
          Identifier id = ident();
          e = new InvokeExpression(p, e, id, arguments(), 0);
          continue;
        }
        String s = sc.text[t];
        if (kind() == Scanner.ID)
          e = memberAccess(e);
        else if (s == "this") {
          int p = pos();
          next();
          ThisExpression te = new ThisExpression(p, parseClass);
          // 'X.this' keeps X as the outer class of the this expression.
          te.outerClassSymbol = requireType(e);
          e = te;
        }
        else if (s == "class") {
          next();
          // The class literal's position is that of the type expression.
          e = new ClassLiteralExpression(e.pos, requireType(e));
        }
        else if (s == "new")
          e = creator(e);
        else if (s == "super") {
          int p = pos();
          next();
          if (is("("))
            e = new InvokeExpression(p, e, Identifier.initializerIdentifier, arguments(), 2);
          else {
            SuperExpression sup = new SuperExpression(p, parseClass, null);
            sup.outerClassSymbol = requireType(e);
            e = superMember(sup);
          }
        }
        else
          throw syntaxError("identifier");
      }
      else if (is("[")) {
        // '[' followed directly by ']' starts an array class literal such as 'String[].class';
        // anything else is an index.
        if (textAt(t + 1) == "]") {
          TypeSymbol type = dims(requireType(e));
          expect(".");
          expect("class");
          e = new ClassLiteralExpression(e.pos, type);
          continue;
        }
        next();
        Expression index = expression();
        expect("]");
        e = new ArrayExpression(e, index);
      }
      else
        return e;
    }
  }

  /** 'new' ...; outer = qualifying instance of outer.new Inner(), or null. */
  private Expression creator(Expression outer) {
    int p0 = pos();
    expect("new");
    // Constructor type arguments are parsed and dropped.
    if (is("<"))
      typeArguments();
    boolean primitive = isPrimitive(sc.text[t]);
    TypeSymbol base = baseType();
    if (is("[")) {
      ExpressionList head = new ExpressionList(null, null), tail = head;  // dimensions follow head
      int d = 0;
      // Sized dimensions come first, then empty pairs: 'new int[3][]' gives one size expression
      // and dimension 2.
      while (is("[") && textAt(t + 1) != "]") {
        next();
        tail = tail.next = new ExpressionList(expression(), null);
        expect("]");
        d++;
      }
      while (is("[") && textAt(t + 1) == "]") {
        t += 2;
        d++;
      }
      TypeSymbol type = ArraySymbol.getArrayType(base, d);
      // With no sizes, an initializer must follow, as in 'new int[] {1, 2}'.
      if (head.next == null) {
        if (!is("{"))
          throw syntaxError("array dimension or initializer");
        return arrayInitializer(type);
      }
      return new NewExpression(p0, type, null, head.next);
    }
    // A primitive type can only be created as an array, so 'new int()' is a syntax error.
    if (primitive)
      throw syntaxError("'['");
    ExpressionList args = arguments();
    TypeSymbol type = base;
    // A class body makes an anonymous class with the named type as its superclass.
    if (is("{"))
      type = anonymousClass(p0, (ClassSymbol) base, (short) 0);
    // Object creation is an initializer call on a NewExpression that carries the qualifying outer
    // instance (null when unqualified).
    return new InvokeExpression(p0, new NewExpression(p0, type, outer, null), Identifier.initializerIdentifier, args, 0);
  }
}
