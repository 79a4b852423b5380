package oracle.ojc.compiler;

/**
 * Builds the class file of one class.
 */
final class ClassFileWriter
{
  static byte[] writeClass(Parser parser, RawClassSymbol classSymbol) {
    return null;
  }
}
