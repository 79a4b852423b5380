/*
 * Unchecked exception with no message or data beyond its type.
 */
package oracle.ojc.compiler;

class UnresolvedSuperClassException extends RuntimeException
{
  UnresolvedSuperClassException() {
  }
}
