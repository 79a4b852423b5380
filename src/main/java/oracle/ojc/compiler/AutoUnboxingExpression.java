package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class AutoUnboxingExpression extends BoxingExpression
{
  AutoUnboxingExpression(Expression expr, TypeSymbol primitiveType) {
    super(EK_AUTOUNBOXING, expr);
  }

  static void generateByteCode(ByteCodeGenerator bcg, TypeSymbol boxedType, TypeSymbol primitiveType) {
  }

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
