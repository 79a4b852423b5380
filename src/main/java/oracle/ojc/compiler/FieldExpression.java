package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class FieldExpression extends VariableExpression
{
  Symbol field;

  Expression thisArgument;

  ClassSymbol qualification;

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }

  FieldExpression(int pos) {
    super(pos);
  }
}
