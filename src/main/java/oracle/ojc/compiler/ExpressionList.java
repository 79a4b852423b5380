/*
 * A singly linked list of expressions, one node per element.
 */
package oracle.ojc.compiler;

class ExpressionList
{
  Expression expr;
  ExpressionList next;

  ExpressionList(Expression expr, ExpressionList next) {
    this.expr = expr;
    this.next = next;
  }
}
