/*
 * Models the binary + operator in the expression tree. resolveAndCheck resolves both operands and
 * picks string concatenation when either side is the parser's String symbol, wrapping each side in
 * an AppendStringExpression. Otherwise it applies binary numeric promotion and converts both
 * operands to the promoted type. It then always calls foldExpression, which turns two constants
 * into one constant node. generateByteCode emits either a builder chain for strings or a single
 * add instruction chosen by the result's type class.
 */
package oracle.ojc.compiler;

final class PlusExpression extends NumericBinaryExpression
{
  PlusExpression(int pos, Expression leftOperand, Expression rightOperand) {
    super(EK_PLUS, pos, leftOperand, rightOperand);
  }

  /**
   * strictfp makes folded float and double sums use strict IEEE arithmetic, so they match the
   * runtime fadd and dadd results.
   */
  strictfp Expression foldExpression() {
    Expression leftOperand = this.leftOperand;
    Expression rightOperand = this.rightOperand;
    // Only a constant right operand triggers numeric folding; a constant left with a non-constant
    // right is left as is.
    if (rightOperand.kind == EK_CONSTANT) 
    {
      // Right operand is a constant; fold when the left one is constant too.
      byte typeClass = getType().typeClass;
      if (leftOperand.kind == EK_CONSTANT) 
      {
        switch (typeClass) {
        default:
          assert false;
        // Keeps the expression's own int-class type on the new constant, and the sum wraps like
        // Java int arithmetic: Integer.MAX_VALUE + 1 folds to Integer.MIN_VALUE.
        case 4:
          return new IntConstantExpression(pos, getType(), ((ConstantExpression)leftOperand).getIntConstValue() + 
                                                           ((ConstantExpression)rightOperand).getIntConstValue());
        case 8:
          return new LongConstantExpression(pos, ((LongConstantExpression)leftOperand).lval + ((LongConstantExpression)rightOperand).lval);
        case 16:
          return new FloatConstantExpression(pos, ((FloatConstantExpression)leftOperand).fval + ((FloatConstantExpression)rightOperand).fval);
        case 32:
          return new DoubleConstantExpression(pos, ((DoubleConstantExpression)leftOperand).dval + ((DoubleConstantExpression)rightOperand).dval);
        }
      } 
      else if (typeClass == 4 && ((ConstantExpression)rightOperand).getIntConstValue() == 0) {
        return leftOperand;
      }
    }
    else if (rightOperand.kind == EK_APPENDSTRING && leftOperand.kind == EK_APPENDSTRING)
    {
      // Concatenate two string constants at compile time.
      AppendStringExpression left = (AppendStringExpression)leftOperand;
      AppendStringExpression right = (AppendStringExpression)rightOperand;
      if (right.expr instanceof StringConstantExpression && left.expr instanceof StringConstantExpression)
      {
        StringConstantExpression leftString = (StringConstantExpression)left.expr;
        StringConstantExpression rightString = (StringConstantExpression)right.expr;
        // Joins the two literals' characters: "ab" + "c" gives a 3-char array with the left copied
        // at 0 and the right at index 2.
        char[] sval = new char[leftString.sval.length + rightString.sval.length];
        System.arraycopy(leftString.sval, 0, sval, 0, leftString.sval.length);
        System.arraycopy(rightString.sval, 0, sval, leftString.sval.length, rightString.sval.length);
        return new StringConstantExpression(pos, getType(), sval); 
      }
    }
    // Nothing folded, so the node itself stays in the tree.
    return this;
  }

  strictfp Expression resolveAndCheck(Parser parser) {
    Expression leftOperand = this.leftOperand;
    Expression rightOperand = this.rightOperand;

    // Resolution may return replacement nodes, so the locals are reassigned before any type is
    // read.
    leftOperand = leftOperand.resolveAndCheck(parser);
    rightOperand = rightOperand.resolveAndCheck(parser);

    TypeSymbol leftType = leftOperand.getType();
    TypeSymbol rightType = rightOperand.getType();

    TypeSymbol typeSymbol;
    RawClassSymbol stringSymbol = parser.javaLangStringSymbol;
    // A single String operand is enough: 1 + "x" is typed String, not numeric.
    if (leftType.equalTo(stringSymbol) || rightType.equalTo(stringSymbol)) 
    {
      typeSymbol = stringSymbol;
      // Operands already in append form are not wrapped a second time.
      if (leftOperand.kind != EK_APPENDSTRING)
        leftOperand = new AppendStringExpression(parser, leftOperand);
      // Written back to the fields because foldExpression reads the fields, not these locals.
      this.leftOperand = leftOperand;
      if (rightOperand.kind != EK_APPENDSTRING)
        rightOperand = new AppendStringExpression(parser, rightOperand);
      this.rightOperand = rightOperand;
      setType(typeSymbol);
    } else {
      typeSymbol = TypeSymbol.binaryNumericPromotion(parser, leftType, rightType);
      setType(typeSymbol);
      if (typeSymbol.isErroneous())
      {
        // The boolean tells the parser whether either operand type was already erroneous; the
        // shared error node replaces this expression.
        parser.error(Message.errorOperatorNotApplicable, this.pos, leftType.isErroneous() | rightType.isErroneous(), toString(), 
                     (leftType.errorName() + " " + Message.andString + " " + rightType.errorName()));
        return ErrorExpression.errorExpression;
      }
      // Both operands are promoted before folding, because foldExpression casts each constant to
      // the constant class of the result type.
      this.leftOperand = leftOperand.promoteType(parser, typeSymbol);
      this.rightOperand = rightOperand.promoteType(parser, typeSymbol);
    }
    return foldExpression();
  }

  void generateByteCode(ByteCodeGenerator code) {
    byte typeClass = getType().typeClass;
    // Type class 64 is the String result set in resolveAndCheck; the numeric classes take the else
    // branch.
    if (typeClass == 64) {
      ConstantPool constantPool = code.constantPool;
      // Inside an enclosing concatenation the builder is already on the stack, so a + b + c
      // appends to one builder instead of creating a new one.
      if (code.doingStringConcatenation)
      {
        leftOperand.generateByteCode(code);
        rightOperand.generateByteCode(code);
      } else {
        // The flag is saved and restored below so code generated after this expression is not
        // treated as part of a concatenation.
        boolean doingStringConcatenation = code.doingStringConcatenation;
        code.doingStringConcatenation = true;
        char[] stringBufferClassName;
        // Targets below 150 use StringBuffer; later targets use StringBuilder.
        if (code.parser.options.targetJDKVersion < 150)
          stringBufferClassName = Identifier.javaLangStringBufferInternal.name;
        else
          stringBufferClassName = Identifier.javaLangStringBuilderInternal.name;
        code.generate_8_16((byte) -69, constantPool.enterConstantPoolClass(stringBufferClassName)); // new
        code.generate_8((byte) 89); // dup
        // new and dup push two references; invokespecial consumes one, leaving the builder as the
        // only new stack entry.
        code.incOpStackHeight(2);
        code.generate_8_16((byte) -73, constantPool.enterConstantPoolMethodRef(stringBufferClassName, 
                           Identifier.initializerIdentifier.name, Identifier.voidMethodSignature.name)); // invokespecial
        code.decOpStackHeight(1);
        leftOperand.generateByteCode(code);
        rightOperand.generateByteCode(code);
        // toString replaces the builder with the String, for a net stack growth of one.
        code.generate_8_16((byte) -74, constantPool.enterConstantPoolMethodRef(stringBufferClassName, 
                           Identifier.toStringIdentifier.name, Identifier.javaLangStringMethodSignature.name)); // invokevirtual
        code.doingStringConcatenation = doingStringConcatenation;
      }
    } else {
      leftOperand.generateByteCode(code);
      rightOperand.generateByteCode(code);
      switch (typeClass) {
      default:
        assert false;
      case 4:
        // Each add pops two operands and pushes one; long and double values take two slots each,
        // so their adds shrink the stack by two.
        code.generate_8((byte) 96); // iadd
        code.decOpStackHeight(1);
        break;
      case 8:
        code.generate_8((byte) 97); // ladd
        code.decOpStackHeight(2);
        break;
      case 16:
        code.generate_8((byte) 98); // fadd
        code.decOpStackHeight(1);
        break;
      case 32:
        code.generate_8((byte) 99); // dadd
        code.decOpStackHeight(2);
        break;
      }
    }
  }

  /**
   * Returns string representation of this expression.
   * @return A string containing "+".
   */
  public String toString() {
    return "+";
  }
}
