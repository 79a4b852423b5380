package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class LongConstantExpression extends ConstantExpression
{
  LongConstantExpression(int pos, long lval) {
    super(pos);
  }

  long lval;

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
