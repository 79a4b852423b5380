package oracle.ojc.compiler;

/** A branch target; pc is -1 until setLabel places it and patches the branches recorded in refs. */
class Label
{
  int pc = -1;
  /** triples: pc of the branching instruction, position of its offset, 1 for a 32-bit offset */
  int[] refs;
  int refCount;
  /** the generator the label was placed or referenced in */
  ByteCodeGenerator owner;

  Label() {
  }

  void addRef(int instructionPC, int offsetPos, boolean wide) {
    // Each reference takes three slots and the array doubles when full, so the first array of 12
    // holds four references before a copy.
    if (refs == null)
      refs = new int[12];
    else if (refCount + 3 > refs.length)
      refs = java.util.Arrays.copyOf(refs, refs.length * 2);
    refs[refCount++] = instructionPC;
    refs[refCount++] = offsetPos;
    refs[refCount++] = wide ? 1 : 0;
  }
}
