package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class UnresolvedSuperClassException extends RuntimeException
{
  UnresolvedSuperClassException() {
  }
}
