package oracle.ojc.compiler;

import java.io.IOException;
import java.util.*;

/**
 * Bridge methods: when a method of the class overrides a supertype method whose erased
 * descriptor differs (generic parameters, covariant return), a synthetic bridge with the
 * supertype's descriptor casts the arguments and calls the method.
 */
final class BridgeWriter
{
  static void writeBridges(ClassFileWriter w) throws IOException {
    RawClassSymbol cls = w.cls;
    if ((cls.access & 0x200) != 0 || w.target < 150)
      return;
    HashSet<String> have = new HashSet<String>();
    ArrayList<MethodSymbol> candidates = new ArrayList<MethodSymbol>();
    for (Object o : cls.cd.methods) {
      MethodSymbol m = (MethodSymbol)o;
      have.add(m.identifier + new String(ClassFileWriter.getMethodDescriptor(m)));
      if ((m.access & 0x100a) == 0 && !m.isConstructor() && m.identifier != Identifier.classInitializerIdentifier)
        candidates.add(m);
    }
    if (candidates.isEmpty())
      return;
    ArrayList<Object[]> supers = new ArrayList<Object[]>(); // {method, substituted parameter descriptors}
    collect(cls.cd.superClass, supers, new HashSet<RawClassSymbol>());
    for (ClassSymbolList l = cls.cd.interfaces; l != null; l = l.next)
      collect(l.classSymbol, supers, new HashSet<RawClassSymbol>());
    for (MethodSymbol m : candidates) {
      String own = new String(ClassFileWriter.getMethodDescriptor(m));
      String ownParams = own.substring(0, own.indexOf(')') + 1);
      for (Object[] e : supers) {
        MethodSymbol sm = (MethodSymbol)e[0];
        if (sm.identifier != m.identifier || !ownParams.equals(e[1]))
          continue;
        String desc = new String(ClassFileWriter.getMethodDescriptor(sm));
        if (desc.equals(own) || !have.add(m.identifier + desc))
          continue;
        writeBridge(w, m, own, desc);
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
    TypeParameterList tpl = raw.cd.typeParameters;
    TypeVariableList tvl = type instanceof ParameterizedClassSymbol ? ((ParameterizedClassSymbol)type).typeVariableList : null;
    for (Object o : raw.cd.methods) {
      MethodSymbol sm = (MethodSymbol)o;
      if ((sm.access & 0x100a) != 0 || sm.isConstructor() || sm.parameters == null)
        continue;
      StringBuilder sb = new StringBuilder("(");
      for (MethodVariableSymbol p : sm.parameters)
        sb.append(erasedSignature(substitute(p.type, tpl, tvl)));
      out.add(new Object[] {sm, sb.append(')').toString()});
    }
    collect(substitute(raw.cd.superClass, tpl, tvl), out, seen);
    for (ClassSymbolList l = raw.cd.interfaces; l != null; l = l.next)
      collect(substitute(l.classSymbol, tpl, tvl), out, seen);
  }

  private static <T extends TypeSymbol> T substitute(T t, TypeParameterList tpl, TypeVariableList tvl) {
    if (t == null || tpl == null || tvl == null)
      return t;
    TypeSymbol r = t.applyTypeVariables(tpl, tvl, false);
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

  private static void writeBridge(ClassFileWriter w, MethodSymbol m, String own, String desc) throws IOException {
    ConstantPool cp = w.cp;
    MethodSymbol bridge = new MethodSymbol(m.pos, w.cls, m.identifier, (short)((m.access & 0x7) | 0x1040), m.returnType, null);
    bridge.exceptions = m.exceptions;
    ByteCodeGenerator bcg = new ByteCodeGenerator(w.parser, cp, bridge);
    bcg.loadLocal(4, 0);
    ArrayList<String> from = parameterDescriptors(desc), to = parameterDescriptors(own);
    int slot = 1;
    for (int i = 0; i < from.size(); i++) {
      int kind = kindOf(from.get(i));
      bcg.loadLocal(kind, slot);
      slot += kind == 1 || kind == 3 ? 2 : 1;
      String target = to.get(i);
      if (kind == 4 && !target.equals(from.get(i)) && !target.equals("Ljava/lang/Object;"))
        bcg.generate_8_16((byte)0xc0, cp.enterConstantPoolClass(target.charAt(0) == 'L' ? target.substring(1, target.length() - 1) : target));
    }
    String ret = own.substring(own.indexOf(')') + 1);
    int resultSlots = ret.equals("V") ? 0 : (kindOf(ret) == 1 || kindOf(ret) == 3) ? 2 : 1;
    bcg.generateInvoke((byte)0xb6, cp.enterConstantPoolMethodRef(w.className, m.identifier.name, own.toCharArray()), slot - 1, resultSlots);
    bcg.generate_8((byte)(ret.equals("V") ? 0xb1 : 0xac + kindOf(ret)));
    w.writeMethod(bridge, desc.toCharArray(), bcg);
  }
}
