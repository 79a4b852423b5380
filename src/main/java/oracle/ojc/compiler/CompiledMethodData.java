package oracle.ojc.compiler;

import java.util.ArrayList;

/** Per-method data for code generation: local variables indexed by varStackIndex, maxLocals. */
class CompiledMethodData
{
  ArrayList localVariables = new ArrayList();
  /**
   * The local slots the method needs. As a short it holds at most 32767.
   */
  short maxLocals;
}
