package oracle.ojc.interfaces;

/** Receives the compiler's output and messages and counts errors and warnings. */
public interface Log
{
	void redirect(String fileName);

	void print(String message);

	void println(String message);

	void printError(Storage file, int pos, ErrorInfo err);

	void printWarning(Storage file, int pos, ErrorInfo err);

	/**
	 * These give how many errors and warnings were reported to this log.
	 */
	int nerrors();

	int nwarnings();
}
