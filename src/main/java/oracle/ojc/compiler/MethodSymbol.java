package oracle.ojc.compiler;

/**
 * A method, constructor (<init>) or class initializer (<clinit>). parameters are the declared ones
 * only: code generation adds the hidden ones. syntheticKind marks bodies code generation makes.
 */
class MethodSymbol extends Symbol
{
  /** Enum values(): return $VALUES.clone(). */
  static final byte SK_ENUM_VALUES = 1;
  /** Enum valueOf(String): return (E)Enum.valueOf(E.class, name). */
  static final byte SK_ENUM_VALUEOF = 2;
  /** Anonymous class constructor: code generation calls superConstructor with its parameters. */
  static final byte SK_ANONYMOUS_CONSTRUCTOR = 4;

  CompiledMethodData cmd;
  RawClassSymbol definingClass;
  TypeSymbol returnType;
  TypeParameterList typeParameters;
  MethodVariableSymbol[] parameters;
  TypeSymbolList exceptions;
  StatementList body;
  boolean isVarargs;
  boolean isEnumConstructor;
  boolean deprecated;
  byte syntheticKind;
  MethodSymbol superConstructor;
  /** Of a synthetic accessor (ClassFileWriter.accessor): the member it uses and how. */
  Symbol accessed;
  byte accessKind;

  MethodSymbol(int pos, RawClassSymbol definingClass, Identifier identifier, short access, TypeSymbol returnType, TypeParameterList typeParameters) {
    super(pos, identifier, 64, access);
    this.definingClass = definingClass;
    this.returnType = returnType;
    this.typeParameters = typeParameters;
    // Starts as an empty array, never null, so callers can loop over it without a check.
    this.parameters = new MethodVariableSymbol[0];
    // Each type parameter records this method as the symbol that declares it.
    for (TypeParameterList l = typeParameters; l != null; l = l.next)
      l.typeParameter.definingSymbol = this;
  }

  boolean isConstructor() {
    return identifier == Identifier.initializerIdentifier;
  }

  boolean isClassInitializer() {
    return identifier == Identifier.classInitializerIdentifier;
  }

  boolean isDeprecated() {
    return deprecated;
  }

  /** The erased descriptor of the declared parameters, "(ILjava/lang/String;)". */
  String getParameterSignature() {
    StringBuffer sb = new StringBuffer("(");
    for (MethodVariableSymbol p : parameters)
      sb.append(p.type.getSignature());
    return sb.append(')').toString();
  }

  /** The erased descriptor "(I)V" (declared parameters only). */
  char[] getSignature() {
    // A method taking (int, String) and returning void gives "(ILjava/lang/String;)V".
    return (getParameterSignature() + new String(returnType.getSignature())).toCharArray();
  }

  /** The return type with receiverType's type arguments and the inferred type arguments substituted. */
  TypeSymbol getReturnType(Parser parser, ClassSymbol receiverType, TypeSymbol[] argTypes) {
    return getReturnType(parser, receiverType, argTypes, null);
  }

  /** As above, also inferring from expected (the assignment target, or null); unknown arguments are erased. */
  TypeSymbol getReturnType(Parser parser, ClassSymbol receiverType, TypeSymbol[] argTypes, TypeSymbol expected) {
    TypeSymbol t = returnType;
    // getClass() on a receiver types as Class of the receiver's erasure. On a List<String>
    // receiver this is Class<? extends List>.
    if (identifier == Identifier.getClassIdentifier && parameters.length == 0 && receiverType != null) // Class<? extends |T|>
      return ParameterizedClassSymbol.getParameterizedClassSymbol(RawClassSymbol.javaLangClassSymbol,
        new TypeVariableList(new TypeVariable((byte)2, receiverType.eraseType()), null), null);
    // A return type without type parameters needs no substitution and is returned as declared.
    if (!t.involvesTypeParameter())
      return t;
    if (typeParameters != null) {
      TypeVariableList args = RawClassSymbol.inferTypeArguments(parser, this, argTypes == null ? new TypeSymbol[0] : argTypes, expected);
      // When any inferred argument is still unknown (refSymbol null), a parameterized return type
      // is erased rather than partly substituted.
      boolean unknown = false;
      for (TypeVariableList l = args; l != null; l = l.next)
        unknown |= l.typeVariable.refSymbol == null;
      TypeSymbol r = unknown && t.isParameterizedClass() ? t.eraseType() : t.applyTypeVariables(typeParameters, args, true);
      if (r != null)
        t = r;
    }
    // Only instance methods take the receiver's type arguments in place of definingClass's type
    // parameters.
    if ((access & VariableExpression.ACC_STATIC) == 0)
      t = RawClassSymbol.substitute(t, receiverType, definingClass);
    // When substitution yields nothing, the erased declared type is used.
    return t == null ? returnType.eraseType() : t;
  }

  String kindName() {
    return isConstructor() ? "constructor" : "method";
  }

  /** "name(int, java.lang.String)" (the class name for constructors). */
  protected void toString(StringBuffer sb) {
    // The identifier of a constructor is <init>, so the class name is printed instead.
    sb.append(isConstructor() && definingClass != null ? definingClass.identifier.name : identifier.name);
    sb.append('(');
    for (int i = 0; i < parameters.length; i++) {
      if (i > 0)
        sb.append(", ");
      sb.append(parameters[i].type.errorName());
    }
    sb.append(')');
  }
}
