/*
 * Produces the class file of one class from its ClassData and symbols. writeClass saves and
 * restores the parser's current class and method, and returns null when errors were logged while
 * writing or when a method's code could not be written. write enters the class and its supertypes
 * in the class's constant pool. It creates the synthetic $VALUES and captured-value fields, then
 * writes the methods, the enum helpers, the class initializer, bridges and accessors before the
 * fields, because generating code can add fields and pool entries. Fields, methods and attributes
 * are buffered separately, and the header and the pool are emitted last, once the pool is
 * complete. Static helpers build descriptors that include the hidden constructor parameters (an
 * enum's name and ordinal, the enclosing instance, captured locals) and create access$NNN
 * accessors, which are kept in a list per parser.
 */
package oracle.ojc.compiler;

import java.io.*;
import java.util.*;

/** Builds the class file of one class (null when a method's code cannot be written). */
final class ClassFileWriter
{
  /**
   * Name of the static boolean flag that assert code reads; <clinit> sets it.
   */
  static final Identifier assertionsDisabledIdentifier = Identifier.getIdentifier("$assertionsDisabled");

  static byte[] writeClass(Parser parser, RawClassSymbol classSymbol) {
    RawClassSymbol saveClass = parser.currentClassSymbol;
    MethodSymbol saveMethod = parser.currentMethodSymbol;
    try {
      // The log's error count is compared before and after, so an error reported anywhere during
      // writing suppresses the class file.
      int errors = parser.options.log.nerrors();
      byte[] b = new ClassFileWriter(parser, classSymbol).write();
      return parser.options.log.nerrors() > errors ? null : b;
    }
    catch (IOException e) {
      // Only in-memory streams are written, so an IOException is rethrown unchecked.
      throw new RuntimeException(e);
    }
    finally {
      // Restored because write and newGenerator change them.
      parser.currentClassSymbol = saveClass;
      parser.currentMethodSymbol = saveMethod;
    }
  }

  Parser parser;
  RawClassSymbol cls;
  ClassData cd;
  ConstantPool cp;
  /**
   * Target version number: 150 and above enables Signature and EnclosingMethod attributes and the
   * newer flags, and 110 and below fixes the version at 45.3.
   */
  int target;
  boolean isEnum;
  char[] className;
  int methodCount;
  /** a method could not be written (error reported): no class file */
  boolean failed;
  /**
   * Each writeMethod call appends one method_info here; methodCount counts them for the header.
   */
  ByteArrayOutputStream methodBytes = new ByteArrayOutputStream();
  DataOutputStream methods = new DataOutputStream(methodBytes);

  private ClassFileWriter(Parser parser, RawClassSymbol cls) {
    this.parser = parser;
    this.cls = cls;
    cd = cls.cd;
    // The pool is kept in ccd, and a pool made earlier for this class is reused.
    if (cd.ccd.constantPool == null)
      cd.ccd.constantPool = new ConstantPool(parser);
    cp = cd.ccd.constantPool;
    target = parser.options.targetJDKVersion;
    // A real enum: the enum flag is set, the interface flag is not, and the class is not an
    // anonymous constant body.
    isEnum = (cls.access & 0x4000) != 0 && (cls.access & 0x200) == 0 && !(cls instanceof AnonymousClassSymbol);
    className = cls.getInternalName();
  }

  private byte[] write() throws IOException {
    parser.currentClassSymbol = cls;
    short thisIndex = cp.enterConstantPoolClass(className);
    ClassSymbol superClass = cd.superClass;
    // An anonymous class may hold its supertype on the symbol and not in cd.
    if (superClass == null && cls instanceof AnonymousClassSymbol)
      superClass = ((AnonymousClassSymbol)cls).superClass;
    ArrayList<ClassSymbol> interfaces = new ArrayList<ClassSymbol>();
    for (ClassSymbolList l = cd.interfaces; l != null; l = l.next)
      interfaces.add(l.classSymbol);
    // An anonymous class that implements an interface has the interface as its supertype; it is
    // moved to the interfaces, and the superclass falls back to Object.
    if (superClass != null && superClass.isInterface()) {
      if (!interfaces.contains(superClass))
        interfaces.add(superClass);
      superClass = null;
    }
    short superIndex = 0;
    String name = new String(className);
    // With no usable superclass the class extends Object; only java/lang/Object itself writes 0.
    if (superClass != null && superClass.getClassSymbol() != null)
      superIndex = cp.enterConstantPoolClass(superClass.getClassSymbol().getInternalName());
    else if (!name.equals("java/lang/Object"))
      superIndex = cp.enterConstantPoolClass("java/lang/Object");
    // 0x101a is private static final synthetic; $VALUES has type E[].
    FieldSymbol valuesField = isEnum ? getSyntheticField(cls, RawClassSymbol.dollarValuesIdentifier, ArraySymbol.getArrayType(cls, 1), (short)0x101a) : null;

    // Captured-value fields (final synthetic, 0x1010) must exist before any constructor code
    // stores into them.
    for (MethodVariableSymbol v : captured(cls))
      getSyntheticField(cls, MethodVariableExpression.capturedFieldName(v), v.type, (short)0x1010);
    // methods first: generating code may add fields ($assertionsDisabled) and constants
    for (Object o : new ArrayList(cd.methods)) {
      MethodSymbol m = (MethodSymbol)o;
      if (m.identifier != Identifier.classInitializerIdentifier && (isEnum || (m.syntheticKind != MethodSymbol.SK_ENUM_VALUES && m.syntheticKind != MethodSymbol.SK_ENUM_VALUEOF)))
        writeMethod(m);
    }
    if (isEnum) {
      // An enum without its own values() or valueOf(String) gets public static (9) ones, whose
      // code comes from generateEnumMethod.
      if (findMethod(RawClassSymbol.valuesIdentifier, 0) == null)
        writeMethod(new MethodSymbol(0, cls, RawClassSymbol.valuesIdentifier, (short)9, null, null));
      if (findMethod(RawClassSymbol.valueOfIdentifier, 1) == null)
        writeMethod(new MethodSymbol(0, cls, RawClassSymbol.valueOfIdentifier, (short)9, null, null));
    }
    writeClassInitializer(valuesField);
    BridgeWriter.writeBridges(this);
    // The accessors are those of this parser; kind 4 entries only mark private constructors and
    // are never written as methods.
    for (MethodSymbol a : accessorParser == parser ? accessors : new ArrayList<MethodSymbol>())
      if (a.definingClass == cls && a.accessKind < 4)
        writeAccessor(a);

    ByteArrayOutputStream fieldBytes = new ByteArrayOutputStream();
    DataOutputStream fields = new DataOutputStream(fieldBytes);
    ArrayList<FieldSymbol> fieldList = new ArrayList<FieldSymbol>();
    // A synthetic $VALUES field is dropped unless the class is an enum.
    for (Object o : cd.fields)
      if (isEnum || ((FieldSymbol)o).identifier != RawClassSymbol.dollarValuesIdentifier || (((FieldSymbol)o).access & 0x1000) == 0)
        fieldList.add((FieldSymbol)o);
    fields.writeShort(fieldList.size());
    for (FieldSymbol f : fieldList)
      writeField(fields, f);

    ByteArrayOutputStream attrBytes = new ByteArrayOutputStream();
    DataOutputStream attrs = new DataOutputStream(attrBytes);
    int attrCount = 0;
    if (parser.options.sourceFile) {
      attrs.writeShort(cp.enterConstantPoolUtf8("SourceFile"));
      attrs.writeInt(2);
      attrs.writeShort(cp.enterConstantPoolUtf8(getSourceFileName()));
      attrCount++;
    }
    if (target >= 150) {
      String sig = getClassSignature(superClass, interfaces);
      if (sig != null) {
        attrCount += writeSignature(attrs, sig);
      }
    }
    // Before 1.5 targets the synthetic flag is cleared from access, so the Synthetic attribute
    // carries it.
    if ((cls.access & 0x1000) != 0 && target < 150)
      attrCount += writeEmptyAttribute(attrs, "Synthetic");
    if (cls.isDeprecated())
      attrCount += writeEmptyAttribute(attrs, "Deprecated");
    // entered before InnerClasses, so that their classes are listed there
    short[] interfaceIndices = new short[interfaces.size()];
    for (int i = 0; i < interfaceIndices.length; i++)
      interfaceIndices[i] = cp.enterConstantPoolClass(interfaces.get(i).getClassSymbol().getInternalName());
    attrCount += writeInnerClasses(attrs);
    // EnclosingMethod for local and anonymous classes; the method index is 0 when no enclosing
    // method was recorded.
    if (target >= 150 && (cls.isLocal || cls.isAnonymousInnerClass()) && cd.outerClass != null) {
      MethodSymbol m = cd.enclosingMethod;
      attrs.writeShort(cp.enterConstantPoolUtf8("EnclosingMethod"));
      attrs.writeInt(4);
      attrs.writeShort(cp.enterConstantPoolClass(cd.outerClass.getInternalName()));
      attrs.writeShort(m == null ? 0 : cp.enterConstantPoolNameAndType(m.identifier.toString(), new String(getMethodDescriptor(m))));
      attrCount++;
    }

    // Assembled last because cp.write must follow every enterConstantPool call above.
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(result);
    out.writeInt(0xCAFEBABE);
    // Version 45.3 up to target 110; above that the major version grows by one for each 10, so
    // target 150 gives 49.0.
    out.writeShort(target <= 110 ? 3 : 0);
    out.writeShort(target <= 110 ? 45 : 45 + (target - 110) / 10);
    cp.write(out);
    out.writeShort(classAccess());
    out.writeShort(thisIndex);
    out.writeShort(superIndex);
    out.writeShort(interfaceIndices.length);
    for (short s : interfaceIndices)
      out.writeShort(s);
    fieldBytes.writeTo(out);
    out.writeShort(methodCount);
    methodBytes.writeTo(out);
    out.writeShort(attrCount);
    attrBytes.writeTo(out);
    // failed is set by writeMethod when a method's code could not be written.
    return failed ? null : result.toByteArray();
  }

  private int classAccess() {
    // Protected becomes public, since a class file has no protected class flag.
    int a = cls.access;
    if ((a & 4) != 0)
      a |= 1;
    // Keeps public, final, interface, abstract, synthetic, annotation and enum; interfaces are
    // made abstract, and other classes get ACC_SUPER.
    a &= 0x7611;
    if ((a & 0x200) != 0)
      a |= 0x400;
    else
      a |= 0x20;
    // An enum whose constants have class bodies is subclassed, so it cannot stay final.
    if (isEnum && hasSubclassInSource())
      a &= ~VariableExpression.ACC_FINAL;
    // Synthetic, annotation and enum flags (0x7000) are cleared for targets before 1.5.
    if (target < 150)
      a &= ~0x7000;
    return a;
  }

  private boolean hasSubclassInSource() {
    // Searches this compilation for an anonymous class whose supertype is cls, such as an enum
    // constant with a body.
    for (Object o : parser.classSymbolList)
      if (o instanceof AnonymousClassSymbol) {
        ClassSymbol s = anonymousSuper((AnonymousClassSymbol)o);
        if (s != null && s.getClassSymbol() == cls)
          return true;
      }
    return false;
  }

  /** the class an anonymous class extends (or the interface it implements) */
  private static ClassSymbol anonymousSuper(AnonymousClassSymbol c) {
    return c.superClass != null ? c.superClass : c.cd.superClass;
  }

  private String getSourceFileName() {
    // Uses the storage name of the source when there is one. Otherwise the name comes from the
    // outermost class, cut at the first '$': p/Outer$In gives p/Outer.java. Only the part after
    // the last slash or backslash is kept.
    Object sf = cd.ccd.sourceFile != null ? cd.ccd.sourceFile : cd.sourceFile;
    String name = sf instanceof SourceFile && ((SourceFile)sf).storage != null ? ((SourceFile)sf).storage.getName() : null;
    if (name == null) {
      RawClassSymbol top = cls;
      while (top.cd != null && top.cd.outerClass != null)
        top = top.cd.outerClass;
      name = new String(top.getInternalName());
      if (name.indexOf('$') > 0)
        name = name.substring(0, name.indexOf('$'));
      name = name + ".java";
    }
    name = name.replace('\\', '/');
    return name.substring(name.lastIndexOf('/') + 1);
  }

  private int writeEmptyAttribute(DataOutputStream out, String name) throws IOException {
    out.writeShort(cp.enterConstantPoolUtf8(name));
    out.writeInt(0);
    return 1;
  }

  private int writeSignature(DataOutputStream out, String sig) throws IOException {
    out.writeShort(cp.enterConstantPoolUtf8("Signature"));
    out.writeInt(2);
    out.writeShort(cp.enterConstantPoolUtf8(sig));
    return 1;
  }

  static String genericSignature(TypeSymbol t) {
    // Falls back to the erased descriptor when the type has no generic form.
    char[] s = t.getGenericSignature();
    if (s == null)
      s = t.getSignature();
    return new String(s);
  }

  /**
   * Each parameter writes its class bound after one colon and each interface bound after another.
   * A bound that is itself an interface is written after "::", and with emptyBound the class bound
   * is left empty, so the first interface bound follows "::". For example, T bounded by
   * Comparable<T> gives T::Ljava/lang/Comparable<TT;>;.
   */
  static String typeParametersSignature(TypeParameterList tpl) {
    if (tpl == null)
      return "";
    StringBuilder sb = new StringBuilder("<");
    for (; tpl != null; tpl = tpl.next) {
      TypeParameterSymbol tp = tpl.typeParameter;
      sb.append(tp.identifier.name);
      if (!tp.emptyBound) {
        sb.append(tp.bound != null && tp.bound.isInterface() ? "::" : ":");
        sb.append(tp.bound != null ? genericSignature(tp.bound) : "Ljava/lang/Object;");
      }
      for (ClassSymbolList l = tp.interfaceBounds; l != null; l = l.next)
        sb.append("::".substring(tp.emptyBound && l == tp.interfaceBounds ? 0 : 1)).append(genericSignature(l.classSymbol));
    }
    return sb.append('>').toString();
  }

  private String getClassSignature(ClassSymbol superClass, ArrayList<ClassSymbol> interfaces) {
    // Null when nothing generic is involved, so no Signature attribute is written.
    boolean generic = cd.typeParameters != null || (superClass != null && superClass.involvesGenerics());
    for (ClassSymbol c : interfaces)
      generic |= c.involvesGenerics();
    if (!generic)
      return null;
    StringBuilder sb = new StringBuilder(typeParametersSignature(cd.typeParameters));
    sb.append(superClass != null ? genericSignature(superClass) : "Ljava/lang/Object;");
    for (ClassSymbol c : interfaces)
      sb.append(genericSignature(c));
    return sb.toString();
  }

  static String getMethodSignature(MethodSymbol m) {
    boolean generic = m.typeParameters != null || (m.returnType != null && m.returnType.involvesGenerics());
    if (m.parameters != null)
      for (MethodVariableSymbol p : m.parameters)
        generic |= p.type.involvesGenerics();
    if (!generic)
      return null;
    StringBuilder sb = new StringBuilder(typeParametersSignature(m.typeParameters)).append('(');
    if (m.parameters != null)
      for (MethodVariableSymbol p : m.parameters)
        sb.append(genericSignature(p.type));
    sb.append(')').append(m.returnType == null ? "V" : genericSignature(m.returnType));
    // Only type-parameter throws types go into the signature; the others are in the Exceptions
    // attribute.
    for (TypeSymbolList l = m.exceptions; l != null; l = l.next)
      if (l.typeSymbol.isTypeParameter())
        sb.append('^').append(genericSignature(l.typeSymbol));
    return sb.toString();
  }

  /** constructors of c take (String name, int ordinal) first: an enum or an enum constant's body */
  static boolean isEnumLike(RawClassSymbol c) {
    if ((c.access & 0x4000) != 0 && (c.access & 0x200) == 0)
      return true;
    if (c instanceof AnonymousClassSymbol) {
      ClassSymbol s = anonymousSuper((AnonymousClassSymbol)c);
      return s != null && s.getClassSymbol() != null && (s.getClassSymbol().access & 0x4000) != 0;
    }
    return false;
  }

  /** true when the constructors of c take the enclosing instance as hidden first parameter */
  static boolean hasOuterThis(RawClassSymbol c) {
    if (c instanceof AnonymousClassSymbol)
      return ((AnonymousClassSymbol)c).hasHiddenOuterThisArgument();
    return c.isNonStaticInnerClass();
  }

  /** the superclass of an anonymous class when it is an inner class with an enclosing instance */
  static RawClassSymbol innerSuperClass(RawClassSymbol c) {
    if (!(c instanceof AnonymousClassSymbol) || isEnumLike(c))
      return null;
    ClassSymbol s = anonymousSuper((AnonymousClassSymbol)c);
    RawClassSymbol r = s == null ? null : s.getClassSymbol();
    return r != null && r.isNonStaticInnerClass() && r.getOuterClass() != null ? r : null;
  }

  /** Descriptors of the hidden parameters before the declared ones of c's constructors. */
  static String hiddenParameters(RawClassSymbol c) {
    // Example: a non-static inner class of Outer gives "LOuter;". An anonymous class that extends
    // an inner class adds the descriptor of that superclass's outer class.
    if (isEnumLike(c))
      return "Ljava/lang/String;I";
    String s = hasOuterThis(c) && c.getOuterClass() != null ? new String(c.getOuterClass().getSignature()) : "";
    RawClassSymbol sup = innerSuperClass(c);
    return sup == null ? s : s + new String(sup.getOuterClass().getSignature());
  }

  static int hiddenSlots(RawClassSymbol c) {
    // Local slots taken by hiddenParameters: 2 for an enum's name and ordinal, otherwise 1 for
    // each reference.
    return isEnumLike(c) ? 2 : (hasOuterThis(c) && c.getOuterClass() != null ? 1 : 0) + (innerSuperClass(c) != null ? 1 : 0);
  }

  /** the locals class c captures (extra last constructor parameters) */
  static ArrayList<MethodVariableSymbol> captured(RawClassSymbol c) {
    return MethodVariableExpression.getCapturedVariables(c);
  }

  static String plainDescriptor(MethodSymbol m) {
    // Declared parameters only; a null return type counts as void.
    StringBuilder sb = new StringBuilder("(");
    if (m.parameters != null)
      for (MethodVariableSymbol p : m.parameters)
        sb.append(p.type.getSignature());
    return sb.append(')').append(m.returnType == null ? "V" : new String(m.returnType.getSignature())).toString();
  }

  /** The class-file descriptor of m: getSignature() with the hidden constructor parameters. */
  static char[] getMethodDescriptor(MethodSymbol m) {
    char[] sig = m.getSignature();
    if (!m.isConstructor() || m.definingClass == null)
      return sig != null ? sig : plainDescriptor(m).toCharArray();
    String hidden = hiddenParameters(m.definingClass);
    String plain = plainDescriptor(m);
    StringBuilder tail = new StringBuilder();
    for (MethodVariableSymbol v : captured(m.definingClass))
      tail.append(v.type.getSignature());
    // A stored signature is used as it is when there are no hidden or captured parameters, or when
    // it already differs from the plain descriptor.
    if (sig != null && ((hidden.length() == 0 && tail.length() == 0) || !new String(sig).equals(plain)))
      return sig;
    int close = plain.indexOf(')');
    // Hidden parameters go first and captured ones last: an enum constructor E(int x) with plain
    // "(I)V" becomes "(Ljava/lang/String;II)V".
    return ("(" + hidden + plain.substring(1, close) + tail + plain.substring(close)).toCharArray();
  }

  private MethodSymbol findMethod(Identifier id, int params) {
    // Matches by identity of the name and by parameter count only; the first match wins.
    for (Object o : cd.methods) {
      MethodSymbol m = (MethodSymbol)o;
      if (m.identifier == id && (m.parameters == null ? 0 : m.parameters.length) == params)
        return m;
    }
    return null;
  }

  /** Finds or creates a synthetic field of cls (not entered in the class scope). */
  static FieldSymbol getSyntheticField(RawClassSymbol cls, Identifier id, TypeSymbol type, short access) {
    for (Object o : cls.cd.fields)
      if (((FieldSymbol)o).identifier == id)
        return (FieldSymbol)o;
    FieldSymbol f = new FieldSymbol(0, cls, id, type, 0, access, null);
    f.index = -1;
    cls.cd.fields.add(f);
    return f;
  }

  /** The synthetic $assertionsDisabled of cls, created on first use (before <clinit> is generated). */
  static FieldSymbol getAssertionsDisabledField(Parser parser, RawClassSymbol cls) {
    // 0x1008 is static synthetic.
    return getSyntheticField(cls, assertionsDisabledIdentifier, TypeSymbol.booleanSymbol, (short)0x1008);
  }

  static Object constantValue(Expression e) {
    // Char and boolean are boxed as Integer (true gives 1), because the pool stores them as int
    // constants.
    if (e instanceof IntConstantExpression) return ((IntConstantExpression)e).ival;
    if (e instanceof CharConstantExpression) return (int)((CharConstantExpression)e).cval;
    if (e instanceof BooleanConstantExpression) return ((BooleanConstantExpression)e).bval ? 1 : 0;
    if (e instanceof LongConstantExpression) return ((LongConstantExpression)e).lval;
    if (e instanceof FloatConstantExpression) return ((FloatConstantExpression)e).fval;
    if (e instanceof DoubleConstantExpression) return ((DoubleConstantExpression)e).dval;
    if (e instanceof StringConstantExpression && ((StringConstantExpression)e).sval != null)
      return new String(((StringConstantExpression)e).sval);
    return null;
  }

  /** constant-pool index of the ConstantValue of a static final field, or 0 */
  private int constantValueIndex(FieldSymbol f) {
    // Only static final (0x18) fields whose initializer is a constant expression get a
    // ConstantValue.
    if ((f.access & 0x18) != 0x18 || f.initializer == null || f.initializer.kind != Expression.EK_CONSTANT || f.type == null)
      return 0;
    Object v = constantValue(f.initializer);
    if (v == null)
      return 0;
    // A String is written only for a reference-typed field. A number is converted to the field's
    // type, so an int literal 1 in a long field enters a Long 1L.
    if (v instanceof String)
      return f.type.isPrimitiveType() ? 0 : cp.enterConstantPoolString(((String)v).toCharArray());
    if (!f.type.isPrimitiveType())
      return 0;
    Number n = (Number)v;
    switch (f.type.typeKind) {
    case 7: return cp.enterConstantPoolLong(n.longValue());
    case 8: return cp.enterConstantPoolFloat(n.floatValue());
    case 9: return cp.enterConstantPoolDouble(n.doubleValue());
    default: return cp.enterConstantPoolInteger(n.intValue());
    }
  }

  private void writeField(DataOutputStream out, FieldSymbol f) throws IOException {
    // Keeps public, private, protected, static, final, volatile and transient, plus synthetic and
    // enum; the last two are cleared before 1.5.
    int access = f.access & 0x50df;
    if (target < 150)
      access &= ~0x5000;
    out.writeShort(access);
    out.writeShort(cp.enterConstantPoolUtf8(f.identifier.name));
    out.writeShort(cp.enterConstantPoolUtf8(f.type.getSignature()));
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream a = new DataOutputStream(bos);
    int count = 0;
    int cv = constantValueIndex(f);
    if (cv != 0) {
      a.writeShort(cp.enterConstantPoolUtf8("ConstantValue"));
      a.writeInt(2);
      a.writeShort(cv);
      count++;
    }
    if ((f.access & 0x1000) != 0 && target < 150)
      count += writeEmptyAttribute(a, "Synthetic");
    if (f.isDeprecated())
      count += writeEmptyAttribute(a, "Deprecated");
    if (target >= 150 && f.type.involvesGenerics() && (f.access & 0x1000) == 0)
      count += writeSignature(a, genericSignature(f.type));
    out.writeShort(count);
    bos.writeTo(out);
  }

  /**
   * Accessors of the last parser that asked; a request from another parser starts a new list, so
   * compilations never share them.
   */
  private static Parser accessorParser;
  private static ArrayList<MethodSymbol> accessors;

  /**
   * The static synthetic method through which class from uses member m of def: kind 0 reads,
   * 1 writes a field, 2 calls a method, 3 makes def.super.m(); 4 marks a private constructor
   * written package-private. null when from may use m directly.
   */
  static synchronized MethodSymbol accessor(Parser parser, Symbol m, RawClassSymbol def, RawClassSymbol from, int kind) {
    // The accessor's host: the using class for super calls, the declaring class for private
    // members, and, for a protected member of another package, the first enclosing class of from
    // that is a subclass of def.
    RawClassSymbol host = null;
    if (kind == 3)
      host = from;
    else if (from != null && def != null && from != def && (m.access & 2) != 0)
      host = def;
    else if (from != null && def != null && (m.access & 4) != 0 && def.getPackageScope() != from.getPackageScope() && !def.isSuperclass(from))
      for (RawClassSymbol c = from.getOuterClass(); c != null && host == null; c = c.getOuterClass())
        if (def.isSuperclass(c))
          host = c;
    if (host == null)
      return null;
    // Constructors get no accessor method; the kind 4 marker makes writeMethod drop their private
    // flag.
    if (m instanceof MethodSymbol && ((MethodSymbol)m).isConstructor())
      kind = 4;
    if (accessorParser != parser) {
      accessorParser = parser;
      accessors = new ArrayList<MethodSymbol>();
    }
    MethodSymbol a = findAccessor(m, host, kind);
    if (a != null)
      return kind == 4 ? null : a;
    // Numbered by the host's accessors other than kind 4 markers: the fourth is access$003, the
    // eleventh access$010.
    int n = 0;
    for (MethodSymbol b : accessors)
      n += b.definingClass == host && b.accessKind != 4 ? 1 : 0;
    TypeSymbol type = m instanceof FieldSymbol ? ((FieldSymbol)m).type : ((MethodSymbol)m).returnType;
    // 0x1008 is static synthetic; field writers return void.
    a = new MethodSymbol(m.pos, host, Identifier.getIdentifier("access$" + (n < 10 ? "00" : n < 100 ? "0" : "") + n), (short)0x1008,
                         kind == 1 ? TypeSymbol.voidSymbol : type, null);
    a.accessed = m;
    a.accessKind = (byte)kind;
    accessors.add(a);
    return kind == 4 ? null : a;
  }

  private static MethodSymbol findAccessor(Symbol m, RawClassSymbol host, int kind) {
    for (MethodSymbol a : accessors)
      if (a.accessed == m && a.definingClass == host && a.accessKind == kind)
        return a;
    return null;
  }

  static short accessorRef(ConstantPool cp, MethodSymbol a) {
    return cp.enterConstantPoolMethodRef(a.definingClass.getInternalName(), a.identifier.name, accessorDescriptor(a));
  }

  static char[] accessorDescriptor(MethodSymbol a) {
    // Instance members take the receiver, typed as the host, first, and so do super calls. Reading
    // int field x of Outer gives (LOuter;)I, and writing it gives (LOuter;I)V.
    String recv = (a.accessed.access & VariableExpression.ACC_STATIC) != 0 && a.accessKind != 3 ? "" : new String(a.definingClass.getSignature());
    if (a.accessed instanceof MethodSymbol)
      return ("(" + recv + new String(a.accessed.getSignature()).substring(1)).toCharArray();
    String t = new String(((FieldSymbol)a.accessed).type.getSignature());
    return ("(" + recv + (a.accessKind == 1 ? t + ")V" : ")" + t)).toCharArray();
  }

  private void writeAccessor(MethodSymbol a) throws IOException {
    String desc = new String(accessorDescriptor(a));
    boolean isStatic = (a.accessed.access & VariableExpression.ACC_STATIC) != 0;
    if (a.accessed instanceof MethodSymbol) {
      MethodSymbol m = (MethodSymbol)a.accessed;
      // invokestatic (0xb8) for static targets, invokespecial (0xb7) for super calls and private
      // methods, invokevirtual (0xb6) otherwise; a super call names this class's superclass.
      BridgeWriter.writeForwarder(this, a, desc, isStatic ? (byte)0xb8 : a.accessKind == 3 || (m.access & 2) != 0 ? (byte)0xb7 : (byte)0xb6,
                                  a.accessKind == 3 ? cd.superClass.getClassSymbol().getInternalName() : className, m, new String(m.getSignature()));
      return;
    }
    FieldSymbol f = (FieldSymbol)a.accessed;
    ByteCodeGenerator bcg = new ByteCodeGenerator(parser, cp, a);
    int kind = BridgeWriter.kindOf(new String(f.type.getSignature())), valueSlots = BoxingExpression.slots(f.type), receiverSlots = isStatic ? 0 : 1;
    if (!isStatic)
      bcg.loadLocal(4, 0);
    if (a.accessKind == 1)
      bcg.loadLocal(kind, receiverSlots);
    // getstatic and getfield are 0xb2 and 0xb4; adding accessKind 1 turns them into putstatic and
    // putfield (0xb3 and 0xb5).
    bcg.generate_8_16((byte)((isStatic ? 0xb2 : 0xb4) + a.accessKind), cp.enterConstantPoolFieldRef(className, f.identifier.name, f.type.getSignature()));
    bcg.decOpStackHeight(a.accessKind == 1 ? valueSlots + receiverSlots : receiverSlots);
    if (a.accessKind == 0)
      bcg.incOpStackHeight(valueSlots);
    // A write ends with a plain return, a read with 0xac plus the value kind.
    bcg.generate_8((byte)(a.accessKind == 1 ? 0xb1 : 0xac + kind));
    writeMethod(a, desc.toCharArray(), bcg);
  }

  /** generate with 32-bit branch offsets */
  private boolean fatCode;

  /** Writes a method_info; code is null for abstract/native methods (generated here otherwise). */
  void writeMethod(MethodSymbol m) throws IOException {
    writeMethod(m, null, null);
  }

  void writeMethod(MethodSymbol m, char[] descriptor, ByteCodeGenerator code) throws IOException {
    // Masked to the method flags that a class file keeps.
    int access = m.access & 0x1dff;
    // A private constructor reached through an accessor marker is written package-private.
    if (m.isConstructor() && accessorParser == parser && findAccessor(m, m.definingClass, 4) != null)
      access &= ~2;
    // Interface methods are public, and abstract when they have no body.
    if ((cls.access & 0x200) != 0 && m.identifier != Identifier.classInitializerIdentifier)
      access |= (m.body == null ? 0x401 : 1);
    // For enum p/Color, bodiless values() and valueOf get the descriptors ()[Lp/Color; and
    // (Ljava/lang/String;)Lp/Color;.
    boolean synthesized = m.syntheticKind == MethodSymbol.SK_ENUM_VALUES || m.syntheticKind == MethodSymbol.SK_ENUM_VALUEOF || (isEnum && m.body == null
      && (m.identifier == RawClassSymbol.valuesIdentifier || m.identifier == RawClassSymbol.valueOfIdentifier) && (m.access & VariableExpression.ACC_STATIC) != 0);
    if (descriptor == null)
      descriptor = synthesized ? (m.identifier == RawClassSymbol.valuesIdentifier ? "()[" + new String(cls.getSignature())
                                  : "(Ljava/lang/String;)" + new String(cls.getSignature())).toCharArray()
                               : getMethodDescriptor(m);
    // Abstract and native (0x500) methods have no code.
    if (code == null && (m.body != null || synthesized || m.isConstructor()) && (access & 0x500) == 0) {
      // When branch offsets overflow, the code is generated again with fatCode set; fatCode is
      // then cleared, so the loop runs at most twice.
      do {
        code = synthesized ? generateEnumMethod(m) : generateCode(m);
        fatCode = code.offsetTooLarge && !fatCode;
      } while (fatCode);
    }
    // 0x800 is strictfp.
    if (parser.options.strictFP && (access & 0x500) == 0)
      access |= 0x800;
    // Synthetic, varargs and bridge (0x10c0) are cleared for targets before 1.5.
    if (target < 150)
      access &= ~0x10c0;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream a = new DataOutputStream(bos);
    int count = 0;
    if (code != null) {
      // If writeCode fails, the whole class is marked failed and this method gets no method_info.
      if (!code.writeCode(a, parser.options.lineNumbers, parser.options.localVariables ? localVariables(m) : null,
                          new String(cls.getSignature()), (m.access & VariableExpression.ACC_STATIC) != 0)) {
        failed = true;
        return;
      }
      count++;
    }
    if (m.exceptions != null) {
      int n = 0;
      for (TypeSymbolList l = m.exceptions; l != null; l = l.next)
        n++;
      a.writeShort(cp.enterConstantPoolUtf8("Exceptions"));
      // Length: the u2 count plus one u2 index per class.
      a.writeInt(2 + 2 * n);
      a.writeShort(n);
      for (TypeSymbolList l = m.exceptions; l != null; l = l.next)
        a.writeShort(cp.enterConstantPoolClass(l.typeSymbol.getInternalName()));
      count++;
    }
    if ((m.access & 0x1000) != 0 && target < 150)
      count += writeEmptyAttribute(a, "Synthetic");
    if (m.isDeprecated())
      count += writeEmptyAttribute(a, "Deprecated");
    if (target >= 150 && !synthesized && (m.access & 0x1000) == 0) {
      String sig = getMethodSignature(m);
      if (sig != null)
        count += writeSignature(a, sig);
    }
    methods.writeShort(access);
    methods.writeShort(cp.enterConstantPoolUtf8(m.identifier.name));
    methods.writeShort(cp.enterConstantPoolUtf8(descriptor));
    methods.writeShort(count);
    bos.writeTo(methods);
    methodCount++;
  }

  /** parameters and locals of m, each once (the LocalVariableTable entries) */
  private static ArrayList localVariables(MethodSymbol m) {
    // Identity keeps each symbol once; parameters come first, then the body's locals.
    ArrayList list = new ArrayList();
    IdentityHashMap seen = new IdentityHashMap();
    if (m.parameters != null)
      for (MethodVariableSymbol p : m.parameters)
        if (seen.put(p, p) == null)
          list.add(p);
    if (m.cmd != null && m.cmd.localVariables != null)
      for (Object o : m.cmd.localVariables)
        if (o != null && seen.put(o, o) == null)
          list.add(o);
    return list;
  }

  /** Moves a constructor's parameters and locals up past the hidden parameters; returns the slots added. */
  private int reserveHiddenSlots(MethodSymbol m) {
    int prefix = hiddenSlots(cls), declared = 0, extra = 0;
    for (MethodVariableSymbol v : captured(cls))
      extra += BoxingExpression.slots(v.type);
    IdentityHashMap params = new IdentityHashMap();
    for (MethodVariableSymbol p : m.parameters) {
      params.put(p, p);
      declared += BoxingExpression.slots(p.type);
    }
    int minParam = Integer.MAX_VALUE, minLocal = Integer.MAX_VALUE;
    ArrayList vars = localVariables(m);
    for (Object o : vars)
      if (params.containsKey(o))
        minParam = Math.min(minParam, ((MethodVariableSymbol)o).varStackIndex);
      else
        minLocal = Math.min(minLocal, ((MethodVariableSymbol)o).varStackIndex);
    // Slot 0 is this and the hidden parameters follow. In an inner class (prefix 1) whose first
    // parameter was numbered 1, parameters shift by 1. Locals must also clear the declared and
    // captured parameter slots.
    int paramShift = minParam == Integer.MAX_VALUE ? 0 : Math.max(0, 1 + prefix - minParam);
    int localShift = minLocal == Integer.MAX_VALUE ? 0 : Math.max(0, 1 + prefix + declared + extra - minLocal);
    for (Object o : vars)
      ((MethodVariableSymbol)o).varStackIndex += params.containsKey(o) ? paramShift : localShift;
    // Only the local shift is returned, to be added to the body's maxLocals.
    return localShift;
  }

  private ByteCodeGenerator newGenerator(MethodSymbol m) {
    parser.currentMethodSymbol = m;
    ByteCodeGenerator bcg = new ByteCodeGenerator(parser, cp, m);
    bcg.fatCode = fatCode;
    // Counts this, the hidden and captured slots of constructors, and the declared parameters; an
    // enum constructor with one long parameter reserves 1 + 2 + 2 = 5.
    int n = (m.access & VariableExpression.ACC_STATIC) != 0 ? 0 : 1;
    if (m.isConstructor()) {
      n += hiddenSlots(cls);
      for (MethodVariableSymbol v : captured(cls))
        n += BoxingExpression.slots(v.type);
    }
    if (m.parameters != null)
      for (MethodVariableSymbol p : m.parameters)
        n += BoxingExpression.slots(p.type);
    bcg.useLocal(0, n);
    return bcg;
  }

  /** The statements from s to the end of list (as StatementList.generateByteCode does). */
  static void generateStatements(ByteCodeGenerator bcg, StatementList list, Statement s) {
    if (list != null && s == list.first) {
      list.generateByteCode(bcg);
      return;
    }
    for (; s != null; s = s.next) {
      bcg.setOpStackHeight(0);
      if (s.kind != 5 && s.kind != 6 && s.kind != 21 && s.isCodeStatement())
        bcg.addLineNumber(s.pos);
      s.generateByteCode(bcg);
    }
  }

  static boolean canCompleteNormally(StatementList body) {
    // A missing or empty body completes normally.
    return body == null || body.last == null || body.canComplete;
  }

  private static InvokeExpression explicitConstructorCall(Statement s) {
    if (s instanceof ExpressionStatement && ((ExpressionStatement)s).expr instanceof InvokeExpression) {
      InvokeExpression ie = (InvokeExpression)((ExpressionStatement)s).expr;
      // An explicit this(...) or super(...) call; flag 1 marks this(...).
      if ((ie.flags & 3) != 0)
        return ie;
    }
    return null;
  }

  private ByteCodeGenerator generateCode(MethodSymbol m) {
    ByteCodeGenerator bcg = newGenerator(m);
    Statement s = m.body == null ? null : m.body.first;
    if (m.isConstructor()) {
      // Slots are shifted first, and then the locals count grows by the same amount.
      int added = reserveHiddenSlots(m);
      if (m.cmd != null)
        bcg.useLocal(0, m.cmd.maxLocals + added);
      InvokeExpression call = explicitConstructorCall(s);
      // capturedBase is set only while the explicit call is generated, and is reset afterwards.
      bcg.capturedBase = capturedSlot(m);
      // A this(...) call passes hidden and captured values on. The field stores and instance
      // initializers are skipped, because the called constructor runs them.
      if (call != null && (call.flags & 1) != 0) {
        bcg.addLineNumber(s.pos);
        if (hiddenParameters(cls).length() > 0 || !captured(cls).isEmpty())
          generateConstructorCall(bcg, call, m);
        else
          s.generateByteCode(bcg);
        s = s.next;
      }
      else {
        bcg.addLineNumber(s != null && s.pos != 0 ? s.pos : m.pos);
        generateHiddenStores(bcg, m);
        if (call == null && (m.syntheticKind == MethodSymbol.SK_ANONYMOUS_CONSTRUCTOR || cls instanceof AnonymousClassSymbol))
          generateAnonymousSuperCall(bcg, m);
        else if (call != null) {
          if (isEnumLike(cls))
            generateConstructorCall(bcg, call, m);
          else
            s.generateByteCode(bcg);
          s = s.next;
        }
        else if (isEnumLike(cls))
          generateConstructorCall(bcg, null, m);
        else if (cd.superClass != null || !new String(className).equals("java/lang/Object")) {
          bcg.loadLocalVariable(cls, (short)0);
          ClassSymbol sc = cd.superClass;
          char[] superName = sc != null && sc.getClassSymbol() != null ? sc.getClassSymbol().getInternalName() : "java/lang/Object".toCharArray();
          bcg.generateInvoke((byte)0xb7, cp.enterConstantPoolMethodRef(superName, Identifier.initializerIdentifier.name,
                                                                       Identifier.voidMethodSignature.name), 0, 0);
        }
        bcg.capturedBase = -1;
        // Instance initializers run after the superclass constructor, in source order.
        generateInitializers(bcg, cd.instanceInitializers, false);
      }
    }
    bcg.capturedBase = -1;
    generateStatements(bcg, m.body, s);
    // For a void result, a return is added when the end is reachable or when a label sits at the
    // very end.
    if (m.returnType == null || m.returnType.typeKind == 1) {
      if (canCompleteNormally(m.body) || bcg.lastLabelPC == bcg.pc) {
        if (m.body != null && m.body.endPos != 0 && m.body.first != null)
          bcg.addLineNumber(m.body.endPos);
        bcg.generate_8((byte)0xb1);
      }
    }
    else if (bcg.lastLabelPC == bcg.pc) {
      // a branch target at the very end: never reached, but it must be an instruction
      bcg.generate_8_8((byte)0x01, (byte)0xbf); // aconst_null, athrow
      bcg.incOpStackHeight(1);
    }
    return bcg;
  }

  /** slot of the first captured-value parameter of constructor m */
  private int capturedSlot(MethodSymbol m) {
    // Slot after this, the hidden slots and the declared parameters: an inner class constructor
    // (int a, long b) gives 1 + 1 + 1 + 2 = 5.
    int n = 1 + hiddenSlots(cls);
    for (MethodVariableSymbol p : m.parameters)
      n += BoxingExpression.slots(p.type);
    return n;
  }

  /** this.this$0 = outer; this.val$x = x ... (before the superclass constructor runs) */
  private void generateHiddenStores(ByteCodeGenerator bcg, MethodSymbol m) {
    FieldSymbol outerThis = hasOuterThis(cls) ? ByteCodeGenerator.getOuterThisField(cls) : null;
    if (outerThis != null) {
      bcg.loadLocalVariable(cls, (short)0);
      bcg.loadLocalVariable(cls.getOuterClass(), (short)1);
      bcg.generate_8_16((byte)0xb5, cp.enterConstantPoolFieldRef(className, outerThis.identifier.name, outerThis.type.getSignature()));
      bcg.decOpStackHeight(2);
    }
    int slot = capturedSlot(m);
    for (MethodVariableSymbol v : captured(cls)) {
      bcg.loadLocalVariable(cls, (short)0);
      bcg.loadLocalVariable(v.type, (short)slot);
      bcg.generate_8_16((byte)0xb5, cp.enterConstantPoolFieldRef(className, MethodVariableExpression.capturedFieldName(v).name, v.type.getSignature()));
      // The putfield consumed both values.
      bcg.setOpStackHeight(0);
      slot += BoxingExpression.slots(v.type);
    }
  }

  /** pushes the hidden leading arguments from this constructor's own parameters (for this(...)) */
  private void loadHiddenPrefix(ByteCodeGenerator bcg) {
    if (isEnumLike(cls)) {
      // An enum's name is in slot 1 and its ordinal in slot 2.
      bcg.loadLocal(4, 1);
      bcg.loadLocal(0, 2);
    }
    else
      for (int i = 1; i <= hiddenSlots(cls); i++)
        bcg.loadLocal(4, i);
  }

  /** An explicit constructor call the generator makes itself, passing the hidden arguments on. */
  private void generateConstructorCall(ByteCodeGenerator bcg, InvokeExpression call, MethodSymbol m) {
    bcg.loadLocalVariable(cls, (short)0);
    char[] owner, desc;
    boolean isThis = call != null && (call.flags & 1) != 0;
    // this(...), or a resolved super(...) outside an enum, gets the hidden prefix, its arguments
    // and, for this(...), the captured values; any other case calls Enum's (String, int)
    // constructor.
    if (isThis || (call != null && !isEnum && call.method != null)) {
      loadHiddenPrefix(bcg);
      for (ExpressionList l = call.arguments; l != null; l = l.next)
        l.expr.generateByteCode(bcg);
      if (isThis) {
        int slot = capturedSlot(m);
        for (MethodVariableSymbol v : captured(cls)) {
          bcg.loadLocalVariable(v.type, (short)slot);
          slot += BoxingExpression.slots(v.type);
        }
      }
      owner = isThis ? className : call.method.definingClass.getInternalName();
      desc = getMethodDescriptor(call.method);
    }
    else {
      loadHiddenPrefix(bcg); // an enum's (String name, int ordinal)
      owner = "java/lang/Enum".toCharArray();
      desc = "(Ljava/lang/String;I)V".toCharArray();
    }
    bcg.generate_8_16((byte)0xb7, cp.enterConstantPoolMethodRef(owner, Identifier.initializerIdentifier.name, desc));
    bcg.setOpStackHeight(0);
  }

  /** super(p0, p1, ...) of an anonymous class constructor, passing the hidden arguments on */
  private void generateAnonymousSuperCall(ByteCodeGenerator bcg, MethodSymbol m) {
    MethodSymbol sc = m.superConstructor;
    bcg.loadLocalVariable(cls, (short)0);
    // Slots move past this, then past the enclosing instance (not passed on), then the
    // superclass's outer instance, which is loaded; each declared parameter is then forwarded
    // unchanged.
    int slot = 1;
    if (isEnumLike(cls)) {
      loadHiddenPrefix(bcg);
      slot = 3;
    }
    else {
      if (hasOuterThis(cls) && cls.getOuterClass() != null)
        slot++;
      if (innerSuperClass(cls) != null)
        bcg.loadLocal(4, slot++);
    }
    for (MethodVariableSymbol p : m.parameters) {
      bcg.loadLocal(ByteCodeGenerator.loadStoreKind(p.type), slot);
      slot += BoxingExpression.slots(p.type);
    }
    RawClassSymbol superClass = sc != null ? sc.definingClass : cd.superClass != null ? cd.superClass.getClassSymbol() : null;
    if (superClass != null)
      InvokeExpression.generateCapturedArguments(bcg, superClass);
    char[] owner = superClass != null ? superClass.getInternalName() : "java/lang/Object".toCharArray();
    char[] desc = sc != null ? getMethodDescriptor(sc)
      : (isEnumLike(cls) ? "(Ljava/lang/String;I)V".toCharArray() : Identifier.voidMethodSignature.name);
    bcg.generate_8_16((byte)0xb7, cp.enterConstantPoolMethodRef(owner, Identifier.initializerIdentifier.name, desc));
    bcg.setOpStackHeight(0);
  }

  /** Code of instance (in constructors) or static (in <clinit>) initializers, in source order. */
  private void generateInitializers(ByteCodeGenerator bcg, ArrayList list, boolean isStatic) {
    for (Object o : list) {
      if (o instanceof FieldSymbol) {
        FieldSymbol f = (FieldSymbol)o;
        // In <clinit>, fields already written with a ConstantValue are not assigned again.
        if (f.initializer == null || (isStatic && constantValueIndex(f) != 0))
          continue;
        // Each initializer restores the stack height it started with.
        int height = bcg.getOpStackHeight();
        if (f.pos != 0)
          bcg.addLineNumber(f.pos);
        if (!isStatic)
          bcg.loadLocalVariable(cls, (short)0);
        f.initializer.generateByteCode(bcg);
        bcg.generate_8_16(isStatic ? (byte)0xb3 : (byte)0xb5,
                          cp.enterConstantPoolFieldRef(className, f.identifier.name, f.type.getSignature()));
        bcg.setOpStackHeight(height);
      }
      else if (o instanceof Statement) {
        Statement s = (Statement)o;
        if (s.pos != 0)
          bcg.addLineNumber(s.pos);
        s.generateByteCode(bcg);
      }
    }
  }

  private void writeClassInitializer(FieldSymbol valuesField) throws IOException {
    MethodSymbol clinit = null;
    for (Object o : cd.methods)
      if (((MethodSymbol)o).identifier == Identifier.classInitializerIdentifier)
        clinit = (MethodSymbol)o;
    boolean hasBody = clinit != null && clinit.body != null && clinit.body.first != null;
    // Also needed for any static initializer statement, any non-constant static field initializer,
    // or any enum constant.
    boolean needed = hasBody || valuesField != null || cls instanceof EnumMapClassSymbol;
    for (Object o : cd.staticInitializers)
      if (!(o instanceof FieldSymbol) || (((FieldSymbol)o).initializer != null && constantValueIndex((FieldSymbol)o) == 0)
          || (((FieldSymbol)o).access & 0x4000) != 0)
        needed = true;
    FieldSymbol assertField = null;
    for (Object o : cd.fields)
      if (((FieldSymbol)o).identifier == assertionsDisabledIdentifier)
        assertField = (FieldSymbol)o;
    if (!needed && assertField == null)
      return;
    if (clinit == null)
      clinit = new MethodSymbol(0, cls, Identifier.classInitializerIdentifier, VariableExpression.ACC_STATIC, TypeSymbol.voidSymbol, null);
    ByteCodeGenerator bcg;
    // The same fatCode retry as in writeMethod.
    do {
      bcg = newGenerator(clinit);
      if (clinit.cmd != null)
        bcg.useLocal(0, clinit.cmd.maxLocals);
      if (assertField != null)
        generateAssertionsInit(bcg, assertField);
      if (cls instanceof EnumMapClassSymbol)
        generateEnumMaps(bcg, (EnumMapClassSymbol)cls);
      // enum constants come first; $VALUES is set after the last one
      int constants = 0, ordinal = 0;
      for (Object o : cd.fields)
        if ((((FieldSymbol)o).access & 0x4000) != 0)
          constants++;
      // An enum without constants still sets $VALUES to an empty array.
      if (valuesField != null && constants == 0)
        generateValuesInit(bcg, valuesField);
      ArrayList rest = new ArrayList();
      for (Object o : cd.staticInitializers) {
        // Constants are emitted in staticInitializers order, with ordinals counted here; $VALUES
        // is filled right after the last one, before the remaining static initializers run.
        if (o instanceof FieldSymbol && (((FieldSymbol)o).access & 0x4000) != 0 && valuesField != null) {
          generateEnumConstant(bcg, (FieldSymbol)o, ordinal++);
          if (ordinal == constants)
            generateValuesInit(bcg, valuesField);
        }
        else
          rest.add(o);
      }
      generateInitializers(bcg, rest, true);
      if (hasBody)
        generateStatements(bcg, clinit.body, clinit.body.first);
      if (!hasBody || canCompleteNormally(clinit.body) || bcg.lastLabelPC == bcg.pc)
        bcg.generate_8((byte)0xb1);
      fatCode = bcg.offsetTooLarge && !fatCode;
    } while (fatCode);
    clinit.access |= VariableExpression.ACC_STATIC;
    writeMethod(clinit, Identifier.voidMethodSignature.name, bcg);
  }

  /**
   * Stores 1 when desiredAssertionStatus() of the outermost class is false and 0 when it is true,
   * so assertions are off when the flag is set.
   */
  private void generateAssertionsInit(ByteCodeGenerator bcg, FieldSymbol f) {
    RawClassSymbol top = cls;
    while (top.cd != null && top.cd.outerClass != null)
      top = top.cd.outerClass;
    generateClassConstant(bcg, top.getInternalName());
    bcg.generateInvoke((byte)0xb6, cp.enterConstantPoolMethodRef("java/lang/Class".toCharArray(),
        "desiredAssertionStatus".toCharArray(), "()Z".toCharArray()), 0, 1);
    Label set = new Label(), done = new Label();
    bcg.generateBranch_ifne(set);
    bcg.decOpStackHeight(1);
    bcg.generateLoadInt(1);
    bcg.generateBranch_goto(done);
    bcg.setLabel(set);
    bcg.decOpStackHeight(1);
    bcg.generateLoadInt(0);
    bcg.setLabel(done);
    bcg.generate_8_16((byte)0xb3, cp.enterConstantPoolFieldRef(className, f.identifier.name, "Z".toCharArray()));
    bcg.decOpStackHeight(1);
  }

  /** Pushes the Class object of a class: ldc for target 1.5, Class.forName before. */
  void generateClassConstant(ByteCodeGenerator bcg, char[] internalName) {
    if (target >= 150)
      bcg.generateLoadConstant(cp.enterConstantPoolClass(internalName), false);
    else {
      // Before 1.5, Class.forName gets the dotted name: p/Outer$In becomes "p.Outer$In".
      bcg.generateLoadConstant(cp.enterConstantPoolString(new String(internalName).replace('/', '.').toCharArray()), false);
      bcg.generateInvoke((byte)0xb8, cp.enterConstantPoolMethodRef("java/lang/Class".toCharArray(), "forName".toCharArray(),
          "(Ljava/lang/String;)Ljava/lang/Class;".toCharArray()), 1, 1);
    }
  }

  /**
   * Builds new E[n] and stores each constant at its index, in cd.fields order.
   */
  private void generateValuesInit(ByteCodeGenerator bcg, FieldSymbol valuesField) {
    ArrayList<FieldSymbol> constants = new ArrayList<FieldSymbol>();
    for (Object o : cd.fields)
      if ((((FieldSymbol)o).access & 0x4000) != 0)
        constants.add((FieldSymbol)o);
    char[] desc = cls.getSignature();
    bcg.generateLoadInt(constants.size());
    bcg.generate_8_16((byte)0xbd, cp.enterConstantPoolClass(className)); // anewarray
    for (int i = 0; i < constants.size(); i++) {
      bcg.generate_8((byte)0x59);
      bcg.incOpStackHeight(1);
      bcg.generateLoadInt(i);
      bcg.generate_8_16((byte)0xb2, cp.enterConstantPoolFieldRef(className, constants.get(i).identifier.name, desc));
      bcg.incOpStackHeight(1);
      bcg.generate_8((byte)0x53); // aastore
      // The dup, index and value are used up by aastore, which leaves the array.
      bcg.decOpStackHeight(3);
    }
    bcg.generate_8_16((byte)0xb3, cp.enterConstantPoolFieldRef(className, valuesField.identifier.name, valuesField.type.getSignature()));
    bcg.decOpStackHeight(1);
  }

  /** NAME = new E("NAME", ordinal, args...) (or the constant's class body) */
  private void generateEnumConstant(ByteCodeGenerator bcg, FieldSymbol f, int ordinal) {
    int height = bcg.getOpStackHeight();
    if (f.pos != 0)
      bcg.addLineNumber(f.pos);
    Expression init = f.initializer;
    InvokeExpression ie = init instanceof InvokeExpression ? (InvokeExpression)init : null;
    // An initializer that is not a resolved new expression is generated as written. Otherwise the
    // new is built here, so that the name and ordinal go before the arguments.
    if (init != null && (ie == null || ie.method == null || ie.thisArgument == null || ie.thisArgument.kind != Expression.EK_NEW)) {
      init.generateByteCode(bcg);
    }
    else {
      TypeSymbol type = ie != null ? ie.thisArgument.getType() : cls;
      char[] typeName = type instanceof ClassSymbol && ((ClassSymbol)type).getClassSymbol() != null
        ? ((ClassSymbol)type).getClassSymbol().getInternalName() : className;
      bcg.generate_8_16((byte)0xbb, cp.enterConstantPoolClass(typeName));
      bcg.generate_8((byte)0x59);
      bcg.incOpStackHeight(2);
      bcg.generateLoadConstant(cp.enterConstantPoolString(f.identifier.name), false);
      bcg.generateLoadInt(ordinal);
      // Without an initializer, the no-argument constructor is used, and its descriptor gains the
      // hidden prefix.
      MethodSymbol ctor = ie != null ? ie.method : findMethod(Identifier.initializerIdentifier, 0);
      if (ie != null)
        ie.generateArguments(bcg); // promoted, varargs packed
      char[] desc = ctor != null ? getMethodDescriptor(ctor) : "(Ljava/lang/String;I)V".toCharArray();
      bcg.generate_8_16((byte)0xb7, cp.enterConstantPoolMethodRef(typeName, Identifier.initializerIdentifier.name, desc));
      // Leaves the new object for the putstatic below.
      bcg.setOpStackHeight(height + 1);
    }
    bcg.generate_8_16((byte)0xb3, cp.enterConstantPoolFieldRef(className, f.identifier.name, cls.getSignature()));
    bcg.setOpStackHeight(height);
  }

  /** values() and valueOf(String) of an enum */
  private ByteCodeGenerator generateEnumMethod(MethodSymbol m) {
    ByteCodeGenerator bcg = newGenerator(m);
    String desc = new String(cls.getSignature());
    if (m.identifier == RawClassSymbol.valuesIdentifier) {
      bcg.useLocal(0, 0);
      // values() returns a clone of $VALUES, cast to E[].
      bcg.generate_8_16((byte)0xb2, cp.enterConstantPoolFieldRef(className, RawClassSymbol.dollarValuesIdentifier.name, ("[" + desc).toCharArray()));
      bcg.incOpStackHeight(1);
      bcg.generateInvoke((byte)0xb6, cp.enterConstantPoolMethodRef(("[" + desc).toCharArray(), "clone".toCharArray(),
          "()Ljava/lang/Object;".toCharArray()), 0, 1);
      bcg.generate_8_16((byte)0xc0, cp.enterConstantPoolClass("[" + desc));
    }
    else {
      bcg.useLocal(0, 1);
      generateClassConstant(bcg, className);
      bcg.loadLocalVariable(parser.javaLangStringSymbol, (short)0);
      // valueOf delegates to Enum.valueOf(Class, String) and casts the result to E.
      bcg.generateInvoke((byte)0xb8, cp.enterConstantPoolMethodRef("java/lang/Enum".toCharArray(), RawClassSymbol.valueOfIdentifier.name,
          "(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/Enum;".toCharArray()), 2, 1);
      bcg.generate_8_16((byte)0xc0, cp.enterConstantPoolClass(className));
    }
    bcg.generate_8((byte)0xb0); // areturn
    return bcg;
  }

  /** The <clinit> part of an enum-switch map class: one int[] per enum, filled by ordinal. */
  private void generateEnumMaps(ByteCodeGenerator bcg, EnumMapClassSymbol map) {
    short nsfe = cp.enterConstantPoolClass("java/lang/NoSuchFieldError");
    for (EnumMapClassSymbol.EnumDescriptor d = map.enumList; d != null; d = d.next) {
      char[] enumName = d.enumClassSymbol.getInternalName();
      String enumDesc = new String(d.enumClassSymbol.getSignature());
      short mapField = cp.enterConstantPoolFieldRef(className, d.enumMapField.identifier.name, "[I".toCharArray());
      // Each array is sized by E.values().length.
      bcg.generateInvoke((byte)0xb8, cp.enterConstantPoolMethodRef(enumName, RawClassSymbol.valuesIdentifier.name,
          ("()[" + enumDesc).toCharArray()), 0, 1);
      bcg.generate_8((byte)0xbe); // arraylength
      bcg.generate_8_8((byte)0xbc, (byte)10); // newarray int
      bcg.generate_8_16((byte)0xb3, mapField);
      bcg.decOpStackHeight(1);
      for (int i = 0; i < d.enumConstList.size(); i++) {
        FieldSymbol c = (FieldSymbol)d.enumConstList.get(i);
        // Each store is covered by a NoSuchFieldError handler that pops the error and moves on, so
        // a constant missing at run time leaves its entry 0.
        int start = bcg.generateGetPC();
        bcg.generate_8_16((byte)0xb2, mapField);
        bcg.generate_8_16((byte)0xb2, cp.enterConstantPoolFieldRef(enumName, c.identifier.name, enumDesc.toCharArray()));
        bcg.incOpStackHeight(2);
        bcg.generateInvoke((byte)0xb6, cp.enterConstantPoolMethodRef(enumName, "ordinal".toCharArray(), "()I".toCharArray()), 0, 1);
        // Stored values start at 1: the i-th listed constant maps to i + 1.
        bcg.generateLoadInt(i + 1);
        bcg.generate_8((byte)0x4f); // iastore
        bcg.decOpStackHeight(3);
        int end = bcg.generateGetPC();
        Label next = new Label();
        bcg.generateBranch_goto(next);
        bcg.addExceptionHandler(start, end, bcg.generateGetPC(), nsfe);
        bcg.incOpStackHeight(1);
        bcg.generate_8((byte)0x57); // pop
        bcg.decOpStackHeight(1);
        bcg.setLabel(next);
      }
    }
  }

  private int writeInnerClasses(DataOutputStream out) throws IOException {
    LinkedHashSet<RawClassSymbol> set = new LinkedHashSet<RawClassSymbol>();
    // Lists this class if nested, its member classes, nested classes from the pool, and nested
    // source classes whose names occur in the pool.
    if (ConstantPool.isNested(cls))
      set.add(cls);
    for (TypeSymbolList l = cd.innerClassList; l != null; l = l.next)
      if (l.typeSymbol instanceof RawClassSymbol)
        set.add((RawClassSymbol)l.typeSymbol);
    set.addAll(cp.innerClasses);
    HashMap<String, RawClassSymbol> sources = new HashMap<String, RawClassSymbol>();
    for (Object o : parser.classSymbolList)
      if (o instanceof RawClassSymbol && ((RawClassSymbol)o).cd != null && ConstantPool.isNested((RawClassSymbol)o))
        sources.put(new String(((RawClassSymbol)o).getInternalName()), (RawClassSymbol)o);
    for (String n : new ArrayList<String>(cp.classNames))
      if (sources.containsKey(n))
        set.add(sources.get(n));
    // with their outer classes, outermost first
    ArrayList<RawClassSymbol> list = new ArrayList<RawClassSymbol>();
    for (RawClassSymbol c : set) {
      int at = list.size();
      // Each outer is inserted at the same position, so outer classes come first: for A$B$C, C, B
      // and A are inserted in turn, giving A, B, C.
      for (RawClassSymbol o = c; o != null && o.cd != null && ConstantPool.isNested(o); o = o.cd.outerClass)
        if (!list.contains(o))
          list.add(at, o);
    }
    if (list.isEmpty())
      return 0;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bos);
    d.writeShort(list.size());
    for (RawClassSymbol c : list) {
      boolean anonymous = c.isAnonymousInnerClass() || c.identifier == null;
      boolean local = anonymous || c.isLocalInnerClass();
      RawClassSymbol outer = c.cd.outerClass != null ? c.cd.outerClass : c.getOuterClass();
      d.writeShort(cp.enterConstantPoolClass(c.getInternalName()));
      // Local and anonymous classes have no outer class index, and anonymous ones have no name.
      d.writeShort(local || outer == null ? 0 : cp.enterConstantPoolClass(outer.getInternalName()));
      d.writeShort(anonymous ? 0 : cp.enterConstantPoolUtf8(c.identifier.name));
      // Keeps public, private, protected, static, final, interface, abstract and the synthetic,
      // annotation and enum flags; the last three are cleared before 1.5.
      int a = c.access & 0x761f;
      if (target < 150)
        a &= ~0x7000;
      d.writeShort(a);
    }
    out.writeShort(cp.enterConstantPoolUtf8("InnerClasses"));
    out.writeInt(bos.size());
    bos.writeTo(out);
    return 1;
  }
}
