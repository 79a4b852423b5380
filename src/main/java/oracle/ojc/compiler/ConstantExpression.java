package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

abstract class ConstantExpression extends Expression
{
  int getIntConstValue() {
    return 0;
  }

  ConstantExpression(int pos) {
    super(EK_CONSTANT, pos);
  }
}
