package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

abstract class BinaryExpression extends Expression
{
  BinaryExpression(byte kind, int pos, Expression leftOperand, Expression rightOperand) {
    super(kind, pos);
    this.leftOperand = leftOperand;
    this.rightOperand = rightOperand;
  }

  Expression leftOperand;

  Expression rightOperand;
}
