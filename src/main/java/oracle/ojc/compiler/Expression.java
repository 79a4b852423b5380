/*
 * Base of the expression tree: each node carries a kind code from the EK_ constants, a compressed
 * source position and a type that stays null until setType runs. Checking goes through
 * resolveAndCheck, which returns the node to use in the caller's place, and code generation goes
 * through generateByteCode; the defaults here answer false, return this or trip an assertion.
 * promoteType applies assignment conversion and returns the node unchanged, a narrowed constant, a
 * boxing, unboxing or cast wrapper, or the shared ErrorExpression.errorExpression after reporting
 * an error. That shared node exists only between initializeExpressions and releaseExpressions.
 */
package oracle.ojc.compiler;

import java.util.BitSet;

abstract class Expression {
  static final byte EK_ERROR                        = 0;
  static final byte EK_IDENTIFIER                   = 1;
  static final byte EK_CONSTANT                     = 2;
  static final byte EK_ARRAY                        = 3;
  static final byte EK_INVOKE                       = 4;
  static final byte EK_ASSIGNMENT                   = 5;
  static final byte EK_ASSIGNMENT_PLUS              = 6;
  static final byte EK_ASSIGNMENT_MINUS             = 7;
  static final byte EK_ASSIGNMENT_MULTIPLY          = 8;
  static final byte EK_ASSIGNMENT_DIVIDE            = 9;
  static final byte EK_ASSIGNMENT_MODULO            = 10;
  static final byte EK_ASSIGNMENT_BIT_OR            = 11;
  static final byte EK_ASSIGNMENT_BIT_XOR           = 12;
  static final byte EK_ASSIGNMENT_BIT_AND           = 13;
  static final byte EK_ASSIGNMENT_SHIFT_LEFT        = 14;
  static final byte EK_ASSIGNMENT_SHIFT_RIGHT       = 15;
  static final byte EK_ASSIGNMENT_UNSIGNED_SHIFT_RIGHT		= 16;
  static final byte EK_LOGICAL_OR                   = 17;
  static final byte EK_LOGICAL_AND                  = 18;
  static final byte EK_BIT_OR                       = 19;
  static final byte EK_BIT_XOR                      = 20;
  static final byte EK_BIT_AND                      = 21;
  static final byte EK_EQUAL                        = 22;
  static final byte EK_NOT_EQUAL                    = 23;
  static final byte EK_LESS                         = 24;
  static final byte EK_GREATER                      = 25;
  static final byte EK_LESS_OR_EQUAL                = 26;
  static final byte EK_GREATER_OR_EQUAL             = 27;
  static final byte EK_INSTANCEOF                   = 28;
  static final byte EK_CONDITIONAL                  = 29;
  static final byte EK_SHIFT_LEFT                   = 30;
  static final byte EK_SHIFT_RIGHT                  = 31;
  static final byte EK_UNSIGNED_SHIFT_RIGHT		= 32;
  static final byte EK_PLUS                         = 33;
  static final byte EK_MINUS                        = 34;
  static final byte EK_MULTIPLY                     = 35;
  static final byte EK_DIVIDE                       = 36;
  static final byte EK_MODULO                       = 37;
  static final byte EK_UNARYPLUS                    = 38;
  static final byte EK_NEGATE                       = 39;
  static final byte EK_BIN_COMPLEMENT               = 40;
  static final byte EK_POST_INCREMENT               = 41;
  static final byte EK_POST_DECREMENT               = 42;
  static final byte EK_PRE_INCREMENT                = 43;
  static final byte EK_PRE_DECREMENT                = 44;
  static final byte EK_LOGICAL_NOT                  = 45;
  static final byte EK_CAST                         = 46;
  static final byte EK_NEW                          = 47;
  static final byte EK_CLASS                        = 48;
  static final byte EK_ARRAY_LENGTH                 = 49;
  static final byte EK_ARRAY_INITIALIZER            = 50;
  static final byte EK_APPENDSTRING                 = 51;
  static final byte EK_AUTOBOXING                   = 53;
  static final byte EK_AUTOUNBOXING                 = 54;

  static final byte EK_MAX                          = 55;

  /**
   * Indexed by kind, so the array is sized EK_MAX; only the kinds set in the block below are true,
   * and any other kind, such as EK_PLUS, reads as false.
   */
  private static boolean[] isStatementExpressionMap = new boolean[EK_MAX];
  static {
    isStatementExpressionMap[EK_INVOKE] = true;
    isStatementExpressionMap[EK_ASSIGNMENT] = true;
    isStatementExpressionMap[EK_ASSIGNMENT_PLUS] = true;
    isStatementExpressionMap[EK_ASSIGNMENT_MINUS] = true;
    isStatementExpressionMap[EK_ASSIGNMENT_MULTIPLY] = true;
    isStatementExpressionMap[EK_ASSIGNMENT_DIVIDE] = true;
    isStatementExpressionMap[EK_ASSIGNMENT_MODULO] = true;
    isStatementExpressionMap[EK_ASSIGNMENT_BIT_OR] = true;
    isStatementExpressionMap[EK_ASSIGNMENT_BIT_XOR] = true;
    isStatementExpressionMap[EK_ASSIGNMENT_BIT_AND] = true;
    isStatementExpressionMap[EK_ASSIGNMENT_SHIFT_LEFT] = true;
    isStatementExpressionMap[EK_ASSIGNMENT_SHIFT_RIGHT] = true;
    isStatementExpressionMap[EK_ASSIGNMENT_UNSIGNED_SHIFT_RIGHT] = true;
    isStatementExpressionMap[EK_POST_INCREMENT] = true;
    isStatementExpressionMap[EK_POST_DECREMENT] = true;
    isStatementExpressionMap[EK_PRE_INCREMENT] = true;
    isStatementExpressionMap[EK_PRE_DECREMENT] = true;
  }

  /**
   * One of the EK_ constants, fixed at construction and used to pick code paths, as promoteType
   * does with EK_CONSTANT.
   */
  final byte kind;
  final int pos; //compressed source code position

  /**
   * Private and null until set; ErrorExpression overrides setType to assert, so promoteType writes
   * this field directly on the CastExpression it builds.
   */
  private TypeSymbol type;

  /**
   * promoteType returns ErrorExpression.errorExpression, so this must run before any checking;
   * releaseExpressions sets both shared instances back to null.
   */
  static void initializeExpressions() {
    ErrorExpression.initializeStatics();
  }

  static void releaseExpressions() {
    ErrorExpression.releaseStatics();
  }
  
  short getAccess() {
    assert(false);
    return 0;
  }

  String errorName() {
    assert(false);
    return null;
  }

  final TypeSymbol getType() {
    return type;
  }

  void setType(TypeSymbol type) {
    this.type = type;
  }

  // constant expressions

  boolean isConstantBooleanExpression() {
    // By default no expression is a constant boolean; getConstantBooleanExpressionValue asserts
    // this test first, so callers must check before asking for the value.
    return false;
  }

  boolean getConstantBooleanExpressionValue() {
    assert(isConstantBooleanExpression());
    return false;
  }

  // logical expressions

  boolean isLogicalExpression() {
    // Default false; the two def-set getters below assert this and otherwise return null, so a
    // caller that skips the test gets null.
    return false;
  }

  // to be called on logical expressions only
  BitSet getLogicalExpressionTrueDefSet() {
    assert(isLogicalExpression());
    return null;
  }

  // to be called on logical expressions only
  BitSet getLogicalExpressionFalseDefSet() {
    assert(isLogicalExpression());
    return null;
  }

  /**
   * ExpressionStatement reports errorNotAnExpressionStatement when this is false and the kind is
   * not EK_ERROR; a kind of EK_MAX or above would index past the array.
   */
  static boolean isStatementExpression(byte kind) {
    return isStatementExpressionMap[kind];
  }

  Expression foldExpression() {
    return this;
  }

  Expression constantFolding() {
    return this;
  }

  /**
   * Returns the checked node, which may be a different object; callers must store the result, as
   * ExpressionStatement does with expr = expr.resolveAndCheck(parser).
   */
  abstract Expression resolveAndCheck(Parser parser);

  Expression resolveAndCheckReadBeforeWrite(Parser parser) {
    return resolveAndCheck(parser);
  }

  Expression resolveAndCheckWrite(Parser parser) {
    return resolveAndCheck(parser);
  }

  void markDefined(Parser parser) {
  }

  // take assignment context
  boolean takeAssignmentContext() {
    return false;
  }

  /**
   * The type is not set here; promoteType and generateByteCodeBranch read it, so setType must run
   * first.
   */
  Expression(byte kind, int pos) {
    this.kind = kind;
    this.pos = pos;
  }

  /**
   * Counts the class itself plus each superclass until getSuperClassSymbol yields null: a class
   * whose superclass has no superclass gives 2, and null gives 0.
   */
  private static int getHierarchyDepth(ClassSymbol type) {
    int depth = 0;

    while (type != null) {
      depth++;
      type = type.getSuperClassSymbol();
    }

    return depth;
  }

  /**
   * Returns javaLangObjectPcs when either side is not a class. Otherwise it lifts the deeper class
   * until both depths match, then walks both up in step until they are equal; for depths 4 and 2
   * the first class climbs twice before the joint walk starts.
   */
  static TypeSymbol findCommonSuperclass(Parser parser, TypeSymbol type1, TypeSymbol type2) {
    if (!type1.isClass() || !type2.isClass()) {
      return parser.javaLangObjectPcs;
    }
    else {
      ClassSymbol c1 = (ClassSymbol)type1;
      int            d1 = getHierarchyDepth(c1);
      ClassSymbol c2 = (ClassSymbol)type2;
      int            d2 = getHierarchyDepth(c2);
      int            td;
      ClassSymbol tcs;

      // Swap so c1 is the deeper (or equally deep) class and a single lifting loop suffices.
      if (d2 > d1) {
        td = d1;
        d1 = d2;
        d2 = td;
        tcs = c1;
        c1 = c2;
        c2 = tcs;
      }

      while (d1 > d2) {
        d1--;
        c1 = c1.getSuperClassSymbol();
      }

      // At equal depth both chains reach a shared ancestor at the same step, so one
      // getSuperClassSymbol call each per round keeps them aligned.
      while (!c1.equalTo(c2)) {
        c1 = c1.getSuperClassSymbol();
        c2 = c2.getSuperClassSymbol();
      }

      return c1;
    }
  }

  /**
   * Converts this expression to newType under the assignment rules, reporting errors at pos; the
   * caller must use the returned node, which is this, a new constant, a wrapper or
   * ErrorExpression.errorExpression.
   */
  Expression promoteType(Parser parser, TypeSymbol newType) {
    TypeSymbol oldType = this.type;
    if (oldType.equalTo(newType)) {
      return this;
    }

    byte newTypeKind = newType.typeKind;
    byte oldTypeKind = oldType.typeKind;

    // With an erroneous type on either side no message is issued and the node is returned
    // unchanged.
    if (newType.isErroneous() || oldType.isErroneous()) {
      return this;
    }

    TypeSymbol unboxedType = null;
    // Boxing and unboxing apply only when the source version is 150 or above; below it unboxedType
    // stays null, so a primitive meeting a class type is handled by the switch without any boxing.
    if (parser.options.sourceJDKVersion >= 150) {
      if (oldType.isPrimitiveType() && newType.isClass()) {
        // A supertype of the wrapper (Number, Object, Comparable<Integer>) keeps the source
        // primitive, so for example int boxes to its own wrapper.
        if (BoxingExpression.getPrimitiveType(parser, newType) == null && BoxingExpression.canBox(parser, oldType, newType)) {
          unboxedType = oldType;
        }
        else {
          // Otherwise unboxedType is the primitive that getPrimitiveType pairs with the target
          // class.
          unboxedType = BoxingExpression.getPrimitiveType(parser, newType);
        }
      }
      else if (newType.isPrimitiveType() && oldType.isReferenceType()) {
        // Reference to primitive: unboxedType is the primitive paired with the source class, which
        // case 10 of the switch checks against the target.
        unboxedType = BoxingExpression.getPrimitiveType(parser, oldType);
      }
    }
    // Boxing follows no widening (int boxes to Integer, never to Long); only a constant may narrow
    // to byte, char or short first.
    if (unboxedType != null && oldType.isPrimitiveType() && unboxedType.typeKind != oldTypeKind
        && (kind != EK_CONSTANT || unboxedType.typeKind > 5)) {
      // For example a non-constant int assigned to Long: unboxedType has kind 7, the int has kind
      // 6 and the expression is not a constant, so this fires; the int constant 5 assigned to Byte
      // passes, since byte is kind 3, and is narrowed below.
      parser.error(Message.errorIncompatibleTypes, pos, false, oldType.errorName(), newType.errorName());
      return ErrorExpression.errorExpression;
    }

    // JLS 5.2
    switch (oldTypeKind) {
      // This kind has no conversion here and always gives incompatible types.
      case 1:
        parser.error(Message.errorIncompatibleTypes, pos, false, oldType.errorName(), newType.errorName());
        return ErrorExpression.errorExpression;
      case 2: // boolean
        // Boolean only boxes to a target whose paired primitive is boolean; any other target is
        // incompatible.
        if (unboxedType == null || oldTypeKind != unboxedType.typeKind) {
          parser.error(Message.errorIncompatibleTypes, pos, false, oldType.errorName(), newType.errorName());
          return ErrorExpression.errorExpression;
        }
        return new AutoBoxingExpression(this, newType);
      case 3: // byte
        // When boxing, the check uses the wrapper's primitive kind instead of the class; without a
        // wrapper the target itself must be numeric.
        if (unboxedType != null && unboxedType.isNumericType()) {
          newTypeKind = unboxedType.typeKind;
        }
        else if (!newType.isNumericType()) {
          parser.error(Message.errorIncompatibleTypes, pos, false, oldType.errorName(), newType.errorName());
          return ErrorExpression.errorExpression;
        }

        // Narrowing, or byte to char (kind 4), which is never a widening; only a byte constant in
        // 0..127 survives, turned into a char constant, and every other case is a loss of
        // precision.
        if (TypeSymbol.isWider(oldTypeKind, newTypeKind) || newTypeKind == 4) {
          Expression expr;
          if (newTypeKind == 4 && kind == EK_CONSTANT) {
            int ival = ((IntConstantExpression)this).ival;

            // For example ival 100 becomes the char constant with code 100, boxed when the target
            // was a wrapper; -1 falls through to the error.
            if (0 <= ival && ival <= 127) {
              expr = new CharConstantExpression(pos, (char)ival);
              if (unboxedType != null) {
                return new AutoBoxingExpression(expr, newType);
              }
              return expr;
            }
          }

          parser.error(Message.errorLossOfPrecision, pos, false, oldType.errorName(), newType.errorName());
          return ErrorExpression.errorExpression;
        }

        // Widening primitive kinds: box now when the target is a wrapper, else break to the cast
        // at the end.
        if (unboxedType != null) {
          return new AutoBoxingExpression(this, newType);
        }
        break;
      case 4: // char
        if (unboxedType != null && unboxedType.isNumericType()) {
          newTypeKind = unboxedType.typeKind;
        }
        else if (!newType.isNumericType()) {
          parser.error(Message.errorIncompatibleTypes, pos, false, oldType.errorName(), newType.errorName());
          return ErrorExpression.errorExpression;
        }
        // char to byte or short is the narrowing case; only a constant that fits may pass.
        if (oldTypeKind != newTypeKind && TypeSymbol.isWiderOrSame(oldTypeKind, newTypeKind)) {
          if (kind == EK_CONSTANT) {
            CharConstantExpression charConstant = (CharConstantExpression)this;
            char cval = charConstant.cval;

            switch (newTypeKind) {
              case 3: // byte
                // Up to 0x7f fits in byte: a plain target gets a new IntConstantExpression of the
                // byte type, while a wrapper target boxes the char constant itself.
                if (cval <= 0x007f) {
                  if (unboxedType != null) {
                    return new AutoBoxingExpression(charConstant, newType);
                  }
                  else {
                    return new IntConstantExpression(pos, newType, cval);
                  }
                }
              break;
              case 5: // short
                if (cval <= Short.MAX_VALUE) {
                  if (unboxedType != null) {
                    return new AutoBoxingExpression(charConstant, newType);
                  }
                  else {
                    return new IntConstantExpression(pos, newType, cval);
                  }
                }
                break;
            }
          }
          parser.error(Message.errorLossOfPrecision, pos, false, oldType.errorName(), newType.errorName());
          return ErrorExpression.errorExpression;
        }

        if (unboxedType != null) {
          return new AutoBoxingExpression(this, newType);
        }
        break;
      case 5: // short
        if (unboxedType != null && unboxedType.isNumericType()) {
          newTypeKind = unboxedType.typeKind;
        }
        else if (!newType.isNumericType()) {
          parser.error(Message.errorIncompatibleTypes, pos, false, oldType.errorName(), newType.errorName());
          return ErrorExpression.errorExpression;
        }

        // short to byte or char narrows; a constant is accepted only within the target's range.
        if (oldTypeKind != newTypeKind && TypeSymbol.isWiderOrSame(oldTypeKind, newTypeKind)) {
          if (kind == EK_CONSTANT) {
            IntConstantExpression intConstant = (IntConstantExpression)this;
            int ival = intConstant.ival;

            switch (newTypeKind) {
              case 3: // byte
                // The existing constant node is retyped in place with setTypeExempt rather than
                // rebuilt, so the constant 100 stays the same object, now typed byte.
                if (-128 <= ival && ival <= 127) {
                  intConstant.setTypeExempt(TypeSymbol.byteSymbol);
                  if (unboxedType != null) {
                    return new AutoBoxingExpression(intConstant, newType);
                  }
                  else {
                    return intConstant;
                  }
                }
                break;
              case 4: // char
                // Negative shorts have no char value, and the upper bound is the short maximum
                // 0x7fff.
                if (0 <= ival && ival <= 0x7fff) {
                  Expression charConstant = new CharConstantExpression(intConstant.pos, (char)ival);
                  if (unboxedType != null) {
                    return new AutoBoxingExpression(charConstant, newType);
                  }
                  else {
                    return charConstant;
                  }
                }
                break;
            }
          }
          parser.error(Message.errorLossOfPrecision, pos, false, oldType.errorName(), newType.errorName());
          return ErrorExpression.errorExpression;
        }

        if (unboxedType != null) {
          return new AutoBoxingExpression(this, newType);
        }
        break;
      case 6: // int
        if (unboxedType != null && unboxedType.isNumericType()) {
          newTypeKind = unboxedType.typeKind;
        }
        else if (!newType.isNumericType()) {
          parser.error(Message.errorIncompatibleTypes, pos, false, oldType.errorName(), newType.errorName());
          return ErrorExpression.errorExpression;
        }

        // int narrowing: a constant in range is retyped to byte or short in place, or rebuilt as a
        // char constant; 200 passes for short but fails for byte with loss of precision, as does
        // any non-constant int.
        if (TypeSymbol.isWider(oldTypeKind, newTypeKind)) {
          if (kind == EK_CONSTANT) {
            IntConstantExpression intConstant = (IntConstantExpression)this;
            int ival = intConstant.ival;

            switch (newTypeKind) {
              case 3: // byte
                if (-128 <= ival && ival <= 127) {
                  intConstant.setTypeExempt(TypeSymbol.byteSymbol);
                  if (unboxedType != null) {
                    return new AutoBoxingExpression(intConstant, newType);
                  }
                  else {
                    return intConstant;
                  }
                }
                break;
              case 5: // short
                if ((-32768) <= ival && ival <= 32767) {
                  intConstant.setTypeExempt(TypeSymbol.shortSymbol);
                  if (unboxedType != null) {
                    return new AutoBoxingExpression(intConstant, newType);
                  }
                  else {
                    return intConstant;
                  }
                }
                break;
              case 4: // char
                // 0..0xffff is the full char range, so -1 or 65536 is a loss of precision.
                if (0 <= ival && ival <= 0xffff) {
                  Expression charConstant = new CharConstantExpression(intConstant.pos, (char)ival);
                  if (unboxedType != null) {
                    return new AutoBoxingExpression(charConstant, newType);
                  }
                  else {
                    return charConstant;
                  }
                }
                break;
            }
          }

          parser.error(Message.errorLossOfPrecision, pos, false, oldType.errorName(), newType.errorName());
          return ErrorExpression.errorExpression;
        }

        if (unboxedType != null) {
          return new AutoBoxingExpression(this, newType);
        }
        break;
      case 7: // long
        if (unboxedType != null && unboxedType.isNumericType()) {
          newTypeKind = unboxedType.typeKind;
        }
        else if (!newType.isNumericType()) {
          parser.error(Message.errorIncompatibleTypes, pos, false, oldType.errorName(), newType.errorName());
          return ErrorExpression.errorExpression;
        }

        // Unlike int, a long constant is never narrowed: even the constant 1 assigned to int is a
        // loss of precision.
        if (TypeSymbol.isWider(oldTypeKind, newTypeKind)) {
          parser.error(Message.errorLossOfPrecision, pos, false, oldType.errorName(), newType.errorName());
          return ErrorExpression.errorExpression;
        }

        if (unboxedType != null) {
          return new AutoBoxingExpression(this, newType);
        }
        break;
      case 8: // float
        if (unboxedType != null && unboxedType.isNumericType()) {
          newTypeKind = unboxedType.typeKind;
        }
        else if (!newType.isNumericType()) {
          parser.error(Message.errorIncompatibleTypes, pos, false, oldType.errorName(), newType.errorName());
          return ErrorExpression.errorExpression;
        }

        if (TypeSymbol.isWider(oldTypeKind, newTypeKind)) {
          parser.error(Message.errorLossOfPrecision, pos, false, oldType.errorName(), newType.errorName());
          return ErrorExpression.errorExpression;
        }

        if (unboxedType != null) {
          return new AutoBoxingExpression(this, newType);
        }
        break;
      case 9: // double
        // double boxes only to its own wrapper; a plain double target was returned at the top, so
        // any other target is an error, worded by whether it is numeric.
        if (unboxedType != null && oldTypeKind == unboxedType.typeKind) {
          return new AutoBoxingExpression(this, newType);
        }

        if (!newType.isNumericType()) {
          parser.error(Message.errorIncompatibleTypes, pos, false, oldType.errorName(), newType.errorName());
        }
        else {
          parser.error(Message.errorLossOfPrecision, pos, false, oldType.errorName(), newType.errorName());
        }
        return ErrorExpression.errorExpression;
      case 10:
        // reference type converted to a primitive type by unboxing
        if (unboxedType != null) {
          // The unboxed primitive differs from the target: a boolean wrapper never converts, a
          // byte wrapper never reaches char, and otherwise isWider(unboxed kind, target kind)
          // being true makes it incompatible; so Boolean to int always fails.
          if (unboxedType.typeKind != newTypeKind) {
            switch (unboxedType.typeKind) {
              case 2: // boolean
                parser.error(Message.errorIncompatibleTypes, pos, false, oldType.errorName(), newType.errorName());
                return ErrorExpression.errorExpression;
              case 3: // byte
                if (newTypeKind == 4) {
                  parser.error(Message.errorIncompatibleTypes, pos, false, oldType.errorName(), newType.errorName());
                  return ErrorExpression.errorExpression;
                }
                break;
              default:
                if (TypeSymbol.isWider(unboxedType.typeKind, newTypeKind)) {
                  parser.error(Message.errorIncompatibleTypes, pos, false, oldType.errorName(), newType.errorName());
                  return ErrorExpression.errorExpression;
                }
                break;
            }
          }
          return new AutoUnboxingExpression(this, newType);
        }
        // fall through
      case 11:
        // Reached for kind 11 and for kind 10 without an unboxed primitive. The null type on
        // either side and an Object target return the node unchanged; another reference target
        // needs isCastCompatible, and a non-reference target is incompatible.
        if (oldType != ReferenceTypeSymbol.nullTypeSymbol && newType != ReferenceTypeSymbol.nullTypeSymbol) {
          if (newType.equalTo(parser.javaLangObjectSymbol)) {
            return this;
          }
          else if (newType instanceof ReferenceTypeSymbol) {
            // both old/newType are ReferenceTypeSymbols
            if (!((ReferenceTypeSymbol)oldType).isCastCompatible(parser, (ReferenceTypeSymbol)newType)) {
              parser.error(Message.errorIncompatibleTypes, pos, false, oldType.errorName(), newType.errorName());
              return ErrorExpression.errorExpression;
            }
            else {
              return this;
            }
          }
          else {
            parser.error(Message.errorIncompatibleTypes, pos, false, oldType.errorName(), newType.errorName());
            return ErrorExpression.errorExpression;
          }
        }
        else {
          return this;
        }
      default:
        assert(false);
        parser.error(Message.errorIncompatibleTypes, pos, false, oldType.errorName(), newType.errorName());
        return ErrorExpression.errorExpression;
    }

    Expression expr;
    // Only targets that passed the narrowing checks without boxing reach here. A numeric constant
    // goes to castNumericConstant, for example the int constant 3 assigned to long; any other
    // expression, such as an int variable assigned to long, is wrapped in a CastExpression whose
    // type field is set directly.
    if (kind == EK_CONSTANT && oldType.isNumericType()) {
      expr = CastExpression.castNumericConstant(this, newType, false);
    }
    else {
      expr = new CastExpression(pos, this, newType);
      expr.type = newType;
    }

    return expr;
  }

  abstract void generateByteCode(ByteCodeGenerator bcg);

  /**
   * Both defaults trip the assertion, so these may be called only on subclasses that override
   * them.
   */
  void generateByteCodeReadBeforeWrite(ByteCodeGenerator bcg, boolean belowBuffer) {
    assert(false); //should never be called
  }

  void generateByteCodeWrite(ByteCodeGenerator bcg) {
    assert(false); // should never be called
  }

  // to be called on expressions with type boolean only ...
  void generateByteCodeBranch(ByteCodeGenerator bcg, Label label, boolean conditionValue) {
    // This emits the value and then jumps to label when it is not conditionValue, as the other
    // forms do: ifeq jumps when the value is 0 (false), so conditionValue true uses ifeq. The
    // tested value is consumed, which is why the stack height drops by one.
    assert(type.typeKind == 2); // boolean

    generateByteCode(bcg);
    if (conditionValue) {
      bcg.generateBranch_ifeq(label);
    }
    else {
      bcg.generateBranch_ifne(label);
    }
    bcg.decOpStackHeight(1);
  }

}
