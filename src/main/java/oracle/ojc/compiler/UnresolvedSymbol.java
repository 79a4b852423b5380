package oracle.ojc.compiler;

/** A (possibly qualified) name not yet resolved: qualifierList holds the names before identifier. */
class UnresolvedSymbol extends Symbol
{
  IdentifierList qualifierList;

  /**
   * Qualifiers come first, each followed by a dot, then the name itself.
   */
  protected void toString(StringBuffer sb) {
    for (IdentifierList l = qualifierList; l != null; l = l.next)
      sb.append(l.identifier.name).append('.');
    super.toString(sb);
  }
}
