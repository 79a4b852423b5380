package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class CharConstantExpression extends ConstantExpression
{
  CharConstantExpression(int pos, char cval) {
    super(pos);
  }

  char cval;

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
