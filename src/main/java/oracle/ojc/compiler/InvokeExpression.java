/*
 * Resolves and compiles method calls, explicit constructor calls, and the constructor part of
 * instance creation. resolveAndCheck picks one of three paths: resolveNew, resolveConstructorCall,
 * or the ordinary call path. Each path checks the arguments, looks up the method, records any
 * synthetic accessor and ends in finish, which promotes arguments and decides varargs packing.
 * generateByteCode reads the fields these fill (method, receiverType, args, varargsFrom, accessor,
 * implicitOwner, resultType), so checking must run first. It then pushes the receiver and
 * arguments and picks the invoke instruction and the owner class named in the constant pool.
 */
package oracle.ojc.compiler;

import java.util.ArrayList;
import java.util.HashSet;

/** A method call, this(...)/super(...) (flags 1/2), or the constructor call of new X(...) (thisArgument the NewExpression). */
class InvokeExpression extends Expression
{
  int flags;
  MethodSymbol method;
  Expression thisArgument;
  Identifier identifier;
  ExpressionList arguments;

  /** The type the method was looked up in. */
  ClassSymbol receiverType;
  /** The current or enclosing class where an unqualified instance method was found. */
  RawClassSymbol implicitOwner;
  /** super.m(): invokespecial. */
  boolean superCall;
  /**
   * This field is static and so shared by all instances. resolveConstructorCall sets it while
   * checking its arguments and restores the previous value afterwards, so nested constructor calls
   * see their own class.
   */
  static RawClassSymbol ctorCallClass;
  /** The synthetic accessor that makes the call (ClassFileWriter.accessor). */
  MethodSymbol accessor;
  /** The value type (the node's type becomes void in an expression statement). */
  TypeSymbol resultType;
  /** Arguments after promotion; from varargsFrom on they are packed into an array. */
  Expression[] args;
  /**
   * -1 means nothing is packed; otherwise this is the index of the first argument placed in the
   * varargs array.
   */
  int varargsFrom = -1;
  /** The erased type of the varargs array, after inference. */
  TypeSymbol varargsType;
  /** The qualifier expression of a static method, evaluated for its side effects only. */
  Expression discardedQualifier;
  /** The explicit enclosing instance of outer.super(...). */
  Expression outerInstance;
  /** The assignment context the result is inferred for. */
  private TypeSymbol expected;

  InvokeExpression(int pos, Expression thisArgument, Identifier identifier, ExpressionList arguments, int flags) {
    super(EK_INVOKE, pos);
    this.thisArgument = thisArgument;
    this.identifier = identifier;
    this.arguments = arguments;
    this.flags = flags;
  }

  public String toString() {
    return identifier.toString();
  }

  /**
   * Returns true; resolveAndCheck saves parser.assignmentContext into expected and uses it to
   * infer the return type.
   */
  boolean takeAssignmentContext() {
    return true;
  }

  /** A common supertype of two class types, or null (Expression.findCommonSuperclass is the fallback). */
  static TypeSymbol computeLeastUpperBound(Parser parser, ClassSymbol type1, ClassSymbol type2) {
    // Works on the raw classes; if either has no class symbol, there is no answer.
    RawClassSymbol r1 = type1.getClassSymbol(), r2 = type2.getClassSymbol();
    if (r1 == null || r2 == null)
      return null;
    // For the same class, type1 is kept only when r1 has typeKind 10 and the two types are equal;
    // otherwise the result is RawClassSymbol.pcs(r1).
    if (r1.equalTo(r2))
      return r1.typeKind == 10 && type1.equalTo(type2) ? type1 : RawClassSymbol.pcs(r1);
    // Both directions are tested, so the order of the two arguments does not decide which
    // supertype is returned.
    if (r1.isSuperclass(r2) || r1.isInterface() && r2.implementsInterface(r1))
      return RawClassSymbol.pcs(r1);
    if (r2.isSuperclass(r1) || r2.isInterface() && r1.implementsInterface(r2))
      return RawClassSymbol.pcs(r2);
    // the nearest superclass of type1 that is a supertype of type2, unless Object with a shared interface
    for (ClassSymbol s = r1.getSuperClassSymbol(); s != null; s = s.getSuperClassSymbol()) {
      RawClassSymbol r = s.getClassSymbol();
      // Object is skipped here so that a shared interface, tried next, can win; if no interface
      // matches either, the result is null rather than Object.
      if (r != null && (r.equalTo(r2) || r.isSuperclass(r2)) && !r.equalTo(parser.javaLangObjectSymbol))
        return RawClassSymbol.pcs(r);
    }
    // Only the interfaces listed directly on type1's class are tried, in list order.
    for (ClassSymbolList l = r1.getInterfaceList(); l != null; l = l.next) {
      RawClassSymbol i = l.classSymbol.getClassSymbol();
      if (i != null && r2.implementsInterface(i))
        return RawClassSymbol.pcs(i);
    }
    return null;
  }

  private static String signatureText(Identifier name, TypeSymbol[] argTypes) {
    // Builds text such as f(int, String) for the no-method-found errors.
    StringBuffer sb = new StringBuffer(name.toString()).append('(');
    for (int i = 0; i < argTypes.length; i++)
      sb.append(i > 0 ? ", " : "").append(argTypes[i].errorName());
    return sb.append(')').toString();
  }

  /** true when cls or a supertype declares a method named name. */
  static boolean hasMethod(Parser parser, RawClassSymbol cls, Identifier name) {
    if (cls == null)
      return false;
    // Methods are collected through supertypes, with visited guarding against classes reached more
    // than once.
    ArrayList list = new ArrayList();
    HashSet<RawClassSymbol> visited = new HashSet<RawClassSymbol>();
    visited.add(cls);
    cls.collectMethods(name, list, new HashSet<String>(), visited);
    // An interface with no method of that name also has Object's methods checked, so toString on
    // an interface-typed receiver is found.
    if (list.isEmpty() && cls.isInterface() && parser.javaLangObjectSymbol != null)
      parser.javaLangObjectSymbol.collectMethods(name, list, new HashSet<String>(), visited);
    return !list.isEmpty();
  }

  private TypeSymbol[] resolveArguments(Parser parser) {
    int n = 0;
    for (ExpressionList l = arguments; l != null; l = l.next)
      n++;
    args = new Expression[n];
    TypeSymbol[] types = new TypeSymbol[n];
    boolean error = false;
    n = 0;
    for (ExpressionList l = arguments; l != null; l = l.next, n++) {
      // Each argument is checked with no target type.
      parser.assignmentContext = null;
      // l.expr is overwritten as well, so the list and args hold the same checked nodes.
      l.expr = args[n] = l.expr.resolveAndCheck(parser);
      types[n] = args[n].getType();
      // Checking continues after a bad argument so that every argument reports its own errors; a
      // null result tells the caller to give up.
      error |= args[n].kind == EK_ERROR || types[n] == null || types[n].isErroneous() || types[n].typeKind == 1;
      if (types[n] != null && types[n].typeKind == 1)
        parser.error(Message.errorTypeNotAllowed, args[n].pos, false, types[n].errorName());
    }
    return error ? null : types;
  }

  Expression resolveAndCheck(Parser parser) {
    // The context is taken now and cleared, so the qualifier and the arguments do not inherit it.
    expected = parser.assignmentContext;
    parser.assignmentContext = null;
    // Instance creation is recognized by a NEW this-argument with the <init> name before the flags
    // are tested.
    if (thisArgument != null && thisArgument.kind == EK_NEW && identifier == Identifier.initializerIdentifier)
      return resolveNew(parser);
    if ((flags & 3) != 0)
      return resolveConstructorCall(parser);
    RawClassSymbol current = parser.currentClassSymbol;
    boolean staticOnly = false;
    ClassSymbol recv = null;
    boolean arrayClone = false;
    if (thisArgument != null) {
      // The resolved qualifier decides the kind of call: static on a type name, on an array, or on
      // an instance.
      Expression q = NameExpression.resolveQualifier(parser, thisArgument);
      if (q.kind == EK_ERROR) {
        // The arguments are still checked after a bad qualifier, so their own errors are reported.
        resolveArguments(parser);
        return q;
      }
      TypeSymbol type = q.getType();
      if (q instanceof TypeNameExpression) {
        if (!(type instanceof ClassSymbol)) {
          parser.error(Message.errorUndefinedClass, q.pos, type.isErroneous(), q.errorName());
          return ErrorExpression.errorExpression;
        }
        // A type-name qualifier allows only static methods, and no receiver is emitted for it.
        staticOnly = true;
        q = null;
      }
      else if (type.isArrayType()) {
        // Methods on an array are looked up in Object; clone's result type is corrected to the
        // array type later.
        arrayClone = true;
        type = parser.javaLangObjectPcs;
      }
      else if (!(type instanceof ClassSymbol) || type.typeKind != 10) {
        parser.error(Message.errorObjectRequired, q.pos, type.isErroneous(), type.errorName());
        resolveArguments(parser);
        return ErrorExpression.errorExpression;
      }
      // Only a plain super receiver, not Outer.super, makes a superCall, which generation turns
      // into invokespecial.
      superCall = q instanceof SuperExpression && ((SuperExpression)q).outerClassSymbol == null;
      thisArgument = q;
      recv = (ClassSymbol)type;
    }
    TypeSymbol[] argTypes = resolveArguments(parser);
    if (argTypes == null)
      return ErrorExpression.errorExpression;
    ArrayList<RawClassSymbol> imported = new ArrayList<RawClassSymbol>();
    if (recv == null) {
      // the innermost enclosing class with a method of that name, then the static imports
      for (RawClassSymbol c = current; c != null && recv == null; c = c.getOuterClass())
        if (hasMethod(parser, c, identifier)) {
          // The receiver becomes the enclosing class's own this type, and implicitOwner records
          // which enclosing class matched.
          recv = c.getThisType();
          implicitOwner = c;
        }
      SourceFile sf = NameExpression.currentSourceFile(parser);
      // Static imports are searched in two passes: first single-member imports that name this
      // method, then on-demand imports. The search stops once any class is found.
      for (int pass = 0; recv == null && imported.isEmpty() && sf != null && pass < 2; pass++)
        for (UnresolvedStaticImportList l = sf.usil; l != null; l = l.next)
          if (pass == 0 ? l.memberName == identifier : l.memberName == null) {
            RawClassSymbol c = NameExpression.staticImportClass(parser, l);
            // A class imported more than once is added only once.
            if (hasMethod(parser, c, identifier) && !imported.contains(c))
              imported.add(c);
          }
      if (recv == null && !imported.isEmpty()) {
        // The first imported class becomes the receiver; the remaining ones are passed to
        // lookupMethod as further candidates.
        recv = RawClassSymbol.pcs(imported.remove(0));
        staticOnly = true;
      }
      if (recv == null) {
        parser.error(Message.errorNoMethodFound, pos, false, signatureText(identifier, argTypes), current.errorName());
        return ErrorExpression.errorExpression;
      }
    }
    receiverType = recv;
    MethodSymbol m = RawClassSymbol.lookupMethod(parser, pos, identifier, argTypes, current, recv, imported);
    if (m == null)
      return ErrorExpression.errorExpression;
    method = m;
    boolean isStatic = (m.access & VariableExpression.ACC_STATIC) != 0;
    // An instance method is rejected when reached through a type name or a static import, or as a
    // super call in a static context.
    if (!isStatic && (staticOnly || superCall && NameExpression.isStaticContext(parser))) {
      parser.error(Message.errorNonStaticFromStatic, pos, false, m.kindName() + " " + m.errorName());
      return ErrorExpression.errorExpression;
    }
    if (implicitOwner != null) {
      if (!isStatic) {
        // A null result from implicitThis ends the call with the error node.
        thisArgument = NameExpression.implicitThis(parser, pos, implicitOwner, false, m.kindName() + " " + m.errorName());
        if (thisArgument == null)
          return ErrorExpression.errorExpression;
        if (implicitOwner != current) { // Outer.this: the class that has the method (a private one is not inherited)
          ThisExpression t = new ThisExpression(pos, current);
          t.outerClassSymbol = implicitOwner;
          thisArgument = t.resolveAndCheck(parser);
        }
      }
    }
    else if (isStatic) {
      discardedQualifier = thisArgument;
      thisArgument = null;
    }
    // Outer.super.m() always asks for an accessor on the named outer class. Any other non-super
    // call asks for one against the method's defining class from current, which may return null
    // when none is needed.
    if (!isStatic && thisArgument instanceof SuperExpression && !superCall)
      accessor = ClassFileWriter.accessor(parser, m, null, (RawClassSymbol)((SuperExpression)thisArgument).outerClassSymbol, 3);
    else if (!superCall)
      accessor = ClassFileWriter.accessor(parser, m, m.definingClass, current, 2);
    // Calling a method with access bit 0x400 (ACC_ABSTRACT in the class-file format) through super
    // or an accessor is reported as no method found.
    if ((superCall || accessor != null) && (m.access & 0x400) != 0)
      parser.error(Message.errorNoMethodFound, pos, false, signatureText(identifier, argTypes), recv.errorName());
    // The return type is inferred from the receiver, the argument types and the expected type;
    // when inference gives null, the declared return type is used.
    TypeSymbol type = m.getReturnType(parser, recv, argTypes, expected);
    if (type == null)
      type = m.returnType;
    // clone() on an array has the array's own type instead of Object, and finish does not record
    // exceptions for it.
    boolean cloneOfArray = arrayClone && identifier == cloneIdentifier && m.parameters.length == 0;
    if (cloneOfArray)
      type = thisArgument.getType();
    finish(parser, m, recv, argTypes, !cloneOfArray);
    resultType = type;
    setType(type);
    return this;
  }

  static final Identifier cloneIdentifier = Identifier.getIdentifier("clone");

  /** Promotes the arguments to the parameter types, decides varargs packing, records exceptions. */
  private void finish(Parser parser, MethodSymbol m, ClassSymbol recv, TypeSymbol[] argTypes, boolean exceptions) {
    // Packing happens when the argument count differs from the parameter count, or when the last
    // argument does not convert to the array parameter. For m(String, int...) called with ("a", 1,
    // 2): n = 3, k = 2, so varargsFrom = 1. For m(int...) called as m(5): n equals k, but int does
    // not convert to int[], so 5 is packed too.
    int k = m.parameters.length, n = args.length;
    if (m.isVarargs && k > 0 && (n != k || !RawClassSymbol.isConvertible(argTypes[k - 1], parameterType(m, k - 1, recv), true)))
      varargsFrom = k - 1;
    if (varargsFrom >= 0) {
      varargsType = parameterType(m, k - 1, recv);
      // For a generic method the array type is rebuilt with the inferred type arguments, then
      // erased, because creating the array needs a concrete class.
      TypeSymbol t = m.typeParameters == null ? null
        : varargsType.applyTypeVariables(m.typeParameters, RawClassSymbol.inferTypeArguments(parser, m, argTypes, null), true);
      varargsType = (t != null && t.isArrayType() ? t : varargsType).eraseType();
    }
    for (int i = 0; i < n; i++) {
      // Math.min maps every extra argument onto the last parameter; inside the packed tail, each
      // argument converts to the array's component type.
      TypeSymbol formal = parameterType(m, Math.min(i, k - 1), recv);
      if (varargsFrom >= 0 && i >= varargsFrom && formal instanceof ArraySymbol)
        formal = RawClassSymbol.componentType((ArraySymbol)formal);
      args[i] = promoteArgument(parser, args[i], formal);
    }
    // The promoted nodes are copied back into the list only when nothing is packed.
    int i = 0;
    for (ExpressionList l = arguments; l != null && varargsFrom < 0; l = l.next)
      l.expr = args[i++];
    if (exceptions)
      ExceptionChecker.thrown(parser, pos, m);
    // A deprecated method is warned about only when it is used from a different top-level class.
    if (m.isDeprecated() && m.definingClass != null && parser.currentClassSymbol != null
        && m.definingClass.getTopLevelClass() != parser.currentClassSymbol.getTopLevelClass())
      parser.warning(m, Message.warningIsDeprecated, pos, m.errorName());
  }

  private static TypeSymbol parameterType(MethodSymbol m, int i, ClassSymbol recv) {
    // For an instance method, the declaring class's type variables are replaced by the receiver's
    // type arguments. Static methods, and substitutions that return null, keep the declared type.
    TypeSymbol t = m.parameters[i].type;
    if ((m.access & VariableExpression.ACC_STATIC) == 0 && recv != null) {
      TypeSymbol s = RawClassSymbol.substitute(t, recv, m.definingClass);
      if (s != null)
        t = s;
    }
    return t;
  }

  /** Method invocation conversion: widening, boxing (to the own wrapper) or unboxing. */
  static Expression promoteArgument(Parser parser, Expression arg, TypeSymbol formal) {
    TypeSymbol type = arg.getType();
    // A primitive parameter takes the argument through promoteType. A reference parameter with a
    // primitive argument boxes it to the argument's own wrapper, so an int becomes an Integer even
    // when the parameter is Object.
    if (formal.isPrimitiveType())
      return arg.promoteType(parser, formal);
    if (type.isPrimitiveType())
      return new AutoBoxingExpression(arg, BoxingExpression.getBoxedType(parser, type));
    return arg;
  }

  private Expression resolveNew(Parser parser) {
    // The NewExpression is checked first, then the arguments. An error, a non-class type or an
    // interface ends with the error node and no message here.
    Expression ne = thisArgument.resolveAndCheck(parser);
    TypeSymbol[] argTypes = resolveArguments(parser);
    if (ne.kind == EK_ERROR || argTypes == null || !(ne.getType() instanceof ClassSymbol))
      return ErrorExpression.errorExpression;
    thisArgument = ne;
    ClassSymbol type = (ClassSymbol)ne.getType();
    RawClassSymbol raw = type.getClassSymbol();
    if (raw == null || raw.isInterface())
      return ErrorExpression.errorExpression;
    receiverType = type;
    MethodSymbol m = RawClassSymbol.lookupMethod(parser, pos, Identifier.initializerIdentifier, argTypes, parser.currentClassSymbol, type);
    if (m == null)
      return ErrorExpression.errorExpression;
    method = m;
    // For an anonymous class's synthetic constructor, the accessor is requested for the super
    // constructor it calls, from the anonymous constructor's defining class.
    MethodSymbol c = m.syntheticKind == MethodSymbol.SK_ANONYMOUS_CONSTRUCTOR && m.superConstructor != null ? m.superConstructor : m;
    ClassFileWriter.accessor(parser, c, c.definingClass, c == m ? parser.currentClassSymbol : m.definingClass, 4);
    finish(parser, m, type, argTypes, true);
    resultType = type;
    setType(type);
    return this;
  }

  private Expression resolveConstructorCall(Parser parser) {
    RawClassSymbol current = parser.currentClassSymbol;
    // this(...) targets the current class and super(...) its superclass; a missing superclass is
    // reported only after the arguments are checked.
    ClassSymbol target = (flags & 1) != 0 ? current.getThisType() : current.getSuperClassSymbol();
    if (thisArgument != null && !(thisArgument instanceof ThisExpression))
      outerInstance = thisArgument.resolveAndCheck(parser);
    // never null here: ExpressionStatement reads thisArgument.kind after a constructor call
    thisArgument = new ThisExpression(pos, current);
    RawClassSymbol old = ctorCallClass;
    ctorCallClass = current; // anonymous classes in the arguments have no enclosing instance
    TypeSymbol[] argTypes = resolveArguments(parser);
    ctorCallClass = old;
    if (target == null) {
      parser.error(Message.errorNoSuperclass, pos, false);
      return ErrorExpression.errorExpression;
    }
    if (argTypes == null || outerInstance != null && outerInstance.kind == EK_ERROR)
      return ErrorExpression.errorExpression;
    receiverType = target;
    MethodSymbol m = RawClassSymbol.lookupMethod(parser, pos, Identifier.initializerIdentifier, argTypes, current, target);
    if (m == null)
      return ErrorExpression.errorExpression;
    method = m;
    ClassFileWriter.accessor(parser, m, m.definingClass, current, 4);
    finish(parser, m, target, argTypes, true);
    resultType = TypeSymbol.voidSymbol;
    setType(TypeSymbol.voidSymbol);
    return this;
  }

  /** Pushes the arguments (promoted; varargs packed into an array); returns their slots. */
  int generateArguments(ByteCodeGenerator bcg) {
    int slots = 0;
    // Arguments before varargsFrom are pushed one by one; the packed tail becomes a single array
    // that counts as one slot.
    int n = varargsFrom >= 0 ? varargsFrom : args.length;
    for (int i = 0; i < n; i++) {
      args[i].generateByteCode(bcg);
      slots += BoxingExpression.slots(args[i].getType());
    }
    if (varargsFrom >= 0) {
      TypeSymbol component = RawClassSymbol.componentType((ArraySymbol)varargsType);
      // For three trailing arguments: push 3 and create the array, then for i = 0, 1, 2 dup it,
      // push i, push the value and store. The array is left on the stack.
      IntConstantExpression.generateByteCodeIntConstant(bcg, args.length - varargsFrom);
      if (component.isPrimitiveType())
        bcg.generate_8_8((byte)0xbc, NewExpression.newArrayKind[component.typeKind]); // newarray
      else
        bcg.generate_8_16((byte)0xbd, bcg.constantPool.enterConstantPoolClass(component.getInternalName())); // anewarray
      for (int i = varargsFrom; i < args.length; i++) {
        bcg.generate_8((byte)0x59); // dup
        bcg.incOpStackHeight(1);
        IntConstantExpression.generateByteCodeIntConstant(bcg, i - varargsFrom);
        args[i].generateByteCode(bcg);
        bcg.generate_8(ArrayExpression.astore_opcode[component.typeKind]);
        // The store pops the array copy, the index and the value, and the value takes one or two
        // slots.
        bcg.decOpStackHeight(2 + BoxingExpression.slots(component));
      }
      slots++;
    }
    return slots;
  }

  /** Pushes the values of the captured variables the constructors of a local class take last. */
  static void generateCapturedArguments(ByteCodeGenerator bcg, RawClassSymbol cls) {
    for (MethodVariableSymbol v : MethodVariableExpression.getCapturedVariables(cls)) {
      MethodVariableExpression e = new MethodVariableExpression(0, v);
      // When the current class also captures v, the value is read through the current class's copy
      // instead of a local variable.
      if (MethodVariableExpression.getCapturedVariables(bcg.parser.currentClassSymbol).contains(v))
        e.capturedIn = bcg.parser.currentClassSymbol;
      e.generateByteCode(bcg);
    }
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    ConstantPool cp = bcg.constantPool;
    MethodSymbol m = method;
    // Constructor path: this(...), super(...) and new X(...) all end in invokespecial on <init> of
    // the target class.
    if ((flags & 3) != 0 || thisArgument != null && thisArgument.kind == EK_NEW && identifier == Identifier.initializerIdentifier) {
      RawClassSymbol target = receiverType.getClassSymbol();
      // The starting height is saved, so the stack can be reset after the call whatever number of
      // slots was pushed.
      int height = bcg.getOpStackHeight();
      if (thisArgument != null && thisArgument.kind == EK_NEW)
        thisArgument.generateByteCode(bcg); // new, dup, hidden outer instance
      else {
        RawClassSymbol current = bcg.parser.currentClassSymbol;
        // For an explicit constructor call the receiver is this in slot 0. An inner target with an
        // outer this also needs its enclosing instance. That instance comes from outerInstance if
        // given, else from slot 1 for this(...), or else through the outer-this field for
        // super(...).
        bcg.loadLocalVariable(current, (short)0);
        if (ClassFileWriter.hasOuterThis(target) && target.getOuterClass() != null) {
          if (outerInstance != null)
            outerInstance.generateByteCode(bcg);
          else if ((flags & 1) != 0)
            bcg.loadLocalVariable(target.getOuterClass(), (short)1);
          else
            bcg.generateOuterClassFieldAccessor(target.getOuterClass(), current, false);
        }
      }
      generateArguments(bcg);
      generateCapturedArguments(bcg, target);
      bcg.generate_8_16((byte)0xb7, cp.enterConstantPoolMethodRef(target.getInternalName(), Identifier.initializerIdentifier.name,
                                                                  ClassFileWriter.getMethodDescriptor(m)));
      // The height is reset to its start value; new X(...) then leaves one reference on the stack,
      // while this(...) and super(...) leave none.
      bcg.setOpStackHeight(height);
      if ((flags & 3) == 0)
        bcg.incOpStackHeight(1);
      if (thisArgument != null && thisArgument.kind == EK_NEW)
        cp.checkForOutOfPackageInnerClass(bcg.parser.currentClassSymbol, target);
      return;
    }
    boolean isStatic = (m.access & VariableExpression.ACC_STATIC) != 0;
    // A static call through an expression still evaluates that expression before the call.
    FieldExpression.generateDiscardedQualifier(bcg, discardedQualifier);
    if (!isStatic) {
      // An implicit receiver is generated from implicitOwner instead of from thisArgument
      // directly.
      if (implicitOwner != null)
        FieldExpression.generateReceiver(bcg, thisArgument, implicitOwner, null);
      else
        thisArgument.generateByteCode(bcg);
    }
    int slots = generateArguments(bcg);
    TypeSymbol receiver = thisArgument != null && !isStatic ? thisArgument.getType() : null;
    // the qualifying type (JLS 13.1): the erased receiver type, except for members of Object
    RawClassSymbol owner = receiverType != null ? receiverType.getClassSymbol() : null;
    // The declaring class is used instead when there is no receiver class, when the method is
    // declared in Object, or when it is not a member of the receiver's class.
    if (owner == null || m.definingClass == bcg.parser.javaLangObjectSymbol || !FieldExpression.isMemberOf(m.definingClass, owner))
      owner = m.definingClass;
    boolean arrayClone = receiver != null && receiver.isArrayType() && m.identifier == cloneIdentifier;
    // clone on an array names the array type itself as the owner.
    char[] ownerName = arrayClone ? receiver.getInternalName() : owner.getInternalName();
    byte opcode;
    short index;
    if (accessor != null) {
      // Accessors are called with invokestatic, and for an instance method the receiver counts as
      // an extra argument slot.
      opcode = (byte)0xb8;
      index = ClassFileWriter.accessorRef(cp, accessor);
      slots += isStatic ? 0 : 1;
    }
    else if (owner.isInterface() && !isStatic) {
      opcode = (byte)0xb9;
      index = cp.enterConstantPoolInterfaceMethodRef(ownerName, m.identifier.name, m.getSignature());
    }
    else {
      // invokestatic is used for static methods, and invokespecial for super calls and for private
      // methods (access bit 2) when the owner is the current class. Everything else uses
      // invokevirtual.
      opcode = isStatic ? (byte)0xb8 : superCall || (m.access & 2) != 0 && owner == bcg.parser.currentClassSymbol ? (byte)0xb7 : (byte)0xb6;
      index = cp.enterConstantPoolMethodRef(ownerName, m.identifier.name, m.getSignature());
    }
    // The number of stack slots the declared return value takes, passed to generateInvoke.
    int result = BoxingExpression.slots(m.returnType);
    if (identifier != Identifier.initializerIdentifier || (flags & 3) != 0)
      bcg.addLineNumber(pos); // javac marks each call with its line
    bcg.generateInvoke(opcode, index, slots, result);
    // When this node's type has typeKind 1, the returned value is popped, with pop2 for two slots.
    // Otherwise a reference result whose inferred type differs from the declared one gets a
    // checkcast, as when T get() is used as a String.
    if (result > 0 && getType().typeKind == 1) {
      bcg.generate_8(result == 2 ? (byte)0x58 : (byte)0x57); // pop2, pop
      bcg.decOpStackHeight(result);
    }
    else if (result > 0 && resultType.isReferenceType() && !resultType.equalTo(m.returnType))
      CastExpression.generateCheckcast(bcg, m.returnType, resultType);
  }
}
