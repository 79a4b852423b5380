package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class CastExpression extends Expression
{
  Expression expr;
  TypeSymbol castType;

  CastExpression(int pos, Expression expr, TypeSymbol castType) {
    super(EK_CAST, pos);
    this.expr = expr;
    this.castType = castType;
  }

  static Expression castNumericConstant(Expression constant, TypeSymbol newType, boolean flag) {
    return null;
  }

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
