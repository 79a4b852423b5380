/*
 * A singly linked list node that pairs an identifier with its source position.
 */
package oracle.ojc.compiler;

class IdentifierList
{
  Identifier identifier;

  IdentifierList next;

  int pos;

  IdentifierList(Identifier identifier, int pos, IdentifierList next) {
    this.identifier = identifier;
    this.pos = pos;
    this.next = next;
  }
}
