package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class AppendStringExpression extends Expression
{
  AppendStringExpression(Parser parser, Expression expr) {
    super(EK_APPENDSTRING, expr.pos);
    this.expr = expr;
  }

  Expression expr;

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
  }
}
