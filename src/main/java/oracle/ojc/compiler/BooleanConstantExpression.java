package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class BooleanConstantExpression extends ConstantExpression
{
  boolean bval;

  BooleanConstantExpression(int pos, boolean bval) {
    super(pos);
    this.bval = bval;
  }

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
