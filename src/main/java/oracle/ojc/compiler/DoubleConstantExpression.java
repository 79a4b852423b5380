package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class DoubleConstantExpression extends ConstantExpression
{
  DoubleConstantExpression(int pos, double dval) {
    super(pos);
  }

  double dval;

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
