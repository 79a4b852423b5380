package oracle.ojc.compiler;

/** Per-class data for code generation. sourceFile = the SourceFile of the class (or null). */
class CompiledClassData
{
  /**
   * Declared as Object, so users must cast it to SourceFile.
   */
  Object sourceFile;
  ConstantPool constantPool;
}
