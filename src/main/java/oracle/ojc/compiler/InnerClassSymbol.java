package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class InnerClassSymbol extends RawClassSymbol
{
  InnerClassSymbol(int pos, Identifier identifier, short access, TypeParameterList typeParameters, SourceFile sourceFile, boolean isLocal) {
    super(pos, identifier, access, typeParameters, sourceFile, false, isLocal);
  }
}
