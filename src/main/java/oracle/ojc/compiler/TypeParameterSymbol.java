/*
 * Models a declared type parameter of a class or method, with a class bound and an optional chain
 * of interface bounds. Most class-like queries, such as erasure, superclass, raw class and
 * interface lookup, are answered by delegating to the bound. Identity checks treat the parameter
 * as itself. resolveType has to run before the bounds are relied on, since it replaces the bound
 * and each interface bound in place with resolved symbols. Substitution matches by identifier in
 * replaceTypeParameters and by position in applyTypeVariables, and checkBounds tests an actual
 * argument against every bound.
 */
package oracle.ojc.compiler;

import java.util.ArrayList;

final class TypeParameterSymbol extends ClassSymbol {

    Symbol                  definingSymbol;         /* Class or Method Symbol that defines this Type Parameter */
    /**
     * Cache filled lazily by getMethodTable from the members of parameterized bounds.
     */
    MethodSymbol[]          methodTable;

    /**
     * Class bound. Its erasure supplies the signature and internal name unless emptyBound is set.
     */
    ClassSymbol             bound;
    /**
     * Linked list of extra bounds. Arguments are tested against these with implementsInterface,
     * never with a superclass test.
     */
    ClassSymbolList         interfaceBounds;
    int                     boundPos;               /* bound position */

    boolean                 methodTypeParameter;
    boolean                 emptyBound;             /* Says whether to consider the interface bound list as the bound */

    TypeParameterSymbol(int pos, Identifier id,
                        ClassSymbol bound, int boundPos, ClassSymbolList interfaceBounds) {
        super(pos, id, (byte)10, (short)0, null);
        this.bound = bound;
        this.boundPos = boundPos;
        this.interfaceBounds = interfaceBounds;
    }

    /**
     * Leaves bound unset. isErroneous, resolveType and the delegating methods dereference it, so
     * it has to be assigned before they run.
     */
    TypeParameterSymbol(int pos, Identifier id) {
        super(pos, id, (byte)10, (short)0, null);
    }

    /* Symbol */

    boolean isErroneous() {

        // A parameter is erroneous when its bound or any of its interface bounds is erroneous.
        if (bound.isErroneous()) {
            return true;
        }
        ClassSymbolList interfaceBounds = this.interfaceBounds;
        while (interfaceBounds != null) {
            if (interfaceBounds.classSymbol.isErroneous()) {
                return true;
            }
            interfaceBounds = interfaceBounds.next;
        }
        return false;
    }

    String kindName() {
        return Message.classString;
    }

    char[] getSignature() {
        // For erasure, the first interface bound stands in for the bound when emptyBound is set.
        if (emptyBound) {
            return interfaceBounds.classSymbol.getSignature();
        } else {
            return bound.getSignature();
        }
    }

    char[] getInternalName() {
        if (emptyBound) {
            return interfaceBounds.classSymbol.getInternalName();
        } else {
            return bound.getInternalName();
        }
    }

    protected void toString(StringBuffer sb) {
        sb.append(identifier.toString());
    }

    /* TypeSymbol */

    boolean equalTo(TypeSymbol type, TypeSymbol type2) {

        if (this == type) {
            return true;
        }
        // Another type parameter counts as equal when the two bounds are equal, even though the
        // parameters differ.
        if (type.isTypeParameter()) {
            return bound.equalTo(((TypeParameterSymbol)type).bound);
        }

        if (bound.equalTo(type, type2)) {
            return true;
        }
        if (!type.isClass()) {
            return false;
        }

        ClassSymbol cls = (ClassSymbol)type;

        // A class that mentions this parameter is never equal to it.
        if (cls.containsTypeParameter(this)) {
            return false;
        } else {
            // Otherwise a class that satisfies the bound counts as equal: an implementing class
            // for an interface bound, or a class the bound is a superclass of.
            if (bound.isInterface()) {
                return cls.implementsInterface(bound);
            } else {
                return bound.isSuperclass(cls);
            }
        }
    }

    TypeSymbol resolveType(Parser parser, int errorPos, boolean checkAccess, boolean checkTypeArguments) {

        // Resolution rewrites the bounds in place, and any bound that does not resolve to a class
        // falls back to java.lang.Object. The parameter itself is returned, so callers keep this
        // symbol.
        TypeSymbol type = bound.resolveType(parser, errorPos, checkAccess, checkTypeArguments);
        if (!type.isClass()) {
            type = parser.javaLangObjectPcs;
        }
        bound = (ClassSymbol)type;

        ClassSymbolList interfaceBounds = this.interfaceBounds;
        while (interfaceBounds != null) {
            type = interfaceBounds.classSymbol.resolveType(parser, errorPos, checkAccess,
                                                           checkTypeArguments);
            if (!type.isClass()) {
                type = parser.javaLangObjectPcs;
            }
            interfaceBounds.classSymbol = (ClassSymbol)type;
            interfaceBounds = interfaceBounds.next;
        }

        return this;
    }

    boolean isTypeParameter() {
        return true;
    }

    boolean isMethodTypeParameter() {
        return (definingSymbol instanceof MethodSymbol);
    }

    boolean involvesGenerics() {
        return true;
    }

    boolean involvesTypeParameter() {
        return true;
    }

    boolean containsTypeParameterDefinedBy(Symbol definitionSymbol) {
        // A null defining symbol matches a parameter of any definer.
        return definitionSymbol == null || definitionSymbol == definingSymbol;
    }

    boolean containsTypeParameter(TypeParameterSymbol tps) {
        return tps == this;
    }

    void getTypeParameterSymbol(ArrayList typeParameterSymbols) {
        typeParameterSymbols.add(this);
    }

    void changeScope(Scope scope) {
        bound.changeScope(scope);
        ClassSymbolList interfaceBounds = this.interfaceBounds;
        while (interfaceBounds != null) {
            interfaceBounds.classSymbol.changeScope(scope);
            interfaceBounds = interfaceBounds.next;
        }
    }

    TypeSymbol replaceUnresolvedTypeParameters(TypeParameterList typeParameterList) {

        bound = (ClassSymbol)bound.replaceUnresolvedTypeParameters(typeParameterList);
        ClassSymbolList interfaceBounds = this.interfaceBounds;
        while (interfaceBounds != null) {
            interfaceBounds.classSymbol = (ClassSymbol)interfaceBounds.classSymbol
              .replaceUnresolvedTypeParameters(typeParameterList);
            interfaceBounds = interfaceBounds.next;
        }
        return this;
    }

    TypeSymbol replaceTypeParameters(TypeParameterList typeParameterList) {

        while (typeParameterList != null) {
            // Identifiers are compared by reference. The first list entry with the same identifier
            // replaces this parameter, and with no match the parameter returns itself.
            if (identifier == typeParameterList.typeParameter.identifier) {
                return typeParameterList.typeParameter;
            }
            typeParameterList = typeParameterList.next;
        }
        return this;
    }

    TypeSymbol applyTypeVariables(TypeParameterList typeParameterList, TypeVariableList typeVariableList,
                                  boolean tryLowerBound) {

        // The two lists are walked in step, so the variable at this parameter's position is
        // chosen. With parameters (K, V) and variables (X, Y), V maps to the refSymbol of Y. The
        // walk stops at the shorter list, and an unmatched parameter returns itself.
        while (typeParameterList != null && typeVariableList != null) {
            if (typeParameterList.typeParameter == this) {
                // With tryLowerBound, a variable that has no refSymbol yields the parameter's
                // bound instead of null.
                if (tryLowerBound && typeVariableList.typeVariable.refSymbol == null) {
                    return typeParameterList.typeParameter.bound;
                }
                return typeVariableList.typeVariable.refSymbol;
            }
            typeParameterList = typeParameterList.next;
            typeVariableList = typeVariableList.next;
        }
        return this;
    }

    char[] getGenericSignature() {

        // A generic signature names a type variable as T, then the identifier, then a semicolon,
        // so a parameter E gives TE;.
        StringBuffer sb = new StringBuffer("T");
        sb.append(identifier.name);
        sb.append(';');
        return sb.toString().toCharArray();
    }

    /* ClassSymbol */

    RawClassSymbol getClassSymbol() {
        return bound.getClassSymbol();
    }

    ClassSymbol getSuperClassSymbol() {
        return bound;
    }

    ClassSymbol getInterface(RawClassSymbol interfaceSymbol) {
        return bound.getInterface(interfaceSymbol);
    }

    ImplementationList getImplementationList() {
        return bound.getImplementationList();
    }

    boolean isSuperclass(ClassSymbol cls) {
        return bound.isSuperclass(cls);
    }

    boolean implementsInterface(ClassSymbol intfc) {

        // Only the interface bounds are searched, each by equality or through its own
        // implementsInterface. The class bound is not consulted.
        ClassSymbolList itpcs = interfaceBounds;
        while (itpcs != null) {
            ClassSymbol pcs = itpcs.classSymbol;
            if (pcs.equalTo(intfc) || pcs.implementsInterface(intfc)) {
                return true;
            }
            itpcs = itpcs.next;
        }
        return false;
    }

    void checkForOutOfPackageInnerClasses(ConstantPool cp, RawClassSymbol cls) {

        // Each bound's raw class is recorded with the constant pool, and then the bound's own type
        // arguments are visited recursively.
        cp.checkForOutOfPackageInnerClass(cls, bound.getClassSymbol());
        bound.checkForOutOfPackageInnerClasses(cp, cls);
        ClassSymbolList itpcs = interfaceBounds;
        while (itpcs != null) {
            ClassSymbol pcs = itpcs.classSymbol;
            cp.checkForOutOfPackageInnerClass(cls, pcs.getClassSymbol());
            pcs.checkForOutOfPackageInnerClasses(cp, cls);
            itpcs = itpcs.next;
        }
    }

    MethodSymbol[] getMethodTable(Parser parser) {
        // The table is built on the first request and then reused, so later changes to the bounds
        // do not refresh it.
        if (methodTable == null) {
            buildMethodTable(parser);
        }
        return methodTable;
    }

    boolean buildMethodTable(Parser parser) {

        ArrayList methodTable = new ArrayList();

        // Only parameterized bounds contribute members. A bound that is not a
        // ParameterizedClassSymbol adds nothing.
        if (bound.isParameterizedClass()) {
            ParameterizedClassSymbol pcs = (ParameterizedClassSymbol)bound;
            mergeIntoMethodTable(parser, methodTable, pcs);
        }
        ClassSymbolList itpcs = interfaceBounds;
        while (itpcs != null) {
            if (itpcs.classSymbol.isParameterizedClass()) {
                ParameterizedClassSymbol pcs = (ParameterizedClassSymbol)itpcs.classSymbol;
                mergeIntoMethodTable(parser, methodTable, pcs);
            }
            itpcs = itpcs.next;
        }

        this.methodTable = (MethodSymbol[])methodTable.toArray(new MethodSymbol[methodTable.size()]);

        return false;
    }

    void checkBounds(Parser parser, int pos, TypeSymbol actualTypeArgument,
                     TypeParameterList typeParameters, TypeVariableList typeVariables) {

        // Erroneous and non-class arguments are skipped, so no further error is reported for them.
        if (actualTypeArgument.isErroneous() || !actualTypeArgument.isClass()) {
            return;
        }

        ClassSymbol actualArgument = (ClassSymbol)actualTypeArgument;
        ParameterizedClassSymbol pcsArgument =
          (actualArgument.isParameterizedClass() ? (ParameterizedClassSymbol)actualArgument : null);
        RawClassSymbol rawcsArgument = actualArgument.getClassSymbol();

        // An unresolved bound cannot be tested, so the check stops by throwing
        // UnresolvedSuperClassException.
        if (bound instanceof UnresolvedClassSymbol) {
            throw new UnresolvedSuperClassException();
        }
        // The bound is first instantiated with the given parameters and variables, so a bound that
        // mentions other type parameters is compared in terms of the actual arguments.
        ClassSymbol boundCls = (ClassSymbol)bound.applyTypeVariables(typeParameters, typeVariables);
        // The argument passes when it equals the bound, when the bound is its superclass, or when
        // it implements the bound.
        if (!actualArgument.equalTo(boundCls)
         && (!boundCls.isSuperclass(actualArgument)
          && !actualArgument.implementsInterface(boundCls))) {

            // If either side is not parameterized, the mismatch is an error. Otherwise the raw
            // classes are compared, and when they relate, the type arguments are checked
            // recursively.
            if (!boundCls.isParameterizedClass() || pcsArgument == null) {
                parser.error(Message.errorTypeParameterOutOfBounds, pos, false,
                             actualTypeArgument.errorName());
            } else {
                ParameterizedClassSymbol parameterizedBound = (ParameterizedClassSymbol)boundCls;
                RawClassSymbol rawBound = parameterizedBound.getClassSymbol();
                if (!rawcsArgument.equalTo(rawBound)
                 && (!rawBound.isSuperclass(rawcsArgument)
                  && !rawcsArgument.implementsInterface(rawBound))) {
                    parser.error(Message.errorTypeParameterOutOfBounds, pos, false,
                                 actualTypeArgument.errorName());
                } else {
                    parameterizedBound.checkBounds(parser, pos, pcsArgument);
                }
            }
        }

        ClassSymbolList interfaceBound = interfaceBounds;
        // Every interface bound is checked even after an error, so one argument can produce
        // several messages.
        while (interfaceBound != null) {

            if (interfaceBound.classSymbol instanceof UnresolvedClassSymbol) {
                throw new UnresolvedSuperClassException();
            }
            boundCls = (ClassSymbol)interfaceBound.classSymbol.applyTypeVariables(typeParameters, typeVariables);

            // Interface bounds accept only equality or implementation, with no superclass test.
            if (!actualArgument.equalTo(boundCls)
              && !actualArgument.implementsInterface(boundCls)) {

                if (!boundCls.isParameterizedClass() || pcsArgument == null) {
                    parser.error(Message.errorTypeParameterOutOfBounds, pos, false,
                                 actualTypeArgument.errorName());
                } else {
                    ParameterizedClassSymbol parameterizedBound = (ParameterizedClassSymbol)boundCls;
                    RawClassSymbol rawBound = parameterizedBound.getClassSymbol();
                    if (!rawcsArgument.equalTo(rawBound)
                     && !rawcsArgument.implementsInterface(rawBound)) {
                        parser.error(Message.errorTypeParameterOutOfBounds, pos, false,
                                     actualTypeArgument.errorName());
                    } else {
                        parameterizedBound.checkBounds(parser, pos, pcsArgument);
                    }
                }
            }

            interfaceBound = interfaceBound.next;
        }
    }
}
