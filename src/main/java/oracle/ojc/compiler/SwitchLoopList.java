package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class SwitchLoopList
{
  SwitchStatement switchStmt;

  SwitchLoopList outerSwitchLoop;

  ArrayList caseStmts;

  BitSet defSet;

  BitSet posSet;
}
