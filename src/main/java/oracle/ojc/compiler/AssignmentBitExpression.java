package oracle.ojc.compiler;

/** The |=, ^= and &= operators. */
final class AssignmentBitExpression extends AssignmentBitOperationExpression
{
  AssignmentBitExpression(byte kind, int pos, Expression lhs, Expression rhs) {
    super(kind, pos, lhs, rhs);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    switch (kind) {
    case EK_ASSIGNMENT_BIT_AND: generateByteCode(bcg, (byte)0x7e, (byte)0x7f); break;
    case EK_ASSIGNMENT_BIT_OR: generateByteCode(bcg, (byte)0x80, (byte)0x81); break;
    default: generateByteCode(bcg, (byte)0x82, (byte)0x83); break;
    }
  }
}
