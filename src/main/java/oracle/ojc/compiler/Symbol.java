package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

abstract class Symbol
{
  Identifier identifier;

  int pos;

  int kind;

  short access;

  int flags;

  Scope scope;

  Symbol nextHashed;

  String errorName() {
    return null;
  }

  boolean isErroneous() {
    return false;
  }

  String kindName() {
    return null;
  }

  char[] getSignature() {
    return null;
  }

  char[] getInternalName() {
    return null;
  }

  protected void toString(StringBuffer sb) {
  }
}
