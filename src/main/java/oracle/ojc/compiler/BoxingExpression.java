package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

abstract class BoxingExpression extends Expression
{
  static TypeSymbol getPrimitiveType(Parser parser, TypeSymbol type) {
    return null;
  }

  static TypeSymbol getBoxedType(Parser parser, TypeSymbol type) {
    return null;
  }

  Expression expr;

  BoxingExpression(byte kind, Expression expr) {
    super(kind, expr.pos);
    this.expr = expr;
  }
}
