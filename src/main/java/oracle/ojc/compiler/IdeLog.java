/*
 * Writes compiler messages to System.err, flushing after each, and counts errors and warnings
 * separately; printError and printWarning bump their counter, then format one line through
 * printMessage.
 */
package oracle.ojc.compiler;

import oracle.ojc.interfaces.ErrorInfo;
import oracle.ojc.interfaces.Log;
import oracle.ojc.interfaces.Storage;

/*
 * Log that prints messages on System.err.
 */
public class IdeLog implements Log {
    private int nwarnings;
    private int nerrors;
  
  /**
   * Package-private; both counters start at zero.
   */
  IdeLog() {
  }
  public void redirect(String fullName) {
  }
  public void finalize() {
    System.err.flush();
  }
  public void print(String message) {
      System.err.print(message);
      System.err.flush();
  }
  public void println(String message) {
      System.err.println(message);
      System.err.flush();
  }
  private void printMessage(Storage file, int pos, ErrorInfo err, boolean isWarning) {
    if (pos == 0) {
      if (file != null) {
        this.print(file.toString()+":1: ");
      }
      this.println(((isWarning)?Message.warningString:Message.errorString)+" #"+err.getNumber()+": "+err.getMessage());
    }
    else {
      int line = Scanner.positionToLine(pos);
      Scanner.positionToColumn(pos);

      // Here file must be non-null; the line reads file:line: prefix #number: message.
      this.println(file.toString()+":"+line+": "+((isWarning)?Message.warningString:Message.errorString)+" #"+err.getNumber()+": "+err.getMessage());
    }
  }
  public void printError(Storage file, int pos, ErrorInfo err) {
    nerrors++;
    printMessage(file, pos, err, false);
  }
  public void printWarning(Storage file, int pos, ErrorInfo err) {
    nwarnings++;
    printMessage(file, pos, err, true);
  }
  public int nerrors() {
    return nerrors;
  }
  public int nwarnings() {
    return nwarnings;
  }
}
