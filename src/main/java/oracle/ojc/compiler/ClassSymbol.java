package oracle.ojc.compiler;

import java.util.*;

/**
 * A class or interface type. Queries go to getClassSymbol(); the defaults below answer them for a
 * RawClassSymbol from its ClassData and classScope.
 */
abstract class ClassSymbol extends ReferenceTypeSymbol
{
  /** Canonical ParameterizedClassSymbols of this raw class (see ParameterizedClassSymbol). */
  ArrayList parameterizations;

  private char[] internalName;

  ClassSymbol(int pos, Identifier identifier, byte typeKind, short access, Scope scope) {
    super(pos, identifier, typeKind, (byte)0x40, access);
    this.scope = scope;
  }

  /** The class this type is a use of; null when unknown (unresolved names). */
  RawClassSymbol getClassSymbol() {
    return this instanceof RawClassSymbol ? (RawClassSymbol)this : null;
  }

  /** The raw class to delegate class queries to, or null for a raw class itself. */
  private RawClassSymbol delegate() {
    RawClassSymbol r = getClassSymbol();
    return r == this ? null : r;
  }

  private ClassData data() {
    RawClassSymbol r = getClassSymbol();
    return r == this ? r.cd : null;
  }

  ClassScope getClassScope() {
    RawClassSymbol d = delegate();
    if (d != null)
      return d.getClassScope();
    return getClassSymbol() == this ? ((RawClassSymbol)this).classScope : null;
  }

  /** Actual type arguments (null for raw and non-generic uses). */
  TypeVariableList getTypeVariableList() {
    return null;
  }

  /** The class's own type parameters. */
  TypeParameterList getTypeParameterList() {
    RawClassSymbol d = delegate();
    if (d != null)
      return d.getTypeParameterList();
    isInterface(); // loads a class-file class
    ClassData cd = data();
    return cd == null ? null : cd.typeParameters != null ? cd.typeParameters : cd.getTypeParameterList();
  }

  boolean isInnerClass() {
    RawClassSymbol d = delegate();
    return d != null ? d.isInnerClass() : getOuterClass() != null;
  }

  boolean isNonStaticInnerClass() {
    RawClassSymbol d = delegate();
    return d != null ? d.isNonStaticInnerClass() : isInnerClass() && (access & 0x4208) == 0;
  }

  boolean isLocalInnerClass() {
    RawClassSymbol d = delegate();
    return d != null && d.isLocalInnerClass();
  }

  RawClassSymbol getOuterClass() {
    RawClassSymbol d = delegate();
    if (d != null)
      return d.getOuterClass();
    ClassData cd = data();
    return cd == null ? null : cd.outerClass;
  }

  boolean isClass() {
    return true;
  }

  boolean isRawClass() {
    return getClassSymbol() == this;
  }

  boolean isInterface() {
    RawClassSymbol d = delegate();
    return d != null ? d.isInterface() : getClassSymbol() == this && (access & 0x200) != 0;
  }

  boolean isEnum() {
    RawClassSymbol d = delegate();
    return d != null ? d.isEnum() : getClassSymbol() == this && (access & 0x4000) != 0;
  }

  boolean isAnonymousInnerClass() {
    return this instanceof AnonymousClassSymbol;
  }

  boolean isDeprecated() {
    RawClassSymbol d = delegate();
    return d != null && d.isDeprecated();
  }

  String kindName() {
    return isInterface() ? "interface" : Message.classString != null ? Message.classString : "class";
  }

  /** Direct superclass (type arguments substituted for parameterized uses); null for Object. */
  ClassSymbol getSuperClassSymbol() {
    RawClassSymbol d = delegate();
    if (d != null)
      return d.getSuperClassSymbol();
    ClassData cd = data();
    return cd == null ? null : cd.superClass;
  }

  /** Direct superinterfaces (substituted for parameterized uses; the interface bounds of T). */
  ClassSymbolList getInterfaces() {
    if (isTypeParameter())
      return ((TypeParameterSymbol)this).interfaceBounds;
    RawClassSymbol d = delegate();
    if (d != null)
      return d.getInterfaces();
    getSuperClassSymbol(); // RawClassSymbol resolves (or loads) its supertypes there
    ClassData cd = data();
    return cd == null ? null : cd.interfaces;
  }

  /** This type or its supertype whose class is cls (with type arguments), or null. */
  ClassSymbol getSuperType(RawClassSymbol cls) {
    return getSuperType(cls, 0);
  }

  private ClassSymbol getSuperType(RawClassSymbol cls, int depth) {
    if (cls == null || depth > 100)
      return null;
    if (getClassSymbol() == cls && !isTypeParameter())
      return this;
    if (isRawClass() && getTypeParameterList() != null) // raw type: erased supertypes
      return ((ClassSymbol)ParameterizedClassSymbol.getParameterizedClassSymbol((RawClassSymbol)this, null, null)).getSuperType(cls, depth + 1);
    ClassSymbol s = getSuperClassSymbol();
    if (s != null && (s = s.getSuperType(cls, depth + 1)) != null)
      return s;
    for (ClassSymbolList l = getInterfaces(); l != null; l = l.next)
      if (l.classSymbol != null && (s = l.classSymbol.getSuperType(cls, depth + 1)) != null)
        return s;
    return null;
  }

  /** The implemented interface whose class is interfaceSymbol, with its type arguments. */
  ClassSymbol getInterface(RawClassSymbol interfaceSymbol) {
    return getSuperType(interfaceSymbol);
  }

  /** The interfaces this type implements (not computed: nothing asks for them). */
  ImplementationList getImplementationList() {
    return null;
  }

  /** x.isSuperclass(y): the class of x is a proper superclass of y. */
  boolean isSuperclass(ClassSymbol cls) {
    RawClassSymbol r = getClassSymbol();
    if (r == null || cls == null)
      return false;
    int depth = 0;
    for (ClassSymbol c = cls.getSuperClassSymbol(); c != null && depth < 100; c = c.getSuperClassSymbol(), depth++)
      if (c.getClassSymbol() == r && !c.isTypeParameter())
        return true;
    return false;
  }

  /** This type implements intfc (an interface: also extends it), directly or not. */
  boolean implementsInterface(ClassSymbol intfc) {
    RawClassSymbol r = intfc == null ? null : intfc.getClassSymbol();
    if (r == null)
      return false;
    int depth = 0;
    for (ClassSymbol c = this; c != null && depth < 100; c = c.getSuperClassSymbol(), depth++)
      for (ClassSymbolList l = c.getInterfaces(); l != null; l = l.next)
        if (l.classSymbol != null
            && (l.classSymbol.getClassSymbol() == r || l.classSymbol.implementsInterface(intfc)))
          return true;
    return false;
  }

  boolean equalTo(TypeSymbol type) {
    if (this == type)
      return true;
    if (!(type instanceof ClassSymbol) || type.isTypeParameter() || isTypeParameter())
      return false;
    ClassSymbol c = (ClassSymbol)type;
    RawClassSymbol r = getClassSymbol();
    return r != null && r == c.getClassSymbol()
      && TypeVariableList.sameAs(getTypeVariableList(), c.getTypeVariableList());
  }

  TypeSymbol eraseType() {
    if (isTypeParameter()) {
      TypeParameterSymbol t = (TypeParameterSymbol)this;
      ClassSymbol b = t.emptyBound && t.interfaceBounds != null ? t.interfaceBounds.classSymbol : t.bound;
      return b == null ? this : b.eraseType();
    }
    RawClassSymbol r = getClassSymbol();
    return r == null ? this : ParameterizedClassSymbol.getParameterizedClassSymbol(r, null, null);
  }

  boolean isReifiable() {
    for (TypeVariableList l = getTypeVariableList(); l != null; l = l.next)
      if (l.typeVariable.typeVariableKind != 4 && l.typeVariable.refSymbol != null)
        return false;
    return true;
  }

  char[] getSignature() {
    char[] name = getInternalName();
    char[] sig = new char[name.length + 2];
    sig[0] = 'L';
    System.arraycopy(name, 0, sig, 1, name.length);
    sig[name.length + 1] = ';';
    return sig;
  }

  /** "java/util/Map$Entry": package path, outer classes joined by '$'. */
  char[] getInternalName() {
    RawClassSymbol d = delegate();
    if (d != null)
      return d.getInternalName();
    if (internalName == null) {
      StringBuffer sb = new StringBuffer();
      RawClassSymbol outer = getOuterClass();
      if (outer != null)
        sb.append(outer.getInternalName()).append('$');
      else if (this instanceof RawClassSymbol)
        appendPackageName(sb, ((RawClassSymbol)this).getPackageScope(), '/');
      sb.append(identifier.name);
      internalName = sb.toString().toCharArray();
    }
    return internalName;
  }

  /** Appends "java/lang/" (sep '/') or "java.lang." for a package scope; nothing otherwise. */
  static void appendPackageName(StringBuffer sb, Scope scope, char sep) {
    if (!(scope instanceof PackageScope))
      return;
    PackageScope ps = (PackageScope)scope;
    appendPackageName(sb, ps.outerScope, sep);
    if (ps.packageSymbol != null && ps.packageSymbol.identifier != null
        && ps.packageSymbol.identifier.name.length > 0)
      sb.append(ps.packageSymbol.identifier.name).append(sep);
  }

  char[] getGenericSignature() {
    TypeVariableList args = getTypeVariableList();
    if (args == null)
      return getSignature();
    StringBuffer sb = new StringBuffer("L");
    sb.append(getInternalName());
    TypeVariableList.appendGenericSignature(sb, args);
    return sb.append(';').toString().toCharArray();
  }

  /** Qualified source name: "java.util.Map.Entry", "List<String>" for parameterized uses. */
  protected void toString(StringBuffer sb) {
    RawClassSymbol d = delegate();
    if (d != null) {
      d.toString(sb);
      TypeVariableList.toString(sb, getTypeVariableList());
      return;
    }
    RawClassSymbol outer = getOuterClass();
    if (isLocalInnerClass() || isAnonymousInnerClass())
      ;
    else if (outer != null)
      sb.append(outer.errorName()).append('.');
    else if (this instanceof RawClassSymbol)
      appendPackageName(sb, ((RawClassSymbol)this).getPackageScope(), '.');
    if (identifier != null)
      sb.append(identifier.name);
  }

  boolean involvesGenerics() {
    return getTypeVariableList() != null;
  }

  boolean involvesTypeParameter() {
    return TypeVariableList.anyMatch(getTypeVariableList(), 0, null);
  }

  boolean containsTypeParameterDefinedBy(Symbol definitionSymbol) {
    return TypeVariableList.anyMatch(getTypeVariableList(), 1, definitionSymbol);
  }

  boolean containsTypeParameter(TypeParameterSymbol tps) {
    return TypeVariableList.anyMatch(getTypeVariableList(), 2, tps);
  }

  void getTypeParameterSymbol(ArrayList typeParameterSymbols) {
    for (TypeVariableList l = getTypeVariableList(); l != null; l = l.next)
      if (l.typeVariable.refSymbol != null)
        l.typeVariable.refSymbol.getTypeParameterSymbol(typeParameterSymbols);
  }

  void changeScope(Scope scope) {
    for (TypeVariableList l = getTypeVariableList(); l != null; l = l.next)
      if (l.typeVariable.refSymbol != null)
        l.typeVariable.refSymbol.changeScope(scope);
  }

  /** Warns (deprecation) on the use of a deprecated class from outside its top-level class. */
  void checkDeprecated(Parser parser, int pos) {
    RawClassSymbol r = getClassSymbol();
    if (r == null || !parser.options.deprecation || !r.isDeprecated())
      return;
    if (parser.currentClassSymbol != null && r.getTopLevelClass() != null
        && r.getTopLevelClass() == parser.currentClassSymbol.getTopLevelClass())
      return;
    parser.warning(r, Message.warningIsDeprecated, pos, r.errorName());
  }

  void checkUncheckConversion(Parser parser, int pos, TypeSymbol fromType, boolean flag) {
    if (getTypeVariableList() == null || fromType == null || !fromType.isClass() || fromType.isTypeParameter())
      return;
    ClassSymbol sup = ((ClassSymbol)fromType).getSuperType(getClassSymbol());
    if (sup != null && sup.getTypeVariableList() == null && sup.getTypeParameterList() != null)
      parser.warning(null, Message.warningUnchecked, pos,
                     "conversion from " + fromType.errorName() + " to " + errorName());
  }

  /** Records InnerClasses entries for the classes in the type arguments. */
  void checkForOutOfPackageInnerClasses(ConstantPool cp, RawClassSymbol cls) {
    for (TypeVariableList l = getTypeVariableList(); l != null; l = l.next) {
      TypeSymbol t = l.typeVariable.refSymbol;
      while (t instanceof ArraySymbol)
        t = ((ArraySymbol)t).baseType;
      if (t instanceof ClassSymbol && !t.isTypeParameter()) {
        cp.checkForOutOfPackageInnerClass(cls, ((ClassSymbol)t).getClassSymbol());
        ((ClassSymbol)t).checkForOutOfPackageInnerClasses(cp, cls);
      }
    }
  }

  /** Methods of the class and its supertypes; implemented by RawClassSymbol. */
  MethodSymbol[] getMethodTable(Parser parser) {
    RawClassSymbol d = delegate();
    return d != null ? d.getMethodTable(parser) : null;
  }

  boolean buildMethodTable(Parser parser) {
    RawClassSymbol d = delegate();
    return d != null && d.buildMethodTable(parser);
  }

  /** Adds the methods of pcs's class (as seen through pcs) to methodTable; RawClassSymbol implements it. */
  void mergeIntoMethodTable(Parser parser, ArrayList methodTable, ParameterizedClassSymbol pcs) {
    RawClassSymbol r = pcs == null ? null : pcs.getClassSymbol();
    if (r != null && r != this)
      r.mergeIntoMethodTable(parser, methodTable, pcs);
  }

  void checkBounds(Parser parser, int pos, TypeSymbol actualTypeArgument, TypeParameterList typeParameters, TypeVariableList typeVariables) {
  }

  static void initializeJavaLang(Parser parser) {
    RawClassSymbol.initializeJavaLangSymbols(parser);
  }

  MethodSymbol findMethod(Parser parser, int pos, Identifier name, TypeSymbol[] argTypes, RawClassSymbol fromClass) {
    return null;
  }
}
