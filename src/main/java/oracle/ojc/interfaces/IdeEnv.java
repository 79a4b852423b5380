package oracle.ojc.interfaces;

/** Asked by the compiler before it parses, checks or writes a file; false stops that step. */
public interface IdeEnv
{
	boolean authorizeParsing(Storage storage, String path);

	boolean authorizeChecking(Storage storage, String path);

	/**
	 * The code to write is length bytes starting at offset in code.
	 */
	boolean authorizeWriting(Storage storage, String path, byte[] code, int offset, int length);
}
