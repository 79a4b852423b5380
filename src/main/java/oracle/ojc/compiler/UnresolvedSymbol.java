package oracle.ojc.compiler;

/** A (possibly qualified) name not yet resolved: qualifierList holds the names before identifier. */
class UnresolvedSymbol extends Symbol
{
  IdentifierList qualifierList;

  UnresolvedSymbol() {
  }

  UnresolvedSymbol(int pos, IdentifierList qualifierList, Identifier identifier) {
    super(pos, identifier, 0, (short)0);
    this.qualifierList = qualifierList;
  }

  protected void toString(StringBuffer sb) {
    for (IdentifierList l = qualifierList; l != null; l = l.next)
      sb.append(l.identifier.name).append('.');
    super.toString(sb);
  }
}
