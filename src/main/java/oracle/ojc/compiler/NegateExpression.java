/*
 * Implements unary minus. resolveAndCheck resolves the operand and accepts a numeric type or, from
 * source level 150, a reference type that unboxes to a numeric primitive. It then applies unary
 * numeric promotion, stores the promoted operand and calls foldExpression. foldExpression turns a
 * constant operand into a new negated constant. generateByteCode emits the operand and then one
 * negation opcode chosen by the promoted type class.
 */
package oracle.ojc.compiler;

/**
 * A <code>NegateExpression</code> is the unary minus operator.
 */
final class NegateExpression extends UnaryExpression
{
  /**
   * Constructor
   */
  NegateExpression(int pos, Expression operand)
  {
    super(EK_NEGATE, pos, operand);
  }
  
  /**
   * Return a reduced version of this Expression.
   */
  Expression foldExpression()
  {
    Expression operand = this.operand;
    
    // Only constants fold; any other operand leaves the node unchanged. resolveAndCheck has
    // already set the operand to the promoted type, so its type class is int, long, float or
    // double.
    if (operand.kind == EK_CONSTANT)
    {
      long longVal;  
      switch(operand.getType().typeClass)
      {
        // The int case leaves the switch and uses the shared int path below, which reads the value
        // through getIntConstValue.
        case 4:    // int
          break;
          
        case 8:    // long
          longVal = ((LongConstantExpression)operand).lval;
          return new LongConstantExpression(pos, -longVal);

        case 16:   // float
          float floatVal = ((FloatConstantExpression)operand).fval;
          return new FloatConstantExpression(pos, -floatVal);
          
        case 32:   // double
          double doubleVal = ((DoubleConstantExpression)operand).dval;
          return new DoubleConstantExpression(pos, -doubleVal);
          
        default:
          assert false;
          break;
      }
      int intVal = ((ConstantExpression)operand).getIntConstValue();
      // Java int negation wraps, so folding -(-2147483648) gives -2147483648, the same value the
      // runtime negation would give.
      return new IntConstantExpression(pos, getType(), -intVal);

    }
    return this;
  }

  /**
   * Type check
   */
  Expression resolveAndCheck(Parser parser)
  {
    Expression operand = this.operand.resolveAndCheck(parser);
    TypeSymbol type = operand.getType();
    if (!type.isNumericType())
    {
      if( (parser.options.sourceJDKVersion >= 150) && 
          ((type).isReferenceType()) )
      {
        // Numeric operations on boxed numeric types
        TypeSymbol primitiveType = 
        BoxingExpression.getPrimitiveType(parser, type);

        if( (primitiveType == null) || 
          (primitiveType).isNumericType() == false)
        {
          parser.error(Message.errorOperatorNotApplicable, pos, 
                       (type).isErroneous(), 
                       toString(), (type).errorName());
          return ErrorExpression.errorExpression;
        }
      }
      else
      {
        parser.error(Message.errorOperatorNotApplicable, pos, type.isErroneous(), 
                     toString(), type.errorName());
        return ErrorExpression.errorExpression;
      }
    }
    
    TypeSymbol pType = TypeSymbol.unaryNumericPromotion(parser, type);
    setType(pType);
    // The operand must be promoted before folding, because foldExpression and generateByteCode
    // both read this.operand.
    this.operand = operand.promoteType(parser, pType);      
    
    return foldExpression();
  }
    
  /**
   * Generate byte code
   */
  void generateByteCode(ByteCodeGenerator codeGen)
  {
    operand.generateByteCode(codeGen);  // generate operand

    switch(getType().typeClass)          // generate opcode
    {
      // With assertions disabled, an unexpected type class falls through and is negated as int.
      default:
        assert false;
        // falls through: negate as int

      case 4:    // int
        codeGen.generate_8((byte)0x74);
        break;      

      case 8:    // long
        codeGen.generate_8((byte)0x75);
        break;      

      case 16:   // float
        codeGen.generate_8((byte)0x76);
        break;      

      case 32:   // double
        codeGen.generate_8((byte)0x77);
        break;      
    }
  }


  /**
   * print function
   */
  public String toString()
  {
    return "-";
  }
}
