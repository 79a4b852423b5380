/*
 * Presents a zip archive as a read-only directory tree. The constructor opens the file, finds the
 * end-of-central-directory record and reads the whole central directory into memory. Each entry
 * then becomes nested JarDirectoryStorage and JarFileStorage nodes, held in the inherited entries
 * maps. The RandomAccessFile stays open after construction until close() or finalization, and
 * create and createDir always throw.
 */
package oracle.ojc.storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import oracle.ojc.interfaces.Storage;

public final class JarStorage extends DirectoryStorage
{
	RandomAccessFile archive;

	public JarStorage(AbstractStorage directory, String name)
	{
		super(directory, name);
		// Any I/O error while reading the directory closes the file, leaves archive null and the
		// entries partly filled, without reporting it.
		this.readJarDirectory();
	}

	public JarStorage(File inFile)
	{
		super(inFile);
		this.readJarDirectory();
	}

	private void readJarDirectory()
	{
		try
		{
			this.archive = new RandomAccessFile(this.file, "r");
			byte[] dir = this.findDir();

			// dir begins with the two-byte total entry count copied from the end record, followed
			// by the raw central directory, so entries are parsed from offset 2.
			int size = get2LE(dir, 0);
			int offset = 2;

			while (--size >= 0)
				offset =this.readEntry(dir, offset);
		}
		catch (IOException e)
		{
			this.close();
		}
	}

	private byte[] findDir() throws IOException
	{
		byte[] buf = new byte[1024];
		int maxLength = buf.length;

		// Scan backwards for the end-of-central-directory record, overlapping blocks by 21 bytes.
		for (long offset = this.archive.length(); offset >= 22; offset = offset - maxLength + 22 - 1)
		{
			// Near the start of the file the block shrinks. For a 3000-byte file the blocks cover
			// 1976-3000, then 973-1997, then 0-994, after which an offset of 21 ends the loop.
			if (offset < maxLength)
				maxLength = (int) offset;

			long start = offset - maxLength;
			this.archive.seek(start);

			if (this.archive.read(buf, 0, maxLength) != maxLength)
				throw new IOException("read error");

			int i;
			for (i = maxLength - 22; i >= 0; i--)
			{
				// A match also requires the record's comment length to reach exactly the end of
				// the file, which rejects signature bytes that happen to occur inside data or a
				// comment.
				if (buf[i] == 'P' && buf[i + 1] == 'K' && buf[i + 2] == 5 && buf[i + 3] == 6 &&
						(start + i + 22 + get2LE(buf, i + 20) == this.archive.length()))
					break;
			}

			if (i >= 0)
			{
				// In the zip end record, bytes 12 and 16 hold the central directory's size and
				// start offset, and bytes 10-11 hold the total entry count.
				int length = get4LE(buf, i + 12);
				int startDir = get4LE(buf, i + 16);

				if (length < 0 || length > Integer.MAX_VALUE - 2 || startDir < 0 ||
						(long) startDir + length > this.archive.length())
					throw new IOException("bad zip file");

				byte[] dir = new byte[length + 2];
				dir[0] = buf[i + 10];
				dir[1] = buf[i + 11];

				this.archive.seek(startDir);
				if (this.archive.read(dir, 2, dir.length - 2) != dir.length - 2)
					throw new IOException("read error");

				return dir;
			}
		}

		throw new IOException("bad zip file");
	}

	private int readEntry(byte[] dir, int offset) throws IOException
	{
		if (offset < 0 || offset > dir.length - 46)
			throw new IOException("bad dir entry");

		if (get4LE(dir, offset) != 0x02014B50)
			throw new IOException("bad dir entry");

		int csize = get4LE(dir, offset + 20);
		int usize = get4LE(dir, offset + 24);
		int namelen = get2LE(dir, offset + 28);

		int coffset = get4LE(dir, offset + 42);

		if (namelen > dir.length - offset - 46)
			throw new IOException("bad dir entry");

		char[] nameBuf = new char[namelen];
		int nameOffset = 0;

		DirectoryStorage directory = this;

		// For "a/b/C.class", a and then b are found or created in turn, and C.class is added under
		// b; a repeated file name replaces the earlier entry.
		for (int i = 0; i < namelen; i++)
		{
			byte c = dir[offset + 46 + i];
			switch (c)
			{
			// Each path segment becomes or reuses a nested directory; a name ending in a separator
			// adds no file entry.
			case '/':
			case '\\':
				String name = new String(nameBuf, 0, nameOffset);
				nameOffset = 0;

				// A file entry that already uses this segment name makes the archive bad.
				Storage found = directory.find(name);
				if (found != null && !(found instanceof DirectoryStorage))
					throw new IOException("bad dir entry");
				DirectoryStorage localDirectory = (DirectoryStorage) found;
				if (localDirectory != null)
				{
					directory = localDirectory;
					continue;
				}

				localDirectory = new JarDirectoryStorage(directory, name);
				directory.entries.put(name, localDirectory);
				directory = localDirectory;
				break;

			default:
				// Each name byte maps directly to one char, so names are not decoded as UTF-8.
				nameBuf[nameOffset++] = (char) (c & 0xff);
			}
		}

		String name = new String(nameBuf, 0, nameOffset);
		JarFileStorage child = new JarFileStorage(this, directory, name, coffset, usize, csize);
		if (nameOffset > 0)
			directory.entries.put(name, child);

		// Steps past the fixed header, the file name, the extra field and the entry comment; the
		// bounds check at the start of the next call catches an offset beyond the end.
		offset += 46 + get2LE(dir, offset + 28) + get2LE(dir, offset + 30) + get2LE(dir, offset + 32);
		return offset;
	}

	static int get2LE(byte[] buf, int off)
	{
		// Little-endian readers. get4LE returns a negative value when the top byte has its high
		// bit set, and findDir rejects such sizes and offsets.
		return ((buf[off + 1] & 0xff) << 8) + (buf[off] & 0xff);
	}

	static int get4LE(byte[] buf, int off)
	{
		return ((buf[off + 3] & 0xff) << 24) + ((buf[off + 2] & 0xff) << 16) +
				((buf[off + 1] & 0xff) << 8) + (buf[off] & 0xff);
	}

	@Override
	public void close()
	{
		try
		{
			if (this.archive != null)
				this.archive.close();
		}
		catch (IOException e)
		{
		}

		// Setting archive to null makes a second close, such as the one in finalize, do nothing
		// more.
		this.archive = null;
	}

	@Override
	protected void finalize() throws IOException
	{
		this.close();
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
}
