/*
 * Interns the parameterized uses of a generic class. Each distinct pair of type arguments and
 * outer use is stored once in the generic class's parameterizations list, so identity comparison
 * works. Superclass and interfaces come from the generic class with this use's arguments
 * substituted, or erased for a raw use. The superclass result is cached against the generic
 * superclass it was made from. Resolution, substitution and bound checking all build their results
 * through getParameterizedClassSymbol, so those results stay canonical too.
 */
package oracle.ojc.compiler;

import java.util.*;

/** A use of a class with type arguments (null: raw) and outer type; canonical, so == compares them. */
class ParameterizedClassSymbol extends ClassSymbol
{
  RawClassSymbol genericClassSymbol;

  TypeVariableList typeVariableList;

  ParameterizedClassSymbol outerClassSymbol;

  private ClassSymbol superSource, superClass;

  /**
   * Copies position, name and access from the generic class. The arguments and the outer use are
   * set afterwards by getParameterizedClassSymbol, which is the only code here that calls this
   * constructor.
   */
  ParameterizedClassSymbol(RawClassSymbol genericClassSymbol) {
    super(genericClassSymbol.pos, genericClassSymbol.identifier, (byte)10, genericClassSymbol.access, null);
    this.genericClassSymbol = genericClassSymbol;
  }

  static ParameterizedClassSymbol getParameterizedClassSymbol(RawClassSymbol genericClass, TypeVariableList typeVariables, ParameterizedClassSymbol outerClass) {
    // The search and the insertion happen under one lock on the generic class, so concurrent
    // callers cannot both add an entry for the same arguments.
    synchronized (genericClass) {
      ArrayList list = genericClass.parameterizations;
      if (list == null)
        genericClass.parameterizations = list = new ArrayList(2);
      for (int i = 0, n = list.size(); i < n; i++) {
        ParameterizedClassSymbol p = (ParameterizedClassSymbol)list.get(i);
        // Outer uses are compared by identity, which works because they are interned the same way.
        // Argument lists are compared structurally because callers build them fresh.
        if (p.outerClassSymbol == outerClass && TypeVariableList.identical(p.typeVariableList, typeVariables))
          return p;
      }
      ParameterizedClassSymbol p = new ParameterizedClassSymbol(genericClass);
      p.typeVariableList = typeVariables;
      p.outerClassSymbol = outerClass;
      list.add(p);
      return p;
    }
  }

  RawClassSymbol getClassSymbol() {
    return genericClassSymbol;
  }

  TypeVariableList getTypeVariableList() {
    return typeVariableList;
  }

  boolean isParameterizedClass() {
    return true;
  }

  boolean isErroneous() {
    return genericClassSymbol.isErroneous();
  }

  /**
   * A type parameter inside an enclosing use, as in Outer<T>.Inner, also counts.
   */
  boolean involvesTypeParameter() {
    return super.involvesTypeParameter() || outerClassSymbol != null && outerClassSymbol.involvesTypeParameter();
  }

  boolean involvesGenerics() {
    return super.involvesGenerics() || outerClassSymbol != null && outerClassSymbol.involvesGenerics();
  }

  /**
   * A use is reifiable only if its enclosing use is reifiable as well.
   */
  boolean isReifiable() {
    return super.isReifiable() && (outerClassSymbol == null || outerClassSymbol.isReifiable());
  }

  /** Supertype of the class with this use's arguments substituted (erased for a raw use). */
  private ClassSymbol substitute(ClassSymbol s) {
    if (s == null || s instanceof UnresolvedClassSymbol)
      return s;
    TypeParameterList tpl = genericClassSymbol.getTypeParameterList();
    // A class without type parameters needs no substitution, so its supertypes are returned as
    // declared.
    if (tpl == null)
      return s;
    // A raw use (null arguments) erases the supertype. Otherwise the class's type parameters are
    // replaced by this use's arguments. For example, with C<T> extends B<T>, the use C<String>
    // gets B<String>.
    TypeSymbol t = typeVariableList == null ? s.eraseType() : s.applyTypeVariables(tpl, typeVariableList, true);
    // A substitution that does not yield a class type falls back to the declared supertype.
    return t instanceof ClassSymbol ? (ClassSymbol)t : s;
  }

  ClassSymbol getSuperClassSymbol() {
    ClassSymbol s = genericClassSymbol.getSuperClassSymbol();
    // The cache is keyed on the generic class's current superclass. If that superclass is
    // replaced, for example once it is resolved, a fresh substitution is made.
    if (s != superSource) {
      superClass = substitute(s);
      superSource = s;
    }
    return superClass;
  }

  ClassSymbolList getInterfaces() {
    ClassSymbolList l = genericClassSymbol.getInterfaces();
    // Without type parameters the generic class's own list is returned. Otherwise each interface
    // is substituted into a newly built list, in the same order.
    if (l == null || genericClassSymbol.getTypeParameterList() == null)
      return l;
    ClassSymbolList result = null;
    for (; l != null; l = l.next)
      result = RawClassSymbol.append(result, substitute(l.classSymbol));
    return result;
  }

  protected void toString(StringBuffer sb) {
    // A local inner class prints under its own name, without the outer use in front.
    if (outerClassSymbol != null && !genericClassSymbol.isLocalInnerClass()) {
      outerClassSymbol.toString(sb);
      sb.append('.').append(genericClassSymbol.identifier.name);
    }
    else
      genericClassSymbol.toString(sb);
    TypeVariableList.toString(sb, typeVariableList);
  }

  char[] getGenericSignature() {
    // The Outer<...>.Inner signature form is needed only when the enclosing use has type
    // arguments.
    if (outerClassSymbol == null || outerClassSymbol.typeVariableList == null)
      return super.getGenericSignature();
    // Lp/Outer<TT;>.Inner<...>;
    char[] outer = outerClassSymbol.getGenericSignature();
    StringBuffer sb = new StringBuffer();
    // Drops the outer signature's trailing ';' before appending '.Inner' and this use's arguments.
    // For example, "Lp/Outer<TT;>;" becomes "Lp/Outer<TT;>.Inner<...>;".
    sb.append(outer, 0, outer.length - 1).append('.').append(genericClassSymbol.identifier.name);
    TypeVariableList.appendGenericSignature(sb, typeVariableList);
    return sb.append(';').toString().toCharArray();
  }

  TypeSymbol applyTypeVariables(TypeParameterList tpl, TypeVariableList tvl, boolean tryLowerBound) {
    TypeVariableList args = TypeVariableList.applyTypeVariables(typeVariableList, tpl, tvl, tryLowerBound);
    ParameterizedClassSymbol outer = outerClassSymbol == null ? null
      : (ParameterizedClassSymbol)outerClassSymbol.applyTypeVariables(tpl, tvl, tryLowerBound);
    // Returning this when neither the arguments nor the outer use changed avoids a lookup.
    // Otherwise the substituted pair is interned.
    if (args == typeVariableList && outer == outerClassSymbol)
      return this;
    return getParameterizedClassSymbol(genericClassSymbol, args, outer);
  }

  TypeSymbol replaceUnresolvedTypeParameters(TypeParameterList typeParameterList) {
    TypeVariableList args = TypeVariableList.replaceUnresolvedTypeParameters(typeVariableList, typeParameterList);
    // The outer use is kept as it is; only the arguments are rewritten.
    return args == typeVariableList ? this : getParameterizedClassSymbol(genericClassSymbol, args, outerClassSymbol);
  }

  TypeSymbol resolveType(Parser parser, int errorPos, boolean checkAccess, boolean checkTypeArguments) {
    TypeVariableList args = resolveArguments(parser, errorPos, typeVariableList, checkAccess, checkTypeArguments);
    // If no argument changed, this use is returned unchanged and its bounds are not checked again
    // here.
    if (args == typeVariableList)
      return this;
    ParameterizedClassSymbol p = getParameterizedClassSymbol(genericClassSymbol, args, outerClassSymbol);
    // Bounds are checked on the newly interned use, against its resolved arguments.
    if (checkTypeArguments)
      p.checkActualTypeParameters(parser, errorPos);
    return p;
  }

  /** The arguments resolved; the same list when nothing changes. Primitive arguments are reported. */
  static TypeVariableList resolveArguments(Parser parser, int pos, TypeVariableList list, boolean checkAccess, boolean checkTypeArguments) {
    if (list == null)
      return null;
    TypeVariable tv = list.typeVariable;
    TypeSymbol t = tv.refSymbol;
    if (t != null && !t.isTypeParameter()) { // type parameters are resolved where declared
      t = t.resolveType(parser, pos, checkAccess, checkTypeArguments);
      // A primitive argument such as List<int> is reported once and replaced by the error symbol,
      // so later checks treat it as erroneous and stay silent.
      if (t.isPrimitiveType() && !t.isErroneous()) {
        parser.error(Message.errorTypeNotAllowed, pos, false, t.errorName());
        t = TypeSymbol.errorSymbol;
      }
    }
    // Resolving the tail first lets unchanged tails be shared. A new node is built only where this
    // node or something after it changed.
    TypeVariableList next = resolveArguments(parser, pos, list.next, checkAccess, checkTypeArguments);
    // An unchanged list is returned as the same object, which is what resolveType compares
    // against.
    if (t == tv.refSymbol && next == list.next)
      return list;
    return new TypeVariableList(new TypeVariable(tv.typeVariableKind, t), next);
  }

  /** Checks the number of type arguments and their bounds. */
  void checkActualTypeParameters(Parser parser, int pos) {
    // A raw use has no arguments to check.
    if (typeVariableList == null)
      return;
    TypeParameterList tpl = genericClassSymbol.getTypeParameterList();
    int n = 0;
    for (TypeParameterList l = tpl; l != null; l = l.next)
      n++;
    // A count mismatch ends the check, since pairing arguments with parameters would run past the
    // end of one list.
    if (n != TypeVariableList.length(typeVariableList)) {
      parser.error(Message.errorTypeArgumentsCount, pos, isErroneous(), errorName());
      return;
    }
    TypeParameterList l = tpl;
    for (TypeVariableList v = typeVariableList; v != null; v = v.next, l = l.next) {
      TypeSymbol t = v.typeVariable.refSymbol;
      TypeParameterSymbol tp = l.typeParameter;
      // Only exact arguments (kind 1, not wildcards) of resolved reference types are checked
      // against bounds.
      if (t == null || v.typeVariable.typeVariableKind != 1 || !(t instanceof ReferenceTypeSymbol) || t.isErroneous()
          || t.isTypeParameter() && ((TypeParameterSymbol)t).bound instanceof UnresolvedClassSymbol)
        continue; // nothing to check, or a type parameter whose bounds are not resolved yet
      // The argument must satisfy the class bound and then each interface bound; checking stops at
      // the first one it fails.
      boolean ok = withinBound(parser, (ReferenceTypeSymbol)t, tp.bound, tpl);
      for (ClassSymbolList b = tp.interfaceBounds; b != null && ok; b = b.next)
        ok = withinBound(parser, (ReferenceTypeSymbol)t, b.classSymbol, tpl);
      if (!ok)
        parser.error(Message.errorTypeParameterOutOfBounds, pos, false, t.errorName());
    }
  }

  private boolean withinBound(Parser parser, ReferenceTypeSymbol t, ClassSymbol bound, TypeParameterList tpl) {
    if (bound == null || bound instanceof UnresolvedClassSymbol)
      return true;
    // A bound may refer to the class's own parameters, as in T extends Comparable<T>, so this
    // use's arguments are substituted into it first.
    TypeSymbol b = bound.applyTypeVariables(tpl, typeVariableList, true);
    // A bound that does not become a reference type after substitution counts as met.
    return !(b instanceof ReferenceTypeSymbol) || t.isAssignmentCompatible(parser, (ReferenceTypeSymbol)b);
  }

  /** Called on a bound: checks the type arguments of actualArgument against this bound's. */
  void checkBounds(Parser parser, int pos, ParameterizedClassSymbol actualArgument) {
    ClassSymbol actual = actualArgument.getSuperType(genericClassSymbol);
    // Views the actual argument as a use of this bound's generic class through its supertypes. If
    // there is no such supertype, or this bound is raw, there is nothing to compare.
    if (actual == null || typeVariableList == null)
      return;
    TypeVariableList b = typeVariableList, a = actual.getTypeVariableList();
    for (; a != null && b != null; a = a.next, b = b.next) {
      TypeVariable bv = b.typeVariable, av = a.typeVariable;
      boolean ok;
      // An exact type-parameter argument in the bound must equal the actual argument, or the
      // actual argument must have no type. Any other bound argument must contain the actual one.
      if (bv.refSymbol != null && bv.refSymbol.isTypeParameter() && bv.typeVariableKind == 1)
        ok = av.refSymbol == null || bv.refSymbol == av.refSymbol || bv.refSymbol.equalTo(av.refSymbol);
      else
        ok = bv.contains(parser, av);
      // Only the first mismatch is reported, naming the whole actual argument.
      if (!ok) {
        parser.error(Message.errorTypeParameterOutOfBounds, pos, false, actualArgument.errorName());
        return;
      }
    }
  }

  /**
   * Methods are looked up in the generic class's own declarations, without substituting this use's
   * arguments.
   */
  MethodSymbol findMethod(Parser parser, int pos, Identifier name, TypeSymbol[] argTypes, RawClassSymbol fromClass) {
    return genericClassSymbol.findMethod(parser, pos, name, argTypes, fromClass);
  }
}
