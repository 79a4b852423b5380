package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

abstract class UnaryExpression extends Expression
{
  UnaryExpression(byte kind, int pos, Expression operand) {
    super(kind, pos);
    this.operand = operand;
  }

  Expression operand;
}
