/*
 * Emits <<=, >>= and >>>= through the shared compound-assignment code; e.g. >>= gives 0x78 + 2 =
 * 0x7a, ishr, with lshr at 0x7b.
 */
package oracle.ojc.compiler;

/** The <<=, >>= and >>>= operators. */
final class AssignmentShiftExpression extends AssignmentShiftOperationExpression
{
  AssignmentShiftExpression(byte kind, int pos, Expression lhs, Expression rhs) {
    super(kind, pos, lhs, rhs);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    int op = 0x78 + 2 * (kind - EK_ASSIGNMENT_SHIFT_LEFT);
    generateByteCode(bcg, (byte)op, (byte)(op + 1));
  }
}
