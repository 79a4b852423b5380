/*
 * Stands in for an expression that failed checking: two shared instances typed with
 * TypeSymbol.errorSymbol, created by initializeStatics, whose resolveAndCheck returns the node
 * itself.
 */
package oracle.ojc.compiler;

final class ErrorExpression extends Expression {
  static ErrorExpression errorExpression;
  static ErrorExpression markerExpression;

  ErrorExpression() {
    super(EK_ERROR, 0);
    // super.setType is used because this class's own override asserts.
    super.setType(TypeSymbol.errorSymbol);
  }

  static void initializeStatics() {
    errorExpression = new ErrorExpression();
    markerExpression = new ErrorExpression();
  }

  static void releaseStatics() {
    errorExpression = null;
    markerExpression = null;
  }

  void setType(TypeSymbol type) {
    assert(false);
  }

  Expression resolveAndCheck(Parser parser) {
    return this;
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    assert(false);
  }
}
