package oracle.ojc.compiler;

import java.util.*;

/**
 * A class or interface type. The defaults below pass class queries to getClassSymbol(), the raw
 * class, which answers them itself (null when unknown: unresolved names).
 */
abstract class ClassSymbol extends ReferenceTypeSymbol
{
  ClassSymbol(int pos, Identifier identifier, byte typeKind, short access, Scope scope) {
    super(pos, identifier, typeKind, (byte)0x40, access);
    this.scope = scope;
  }

  /** The class this type is a use of; null when unknown (unresolved names). */
  RawClassSymbol getClassSymbol() {
    // For any other kind of ClassSymbol this returns null here, so every default below answers
    // false or null.
    return this instanceof RawClassSymbol ? (RawClassSymbol)this : null;
  }

  ClassScope getClassScope() {
    RawClassSymbol d = getClassSymbol();
    return d != null ? d.getClassScope() : null;
  }

  /** Actual type arguments (null for raw and non-generic uses). */
  TypeVariableList getTypeVariableList() {
    return null;
  }

  /** The class's own type parameters. */
  TypeParameterList getTypeParameterList() {
    RawClassSymbol r = getClassSymbol();
    if (r == null)
      return null;
    // The class is loaded before cd.typeParameters is read.
    r.ensureLoaded();
    return r.cd.typeParameters;
  }

  boolean isInnerClass() {
    RawClassSymbol d = getClassSymbol();
    return d != null && d.isInnerClass();
  }

  boolean isNonStaticInnerClass() {
    RawClassSymbol d = getClassSymbol();
    return d != null && d.isNonStaticInnerClass();
  }

  boolean isLocalInnerClass() {
    RawClassSymbol d = getClassSymbol();
    return d != null && d.isLocalInnerClass();
  }

  RawClassSymbol getOuterClass() {
    RawClassSymbol d = getClassSymbol();
    return d != null ? d.getOuterClass() : null;
  }

  boolean isInterface() {
    RawClassSymbol d = getClassSymbol();
    return d != null && d.isInterface();
  }

  boolean isEnum() {
    RawClassSymbol d = getClassSymbol();
    return d != null && d.isEnum();
  }

  boolean isDeprecated() {
    RawClassSymbol d = getClassSymbol();
    return d != null && d.isDeprecated();
  }

  /** Direct superclass (type arguments substituted for parameterized uses); null for Object. */
  ClassSymbol getSuperClassSymbol() {
    RawClassSymbol d = getClassSymbol();
    return d != null ? d.getSuperClassSymbol() : null;
  }

  /** Direct superinterfaces (substituted for parameterized uses; the interface bounds of T). */
  ClassSymbolList getInterfaces() {
    // A type parameter answers with its interface bounds, not with a class's interface list.
    if (isTypeParameter())
      return ((TypeParameterSymbol)this).interfaceBounds;
    RawClassSymbol r = getClassSymbol();
    return r != null ? r.getInterfaceList() : null;
  }

  /** This type or its supertype whose class is cls (with type arguments), or null. */
  ClassSymbol getSuperType(RawClassSymbol cls) {
    return getSuperType(cls, 0);
  }

  private ClassSymbol getSuperType(RawClassSymbol cls, int depth) {
    // Past 100 levels the result is null, so a cyclic hierarchy ends.
    if (cls == null || depth > 100)
      return null;
    // A type parameter is never returned as the match itself.
    if (getClassSymbol() == cls && !isTypeParameter())
      return this;
    // A raw use of a generic class restarts from its parameterized form with no arguments, so the
    // supertypes found are erased.
    if (isRawClass() && getTypeParameterList() != null) // raw type: erased supertypes
      return ((ClassSymbol)ParameterizedClassSymbol.getParameterizedClassSymbol((RawClassSymbol)this, null, null)).getSuperType(cls, depth + 1);
    ClassSymbol s = getSuperClassSymbol();
    if (s != null && (s = s.getSuperType(cls, depth + 1)) != null)
      return s;
    // Interfaces are tried only after the superclass chain fails, depth first. The first match
    // wins.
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
    // At most 100 superclass steps are taken; a longer chain answers false.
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
    // Each class in this type's superclass chain is checked. Each of its interfaces matches
    // directly or through its own superinterfaces.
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
    // A type parameter equals only itself, which is the identity case above.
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
      // The erasure of a type parameter is its first interface bound when the class bound is
      // empty, else its class bound. A type parameter with no bound erases to itself. Bounds that
      // are type parameters erase again.
      ClassSymbol b = t.emptyBound && t.interfaceBounds != null ? t.interfaceBounds.classSymbol : t.bound;
      return b == null ? this : b.eraseType();
    }
    RawClassSymbol r = getClassSymbol();
    // An unknown class erases to itself.
    return r == null ? this : ParameterizedClassSymbol.getParameterizedClassSymbol(r, null, null);
  }

  boolean isReifiable() {
    // The type is not reifiable if any argument has a refSymbol and is not of kind 4.
    for (TypeVariableList l = getTypeVariableList(); l != null; l = l.next)
      if (l.typeVariable.typeVariableKind != 4 && l.typeVariable.refSymbol != null)
        return false;
    return true;
  }

  char[] getSignature() {
    char[] name = getInternalName();
    // Example: "java/lang/String" (16 chars) gives "Ljava/lang/String;" (18 chars).
    char[] sig = new char[name.length + 2];
    sig[0] = 'L';
    System.arraycopy(name, 0, sig, 1, name.length);
    sig[name.length + 1] = ';';
    return sig;
  }

  /** "java/util/Map$Entry" (RawClassSymbol computes it). */
  char[] getInternalName() {
    // getClassSymbol() must not be null here.
    return getClassSymbol().getInternalName();
  }

  char[] getGenericSignature() {
    TypeVariableList args = getTypeVariableList();
    // Without type arguments this is the plain signature. Otherwise the arguments go between the
    // name and the ';'.
    if (args == null)
      return getSignature();
    StringBuffer sb = new StringBuffer("L");
    sb.append(getInternalName());
    TypeVariableList.appendGenericSignature(sb, args);
    return sb.append(';').toString().toCharArray();
  }

  boolean involvesGenerics() {
    return getTypeVariableList() != null;
  }

  boolean involvesTypeParameter() {
    return TypeVariableList.anyMatch(getTypeVariableList(), null);
  }

  boolean containsTypeParameter(TypeParameterSymbol tps) {
    return TypeVariableList.anyMatch(getTypeVariableList(), tps);
  }

  void changeScope(Scope scope) {
    // Only the type arguments are moved to the new scope.
    for (TypeVariableList l = getTypeVariableList(); l != null; l = l.next)
      if (l.typeVariable.refSymbol != null)
        l.typeVariable.refSymbol.changeScope(scope);
  }

  /** Warns (deprecation) on the use of a deprecated class from outside its top-level class. */
  void checkDeprecated(Parser parser, int pos) {
    RawClassSymbol r = getClassSymbol();
    if (r == null || !parser.options.deprecation || !r.isDeprecated())
      return;
    // A use inside the same top-level class as the deprecated class is not warned.
    if (parser.currentClassSymbol != null && r.getTopLevelClass() != null
        && r.getTopLevelClass() == parser.currentClassSymbol.getTopLevelClass())
      return;
    parser.warning(r, Message.warningIsDeprecated, pos, r.errorName());
  }

  void checkUncheckConversion(Parser parser, int pos, TypeSymbol fromType, boolean flag) {
    // Only a parameterized target converted from a class type (not a type parameter) is checked.
    if (getTypeVariableList() == null || fromType == null || !fromType.isClass() || fromType.isTypeParameter())
      return;
    ClassSymbol sup = ((ClassSymbol)fromType).getSuperType(getClassSymbol());
    // The warning fires when fromType's view of this class is raw, i.e. it has no arguments
    // although the class declares type parameters. Example: raw List converted to List<String>.
    if (sup != null && sup.getTypeVariableList() == null && sup.getTypeParameterList() != null)
      parser.warning(null, Message.warningUnchecked, pos,
                     "conversion from " + fromType.errorName() + " to " + errorName());
  }

  /** Records InnerClasses entries for the classes in the type arguments. */
  void checkForOutOfPackageInnerClasses(ConstantPool cp, RawClassSymbol cls) {
    for (TypeVariableList l = getTypeVariableList(); l != null; l = l.next) {
      TypeSymbol t = l.typeVariable.refSymbol;
      // Arrays are unwrapped to their element type, so String[][] contributes String.
      while (t instanceof ArraySymbol)
        t = ((ArraySymbol)t).baseType;
      if (t instanceof ClassSymbol && !t.isTypeParameter()) {
        cp.checkForOutOfPackageInnerClass(cls, ((ClassSymbol)t).getClassSymbol());
        ((ClassSymbol)t).checkForOutOfPackageInnerClasses(cp, cls);
      }
    }
  }

  /** Adds the member methods of pcs's class to methodTable unless one with the same name and parameters is there. */
  void mergeIntoMethodTable(Parser parser, ArrayList methodTable, ParameterizedClassSymbol pcs) {
    // The key is name plus parameter signature. Methods already in methodTable win. HashSet.add
    // returning false also drops repeats within pcs's own table.
    HashSet<String> sigs = new HashSet<String>();
    for (Object o : methodTable)
      sigs.add(((MethodSymbol)o).identifier + ((MethodSymbol)o).getParameterSignature());
    for (MethodSymbol m : pcs.genericClassSymbol.getMethodTable(parser))
      if (sigs.add(m.identifier + m.getParameterSignature()))
        methodTable.add(m);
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
