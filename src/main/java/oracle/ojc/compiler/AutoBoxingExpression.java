package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class AutoBoxingExpression extends BoxingExpression
{
  AutoBoxingExpression(Expression expr, TypeSymbol boxedType) {
    super(EK_AUTOBOXING, expr);
  }

  static void generateByteCode(ByteCodeGenerator bcg, TypeSymbol primitiveType, TypeSymbol boxedType) {
  }

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
