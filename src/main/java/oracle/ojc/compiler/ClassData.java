package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class ClassData
{
  short fieldCount;

  CompiledClassData ccd;

  TypeSymbolList innerClassList;

  TypeParameterList getTypeParameterList() {
    return null;
  }

  ClassSymbol superClass;
  ClassSymbolList interfaces;
  TypeParameterList typeParameters;
  ArrayList fields = new ArrayList();
  ArrayList methods = new ArrayList();
  RawClassSymbol outerClass;
  SourceFile sourceFile;
  ArrayList staticInitializers = new ArrayList();
  ArrayList instanceInitializers = new ArrayList();
}
