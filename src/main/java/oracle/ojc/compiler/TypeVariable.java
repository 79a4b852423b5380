/*
 * Models one actual type argument and the operations on it: printing it as source text or as a
 * generic Signature fragment, comparing two arguments, testing JLS containment, and substituting
 * actual arguments for type parameters. A null refSymbol is treated everywhere as the unbounded
 * wildcard, the same as kind 4.
 */
package oracle.ojc.compiler;

/**
 * One actual type argument. typeVariableKind: 1 exact type, 2 "? extends refSymbol",
 * 3 "? super refSymbol", 4 "?" (refSymbol null or the bound).
 */
class TypeVariable
{
  TypeSymbol refSymbol;

  byte typeVariableKind;

  TypeVariable(byte typeVariableKind, TypeSymbol refSymbol) {
    this.typeVariableKind = typeVariableKind;
    this.refSymbol = refSymbol;
  }

  void toString(StringBuffer sb) {
    append(sb, false);
  }

  void appendGenericSignature(StringBuffer sb) {
    append(sb, true);
  }

  /** "? extends T" (sig: "+LT;"). */
  private void append(StringBuffer sb, boolean sig) {
    // Kind 4 or a missing reference both print as the unbounded wildcard, and a signature writes
    // it as '*'.
    if (typeVariableKind == 4 || refSymbol == null)
      sb.append(sig ? "*" : "?");
    else {
      if (typeVariableKind > 1)
        sb.append(sig ? (typeVariableKind == 2 ? "+" : "-") : typeVariableKind == 2 ? "? extends " : "? super ");
      sb.append(sig ? new String(refSymbol.getGenericSignature()) : refSymbol.errorName());
    }
  }

  /** The identical type: type parameters only equal themselves. */
  static boolean sameType(TypeSymbol a, TypeSymbol b) {
    if (a == b)
      return true;
    // Equality must hold in both directions, because equalTo on a type parameter or an unresolved
    // name may accept more than itself.
    return a != null && b != null && a.equalTo(b) && b.equalTo(a);
  }

  boolean sameAs(TypeVariable tv) {
    return (typeVariableKind == 4 || refSymbol == null) ? (tv.typeVariableKind == 4 || tv.refSymbol == null)
      : typeVariableKind == tv.typeVariableKind && sameType(refSymbol, tv.refSymbol);
  }

  /** This argument contains the argument s (JLS 4.5.1.1). */
  boolean contains(Parser parser, TypeVariable s) {
    // An unbounded or erroneous argument contains every other argument.
    if (typeVariableKind == 4 || refSymbol == null || refSymbol.isErroneous())
      return true;
    if (s.refSymbol == null || s.typeVariableKind == 4) // s is "?"
      return typeVariableKind == 2 && refSymbol.equalTo(parser.javaLangObjectSymbol);
    if (!(refSymbol instanceof ReferenceTypeSymbol) || !(s.refSymbol instanceof ReferenceTypeSymbol))
      return sameType(refSymbol, s.refSymbol);
    ReferenceTypeSymbol t = (ReferenceTypeSymbol)refSymbol, sr = (ReferenceTypeSymbol)s.refSymbol;
    switch (typeVariableKind) {
      case 2:
        // For '? extends T', an exact or extends argument must be assignable to T, and a super
        // argument fits only when T is Object.
        return s.typeVariableKind != 3 ? sr.isAssignmentCompatible(parser, t)
          : t.equalTo(parser.javaLangObjectSymbol);
      case 3:
        // For '? super T', T must be assignable to the other bound, and an extends argument never
        // fits.
        return s.typeVariableKind != 2 && t.isAssignmentCompatible(parser, sr);
      default:
        // An exact argument contains only the same exact type.
        return s.typeVariableKind == 1 && sameType(t, sr);
    }
  }

  TypeVariable applyTypeVariables(TypeParameterList tpl, TypeVariableList tvl, boolean tryLowerBound) {
    if (refSymbol == null)
      return this;
    if (typeVariableKind == 1 && refSymbol.isTypeParameter()) {
      // T replaced by an actual argument keeps that argument's wildcard kind.
      for (; tpl != null && tvl != null; tpl = tpl.next, tvl = tvl.next)
        if (tpl.typeParameter == refSymbol)
          return tvl.typeVariable.refSymbol != null || tvl.typeVariable.typeVariableKind == 4
            || !tryLowerBound || tpl.typeParameter.bound == null ? tvl.typeVariable
            : new TypeVariable((byte)1, tpl.typeParameter.bound);
      return this;
    }
    TypeSymbol t = refSymbol.applyTypeVariables(tpl, tvl, tryLowerBound);
    if (t == refSymbol)
      return this;
    // A null result means the parameter had no actual argument, so this argument becomes the
    // unbounded wildcard.
    return new TypeVariable(t == null ? 4 : typeVariableKind, t);
  }
}
