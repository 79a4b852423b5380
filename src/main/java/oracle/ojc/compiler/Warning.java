package oracle.ojc.compiler;

import java.util.BitSet;

/**
 * Which warnings are printed, by message number (200 and up). Deprecation, unchecked and
 * unused-local warnings are off by default.
 */
public class Warning
{
  private static final BitSet disabled = new BitSet();

  static {
    defaultAllWarnings();
  }

  public static void disableAllWarnings() {
    // Sets bits 0 to 999; numbers from 1000 up stay enabled.
    disabled.set(0, 1000);
  }

  public static void defaultAllWarnings() {
    disabled.clear();
    disabled.set(Message.warningIsDeprecated.getNumber());
    disabled.set(Message.warningUnchecked.getNumber());
    disabled.set(Message.warningUnusedLocal.getNumber());
  }

  public static void enableWarning(int number) {
    disabled.clear(number);
  }

  static void disableWarning(int number) {
    disabled.set(number);
  }

  static boolean isEnabled(int number) {
    // Numbers below 200 are always enabled, whatever the bit set holds.
    return number < 200 || !disabled.get(number);
  }
}
