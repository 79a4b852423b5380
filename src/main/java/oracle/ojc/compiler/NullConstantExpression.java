package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class NullConstantExpression extends ConstantExpression
{


  NullConstantExpression(int pos) {
    super(pos);
  }

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
