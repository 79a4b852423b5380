/*
 * Generates bridge methods, which are synthetic methods that cast their arguments and forward to
 * an instance method whose erased descriptor differs from the superclass or interface method it
 * matches. writeBridges gathers candidate methods and supertype methods through collect, which
 * records each method's parameter descriptors after type-argument substitution and erasure. A
 * candidate matches a supertype method when the name and those parameter descriptors agree.
 * writeForwarder then emits the bridge's code, using parameterDescriptors to split descriptors and
 * kindOf to choose load and return opcodes.
 */
package oracle.ojc.compiler;

import java.io.IOException;
import java.util.*;

/** Bridge methods for overrides whose erased descriptor differs from the overridden method's. */
final class BridgeWriter
{
  static void writeBridges(ClassFileWriter w) throws IOException {
    RawClassSymbol cls = w.cls;
    if ((cls.access & 0x200) != 0 || w.target < 150)
      return;
    // have holds name plus full descriptor of each declared method and of each bridge written, so
    // no bridge repeats one; seen holds name plus parameter part of candidates already handled.
    HashSet<String> have = new HashSet<String>(), seen = new HashSet<String>();
    ArrayList<Object[]> candidates = new ArrayList<Object[]>(); // {method, parameter descriptors}
    for (Object o : cls.cd.methods) {
      MethodSymbol m = (MethodSymbol)o;
      String own = new String(ClassFileWriter.getMethodDescriptor(m));
      have.add(m.identifier + own);
      // Private, static and synthetic methods (mask 0x100a), constructors and the class
      // initializer are not candidates.
      if ((m.access & 0x100a) == 0 && !m.isConstructor() && m.identifier != Identifier.classInitializerIdentifier)
        candidates.add(new Object[] {m, own.substring(0, own.indexOf(')') + 1)});
    }
    ArrayList<Object[]> supers = new ArrayList<Object[]>(), interfaceMethods = new ArrayList<Object[]>(); // {method, substituted parameter descriptors}
    collect(cls.cd.superClass, supers, new HashSet<RawClassSymbol>());
    for (ClassSymbolList l = cls.cd.interfaces; l != null; l = l.next)
      collect(l.classSymbol, interfaceMethods, new HashSet<RawClassSymbol>());
    // inherited methods may implement the methods of interfaces the superclass does not have
    int owned = candidates.size();
    for (Object[] e : supers)
      if ((((MethodSymbol)e[0]).access & 0x400) == 0 && !((MethodSymbol)e[0]).definingClass.isInterface())
        candidates.add(e);
    supers.addAll(interfaceMethods);
    RawClassSymbol sup = cls.getSuperRawClass();
    for (int i = 0; i < candidates.size(); i++) {
      MethodSymbol m = (MethodSymbol)candidates.get(i)[0];
      String own = new String(ClassFileWriter.getMethodDescriptor(m));
      if (!seen.add(m.identifier + (String)candidates.get(i)[1]))
        continue;
      for (Object[] e : i < owned ? supers : interfaceMethods) {
        MethodSymbol sm = (MethodSymbol)e[0];
        // Skips other names or parameters, an inherited candidate whose superclass already
        // implements that interface, and a package-private method (neither public nor protected,
        // mask 5) from another package.
        if (sm.identifier != m.identifier || !candidates.get(i)[1].equals(e[1]) || i >= owned && sup != null && sup.implementsInterface(sm.definingClass)
            || (sm.access & 5) == 0 && sm.definingClass.getPackageScope() != cls.getPackageScope())
          continue;
        String desc = new String(ClassFileWriter.getMethodDescriptor(sm));
        // No bridge when the erased descriptors agree or the name and descriptor already exist.
        if (desc.equals(own) || !have.add(m.identifier + desc))
          continue;
        MethodSymbol bridge = new MethodSymbol(m.pos, w.cls, m.identifier, (short)((m.access & 0x7) | 0x1040), m.returnType, null);
        bridge.exceptions = m.exceptions;
        writeForwarder(w, bridge, desc, (byte)0xb6, w.className, m, own);
      }
    }
  }

  /** Adds the non-private instance methods of type and its supertypes, parameters substituted. */
  private static void collect(ClassSymbol type, ArrayList<Object[]> out, HashSet<RawClassSymbol> seen) {
    if (type == null)
      return;
    RawClassSymbol raw = type.getClassSymbol();
    if (raw == null || raw.cd == null || !seen.add(raw))
      return;
    for (Object o : raw.cd.methods) {
      MethodSymbol sm = (MethodSymbol)o;
      if ((sm.access & 0x100a) != 0 || sm.isConstructor() || sm.parameters == null)
        continue;
      StringBuilder sb = new StringBuilder("(");
      for (MethodVariableSymbol p : sm.parameters)
        sb.append(erasedSignature(substitute(p.type, type, raw)));
      out.add(new Object[] {sm, sb.append(')').toString()});
    }
    // Supertypes are substituted first, so a use A<String> of class A<T> extends B<List<T>>
    // reaches B as B<List<String>>.
    collect(substitute(raw.cd.superClass, type, raw), out, seen);
    for (ClassSymbolList l = raw.cd.interfaces; l != null; l = l.next)
      collect(substitute(l.classSymbol, type, raw), out, seen);
  }

  /** t with the type arguments of type (a use of raw) and of its outer types substituted */
  private static <T extends TypeSymbol> T substitute(T t, ClassSymbol type, RawClassSymbol raw) {
    TypeSymbol r = RawClassSymbol.substitute(t, type, raw, true);
    try {
      return r == null ? t : (T)r;
    }
    catch (ClassCastException e) {
      return t;
    }
  }

  private static String erasedSignature(TypeSymbol t) {
    TypeSymbol e = t.eraseType();
    char[] s = (e != null ? e : t).getSignature();
    return s == null ? "?" : new String(s);
  }

  /** splits "(ILjava/lang/Object;[J)V" into its parameter descriptors */
  static ArrayList<String> parameterDescriptors(String desc) {
    ArrayList<String> list = new ArrayList<String>();
    // Trace of "(ILjava/lang/Object;[J)V": takes "I", jumps from 'L' to ';' for the object type,
    // skips '[' and takes "[J", stopping at ')'.
    int i = 1;
    while (desc.charAt(i) != ')') {
      int start = i;
      while (desc.charAt(i) == '[')
        i++;
      if (desc.charAt(i) == 'L')
        i = desc.indexOf(';', i);
      list.add(desc.substring(start, ++i));
    }
    return list;
  }

  static int kindOf(String d) {
    switch (d.charAt(0)) {
    case 'J': return 1;
    case 'F': return 2;
    case 'D': return 3;
    case 'L': case '[': return 4;
    default: return 0;
    }
  }

  /**
   * Writes method (descriptor desc) that passes its parameters, cast to those of own, to m of
   * owner: a bridge (invokevirtual) or an Outer.super accessor (static, invokespecial).
   */
  static void writeForwarder(ClassFileWriter w, MethodSymbol bridge, String desc, byte opcode, char[] owner, MethodSymbol m, String own) throws IOException {
    ConstantPool cp = w.cp;
    ByteCodeGenerator bcg = new ByteCodeGenerator(w.parser, cp, bridge);
    ArrayList<String> from = parameterDescriptors(desc), to = parameterDescriptors(own);
    int slot = 0;
    // A static forwarder that invokes non-statically takes the receiver as its first parameter, so
    // that parameter's descriptor is put at the front of to to keep both lists aligned.
    if ((bridge.access & VariableExpression.ACC_STATIC) == 0)
      bcg.loadLocal(4, slot++);
    else if (opcode != (byte)0xb8)
      to.add(0, from.get(0));
    for (int i = 0; i < from.size(); i++) {
      int kind = kindOf(from.get(i));
      bcg.loadLocal(kind, slot);
      slot += ByteCodeGenerator.slots(kind);
      String target = to.get(i);
      if (kind == 4 && !target.equals(from.get(i)) && !target.equals("Ljava/lang/Object;"))
        bcg.generate_8_16((byte)0xc0, cp.enterConstantPoolClass(target));
    }
    String ret = own.substring(own.indexOf(')') + 1), want = desc.substring(desc.indexOf(')') + 1);
    int resultSlots = ret.equals("V") ? 0 : ByteCodeGenerator.slots(kindOf(ret));
    // For invokestatic every loaded slot is an argument; otherwise the first is the receiver,
    // which generateInvoke pops itself.
    bcg.generateInvoke(opcode, cp.enterConstantPoolMethodRef(owner, m.identifier.name, own.toCharArray()), opcode == (byte)0xb8 ? slot : slot - 1, resultSlots);
    if (kindOf(ret) == 4 && !want.equals(ret) && !want.equals("Ljava/lang/Object;")) // an inherited Object get() for a String get()
      bcg.generate_8_16((byte)0xc0, cp.enterConstantPoolClass(want));
    // 0xac plus kind gives ireturn, lreturn, freturn, dreturn or areturn.
    bcg.generate_8((byte)(ret.equals("V") ? 0xb1 : 0xac + kindOf(ret)));
    w.writeMethod(bridge, desc.toCharArray(), bcg);
  }
}
