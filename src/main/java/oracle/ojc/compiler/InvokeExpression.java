package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class InvokeExpression extends Expression
{
  int flags;

  MethodSymbol method;

  Expression thisArgument;

  static TypeSymbol computeLeastUpperBound(Parser parser, ClassSymbol type1, ClassSymbol type2) {
    return null;
  }

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }

  Identifier identifier;
  ExpressionList arguments;

  /**
   * thisArgument is the qualifier (null when unqualified, a NewExpression for new X(...)); flags
   * 1 and 2 mark this(...) and super(...).
   */
  InvokeExpression(int pos, Expression thisArgument, Identifier identifier, ExpressionList arguments, int flags) {
    super(EK_INVOKE, pos);
    this.thisArgument = thisArgument;
    this.identifier = identifier;
    this.arguments = arguments;
    this.flags = flags;
  }
}
