/*
 * Base for identifier expressions, with the class-file access flag values for static and final.
 */
package oracle.ojc.compiler;

abstract class VariableExpression extends Expression
{
  VariableExpression(int pos) {
    super(EK_IDENTIFIER, pos);
  }

  static final short ACC_STATIC = 0x0008;

  static final short ACC_FINAL = 0x0010;
}
