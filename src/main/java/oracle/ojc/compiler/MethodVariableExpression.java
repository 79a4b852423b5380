package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class MethodVariableExpression extends VariableExpression
{
  MethodVariableSymbol variable;

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }

  MethodVariableExpression(int pos) {
    super(pos);
  }
}
