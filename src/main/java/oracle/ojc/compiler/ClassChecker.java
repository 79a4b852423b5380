package oracle.ojc.compiler;

/**
 * Checks one class from source: field initializers, initializer blocks and method bodies.
 */
final class ClassChecker
{
  static void checkClass(Parser parser, RawClassSymbol classSymbol) {
  }
}
