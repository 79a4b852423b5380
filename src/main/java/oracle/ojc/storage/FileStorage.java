/*
 * Reads or writes one regular file through an input or output stream that it holds. A reader must
 * call open() before size() or read(), as the assertions expect the input stream to be set and the
 * output stream to be null. write() opens the output stream on first use, which truncates the
 * file. close() releases whichever stream is held, so the node can be opened again.
 */
package oracle.ojc.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileStorage extends AbstractStorage
{
	FileInputStream in;
	FileOutputStream out;

	public FileStorage(AbstractStorage directory, String name)
	{
		super(directory, name);
	}

	public FileStorage(File inFile)
	{
		super(inFile);
	}

	@Override
	public void open() throws IOException
	{
		this.in = new FileInputStream(this.file);
	}

	@Override
	public int size() throws IOException
	{
		assert (this.out == null && this.in != null);
		return this.in.available();
	}

	@Override
	public byte[] read() throws IOException
	{
		assert (this.out == null && this.in != null);

		// available() is taken as the whole remaining length, and a single read that returns fewer
		// bytes raises an IOException rather than looping.
		int length = this.in.available();
		byte[] data = new byte[length];

		if (this.in.read(data, 0, length) != length)
			throw new IOException("incomplete read");

		return data;
	}

	@Override
	public int read(byte[] data) throws IOException
	{
		assert (this.out == null && this.in != null);

		int available = this.in.available();
		int length = available;
		// At most data.length bytes are copied: with 100 bytes available and a 64-byte buffer, 64
		// are copied and 100 is returned.
		if (length >= data.length)
			length = data.length;

		if (this.in.read(data, 0, length) != length)
			throw new IOException("incomplete read");

		// Reports the number of bytes that were available, not the number copied.
		return available;
	}

	@Override
	public void write(byte[] buf, int offset, int length) throws IOException
	{
		assert (this.in == null);

		if (this.out == null)
			this.out = new FileOutputStream(this.file);

		this.out.write(buf, offset, length);
	}

	@Override
	public void close()
	{
		try
		{
			if (this.in != null)
			{
				this.in.close();
				this.in = null;
			}

			if (this.out != null)
			{
				this.out.close();
				this.out = null;
			}
		}
		catch (IOException e)
		{
		}
	}
}
