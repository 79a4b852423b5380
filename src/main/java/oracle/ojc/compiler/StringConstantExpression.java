package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class StringConstantExpression extends ConstantExpression
{
  StringConstantExpression(int pos, TypeSymbol type, char[] sval) {
    super(pos);
  }

  char[] sval;

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
