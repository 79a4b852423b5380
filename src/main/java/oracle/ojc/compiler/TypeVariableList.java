package oracle.ojc.compiler;

import java.util.*;

/** Linked list of actual type arguments. */
class TypeVariableList
{
  TypeVariable typeVariable;

  TypeVariableList next;

  TypeVariableList(TypeVariable typeVariable, TypeVariableList next) {
    this.typeVariable = typeVariable;
    this.next = next;
  }

  /** A class's own type parameters used as arguments (C<T> inside C), or null. */
  static TypeVariableList newTypeVariableList(TypeParameterList typeParameterList) {
    if (typeParameterList == null)
      return null;
    // Each parameter becomes an exact argument, in the parameters' order.
    return new TypeVariableList(new TypeVariable((byte)1, typeParameterList.typeParameter),
                                newTypeVariableList(typeParameterList.next));
  }

  static int length(TypeVariableList list) {
    // A null list has length 0.
    int n = 0;
    for (; list != null; list = list.next)
      n++;
    return n;
  }

  /** Same kinds and identical argument symbols (canonicalization test). */
  static boolean identical(TypeVariableList a, TypeVariableList b) {
    for (; a != null && b != null; a = a.next, b = b.next)
      if (a.typeVariable.typeVariableKind != b.typeVariable.typeVariableKind
          || a.typeVariable.refSymbol != b.typeVariable.refSymbol)
        return false;
    // After the loop, a == b only if both lists are null, so lists of different lengths are not
    // identical.
    return a == b;
  }

  static boolean sameAs(TypeVariableList a, TypeVariableList b) {
    // A null list on either side is a raw use and matches any arguments.
    if (a == null || b == null)
      return true; // raw use
    for (; a != null && b != null; a = a.next, b = b.next)
      if (!a.typeVariable.sameAs(b.typeVariable))
        return false;
    // Lists of different lengths do not match.
    return a == b;
  }

  static void toString(StringBuffer sb, TypeVariableList list) {
    if (list == null)
      return;
    // Arguments are separated by a comma without a space, as in "<A,? extends B>".
    sb.append('<');
    for (; list != null; list = list.next) {
      list.typeVariable.toString(sb);
      if (list.next != null)
        sb.append(',');
    }
    sb.append('>');
  }

  static void appendGenericSignature(StringBuffer sb, TypeVariableList list) {
    if (list == null)
      return;
    sb.append('<');
    // The signature form has no separators, as in "<TE;*>".
    for (; list != null; list = list.next)
      list.typeVariable.appendGenericSignature(sb);
    sb.append('>');
  }

  /** The list with tvl substituted for tpl; the same list when nothing changes. */
  static TypeVariableList applyTypeVariables(TypeVariableList list, TypeParameterList tpl,
                                             TypeVariableList tvl, boolean tryLowerBound) {
    if (list == null)
      return null;
    TypeVariable tv = list.typeVariable.applyTypeVariables(tpl, tvl, tryLowerBound);
    TypeVariableList next = applyTypeVariables(list.next, tpl, tvl, tryLowerBound);
    // Returning the original list when nothing changed lets callers test with ==, and unchanged
    // tails are shared.
    return tv == list.typeVariable && next == list.next ? list : new TypeVariableList(tv, next);
  }

  /** TypeSymbol.replaceUnresolvedTypeParameters on each argument type; the same list when nothing changes. */
  static TypeVariableList replaceUnresolvedTypeParameters(TypeVariableList list, TypeParameterList tpl) {
    if (list == null)
      return null;
    TypeVariable tv = list.typeVariable;
    TypeSymbol t = tv.refSymbol;
    if (t != null && !t.isTypeParameter()) // a resolved parameter: its bounds are done
      t = t.replaceUnresolvedTypeParameters(tpl);
    TypeVariableList next = replaceUnresolvedTypeParameters(list.next, tpl);
    if (t == tv.refSymbol && next == list.next)
      return list;
    return new TypeVariableList(new TypeVariable(tv.typeVariableKind, t), next);
  }

  /** Some argument type involves a type parameter (tps null) or contains tps. */
  static boolean anyMatch(TypeVariableList list, TypeParameterSymbol tps) {
    for (; list != null; list = list.next) {
      TypeSymbol t = list.typeVariable.refSymbol;
      // A null tps matches any type parameter.
      if (t != null && (tps == null ? t.involvesTypeParameter() : t.containsTypeParameter(tps)))
        return true;
    }
    return false;
  }
}
