/*
 * Holds an error number, a message and a help reference behind getters only; the two-argument
 * constructor stores an empty string as the help reference, and getHelpContext returns whichever
 * reference was given.
 */
package oracle.ojc.interfaces;

public class ErrorInfo
{
	private int number;
	private String message;
	private String helpUrl;
	
	public ErrorInfo(int inNumber, String inMessage)
	{
		this.number = inNumber;
		this.message = inMessage;
		this.helpUrl = "";
	}
	
	public ErrorInfo(int inNumber, String inMessage, String inHelpUrl)
	{
		this.number = inNumber;
		this.message = inMessage;
		this.helpUrl = inHelpUrl;
	}
	
	// The flag is accepted for compatibility and ignored.
	public ErrorInfo(int inNumber, String inMessage, String inHelpUrl, boolean inFlag)
	{
		this(inNumber, inMessage, inHelpUrl);
	}
	
	public int getNumber()
	{
		return this.number;
	}
	
	public String getMessage()
	{
		return this.message;
	}
	
	public String getHelpContext()
	{
		return this.helpUrl;
	}
}
