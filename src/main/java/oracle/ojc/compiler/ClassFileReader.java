package oracle.ojc.compiler;

import oracle.ojc.interfaces.Storage;

/**
 * Fills a RawClassSymbol from its class file.
 */
final class ClassFileReader
{
  static void readClass(Parser parser, RawClassSymbol classSymbol, Storage storage) {
  }
}
