package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class FloatConstantExpression extends ConstantExpression
{
  FloatConstantExpression(int pos, float fval) {
    super(pos);
  }

  float fval;

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
