/*
 * Decides whether one reference type may be cast or assigned to another during type checking.
 * isCastCompatible first accepts identical, null and erroneous types and any pair assignable in
 * either direction. It then erases type parameters, recurses into array component types, and
 * finally compares raw classes by interface kind, final flag and superclass chain.
 * isAssignmentCompatible walks type parameter bounds, array components and the supertype matching
 * the target's raw class, then checks type arguments pairwise by containment.
 */
package oracle.ojc.compiler;

/** Class, interface, type parameter, array and null types. */
abstract class ReferenceTypeSymbol extends TypeSymbol
{
  static final ReferenceTypeSymbol nullTypeSymbol = new NullTypeSymbol();

  ReferenceTypeSymbol(int pos, Identifier identifier, byte typeKind, byte typeClass, short access) {
    super(pos, identifier, typeKind, typeClass, access);
  }

  static boolean isNamed(RawClassSymbol cls, String internalName) {
    // A null class gives false; otherwise the internal name is turned into a String and compared
    // by content.
    return cls != null && internalName.equals(new String(cls.getInternalName()));
  }

  /** The raw class is Object, or Cloneable or Serializable (the supertypes of arrays). */
  static boolean isArraySupertype(Parser parser, RawClassSymbol cls) {
    return cls != null && (cls == parser.javaLangObjectSymbol || isNamed(cls, "java/lang/Object")
      || isNamed(cls, "java/lang/Cloneable") || isNamed(cls, "java/io/Serializable"));
  }

  /** A value of this type may be cast to type (JLS 5.5, type arguments not compared). */
  boolean isCastCompatible(Parser parser, ReferenceTypeSymbol type) {
    ReferenceTypeSymbol s = this, t = type;
    // Erroneous types pass, so a type that has already failed to resolve is not reported again as
    // a bad cast.
    if (s == t || s == nullTypeSymbol || t == nullTypeSymbol || s.isErroneous() || t.isErroneous())
      return true;
    if (s.isAssignmentCompatible(parser, t) || t.isAssignmentCompatible(parser, s))
      return true;
    if (s.isTypeParameter() || t.isTypeParameter())
      return ((ReferenceTypeSymbol)s.eraseType()).isCastCompatible(parser, (ReferenceTypeSymbol)t.eraseType());
    if (s.isArrayType() || t.isArrayType()) {
      if (!s.isArrayType() || !t.isArrayType())
        return false;
      TypeSymbol sc = RawClassSymbol.componentType((ArraySymbol)s), tc = RawClassSymbol.componentType((ArraySymbol)t);
      // Primitive components must match exactly: int[] to long[] fails, int[] to int[] passes.
      if (sc.isPrimitiveType() || tc.isPrimitiveType())
        return sc == tc;
      return ((ReferenceTypeSymbol)sc).isCastCompatible(parser, (ReferenceTypeSymbol)tc);
    }
    if (!s.isClass() || !t.isClass())
      return false;
    ClassSymbol sc = (ClassSymbol)s, tc = (ClassSymbol)t;
    RawClassSymbol sr = sc.getClassSymbol(), tr = tc.getClassSymbol();
    // An unknown raw class is accepted, and the same raw class passes whatever its type arguments.
    if (sr == null || tr == null || sr == tr)
      return true;
    boolean si = sr.isInterface(), ti = tr.isInterface();
    if (si && ti)
      return true;
    // A non-final class may be cast to any interface, since a subclass could implement it; a final
    // class passes only if it implements that interface.
    if (si)
      return (tr.access & VariableExpression.ACC_FINAL) == 0 || tr.implementsInterface(sr);
    if (ti)
      return (sr.access & VariableExpression.ACC_FINAL) == 0 || sr.implementsInterface(tr);
    // Two classes are cast-compatible only when one is a superclass of the other.
    return sr.isSuperclass(tr) || tr.isSuperclass(sr);
  }

  /** A value of this type may be assigned to type without a cast (subtyping, raw types allowed). */
  boolean isAssignmentCompatible(Parser parser, ReferenceTypeSymbol type) {
    ReferenceTypeSymbol s = this, t = type;
    if (s == t || s == nullTypeSymbol || s.isErroneous() || t.isErroneous())
      return true;
    // The null type accepts nothing except itself, and that case was already handled by the s == t
    // test.
    if (t == nullTypeSymbol)
      return false;
    if (s.isTypeParameter()) {
      TypeParameterSymbol tps = (TypeParameterSymbol)s;
      // A type parameter is assignable wherever its class bound or any one of its interface bounds
      // is.
      if (tps.bound != null && tps.bound.isAssignmentCompatible(parser, t))
        return true;
      for (ClassSymbolList l = tps.interfaceBounds; l != null; l = l.next)
        if (l.classSymbol.isAssignmentCompatible(parser, t))
          return true;
      return false;
    }
    if (t.isTypeParameter())
      return false;
    if (t.isArrayType()) {
      if (!s.isArrayType())
        return false;
      TypeSymbol sc = RawClassSymbol.componentType((ArraySymbol)s), tc = RawClassSymbol.componentType((ArraySymbol)t);
      if (sc.isPrimitiveType() || tc.isPrimitiveType())
        return sc == tc;
      return ((ReferenceTypeSymbol)sc).isAssignmentCompatible(parser, (ReferenceTypeSymbol)tc);
    }
    if (!t.isClass())
      return false;
    ClassSymbol tc = (ClassSymbol)t;
    RawClassSymbol tr = tc.getClassSymbol();
    // Every class type is assignable to Object, and to a target whose raw class is unknown.
    if (tr == null || tr == parser.javaLangObjectSymbol)
      return true;
    // An array is assignable to a class type only when that class is Object, Cloneable or
    // Serializable.
    if (s.isArrayType())
      return isArraySupertype(parser, tr);
    if (!s.isClass())
      return false;
    ClassSymbol sup = ((ClassSymbol)s).getSuperType(tr);
    if (sup == null)
      return false;
    TypeVariableList sa = sup.getTypeVariableList(), ta = tc.getTypeVariableList();
    // If either side has no type arguments, the pair is accepted without comparing arguments.
    if (sa == null || ta == null)
      return true; // raw types: unchecked conversion
    // Arguments are compared in order; when one list is longer, its extra entries are not checked.
    for (; sa != null && ta != null; sa = sa.next, ta = ta.next)
      if (!ta.typeVariable.contains(parser, sa.typeVariable))
        return false;
    return true;
  }

  /** The type is fully available at run time (instanceof, array creation). */
  boolean isReifiable() {
    return true;
  }
}
