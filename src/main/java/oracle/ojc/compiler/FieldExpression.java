/*
 * Represents a field read or write. check resolves the field's type against the receiver and
 * reports access, deprecation and final-assignment errors. It also replaces reads of constant
 * finals with constant expressions and picks synthetic accessors. The generate methods then emit
 * getfield/getstatic or putfield/putstatic, or calls to those accessors. check must run before any
 * generate method, since the accessor fields it sets decide which instructions are emitted.
 * constantInitializer may resolve another field's initializer out of turn and uses a shared static
 * set to stop cycles among constant fields.
 */
package oracle.ojc.compiler;

import java.util.HashSet;

/** A field access; thisArgument is the receiver (null for a static field), qualification the Type of Type.field. */
class FieldExpression extends VariableExpression
{
  Symbol field;

  Expression thisArgument;

  ClassSymbol qualification;

  /** The qualifier expression of a static field read, evaluated for its side effects only. */
  Expression discardedQualifier;

  /** Synthetic accessors of a private or protected field out of reach (ClassFileWriter.accessor). */
  MethodSymbol readAccessor, writeAccessor;

  FieldExpression(int pos) {
    super(pos);
  }

  FieldExpression(int pos, FieldSymbol field, Expression thisArgument, ClassSymbol qualification) {
    super(pos);
    this.field = field;
    this.thisArgument = thisArgument;
    this.qualification = qualification;
  }

  String errorName() {
    return field.identifier.toString();
  }

  private boolean isStatic() {
    return (field.access & ACC_STATIC) != 0;
  }

  Expression resolveAndCheck(Parser parser) {
    return check(parser, NameExpression.READ);
  }

  Expression resolveAndCheckWrite(Parser parser) {
    return check(parser, NameExpression.WRITE);
  }

  Expression resolveAndCheckReadBeforeWrite(Parser parser) {
    return check(parser, NameExpression.READ | NameExpression.WRITE);
  }

  /** Computes the type, reports writes to final fields and folds constant variables. */
  Expression check(Parser parser, int mode) {
    boolean write = (mode & NameExpression.WRITE) != 0;
    FieldSymbol f = (FieldSymbol)field;
    if (f.definingClass != null)
      f.definingClass.ensureMembers(); // field types of a class met first here
    TypeSymbol type = f.type;
    // For an instance field, the type is taken as seen through the receiver's type, so a field
    // declared with a type variable gets the receiver's type argument. For an implicit this, the
    // loop walks outward from the current class until it finds a this-type that has the defining
    // class as a supertype, or runs out of classes.
    if (!isStatic() && thisArgument != null && thisArgument.getType() instanceof ClassSymbol) {
      ClassSymbol r = (ClassSymbol)thisArgument.getType();
      RawClassSymbol c = r.getClassSymbol(); // an implicit this: the enclosing class that has f
      while (thisArgument instanceof ThisExpression && c != null && RawClassSymbol.asSuper(r, f.definingClass) == null && (c = c.getOuterClass()) != null)
        r = c.getThisType();
      TypeSymbol t = f.getType(r);
      if (t != null)
        type = t;
    }
    setType(type);
    // The reported kind follows the access bits: private is tested first, then protected, and
    // anything else is reported as package.
    if (f.definingClass != null && parser.currentClassSymbol != null
        && !RawClassSymbol.isMemberAccessible(f.access, f.definingClass, parser.currentClassSymbol))
      parser.error(Message.errorAccessError, pos, false, errorName(), (f.access & 2) != 0 ? "private" : (f.access & 4) != 0 ? "protected" : "package",
                   Message.inString + " " + f.definingClass.errorName());
    // Uses within the same top-level class get no deprecation warning.
    if (f.isDeprecated() && f.definingClass != null && f.definingClass.getTopLevelClass() != parser.currentClassSymbol.getTopLevelClass())
      parser.warning(f, Message.warningIsDeprecated, pos, errorName());
    if (write) {
      // A compound assignment both reads and writes, so it needs both accessors, while a plain
      // write needs only the writer. Writes are never folded into constants.
      if ((mode & NameExpression.READ) != 0)
        readAccessor = ClassFileWriter.accessor(parser, f, f.definingClass, parser.currentClassSymbol, 0);
      writeAccessor = ClassFileWriter.accessor(parser, f, f.definingClass, parser.currentClassSymbol, 1);
      if ((f.access & ACC_FINAL) != 0 && !mayAssignFinal(parser, f))
        parser.error(Message.errorFinalCannotBeAssigned, pos, false, errorName());
      return this;
    }
    // Only a read with no discarded qualifier, and with no receiver or a this receiver, may fold,
    // so that no evaluation is dropped. constantValue returns a copy placed at this expression's
    // position and converted to the expression's type, or null.
    if ((f.access & ACC_FINAL) != 0 && (f.flags & 0x8004) != 0x8004 && discardedQualifier == null
        && (thisArgument == null || thisArgument instanceof ThisExpression)) {
      Expression constant = ConstantExpression.constantValue(constantInitializer(parser, f), type, pos);
      if (constant != null)
        return constant;
    }
    // Reached when no constant was produced; a null accessor leaves the direct getfield/getstatic
    // in generateGet.
    readAccessor = ClassFileWriter.accessor(parser, f, f.definingClass, parser.currentClassSymbol, 0);
    return this;
  }

  /** A blank final may be assigned as f or this.f in its class's initializers and constructors. */
  private boolean mayAssignFinal(Parser parser, FieldSymbol f) {
    // Rejects fields declared in another class. Fields with an initializer are also rejected,
    // unless both of the tested flag bits are set.
    if (f.initializer != null && (f.flags & 0x8004) != 0x8004 || f.definingClass != parser.currentClassSymbol)
      return false;
    // The receiver must be absent or a plain this, not an outer-qualified this.
    if (thisArgument != null && !(thisArgument instanceof ThisExpression && ((ThisExpression)thisArgument).outerClassSymbol == null))
      return false;
    MethodSymbol m = parser.currentMethodSymbol;
    // With no current method (a field initializer or an initializer block), this test passes.
    // Otherwise an instance field needs a constructor and a static field needs the class
    // initializer.
    if (m != null && !(isStatic() ? m.isClassInitializer() : m.isConstructor()))
      return false;
    // A bit already set in posSet means the field may have been assigned before, as with a second
    // assignment in the same constructor. That is an error unless data-flow checking is suspended.
    return parser.posSet == null || !parser.posSet.get(f.index) || parser.suspendDataFlowChecking;
  }

  void markDefined(Parser parser) {
    FieldSymbol f = (FieldSymbol)field;
    // Only fields of the current class are tracked in the data-flow sets, by their index.
    if (f.definingClass == parser.currentClassSymbol) {
      if (parser.defSet != null)
        parser.defSet.set(f.index);
      if (parser.posSet != null)
        parser.posSet.set(f.index);
    }
  }

  /**
   * Holds the fields whose initializers are being resolved right now. The set is shared by all
   * threads and guarded by synchronizing on it; a field met again while it is in the set is part
   * of a cycle.
   */
  private static HashSet<FieldSymbol> resolving = new HashSet<FieldSymbol>();

  /** The initializer of a final field when it may be a constant (resolved here if not checked yet). */
  static Expression constantInitializer(Parser parser, FieldSymbol f) {
    Expression init = f.initializer;
    // Returns the initializer unchanged when it is absent, already a constant, or unable to be
    // constant, when its class has no declaration, or when the field is neither primitive nor
    // String.
    if (init == null || init.kind == EK_CONSTANT || !mayBeConstant(init) || f.definingClass == null
        || f.definingClass.cd == null || !(f.type.isPrimitiveType() || f.type.equalTo(parser.javaLangStringSymbol)))
      return init;
    synchronized (resolving) {
      // Breaks cycles. For example, with final int A = B + 1; final int B = A; resolving A
      // resolves B, which asks for A again and gets null, so B's initializer does not fold and
      // neither does A's.
      if (!resolving.add(f))
        return null;
    }
    // All parser state that resolution reads or changes is saved here and restored in finally.
    // This out-of-turn resolution therefore leaves the caller's context as it was, even when it
    // throws.
    RawClassSymbol savedClass = parser.currentClassSymbol;
    MethodSymbol savedMethod = parser.currentMethodSymbol;
    FieldSymbol savedField = parser.currentFieldSymbol;
    Scope savedScope = parser.currentScope;
    TypeSymbol savedContext = parser.assignmentContext;
    boolean savedSuspend = parser.suspendDataFlowChecking;
    java.util.BitSet savedDef = parser.defSet, savedPos = parser.posSet, savedUse = parser.useSet;
    try {
      parser.currentClassSymbol = f.definingClass;
      parser.currentMethodSymbol = null;
      parser.currentFieldSymbol = f;
      parser.currentScope = f.definingClass.getClassScope();
      parser.assignmentContext = null;
      // Fresh data-flow sets, with checking suspended, keep this resolution from reporting or
      // recording definite-assignment facts.
      parser.suspendDataFlowChecking = true;
      parser.defSet = new java.util.BitSet();
      parser.posSet = new java.util.BitSet();
      parser.useSet = new java.util.BitSet();
      Expression e = init.resolveAndCheck(parser);
      if (e.kind == EK_CONSTANT && !(e instanceof NullConstantExpression)) {
        // The promoted constant replaces the initializer, so later calls return it at once through
        // the early check.
        e = e.promoteType(parser, f.type);
        if (e.kind == EK_CONSTANT)
          f.initializer = e;
      }
      return e;
    }
    finally {
      parser.currentClassSymbol = savedClass;
      parser.currentMethodSymbol = savedMethod;
      parser.currentFieldSymbol = savedField;
      parser.currentScope = savedScope;
      parser.assignmentContext = savedContext;
      parser.suspendDataFlowChecking = savedSuspend;
      parser.defSet = savedDef;
      parser.posSet = savedPos;
      parser.useSet = savedUse;
      synchronized (resolving) {
        resolving.remove(f);
      }
    }
  }

  /** Only literals, names, casts and operators without side effects can make a constant. */
  static boolean mayBeConstant(Expression e) {
    // An absent qualifier does not prevent a constant.
    if (e == null)
      return true;
    if (e.kind == EK_CONSTANT)
      return true;
    if (e instanceof NameExpression)
      return mayBeConstant(((NameExpression)e).qualifier);
    if (e instanceof CastExpression)
      return mayBeConstant(((CastExpression)e).expr);
    if (e instanceof ConditionalExpression)
      return mayBeConstant(((ConditionalExpression)e).condition) && mayBeConstant(((ConditionalExpression)e).trueExpr)
        && mayBeConstant(((ConditionalExpression)e).falseExpr);
    // Binary operator kinds in this range qualify, except instanceof. Calls, assignments,
    // increments, object creation and everything else not listed return false.
    if (e instanceof BinaryExpression && e.kind >= EK_LOGICAL_OR && e.kind <= EK_MODULO && e.kind != EK_INSTANCEOF)
      return mayBeConstant(((BinaryExpression)e).leftOperand) && mayBeConstant(((BinaryExpression)e).rightOperand);
    if (e instanceof UnaryExpression && !(e instanceof IncrementExpression))
      return mayBeConstant(((UnaryExpression)e).operand);
    return false;
  }

  /** Pushes the object whose field is accessed (as AssignmentExpression does before a write). */
  private void generateReceiver(ByteCodeGenerator bcg) {
    generateReceiver(bcg, thisArgument, ((FieldSymbol)field).definingClass, qualification);
  }

  /** Pushes the receiver of a member of memberClass (an enclosing instance through this$0). */
  static void generateReceiver(ByteCodeGenerator bcg, Expression receiver, RawClassSymbol memberClass, ClassSymbol qualification) {
    RawClassSymbol classSymbol = memberClass;
    if (receiver != null) {
      classSymbol = ((ClassSymbol)receiver.getType()).getClassSymbol();
      // The receiver is pushed unless the code is inside a constructor of an inner class and the
      // member does not belong to the receiver's class. In that case, and whenever an inner class
      // lacks the member, the enclosing instance is reached through
      // generateOuterClassFieldAccessor.
      if (!(bcg.methodSymbol.isConstructor() && classSymbol.isInnerClass()) || isMemberOf(memberClass, classSymbol))
        receiver.generateByteCode(bcg);
    }
    else if (qualification != null)
      classSymbol = qualification.getClassSymbol();
    if (classSymbol.isInnerClass() && !isMemberOf(memberClass, classSymbol))
      bcg.generateOuterClassFieldAccessor(memberClass, classSymbol, false);
  }

  /** memberClass is cls, one of its superclasses or one of its interfaces. */
  static boolean isMemberOf(RawClassSymbol memberClass, RawClassSymbol cls) {
    return memberClass.equalTo(cls) || memberClass.isSuperclass(cls) || memberClass.isInterface() && cls.implementsInterface(memberClass);
  }

  private short fieldRef(ByteCodeGenerator bcg) {
    FieldSymbol f = (FieldSymbol)field;
    // the qualifying type (JLS 13.1): the qualifier's type, else the (enclosing) class that has the field
    RawClassSymbol c = qualification != null ? qualification.getClassSymbol()
      : thisArgument != null ? ((ClassSymbol)thisArgument.getType()).getClassSymbol() : bcg.parser.currentClassSymbol;
    while (c != null && !isMemberOf(f.definingClass, c))
      c = c.getOuterClass();
    return bcg.constantPool.enterConstantPoolFieldRef((c != null ? c : f.definingClass).getInternalName(), f.identifier.name, f.type.getSignature());
  }

  private void generateGet(ByteCodeGenerator bcg) {
    FieldSymbol f = (FieldSymbol)field;
    if (readAccessor != null)
      bcg.generateInvoke((byte)0xb8, ClassFileWriter.accessorRef(bcg.constantPool, readAccessor), isStatic() ? 0 : 1, BoxingExpression.slots(f.type));
    else {
      bcg.generate_8_16(isStatic() ? (byte)0xb2 : (byte)0xb4, fieldRef(bcg)); // getstatic, getfield
      // getfield consumes the receiver, and the loaded value takes BoxingExpression.slots of the
      // field type.
      bcg.decOpStackHeight(isStatic() ? 0 : 1);
      bcg.incOpStackHeight(BoxingExpression.slots(f.type));
    }
    // When check gave a reference type other than the declared field type, for example through a
    // receiver's type argument, a checkcast converts the loaded value.
    if (getType().isReferenceType() && !getType().equalTo(f.type))
      CastExpression.generateCheckcast(bcg, f.type, getType());
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    generateDiscardedQualifier(bcg);
    // Order: first the qualifier's side effects, then the receiver, then the load.
    if (!isStatic())
      generateReceiver(bcg);
    generateGet(bcg);
  }

  /** Evaluates the qualifier of a static field for its side effects (also before a write). */
  void generateDiscardedQualifier(ByteCodeGenerator bcg) {
    generateDiscardedQualifier(bcg, discardedQualifier);
  }

  /** Evaluates qualifier (if any) and pops its value; InvokeExpression uses it for static methods too. */
  static void generateDiscardedQualifier(ByteCodeGenerator bcg, Expression qualifier) {
    if (qualifier != null) {
      qualifier.generateByteCode(bcg);
      bcg.generate_8((byte)0x57); // pop
      bcg.decOpStackHeight(1);
    }
  }

  void generateByteCodeReadBeforeWrite(ByteCodeGenerator bcg, boolean belowBuffer) {
    generateDiscardedQualifier(bcg);
    if (!isStatic()) {
      generateReceiver(bcg);
      // The receiver is duplicated so that one copy feeds the read and the other stays for the
      // later write.
      bcg.generate_8(belowBuffer ? (byte)0x5a : (byte)0x59); // dup_x1 (below the buffer), dup
      bcg.incOpStackHeight(1);
    }
    generateGet(bcg);
  }

  void generateByteCodeWrite(ByteCodeGenerator bcg) {
    FieldSymbol f = (FieldSymbol)field;
    if (writeAccessor != null)
      bcg.generate_8_16((byte)0xb8, ClassFileWriter.accessorRef(bcg.constantPool, writeAccessor));
    else
      bcg.generate_8_16(isStatic() ? (byte)0xb3 : (byte)0xb5, fieldRef(bcg)); // putstatic, putfield
    // Expects the receiver (for instance fields) and the value to be on the stack already; both
    // are consumed, and the value counts as BoxingExpression.slots of the field type.
    bcg.decOpStackHeight(BoxingExpression.slots(f.type) + (isStatic() ? 0 : 1));
  }
}
