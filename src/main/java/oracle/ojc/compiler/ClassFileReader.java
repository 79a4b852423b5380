/*
 * Parses a class file's bytes into the compiler's symbols, filling one RawClassSymbol with its
 * flags, supertypes, type parameters, fields and methods. readClass loads the bytes from storage.
 * read then walks the header, the constant pool and the InnerClasses table before it reads the
 * members. When a generic Signature attribute is present it is used in place of the plain
 * descriptor, and both forms are parsed by one shared cursor (sig, si) through readType,
 * readTypeArguments and readTypeParameters. The byte cursor p and the attribute results
 * attrSignature and attrDeprecated are shared state that each readAttributes call overwrites, so
 * callers copy them before the next table is read. Referenced classes are looked up by name
 * through RawClassSymbol.classForName; only enclosing classes get ensureLoaded, and only while a
 * type variable is being resolved.
 */
package oracle.ojc.compiler;

import java.io.IOException;
import java.util.ArrayList;
import oracle.ojc.interfaces.Storage;

/** Fills a RawClassSymbol from its class file; referenced classes become unloaded RawClassSymbols. */
final class ClassFileReader
{
  private final Parser parser;
  private final RawClassSymbol cls;
  private final byte[] b;
  /**
   * Read position in b; each u1, u2 and u4 call advances it.
   */
  private int p;
  /**
   * Constant pool by index: Strings for Utf8 entries, boxed numbers for numeric constants, and the
   * Integer u2 index for class, string and similar entries; skipped kinds and index 0 stay null.
   */
  private Object[] cp;
  /**
   * Tag of each pool entry, which constantExpression uses to choose the kind of constant.
   */
  private byte[] tags;
  /** Signature being parsed, its position, and the method type parameters in scope. */
  private String sig;
  private int si;
  /** Attributes of the member (or class) being read. */
  private String attrSignature;
  private boolean attrDeprecated;
  /**
   * Type parameters of the method whose signature is being read; null otherwise, so that
   * lookupTypeVariable goes straight to the class type parameters.
   */
  private ArrayList<TypeParameterSymbol> methodTps;

  private ClassFileReader(Parser parser, RawClassSymbol cls, byte[] bytes) {
    this.parser = parser;
    this.cls = cls;
    this.b = bytes;
  }

  /**
   * The storage is closed even when reading fails, and parsing starts only once the bytes are in
   * memory, so a parse error never leaves the storage open.
   */
  static void readClass(Parser parser, RawClassSymbol classSymbol, Storage storage) throws IOException {
    byte[] bytes;
    storage.open();
    try {
      bytes = storage.read();
    } finally {
      storage.close();
    }
    new ClassFileReader(parser, classSymbol, bytes).read();
  }

  private int u1() {
    // Masking undoes sign extension, so the byte 0xff reads as 255 and not as -1.
    return b[p++] & 0xff;
  }

  private int u2() {
    // Big-endian, as class files are: the bytes 0x01 0x02 give 258.
    return (u1() << 8) | u1();
  }

  private int u2(int at) {
    // Reads at a remembered offset without moving p; used for attribute data found earlier
    // (ConstantValue, Exceptions).
    return (b[at] & 255) << 8 | b[at + 1] & 255;
  }

  private int u4() {
    // The magic 0xCAFEBABE comes back as a negative int, which still equals the int literal it is
    // compared with in read.
    return (u2() << 16) | u2();
  }

  private String utf8(int index) {
    // Casts without checking the tag, so an index that does not name a Utf8 entry throws
    // ClassCastException.
    return (String)cp[index];
  }

  private String className(int index) {
    // Index 0 means no class (no superclass, or no outer class in an InnerClasses entry) and gives
    // null; otherwise the Class entry's stored Utf8 index is followed to the name.
    return index == 0 ? null : utf8((Integer)cp[index]);
  }

  /**
   * Pool indexes start at 1. Long (5) and Double (6) take two slots, so i skips the unused second
   * one; references, NameAndType and method handles are skipped by their fixed sizes.
   */
  private void readConstantPool() {
    int n = u2();
    cp = new Object[n];
    tags = new byte[n];
    for (int i = 1; i < n; i++) {
      int tag = tags[i] = (byte)u1();
      switch (tag) {
        case 1: {
          int len = u2();
          cp[i] = decodeUtf8(p, len);
          p += len;
          break;
        }
        case 3: cp[i] = u4(); break;
        case 4: cp[i] = Float.intBitsToFloat(u4()); break;
        // The second word is masked so that its sign does not spread over the high word: words 0
        // and -1 give 0x00000000FFFFFFFFL, not -1L.
        case 5: cp[i] = ((long)u4() << 32) | (u4() & 0xffffffffL); i++; break;
        case 6: cp[i] = Double.longBitsToDouble(((long)u4() << 32) | (u4() & 0xffffffffL)); i++; break;
        case 7: case 8: case 16: case 19: case 20: cp[i] = u2(); break;
        case 9: case 10: case 11: case 12: case 17: case 18: p += 4; break;
        case 15: p += 3; break;
        // An unknown tag stops parsing, because the entry's length, and so every later offset,
        // cannot be known.
        default: throw new IllegalStateException("constant pool tag " + tag);
      }
    }
  }

  /**
   * Modified UTF-8 as used in class files: one-, two- and three-byte forms each become one char.
   * For example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
   */
  private String decodeUtf8(int start, int len) {
    StringBuilder sb = new StringBuilder(len);
    for (int i = start, end = start + len; i < end; ) {
      int c = b[i++] & 0xff;
      if (c < 0x80)
        sb.append((char)c);
      else if ((c & 0xe0) == 0xc0)
        sb.append((char)(((c & 0x1f) << 6) | (b[i++] & 0x3f)));
      else {
        int c2 = b[i++] & 0x3f, c3 = b[i++] & 0x3f;
        sb.append((char)(((c & 0x0f) << 12) | (c2 << 6) | c3));
      }
    }
    return sb.toString();
  }

  private void skipAttributes() {
    // Each attribute is a u2 name index and a u4 length, followed by that many bytes.
    for (int n = u2(); n > 0; n--) {
      p += 2;
      int len = u4();
      p += len;
    }
  }

  private void skipMembers() {
    // Each member is a u2 access, name and descriptor (6 bytes) followed by its attributes;
    // skipping is how read finds the method table and the class attributes.
    for (int n = u2(); n > 0; n--) {
      p += 6;
      skipAttributes();
    }
  }

  /**
   * Reads an attribute table: Signature and deprecation into attrSignature/attrDeprecated; returns
   * the offset of the data of attribute special (0 when absent).
   */
  private int readAttributes(String special) {
    int at = 0;
    attrSignature = null;
    attrDeprecated = false;
    for (int a = u2(); a > 0; a--) {
      String name = utf8(u2());
      // end comes from the declared length, so p is reset there whatever a branch consumed; the
      // Signature and annotation branches read only part of their data.
      int len = u4(), end = p + len;
      if (name.equals("Signature"))
        attrSignature = utf8(u2());
      else if (name.equals("Deprecated"))
        attrDeprecated = true;
      else if (name.equals("RuntimeVisibleAnnotations"))
        attrDeprecated |= hasDeprecatedAnnotation();
      else if (name.equals(special))
        at = p;
      // For the special attribute, at was taken before this jump, so it points at the start of
      // that attribute's data.
      p = end;
    }
    // 0 can stand for absent because attribute data never starts at offset 0, where the magic
    // number is.
    return at;
  }

  /** Whether the RuntimeVisibleAnnotations at p contain java.lang.Deprecated. */
  private boolean hasDeprecatedAnnotation() {
    boolean found = false;
    // Every annotation is parsed, even after a match, so that p stays on an annotation boundary.
    for (int n = u2(); n > 0; n--)
      found |= skipAnnotation();
    return found;
  }

  private boolean skipAnnotation() {
    // Only the annotation's own type counts; Deprecated inside a nested annotation is parsed but
    // its result is dropped by skipElementValue.
    boolean deprecated = "Ljava/lang/Deprecated;".equals(utf8(u2()));
    for (int n = u2(); n > 0; n--) {
      // Skips the element name index.
      p += 2;
      skipElementValue();
    }
    return deprecated;
  }

  private void skipElementValue() {
    // Sizes by tag: 'e' has two u2 indexes, '@' a nested annotation, '[' a counted array, and the
    // constant and class tags one u2 index.
    int tag = u1();
    if (tag == 'e')
      p += 4;
    else if (tag == '@')
      skipAnnotation();
    else if (tag == '[')
      for (int n = u2(); n > 0; n--)
        skipElementValue();
    else
      p += 2;
  }

  /**
   * Fields and methods are first only skipped, to reach the class attributes. InnerClasses
   * supplies the real access flags and the outer class that readMethods needs, so p is then moved
   * back to the saved offsets.
   */
  private void read() {
    if (u4() != 0xCAFEBABE)
      throw new IllegalStateException("not a class file");
    // Skips the minor and major version numbers.
    p += 4;
    readConstantPool();
    ClassData cd = cls.cd;
    // 0x20 (ACC_SUPER) exists only in class files and is not a source modifier.
    int access = u2() & ~0x20;
    String thisName = className(u2());
    int superIndex = u2();
    // Raw indexes are kept; they are resolved only when there is no Signature attribute.
    int[] interfaces = new int[u2()];
    for (int i = 0; i < interfaces.length; i++)
      interfaces[i] = u2();
    int fieldsStart = p;
    skipMembers();
    int methodsStart = p;
    skipMembers();
    RawClassSymbol outerOfThis = null;
    // p jumps to the InnerClasses data, or to 0 when there is none, which the next test catches.
    p = readAttributes("InnerClasses");
    if (p != 0)
      for (int k = u2(); k > 0; k--) {
        String inner = className(u2());
        String outer = className(u2());
        int nameIndex = u2();
        int flags = u2() & ~0x20;
        // The entry for this class gives its source flags (private, static, ...) that top-level
        // access cannot express; only the interface bit of the class's own flags is kept. With no
        // outer class the entry names a local or anonymous class.
        if (inner.equals(thisName)) {
          access = flags | (access & 0x200);
          if (outer != null)
            outerOfThis = RawClassSymbol.classForName(parser, outer);
          else
            cls.isLocal = true;
        } else if (thisName.equals(outer) && nameIndex != 0) {
          RawClassSymbol c = RawClassSymbol.classForName(parser, inner);
          if (c instanceof InnerClassSymbol && c.scope != cls.classScope) {
            c.access = (short)flags;
            cd.innerClassList = RawClassSymbol.append(cd.innerClassList, c);
            cls.classScope.enterSymbol(c);
          }
        }
      }
    // Copied now, because readFields and readMethods call readAttributes again and overwrite
    // attrSignature.
    String classSignature = attrSignature;
    cd.deprecated = attrDeprecated;
    cls.access = (short)access;
    cd.outerClass = outerOfThis;
    if (classSignature != null) {
      sig = classSignature;
      si = 0;
      // A class signature is optional type parameters, then the superclass, then interfaces until
      // the string ends.
      if (sig.charAt(0) == '<')
        cd.typeParameters = readTypeParameters(cls);
      cd.superClass = (ClassSymbol)readType();
      while (si < sig.length())
        cd.interfaces = RawClassSymbol.append(cd.interfaces, (ClassSymbol)readType());
    } else {
      cd.superClass = superIndex == 0 ? null : RawClassSymbol.pcs(RawClassSymbol.classForName(parser, className(superIndex)));
      // Built back to front so the list keeps class-file order: for interfaces A, B it prepends B,
      // then A.
      for (int i = interfaces.length - 1; i >= 0; i--)
        cd.interfaces = new ClassSymbolList(RawClassSymbol.pcs(RawClassSymbol.classForName(parser, className(interfaces[i]))), cd.interfaces);
    }
    // A missing superclass becomes Object for every class except Object itself.
    if (cd.superClass == null && cls != parser.javaLangObjectSymbol)
      cd.superClass = parser.javaLangObjectPcs;
    p = fieldsStart;
    readFields();
    p = methodsStart;
    // 0x208 tests interface (0x200) and static (0x8): only a non-static member class has the
    // enclosing instance as its constructors' hidden first parameter.
    readMethods(outerOfThis != null && (access & 0x208) == 0 ? outerOfThis : null);
    cls.resolveState = 4;
  }

  private void readFields() {
    for (int n = u2(); n > 0; n--) {
      int access = u2();
      Identifier id = Identifier.getIdentifier(utf8(u2()));
      String desc = utf8(u2());
      // ConstantValue data is one u2 pool index, read at its saved offset.
      int at = readAttributes("ConstantValue"), constant = at == 0 ? 0 : u2(at);
      // Synthetic (0x1000) fields are not entered.
      if ((access & 0x1000) != 0)
        continue;
      // Cleared so that only class type variables resolve in a field type.
      methodTps = null;
      sig = attrSignature != null ? attrSignature : desc;
      si = 0;
      TypeSymbol type = readType();
      FieldSymbol f = new FieldSymbol(0, cls, id, type, 0, (short)access,
                                      constant != 0 && (access & 0x18) == 0x18 ? constantExpression(constant, type) : null);
      f.deprecated = attrDeprecated;
      cls.addField(f);
    }
  }

  private Expression constantExpression(int index, TypeSymbol type) {
    Object v = cp[index];
    // An Integer entry serves boolean, char and the int-like types; the field's typeKind chooses
    // the expression, and any other kind gives null.
    switch (tags[index]) {
      case 3: {
        int i = (Integer)v;
        switch (type.typeKind) {
          case 2: return new BooleanConstantExpression(0, i != 0);
          case 4: return new CharConstantExpression(0, (char)i);
          case 3: case 5: case 6: return new IntConstantExpression(0, type, i);
          default: return null;
        }
      }
      case 4: return new FloatConstantExpression(0, (Float)v);
      case 5: return new LongConstantExpression(0, (Long)v);
      case 6: return new DoubleConstantExpression(0, (Double)v);
      // A String entry holds the index of its Utf8 text, which is followed here.
      case 8: return new StringConstantExpression(0, RawClassSymbol.pcs(parser.javaLangStringSymbol), utf8((Integer)v).toCharArray());
      default: return null;
    }
  }

  /** outer: the class of the hidden first constructor parameter, or null. */
  private void readMethods(RawClassSymbol outer) {
    for (int n = u2(); n > 0; n--) {
      int access = u2();
      Identifier id = Identifier.getIdentifier(utf8(u2()));
      String desc = utf8(u2());
      int exceptions = readAttributes("Exceptions");
      // Synthetic (0x1000) and bridge (0x40) methods and the class initializer are skipped.
      if ((access & 0x1040) != 0 || id == Identifier.classInitializerIdentifier)
        continue;
      boolean generic = attrSignature != null;
      sig = generic ? attrSignature : desc;
      si = 0;
      methodTps = null;
      TypeParameterList tpl = null;
      MethodSymbol m = new MethodSymbol(0, cls, id, (short)access, null, null);
      // Method type parameters are read first and stored in methodTps, so parameter, return and
      // throws types can refer to them.
      if (sig.charAt(0) == '<')
        m.typeParameters = tpl = readTypeParameters(m);
      si++; // '('
      ArrayList<TypeSymbol> params = new ArrayList<TypeSymbol>();
      while (sig.charAt(si) != ')')
        params.add(readType());
      si++;
      m.returnType = readType();
      // In a signature, thrown types follow '^'; without them, the Exceptions attribute supplies
      // the thrown classes.
      if (generic && si < sig.length() && sig.charAt(si) == '^') {
        while (si < sig.length() && sig.charAt(si++) == '^')
          m.exceptions = RawClassSymbol.append(m.exceptions, readType());
      } else if (exceptions != 0)
        for (int i = 0, k = u2(exceptions); i < k; i++)
          m.exceptions = RawClassSymbol.append(m.exceptions, RawClassSymbol.pcs(RawClassSymbol.classForName(parser, className(u2(exceptions + 2 + 2 * i)))));
      // Descriptors of inner-class constructors start with the enclosing instance.
      if (!generic && outer != null && m.isConstructor() && !params.isEmpty()
          && RawClassSymbol.erasedClass(params.get(0)) == outer)
        params.remove(0);
      // Names are made up as arg0, arg1, ... in parameter order.
      m.parameters = new MethodVariableSymbol[params.size()];
      for (int i = 0; i < m.parameters.length; i++)
        m.parameters[i] = new MethodVariableSymbol(0, Identifier.getIdentifier("arg" + i), params.get(i), (short)0);
      // 0x80 is the varargs flag on methods.
      m.isVarargs = (access & 0x80) != 0;
      m.deprecated = attrDeprecated;
      cls.addMethod(m);
    }
  }

  /* Signatures */

  /** Formal type parameters at si ('<' ... '>'), defined by owner (class or method). */
  private TypeParameterList readTypeParameters(Symbol owner) {
    int start = si;
    ArrayList<TypeParameterSymbol> tps = new ArrayList<TypeParameterSymbol>();
    boolean isMethod = owner instanceof MethodSymbol;
    if (isMethod)
      methodTps = tps;
    for (int pass = 0; pass < 2; pass++) {
      si = start + 1;
      for (int k = 0; sig.charAt(si) != '>'; k++) {
        int colon = sig.indexOf(':', si);
        Identifier id = Identifier.getIdentifier(sig.substring(si, colon));
        si = colon + 1;
        TypeParameterSymbol tp;
        if (pass == 0) {
          tp = new TypeParameterSymbol(0, id);
          tp.definingSymbol = owner;
          tps.add(tp);
        } else
          tp = tps.get(k);
        TypeSymbol bound = null;
        // A parameter with only interface bounds has "::" here, which leaves bound null.
        if (sig.charAt(si) != ':')
          bound = readType();
        ClassSymbolList interfaceBounds = null;
        while (sig.charAt(si) == ':') {
          si++;
          interfaceBounds = RawClassSymbol.append(interfaceBounds, (ClassSymbol)readType());
        }
        if (pass == 1) {
          // With only interface bounds, emptyBound is set and the class bound defaults to Object.
          tp.emptyBound = bound == null && interfaceBounds != null;
          tp.bound = bound instanceof ClassSymbol ? (ClassSymbol)bound : parser.javaLangObjectPcs;
          tp.interfaceBounds = interfaceBounds;
        }
      }
      if (pass == 0 && !isMethod) {
        TypeParameterList list = null;
        for (int j = tps.size() - 1; j >= 0; j--)
          list = new TypeParameterList(tps.get(j), list);
        cls.cd.typeParameters = list;
      }
    }
    // Skips the closing '>'.
    si++;
    TypeParameterList list = null;
    for (int j = tps.size() - 1; j >= 0; j--)
      list = new TypeParameterList(tps.get(j), list);
    return list;
  }

  /** A type signature or descriptor at si. */
  private TypeSymbol readType() {
    char c = sig.charAt(si++);
    switch (c) {
      case 'B': return TypeSymbol.byteSymbol;
      case 'C': return TypeSymbol.charSymbol;
      case 'D': return TypeSymbol.doubleSymbol;
      case 'F': return TypeSymbol.floatSymbol;
      case 'I': return TypeSymbol.intSymbol;
      case 'J': return TypeSymbol.longSymbol;
      case 'S': return TypeSymbol.shortSymbol;
      case 'Z': return TypeSymbol.booleanSymbol;
      case 'V': return TypeSymbol.voidSymbol;
      case '[': {
        // Counts the '[' characters: "[[I" becomes int with dim 2.
        int dim = 1;
        while (sig.charAt(si) == '[') {
          si++;
          dim++;
        }
        return ArraySymbol.getArrayType(readType(), dim);
      }
      case 'T': {
        // 'T' names a type variable, ended by ';'.
        int end = sig.indexOf(';', si);
        Identifier id = Identifier.getIdentifier(sig.substring(si, end));
        si = end + 1;
        return lookupTypeVariable(id);
      }
      case 'L': {
        // A nested type such as LOuter<TT;>.Inner; is read segment by segment, with the name built
        // as Outer$Inner; each segment may carry type arguments.
        ParameterizedClassSymbol outer = null;
        StringBuilder name = new StringBuilder();
        for (;;) {
          int start = si;
          while ("<;.".indexOf(sig.charAt(si)) < 0)
            si++;
          name.append(sig, start, si);
          TypeVariableList args = sig.charAt(si) == '<' ? readTypeArguments() : null;
          RawClassSymbol raw = RawClassSymbol.classForName(parser, name.toString());
          ParameterizedClassSymbol t = ParameterizedClassSymbol.getParameterizedClassSymbol(raw, args, outer);
          // Consumes the terminator: ';' ends the type, '.' starts the next inner segment.
          if (sig.charAt(si++) == ';')
            return t;
          name.append('$');
          // The outer is kept only once a segment had type arguments, so a plain Outer.Inner stays
          // raw.
          outer = args != null || outer != null ? t : null;
        }
      }
      default:
        throw new IllegalStateException("bad signature " + sig);
    }
  }

  private TypeVariableList readTypeArguments() {
    si++;
    ArrayList<TypeVariable> args = new ArrayList<TypeVariable>();
    // '*' becomes kind 4 bounded by Object, '+' kind 2, '-' kind 3, and an exact argument kind 1.
    while (sig.charAt(si) != '>') {
      char c = sig.charAt(si);
      if (c == '*') {
        si++;
        args.add(new TypeVariable((byte)4, parser.javaLangObjectPcs));
      } else if (c == '+' || c == '-') {
        si++;
        args.add(new TypeVariable((byte)(c == '+' ? 2 : 3), readType()));
      } else
        args.add(new TypeVariable((byte)1, readType()));
    }
    si++;
    TypeVariableList list = null;
    for (int j = args.size() - 1; j >= 0; j--)
      list = new TypeVariableList(args.get(j), list);
    return list;
  }

  /** A type variable of the method, the class or (for inner classes) an enclosing class. */
  private TypeSymbol lookupTypeVariable(Identifier id) {
    if (methodTps != null)
      for (TypeParameterSymbol tp : methodTps)
        if (tp.identifier == id)
          return tp;
    int depth = 0;
    for (RawClassSymbol c = cls; c != null && depth++ < 16; c = c.cd.outerClass) {
      // Enclosing classes may still be unread, and their type parameters are needed here.
      if (c != cls)
        c.ensureLoaded();
      for (TypeParameterList l = c.cd.typeParameters; l != null; l = l.next)
        if (l.typeParameter.identifier == id)
          return l.typeParameter;
    }
    return parser.javaLangObjectPcs;
  }
}
