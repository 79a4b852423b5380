package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class IntConstantExpression extends ConstantExpression
{
  IntConstantExpression(int pos, TypeSymbol type, int ival) {
    super(pos);
  }

  int ival;

  void setTypeExempt(TypeSymbol type) {
  }

  static void generateByteCodeIntConstant(ByteCodeGenerator bcg, int value) {
  }

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
