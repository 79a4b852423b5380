package oracle.ojc.storage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import oracle.ojc.interfaces.Storage;

/**
 * An entry of a jar, read through the jar's RandomAccessFile. Sizes come from the central
 * directory, since a local header may hold zeros when a data descriptor follows the data.
 */
final class JarFileStorage extends AbstractStorage
{
	JarStorage jar;
	int offset;
	int usize;
	int csize;
	// The whole entry after open; pos is where the next read starts.
	byte[] data;
	int pos;

	JarFileStorage(JarStorage jar, DirectoryStorage directory, String name, int offset, int usize, int csize)
	{
		super(directory, name);
		this.jar = jar;
		this.offset = offset;
		this.usize = usize;
		this.csize = csize;
	}

	@Override
	public boolean isInJar()
	{
		return true;
	}

	@Override
	public void open() throws IOException
	{
		RandomAccessFile archive = this.jar.archive;
		if (archive == null)
			throw new IOException("jar closed");

		// The offset is held as an int. Masking reads it as unsigned, so 0x80000000 becomes
		// 2147483648, not a negative seek.
		long start = this.offset & 0xffffffffL;
		byte[] header = new byte[30];
		archive.seek(start);
		archive.readFully(header);
		// This is the ZIP local file header signature; anything else means the offset is wrong.
		if (JarStorage.get4LE(header, 0) != 0x04034B50)
			throw new IOException("bad local header");

		// Name and extra field lengths at +26 and +28; the method at +8.
		archive.seek(start + 30 + JarStorage.get2LE(header, 26) + JarStorage.get2LE(header, 28));
		// ZIP method 0 is stored and 8 is deflated; no other method is read.
		switch (JarStorage.get2LE(header, 8))
		{
		case 0:
			// Stored data is exactly usize bytes.
			this.data = new byte[this.usize];
			archive.readFully(this.data);
			break;

		case 8:
			// One dummy byte past the data, as Inflater asks for with nowrap.
			byte[] compressed = new byte[this.csize + 1];
			archive.readFully(compressed, 0, this.csize);
			this.data = this.inflate(compressed);
			break;

		default:
			throw new IOException("unsupported compression method");
		}

		this.pos = 0;
	}

	private byte[] inflate(byte[] compressed) throws IOException
	{
		Inflater inflater = new Inflater(true);
		try
		{
			inflater.setInput(compressed);
			byte[] result = new byte[this.usize];
			int length = 0;

			while (length < result.length && !inflater.finished())
			{
				int n = inflater.inflate(result, length, result.length - length);
				// Without progress and with input or a dictionary still needed, stop so the loop
				// cannot spin; the size check then fails.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					break;

				length += n;
			}

			// Data shorter than usize is rejected. Longer data is cut off at usize.
			if (length != result.length)
				throw new IOException("bad entry size");

			return result;
		}
		catch (DataFormatException e)
		{
			throw new IOException("bad compressed data");
		}
		finally
		{
			// Frees the inflater's native memory on every path, including errors.
			inflater.end();
		}
	}

	@Override
	public int size() throws IOException
	{
		assert (this.data != null);
		return this.data.length - this.pos;
	}

	@Override
	public byte[] read() throws IOException
	{
		assert (this.data != null);

		byte[] result = new byte[this.data.length - this.pos];
		System.arraycopy(this.data, this.pos, result, 0, result.length);
		// Everything is consumed, so a second read returns an empty array.
		this.pos = this.data.length;

		return result;
	}

	@Override
	public int read(byte[] buf) throws IOException
	{
		assert (this.data != null);

		// As FileStorage: copies at most buf.length bytes and returns the number that were left.
		int available = this.data.length - this.pos;
		int length = Math.min(available, buf.length);
		System.arraycopy(this.data, this.pos, buf, 0, length);
		this.pos += length;

		// For 10 bytes left and a 4-byte buffer, this copies 4 and returns 10; the next call
		// returns 6.
		return available;
	}

	@Override
	public Storage create(String name) throws IOException
	{
		throw new IOException("read only");
	}

	@Override
	public Storage createDir(String name) throws IOException
	{
		throw new IOException("read only");
	}

	@Override
	public void write(byte[] buf, int offset, int length) throws IOException
	{
		throw new IOException("read only");
	}

	@Override
	public void close()
	{
		// After close, open is needed again before size or read.
		this.data = null;
	}
}
